/*
 * An Eclipse workbench view that lets the user pick template status filters, asks the server for
 * matching template references and streams them into a table. createPartControl builds the filter
 * checkboxes and combos, the refresh button, the list component and a count label, and restores
 * the list state kept by init; it then schedules RefreshJob after 500 ms. RefreshJob runs off the
 * UI thread and reaches every widget through syncExec. It clears the shared templateReferences
 * list, builds an AND filter from the checked boxes, fetches results in batches of 10, and appends
 * each batch to both the list and the viewer. It then reports the duration or the cancellation in
 * the content description, and refresh() schedules the same job only while it is idle.
 */
package de.bellero.adept2.app.monitor.views;

import de.bellero.adept2.app.monitor.Activator;
import de.bellero.adept2.app.monitor.Images;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.filter.Attribute;
import de.bellero.adept2.model.filter.AttributeFactory;
import de.bellero.adept2.model.filter.ComparisonOperator;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.filter.FilterFactory;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateReference;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.ui.components.TemplateReferenceListUIComponent;
import de.bellero.adept2.ui.extraview.RefreshablePart;
import de.bellero.adept2.ui.statushandling.StatusTools;
import de.bellero.adept2.ui.util.CheckBoxManager;
import de.bellero.adept2.ui.util.list.ListStatePersistenceTools;
import de.bellero.adept2.util.LoggerTools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;

import org.eclipse.core.commands.common.CommandException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.layout.LayoutConstants;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.progress.IWorkbenchSiteProgressService;

public class TemplateSearchView extends ViewPart implements RefreshablePart
{
    /**
     * Fully qualified class name, exposed as this view's identifier.
     */
    public static final String ID = TemplateSearchView.class.getName();

    private TemplateReferenceListUIComponent templateList;

    private Label label_templateCount;

    /**
     * The same list object is the viewer's input and the job's result store: the job clears it at
     * the start of each search and appends each batch.
     */
    private List<TemplateReference> templateReferences = new ArrayList<>(); 

    /**
     * init runs before any widget exists, so the memento is held until createPartControl can apply
     * it to the list.
     */
    private IMemento tempMemento;

    /**
     * Each filter is a checkbox plus a yes/no combo: the checkbox decides whether the filter is
     * sent, and combo index 0 ("yes") compares the attribute with true, index 1 ("no") with false.
     */
    private Button filter_outdated;
    private Combo filter_outdatedState;

    private Button filter_outdatedSubprocess;
    private Combo filter_outdatedSubprocessState;

    private Button filter_instantiable;
    private Combo filter_instantiableState;

    private Button filter_instantiableSubprocess;
    private Combo filter_instantiableSubprocessState;

    /**
     * One job instance is reused for every search, which lets refresh() test its state and avoid
     * queuing a second search.
     */
    private RefreshJob refreshJob = new RefreshJob();

    // ------------------------------------------------------------------------

    @Override
    public void init(IViewSite site, IMemento memento) throws PartInitException
    {
        super.init(site, memento);

        // The reference is dropped after the first restore in createPartControl, so the saved
        // state is applied only once.
        this.tempMemento = memento;
    }

