/*
 * Combines layered configurations into one. addFirst pushes a layer to the front, and
 * getMergedConfiguration walks the layers from lowest to highest precedence, letting each layer
 * overwrite values until an entry becomes fixed. The result is a new DefaultConfiguration holding
 * the merged values, the fixed names and, for each value, the configuration ID of the layer it
 * came from.
 */
package de.bellero.adept2.model.common.defaultimplementation;

import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.common.MergingConfiguration;
import de.bellero.adept2.util.ArgChecks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Serializable implementation of {@link MergingConfiguration}. The layers are kept in order of
 * precedence, the default configuration given at construction has the lowest. An entry that is
 * fixed in a layer keeps the value of that layer, layers of higher precedence don't override it.
 */
public class DefaultMergingConfiguration implements MergingConfiguration
{
	private static final long serialVersionUID = 1L;

	/** The layers, the first has the highest precedence. */
	protected LinkedList<Configuration> layers;

	/**
	 * @param defaultConfiguration
	 *          the configuration of lowest precedence, may be <code>null</code>
	 */
	public DefaultMergingConfiguration(Configuration defaultConfiguration)
	{
		layers = new LinkedList<>();
		if (defaultConfiguration != null)
			layers.add(defaultConfiguration);
	}

	@Override
	public void addFirst(Configuration configuration)
	{
		ArgChecks.notNull(configuration, "configuration");
		layers.addFirst(configuration);
	}

	@Override
	public Configuration getMergedConfiguration()
	{
		Map<String, String> values = new HashMap<>();
		Set<String> fixed = new HashSet<>();
		Map<String, String> origins = new HashMap<>();

		// from the lowest to the highest precedence, so a later layer overrides an earlier one
		List<Configuration> ordered = new ArrayList<>(layers);
		for (int i = ordered.size() - 1; i >= 0; i--)
		{
			Configuration layer = ordered.get(i);
			for (String name : layer.getAllEntries())
			{
				// Example: the default layer fixes timeout=10 and a layer added later sets
				// timeout=20. The default layer is read first and marks timeout fixed, so the
				// later value is skipped and the result is 10.
				if (fixed.contains(name))
					continue;
				String value = layer.getString(name);
				// A layer that lists an entry but yields no value for it neither overrides nor
				// clears an earlier value.
				if (value == null)
					continue;
				values.put(name, value);
				String id = layer.getConfigurationID(name);
				if (id != null)
					origins.put(name, id);
				else
					origins.remove(name);
				if (layer.isFixed(name))
					fixed.add(name);
			}
		}
		return new DefaultConfiguration(values, fixed, origins);
	}
}
