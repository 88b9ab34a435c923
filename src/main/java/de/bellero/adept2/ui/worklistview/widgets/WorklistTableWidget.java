package de.bellero.adept2.ui.worklistview.widgets;

import de.bellero.adept2.model.worklistmodel.ADEPT2EBPReference;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;
import de.bellero.adept2.model.worklistmodel.TLPInstanceReference;
import de.bellero.adept2.model.worklistmodel.WorklistItem;
import de.bellero.adept2.ui.events.SelectedEBPChangedEvent;
import de.bellero.adept2.ui.events.SelectedInstanceChangedEvent;
import de.bellero.adept2.ui.worklistview.Activator;
import de.bellero.adept2.ui.worklistview.newActions.ShowHideResubmissionAction;
import de.bellero.adept2.ui.worklistview.provider.actionProvider.WorklistItemActionProvider;
import de.bellero.adept2.ui.worklistview.provider.tableWidgetProvider.WorklistTableWidgetProvider;
import de.bellero.adept2.ui.worklistview.table.AbstractTableItemAction;
import de.bellero.adept2.ui.worklistview.table.ActionListener;
import de.bellero.adept2.ui.worklistview.table.TableWidget;
import de.bellero.adept2.ui.worklistview.table.TableWidgetProviderListener;
import de.bellero.adept2.ui.worklistview.views.WorklistView;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.i18n.Messages;
import de.bellero.adept2.util.threading.ExecutorTools;
import de.bellero.adept2.util.threading.LoggingScheduledThreadPoolExecutor;

import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import nl.WorklistViewMessagesLoader;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPartSite;

/**
 * Implements the Table-Widget for the process details.
 * 
 */
public class WorklistTableWidget extends Composite implements ISelectionChangedListener, TableWidgetProviderListener, ActionListener
{
    /** The worklist table provider. */
    protected WorklistTableWidgetProvider widgetProvider;

    /** The table widget. */
    TableWidget tableWidget;

    /** The scheduled executor for the reminder of due dates. */
    private LoggingScheduledThreadPoolExecutor scheduledExecutor;

    /**
     * Contribution part of the view this widget belongs to.
     */
    private IViewPart worklistView;

    /**
     * Constructor for the table widget. Initializes the table widget and fills it with the worklist.
     * 
     * @param parent
     *            The parent composite.
     * @param style
     *            The style for the widget.
     * @param contextMenuId
     *            The ID of the context menu.
     * @param contextMenuSite
     *            The workbench site the context menu should be used at.
     * @param originalActionProvider
     *            The action provider where the contributed actions should be copied.
     * @param mlProvider
     *            The provider that is used to update the table entries.
     * @param part
     *            The view part this widget is situated in.
     */
    public WorklistTableWidget(Composite parent, int style, String contextMenuId, IWorkbenchPartSite contextMenuSite,
	    WorklistItemActionProvider originalActionProvider, WorklistTableWidgetProvider mlProvider, IViewPart part)
    {
	super(parent, style);

	this.widgetProvider = mlProvider;
	this.worklistView = part;

	Locale locale = Activator.getDefault().getFullService().getActiveAgent().getLocale();
	Messages msg = WorklistViewMessagesLoader.forLocale(locale);
	// The outer style is passed to the inner table as well.
	this.tableWidget = new TableWidget(this, style, mlProvider, contextMenuSite, true, originalActionProvider, contextMenuId,
		msg);

	this.setLayout(new FillLayout());

	// Register to selection provider
	contextMenuSite.getSelectionProvider().addSelectionChangedListener(this);

	// Create executor for reminders.
	this.scheduledExecutor = ExecutorTools.createScheduledExecutor(10, "WorklistScheduler",
		LoggerTools.getLogger(WorklistTableWidget.this), true);

	// Insert reminders for current worklist items.
	this.refreshScheduler();

	// Register to be notified about item changes
	this.widgetProvider.addListener(this);

	// Register for resubmission
	for (AbstractTableItemAction action : originalActionProvider.getActions())
	{
	    // Only the resubmission show/hide action is observed; running it triggers a provider
	    // update through actionRun.
	    if (action instanceof ShowHideResubmissionAction)
	    {
		((ShowHideResubmissionAction) action).addActionListener(this);
	    }
	}
    }

    /**
     * Refreshes the worklist table with actual data.
     */
    public void refreshWorklist()
    {
	this.tableWidget.reloadItems();
    }

    /**
     * Updates the worklist.
     */
    public void updateWorklist()
    {
	this.widgetProvider.updateWorklist(null);
    }

    /**
     * Inserts a reminder to the scheduler to update the table data for overdue processes.
     * 
     * @param delay
     *            When the reminder should be executed.
     */
    private void insertScheduledReload(long delay)
    {
	// The job that the scheduler executes.
	Runnable r = new Runnable()
	{
	    @Override
	    public void run()
	    {
		// For the actual job execution, an async exec enforces to run in the UI-thread.
		getDisplay().asyncExec(new Runnable()
		{
		    @Override
		    public void run()
		    {
			tableWidget.reloadItems();
			widgetProvider.performUpdate(false);
		    }
		});

	    }
	};

	// The delay is in milliseconds, measured from now.
	this.scheduledExecutor.schedule(r, delay, TimeUnit.MILLISECONDS, true, false);
    }

