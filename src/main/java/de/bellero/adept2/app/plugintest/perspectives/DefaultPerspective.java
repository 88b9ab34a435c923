package de.bellero.adept2.app.plugintest.perspectives;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;

/**
 * This class implements the default perspective of the plugin test suite.
 */
public class DefaultPerspective extends Perspective
{
	/**
	 * The uid of the error log view.
	 */
	public static final String ID_ERROR_LOG = "org.eclipse.pde.runtime.LogView";

	/**
	 * The uid of the problem view.
	 */
	public static final String ID_PROBLEM_VIEW = "org.eclipse.ui.views.ProblemView";

	/**
	 * The base layout first fills the shortcut menus and makes the editor area visible, which the
	 * folder below is placed against.
	 */
	@Override
	public void createInitialLayout(IPageLayout layout)
	{
		// call base implementation at first
		super.createInitialLayout(layout);

		// folder below the editor area holding the problem and error log views
		IFolderLayout bottomFolder = layout.createFolder("de.bellero.adept2.ui.plugintest.perspectives.DefaultPerspective.BottomFolder", IPageLayout.BOTTOM, 0.70f, layout.getEditorArea());
		// With ratio 0.70 the editor area keeps 70% of the height and this folder takes the lower
		// 30%; views appear as tabs in this order.
		bottomFolder.addView(ID_PROBLEM_VIEW);
		bottomFolder.addView(ID_ERROR_LOG);
		// add the outline view on the editor area's right side
		layout.addView(IPageLayout.ID_OUTLINE, IPageLayout.RIGHT, 0.75f, "org.eclipse.ui.editorss");
	}
}
