package de.bellero.adept2.extensions.formdesigner.model.properties.subtable;

import de.bellero.adept2.extensions.formdesigner.model.AbstractWorksheetNode;
import de.bellero.adept2.extensions.formdesigner.model.properties.DataProperties;
import de.bellero.adept2.extensions.formdesigner.model.properties.LocalisedTextProperties;
import de.bellero.adept2.extensions.formdesigner.model.properties.WorksheetPropertyConstants.WorksheetPropertyType;

/**
 * The properties of drop down subtable columns, which are subclasses of the {@link SubtableViewColumnProperties} for design and form
 * relevant data..
 */
public class DropDownColumnProperties extends SubtableViewColumnProperties
{

	/**
	 * Creates an instance of this Node and initializes all subproperties of drop down columns with the corresponding type setting and
	 * default values.
	 * 
	 * @param parent
	 *            The parent node of this node.
	 */
	public DropDownColumnProperties(AbstractWorksheetNode parent)
	{
		super(parent);
		
		setNodeContextName("DropDown Column");

		// Drop-down columns start non-optional and are written as kind "ComboBox".
		this.addProperty("optional", WorksheetPropertyType.BOOLEAN, false);
		this.setPropertyValue("type", "ComboBox");

		DataProperties dataProperties = (DataProperties) getChildOfClass(DataProperties.class);
		dataProperties.addProperty("datatype", WorksheetPropertyType.SUBTABLE_DATA_TYPE, "STRING");
		// No query is chosen at first, and the column name starts empty.
		dataProperties.addProperty("databasequery", WorksheetPropertyType.QUERY_SELECT, null);
		dataProperties.addProperty("databasecolumn", WorksheetPropertyType.STRING, "");
		// "Static" matches FillModeType.STATIC's display name, so items come from the static list
		// until the mode is switched to "Database".
		dataProperties.addProperty("fillmode", WorksheetPropertyType.FILL_MODE, "Static");

		// Static items are created under dataProperties, which is then registered as their change
		// listener so edits to the items reach it.
		LocalisedTextProperties staticItemsProperties = new LocalisedTextProperties(dataProperties, null, "Static Items");
		staticItemsProperties.addChangeListener(dataProperties);
	}

}
