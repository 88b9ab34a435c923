/*
 * Rewrites the keys of the ProcessLocalisation plug-in data so that localised texts of EBP
 * instances and templates end up under the keys that worklist items read. Both public methods
 * build new maps and plug-in data objects instead of changing the inputs.
 */
package de.bellero.adept2.model.worklistmodel;

import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.defaultimplementation.DefaultPluginData;
import de.bellero.adept2.model.execution.ExecutableBusinessProcessInstance;
import de.bellero.adept2.model.processmodel.Instance;

import java.util.HashMap;
import java.util.Map;

/**
 * Helpers for the worklist model, mainly for the localisation data (plug-in "ProcessLocalisation") of worklist items: an EBP
 * holds its localised name under "Name.&lt;locale&gt;", a worklist item its localised title under "Title.&lt;locale&gt;".
 */
public final class WorklistModelTools
{
	/** The plug-in (and extension point) holding the localisation data. */
	private static final String PROCESS_LOCALISATION = "ProcessLocalisation";

	private WorklistModelTools()
	{
	}

	/**
	 * @return the plug-in data of the EBP for its worklist item: the localised names ("Name.*") of the localisation data
	 *         become localised titles ("Title.*"), all other entries and plug-ins are kept
	 */
	public static Map<String, PluginData> renameL10nKeys(ExecutableBusinessProcessInstance ebpInst)
	{
		// Copying the map keeps the replacement below out of the instance's own map; the
		// PluginData values themselves are shared.
		Map<String, PluginData> ret = new HashMap<>(ebpInst.getPluginDatas());
		PluginData loc = ret.get(PROCESS_LOCALISATION);
		// With no localisation entry, or one without data, the copy is returned unchanged.
		if (loc != null && loc.getPluginData() != null)
		{
			Map<String, String> data = new HashMap<>();
			for (Map.Entry<String, String> entry : loc.getPluginData().entrySet())
				data.put(rename(entry.getKey(), "Name.", "Title."), entry.getValue());
			ret.put(PROCESS_LOCALISATION, new DefaultPluginData(PROCESS_LOCALISATION, data));
		}
		return ret;
	}

	/**
	 * Builds the localisation data of the top level process EBP of an instance, keyed like that of an activity: the localised
	 * template names become "ProcessTemplateName.*", the template descriptions stay "Description.*", the localised instance names
	 * become "ProcessInstanceName.*" and, as the name of the EBP, "Name.*".
	 *
	 * @return the localisation plug-in data by plug-in ID; empty if there is no localisation
	 */
	public static Map<String, PluginData> mergeTlpiLocalisation(Instance instance)
	{
		Map<String, String> data = new HashMap<>();
		Map<String, String> template = localisation(instance.getTemplate());
		for (Map.Entry<String, String> entry : template.entrySet())
		{
			// Only the Name and Description keys of the template are carried over; every other
			// template key is dropped.
			if (entry.getKey().startsWith("Name."))
				data.put(rename(entry.getKey(), "Name.", "ProcessTemplateName."), entry.getValue());
			else if (entry.getKey().startsWith("Description."))
				data.put(entry.getKey(), entry.getValue());
		}
		for (Map.Entry<String, String> entry : localisation(instance).entrySet())
		{
			// Each instance name is stored twice. Example: template {Name.en=Order,
			// Description.en=Buy} and instance {Name.en=Order 7} give
			// ProcessTemplateName.en=Order, Description.en=Buy, ProcessInstanceName.en=Order 7 and
			// Name.en=Order 7. The two key sets never overlap.
			if (entry.getKey().startsWith("Name."))
			{
				data.put(rename(entry.getKey(), "Name.", "ProcessInstanceName."), entry.getValue());
				data.put(entry.getKey(), entry.getValue());
			}
		}
		Map<String, PluginData> ret = new HashMap<>();
		if (!data.isEmpty())
			ret.put(PROCESS_LOCALISATION, new DefaultPluginData(PROCESS_LOCALISATION, data));
		return ret;
	}

	private static Map<String, String> localisation(PluginDataContainer container)
	{
		PluginData pd = container == null ? null : container.getPluginData(PROCESS_LOCALISATION);
		// A null container or missing data yields an empty map, so callers can iterate without
		// checks. Otherwise the container's own map is returned, and these callers only read it.
		return (pd == null || pd.getPluginData() == null) ? new HashMap<String, String>() : pd.getPluginData();
	}

	private static String rename(String key, String from, String to)
	{
		return key.startsWith(from) ? to + key.substring(from.length()) : key;
	}
}
