/*
 * Typed view of a node's multi-level escalation settings, held as an array of levels. Each level
 * is a nested view with its own threshold, threshold reference and measure data. The two time
 * values of a level are system data consumers, so their stored text may hold parameter references.
 * Reading either value throws if a reference cannot be resolved.
 */
package de.bellero.adept2.model.common.plugindata;

import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.systemdata.SystemDataConsumer;
import de.bellero.adept2.model.common.viewer.Attribute;
import de.bellero.adept2.model.common.viewer.AttributeSetter;
import de.bellero.adept2.model.common.viewer.UnresolvedParameterReferenceException;

/**
 * View (see {@link de.bellero.adept2.model.common.viewer.ModelViewer}) of the plug-in data
 * "MultiLevelEscalationHandling" of a node: the escalation levels, each with its threshold and the
 * plug-in data of its escalation measure.
 */
public interface MultiLevelEscalationData {

	/**
	 * Identifier of the plug-in data that this view reads.
	 */
	public static final String ID = "MultiLevelEscalationHandling";

	/**
	 * One escalation level.
	 */
	public interface LevelData {

		/**
		 * @return the threshold: not positive relative to the reference (milliseconds), positive an
		 *         absolute time (milliseconds)
		 */
		@SystemDataConsumer
		@Attribute(name = "Threshold", defaultValue = "0")
		public long getThreshold() throws UnresolvedParameterReferenceException;

		/**
		 * A threshold of -7200000 with reference 0 means two hours after activation. Zero itself
		 * counts as relative here, unlike the escalation date, where 0 means none.
		 */
		@AttributeSetter("Threshold")
		public void setThreshold(long value);

		/**
		 * @return the time a relative threshold refers to, 0 for the activation of the work item
		 */
		@SystemDataConsumer
		@Attribute(name = "ThresholdReference", defaultValue = "0")
		public long getThresholdReference() throws UnresolvedParameterReferenceException;

		/**
		 * A reference of 0, the default, makes relative thresholds count from the work item's
		 * activation.
		 */
		@AttributeSetter("ThresholdReference")
		public void setThresholdReference(long value);

		/**
		 * @return the plug-in data of the escalation measure of the level
		 */
		@Attribute(name = "EscalationPluginData")
		public PluginData getEscalationPluginData();

		/**
		 * The nested data holds the settings of whichever measure this level triggers.
		 */
		@AttributeSetter("EscalationPluginData")
		public void setEscalationPluginData(PluginData value);
	}

	@Attribute(name = "LevelData")
	public LevelData[] getLevelData();

	@AttributeSetter("LevelData")
	public void setLevelData(LevelData[] value);
}
