/*
 * Models a drop-down selection control whose entries come from the data node. A query, a column
 * and a fill mode default to "Static". A localised "Static Items" list is placed under that data
 * node.
 */
package de.bellero.adept2.extensions.formdesigner.model.formmodel;

import de.bellero.adept2.extensions.formdesigner.model.AbstractWorksheetNode;
import de.bellero.adept2.extensions.formdesigner.model.ModelObjectCount;
import de.bellero.adept2.extensions.formdesigner.model.properties.DataProperties;
import de.bellero.adept2.extensions.formdesigner.model.properties.LocalisedTextProperties;
import de.bellero.adept2.extensions.formdesigner.model.properties.WorksheetPropertyConstants;

/**
 * WsComboBox is the Adept Worksheet representation for HTML taggs of type
 * SELECT
 * 
 *
 */
public class WsComboBox extends WsControl {

	
	/**
	 * @param parent
	 */
	public WsComboBox(AbstractWorksheetNode parent, ModelObjectCount count) {
		// Default size of 100 wide by 25 tall.
		super(parent, count, 100, 25);

		addProperty("value", WorksheetPropertyConstants.WorksheetPropertyType.STRING, "");

		// The data node found here is the one created by the WsControl constructor. The query,
		// column and fill-mode properties are added to it rather than to the combo box itself.
		DataProperties dataProperties = (DataProperties) getChildOfClass(DataProperties.class);
		dataProperties.getProperty("output parameter").setHidden(false);
		dataProperties.addProperty("databasequery", WorksheetPropertyConstants.WorksheetPropertyType.QUERY_SELECT, null);
		dataProperties.addProperty("databasecolumn", WorksheetPropertyConstants.WorksheetPropertyType.STRING, "");
		// The fill mode starts as "Static", matching the static items list added below.
		dataProperties.addProperty("fillmode", WorksheetPropertyConstants.WorksheetPropertyType.FILL_MODE, "Static");
		
		// Passes the data node as the first argument, in the same parent-first pattern that
		// WsControl uses when it builds its child nodes. The created object is kept only through
		// that tree and the listener below.
		LocalisedTextProperties localisedTextProperties = new LocalisedTextProperties(dataProperties, null, "Static Items");
		// Wires the data node as a listener, so edits to the static items reach the data node much
		// as WsControl wires each child node to the control.
		localisedTextProperties.addChangeListener(dataProperties);
		
	}

	@Override
	protected Class<? extends WsComboBox> getType() {
		return WsComboBox.class;
	}
	
	@Override
	protected String getNamePrefix() {
		return "ComboBox";
	}
	
}
