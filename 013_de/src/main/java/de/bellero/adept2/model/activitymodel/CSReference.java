package de.bellero.adept2.model.activitymodel;

import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.State;
import java.util.Collection;
import java.util.Map;

/**
 * CSReference.
 */
public interface CSReference extends PluginDataContainer {

	String getName();

	String getDeveloperDescription();

	long getRevision();

	State getState();

	Map<String, Collection<String>> getOperationNames();
}
