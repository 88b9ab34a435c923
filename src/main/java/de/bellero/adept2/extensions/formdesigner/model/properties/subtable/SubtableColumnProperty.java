/*
 * A worksheet property that copies some edits into its subtable column once the base class has
 * stored and reported the value. A property named "name" passes the value as a String and one
 * named "type" passes it as a SubtableDataType; any other name changes only this property.
 */
package de.bellero.adept2.extensions.formdesigner.model.properties.subtable;

import de.bellero.adept2.extensions.formdesigner.model.AbstractWorksheetNode;
import de.bellero.adept2.extensions.formdesigner.model.properties.WorksheetProperty;
import de.bellero.adept2.extensions.formdesigner.model.properties.WorksheetPropertyConstants.WorksheetPropertyType;
import de.bellero.adept2.extensions.formdesigner.model.subtable.SubtableColumn;
import de.bellero.adept2.extensions.formdesigner.model.subtable.SubtableDataType;

public class SubtableColumnProperty extends WorksheetProperty
{
	private SubtableColumn column;

	public SubtableColumnProperty(AbstractWorksheetNode parentNode, String name, WorksheetPropertyType type, Object value, SubtableColumn column)
	{
		super(parentNode, name, type, value);
		this.column = column;
	}

	@Override
	public void setValue(Object value)
	{
		super.setValue(value);
		// If the value is not of the cast class, the cast throws a ClassCastException after the
		// value is already stored and reported here.
		if (this.getName().equals("name"))
		{
			column.setName((String) value);
		}
		else
		{
			if (this.getName().equals("type"))
			{
				column.setType((SubtableDataType) value);
			}
		}
	}
}
