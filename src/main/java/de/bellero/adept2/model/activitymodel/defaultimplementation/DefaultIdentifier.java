/*
 * Represents an identifier with a fixed id, revision and state and a changeable name and
 * description. The name can never be null: the constructor goes through setName, so the same check
 * runs at creation and on every rename. toString combines name and id.
 */
package de.bellero.adept2.model.activitymodel.defaultimplementation;

import de.bellero.adept2.model.activitymodel.Identifier;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.State;
import de.bellero.adept2.model.common.defaultimplementation.SerialisablePluginDataContainer;
import de.bellero.adept2.util.ArgChecks;

import java.util.Map;
import java.util.UUID;

/**
 * Default implementation of {@link Identifier}.
 */
public class DefaultIdentifier extends SerialisablePluginDataContainer implements Identifier
{
	private static final long serialVersionUID = 1L;

	private final UUID id;
	private String name;
	private String description;
	private final long revision;
	private final State state;

	public DefaultIdentifier(UUID id, String name, String description, long revision, State state, PluginDataContainer pluginData,
			Map<String, String> userAttributes)
	{
		super(pluginData, userAttributes);
		// The id is required and final. ArgChecks.notNull returns its argument, so the check and
		// the assignment happen in one expression.
		this.id = ArgChecks.notNull(id, "id");
		setName(name);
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
	public void setName(String name)
	{
		// identifier names are qualified (e.g. de.bellero.orgmodel.Agent), so dots are allowed here
		this.name = ArgChecks.notNull(name, "name");
	}

	@Override
	public String getDescription()
	{
		return description;
	}

	@Override
	public void setDescription(String description)
	{
		this.description = description;
	}

	@Override
	public long getRevision()
	{
		return revision;
	}

	@Override
	public State getState()
	{
		return state;
	}

	@Override
	public String toString()
	{
		// For example, the name "Agent" gives "Agent (" followed by the UUID and a closing
		// bracket.
		return name + " (" + id + ")";
	}
}
