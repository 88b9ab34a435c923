package de.bellero.adept2.extensions.formdesigner.model.properties.subtable;

import de.bellero.adept2.extensions.formdesigner.model.AbstractWorksheetNode;
import de.bellero.adept2.extensions.formdesigner.model.properties.DataProperties;
import de.bellero.adept2.extensions.formdesigner.model.properties.WorksheetPropertyConstants.WorksheetPropertyType;

/**
 * The properties of link subtable columns, which are subclasses of the {@link SubtableViewColumnProperties} for design and form relevant data..
 */
public class LinkColumnProperties extends SubtableViewColumnProperties
{

	/**
	 * Creates an instance of this Node and initializes all sub properties of link columns.
	 * 
	 * @param parent
	 *            The parent node of this node.
	 */
	public LinkColumnProperties(AbstractWorksheetNode parent)
	{
		super(parent);
		
		setNodeContextName("Link Column");
		

		// The column kind is "Link". The target URL starts empty and the shown text is "Link".
		this.setPropertyValue("type", "Link");
		this.addProperty("url", WorksheetPropertyType.STRING, "");
		this.addProperty("text", WorksheetPropertyType.STRING, "Link");
		
		DataProperties dataProperties = (DataProperties) getChildOfClass(DataProperties.class);
		// The subtable data type defaults to "STRING", as for the other column kinds.
		dataProperties.addProperty("datatype", WorksheetPropertyType.SUBTABLE_DATA_TYPE, "STRING");
	}

}
