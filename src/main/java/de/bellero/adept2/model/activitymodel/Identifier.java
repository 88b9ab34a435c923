/*
 * Declares a repository identifier, looked up by UUID. Its ID, revision and state can only be
 * read, while name and description have setters. ActivityTemplate maps identifiers by UUID, and
 * parameters refer to them through their identifier ID.
 */
package de.bellero.adept2.model.activitymodel;

import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.State;
import de.bellero.adept2.model.common.UserAttributeContainer;

import java.util.UUID;

/**
 * An identifier of the activity repository: names a kind of parameter value (e.g. a form) by its ID.
 */
public interface Identifier extends PluginDataContainer, UserAttributeContainer {

	public UUID getID();

	public String getName();

	public void setName(String name);

	public String getDescription();

	public void setDescription(String description);

	public long getRevision();

	public State getState();
}
