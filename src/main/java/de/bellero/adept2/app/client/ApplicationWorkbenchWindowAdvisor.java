/*
 * Builds and manages the main client window of an Eclipse workbench. The constructor loads
 * localized messages for the active agent's locale. The later callbacks read them for the window
 * title, the licence action and the close dialog. preWindowOpen sets the size, title and trimless
 * style. createWindowContents lays out the shell with a FormLayout: a banner with a toolbar across
 * the top, a narrow show/hide strip on the left below it, and the workbench page area filling the
 * rest. postWindowOpen maximizes the shell. preWindowShellClose asks the user before closing while
 * GUI contexts are still open.
 */
package de.bellero.adept2.app.client;

import de.bellero.adept2.app.client.actions.ChangeAbsenceAction;
import de.bellero.adept2.app.client.actions.ChangeClientSettingsAction;
import de.bellero.adept2.app.client.actions.LogoutAction;
import de.bellero.adept2.app.client.views.WorkspaceNavigatorView;
import de.bellero.adept2.core.client.WorklistClientService;
import de.bellero.adept2.core.runtimemanager.gui.GUIManager;
import de.bellero.adept2.ui.dialogues.MessageDialog;
import de.bellero.adept2.ui.guimanager.EclipseGUIManager;
import de.bellero.adept2.ui.images.Apps;
import de.bellero.adept2.ui.licensing.ShowLicenceInformationAction;
import de.bellero.adept2.ui.util.UIConstants;
import de.bellero.adept2.util.Version;
import de.bellero.adept2.util.i18n.Messages;
import de.bellero.adept2.util.types.Pair;

import java.util.Locale;

import nl.ClientMessagesLoader;
import nl.GlobalMessagesLoader;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

/**
 * Configures the actual application window
 */
public class ApplicationWorkbenchWindowAdvisor extends WorkbenchWindowAdvisor {

   /**
    * Client messages for the active agent's locale, set once in the constructor.
    */
   private Messages m;


   public ApplicationWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
      super(configurer);

