package de.bellero.adept2.model.processmodel.timemodel;

import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.viewer.Attribute;
import de.bellero.adept2.model.common.viewer.AttributeSetter;

/**
 * Data that specifies how to update a {@link FixedDate}. Regular fixed dates do not have this
 * information, whereas updateable fixed dates have it. In principle, it defines how and when a fixed
 * date is updated.
 *
 */
public interface FixedDateUpdateProcedureData {
	/**
	 * The ID of the update handler to be used.
	 *
	 * @return the ID of the update handler to be used. Never <code>null</code>.
	 */
	@Attribute(name = "FixedDateUpdateProcedureID")
	public String getProcedureID();

	/**
	 * Returns an optional list of triggers to initiate the calculation of updateable fixed date.
	 *
	 * @return an optional list of triggers to initiate the calculation of updateable fixed date or
	 *         <code>null</code> if there are no triggers.
	 */
	@Attribute(name = "UpdateTriggerList")
	public PluginData[] getUpdateTriggerList();

	/**
	 * Sets the event trigger data for the handler that manages the computation of the fixed date.
	 * These event trigger data are passed to the handler via
	 * {@link FixedDateUpdateHandler#updateFixedDate(SessionToken, int, int, URI, FixedDateUpdateProcedureData, FixedDateUpdateMeasures)}
	 * when the event specified by the trigger data is fired. This list is registered automatically
	 * at the starting points of the event handling for every activity that is wrapped by them.
	 *
	 * @param updateTriggers
	 *            the event trigger data or <code>null</code> if there are no trigger data.
	 */
	@AttributeSetter("UpdateTriggerList")
	public void setUpdateTriggerList(PluginData[] updateTriggers);

	/**
	 * Configuration data for the update handler.
	 *
	 * @return configuration data for the update handler or <code>null</code> if there is no such
	 *         data.
	 * @see #setConfiguration(PluginData)
	 */
	@Attribute(name = "Configuration")
	public PluginData getConfiguration();

	/**
	 * Sets the ID of the update handler to be used.
	 *
	 * @param procedureID
	 *            the ID of the update handler to be used.
	 */
	@AttributeSetter("FixedDateUpdateProcedureID")
	public void setProcedureID(String procedureID);

	/**
	 * Sets the configuration data for the update handler.
	 *
	 * @param config
	 *            the configuration of the update handler or <code>null</code> if there is no
	 *            configuration data.
	 */
	@AttributeSetter("Configuration")
	public void setConfiguration(PluginData config);

	/**
	 * Description data of the update procedure.
	 *
	 * @return description data of the update procedure or <code>null</code> if there is no
	 *         description.
	 * @see #setDescription(String)
	 */
	@Attribute(name = "Description")
	public String getDescription();

	/**
	 * Sets the description of the update procedure.
	 *
	 * @param description
	 *            The new description of the update procedure or <code>null</code>.
	 */
	@AttributeSetter("Description")
	public void setDescription(String description);
}
