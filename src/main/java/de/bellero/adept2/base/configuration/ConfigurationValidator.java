/*
 * Holds the instance name and implementing class set by init and uses them in the messages of the
 * rebuke helpers. init must therefore run before validate, or the messages show null for both. The
 * base validate accepts everything; subclasses override it and call the rebuke helpers, each of
 * which always throws a ConfigurationException.
 */
package de.bellero.adept2.base.configuration;

import org.apache.commons.configuration2.Configuration;

/**
 * Validates the configuration of a component instance as a whole, after its
 * properties have been checked one by one against the
 * {@link ConfigurationDescription}. Subclasses override
 * {@link #validate(Configuration)}; this class itself accepts every
 * configuration.
 */
public class ConfigurationValidator
{
	/**
	 * The name of the validated instance, may be <code>null</code> if only the
	 * description is checked.
	 */
	protected String instanceName;

	/**
	 * The class whose configuration is validated.
	 */
	protected Class<?> implementingClass;

	/**
	 * Initialises the validator before it is used.
	 *
	 * @param instanceName
	 *            The name of the validated instance, may be <code>null</code>.
	 * @param implementingClass
	 *            The class whose configuration is validated.
	 */
	public void init(String instanceName, Class<?> implementingClass)
	{
		// Both values are only used to build error messages; either may be null.
		this.instanceName = instanceName;
		this.implementingClass = implementingClass;
	}

	/**
	 * Validates the configuration of the instance.
	 *
	 * @param configuration
	 *            The configuration of the instance.
	 * @throws ConfigurationException
	 *             If the configuration is invalid.
	 */
	protected void validate(Configuration configuration) throws ConfigurationException
	{
	}

	/**
	 * Rejects the value of a property.
	 *
	 * @param configuration
	 *            The configuration containing the property.
	 * @param key
	 *            The key of the property.
	 * @param reason
	 *            Why the value is rejected.
	 * @throws ConfigurationException
	 *             Always.
	 */
	protected void rebukeIllegalValue(Configuration configuration, String key, String reason) throws ConfigurationException
	{
		// The offending value is read back from the configuration for the message; it is null when
		// no configuration is given.
		Object value = (null == configuration) ? null : configuration.getProperty(key);
		String msg = "The configuration of the component instance '%s' (with the implementing class '%s') has an illegal value for its property '%s': '%s' (%s)!";
		// A null implementing class prints as "null" instead of failing on getName().
		msg = String.format(msg, this.instanceName, (null == this.implementingClass) ? null : this.implementingClass.getName(), key, value, reason);
		throw new ConfigurationException(msg);
	}

	/**
	 * Rejects the configuration of the component instance for the given reason.
	 *
	 * @param reason
	 *            Why the configuration is rejected.
	 * @throws ConfigurationException
	 *             Always.
	 */
	protected void rebuke(String reason) throws ConfigurationException
	{
		// Used for problems that concern the whole configuration rather than one key; the instance
		// and class are formatted as in rebukeIllegalValue.
		String msg = "The configuration of the component instance '%s' (with the implementing class '%s') is invalid: %s";
		msg = String.format(msg, this.instanceName, (null == this.implementingClass) ? null : this.implementingClass.getName(), reason);
		throw new ConfigurationException(msg);
	}

	/**
	 * Rejects the configuration of the component instance because the required property has no value.
	 *
	 * @throws ConfigurationException
	 *             Always.
	 */
	protected void rebukeMissingValue(String key) throws ConfigurationException
	{
		// The message names only the key, since a missing property has no value to show.
		String msg = "The configuration of the component instance '%s' (with the implementing class '%s') has no value for its required property '%s'!";
		msg = String.format(msg, this.instanceName, (null == this.implementingClass) ? null : this.implementingClass.getName(), key);
		throw new ConfigurationException(msg);
	}
}
