/*
 * Opens the workbench view identified by EntityListView.ID through the inherited show-view
 * handler.
 */
package de.bellero.adept2.app.orgmodeleditor.handlers;

import de.bellero.adept2.app.orgmodeleditor.parts.EntityListView;

public class ShowEntityListViewHandler extends AbstractShowViewHandler {

	public ShowEntityListViewHandler() {
		super(EntityListView.ID);
	}
}
