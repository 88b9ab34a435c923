/*
 * Read-only listing entry for a configuration set: name, developer description, revision, state,
 * and operation names grouped into collections under string keys.
 */
package de.bellero.adept2.model.activitymodel;

import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.UserAttributeContainer;
import de.bellero.adept2.model.common.State;
import java.util.Collection;
import java.util.Map;

/**
 * A reference to a configuration set, as listed by the activity repository.
 */
public interface CSReference extends PluginDataContainer, UserAttributeContainer {

	String getName();

	String getDeveloperDescription();

	long getRevision();

	State getState();

	Map<String, Collection<String>> getOperationNames();
}
