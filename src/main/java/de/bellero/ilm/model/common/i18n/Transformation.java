/*
 * Converts localisation text between a map keyed by language tag and one flat map of plugin data
 * whose keys have the form "<key>.<locale>", kept under the plugin name "ProcessLocalisation".
 * addLocalisationData writes one field's translations into a shared map, so several fields can go
 * into one map when it is called repeatedly with different keys. createLocPlugin and createLocPdc
 * wrap that map as plugin data. toIlm reads one field back out by its key prefix.
 */
package de.bellero.ilm.model.common.i18n;

import de.bellero.adept2.model.common.CommonModelFactory;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.util.LocaleTools;
import de.bellero.adept2.util.types.Pair;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

public class Transformation
	{

	/**
	 * Adds the entries to locData in place and returns it. A new map is made only when locData is
	 * null and there is something to add. Null or empty localisations return locData unchanged,
	 * which may be null. Example: key "title" with entry "en-US" -> "Hi" stores "title.en_US" ->
	 * "Hi".
	 */
	public static Map<String, String> addLocalisationData(String key,
			Map<String, String> localisations, Map<String, String> locData)
		{
		Map<String, String> ret = locData;
		if (localisations != null && !localisations.isEmpty())
			{
			if (ret == null)
				{
				ret = new HashMap<>();
				}
			for (Map.Entry<String, String> entry : localisations.entrySet())
				{
				// Stored as "<key>.<locale>", the form toIlm reads back
				ret.put(key + "." + Locale.forLanguageTag(entry.getKey()).toString(), entry.getValue());
				}
			return ret;
			}
		else
			{
			return ret;
			}
		}

	/**
	 * Both maps stay null when locData is null or empty, so callers must test the members of the
	 * pair and not the pair itself.
	 */
	public static Pair<Map<String, Set<String>>, Map<String, PluginData>> createLocPlugin(CommonModelFactory cmf,
			Map<String, String> locData)
		{
		Map<String, Set<String>> suppPlugins = null;
		Map<String, PluginData> pluginData = null;
		if (locData != null && !locData.isEmpty())
			{
			suppPlugins = new HashMap<>(1);
			suppPlugins.put("ProcessLocalisation", Collections.singleton("ProcessLocalisation"));

			pluginData = new HashMap<>(1);
			pluginData.put("ProcessLocalisation", cmf.createPluginData("ProcessLocalisation",
					locData));
			}
		return new Pair<>(suppPlugins, pluginData);
		}

	public static PluginDataContainer createLocPdc(CommonModelFactory cmf,
			Map<String, String> locData)
		{
		PluginDataContainer ret = null;
		Pair<Map<String, Set<String>>, Map<String, PluginData>> pair = createLocPlugin(cmf, locData);
		// A container is built only when createLocPlugin filled both maps; otherwise the result is
		// null.
		if (pair.getFirst() != null && pair.getSecond() != null)
			{
			ret = cmf.createPluginDataContainer(pair.getFirst(), pair.getSecond());
			}
		return ret;
		}

	/**
	 * pdc and locKey must be non-null because both are dereferenced directly. ilmField is called
	 * at most once and is not called when no non-null entry matches, so the target field keeps its
	 * earlier value.
	 */
	public static void toIlm(PluginDataContainer pdc, String locKey, Consumer<Map<String, String>> ilmField)
		{
		PluginData pd = pdc.getPluginData("ProcessLocalisation");
		if (pd != null)
			{
			Map<String, String> pdm = pd.getPluginData();
			if (pdm != null && !pdm.isEmpty())
				{
				Map<String, String> ilmLoc = new HashMap<>();
				// Iterate over the input Map -> loose prefix but keep language key
				String locKeyPrefix = locKey.concat(".");
				for (Map.Entry<String, String> entry : pdm.entrySet())
					{
					String keyWithLoc = entry.getKey();
					if (keyWithLoc.startsWith(locKeyPrefix) && entry.getValue() != null)
						{
						// The suffix after the prefix, for example "en_US" from "title.en_US", is
						// parsed with LocaleTools and stored under that locale's language tag.
						String locString = keyWithLoc.substring(locKeyPrefix.length());
						Locale loc = LocaleTools.parseLocaleString(locString);
						ilmLoc.put(loc.toLanguageTag(), entry.getValue());
						}
					}
				if (!ilmLoc.isEmpty())
					{
					ilmField.accept(ilmLoc);
					}
				}
			}
		}

	}
