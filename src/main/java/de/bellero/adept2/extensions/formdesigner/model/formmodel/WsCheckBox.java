/*
 * Models a check box as a WsControl with a caption, a hidden localised caption and a "checked"
 * flag. It also makes the data node's output parameter visible.
 */
package de.bellero.adept2.extensions.formdesigner.model.formmodel;

import de.bellero.adept2.extensions.formdesigner.model.AbstractWorksheetNode;
import de.bellero.adept2.extensions.formdesigner.model.ModelObjectCount;
import de.bellero.adept2.extensions.formdesigner.model.l10n.LocalisedText;
import de.bellero.adept2.extensions.formdesigner.model.properties.DataProperties;
import de.bellero.adept2.extensions.formdesigner.model.properties.WorksheetPropertyConstants;

/**
 * WsCheckBox is the Adept Worksheet representation for check boxes
 * 
 *
 */
public class WsCheckBox extends WsControl {

	/**
	 * Construct with parent node
	 * 
	 * @param parent
	 */
	public WsCheckBox(AbstractWorksheetNode parent, ModelObjectCount count) {
		// Default size of 100 wide by 25 tall.
		super(parent, count, 100, 25);

		// The caption defaults to the prefix "CheckBox", unlike WsButton, which adds an empty text
		// and sets it afterwards.
		addProperty("text", WorksheetPropertyConstants.WorksheetPropertyType.STRING, this.getNamePrefix());
		addProperty("textLocalisation", WorksheetPropertyConstants.WorksheetPropertyType.LOCALISED_TEXT, new LocalisedText()).setHidden(true);
		addProperty("checked", WorksheetPropertyConstants.WorksheetPropertyType.BOOLEAN, false);

		// The cast relies on the WsControl constructor having already created a DataProperties
		// child. The lookup cannot run before super(...) returns.
		DataProperties dataProperties = (DataProperties) getChildOfClass(DataProperties.class);
		// Marks the inherited output parameter as not hidden, so a check box exposes its value
		// through the data node.
		dataProperties.getProperty("output parameter").setHidden(false);
	}

	@Override
	protected Class<WsCheckBox> getType() {
		return WsCheckBox.class;
	}
	
	@Override
	protected String getNamePrefix() {
		return "CheckBox";
	}
	
}
