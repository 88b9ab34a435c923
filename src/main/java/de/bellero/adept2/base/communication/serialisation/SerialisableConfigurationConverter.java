/*
 * Plugs into XStream to write a Configuration as a flat list of entry nodes and to read such a
 * list back into a new configuration. marshal emits one entry per non-null value, with the key as
 * an attribute and the value as a child element named by XStream's alias for its class. unmarshal
 * reverses this and uses addProperty, so a repeated key collects its values into a list again. The
 * XStream instance is used only for its class-name mapper.
 */
package de.bellero.adept2.base.communication.serialisation;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.Collection;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.configuration2.BaseConfiguration;
import org.apache.commons.configuration2.Configuration;

/**
 * Serialises Apache Commons configurations by their content: every key with its values. Reading
 * creates a configuration of the written class if it has a public no-argument constructor,
 * otherwise a {@link BaseConfiguration}.
 */
public class SerialisableConfigurationConverter implements Converter
{
	protected final XStream xStream;

	protected final Logger logger;

	public SerialisableConfigurationConverter(XStream xStream, Logger logger)
	{
		this.xStream = xStream;
		this.logger = logger;
	}

	@Override
	@SuppressWarnings("rawtypes")
	public boolean canConvert(Class type)
	{
		// Covers every Configuration subtype; null is rejected.
		return (type != null) && Configuration.class.isAssignableFrom(type);
	}

	@Override
	public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context)
	{
		Configuration conf = (Configuration) source;
		for (Iterator<String> keys = conf.getKeys(); keys.hasNext();)
		{
			String key = keys.next();
			Object value = conf.getProperty(key);
			// A single value counts as a one-element list, so key a holding [1, x] gives two entry
			// nodes and key b holding 5 gives one.
			Collection<?> values = (value instanceof Collection) ? (Collection<?>) value : java.util.Collections.singletonList(value);
			for (Object v : values)
			{
				// Null values are skipped, so a key whose values are all null, or whose collection
				// is empty, is missing after reading back.
				if (v == null)
				{
					continue;
				}
				writer.startNode("entry");
				writer.addAttribute("key", key);
				writer.startNode(this.xStream.getMapper().serializedClass(v.getClass()));
				context.convertAnother(v);
				writer.endNode();
				writer.endNode();
			}
		}
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
	{
		Configuration conf = createConfiguration(context.getRequiredType());
		while (reader.hasMoreChildren())
		{
			reader.moveDown();
			String key = reader.getAttribute("key");
			reader.moveDown();
			// The child element's name is mapped back to a class, which tells convertAnother what
			// type to read.
			Class<?> type = this.xStream.getMapper().realClass(reader.getNodeName());
			Object value = context.convertAnother(conf, type);
			// The two moveUp calls match the two moveDown calls and leave the reader ready for the
			// next entry.
			reader.moveUp();
			reader.moveUp();
			// the delimiter handling of the configuration must not split the value again
			conf.addProperty(key, value);
		}
		return conf;
	}

	/**
	 * Calls the public no-argument constructor of the required type. A missing or failing
	 * constructor, or a type that is not a Configuration, yields a BaseConfiguration instead; a
	 * constructor failure is only logged at FINE.
	 */
	protected Configuration createConfiguration(Class<?> type)
	{
		if ((type != null) && Configuration.class.isAssignableFrom(type))
		{
			try
			{
				return (Configuration) type.getConstructor().newInstance();
			}
			catch (ReflectiveOperationException | RuntimeException e)
			{
				if (this.logger.isLoggable(Level.FINE))
				{
					String msg = "The configuration class '%s' cannot be instantiated. Using a BaseConfiguration instead.";
					this.logger.log(Level.FINE, String.format(msg, type.getName()), e);
				}
			}
		}
		return new BaseConfiguration();
	}
}
