package de.bellero.adept2.model.processmodel.timemodel;

import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.viewer.Attribute;
import de.bellero.adept2.model.common.viewer.AttributeSetter;

/**
 * Contains the information about the handling procedure of the {@link TimeLag}.
 */
public interface TimeLagUpdateProcedureData {

  /**
   * Gets the ID of the time lag update procedure.
   * 
   * @return the ID of the time lag update procedure as a {@link String}
   */
  @Attribute(name = "TimeLagUpdateProcedureID")
  public String getProcedureID();


  /**
   * Gets all {@link PluginData} describing the triggers to update the specific time lag.
   * 
   * @return all {@link PluginData} describing the triggers to update the specific time lag as a {@link PluginData} array
   */
  @Attribute(name = "UpdateTriggerList")
  public PluginData[] getUpdateTriggerList();


  /**
   * Sets the ID of the time lag update procedure.
   * 
   * @param id The ID of the time lag update procedure.
   */
  @AttributeSetter("TimeLagUpdateProcedureID")
  public void setProcedureID(String id);


  /**
   * Sets an array of {@link PluginData} describing the triggers to update the specific time lag.
   * 
   * @param triggers An array of {@link PluginData} describing the triggers to update the specific time lag
   */
  @AttributeSetter("UpdateTriggerList")
  public void setUpdateTriggerList(PluginData[] triggers);

}
