package de.bellero.adept2.model.common;

/**
 * An {@link ActivityConfiguration} whose entries can be changed.
 */
public interface ChangeableActivityConfiguration extends ActivityConfiguration, ChangeableConfiguration
{
	/**
	 * Lets the entry take its value from the given input parameter.
	 */
	public void setFromInputParameter(String entryName, String inputParameterName);

	/**
	 * Lets the entry take its value from the given process configuration entry.
	 */
	public void setFromProcessConfiguration(String entryName, String configurationEntry);
}