      // getActiveAgent() is dereferenced directly, so an active agent must already exist when the
      // window advisor is built.
      Locale locale = Activator.getDefault().getWorklistClientService().getActiveAgent().getLocale();
      m = ClientMessagesLoader.forLocale(locale);
   }


   @Override
   public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer configurer) {
      return new ApplicationActionBarAdvisor(configurer);
   }


   @Override
   public void createWindowContents(Shell shell) {
      final IWorkbenchWindowConfigurer configurer = getWindowConfigurer();
      final IWorkbenchWindow window = configurer.getWindow();

      // Zero margins let the banner and the page area reach the shell edges.
      final FormLayout layout = new FormLayout();
      layout.marginWidth = 0;
      layout.marginHeight = 0;
      shell.setLayout(layout);

      final Composite banner = new Composite(shell, SWT.NONE);
      banner.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WHITE));

      // The banner is pinned to the top, left and right edges at 0% and 100%. It has no bottom
      // attachment, so its height is its preferred height.
      FormData data = new FormData();
      data.top = new FormAttachment(0, 0);
      data.left = new FormAttachment(0, 0);
      data.right = new FormAttachment(100, 0);
      banner.setLayoutData(data);

      // Three columns with no spacing: the side-bar image, a stretching fill cell holding the
      // toolbar, and the banner image on the right.
      GridLayout gLayout = new GridLayout(3, false);
      gLayout.horizontalSpacing = 0;
      gLayout.marginHeight = 0;
      gLayout.marginWidth = 0;
      gLayout.verticalSpacing = 0;
      banner.setLayout(gLayout);

      // Runs before any banner image is read from UIConstants below.
      UIConstants.initialiseColours();

      Label l = new Label(banner, SWT.NULL);
      l.setImage(UIConstants.getBannerSideBar());
      GridData gd = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
      l.setLayoutData(gd);

      Composite fill = new Composite(banner, SWT.NULL);
      fill.setBackgroundImage(UIConstants.getBannerFill());
      GridLayout gridLayout = new GridLayout(1, false);
      gridLayout.marginWidth = 0;
      gridLayout.marginHeight = 0;
      fill.setLayout(gridLayout);
      // Only this cell grabs extra space, so it absorbs any width beyond the two images, and it
      // never shrinks below 150 pixels.
      gd = new GridData(SWT.FILL, SWT.FILL, true, true);
      gd.minimumWidth = 150;
      fill.setLayoutData(gd);

      ToolBarManager tbm = new ToolBarManager(new ToolBar(fill, SWT.FLAT));
      // The toolbar gets the same background image as the fill cell, so it blends into the banner.
      tbm.getControl().setBackgroundImage(UIConstants.getBannerFill());

      // END alignment with horizontal grab pushes the toolbar to the right edge of the fill cell,
      // next to the banner image.
      gd = new GridData(SWT.END, SWT.CENTER, true, true);
      tbm.getControl().setLayoutData(gd);

      tbm.add(new ChangeAbsenceAction(window));

      tbm.add(new ChangeClientSettingsAction(window));

      tbm.add(new ApplicationActionBarAdvisor.OrgPositionCombo());

      // The Boolean half of the version pair selects the pre-release marker. That marker is a
      // disabled, icon-only action whose tooltip carries the localized warning. Its disabled image
      // is the same picture, so the icon is not greyed out.
      Pair<String, Boolean> version = Version.getVersionInformation(this.getClass());
      final WorklistClientService wcs = Activator.getDefault().getWorklistClientService();
      if (version.getSecond()) {
         tbm.add(new Action(null) {
            {
               setEnabled(false);
               setImageDescriptor(Apps.getDescriptor("/images/apps/construction_24.png"));
               setDisabledImageDescriptor(Apps.getDescriptor("/images/apps/construction_24.png"));
               Locale locale = wcs.getActiveAgent().getLocale();
               Messages gm = GlobalMessagesLoader.forLocale(locale);
               String tooltip = gm.getString("PreReleaseWarning", new Object[0]);
               setToolTipText(tooltip);
            }
         });
      }

      // The licence action receives the shell, the agent's locale and its localized caption.
      tbm.add(new ShowLicenceInformationAction(shell, wcs.getActiveAgent().getLocale(), m
            .getString("Action.Text.LicInf", new Object[0])));

      tbm.add(new LogoutAction());
      // update(true) forces the toolbar control to be rebuilt from all the contributions added
      // above.
      tbm.update(true);

      l = new Label(banner, SWT.NULL);
      l.setImage(UIConstants.getBannerImage());
      gd = new GridData(SWT.END, SWT.BEGINNING, false, false);
      l.setLayoutData(gd);

      // The strip hangs below the banner and reaches the left and bottom edges. With no right
      // attachment, its width is that of its single toolbar button.
      final Composite showHideComp = new Composite(shell, SWT.NONE);
      data = new FormData();
      data.top = new FormAttachment(banner, 0, SWT.BOTTOM);
      data.left = new FormAttachment(0, 0);
      data.bottom = new FormAttachment(100, 0);
      showHideComp.setLayoutData(data);
      RowLayout rowLayout = new RowLayout(SWT.VERTICAL);
      rowLayout.marginLeft = 0;
      rowLayout.marginRight = 0;
      showHideComp.setLayout(rowLayout);

      ToolBar showHideButton = new ToolBar(showHideComp, SWT.FLAT);
      ToolItem showHideButtonItem = new ToolItem(showHideButton, SWT.PUSH);
      showHideButtonItem.setImage(Activator.getDefault().getImage(Images.class, Images.CLIENT_LEFT_RIGHT_ARROWS));
      showHideButtonItem.addSelectionListener(new SelectionAdapter() {

         @Override
         public void widgetSelected(SelectionEvent e) {
            // --------------------------------------------------
            // Hide / show control to resize area
            final IWorkbenchPage page = window.getActivePage();
            // Toggles the navigator view. Any state other than minimized (restored or maximized)
            // counts as visible and becomes minimized, and a minimized view is restored.
            IWorkbenchPartReference ref = page.findViewReference(WorkspaceNavigatorView.ID);
            boolean visible = page.getPartState(ref) != IWorkbenchPage.STATE_MINIMIZED;
            page.setPartState(ref, visible ? IWorkbenchPage.STATE_MINIMIZED : IWorkbenchPage.STATE_RESTORED);
         }
      });
      // --------------------------------------------------
      // Create page composite.
      // --------------------------------------------------
      // The Eclipse 4 workbench no longer hands out its page composite; a plain composite takes
      // its place in the layout. RAP's workbench (the web client) still requires it.
      Control page;
      try {
         // The method is looked up by name. When the configurer has it, it is invoked with the
         // shell. If the method is absent or the call fails, a ReflectiveOperationException (no
         // such method, illegal access, invocation target) falls back to a plain composite.
         page = (Control) IWorkbenchWindowConfigurer.class.getMethod("createPageComposite", Composite.class).invoke(configurer, shell);
      } catch (ReflectiveOperationException e) {
         page = new Composite(shell, SWT.NONE);
      }

      data = new FormData();
      // The page sits 3 pixels below the banner, right of the show/hide strip, and stretches to
      // the right and bottom edges.
      data.top = new FormAttachment(banner, 3, SWT.BOTTOM);
      data.left = new FormAttachment(showHideComp, 0, SWT.RIGHT);
      data.right = new FormAttachment(100, 0);
      data.bottom = new FormAttachment(100, 0);
      page.setLayoutData(data);

      // The shell is laid out first and then the page, so the new form attachments take effect
      // before the window opens.
      shell.layout(true);
      ((Composite) page).layout(true);

   }


   @Override
   public void preWindowOpen() {
      IWorkbenchWindowConfigurer configurer = getWindowConfigurer();

      // The 1024x768 size only applies until postWindowOpen maximizes the shell.
      configurer.setInitialSize(new Point(1024, 768));
      configurer.setShowCoolBar(true);
      configurer.setShowStatusLine(false);

      // The company name comes from the global messages in the root locale. It is inserted with
      // String.format into the localized "Win.Title" pattern, so the title is that pattern with
      // its placeholder replaced by the name.
      String compName = GlobalMessagesLoader.forLocale(Locale.ROOT).getString("CompanyName", new Object[0]);
      String clientTitle = String.format(m.getString("Win.Title", new Object[0]), compName);
      configurer.setTitle(clientTitle);
      // NO_TRIM gives a shell without a native title bar or border.
      int shellStyle = SWT.NO_TRIM;
      configurer.setShellStyle(shellStyle);
   }


   /**
    * Invoked when the "Close" button in the window's title area is clicked. React if client
    * component opens guis to close them or stop the close process.
    * 
    * @return true to allow the window to be closed, and false to prevent it from being closed
    */
   @Override
   public boolean preWindowShellClose() {

      // Starts true, so closing is allowed unless the dialog below decides otherwise.
      boolean ret = true;
      GUIManager gm = Activator.getDefault().getLocalExecutionClientService().getGUIManager();
      // Only an EclipseGUIManager can report open GUI contexts; with any other manager the
      // question is skipped.
      if (gm instanceof EclipseGUIManager) {
         int open = ((EclipseGUIManager) gm).getOpenGuiContextCount();
         if (open > 0) {
            MessageDialog dialog =
                  new MessageDialog(this.getWindowConfigurer().getWindow().getShell(),
                        m.getString("Dia.Title.RunningActivities", new Object[0]), null, m.getString(
                              "Dia.Msg.RunningActivities", new Object[0]), MessageDialog.WARNING, 0,
                        new String[] {m.getString("Dia.Button.RunningActivitiesOK", new Object[0]), m
                              .getString("Dia.Button.RunningActivitiesTerminate", new Object[0])});
            // Button 0 is the "OK" text and button 1 is "Terminate". Only result 1 allows the
            // close; any other result keeps the window open.
            int res = dialog.open();
            ret = (1 == res);
         }
      }

      // The short-circuit means the superclass is only consulted when the user has not already
      // vetoed the close.
      ret = ret && super.preWindowShellClose();

      return ret;
   }


   @Override
   public void postWindowOpen() {
      super.postWindowOpen();
      // Runs after opening and overrides the initial size from preWindowOpen.
      getWindowConfigurer().getWindow().getShell().setMaximized(true);
   }
}
