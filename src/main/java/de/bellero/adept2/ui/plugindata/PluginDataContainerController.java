/*
 * Keeps an editable copy of which plug-ins are supported at which extension point and of each
 * plug-in's key-value data. initPluginDataContainer fills it from a container, and the add, remove
 * and update methods change it. Every change notifies the registered listeners and, when the
 * edited container is a DefaultPluginDataContainer, is pushed into that container at once; other
 * containers stay untouched. createPluginDataContainer builds a fresh container from the current
 * state without touching the edited one.
 */
package de.bellero.adept2.ui.plugindata;

import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.defaultimplementation.DefaultPluginData;
import de.bellero.adept2.model.common.defaultimplementation.DefaultPluginDataContainer;
import de.bellero.adept2.util.ArgChecks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds the supported plug-ins and their data while they are edited in a {@link PluginDataWidget}
 * and informs the widgets about changes. Changes are written through to the edited container if
 * it is a {@link DefaultPluginDataContainer}.
 */
public class PluginDataContainerController {

	/**
	 * Receives the changes of a {@link PluginDataContainerController}. The methods do nothing by
	 * default.
	 */
	public abstract static class PluginDataListener {

		/** A plug-in became supported at the extension point. */
		public void supportedPluginAdded(String pointID, String pluginID) {
		}

		/** A plug-in is no longer supported. */
		public void supportedPluginRemoved(String pluginID) {
		}

		/** A supported plug-in was selected for editing. */
		public void supportedPluginSelected(String pluginID) {
		}
	}

	/** Known plug-in IDs mapped to the ID of their extension point. */
	protected final Map<String, String> knownPluginsPoints;

	/** Known plug-in IDs mapped to the fields that are always offered for them. */
	protected final Map<String, Set<String>> knownPointFields;

	/** The supported plug-ins mapped to their extension point, in the order they were added. */
	protected final Map<String, String> supportedPlugins = new LinkedHashMap<>();

	/** The data of the supported plug-ins. */
	protected final Map<String, Map<String, String>> pluginDatas = new HashMap<>();

	/**
	 * Listeners are notified over a copy of this list, so a callback may add or remove listeners
	 * without disturbing the loop.
	 */
	protected final List<PluginDataListener> listeners = new ArrayList<>();

	/**
	 * Null until initPluginDataContainer runs; while it is null or not a
	 * DefaultPluginDataContainer, nothing is written through.
	 */
	protected PluginDataContainer pluginDataContainer;

	/**
	 * @param knownPluginsPoints
	 *            known plug-in IDs mapped to the ID of their extension point
	 * @param knownPointFields
	 *            known plug-in IDs mapped to the fields that are always offered for them
	 */
	public PluginDataContainerController(Map<String, String> knownPluginsPoints,
			Map<String, Set<String>> knownPointFields) {
		// The maps are stored as given, not copied, and the getters below return them unchanged.
		this.knownPluginsPoints = ArgChecks.notNull(knownPluginsPoints, "knownPluginsPoints");
		this.knownPointFields = ArgChecks.notNull(knownPointFields, "knownPointFields");
	}

	public void addListener(PluginDataListener listener) {
		listeners.add(listener);
	}

