/*
 * Models a group box as a WsControl with a caption, a hidden localised caption and a border flag.
 * It also sets the z-order in its geometry node to 0.
 */
package de.bellero.adept2.extensions.formdesigner.model.formmodel;

import de.bellero.adept2.extensions.formdesigner.model.AbstractWorksheetNode;
import de.bellero.adept2.extensions.formdesigner.model.ModelObjectCount;
import de.bellero.adept2.extensions.formdesigner.model.l10n.LocalisedText;
import de.bellero.adept2.extensions.formdesigner.model.properties.GeometryProperties;
import de.bellero.adept2.extensions.formdesigner.model.properties.WorksheetPropertyConstants;

/**
 * WsGroupBox is the Adept Worksheet representation for HTML taggs of type
 * FIELDSET & LEGEND
 * 
 *
 */
public class WsGroupBox extends WsControl {

	/**
	 * @param parent
	 */
	public WsGroupBox(AbstractWorksheetNode parent, ModelObjectCount count) {
		// Default size of 160 wide by 100 tall, larger than the single-field controls, since a
		// group box frames other controls.
		super(parent, count, 160, 100);

		addProperty("text", WorksheetPropertyConstants.WorksheetPropertyType.STRING, "");
		addProperty("textLocalisation", WorksheetPropertyConstants.WorksheetPropertyType.LOCALISED_TEXT, new LocalisedText()).setHidden(true);
		// The border defaults to true.
		addProperty("border", WorksheetPropertyConstants.WorksheetPropertyType.BOOLEAN, true);
		
		// Writes the same values the properties were added with, so text stays "" and border stays
		// true.
		setPropertyValue("text", "");
		setPropertyValue("border", true);
		
		// The cast relies on WsControl having created a GeometryProperties child. The z-order
		// lives on that child node, not on the group box itself.
		GeometryProperties geometry = (GeometryProperties) getChildOfClass(GeometryProperties.class);
		
		// Sets zorder to 0 on the geometry node. Single-field controls shown here leave zorder as
		// the geometry node provides it.
		geometry.setPropertyValue("zorder", 0);
		
	}

	@Override
	protected Class<? extends WsGroupBox> getType() {
		return WsGroupBox.class;
	}
	
	@Override
	protected String getNamePrefix() {
		return "GroupBox";
	}
	
}
