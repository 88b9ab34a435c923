/*
 * Models a file input with a maximum length and an accept filter. Its data node's output parameter
 * is made visible.
 */
package de.bellero.adept2.extensions.formdesigner.model.formmodel;

import de.bellero.adept2.extensions.formdesigner.model.AbstractWorksheetNode;
import de.bellero.adept2.extensions.formdesigner.model.ModelObjectCount;
import de.bellero.adept2.extensions.formdesigner.model.properties.DataProperties;
import de.bellero.adept2.extensions.formdesigner.model.properties.WorksheetPropertyConstants;

/**
 * WsFile is the Adept Worksheet representation for file inputs
 * 
 *
 */
public class WsFile extends WsControl {

	/**
	 * These package-private fields hide the inherited protected fields of the same names inside
	 * WsFile code. The base constructor sizes the geometry from the arguments below, not from
	 * these fields.
	 */
	int default_height_px = 25;
	int default_width_px = 180;

	/**
	 * Construct with parent node
	 * 
	 * @param parent
	 */
	public WsFile(AbstractWorksheetNode parent, ModelObjectCount count) {
		// Default size of 180 wide by 25 tall. These argument values are what reach the geometry
		// node.
		super(parent, count, 180, 25);

		// maxlength starts at 0, and accept starts as an empty string.
		addProperty("maxlength", WorksheetPropertyConstants.WorksheetPropertyType.INTEGER, 0);
		addProperty("accept", WorksheetPropertyConstants.WorksheetPropertyType.STRING, "");

		DataProperties dataProperties = (DataProperties) getChildOfClass(DataProperties.class);
		// Relies on the DataProperties child that WsControl created.
		dataProperties.getProperty("output parameter").setHidden(false);
	}

	@Override
	protected Class<? extends WsFile> getType() {
		return WsFile.class;
	}
	
	@Override
	protected String getNamePrefix() {
		return "File";
	}
	
	
}