	public void removeListener(PluginDataListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Takes the supported plug-ins and their data from the container; each is reported as added.
	 */
	public void initPluginDataContainer(PluginDataContainer pluginDataContainer) {
		ArgChecks.notNull(pluginDataContainer, "pluginDataContainer");
		this.pluginDataContainer = pluginDataContainer;
		// The container maps each extension point ID to its plug-in IDs. Entries from an earlier
		// call are not cleared, and a repeated plug-in ID takes the later point and data.
		for (Map.Entry<String, Set<String>> entry : pluginDataContainer.getSupportedPlugins().entrySet()) {
			for (String pluginID : entry.getValue()) {
				PluginData data = pluginDataContainer.getPluginData(pluginID);
				Map<String, String> values = data != null ? data.getPluginData() : new HashMap<String, String>();
				// Uses putSupportedPlugin rather than addSupportedPlugin, so nothing is written
				// back into the container being read.
				putSupportedPlugin(entry.getKey(), pluginID, values);
			}
		}
	}

	/**
	 * Makes the plug-in supported at the extension point with the given data.
	 */
	public void addSupportedPlugin(String pointID, String pluginID, Map<String, String> data) {
		ArgChecks.notNull(pointID, "pointID");
		ArgChecks.notNull(pluginID, "pluginID");
		putSupportedPlugin(pointID, pluginID, data);
		writeThrough(pluginID);
	}

	protected void putSupportedPlugin(String pointID, String pluginID, Map<String, String> data) {
		// Re-adding a known ID keeps its original position in the LinkedHashMap but replaces its
		// point.
		supportedPlugins.put(pluginID, pointID);
		// The data is copied, so later updatePluginEntry calls never change the caller's map; null
		// becomes an empty map.
		pluginDatas.put(pluginID, data == null ? new HashMap<String, String>() : new HashMap<>(data));
		for (PluginDataListener listener : new ArrayList<>(listeners)) {
			listener.supportedPluginAdded(pointID, pluginID);
		}
	}

	/**
	 * Removes the plug-in and its data.
	 */
	public void removeSupportedPlugin(String pluginID) {
		// An unknown ID gives null here, so the call is ignored and no listener hears of it.
		if (supportedPlugins.remove(pluginID) == null) {
			return;
		}
		pluginDatas.remove(pluginID);
		if (pluginDataContainer instanceof DefaultPluginDataContainer) {
			((DefaultPluginDataContainer) pluginDataContainer).removeSupportedPlugin(pluginID);
		}
		for (PluginDataListener listener : new ArrayList<>(listeners)) {
			listener.supportedPluginRemoved(pluginID);
		}
	}

	/**
	 * Reports the plug-in as selected for editing.
	 */
	public void supportedPluginSelected(String pluginID) {
		for (PluginDataListener listener : new ArrayList<>(listeners)) {
			listener.supportedPluginSelected(pluginID);
		}
	}

	/**
	 * Sets an entry of the data of a supported plug-in.
	 */
	public void updatePluginEntry(String pluginID, String key, String value) {
		Map<String, String> data = pluginDatas.get(pluginID);
		if (data == null) {
			throw new IllegalArgumentException(String.format("The plug-in '%s' is not supported.", pluginID));
		}
		// Changes the stored copy, then pushes the plug-in's whole data to the container.
		data.put(key, value);
		writeThrough(pluginID);
	}

	/**
	 * @return the data of the supported plug-in, empty if it has none
	 */
	public Map<String, String> getPluginData(String pluginID) {
		Map<String, String> data = pluginDatas.get(pluginID);
		// The unmodifiable view still reflects later updatePluginEntry changes; an unsupported ID
		// gets an empty map.
		return data == null ? Collections.<String, String>emptyMap() : Collections.unmodifiableMap(data);
	}

	public Map<String, String> getKnownPluginsPoints() {
		return knownPluginsPoints;
	}

	public Map<String, Set<String>> getKnownPointFields() {
		return knownPointFields;
	}

	/**
	 * @return a new container holding the supported plug-ins and their data as edited
	 */
	public PluginDataContainer createPluginDataContainer() {
		Map<String, Set<String>> supported = new HashMap<>();
		Map<String, PluginData> datas = new HashMap<>();
		for (Map.Entry<String, String> entry : supportedPlugins.entrySet()) {
			String pluginID = entry.getKey();
			// Regroups plug-in-to-point into point-to-plug-ins; for example, a→P, b→P, c→Q becomes
			// P→{a, b} and Q→{c}.
			supported.computeIfAbsent(entry.getValue(), k -> new HashSet<>()).add(pluginID);
			datas.put(pluginID, new DefaultPluginData(pluginID, pluginDatas.get(pluginID)));
		}
		return new DefaultPluginDataContainer(supported, datas, null);
	}

	protected void writeThrough(String pluginID) {
		// Re-adds the plug-in with all its current data rather than a single entry, so the
		// container always receives the complete map.
		if (pluginDataContainer instanceof DefaultPluginDataContainer) {
			((DefaultPluginDataContainer) pluginDataContainer).addSupportedPlugin(supportedPlugins.get(pluginID),
					pluginID, new DefaultPluginData(pluginID, pluginDatas.get(pluginID)));
		}
	}
}
