package de.bellero.adept2.model.common;

/**
 * The configuration of an activity. Besides constant values an entry may take its value from an
 * input parameter of the activity or from an entry of the process configuration.
 */
public interface ActivityConfiguration extends Configuration
{
	/**
	 * @return the name of the input parameter the entry takes its value from or <code>null</code>
	 */
	public String fromInputParameter(String entryName);

	/**
	 * @return the name of the process configuration entry the entry takes its value from or
	 *         <code>null</code>
	 */
	public String fromProcessConfiguration(String entryName);
}
