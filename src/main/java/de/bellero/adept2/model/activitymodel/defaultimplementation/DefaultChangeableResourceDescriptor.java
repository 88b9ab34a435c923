/*
 * Stores a resource's id, name, description, revision and state, each set once by the constructor
 * and only read back by the getters. Plug-in data and user attributes go to the serialisable
 * container superclass.
 */
package de.bellero.adept2.model.activitymodel.defaultimplementation;

import de.bellero.adept2.model.activitymodel.ChangeableResourceDescriptor;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.State;
import de.bellero.adept2.model.common.defaultimplementation.SerialisablePluginDataContainer;
import de.bellero.adept2.util.ArgChecks;

import java.util.Map;
import java.util.UUID;

/**
 * Default implementation of {@link ChangeableResourceDescriptor}, also used for released resource descriptors.
 */
public class DefaultChangeableResourceDescriptor extends SerialisablePluginDataContainer implements ChangeableResourceDescriptor
{
	private static final long serialVersionUID = 1L;

	private final UUID id;
	private final String name;
	private final String description;
	private final long revision;
	private final State state;

	public DefaultChangeableResourceDescriptor(UUID id, String name, String description, long revision, State state,
			PluginDataContainer pluginData, Map<String, String> userAttributes)
	{
		super(pluginData, userAttributes);
		// Only the id is required. ArgChecks.notNull hands back its argument, so the check and the
		// assignment are one expression; name, description and state are stored even when null.
		this.id = ArgChecks.notNull(id, "id");
		this.name = name;
		this.description = description;
		this.revision = revision;
		this.state = state;
	}

	@Override
	public UUID getID()
	{
		return id;
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public String getDescription()
	{
		return description;
	}

	/** @return the revision of the resource */
	public long getRevision()
	{
		return revision;
	}

	/** @return the state of the resource */
	public State getState()
	{
		return state;
	}
}
