// Stand-in for the FILERO document-management data source, which is not available: works on a local folder.
package de.bellero.filero.datasource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A record of a FILERO class: its ID, parent record, archive node and typed attributes. Changes
 * are stored with {@link FileroConnection#setRecord(FileroRecord)}.
 */
public class FileroRecord
{
	private final long id;
	private final String fileroClassName;
	private Long parentId;
	private long archiveNodeId;
	private final Map<String, Attribute> attributes = new LinkedHashMap<>();

	FileroRecord(long id, String fileroClassName, Long parentId, long archiveNodeId)
	{
		this.id = id;
		this.fileroClassName = fileroClassName;
		this.parentId = parentId;
		this.archiveNodeId = archiveNodeId;
	}

	public long getId()
	{
		return id;
	}

	public String getFileroClassName()
	{
		return fileroClassName;
	}

	/** @return The ID of the parent record, or <code>null</code> for a record at the root. */
	public Long getParentId()
	{
		return parentId;
	}

	public void setParentId(Long parentId)
	{
		this.parentId = parentId == null || parentId == 0L ? null : parentId;
	}

	public long getArchiveNodeId()
	{
		return archiveNodeId;
	}

	void setArchiveNodeId(long archiveNodeId)
	{
		this.archiveNodeId = archiveNodeId;
	}

	/**
	 * @return The value of the record's first {@link FileroDataType#ID_GENERATOR} attribute that has one, else the class
	 *         name and ID, e.g. "Invoice 42".
	 */
	public String getIdentifier()
	{
		for (Attribute a : attributes.values())
			if (FileroDataType.ID_GENERATOR.equals(a.getType()) && a.hasValue())
				return a.isMultivalued() ? ((List<?>) a.getValue()).get(0).toString() : a.getValue().toString();
		return fileroClassName + " " + id;
	}

	/** @return The attribute with the given name (case-insensitive), or <code>null</code>. */
	public Attribute getAttribute(String name)
	{
		Attribute ret = attributes.get(name);
		if (ret == null) {
			for (Attribute a : attributes.values())
				if (a.getName().equalsIgnoreCase(name))
					return a;
		}
		return ret;
	}

	Collection<Attribute> getAttributes()
	{
		return attributes.values();
	}

	Attribute addAttribute(String name, FileroDataType<?> type, boolean multivalued)
	{
		Attribute a = new Attribute(name, type, multivalued);
		attributes.put(name, a);
		return a;
	}

	/**
	 * An attribute of a record. A multivalued attribute holds a {@link List} of values.
	 */
	public static class Attribute
	{
		private final String name;
		private final FileroDataType<?> type;
		private final boolean multivalued;
		private Object value;

		Attribute(String name, FileroDataType<?> type, boolean multivalued)
		{
			this.name = name;
			this.type = type;
			this.multivalued = multivalued;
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

		/** @return The value, a {@link List} for a multivalued attribute, or <code>null</code>. */
		public Object getValue()
		{
			return value;
		}

		public boolean hasValue()
		{
			return value != null && !(value instanceof List<?> l && l.isEmpty());
		}

		/**
		 * Sets the value, converted to the attribute's type. A multivalued attribute takes a
		 * collection (or a single value, stored as a one-element list).
		 *
		 * @throws IllegalArgumentException If a value does not fit the type.
		 */
		public void setValue(Object value)
		{
			if (value == null)
				this.value = null;
			else if (multivalued) {
				List<Object> list = new ArrayList<>();
				if (value instanceof Collection<?> c)
					for (Object o : c)
						list.add(type.convert(o));
				else
					list.add(type.convert(value));
				this.value = list;
			}
			else if (value instanceof Collection<?>)
				throw new IllegalArgumentException(String.format("Attribute '%s' takes a single value, not a list.", name));
			else
				this.value = type.convert(value);
		}
	}
}
