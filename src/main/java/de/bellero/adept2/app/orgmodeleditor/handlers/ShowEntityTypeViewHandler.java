/*
 * Opens the workbench view identified by EntityTypeView.ID through the inherited show-view
 * handler.
 */
package de.bellero.adept2.app.orgmodeleditor.handlers;

import de.bellero.adept2.app.orgmodeleditor.parts.EntityTypeView;

public class ShowEntityTypeViewHandler extends AbstractShowViewHandler {

	public ShowEntityTypeViewHandler() {
		super(EntityTypeView.ID);
	}
}
