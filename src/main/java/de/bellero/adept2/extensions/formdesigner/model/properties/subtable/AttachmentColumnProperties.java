package de.bellero.adept2.extensions.formdesigner.model.properties.subtable;

import de.bellero.adept2.extensions.formdesigner.model.AbstractWorksheetNode;
import de.bellero.adept2.extensions.formdesigner.model.properties.DataProperties;
import de.bellero.adept2.extensions.formdesigner.model.properties.WorksheetPropertyConstants.WorksheetPropertyType;

/**
 * The properties of attachment subtable columns, which are subclasses of the {@link SubtableViewColumnProperties} for design and form relevant data..
 */
public class AttachmentColumnProperties extends SubtableViewColumnProperties
{

	/**
	 * Creates an instance of this Node and initializes all subproperties an configures them according to the type of the column.
	 * 
	 * @param parent
	 *            The parent node of this node.
	 */
	public AttachmentColumnProperties(AbstractWorksheetNode parent)
	{
		super(parent);

		// The DataProperties child fetched below must already exist once super returns.
		setNodeContextName("Attachment Column");

		// The column kind is written into the "type" property, and "text" starts empty.
		this.setPropertyValue("type", "Attachment");
		this.addProperty("text", WorksheetPropertyType.STRING, "");

		DataProperties dataProperties = (DataProperties) getChildOfClass(DataProperties.class);
		// Every column kind defined here defaults its subtable data type to "STRING".
		dataProperties.addProperty("datatype", WorksheetPropertyType.SUBTABLE_DATA_TYPE, "STRING");
	}

}
