/*
 * Models an attachment control. The WsControl constructor first creates the name, the common flags
 * and the geometry, design, data and scripts child nodes. Then attachment properties are added for
 * text, hidden localised text, execution type and window size. getType and getNamePrefix supply
 * the counter key and the name prefix that the base constructor uses.
 */
package de.bellero.adept2.extensions.formdesigner.model.formmodel;

import de.bellero.adept2.extensions.formdesigner.model.AbstractWorksheetNode;
import de.bellero.adept2.extensions.formdesigner.model.ModelObjectCount;
import de.bellero.adept2.extensions.formdesigner.model.l10n.LocalisedText;
import de.bellero.adept2.extensions.formdesigner.model.properties.WorksheetPropertyConstants;

/**
 * WsAttachment is the Adept Worksheet representation for attachments
 * 
 *
 */
public class WsAttachment extends WsControl {

	/**
	 * Construct with parent node
	 * 
	 * @param parent
	 */
	public WsAttachment(AbstractWorksheetNode parent, ModelObjectCount count) {
		// Default size of 60 wide by 60 tall, in the base's width-then-height argument order.
		super(parent, count, 60, 60);

		addProperty("text", WorksheetPropertyConstants.WorksheetPropertyType.STRING, "");
		// The localised text property is kept but hidden, so it does not appear as a plain
		// editable entry next to "text".
		addProperty("textLocalisation", WorksheetPropertyConstants.WorksheetPropertyType.LOCALISED_TEXT, new LocalisedText()).setHidden(true);
		addProperty("executiontype", WorksheetPropertyConstants.WorksheetPropertyType.STRING, "");
		// Window width and height start at 0. Nothing shown here gives zero any meaning beyond
		// being the initial value.
		addProperty("windowwidth", WorksheetPropertyConstants.WorksheetPropertyType.INTEGER, 0);
		addProperty("windowheight", WorksheetPropertyConstants.WorksheetPropertyType.INTEGER, 0);
		
	}

	@Override
	protected Class<? extends WsAttachment> getType() {
		return WsAttachment.class;
	}
	
	@Override
	protected String getNamePrefix() {
		return "Attachment";
	}
}
