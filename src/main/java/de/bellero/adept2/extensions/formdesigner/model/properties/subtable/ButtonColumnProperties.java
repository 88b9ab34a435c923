package de.bellero.adept2.extensions.formdesigner.model.properties.subtable;

import de.bellero.adept2.extensions.formdesigner.model.AbstractWorksheetNode;
import de.bellero.adept2.extensions.formdesigner.model.properties.DataProperties;
import de.bellero.adept2.extensions.formdesigner.model.properties.WorksheetPropertyConstants.WorksheetPropertyType;

/**
 * The properties of button subtable columns, which are subclasses of the {@link SubtableViewColumnProperties} for design and form relevant data..
 */
public class ButtonColumnProperties extends SubtableViewColumnProperties
{

	/**
	 * Creates an instance of this Node and initializes all sub properties of button columns.
	 * 
	 * @param parent
	 *            The parent node of this node.
	 */
	public ButtonColumnProperties(AbstractWorksheetNode parent)
	{
		super(parent);

		// The DataProperties child fetched below must already exist once super returns.
		setNodeContextName("Button Column");
		

		// The column kind goes into "type". The button label in "text" defaults to "Button".
		this.setPropertyValue("type", "Button");
		this.addProperty("text", WorksheetPropertyType.STRING, "Button");

		DataProperties dataProperties = (DataProperties) getChildOfClass(DataProperties.class);
		// The subtable data type defaults to "STRING", as for the other column kinds.
		dataProperties.addProperty("datatype", WorksheetPropertyType.SUBTABLE_DATA_TYPE, "STRING");
	}

}
