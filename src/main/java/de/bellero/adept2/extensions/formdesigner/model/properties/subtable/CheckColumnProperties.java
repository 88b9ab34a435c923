package de.bellero.adept2.extensions.formdesigner.model.properties.subtable;

import de.bellero.adept2.extensions.formdesigner.model.AbstractWorksheetNode;
import de.bellero.adept2.extensions.formdesigner.model.properties.DataProperties;
import de.bellero.adept2.extensions.formdesigner.model.properties.WorksheetPropertyConstants.WorksheetPropertyType;

/**
 * The properties of check subtable columns, which are subclasses of the {@link SubtableViewColumnProperties} for design and form relevant data..
 */
public class CheckColumnProperties extends SubtableViewColumnProperties
{

	/**
	 * Creates an instance of this Node and initializes all subproperties of check columns with the corresponding type setting and default
	 * values.
	 * 
	 * @param parent
	 *            The parent node of this node.
	 */
	public CheckColumnProperties(AbstractWorksheetNode parent)
	{
		super(parent);

		setNodeContextName("Check Column");
		
		// All three flags start false, and the visible label defaults to "CheckBox".
		this.addProperty("checked", WorksheetPropertyType.BOOLEAN, false);
		this.addProperty("disabled", WorksheetPropertyType.BOOLEAN, false);
		this.addProperty("optional", WorksheetPropertyType.BOOLEAN, false);
		this.addProperty("text", WorksheetPropertyType.STRING, "CheckBox");

		// The column kind is written into the existing "type" property.
		this.setPropertyValue("type", "CheckBox");

		DataProperties dataProperties = (DataProperties) getChildOfClass(DataProperties.class);
		// The subtable data type defaults to "STRING", as for the other column kinds.
		dataProperties.addProperty("datatype", WorksheetPropertyType.SUBTABLE_DATA_TYPE, "STRING");
	}

}
