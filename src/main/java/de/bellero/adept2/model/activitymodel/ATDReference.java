/*
 * Offers read access only: a template definition's UUID, the names of its executable component,
 * operation and configuration set, its display texts, its revision and branch numbers, its state
 * and its icon, plus the plug-in data and user attributes of the superinterfaces.
 */
package de.bellero.adept2.model.activitymodel;

import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.UserAttributeContainer;
import de.bellero.adept2.model.common.State;
import java.util.UUID;

/**
 * A reference to an activity template definition, as listed by the activity repository.
 */
public interface ATDReference extends PluginDataContainer, UserAttributeContainer {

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
