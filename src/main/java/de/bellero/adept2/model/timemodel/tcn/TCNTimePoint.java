/*
 * Declares a TCN time point that reports its node instance, event ID and label, extending
 * PluginDataContainer.
 */
package de.bellero.adept2.model.timemodel.tcn;

import de.bellero.adept2.model.common.PluginDataContainer;

public interface TCNTimePoint extends PluginDataContainer {
	public NodeInstance getNodeInstance();

	public String getEventID();

	public Label getLabel();

}
