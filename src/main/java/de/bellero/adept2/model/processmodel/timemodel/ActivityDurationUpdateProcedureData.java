package de.bellero.adept2.model.processmodel.timemodel;

import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.viewer.Attribute;
import de.bellero.adept2.model.common.viewer.AttributeSetter;

/**
 * The procedure ID names the ActivityDurationUpdateHandler to use. The trigger list holds plugin
 * data for the events that start a recalculation.
 */
public interface ActivityDurationUpdateProcedureData {
	/**
	 * The ID of the update handler to be used.
	 */
	@Attribute(name = "ActivityDurationUpdateProcedureID")
	public String getProcedureID();

	/**
	 * An optional list of triggers to initiate the calculation of a new activity duration.
	 */
	@Attribute(name = "UpdateTriggerList")
	public PluginData[] getUpdateTriggerList();

	/**
	 * Sets the ID of the update handler to be used.
	 */
	@AttributeSetter("ActivityDurationUpdateProcedureID")
	public void setProcedureID(String newProcedureID);

	/**
	 * An optional list of event triggers to initiate the calculation of a new activity duration.
	 */
	@AttributeSetter("UpdateTriggerList")
	public void setUpdateTriggerList(PluginData[] updateTriggers);
}
