package de.bellero.adept2.model.activitymodel;

import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.State;
import java.util.UUID;

/**
 * ATDReference.
 */
public interface ATDReference extends PluginDataContainer {

	UUID getID();

	String getExecutableComponentName();

	String getOperationName();

	String getConfigurationSetName();

	String getName();

	String getDescription();

	String getDeveloperDescription();

	long getRevision();

	long getBranch();

	State getState();

	UUID getIconID();
}
