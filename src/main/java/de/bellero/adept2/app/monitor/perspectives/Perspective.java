/*
 * Lays out the Monitor's starting perspective with a template search folder on the left and the
 * selected-instance view below the editor.
 */
package de.bellero.adept2.app.monitor.perspectives;

import de.bellero.adept2.app.monitor.Activator;
import de.bellero.adept2.app.monitor.views.TemplateSearchView;
import de.bellero.adept2.ui.instanceview.SelectedInstanceView;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * The perspective initially opened in the Monitor.
 * 
 */
public class Perspective implements IPerspectiveFactory
{

	public final static String ID = Activator.getDefault().getPluginID() + ".perspective";


	@Override
	public void createInitialLayout(IPageLayout layout)
	{
		IFolderLayout ifl;
		ifl = layout.createFolder(ID + "/LeftFolder", IPageLayout.LEFT, (float) 0.3, layout.getEditorArea());
		ifl.addView(TemplateSearchView.ID);	
		// The literal is the workbench editor area id, so the view takes the bottom 30% of the
		// editor space left after the left-folder split.
		layout.addView(SelectedInstanceView.ID, IPageLayout.BOTTOM, 0.7f, "org.eclipse.ui.editorss");	
	}

}
