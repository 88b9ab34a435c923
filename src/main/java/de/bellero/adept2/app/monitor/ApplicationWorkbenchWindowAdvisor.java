package de.bellero.adept2.app.monitor;

import de.bellero.adept2.ui.processediting.views.ChangeOperationsView;
import de.bellero.adept2.util.LoggerTools;

import java.util.Locale;
import java.util.logging.Logger;

import nl.GlobalMessagesLoader;

import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

/**
 * Specifies the configuration of a workbench window.
 * <p>
 * This specifies the creation of action bars, the window size and its title's text.
 * </p>
 */
public class ApplicationWorkbenchWindowAdvisor extends WorkbenchWindowAdvisor {

	/**
	 * The logger of this class.
	 */
	private final Logger logger = LoggerTools.getLogger(this);

	/**
	 * Creates a new instance of this class.
	 * The parameter specifies the workbench window configurer for the workbench window
	 * described by this workbench window advisor.
	 * 
	 * @param configurer the window configurer.
	 */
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
		// This is only the initial size. Save and restore is enabled in the workbench advisor, so
		// a restored layout may override it.
		configurer.setInitialSize(new Point(800, 600));
		configurer.setShowMenuBar(true);
		configurer.setShowProgressIndicator(true);
		configurer.setShowCoolBar(true);
		configurer.setShowPerspectiveBar(true);
		configurer.setShowStatusLine(true);
		// The company name is read from the root-locale messages, so the title does not follow the
		// user's locale. The empty argument array fills no placeholders.
		String compName = GlobalMessagesLoader.forLocale(Locale.ROOT).getString("CompanyName", new Object[0]);
		configurer.setTitle(compName + " Monitor");
	}

	@Override
	public void postWindowOpen() {
		super.postWindowOpen();

		// set focus on change operations view to make selections
		// available as soon as possible
		IViewPart changeOpView = getWindowConfigurer().getWindow().getActivePage().findView(ChangeOperationsView.ID);
		// A missing view is only logged; start-up continues without moving the focus.
		if (changeOpView == null) {
			this.logger.info("Could not find the change op view - selections may not be available on start-up.");
		} else {
			changeOpView.setFocus();
		}
	}
}
