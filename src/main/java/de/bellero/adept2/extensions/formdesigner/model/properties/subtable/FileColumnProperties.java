package de.bellero.adept2.extensions.formdesigner.model.properties.subtable;

import de.bellero.adept2.extensions.formdesigner.model.AbstractWorksheetNode;
import de.bellero.adept2.extensions.formdesigner.model.properties.DataProperties;
import de.bellero.adept2.extensions.formdesigner.model.properties.WorksheetPropertyConstants.WorksheetPropertyType;

/**
 * The properties of file subtable columns, which are subclasses of the {@link SubtableViewColumnProperties} for design and form relevant data..
 */
public class FileColumnProperties extends SubtableViewColumnProperties
{

	/**
	 * Creates an instance of this Node and initializes all subproperties of file columns with the corresponding type setting and default
	 * values.
	 * 
	 * @param parent
	 *            The parent node of this node.
	 */
	public FileColumnProperties(AbstractWorksheetNode parent)
	{
		super(parent);

		this.setNodeContextName("File Column");
		
		// Files are mandatory by default. The length limit starts at 0 and the accepted types
		// start empty.
		this.addProperty("optional", WorksheetPropertyType.BOOLEAN, false);
		this.addProperty("maxlength", WorksheetPropertyType.INTEGER, 0);
		this.addProperty("accept", WorksheetPropertyType.STRING, "");

		// The column kind is written into the "type" property.
		this.setPropertyValue("type", "File");

		DataProperties dataProperties = (DataProperties) getChildOfClass(DataProperties.class);
		// The subtable data type defaults to "STRING", as for the other column kinds.
		dataProperties.addProperty("datatype", WorksheetPropertyType.SUBTABLE_DATA_TYPE, "STRING");
	}

}
