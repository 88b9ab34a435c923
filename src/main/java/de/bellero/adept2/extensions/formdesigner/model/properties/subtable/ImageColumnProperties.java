package de.bellero.adept2.extensions.formdesigner.model.properties.subtable;

import de.bellero.adept2.extensions.formdesigner.model.AbstractWorksheetNode;
import de.bellero.adept2.extensions.formdesigner.model.properties.DataProperties;
import de.bellero.adept2.extensions.formdesigner.model.properties.DesignProperties;
import de.bellero.adept2.extensions.formdesigner.model.properties.WorksheetPropertyConstants.WorksheetPropertyType;

/**
 * The properties of image subtable columns, which are subclasses of the {@link SubtableViewColumnProperties} for design and form relevant data..
 */
public class ImageColumnProperties extends SubtableViewColumnProperties
{


	/**
	 * Creates an instance of this Node and initializes all subproperties and hides some irrelevant sub properties of image columns.
	 * 
	 * @param parent
	 *            The parent node of this node.
	 */
	public ImageColumnProperties(AbstractWorksheetNode parent)
	{
		super(parent);
		
		setNodeContextName("Image Column");

		// Alternative text and image source both start empty.
		this.addProperty("alternativetext", WorksheetPropertyType.STRING, "");
		this.addProperty("source", WorksheetPropertyType.STRING, "");

		this.setPropertyValue("type", "Image");

		DesignProperties designProperties = (DesignProperties) getChildOfClass(DesignProperties.class);
		// Font settings are hidden for image columns. Each getProperty call expects these exact
		// names to exist in DesignProperties, or it fails on null.
		designProperties.getProperty("font-name").setHidden(true);
		designProperties.getProperty("font-size").setHidden(true);
		designProperties.getProperty("font-bold").setHidden(true);
		designProperties.getProperty("font-italic").setHidden(true);
		designProperties.getProperty("font-underline").setHidden(true);

		DataProperties dataProperties = (DataProperties) getChildOfClass(DataProperties.class);
		// The subtable data type defaults to "STRING", as for the other column kinds.
		dataProperties.addProperty("datatype", WorksheetPropertyType.SUBTABLE_DATA_TYPE, "STRING");
	}

}