    @Override
    public void createPartControl(Composite parent)
    {
        // the root of our control hierarchy
        Composite area = new Composite(parent, SWT.NONE);
        {
            GridLayoutFactory.fillDefaults().applyTo(area);
        }

        // create the search area
        Composite headerArea = new Composite(area, SWT.NONE);
        {
            GridDataFactory.fillDefaults().grab(true, false).applyTo(headerArea);
            {
                GridLayoutFactory.fillDefaults().margins(LayoutConstants.getSpacing()).applyTo(headerArea);
            }

            // filters and expand-bar
            Composite filterArea = new Composite(headerArea, SWT.NONE);
            {
                GridDataFactory.fillDefaults().grab(true, false).applyTo(filterArea);
                {
                    GridLayoutFactory.fillDefaults().applyTo(filterArea);
                }

                ExpandableComposite serverSideFiltersExpandable = new ExpandableComposite(filterArea, SWT.NO_FOCUS,
                                ExpandableComposite.TWISTIE | ExpandableComposite.CLIENT_INDENT);
                {
                    serverSideFiltersExpandable.setText("Server-side Filters:");
                    serverSideFiltersExpandable.setExpanded(true);
                }

                Composite serverSideFilters = new Composite(serverSideFiltersExpandable, SWT.NONE);
                {
                    GridLayoutFactory.fillDefaults().numColumns(2).applyTo(serverSideFilters);
                }
                serverSideFiltersExpandable.setClient(serverSideFilters);

                // Each checkbox is registered with its combo and given its initial checked state
                // through the manager.
                CheckBoxManager checkBoxManager = new CheckBoxManager();

                filter_outdated = new Button(serverSideFilters, SWT.CHECK);
                filter_outdated.setText("outdated");

                filter_outdatedState = new Combo(serverSideFilters, SWT.DROP_DOWN | SWT.READ_ONLY);
                filter_outdatedState.add("yes");
                filter_outdatedState.add("no");
                // Default for outdated: checked with "no", so only templates whose isOutdated is
                // false are requested.
                filter_outdatedState.select(1);

                checkBoxManager.add(filter_outdated, filter_outdatedState);
                checkBoxManager.check(filter_outdated, true);

                filter_outdatedSubprocess = new Button(serverSideFilters, SWT.CHECK);
                filter_outdatedSubprocess.setText("outdated (subprocess)");

                filter_outdatedSubprocessState = new Combo(serverSideFilters, SWT.DROP_DOWN | SWT.READ_ONLY);
                filter_outdatedSubprocessState.add("yes");
                filter_outdatedSubprocessState.add("no");
                filter_outdatedSubprocessState.select(1);

                checkBoxManager.add(filter_outdatedSubprocess, filter_outdatedSubprocessState);
                checkBoxManager.check(filter_outdatedSubprocess, true);

                filter_instantiable = new Button(serverSideFilters, SWT.CHECK);
                filter_instantiable.setText("instantiable");

                filter_instantiableState = new Combo(serverSideFilters, SWT.DROP_DOWN | SWT.READ_ONLY);
                filter_instantiableState.add("yes");
                filter_instantiableState.add("no");
                // Default for instantiable: checked with "yes", i.e. isInstantiable equals true.
                filter_instantiableState.select(0);

                checkBoxManager.add(filter_instantiable, filter_instantiableState);
                checkBoxManager.check(filter_instantiable, true);

                filter_instantiableSubprocess = new Button(serverSideFilters, SWT.CHECK);
                filter_instantiableSubprocess.setText("instantiable (subprocess)");

                filter_instantiableSubprocessState = new Combo(serverSideFilters, SWT.DROP_DOWN | SWT.READ_ONLY);
                filter_instantiableSubprocessState.add("yes");
                filter_instantiableSubprocessState.add("no");
                filter_instantiableSubprocessState.select(0);

                checkBoxManager.add(filter_instantiableSubprocess, filter_instantiableSubprocessState);
                // The subprocess instantiable filter starts unchecked, so by default three of the
                // four filters are sent.
                checkBoxManager.check(filter_instantiableSubprocess, false);
            }

            // separator between the filters and the refresh button
            Label filler = new Label(filterArea, SWT.SEPARATOR | SWT.HORIZONTAL);
            GridDataFactory.fillDefaults().grab(true, false).applyTo(filler);

            // refresh button
            Button refresh = new Button(filterArea, SWT.NONE);
            {
                refresh.setImage(Activator.getDefault().getImage(Images.class, "/images/refresh.gif"));
                refresh.setText("Refresh");

                refresh.addSelectionListener(new SelectionAdapter()
                {
                    @Override
                    public void widgetSelected(SelectionEvent e)
                    {
                        // Going through refresh() means a click while a search is scheduled or
                        // running is ignored.
                        refresh();
                    }
                });
            }
        }

        // horizontal separator
        Label teamSpace = new Label(area, SWT.SEPARATOR | SWT.HORIZONTAL);
        {
            GridDataFactory.fillDefaults().applyTo(teamSpace);
        }

        // create the list-view
        templateList = new TemplateReferenceListUIComponent(area, SWT.MULTI);
        {
            GridDataFactory.fillDefaults().grab(true, true).applyTo(templateList.getControl());

            // open the instance search when the user double-clicks on an entry
            templateList.getColumnViewer().addDoubleClickListener(new IDoubleClickListener()
            {
                public void doubleClick(DoubleClickEvent event)
                {
                    IHandlerService handlerService = getSite().getService(IHandlerService.class);
                    try
                    {
                        // Runs the instance search command by its id; a CommandException is
                        // reported through StatusTools instead of being thrown out of the
                        // listener.
                        handlerService.executeCommand("de.bellero.adept2.app.monitor.commands.OpenProcessTypeInstanceSearch", null);
                    }
                    catch (CommandException ex)
                    {
                        String msg = "Could not open instance search!";

                        StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, ex);
                    }
                }
            });

            // initialize the columns
            templateList.initColumns(null, new String[] { "id" }, "name", true);

            // set the actual input for the list-view
            templateList.setInput(templateReferences);

            // restore the saved state of the table, if any
            if (tempMemento != null)
            {
                // Restoring comes after initColumns and setInput, so the saved state is applied to
                // existing columns and input.
                ListStatePersistenceTools.loadState(templateList, tempMemento);
                tempMemento = null;
            }
        }

