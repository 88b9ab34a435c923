/*
 * Typed view of the escalation measure that finishes a work item with default output values. Three
 * flags choose the states in which finishing applies, each false by default. The values are nested
 * plug-in data keyed by output parameter name.
 */
package de.bellero.adept2.model.common.plugindata;

import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.viewer.Attribute;
import de.bellero.adept2.model.common.viewer.AttributeSetter;

/**
 * View (see {@link de.bellero.adept2.model.common.viewer.ModelViewer}) of the plug-in data of the
 * escalation measure finishing a work item with default values: in which states the item is
 * finished and the default values of the output parameters.
 */
public interface FinishWithDefaultData {

	public static final String ID = "FinishWithDefaultMeasure";

	/**
	 * These readers have no get prefix, so the attribute name is given only by the annotation.
	 */
	@Attribute(name = "FinishSelectedState", defaultValue = "false")
	public boolean finishSelectedState();

	@AttributeSetter("FinishSelectedState")
	public void setFinishSelectedState(boolean value);

	@Attribute(name = "FinishRunningState", defaultValue = "false")
	public boolean finishRunningState();

	@AttributeSetter("FinishRunningState")
	public void setFinishRunningState(boolean value);

	@Attribute(name = "FinishSuspendedState", defaultValue = "false")
	public boolean finishSuspendedState();

	@AttributeSetter("FinishSuspendedState")
	public void setFinishSuspendedState(boolean value);

	/**
	 * @return the default values by output parameter name or <code>null</code>
	 */
	@Attribute(name = "Values")
	public PluginData getValues();

	/**
	 * Stores the nested plug-in data whole, holding the values for all output parameters.
	 */
	@AttributeSetter("Values")
	public void setValues(PluginData values);
}
