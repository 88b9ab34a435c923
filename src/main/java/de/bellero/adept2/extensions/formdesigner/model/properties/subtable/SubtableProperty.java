/*
 * A worksheet property that copies edits into its subtable once the base class has stored and
 * reported the value. A property named "name" sets the subtable's name and one named "description"
 * sets its description, both cast to String; any other name changes only this property.
 */
package de.bellero.adept2.extensions.formdesigner.model.properties.subtable;

import de.bellero.adept2.extensions.formdesigner.model.AbstractWorksheetNode;
import de.bellero.adept2.extensions.formdesigner.model.properties.WorksheetProperty;
import de.bellero.adept2.extensions.formdesigner.model.properties.WorksheetPropertyConstants.WorksheetPropertyType;
import de.bellero.adept2.extensions.formdesigner.model.subtable.Subtable;

public class SubtableProperty extends WorksheetProperty
{
	private Subtable subtable;

	public SubtableProperty(AbstractWorksheetNode parentNode, String name, WorksheetPropertyType type, Object value, Subtable subtable)
	{
		super(parentNode, name, type, value);
		this.subtable = subtable;
	}

	@Override
	public void setValue(Object value)
	{
		super.setValue(value);
		// If the value is not a String, the cast throws a ClassCastException after the value is
		// already stored and reported.
		if (this.getName().equals("name"))
		{
			subtable.setName((String) value);
		}
		else
		{
			if (this.getName().equals("description"))
			{
				subtable.setDescription((String) value);
			}
		}
	}
}
