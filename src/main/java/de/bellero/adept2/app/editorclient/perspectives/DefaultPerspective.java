/*
 * Sets up the workbench's starting layout with no editor area: the navigator view sits on the
 * left, a second standalone view sits to its right, and a placeholder folder below the navigator
 * reserves a spot for the work history, instance and template views.
 */
package de.bellero.adept2.app.editorclient.perspectives;

import de.bellero.adept2.app.editorclient.Activator;
import de.bellero.adept2.app.editorclient.views.WorkspaceNavigatorView;
import de.bellero.adept2.ui.swtgui.SWTView2;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.IPlaceholderFolderLayout;

public class DefaultPerspective implements IPerspectiveFactory
{

	/** The ID of this perspective */
	public static final String	ID	= Activator.getDefault().getPluginID() + ".DefaultPerspective";

	@Override
	public void createInitialLayout(IPageLayout layout)
	{
		layout.setEditorAreaVisible(false);

		layout.addStandaloneView(WorkspaceNavigatorView.ID, false, IPageLayout.LEFT, 0.15f, layout.getEditorArea());

		// As a placeholder folder it takes no space until one of its views is opened.
		IPlaceholderFolderLayout bottomFolder = layout.createPlaceholderFolder(ID + "/bottomFolder", IPageLayout.BOTTOM, 0.65f, WorkspaceNavigatorView.ID);

		layout.addStandaloneView(SWTView2.ID, false, IPageLayout.RIGHT, 0.15f, WorkspaceNavigatorView.ID);

		bottomFolder.addPlaceholder("de.bellero.adept2.ui.workhistoryview.views.WorkHistoryView");
		// The ":*" suffix matches any secondary ID, so every instance of these views opens in this
		// folder.
		bottomFolder.addPlaceholder("de.bellero.adept2.ui.instanceview.InstanceView:*");
		bottomFolder.addPlaceholder("de.bellero.adept2.ui.templateview.TemplateView:*");
	}

}
