/*
 * Holds one named, typed value of a worksheet node, along with a description looked up by name, a
 * hidden flag and the owning node. Changes made through setType and setValue are reported to the
 * inherited observable's listeners with this property, its name, the old value and the new value.
 * Before storing, setValue runs its input through getTypedValue, so the stored value matches the
 * declared type where a conversion exists.
 */
package de.bellero.adept2.extensions.formdesigner.model.properties;

import de.bellero.adept2.extensions.formdesigner.model.AbstractWorksheetNode;
import de.bellero.adept2.extensions.formdesigner.model.PropertyChangeObservable;
import de.bellero.adept2.extensions.formdesigner.model.factory.PropertyFieldFactory;
import de.bellero.adept2.extensions.formdesigner.model.properties.WorksheetPropertyConstants.WorksheetPropertyType;

public class WorksheetProperty extends PropertyChangeObservable
{
	private String name;
	private String description;
	private WorksheetPropertyType type;
	private Object value;
	private boolean hidden;
	private AbstractWorksheetNode parentNode;

	public WorksheetProperty(AbstractWorksheetNode parent, String name, WorksheetPropertyType type, Object value)
	{
		this.hidden = false;
		this.parentNode = parent;
		this.name = name;
		this.type = type;
		this.value = value;
		// The description comes from the factory, keyed by property name, so properties with the
		// same name get the same text unless setDescription replaces it.
		this.setDescription(PropertyFieldFactory.getDescriptionForProperty(name));
	}

	public WorksheetPropertyType getType()
	{
		return type;
	}

	public void setType(WorksheetPropertyType type)
	{
		WorksheetPropertyType oldType = this.type;
		this.type = type;
		this.notifyListeners(this, name, oldType, type);
	}

	public Object getValue()
	{
		return value;
	}

	public String getStringValue()
	{
		if (value == null)
			return "";

		return value.toString();
	}

	/**
	 * Integers are returned as they are; anything else goes through its string form. So "42" gives
	 * 42, while null (read as the empty string), "4.5" or a Float such as 3.0 fail to parse and
	 * give Integer.MIN_VALUE.
	 */
	public int getIntValue()
	{
		if (value instanceof Integer)
			return (Integer) value;

		try
		{
			int intValue = Integer.parseInt(getStringValue());
			return intValue;
		}
		catch (NumberFormatException e)
		{
			return Integer.MIN_VALUE;
		}
	}

	public void setValue(Object value)
	{
		// The old value is captured before conversion and assignment so that listeners receive
		// both values.
		Object oldValue = this.value;
		this.value = getTypedValue(value);
		this.notifyListeners(this, name, oldValue, value);
	}

	public String getName()
	{
		return name;
	}

	public AbstractWorksheetNode getParentNode()
	{
		return parentNode;
	}

	public void setParentNode(AbstractWorksheetNode parentNode)
	{
		this.parentNode = parentNode;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public boolean isHidden()
	{
		return hidden;
	}

	public void setHidden(boolean hidden)
	{
		this.hidden = hidden;
	}

	/**
	 * Attempts to cast the given value to this {@link WorksheetProperty}'s
	 * {@link WorksheetPropertyType}.
	 * 
	 * @param input
	 *            the value to cast
	 * @return Returns the input value if no cast has been necessary. If the cast
	 *         fails, the original value will be returned. Returns the cast value
	 *         otherwise.
	 */
	private Object getTypedValue(Object input)
	{
		// Only BOOLEAN, INTEGER and FLOAT convert, each from the input's string form; every other
		// type keeps the input as it is. For example, with INTEGER, "12" becomes 12, while "abc"
		// raises a NumberFormatException that is caught, so "abc" is kept. A null input throws on
		// toString and null is kept. Boolean.valueOf never fails, so "yes" becomes false.
		Object castedValue = input;
		try
		{
			if (type == WorksheetPropertyType.BOOLEAN)
			{
				if (!(castedValue instanceof Boolean))
				{
					castedValue = Boolean.valueOf(input.toString());
				}
			}
			else if (type == WorksheetPropertyType.INTEGER)
			{
				if (!(castedValue instanceof Integer))
				{
					castedValue = Integer.valueOf(input.toString());
				}
			}
			else if (type == WorksheetPropertyType.FLOAT)
			{
				if (!(castedValue instanceof Float))
				{
					castedValue = Float.valueOf(input.toString());
				}
			}
		}
		catch (Exception e)
		{
			// cast failed -> Return the original value
			return castedValue;
		}
		return castedValue;
	}

	@Override
	public String toString()
	{
		return "name=" + this.name + ", Type=" + this.type.toString() + ", Value=" + this.value;
	}
}
