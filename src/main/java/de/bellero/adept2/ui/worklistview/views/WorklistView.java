/*
 * Defines an Eclipse view part that shows the worklist inside a Forms Form whose heading toolbar
 * and menu carry the worklist action sets. The body holds two alternatives in one GridLayout: the
 * WorklistWidget and a hidden wait page with a label and an indeterminate progress bar.
 * toggleWaitPage switches between them by flipping visibility and each one's GridData.exclude, so
 * the hidden one takes no space. setPartName is overridden so the title also appears in the form
 * heading once the form exists.
 */
package de.bellero.adept2.ui.worklistview.views;

import de.bellero.adept2.ui.extraview.BelleRoViewPart;
import de.bellero.adept2.ui.util.UIConstants;
import de.bellero.adept2.ui.worklistview.Activator;
import de.bellero.adept2.ui.worklistview.provider.actionProvider.WorklistItemActionProvider;
import de.bellero.adept2.ui.worklistview.provider.tableWidgetProvider.WorklistTableWidgetProvider;
import de.bellero.adept2.ui.worklistview.table.AbstractTableItemAction;
import de.bellero.adept2.ui.worklistview.widgets.WorklistWidget;
import de.bellero.adept2.util.i18n.Messages;

import java.util.Locale;

import nl.WorklistViewMessagesLoader;

import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class WorklistView extends BelleRoViewPart {

  public static final String ID = "de.bellero.adept2.ui.worklistview.views.WorklistView";
  public static final String WORKLIST_CONTEXTMENU_ACTION_SET = "WorklistContextMenuActionSet";
  public static final String WORKLIST_TOOLBAR_ACTION_SET = "WorklistToolbarActionSet";
  private static final String WORKLIST_MENUBAR_ACTION_SET = "WorklistMenubarActionSet";

  /**
   * Shared by the action provider and the widget; getWorklistProvider exposes it.
   */
  private WorklistTableWidgetProvider worklistProvider = new WorklistTableWidgetProvider();
  private Form form;
  private WorklistWidget widget;
  private Label label;
  private Composite waitPage;

  @Override
  public void createPartControl(Composite parent) {
    // Form colours from UIConstants for this display feed the toolkit used for the form, its
    // heading and the wait label.
    FormToolkit toolkit = new FormToolkit(UIConstants.getFormColors(parent.getDisplay()));

    form = toolkit.createForm(parent);
    form.setMessage("");

    toolkit.decorateFormHeading(form);
    UIConstants.setColors(form.getHead());

    GridLayout layout = new GridLayout();
    layout.marginHeight = 0;
    layout.marginWidth = 0;

    Composite body = form.getBody();
    body.setFont(JFaceResources.getDefaultFont());

    body.setLayout(layout);

    WorklistItemActionProvider actionProvider = new WorklistItemActionProvider(this.worklistProvider);

    actionProvider.getVisibleActions(WORKLIST_MENUBAR_ACTION_SET);
    actionProvider.getVisibleActions(WORKLIST_TOOLBAR_ACTION_SET);

    widget = new WorklistWidget(body, SWT.V_SCROLL, WORKLIST_CONTEXTMENU_ACTION_SET, actionProvider,
        this.getSite(), this, this.worklistProvider);
    GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
    widget.setLayoutData(data);

    actionProvider.setWorklistWidget(widget.getWorklistTableWidet());

    // Cast to ToolBarManager to reach its control, whose background is reset to the default.
    ToolBarManager tbm = (ToolBarManager) form.getToolBarManager();
    tbm.getControl().setBackground(null);

    for (AbstractTableItemAction action : actionProvider.getVisibleActions(WORKLIST_TOOLBAR_ACTION_SET)) {
      tbm.add(action);
    }
    // Refreshes the form heading so the toolbar items just added appear.
    form.updateToolBar();

    for (AbstractTableItemAction action : actionProvider.getVisibleActions(WORKLIST_MENUBAR_ACTION_SET)) {
      form.getMenuManager().add(action);
    }

    waitPage = new Composite(body, SWT.NONE);
    layout = new GridLayout(1, false);
    waitPage.setLayout(layout);

    data = new GridData(SWT.CENTER, SWT.CENTER, true, true);
    // Starts excluded and invisible, so only the worklist widget takes space until toggleWaitPage
    // shows the wait page.
    data.exclude = true;
    waitPage.setLayoutData(data);
    waitPage.setBackground(UIConstants.WHITE_COLOR);
    waitPage.setVisible(false);

    // TODO externalize
    label = toolkit.createLabel(waitPage, "Please wait", SWT.CENTER);
    data = new GridData(SWT.CENTER, SWT.CENTER, true, false);
    label.setLayoutData(data);
    label.setBackground(UIConstants.WHITE_COLOR);

    ProgressBar bar = new ProgressBar(waitPage, SWT.CENTER | SWT.INDETERMINATE);
    data = new GridData(SWT.CENTER, SWT.CENTER, true, false);
    bar.setLayoutData(data);
    bar.setBackground(UIConstants.WHITE_COLOR);

    Locale locale = Activator.getDefault().getFullService().getActiveAgent().getLocale();
    Messages messages = WorklistViewMessagesLoader
        .forLocale(locale);
    this.setPartName(messages.getString("Title"));
  }

  @Override
  protected void setPartName(String partName) {
    super.setPartName(partName);
    // Calls made before createPartControl builds the form only set the part name; the call at the
    // end of createPartControl also sets the heading.
    if (form != null) {
      form.setText(partName);
    }
  }

  @Override
  public void setFocus() {

  }

  public WorklistTableWidgetProvider getWorklistProvider() {
    return this.worklistProvider;
  }

  @Override
  public void dispose() {
    worklistProvider.widgetDisposed();
    widget.dispose();
    super.dispose();
  }

  @Override
  public String getID() {
    return ID;
  }

  public void toggleWaitPage(String text) {
    boolean showWaitPage;
    // Null hides the wait page and shows the widget; any other text, even empty, becomes the label
    // and shows the wait page, so toggleWaitPage("Loading") sets the widget's exclude to true and
    // the wait page's to false.
    if (text == null) {
      showWaitPage = false;
    }
    else {
      showWaitPage = true;
      label.setText(text);
    }
    widget.setVisible(!showWaitPage);
    if (widget.getLayoutData() instanceof GridData) {
      GridData data = (GridData) widget.getLayoutData();
      data.exclude = showWaitPage;
    }
    if (waitPage.getLayoutData() instanceof GridData) {
      GridData data = (GridData) waitPage.getLayoutData();
      data.exclude = !showWaitPage;
    }
    waitPage.setVisible(showWaitPage);
    // The exclude changes only take effect at the next layout, so the form is laid out again here.
    form.layout();
  }
}
