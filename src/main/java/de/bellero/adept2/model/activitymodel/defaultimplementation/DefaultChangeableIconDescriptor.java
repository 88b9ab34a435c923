/*
 * Holds a resource descriptor together with the icon's dimensions. The superclass keeps identity,
 * revision, state and plug-in data, and this class only keeps the dimensions array sorted and out
 * of callers' reach.
 */
package de.bellero.adept2.model.activitymodel.defaultimplementation;

import de.bellero.adept2.model.activitymodel.ChangeableIconDescriptor;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.State;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

/**
 * An icon descriptor of the activity repository: a resource descriptor with the dimensions in
 * which the icon is stored.
 */
public class DefaultChangeableIconDescriptor extends DefaultChangeableResourceDescriptor implements ChangeableIconDescriptor
{
	private static final long serialVersionUID = 1L;

	private final Dimension[] dimensions;

	public DefaultChangeableIconDescriptor(UUID id, String name, String description, long revision, State state,
			Dimension[] dimensions, PluginDataContainer pluginData, Map<String, String> userAttributes)
	{
		super(id, name, description, revision, state, pluginData, userAttributes);
		// A null array becomes empty. Cloning before sorting leaves the caller's array in its own
		// order; Arrays.sort uses Dimension's natural ordering and throws on a null element.
		this.dimensions = dimensions == null ? new Dimension[0] : dimensions.clone();
		Arrays.sort(this.dimensions);
	}

	@Override
	public Dimension[] getDimensions()
	{
		// Returns a copy each time, so callers cannot reorder or replace the stored, sorted
		// entries.
		return dimensions.clone();
	}
}
