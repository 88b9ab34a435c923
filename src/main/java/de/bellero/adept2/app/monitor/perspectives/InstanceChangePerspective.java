/*
 * Builds the instance-change perspective: the editor area is ringed by three folders holding
 * properties and problems, change operations and the repository browser. Outline and palette views
 * are placed beside those parts, and show-view shortcuts are registered.
 */
package de.bellero.adept2.app.monitor.perspectives;

import de.bellero.adept2.app.monitor.Activator;
import de.bellero.adept2.ui.activityrepositorybrowser.views.RepositoryBrowserView;
import de.bellero.adept2.ui.checkreportview.CheckReportView;
import de.bellero.adept2.ui.processediting.views.ChangeOperationsView;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class InstanceChangePerspective implements IPerspectiveFactory
{
	/**
	 * Computed in the static initializer, so the plugin activator must be reachable when this
	 * class is first loaded.
	 */
	public final static String ID = Activator.getDefault().getPluginID() + ".InstanceChangePerspective";

	private final static String DATAELEMENT_VIEW_ID = "de.bellero.adept2.ui.dataelementview.DataElementView";
	private final static String NODE_VIEW_ID = "de.bellero.adept2.ui.nodeview.NodeView";

	@Override
	public void createInitialLayout(IPageLayout layout)
	{
		// Each split divides what remains of the editor area, the left or top part taking the
		// ratio: here the editor keeps the top 70% and the folder gets the bottom 30%.
		IFolderLayout bottomFolder = layout.createFolder(ID + "/bottomFolder", IPageLayout.BOTTOM, (float) 0.7,
				layout.getEditorArea());
		// Created after the bottom split, so it spans only the upper 70%; the editor keeps 80% of
		// that width and this folder gets 20%.
		IFolderLayout rightFolder = layout.createFolder(ID + "/RightFolder", IPageLayout.RIGHT, (float) 0.8,
				layout.getEditorArea());
		// LEFT gives this folder 30% of the remaining editor width.
		IFolderLayout leftFolder = layout.createFolder(ID + "/LeftFolder", IPageLayout.LEFT, (float) 0.3,
				layout.getEditorArea());

		bottomFolder.addView(IPageLayout.ID_PROP_SHEET);
		bottomFolder.addView(IPageLayout.ID_PROBLEM_VIEW);

		// Splits the problem view's space, leaving it 70% and the outline the right 30%.
		layout.addView(IPageLayout.ID_OUTLINE, IPageLayout.RIGHT, 0.7f, IPageLayout.ID_PROBLEM_VIEW);

		rightFolder.addView(ChangeOperationsView.ID);

		// Takes the top 30% of the change operations view's space.
		layout.addView("org.eclipse.gef.ui.palette_view" /* IPageLayout.ID_PALETTE_VIEW, gone from the workbench API */, IPageLayout.TOP, 0.3f, ChangeOperationsView.ID);

		leftFolder.addView(RepositoryBrowserView.ID);
		// Show views
		layout.addShowViewShortcut(ChangeOperationsView.ID);
		layout.addShowViewShortcut(CheckReportView.ID);
		layout.addShowViewShortcut(DATAELEMENT_VIEW_ID);
		layout.addShowViewShortcut(NODE_VIEW_ID);
		layout.addShowViewShortcut(IPageLayout.ID_PROP_SHEET);
		layout.addShowViewShortcut(IPageLayout.ID_PROBLEM_VIEW);
		layout.addShowViewShortcut(IPageLayout.ID_OUTLINE);
		layout.addShowViewShortcut("org.eclipse.ui.views.ResourceNavigator"); // IPageLayout.ID_RES_NAV, gone from the workbench API
		layout.addShowViewShortcut(RepositoryBrowserView.ID);
	}

}
