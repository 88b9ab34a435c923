/*
 * Creates formatters reflectively by calling the type's public no-argument constructor, and wraps
 * any failure of that call in UnknownFormatterException. Every call creates a new instance and
 * nothing is cached.
 */
package de.bellero.adept2.model.common.systemdata;

import de.bellero.adept2.util.ArgChecks;

import java.lang.reflect.InvocationTargetException;

import org.apache.commons.configuration2.Configuration;

/**
 * Creates system data formatters by their public constructor without arguments.
 */
public class DefaultSystemDataFormatterFactory implements SystemDataFormatterFactory
{
	public DefaultSystemDataFormatterFactory()
	{
	}

	/**
	 * Constructor for the model factory registry; this factory has no settings.
	 */
	public DefaultSystemDataFormatterFactory(Configuration configuration)
	{
		// The configuration is ignored.
		this();
	}

	@Override
	public <T extends SystemDataFormatter> T createFormatter(Class<T> formatterType) throws UnknownFormatterException
	{
		ArgChecks.notNull(formatterType, "formatterType");
		try
		{
			// Several cases all end in the catch below: an abstract type, a missing public
			// no-argument constructor, or an exception thrown by that constructor.
			return formatterType.getConstructor().newInstance();
		}
		catch (NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException e)
		{
			String msg = "The formatter %s cannot be created.";
			// The reflective exception is passed on as the cause.
			throw new UnknownFormatterException(String.format(msg, formatterType.getName()), e);
		}
	}
}
