/*
 * Defines an Eclipse view part that shows the worklist in a SimpleWorklistWidget filling its
 * parent. createPartControl builds a WorklistItemActionProvider over the view's own
 * WorklistTableWidgetProvider and creates the widget. It then hands the widget's table to the
 * action provider before reading the simple toolbar action set, each with an icon picked by its
 * type, and the simple menubar action set. The part name comes from messages for the active
 * agent's locale, and dispose notifies the provider before disposing the widget.
 */
package de.bellero.adept2.ui.worklistview.views;

import de.bellero.adept2.ui.extraview.BelleRoViewPart;
import de.bellero.adept2.ui.worklistview.Activator;
import de.bellero.adept2.ui.worklistview.Images;
import de.bellero.adept2.ui.worklistview.newActions.AbortAction;
import de.bellero.adept2.ui.worklistview.newActions.FinishAction;
import de.bellero.adept2.ui.worklistview.newActions.KillAction;
import de.bellero.adept2.ui.worklistview.newActions.RefreshAction;
import de.bellero.adept2.ui.worklistview.newActions.ResetAction;
import de.bellero.adept2.ui.worklistview.newActions.SelectAction;
import de.bellero.adept2.ui.worklistview.newActions.ShowInstanceFromWorklistAction;
import de.bellero.adept2.ui.worklistview.newActions.StartAction;
import de.bellero.adept2.ui.worklistview.newActions.SuspendAction;
import de.bellero.adept2.ui.worklistview.provider.actionProvider.WorklistItemActionProvider;
import de.bellero.adept2.ui.worklistview.provider.tableWidgetProvider.WorklistTableWidgetProvider;
import de.bellero.adept2.ui.worklistview.table.AbstractTableItemAction;
import de.bellero.adept2.ui.worklistview.widgets.SimpleWorklistWidget;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.i18n.Messages;

import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import nl.WorklistViewMessagesLoader;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class SimpleWorklistView extends BelleRoViewPart {

  public static final String ID = "de.bellero.adept2.ui.worklistview.views.SimpleWorklistView";
  public static final String WORKLIST_CONTEXTMENU_ACTION_SET = "WorklistContextMenuActionSet";
  public static final String WORKLIST_TOOLBAR_ACTION_SET = "WorklistToolbarActionSet";
  private static final String WORKLIST_MENUBAR_ACTION_SET = "WorklistMenubarActionSet";

  protected final Logger logger = LoggerTools.getLogger(this);

  /**
   * Created with the view and shared by the action provider and the widget; getWorklistProvider
   * exposes it to callers.
   */
  private WorklistTableWidgetProvider worklistProvider = new WorklistTableWidgetProvider(logger);
  private SimpleWorklistWidget widget;

  @Override
  public void createPartControl(Composite parent) {
    GridLayout layout = new GridLayout();
    layout.marginHeight = 0;
    layout.marginWidth = 0;

    parent.setLayout(layout);
    WorklistItemActionProvider actionProvider = new WorklistItemActionProvider(this.worklistProvider);

    actionProvider.getVisibleActions(WORKLIST_MENUBAR_ACTION_SET);
    actionProvider.getVisibleActions(WORKLIST_TOOLBAR_ACTION_SET);

    // The widget gets the simple context menu action set, not WORKLIST_CONTEXTMENU_ACTION_SET, and
    // receives this view along with its site.
    widget = new SimpleWorklistWidget(parent, SWT.V_SCROLL, "SimpleWorklistContextMenuActionSet",
        actionProvider, this.getSite(), this, this.worklistProvider);
    GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
    widget.setLayoutData(data);

    // Runs after the widget exists, because the table is taken from it, and before the toolbar and
    // menu action sets are read.
    actionProvider.setWorklistWidget(widget.getWorklistTableWidet());
    List<AbstractTableItemAction> visibleToolbarActions = actionProvider.getVisibleActions("SimpleWorklistToolbarActionSet");
    // Each action gets the icon of the first matching type in this chain; an action of any other
    // type keeps its own image but is still added to the toolbar.
    for (AbstractTableItemAction action : visibleToolbarActions) {
      if (action instanceof RefreshAction) {
        action.setImageDescriptor(Images.getDescriptor("/images/actions/refresh.png"));
      }
      else if (action instanceof SelectAction) {
        action.setImageDescriptor(Images.getDescriptor("/images/actions/select.png"));
      }
      else if (action instanceof StartAction) {
        action.setImageDescriptor(Images.getDescriptor("/images/actions/start.png"));
      }
      else if (action instanceof SuspendAction) {
        action.setImageDescriptor(Images.getDescriptor("/images/actions/suspend.png"));
      }
      else if (action instanceof FinishAction) {
        action.setImageDescriptor(Images.getDescriptor("/images/actions/finish.png"));
      }
      else if (action instanceof ResetAction) {
        action.setImageDescriptor(Images.getDescriptor("/images/actions/reset.png"));
      }
      else if (action instanceof AbortAction) {
        action.setImageDescriptor(Images.getDescriptor("/images/actions/abort.png"));
      }
      else if (action instanceof KillAction) {
        action.setImageDescriptor(Images.getDescriptor("/images/actions/kill.png"));
      }
      else if (action instanceof ShowInstanceFromWorklistAction) {
        action.setImageDescriptor(Images.getDescriptor("/images/actions/showInstance.png"));
      }
      getViewSite().getActionBars().getToolBarManager().add(action);
    }
    // Refreshes the action bars so the toolbar items just added are shown.
    getViewSite().getActionBars().updateActionBars();

    List<AbstractTableItemAction> visibleSimpleMenuBarActions = actionProvider.getVisibleActions("SimpleWorklistMenubarActionSet");
    // Menubar actions are added only when the provider returns a list.
    if (visibleSimpleMenuBarActions != null) {
      for (AbstractTableItemAction action : visibleSimpleMenuBarActions) {
        getViewSite().getActionBars().getMenuManager().add(action);
      }
    }

    // An active agent must be available from the plug-in's service when the part is built; its
    // locale selects the message bundle for the title.
    Locale locale = Activator.getDefault().getFullService().getActiveAgent().getLocale();
    Messages messages = WorklistViewMessagesLoader.forLocale(locale);

    this.setPartName(messages.getString("Title"));
  }

  @Override
  public void setFocus() {

  }

  public WorklistTableWidgetProvider getWorklistProvider() {
    return this.worklistProvider;
  }

  @Override
  public void dispose() {
    // The provider is told first, then the widget is disposed, then the part itself.
    worklistProvider.widgetDisposed();
    widget.dispose();
    super.dispose();
  }

  @Override
  public String getID() {
    return ID;
  }
}
