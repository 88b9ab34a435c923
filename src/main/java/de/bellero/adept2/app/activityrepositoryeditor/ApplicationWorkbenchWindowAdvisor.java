package de.bellero.adept2.app.activityrepositoryeditor;

import java.util.Locale;

import nl.GlobalMessagesLoader;

import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

/**
 * Configures the windows of the activity repository editor: their action bars, size and title.
 */
public class ApplicationWorkbenchWindowAdvisor extends WorkbenchWindowAdvisor {

	public ApplicationWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
		super(configurer);
	}

	@Override
	public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer configurer) {
		return new ApplicationActionBarAdvisor(configurer);
	}

	@Override
	public void preWindowOpen() {
		IWorkbenchWindowConfigurer configurer = getWindowConfigurer();
		// Only the initial size: a layout restored by the workbench advisor may override it.
		configurer.setInitialSize(new Point(1024, 768));
		configurer.setShowMenuBar(true);
		// The action bar advisor fills the cool bar with the save action.
		configurer.setShowCoolBar(true);
		configurer.setShowStatusLine(true);
		configurer.setShowProgressIndicator(true);
		String compName = GlobalMessagesLoader.forLocale(Locale.ROOT).getString("CompanyName", new Object[0]);
		configurer.setTitle(compName + " Activity Repository Editor");
	}
}
