package de.bellero.adept2.model.common;

import java.io.Serializable;
import java.util.Map;

/**
 * The data a plug-in stores at a model object: name/value pairs under the ID of the plug-in.
 */
public interface PluginData extends Serializable
{
	/**
	 * @return the ID of the plug-in the data belongs to
	 */
	public String getPluginID();

	/**
	 * @return all entries of the data by their name
	 */
	public Map<String, String> getPluginData();

	/**
	 * @return the value of the entry or <code>null</code> if there is no such entry
	 */
	public String getPluginDataEntry(String name);
}
