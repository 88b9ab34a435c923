package de.bellero.adept2.model.activitymodel;

import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.State;
import java.util.UUID;

/**
 * OperationReference.
 */
public interface OperationReference extends PluginDataContainer {

	String getExecutableComponentName();

	String getName();

	String getDescription();

	String getDeveloperDescription();

	long getRevision();

	State getState();

	UUID getIconID();
}
