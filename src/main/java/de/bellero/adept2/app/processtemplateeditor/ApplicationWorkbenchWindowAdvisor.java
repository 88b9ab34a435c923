package de.bellero.adept2.app.processtemplateeditor;

import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

/**
 * Configures the window of the process template editor: its size, title and bars.
 */
public class ApplicationWorkbenchWindowAdvisor extends WorkbenchWindowAdvisor {

  /**
   * The title of the editor window.
   */
  public static final String WINDOW_TITLE = "Process Template Editor";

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
    configurer.setInitialSize(new Point(1024, 768));
    configurer.setShowMenuBar(true);
    configurer.setShowCoolBar(true);
    // The status line shows the messages of the editors and views.
    configurer.setShowStatusLine(true);
    configurer.setShowPerspectiveBar(true);
    configurer.setTitle(WINDOW_TITLE);
  }
}
