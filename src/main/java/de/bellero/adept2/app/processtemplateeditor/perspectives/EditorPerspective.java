/*
 * Builds the starting arrangement of the editor window around the editor area: three folders split
 * off from it, the outline stacked above the change operations, and show-view shortcuts for every
 * view involved. The ID is built from the plug-in's ID when the class loads, and the folder IDs
 * are built from the ID in turn.
 */
package de.bellero.adept2.app.processtemplateeditor.perspectives;

import de.bellero.adept2.app.processtemplateeditor.Activator;
import de.bellero.adept2.app.processtemplateeditor.views.TestClientInstancesView;
import de.bellero.adept2.ui.processediting.views.ChangeOperationsView;
import de.bellero.adept2.ui.templatemanagerview.TemplateManagerView;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * Initial layout of the process template editor: templates and workspace resources on the left,
 * the change operations on the right, properties, problems and test instances below the editor.
 */
public class EditorPerspective implements IPerspectiveFactory {

  /**
   * Read from the Activator when the class is initialised, so the plug-in must already be active.
   */
  public static final String ID = Activator.getDefault().getPluginID() + ".EditorPerspective";

  @Override
  public void createInitialLayout(IPageLayout layout) {
    String editorArea = layout.getEditorArea();

    // Each ratio is the share kept by the top or left part of a split, and each split cuts what
    // the editor area has left. So the bottom folder takes 30% of the height. The right folder
    // takes 20% of the upper width, and the left folder 25% of the remaining 80%, i.e. 20% of the
    // width.
    IFolderLayout bottomFolder = layout.createFolder(ID + "/BottomFolder", IPageLayout.BOTTOM, 0.7f,
        editorArea);
    IFolderLayout rightFolder = layout.createFolder(ID + "/RightFolder", IPageLayout.RIGHT, 0.8f,
        editorArea);
    IFolderLayout leftFolder = layout.createFolder(ID + "/LeftFolder", IPageLayout.LEFT, 0.25f,
        editorArea);

    leftFolder.addView(TemplateManagerView.ID);
    // The workspace resources are shown through the adapters of WorkbenchAdapterFactory.
    leftFolder.addView(IPageLayout.ID_PROJECT_EXPLORER);

    rightFolder.addView(ChangeOperationsView.ID);
    // The outline takes the top 30% of the change operations area.
    layout.addView(IPageLayout.ID_OUTLINE, IPageLayout.TOP, 0.3f, ChangeOperationsView.ID);

    bottomFolder.addView(IPageLayout.ID_PROP_SHEET);
    bottomFolder.addView(IPageLayout.ID_PROBLEM_VIEW);
    // The placeholder reserves a place: the test instances view does not open at start, but it
    // appears in the bottom folder when shown.
    bottomFolder.addPlaceholder(TestClientInstancesView.ID);

    layout.addShowViewShortcut(TemplateManagerView.ID);
    layout.addShowViewShortcut(IPageLayout.ID_PROJECT_EXPLORER);
    layout.addShowViewShortcut(ChangeOperationsView.ID);
    layout.addShowViewShortcut(IPageLayout.ID_OUTLINE);
    layout.addShowViewShortcut(IPageLayout.ID_PROP_SHEET);
    layout.addShowViewShortcut(IPageLayout.ID_PROBLEM_VIEW);
    layout.addShowViewShortcut(TestClientInstancesView.ID);
  }
}
