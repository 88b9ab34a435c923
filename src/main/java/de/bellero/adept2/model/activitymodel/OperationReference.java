/*
 * Read-only listing entry for an operation that also names its executable component, and gives
 * descriptions, revision, state and icon ID.
 */
package de.bellero.adept2.model.activitymodel;

import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.UserAttributeContainer;
import de.bellero.adept2.model.common.State;
import java.util.UUID;

/**
 * A reference to an operation, as listed by the activity repository.
 */
public interface OperationReference extends PluginDataContainer, UserAttributeContainer {

	String getExecutableComponentName();

	String getName();

	String getDescription();

	String getDeveloperDescription();

	long getRevision();

	State getState();

	UUID getIconID();
}
