// Stand-in for the FILERO document-management data source, which is not available: works on a local folder.
package de.bellero.filero.datasource;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The definition of a record class, read from <code>classes/&lt;Class&gt;.properties</code>: attributes as
 * <code>&lt;name&gt;=&lt;TYPE&gt;</code> (<code>&lt;TYPE&gt;[]</code> for multivalued), and optionally
 * <code>&lt;name&gt;@required=true</code>, <code>&lt;name&gt;@default=&lt;value&gt;</code>,
 * <code>&lt;name&gt;@caption.&lt;language&gt;=...</code> and <code>@caption.&lt;language&gt;=...</code> for the class.
 */
public class FileroClass
{
	private final String name;
	private final Map<String, String> captions;
	private final List<Attribute> attributes;

	FileroClass(String name, Map<String, String> captions, List<Attribute> attributes)
	{
		this.name = name;
		this.captions = captions;
		this.attributes = Collections.unmodifiableList(attributes);
	}

	public String getName()
	{
		return name;
	}

	/** @return The caption in the first of the languages that has one, else the name. */
	public String getCaption(String... languages)
	{
		return caption(captions, languages, name);
	}

	public List<Attribute> getAttributes()
	{
		return attributes;
	}

	static String caption(Map<String, String> captions, String[] languages, String fallback)
	{
		if (languages != null)
			for (String l : languages) {
				String c = captions.get(l);
				if (c != null)
					return c;
			}
		return fallback;
	}

	@Override
	public String toString()
	{
		return name;
	}

	/**
	 * The definition of an attribute of the class.
	 */
	public static class Attribute
	{
		private final String name;
		private final FileroDataType<?> type;
		private final boolean multivalued;
		private final boolean required;
		private final Object defaultValue;
		private final Map<String, String> captions;

		Attribute(String name, FileroDataType<?> type, boolean multivalued, boolean required, Object defaultValue, Map<String, String> captions)
		{
			this.name = name;
			this.type = type;
			this.multivalued = multivalued;
			this.required = required;
			this.defaultValue = defaultValue;
			this.captions = captions;
		}

		public String getName()
		{
			return name;
		}

		public FileroDataType<?> getType()
		{
			return type;
		}

		public boolean isMultivalued()
		{
			return multivalued;
		}

		public boolean isRequired()
		{
			return required;
		}

		/** @return The default value in the attribute's type, or <code>null</code>. */
		public Object getDefaultValue()
		{
			return defaultValue;
		}

		public String getCaption(String... languages)
		{
			return caption(captions, languages, name);
		}
	}

	/**
	 * An attribute whose value FILERO generates (type {@link FileroDataType#ID_GENERATOR}).
	 */
	public static class IdGeneratorAttribute extends Attribute
	{
		IdGeneratorAttribute(String name, boolean multivalued, Map<String, String> captions)
		{
			super(name, FileroDataType.ID_GENERATOR, multivalued, false, null, captions);
		}
	}
}
