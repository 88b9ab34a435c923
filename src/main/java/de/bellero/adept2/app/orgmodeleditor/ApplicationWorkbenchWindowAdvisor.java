/*
 * Configures each editor window before it opens: an 800 by 600 start size, no cool bar, and the
 * shared UI colours. It also adds a part listener that hides the editor area whenever a part opens
 * or closes while the page has no editors, so the views can fill the window.
 */
package de.bellero.adept2.app.orgmodeleditor;

import de.bellero.adept2.ui.util.UIConstants;

import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IPartService;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

public class ApplicationWorkbenchWindowAdvisor extends WorkbenchWindowAdvisor
{

	public ApplicationWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer)
	{
		super(configurer);
	}

	@Override
	public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer configurer)
	{
		return new ApplicationActionBarAdvisor(configurer);
	}

	@Override
	public void preWindowOpen()
	{
		IWorkbenchWindowConfigurer configurer = getWindowConfigurer();
		configurer.setInitialSize(new Point(800, 600));
		configurer.setShowCoolBar(false);

		IPartService partService = configurer.getWindow().getPartService();
		// Only partOpened and partClosed act; every other callback is left empty because the
		// interface demands all eight.
		partService.addPartListener(new IPartListener2()
		{

			@Override
			public void partVisible(IWorkbenchPartReference partRef)
			{
				// nothing to do
			}

			@Override
			public void partOpened(IWorkbenchPartReference partRef)
			{
				IWorkbenchPage page = partRef.getPage();
				// Example: closing the last editor leaves zero editor references, so the area is
				// hidden; with one editor still open it is left as it is. Nothing in this listener
				// makes the area visible again.
				if (page.getEditorReferences().length == 0)
				{
					page.setEditorAreaVisible(false);
				}
			}

			@Override
			public void partInputChanged(IWorkbenchPartReference partRef)
			{
				// nothing to do
			}

			@Override
			public void partHidden(IWorkbenchPartReference partRef)
			{
				// nothing to do
			}

			@Override
			public void partDeactivated(IWorkbenchPartReference partRef)
			{
				// nothing to do
			}

			@Override
			public void partClosed(IWorkbenchPartReference partRef)
			{
				IWorkbenchPage page = partRef.getPage();
				if (page.getEditorReferences().length == 0)
				{
					page.setEditorAreaVisible(false);
				}
			}

			@Override
			public void partBroughtToTop(IWorkbenchPartReference partRef)
			{
				// nothing to do
			}

			@Override
			public void partActivated(IWorkbenchPartReference partRef)
			{
				// nothing to do
			}
		});

		// Runs while the window is still being set up, before its views create controls that may
		// use the colours.
		UIConstants.initialiseColours();
	}

}