    /**
     * Handles updates and removes the old work items from the queue.
     */
    public void refreshScheduler()
    {
	// Remove all old entries from the scheduled executor.
	while (!this.scheduledExecutor.getQueue().isEmpty())
	{
	    // Removes queued reminders one by one until none are left, so rebuilding does not
	    // duplicate them.
	    this.scheduledExecutor.remove(this.scheduledExecutor.getQueue().element());
	}

	// Without a worklist no reminders are scheduled, but old ones are already gone.
	if (this.widgetProvider.getWorklist() == null)
	{
	    return;
	}

	// Iterate through all worklist items and check for reminders
	for (ClientWorklistItem item : this.widgetProvider.getWorklist().getWorklistItems())
	{
	    long resubDate = item.getResubmissionDate();
	    long dueDate = item.getIndividualDueDate();

	    // An individual due date greater than zero takes precedence over the item's default due
	    // date.
	    if (dueDate <= 0)
		dueDate = item.getDueDate();

	    // Only times after now are scheduled; past dates produce no reminder.
	    long curDate = new Date().getTime();

	    // If resubmission date is in the future, schedule a reminder.
	    if (resubDate > curDate)
		insertScheduledReload(resubDate - curDate);

	    // If the due date is in the future, also
	    if (dueDate > curDate)
		insertScheduledReload(dueDate - curDate);

	    // And if the complexity is known, schedule further reminders.
	    if (dueDate > 0 && item.getComplexity() > 0)
	    {
		// Reminder at half the complexity before the due date
		long date = dueDate - (item.getComplexity() / 2);
		// Complexity counts in the same milliseconds as the dates. For example, dueDate 10,000,000
		// and complexity 3,600,000 give reminders at 8,200,000 and 6,400,000. Integer division
		// drops half a millisecond for odd complexity.
		if (date > curDate)
		    insertScheduledReload(date - curDate);

		// Reminder at the full complexity before the due date
		date = dueDate - item.getComplexity();
		if (date > curDate)
		    insertScheduledReload(date - curDate);
	    }
	}
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.jface.viewers.ISelectionChangedListener#selectionChanged(org.eclipse.jface.viewers.SelectionChangedEvent
     * )
     */
    @Override
    public void selectionChanged(SelectionChangedEvent e)
    {
	ISelection sel = e.getSelection();

	if (!(sel instanceof StructuredSelection))
	    return;

	// We have a selection, we changed the instance in the agent.
	if (((StructuredSelection) sel).size() == 1)
	{
	    // Only a single selected WorklistItem is forwarded; multiple selections are ignored.
	    if (!(((StructuredSelection) sel).getFirstElement() instanceof WorklistItem))
		return;

	    WorklistItem item = (WorklistItem) ((StructuredSelection) sel).getFirstElement();

	    // The type string decides which reference class the cast below expects.
	    String activityReferenceType = item.getActivityReference().getActivityReferenceType();

	    // Both reference types are treated as ADEPT2EBPReference.
	    if (activityReferenceType.equals("de.bellero.ADEPT2ActivityReference")
		    || activityReferenceType.equals("de.bellero.LWPActivityReference"))
	    {
		ADEPT2EBPReference reference = (ADEPT2EBPReference) item.getActivityReference();

		SelectedEBPChangedEvent newEvent = new SelectedEBPChangedEvent(reference, this.worklistView);
		Activator.getDefault().getFullService().guiSelectionChanged(newEvent);
	    }
	    else if (activityReferenceType.equals("de.bellero.TLPInstanceReference"))
	    {
		TLPInstanceReference instanceReference = (TLPInstanceReference) item.getActivityReference();
		
		SelectedInstanceChangedEvent newEvent = new SelectedInstanceChangedEvent(instanceReference.getInstanceID(), this.worklistView);
		Activator.getDefault().getFullService().guiSelectionChanged(newEvent);
	    }

	}
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.swt.widgets.Widget#dispose()
     */
    @Override
    public void dispose()
    {
	// Later worklist changes must not reschedule reminders on the executor shut down below.
	this.widgetProvider.removeListener(this);
	// Pending reminders are dropped and running ones awaited before the table is disposed.
	this.scheduledExecutor.shutdownNow();
	ExecutorTools.awaitTermination(this.scheduledExecutor);

	this.tableWidget.dispose();
	super.dispose();
    }

    /*
     * (non-Javadoc)
     * 
     * @see de.bellero.adept2.ui.worklistview.table.TableWidgetProviderListener#itemsChanged(boolean)
     */
    @Override
    public void itemsChanged(boolean activeAgentChanged)
    {
	// Any change to the worklist rebuilds all reminders from scratch.
	this.refreshScheduler();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.bellero.adept2.ui.worklistview.table.TableWidgetProviderListener#itemChanged(de.bellero.adept2.model.
     * worklistmodel.ClientWorklistItem)
     */
    @Override
    public void itemChanged(ClientWorklistItem i)
    {}

    /*
     * (non-Javadoc)
     * 
     * @see de.bellero.adept2.ui.worklistview.table.ActionListener#actionRun()
     */
    @Override
    public void actionRun()
    {
	this.widgetProvider.performUpdate(false);
    }

    /**
     * Getter for the table widget.
     * 
     * @return The table widget.
     */
    public TableWidget getTableWidget()
    {
	return this.tableWidget;
    }

    /**
     * Toggles the wait page on the worklist view.
     * 
     * @param message
     *            The message to be shown.
     */
    public void toggleWaitPage(String message)
    {
	// Does nothing unless the widget sits in a WorklistView.
	if (this.worklistView instanceof WorklistView)
	    ((WorklistView) this.worklistView).toggleWaitPage(message);
    }

}
