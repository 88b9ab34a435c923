/*
 * Models a push button as a WsControl with a text property, a hidden localised text property and a
 * default caption equal to its name prefix.
 */
package de.bellero.adept2.extensions.formdesigner.model.formmodel;

import de.bellero.adept2.extensions.formdesigner.model.AbstractWorksheetNode;
import de.bellero.adept2.extensions.formdesigner.model.ModelObjectCount;
import de.bellero.adept2.extensions.formdesigner.model.l10n.LocalisedText;
import de.bellero.adept2.extensions.formdesigner.model.properties.WorksheetPropertyConstants;

/**
 * WsButton realizes the Adept Worksheet representation for HTML taggs of
 * type BUTTON
 * 
 *
 */
public class WsButton extends WsControl {

	/**
	 * Construct with parent node
	 * 
	 * @param parent
	 */
	public WsButton(AbstractWorksheetNode parent, ModelObjectCount count) {
		// Default size of 60 wide by 25 tall.
		super(parent, count, 60, 25);

		addProperty("text", WorksheetPropertyConstants.WorksheetPropertyType.STRING, "");
		addProperty("textLocalisation", WorksheetPropertyConstants.WorksheetPropertyType.LOCALISED_TEXT, new LocalisedText()).setHidden(true);
		// The text property was added with "" as its value and is overwritten here with "Button".
		// It has to be added before this call so that the property exists.
		setPropertyValue("text", this.getNamePrefix());

	}

	@Override
	protected Class<? extends WsButton> getType() {
		return WsButton.class;
	}
	
	@Override
	protected String getNamePrefix() {
		return "Button";
	}
	
}