        label_templateCount = new Label(area, SWT.BORDER);
        {
            GridDataFactory.fillDefaults().grab(true, false).applyTo(label_templateCount);
        }

        // register the view pane
        hookUpWithWorkbench();

        // app just started, run the search initially 
        getProgressService().schedule(refreshJob, 500, true); // delay does not block the UI             
    }

    private void hookUpWithWorkbench()
    {
        // Registering the context menu and using the viewer as selection provider makes the
        // selected template references visible to workbench contributions.
        getSite().registerContextMenu(templateList.getContextMenu(), templateList.getColumnViewer());
        getSite().setSelectionProvider(templateList.getColumnViewer());

        // access the menu and toolbar managers of the view's IActionBars (provided by the IViewSite)
        IActionBars bars = getViewSite().getActionBars();
        bars.getMenuManager();
        bars.getToolBarManager();
    }

    /*
     * @see org.eclipse.ui.part.WorkbenchPart#setFocus()
     */
    @Override
    public void setFocus()
    {
        // Keyboard focus goes to the template list whenever the view is activated.
        templateList.setFocus();
    }

    /*
     * @see org.eclipse.ui.part.WorkbenchPart#saveState(org.eclipse.ui.IMemento)
     */
    @Override
    public void saveState(IMemento memento)
    {
        super.saveState(memento);

        // The list state written here is what init receives on the next start and
        // createPartControl restores.
        ListStatePersistenceTools.saveState(templateList, memento);
    }

    // ------------------------------------------------------------------------

    @Override
    public void refresh()
    {
        // Job.NONE means the job is neither waiting, sleeping nor running; in any other state the
        // call does nothing, so repeated clicks never stack searches.
        if (refreshJob.getState() == Job.NONE)
            getProgressService().schedule(refreshJob, 0, true); // as fast as possible
    }

    // ------------------------------------------------------------------------

    private class RefreshJob extends Job
    {
        public RefreshJob()
        {
            super("Searching templates");

            // A user job lets the platform show progress in a dialog; priority 30 is the value of
            // Job.LONG.
            setUser(true);
            setPriority(30);
        }

        @Override
        protected IStatus run(final IProgressMonitor monitor)
        {
            // The casts rely on the list component being backed by a Table and a TableViewer.
            final Table table = (Table) templateList.getColumnControl();
            final TableViewer tableViewer = (TableViewer) templateList.getColumnViewer();

            // Start time for the duration shown in the final content description.
            final long searchStart = System.currentTimeMillis();

            monitor.beginTask("Retrieving templates from server...", IProgressMonitor.UNKNOWN);
            monitor.subTask("Sending search request to server");
            // Emptying the list and refreshing the viewer on the UI thread gives an empty table
            // before any new batch arrives.
            syncExec(new Runnable()
            {
                @Override
                public void run()
                {
                    templateReferences.clear();
                    tableViewer.refresh();

                    setContentDescription("searching...");
                    label_templateCount.setText("");
                }
            });

            AdministrationService admService = Activator.getDefault().getAdministrationService();

            // general filter

            final FilterFactory filterFactory = admService.getFilterFactory();

            filterFactory.createAttributeFactory(Template.class);

            // filter on template status attributes

            AttributeFactory afTplStat = filterFactory.createAttributeFactory(TemplateStatus.class);

            // Each attribute name is selected twice, differing only in the boolean argument; the
            // ...Sub variables are the ones paired with the subprocess checkboxes below.
            final Attribute outdated = afTplStat.selectAttribute("isOutdated", false);
            final Attribute outdatedSub = afTplStat.selectAttribute("isOutdated", true);
            final Attribute instantiable = afTplStat.selectAttribute("isInstantiable", false);
            final Attribute instantiableSub = afTplStat.selectAttribute("isInstantiable", true);

            Filter templateFilter = null; // search isn't really doing anything apart from the status filter below
            Filter templateStatusFilter = null;

            // create the filter which is then send to the server
            final List<Filter> filters = new ArrayList<Filter>();
            {
                // Widget state may only be read on the UI thread; syncExec blocks until the
                // runnable has filled filters, so the size check below sees every added filter.
                syncExec(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // getSelectionIndex() == 0 turns the combo into the compared value, e.g.
                        // "no" (index 1) gives EQUALS false.
                        if (filter_outdated.getSelection())
                            filters.add(filterFactory.createComparisonFilter(outdated, ComparisonOperator.EQUALS,
                                            filter_outdatedState.getSelectionIndex() == 0));

                        if (filter_outdatedSubprocess.getSelection())
                            filters.add(filterFactory.createComparisonFilter(outdatedSub, ComparisonOperator.EQUALS,
                                            filter_outdatedSubprocessState.getSelectionIndex() == 0));

                        if (filter_instantiable.getSelection())
                            filters.add(filterFactory.createComparisonFilter(instantiable, ComparisonOperator.EQUALS,
                                            filter_instantiableState.getSelectionIndex() == 0));

                        if (filter_instantiableSubprocess.getSelection())
                            filters.add(filterFactory.createComparisonFilter(instantiableSub, ComparisonOperator.EQUALS,
                                            filter_instantiableSubprocessState.getSelectionIndex() == 0));
                    }
                });

                // With the default selections three comparisons (isOutdated false, subprocess
                // isOutdated false, isInstantiable true) are ANDed; if no box is checked,
                // templateStatusFilter stays null and is passed as such.
                if (filters.size() > 0)
                    templateStatusFilter = filterFactory.createAndFilter(filters.toArray(new Filter[filters.size()]));
            }

            SessionToken session = admService.getSessionToken();

            monitor.subTask("Retrieving template list from server");

            // try-with-resources closes the iterator; a failing close lands in the IOException
            // branch, which only logs, so the job still reaches the final message and returns OK.
            try (RemoteIterator<List<TemplateReference>> it = admService.getProcessManager().getTemplateManager().findTemplatesIterator(session, templateFilter,
                            templateStatusFilter))
            {
                // get the elements that match the filter criteria
                List<TemplateReference> next = it.getNext(10); // retrieve max. 10 element in each call
                // A null batch ends the loop; cancellation is checked before each batch, so at
                // most the batch already fetched is still added after the user cancels.
                while (next != null && !monitor.isCanceled())
                {
                    // The batch is copied to an array before being handed to the UI runnable.
                    final Object[] nextArray = next.toArray();

                    // save the new results for later
                    templateReferences.addAll(next);

                    // add the new elements to the viewer
                    // -> this is done in an UI thread because we are updating the UI state
                    syncExec(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // add() appends rows without re-reading the input; the count comes
                            // from the table, so batches of 10, 10 and 4 end with "24 templates
                            // found".
                            tableViewer.add(nextArray);

                            String tempCountMsg = "%d templates found";
                            tempCountMsg = String.format(tempCountMsg, table.getItemCount());

                            label_templateCount.setText(tempCountMsg);
                        }
                    });

                    // ask the server for the next results
                    next = it.getNext(10);
                }
            }
            catch (IOException ex)
            {
                String msg = "The iterator could not be closed.";

                LoggerTools.getLogger(this).log(Level.WARNING, msg, ex);
            }
            catch (Exception ex)
            {
                // On any other failure the monitor is closed and an error status returned; the
                // final runnable is skipped, so the description stays "searching...".
                monitor.done();

                String msg = "The template search could not be completed!";

                return StatusTools.createErrorStatus(Activator.getDefault().getPluginID(), msg, ex).getStatus();
            }

            syncExec(new Runnable()
            {
                @Override
                public void run()
                {
                    // Relayout after the rows added by the batches.
                    table.layout();

                    if (monitor.isCanceled())
                        setContentDescription("search cancelled");
                    else
                    {
                        // Elapsed milliseconds become seconds, e.g. 1234 ms gives 1.234.
                        float msgDuration = (System.currentTimeMillis() - searchStart) / 1000.0F;

                        // %1$tF and %1$tT print the current date and time, %2$.1f the seconds with
                        // one decimal, so 1.234 shows as "1.2s".
                        String msg = "search finished at %1$tF %1$tT in %2$.1fs";
                        // Locale.UK fixes the decimal separator to a point whatever the default
                        // locale.
                        msg = String.format(Locale.UK, msg, new Date(), msgDuration);

                        setContentDescription(msg);
                    }
                }
            });

            monitor.done();
            return Status.OK_STATUS;
        }
    }

    // ------------------------------------------------------------------------

    private IWorkbenchSiteProgressService getProgressService()
    {
        // The site's progress service ties the job's progress to this view.
        return getSite().getService(IWorkbenchSiteProgressService.class);
    }

    private void syncExec(Runnable runnable)
    {
        // syncExec blocks the calling job thread until the runnable has finished on the display
        // thread, which is why results written inside a runnable are visible right after the call.
        getSite().getShell().getDisplay().syncExec(runnable);
    }
}
