/*
 * Sets up the test client's starting workbench layout: a worklist view docked above the editor
 * area and an initially empty folder below it for instance views.
 */
package de.bellero.adept2.app.testclient.perspectives;

import de.bellero.adept2.app.testclient.Activator;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.IPlaceholderFolderLayout;

public class DefaultPerspective implements IPerspectiveFactory {

    /**
     * Computed once at class load, so the activator must already be running.
     */
    public static final String ID = Activator.getDefault().getPluginID() + ".Perspective";

    @Override
    public void createInitialLayout(IPageLayout layout) {

        layout.addView("de.bellero.adept2.ui.worklistview.views.WorklistView", IPageLayout.TOP, 0.33f,
                layout.getEditorArea());

        // The folder takes the bottom 30 percent of the editor area's space.
        IPlaceholderFolderLayout folderLayout = layout.createPlaceholderFolder(ID + "/bottomFolder", IPageLayout.BOTTOM, 0.70f,
                layout.getEditorArea());
        // The ":*" suffix lets instance views opened with any secondary ID land in this folder.
        folderLayout.addPlaceholder("de.bellero.adept2.ui.instanceview.InstanceView:*");
    }

}
