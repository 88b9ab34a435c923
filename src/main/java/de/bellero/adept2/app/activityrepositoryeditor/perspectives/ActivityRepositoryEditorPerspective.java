/*
 * Sets up the perspective's starting layout: the repository browser is a standalone view left of
 * the editor area, taking 0.3 of the width, and it cannot be closed.
 */
package de.bellero.adept2.app.activityrepositoryeditor.perspectives;

import de.bellero.adept2.app.activityrepositoryeditor.Activator;
import de.bellero.adept2.ui.activityrepositorybrowser.views.RepositoryBrowserView;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * A 'Perspective' of the ActivityRepositoryEditor.
 */
public class ActivityRepositoryEditorPerspective implements IPerspectiveFactory
{
	/**
	 * The ID of this perspective.
	 */
	public static final String ID = Activator.getDefault().getPluginID()+".Perspective";

	
	/**
	 * @see IPerspectiveFactory#createInitialLayout(IPageLayout)
	 */
	public void createInitialLayout(final IPageLayout layout) {
		String editorArea = layout.getEditorArea();

		// The true flag keeps the view's title shown; the 0.3f ratio is measured against the
		// editor area, so the editors keep the remaining 70 percent.
		layout.addStandaloneView(RepositoryBrowserView.ID, true, IPageLayout.LEFT, 0.3f, editorArea);
		layout.getViewLayout(RepositoryBrowserView.ID).setCloseable(false);
	}
}
