/*
 * Builds the initial Eclipse workbench layout for the client. The editor area is hidden, but it is
 * still used as the anchor for placing the navigator view. A second view sits to the navigator's
 * right, and a placeholder folder below the navigator is kept for a work-history view and any
 * instance of the PIR instance view.
 */
package de.bellero.adept2.app.client.perspectives;

import de.bellero.adept2.app.client.Activator;
import de.bellero.adept2.app.client.views.WorkspaceNavigatorView;
import de.bellero.adept2.ui.swtgui.SWTView2;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.IPlaceholderFolderLayout;

public class DefaultPerspective implements IPerspectiveFactory {
	/**
	 * The ID is computed when the class is initialized, by appending ".Perspective" to the
	 * activator's plugin ID.
	 */
	public static final String ID = Activator.getDefault().getPluginID() + ".Perspective";

	/**
	 * Default constructor
	 */
	public DefaultPerspective() {
		super();
	}

	/**
	 * {@inheritDoc}
	 */
	public void createInitialLayout(IPageLayout layout) {
		layout.setEditorAreaVisible(false);

		layout.addStandaloneView(WorkspaceNavigatorView.ID, false, IPageLayout.LEFT, 0.95f, layout.getEditorArea());

		// A ratio of 0.65 leaves the navigator the top 65% of its space, and the folder gets the
		// bottom 35%.
		IPlaceholderFolderLayout bottomFolder = layout.createPlaceholderFolder(ID + "/bottomFolder", IPageLayout.BOTTOM, 0.65f,
				WorkspaceNavigatorView.ID);
		layout.addStandaloneView(SWTView2.ID, false, IPageLayout.RIGHT, 0.2f, WorkspaceNavigatorView.ID);

		bottomFolder.addPlaceholder("de.bellero.adept2.ui.workhistoryview.views.WorkHistoryView");
		// The ":*" suffix matches this view opened with any secondary ID, so every such instance
		// lands in the folder.
		bottomFolder.addPlaceholder("de.bellero.adept2.ui.pirinstanceview.PIRInstanceView:*");
	}

}
