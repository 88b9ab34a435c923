/*
 * Turns the base column into a text box column. It adds text-specific properties, sets the type to
 * "TextBox", makes the height editable again, and adds data type, query, database column and fill
 * mode properties to the data child. It depends on the base constructor having already created the
 * geometry and data children, which it looks up by class and casts.
 */
package de.bellero.adept2.extensions.formdesigner.model.properties.subtable;

import de.bellero.adept2.extensions.formdesigner.model.AbstractWorksheetNode;
import de.bellero.adept2.extensions.formdesigner.model.properties.DataProperties;
import de.bellero.adept2.extensions.formdesigner.model.properties.GeometryProperties;
import de.bellero.adept2.extensions.formdesigner.model.properties.WorksheetPropertyConstants.WorksheetPropertyType;

/**
 * Implementation of a Textbox Subtable Column
 */
public class TextColumnProperties extends SubtableViewColumnProperties
{

	public TextColumnProperties(AbstractWorksheetNode parent)
	{
		super(parent);
		
		setNodeContextName("Text Column"); //$NON-NLS-1$
		
		addProperty("alignment", WorksheetPropertyType.INTEGER, 0); //$NON-NLS-1$
		addProperty("optional", WorksheetPropertyType.BOOLEAN, false); //$NON-NLS-1$
		addProperty("readonly", WorksheetPropertyType.BOOLEAN, false); //$NON-NLS-1$
		addProperty("multiline", WorksheetPropertyType.BOOLEAN, false); //$NON-NLS-1$
		addProperty("maxlength", WorksheetPropertyType.INTEGER, 0); //$NON-NLS-1$
		
		// Overwrites the empty "type" value that the base constructor set.
		setPropertyValue("type", "TextBox"); //$NON-NLS-1$ //$NON-NLS-2$
		
		GeometryProperties geometryProperties = (GeometryProperties) getChildOfClass(GeometryProperties.class);
		// Text columns expose their height, which the base class sets to 20 but hides.
		geometryProperties.getProperty("height").setHidden(false); //$NON-NLS-1$
		
		DataProperties dataProperties = (DataProperties) getChildOfClass(DataProperties.class);
		// The default "STRING" matches a constant name in SubtableDataType, and the fill mode
		// starts as "Static".
		dataProperties.addProperty("datatype", WorksheetPropertyType.SUBTABLE_DATA_TYPE, "STRING"); //$NON-NLS-1$ //$NON-NLS-2$
		dataProperties.addProperty("databasequery", WorksheetPropertyType.QUERY_SELECT, null); //$NON-NLS-1$
		dataProperties.addProperty("databasecolumn", WorksheetPropertyType.STRING, ""); //$NON-NLS-1$ //$NON-NLS-2$
		dataProperties.addProperty("fillmode", WorksheetPropertyType.FILL_MODE, "Static"); //$NON-NLS-1$ //$NON-NLS-2$
	}

}
