/*
 * Searches process instances on the server with a form of optional filters and shows the matches
 * in a table. createPartControl builds the template scope summary, the server-side filter
 * controls, the Refresh button, a result limit and a result list that stays hidden until the first
 * search. refresh schedules the single RefreshJob, which reads the form on the UI thread through
 * Display.syncExec and turns the checked criteria into one instance filter and one instance status
 * filter. The job then pages through a remote iterator, appending each page to the shared
 * instanceReferences list and the table viewer. The job checks for cancellation before and after
 * each UI round trip, and dispose cancels it.
 */
package de.bellero.adept2.app.monitor.editors;

import de.bellero.adept2.app.monitor.Activator;
import de.bellero.adept2.app.monitor.Images;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.core.processmanager.CustomInstanceFilters;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.filter.Attribute;
import de.bellero.adept2.model.filter.AttributeFactory;
import de.bellero.adept2.model.filter.ComparisonOperator;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.filter.FilterFactory;
import de.bellero.adept2.model.globals.ProcessConstants.InstanceExecutionStatus;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.InstanceReference;
import de.bellero.adept2.model.processmodel.InstanceStatus;
import de.bellero.adept2.ui.components.InstanceReferenceListUIComponent;
import de.bellero.adept2.ui.statushandling.StatusTools;
import de.bellero.adept2.ui.util.CheckBoxManager;
import de.bellero.adept2.util.LoggerTools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.logging.Level;

import org.eclipse.core.commands.common.CommandException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.layout.LayoutConstants;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.ui.progress.IWorkbenchSiteProgressService;

/**
 * Editor part bound to an InstanceSearchInput, which supplies the template scope; the editor keeps
 * no state that needs saving.
 */
public class InstanceSearchEditor extends EditorPart {

	/**
	 * States of the execution state combo box.
	 */
	private enum ExecutionStateFilters {
		/**
		 * Used for the same named combo box entry.
		 */
		ALIVE,

		/**
		 * Used for the same named combo box entry.
		 */
		NOT_ALIVE,

		/**
		 * Used for the same named combo box entry.
		 */
		NOT_ABORTED,

		/**
		 * Used for the same named combo box entry.
		 */
		RUNNING,

		/**
		 * Used for the same named combo box entry.
		 */
		SUSPENDED,

		/**
		 * Used for the same named combo box entry.
		 */
		ABORTED,

		/**
		 * Used for the same named combo box entry.
		 */
		FINISHED
	}

	/**
	 * Editor id, equal to the fully qualified class name.
	 */
	public static final String ID = InstanceSearchEditor.class.getName();

	/**
	 * Initial value of the result limit spinner; since the job requests pages of at most ten, this
	 * default is reached over a series of small requests.
	 */
	private static final int DEFAULT_SEARCH_RESULT_LIMIT = 1000;

	/**
	 * Root composite; its tooltip points to Refresh until the first search reveals the list.
	 */
	private Composite							area;

	/**
	 * Result list, hidden until the first refresh and backed by instanceReferences.
	 */
	InstanceReferenceListUIComponent			instanceList;

	/**
	 * Shows the table's current row count while pages arrive; hidden until the first refresh.
	 */
	Label										label_instanceCount;

	// data model
	List<InstanceReference>						instanceReferences				= new ArrayList<InstanceReference>();

	/**
	 * Check box for the name criterion; the text of filter_nameText becomes a LIKE pattern.
	 */
	Button										filter_name;

	Text										filter_nameText;

	/**
	 * Its selection is passed as the recursive argument of the server search.
	 */
	Button										filter_recursive;

	Button										filter_modified;

	/**
	 * Index 0 ("yes") filters for modified instances, index 1 for unmodified ones.
	 */
	Combo										filter_modifiedState;

	Button										filter_executionStatus;

	/**
	 * Holds the ExecutionStateFilters values; the first selected element chooses the status filter
	 * built by the job.
	 */
	ComboViewer									filter_executionStatusState;

	/**
	 * Read only inside the execution status branch of the job, so it has no effect unless
	 * filter_executionStatus is selected.
	 */
	Button										filter_statusDateBefore;

	DateTime									filter_statusDateTimeBefore;

	/**
	 * Like the "before" criterion, this is read only when filter_executionStatus is selected.
	 */
	Button										filter_statusDateSince;

	DateTime									filter_statusDateTimeSince;

	/**
	 * Adds an inclusive lower bound on the creation time, at midnight of the chosen day.
	 */
	Button										filter_createDateSince;

	DateTime									filter_createDateTimeSince;

	/**
	 * Adds an inclusive upper bound on the creation time, at midnight of the chosen day.
	 */
	Button										filter_createDateBefore;

	DateTime									filter_createDateTimeBefore;

	Button										filter_nodes;

	/**
	 * Entry indexes 0, 1 and 2 select the failed, suspended and running nodes filters, in that
	 * order.
	 */
	Combo										filter_nodesState;

	/**
	 * Passed with filter_embedded as the two flags of the CustomInstanceFilters call.
	 */
	Button										filter_referenced;

	Button										filter_embedded;

	/**
	 * Read only while enabled; when disabled the job uses Integer.MAX_VALUE, which stands for no
	 * limit.
	 */
	Spinner										filter_resultLimit;

	private Button								refreshButton;

	/**
	 * One job object is reused for every search, so refresh can tell from its state whether a
	 * search is already under way.
	 */
	protected final RefreshJob refreshJob = new RefreshJob();

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		// Any other input type makes opening the editor fail, which is what lets getEditorInput
		// cast without a check.
		if (!(input instanceof InstanceSearchInput)) {
			String msg = "this InstanceSearchEditor only accepts InstanceSearchInput";
			throw new PartInitException(msg);
		}
		InstanceSearchInput instanceSearchInput = (InstanceSearchInput) input;
		// EditorPart expects init to set the site and input before any controls are created.
		setSite(site);
		setInput(instanceSearchInput);
	}

	@Override
	public void createPartControl(Composite parent) {
		area = new Composite(parent, SWT.NONE);
		GridLayoutFactory.fillDefaults().applyTo(area);

		Composite headerArea = new Composite(area, SWT.NONE);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(headerArea);
		GridLayoutFactory.fillDefaults().margins(LayoutConstants.getSpacing()).applyTo(headerArea);
		{
			// Null template IDs mean all templates and the label shows "(*)"; otherwise it shows
			// the count, so three IDs give "Template Scope: (3)".
			InstanceSearchInput input = getEditorInput();
			UUID[] templateIDs = input.getTemplateIDs();

			ExpandableComposite scopeExpandable = new ExpandableComposite(headerArea, SWT.NO_FOCUS, ExpandableComposite.TWISTIE | ExpandableComposite.CLIENT_INDENT);
			GridDataFactory.fillDefaults().hint(200, SWT.DEFAULT).applyTo(scopeExpandable);
			String label = "Template Scope:";
			if (templateIDs == null) {
				label += " (*)";
			} else {
				label += " (" + templateIDs.length + ")";
			}
			scopeExpandable.setText(label);

			Composite scopeArea = new Composite(scopeExpandable, SWT.NONE);
			scopeExpandable.setClient(scopeArea);
			GridLayoutFactory.fillDefaults().margins(LayoutConstants.getSpacing()).applyTo(scopeArea);
			if (templateIDs != null) {
				Text text = new Text(scopeArea, SWT.READ_ONLY | SWT.WRAP | SWT.NO_FOCUS);

				GridDataFactory.fillDefaults().hint(200, SWT.DEFAULT).grab(true, false).applyTo(text);

				// Joins the names with ", ". The first flag keeps the separator off the front, and
				// a non-empty version is added in brackets, so the result reads like "Order [2],
				// Invoice".
				StringBuilder sb = new StringBuilder();
				boolean first = true;
				for (int i = 0; i < templateIDs.length; i++) {
					if (first) {
						first = false;
					} else {
						sb.append(", ");
					}
					UUID templateID = templateIDs[i];
					String templateName = input.getTemplateName(templateID);
					String templateVersion = input.getTemplateVersion(templateID);

					sb.append(templateName);
					if (templateVersion != null && templateVersion.length() > 0) {
						sb.append(" [").append(templateVersion).append("]");
					}
				}
				text.setText(sb.toString());
			} else {
				Label label1 = new Label(scopeArea, SWT.NONE);
				label1.setText("all templates");
			}
			// The recursive check box sits inside the collapsible scope area, below the template
			// list.
			filter_recursive = new Button(scopeArea, SWT.CHECK);
			filter_recursive.setText("include embedded child instances");

			// separator
			GridDataFactory.fillDefaults().grab(true, false).applyTo(new Label(headerArea, SWT.HORIZONTAL | SWT.SEPARATOR));
		}

		Composite filterArea = new Composite(headerArea, SWT.NONE);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(filterArea);
		// Three columns: the Refresh button, the limit toggle and the spinner share one row, while
		// the expandable and the separator span all three.
		GridLayoutFactory.fillDefaults().numColumns(3).applyTo(filterArea);

		ExpandableComposite serverSideFiltersExpandable = new ExpandableComposite(filterArea, SWT.NO_FOCUS, ExpandableComposite.TWISTIE | ExpandableComposite.CLIENT_INDENT);
		GridDataFactory.fillDefaults().span(3, 1).applyTo(serverSideFiltersExpandable);
		serverSideFiltersExpandable.setText("Server-side Filters:");
		serverSideFiltersExpandable.setExpanded(true);

		Composite serverSideFilters = new Composite(serverSideFiltersExpandable, SWT.NONE);
		// Four cells per row. Each criterion uses a check box and its control, and empty labels
		// pad the other two cells so the next criterion starts a new row.
		GridLayoutFactory.fillDefaults().numColumns(4).applyTo(serverSideFilters);
		serverSideFiltersExpandable.setClient(serverSideFilters);
		// CheckBoxManager groups each check box with the controls passed after it in add.
		CheckBoxManager cbm = new CheckBoxManager();
		{
			filter_name = new Button(serverSideFilters, SWT.CHECK);
			filter_name.setText("instance name contains");
			filter_nameText = new Text(serverSideFilters, SWT.BORDER);
			GridDataFactory.fillDefaults().applyTo(filter_nameText);
			new Label(serverSideFilters, SWT.NONE);
			new Label(serverSideFilters, SWT.NONE);
			cbm.add(filter_name, filter_nameText);

			filter_modified = new Button(serverSideFilters, SWT.CHECK);
			filter_modified.setText("modified");
			filter_modifiedState = new Combo(serverSideFilters, SWT.DROP_DOWN | SWT.READ_ONLY);
			GridDataFactory.fillDefaults().applyTo(filter_modifiedState);
			filter_modifiedState.add("yes");
			filter_modifiedState.add("no");
			filter_modifiedState.select(0);
			new Label(serverSideFilters, SWT.NONE);
			new Label(serverSideFilters, SWT.NONE);
			cbm.add(filter_modified, filter_modifiedState);

			filter_executionStatus = new Button(serverSideFilters, SWT.CHECK);
			filter_executionStatus.setText("execution status");
			// A ComboViewer lets the entries be enum values, with the label provider supplying
			// their text.
			filter_executionStatusState = new ComboViewer(serverSideFilters, SWT.DROP_DOWN | SWT.READ_ONLY);
			GridDataFactory.fillDefaults().applyTo(filter_executionStatusState.getControl());
			filter_executionStatusState.setContentProvider(new ArrayContentProvider());
			filter_executionStatusState.setLabelProvider(new LabelProvider() {
				@Override
				public String getText(Object element) {
					ExecutionStateFilters exec = (ExecutionStateFilters) element;
					switch (exec) {
					case ALIVE:
						return "alive (running or suspended)";
					case NOT_ALIVE:
						return "not alive (finished or aborted)";
					case NOT_ABORTED:
						return "not aborted";
					case RUNNING:
						return "running";
					case SUSPENDED:
						return "suspended";
					case ABORTED:
						return "aborted";
					case FINISHED:
						return "finished";
					default:
						// Not reached for the current constants; it only guards against a constant
						// added without a label.
						throw new AssertionError();
					}
				}
			});
			filter_executionStatusState.setInput(ExecutionStateFilters.values());
			// Shows all seven entries without scrolling.
			filter_executionStatusState.getCombo().setVisibleItemCount(ExecutionStateFilters.values().length);
			// Preselects ALIVE, the first constant.
			filter_executionStatusState.setSelection(new StructuredSelection(ExecutionStateFilters.values()[0]));

			// fill the rest of the row
			new Label(serverSideFilters, SWT.NONE);
			new Label(serverSideFilters, SWT.NONE);

			// Each date row holds two pairs: the status date in the first two cells and the
			// creation date in the last two. Indenting the status check boxes marks them as part
			// of the execution status criterion.
			filter_statusDateSince = new Button(serverSideFilters, SWT.CHECK);
			GridDataFactory.fillDefaults().indent(LayoutConstants.getIndent(), 0).applyTo(filter_statusDateSince);
			filter_statusDateSince.setText("in status since");
			filter_statusDateTimeSince = new DateTime(serverSideFilters, SWT.DROP_DOWN);
			GridDataFactory.fillDefaults().applyTo(filter_statusDateTimeSince);
			cbm.add(filter_statusDateSince, filter_statusDateTimeSince);

			filter_createDateSince = new Button(serverSideFilters, SWT.CHECK);
			filter_createDateSince.setText("created since");
			filter_createDateTimeSince = new DateTime(serverSideFilters, SWT.DROP_DOWN);
			GridDataFactory.fillDefaults().applyTo(filter_createDateTimeSince);
			cbm.add(filter_createDateSince, filter_createDateTimeSince);

			filter_statusDateBefore = new Button(serverSideFilters, SWT.CHECK);
			GridDataFactory.fillDefaults().indent(LayoutConstants.getIndent(), 0).applyTo(filter_statusDateBefore);
			filter_statusDateBefore.setText("in status before");
			filter_statusDateTimeBefore = new DateTime(serverSideFilters, SWT.DROP_DOWN);
			GridDataFactory.fillDefaults().applyTo(filter_statusDateTimeBefore);
			cbm.add(filter_statusDateBefore, filter_statusDateTimeBefore);

			filter_createDateBefore = new Button(serverSideFilters, SWT.CHECK);
			filter_createDateBefore.setText("created before");
			filter_createDateTimeBefore = new DateTime(serverSideFilters, SWT.DROP_DOWN);
			GridDataFactory.fillDefaults().applyTo(filter_createDateTimeBefore);
			cbm.add(filter_createDateBefore, filter_createDateTimeBefore);

			// Registered only after the status date check boxes exist, because they are passed
			// along with the combo for the execution status check box; the check call on the next
			// line presets it to selected.
			cbm.add(filter_executionStatus, filter_executionStatusState.getCombo(), filter_statusDateSince, filter_statusDateBefore);
			cbm.check(filter_executionStatus, true);

			filter_nodes = new Button(serverSideFilters, SWT.CHECK);
			filter_nodes.setText("node states");
			filter_nodesState = new Combo(serverSideFilters, SWT.DROP_DOWN | SWT.READ_ONLY);
			GridDataFactory.fillDefaults().applyTo(filter_nodesState);
			// The order of these entries must match the switch indexes in RefreshJob.
			filter_nodesState.add("instances with failed nodes");
			filter_nodesState.add("instances with suspended nodes");
			filter_nodesState.add("instances with running nodes");
			filter_nodesState.select(0);
			new Label(serverSideFilters, SWT.NONE);
			new Label(serverSideFilters, SWT.NONE);

			filter_referenced = new Button(serverSideFilters, SWT.CHECK);
			GridDataFactory.fillDefaults().indent(LayoutConstants.getIndent(), 0).applyTo(filter_referenced);
			filter_referenced.setText("ignore nodes referencing subprocesses");
			filter_referenced.setSelection(false);

			filter_embedded = new Button(serverSideFilters, SWT.CHECK);
			GridDataFactory.fillDefaults().applyTo(filter_embedded);
			filter_embedded.setText("ignore nodes embedding subprocesses");
			filter_embedded.setSelection(false);
			new Label(serverSideFilters, SWT.NONE);
			new Label(serverSideFilters, SWT.NONE);
			// The node check box is grouped with its combo and both "ignore" flags.
			cbm.add(filter_nodes, filter_nodesState, filter_referenced, filter_embedded);
		}

		// separator
		GridDataFactory.fillDefaults().grab(true, false).span(3, 1).applyTo(new Label(filterArea, SWT.HORIZONTAL | SWT.SEPARATOR));

		// The Refresh button is the only control in this editor that starts a search.
		refreshButton = new Button(filterArea, SWT.NONE);
		refreshButton.setImage(Activator.getDefault().getImage(Images.class, "/images/refresh.gif"));
		refreshButton.setText("Refresh");
		refreshButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				refresh();
			}

		});

		Button filter_resultLimitToggle = new Button(filterArea, SWT.CHECK);
		filter_resultLimitToggle.setText("limit results to:");

		filter_resultLimit = new Spinner(filterArea, SWT.BORDER);
		// The range is 1 to 999999 with page steps of 100; the text limit of six matches the six
		// digits of the maximum.
		filter_resultLimit.setMinimum(1);
		filter_resultLimit.setMaximum(999999);
		filter_resultLimit.setSelection(DEFAULT_SEARCH_RESULT_LIMIT);
		filter_resultLimit.setPageIncrement(100);
		filter_resultLimit.setTextLimit(6);

		cbm.add(filter_resultLimitToggle, filter_resultLimit);
		// The result limit is switched on by default.
		cbm.check(filter_resultLimitToggle, true);

		// separator
		GridDataFactory.fillDefaults().grab(true, false).applyTo(new Label(area, SWT.HORIZONTAL | SWT.SEPARATOR));
		area.setToolTipText("Press Refresh to retrieve instances.");

		// SWT.MULTI allows several instances to be selected at once.
		instanceList = new InstanceReferenceListUIComponent(area, SWT.MULTI);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(instanceList.getControl());

		// A double click runs the ShowInstance command through the handler service; a
		// CommandException is reported through StatusTools and not rethrown.
		instanceList.getColumnViewer().addDoubleClickListener(new IDoubleClickListener() {

			@Override
			public void doubleClick(DoubleClickEvent event) {
				IHandlerService handlerService = getSite().getService(IHandlerService.class);
				try {
					handlerService.executeCommand("de.bellero.adept2.app.monitor.commands.ShowInstance", null);
				} catch (CommandException ex) {
					String msg = "Could not show the instance!";
					StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, ex);
				}
			}
		});

		String[] moreColumns = new String[] {
				"id",
				"logId",
				"templateId",
				"parentId", };
		instanceList.initColumns(null, moreColumns, "name", true);
		// The list receives the same instanceReferences object that RefreshJob clears and appends
		// to.
		instanceList.setInput(instanceReferences);
		instanceList.setVisible(false);

		label_instanceCount = new Label(area, SWT.BORDER);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(label_instanceCount);
		label_instanceCount.setVisible(false);

		// Must run after instanceList exists, because it uses the list's menu and viewer.
		hookUpWithWorkbench();
	}

	private void hookUpWithWorkbench() {
		// Registers the list's context menu with the site and makes the viewer the site's
		// selection provider.
		getSite().registerContextMenu(instanceList.getContextMenu(), instanceList.getColumnViewer());
		getSite().setSelectionProvider(instanceList.getColumnViewer());

		IActionBars bars = getEditorSite().getActionBars();
		bars.getMenuManager();
		bars.getToolBarManager();
	}

	@Override
	public void dispose() {
		// Cancelling makes the job stop at its next cancellation check; its last UI step also
		// returns early if the table is already disposed.
		refreshJob.cancel();
		super.dispose();
	}

	@Override
	public void setFocus() {
		// Before the first refresh the list is hidden, so focus goes to the Refresh button
		// instead.
		if (instanceList.getVisible()) {
			instanceList.setFocus();
		} else {
			refreshButton.setFocus();
		}
	}

	@Override
	public InstanceSearchInput getEditorInput() {
		// init only accepts InstanceSearchInput, so this cast holds.
		return (InstanceSearchInput) super.getEditorInput();
	}

	@Override
	public boolean isDirty() {
		// The editor has nothing to save, so it is never dirty and the save methods do nothing.
		return false;
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	@Override
	public void doSaveAs() {
	}

	public void refresh() {
		// Job.NONE means the job is not waiting, sleeping or running, so a click during a search
		// is ignored rather than queuing a second search.
		if (refreshJob.getState() == Job.NONE) {
			// Scheduled with no delay through the site's progress service, with the half-busy
			// cursor flag set.
			getProgressService().schedule(refreshJob, 0, true);
			// On the first search, shows the list and the count label and removes the hint
			// tooltip.
			if (!instanceList.getVisible()) {
				instanceList.setVisible(true);
				label_instanceCount.setVisible(true);
				area.setToolTipText(null);
			}
		}
	}

	/**
	 * Background search: reads the form, builds the filters, asks for confirmation when the search
	 * is unbounded, then streams results into the table.
	 */
	private class RefreshJob extends Job {

		public RefreshJob() {
			super("Searching instances");
			// Runs as a user job at LONG priority under the name "Searching instances".
			setUser(true);
			setPriority(Job.LONG);
		}

		@SuppressWarnings("restriction")
		@Override
		protected IStatus run(IProgressMonitor monitor) {
			// The table and viewer are used only inside syncExec blocks, because SWT allows widget
			// access only on the display thread.
			final Table table = (Table) instanceList.getColumnControl();
			final TableViewer tableViewer = (TableViewer) instanceList.getColumnViewer();
			final Display disp = getSite().getShell().getDisplay();
			// Start time, used for the duration shown when the search finishes.
			final long searchStart = System.currentTimeMillis();

			monitor.beginTask("Searching instances", IProgressMonitor.UNKNOWN);
			monitor.subTask("Sending search request to server");

			// Empties the data model and the list before the new search and marks the editor as
			// searching.
			disp.syncExec(() -> {
				if (monitor.isCanceled()) {
					return;
				}
				instanceReferences.clear();
				instanceList.listCleared();
				setContentDescription("searching...");
				label_instanceCount.setText("");
			});

			// Each syncExec block returns early when cancelled, so the job also checks after each
			// block and stops with CANCEL_STATUS.
			if (monitor.isCanceled()) {
				return Status.CANCEL_STATUS;
			}

			// Filter attributes are chosen by getter name: name, modified flag and creation time
			// come from Instance, while the status and status date come from InstanceStatus.
			AdministrationService admService = Activator.getDefault().getAdministrationService();
			FilterFactory ff = admService.getFilterFactory();
			AttributeFactory afInst = ff.createAttributeFactory(Instance.class);
			AttributeFactory afInstStat = ff.createAttributeFactory(InstanceStatus.class);

			Attribute name = afInst.selectAttribute("getName");
			Attribute modified = afInst.selectAttribute("isModified");
			Attribute executionStatus = afInstStat.selectAttribute("getExecutionStatus");
			Attribute executionStatusDate = afInstStat.selectAttribute("getExecutionStatusDate");
			Attribute createDate = afInst.selectAttribute("getCreationTime");

			// Collects criteria inside the syncExec block; the list is cleared and reused later
			// for the status criteria.
			List<Filter> filtersTemp = new ArrayList<Filter>();
			// Assigned only after the syncExec block, because a lambda cannot assign a captured
			// local variable.
			Filter instanceFilter = null;

			// transfer filter criteria from the GUI into local variables
			disp.syncExec(() -> {
				if (monitor.isCanceled()) {
					return;
				}
				if (filter_name.getSelection()) {
					// Wraps the text in asterisks, so typing "order" gives the pattern "*order*".
					filtersTemp.add(ff.createComparisonFilter(name, ComparisonOperator.LIKE, "*" + filter_nameText.getText() + "*"));
				}
				if (filter_modified.getSelection()) {
					// Compares isModified with true when "yes" (index 0) is selected and with
					// false otherwise.
					filtersTemp.add(ff.createComparisonFilter(modified, ComparisonOperator.EQUALS, filter_modifiedState.getSelectionIndex() == 0));
				}
				if (filter_createDateSince.getSelection()) {
					// SWT DateTime months are zero-based like Calendar, so the values pass
					// straight through. The time is set to midnight in the default time zone, and
					// the bound includes that instant.
					Calendar cal = Calendar.getInstance();
					cal.set(filter_createDateTimeSince.getYear(),
							filter_createDateTimeSince.getMonth(),
							filter_createDateTimeSince.getDay(),
							0, 0, 0);
					long dateLong = cal.getTimeInMillis();
					filtersTemp.add(ff.createComparisonFilter(createDate, ComparisonOperator.GREATEREQUAL, dateLong));
				}
				if (filter_createDateBefore.getSelection()) {
					Calendar cal = Calendar.getInstance();
					cal.set(filter_createDateTimeBefore.getYear(),
							filter_createDateTimeBefore.getMonth(),
							filter_createDateTimeBefore.getDay(),
							0, 0, 0);
					long dateLong = cal.getTimeInMillis();
					// With LESSEQUAL at midnight of the chosen day, instances created later that
					// same day fall outside the bound.
					filtersTemp.add(ff.createComparisonFilter(createDate, ComparisonOperator.LESSEQUAL, dateLong));
				}
				if (filter_nodes.getSelection()) {
					boolean ignoreRefSubs = filter_referenced.getSelection();
					boolean ignoreEmbSubs = filter_embedded.getSelection();
					// These indexes follow the order in which the entries were added to
					// filter_nodesState.
					switch (filter_nodesState.getSelectionIndex()) {
					case 0: // failed nodes
						filtersTemp.add(CustomInstanceFilters.getInstancesWithFailedNodesFilter(ignoreRefSubs, ignoreEmbSubs));
						break;
					case 1: // suspended nodes
						filtersTemp.add(CustomInstanceFilters.getInstancesWithSuspendedNodesFilter(ignoreRefSubs, ignoreEmbSubs));
						break;
					case 2: // running nodes
						filtersTemp.add(CustomInstanceFilters.getInstancesWithRunningNodesFilter(ignoreRefSubs, ignoreEmbSubs));
						break;
					default:
						throw new AssertionError();
					}
				}
			});

			if (monitor.isCanceled()) {
				return Status.CANCEL_STATUS;
			}

			// All collected criteria are combined with AND; if no box is checked, instanceFilter
			// stays null.
			if (filtersTemp.size() > 0) {
				instanceFilter = ff.createAndFilter(filtersTemp.toArray(new Filter[filtersTemp.size()]));
			}
			// Cleared so that the list can collect the status criteria next.
			filtersTemp.clear();

			Filter instanceStatusFilter = null;
			// One-element arrays carry these values out of the lambda, which cannot assign
			// captured locals.
			final int[] resultLimit = new int[1];
			final boolean[] recursive = new boolean[1];
			disp.syncExec(() -> {
				if (monitor.isCanceled()) {
					return;
				}
				// The status kind and both status date bounds are added only when the execution
				// status check box is selected.
				if (filter_executionStatus.getSelection()) {
					IStructuredSelection selection = (IStructuredSelection) filter_executionStatusState.getSelection();
					ExecutionStateFilters exec = (ExecutionStateFilters) selection.getFirstElement();
					switch (exec) {
					case ALIVE:
						// ALIVE matches running, softly suspended and suspended instances.
						filtersTemp.add(ff.createOrFilter(
								ff.createComparisonFilter(executionStatus, ComparisonOperator.EQUALS, InstanceExecutionStatus.IE_RUNNING),
								ff.createComparisonFilter(executionStatus, ComparisonOperator.EQUALS, InstanceExecutionStatus.IE_SOFTLY_SUSPENDED),
								ff.createComparisonFilter(executionStatus, ComparisonOperator.EQUALS, InstanceExecutionStatus.IE_SUSPENDED)));
						break;
					case NOT_ALIVE:
						filtersTemp.add(ff.createOrFilter(
								ff.createComparisonFilter(executionStatus, ComparisonOperator.EQUALS, InstanceExecutionStatus.IE_FINISHED),
								ff.createComparisonFilter(executionStatus, ComparisonOperator.EQUALS, InstanceExecutionStatus.IE_SOFTLY_ABORTED),
								ff.createComparisonFilter(executionStatus, ComparisonOperator.EQUALS, InstanceExecutionStatus.IE_ABORTED)));
						break;
					case NOT_ABORTED:
						// NOT_ABORTED negates an OR of the two aborted kinds, so it matches every
						// other status.
						filtersTemp.add(ff.createNotFilter(ff.createOrFilter(
								ff.createComparisonFilter(executionStatus, ComparisonOperator.EQUALS, InstanceExecutionStatus.IE_SOFTLY_ABORTED),
								ff.createComparisonFilter(executionStatus, ComparisonOperator.EQUALS, InstanceExecutionStatus.IE_ABORTED))));
						break;
					case RUNNING:
						// A single comparison is still wrapped in an OR filter, like the cases
						// with several comparisons.
						filtersTemp.add(ff.createOrFilter(
								ff.createComparisonFilter(executionStatus, ComparisonOperator.EQUALS, InstanceExecutionStatus.IE_RUNNING)));
						break;
					case SUSPENDED:
						filtersTemp.add(ff.createOrFilter(
								ff.createComparisonFilter(executionStatus, ComparisonOperator.EQUALS, InstanceExecutionStatus.IE_SOFTLY_SUSPENDED),
								ff.createComparisonFilter(executionStatus, ComparisonOperator.EQUALS, InstanceExecutionStatus.IE_SUSPENDED)));
						break;
					case ABORTED:
						filtersTemp.add(ff.createOrFilter(
								ff.createComparisonFilter(executionStatus, ComparisonOperator.EQUALS, InstanceExecutionStatus.IE_SOFTLY_ABORTED),
								ff.createComparisonFilter(executionStatus, ComparisonOperator.EQUALS, InstanceExecutionStatus.IE_ABORTED)));
						break;
					case FINISHED:
						filtersTemp.add(ff.createOrFilter(
								ff.createComparisonFilter(executionStatus, ComparisonOperator.EQUALS, InstanceExecutionStatus.IE_FINISHED)));
						break;
					default:
						throw new AssertionError();
					}
					if (filter_statusDateSince.getSelection()) {
						Calendar cal = Calendar.getInstance();
						cal.set(filter_statusDateTimeSince.getYear(),
								filter_statusDateTimeSince.getMonth(),
								filter_statusDateTimeSince.getDay(),
								0, 0, 0);
						long dateLong = cal.getTimeInMillis();
						filtersTemp.add(ff.createComparisonFilter(executionStatusDate, ComparisonOperator.GREATEREQUAL, dateLong));
					}
					if (filter_statusDateBefore.getSelection()) {
						Calendar cal = Calendar.getInstance();
						cal.set(filter_statusDateTimeBefore.getYear(),
								filter_statusDateTimeBefore.getMonth(),
								filter_statusDateTimeBefore.getDay(),
								0, 0, 0);
						long dateLong = cal.getTimeInMillis();
						// The status "before" bound uses LESS, so an instance whose status date is
						// exactly midnight of the chosen day is left out.
						filtersTemp.add(ff.createComparisonFilter(executionStatusDate, ComparisonOperator.LESS, dateLong));
					}
				}
				// Integer.MAX_VALUE marks a disabled limit and also takes part in the confirmation
				// test below.
				resultLimit[0] = filter_resultLimit.isEnabled() ? filter_resultLimit.getSelection() : Integer.MAX_VALUE;
				recursive[0] = filter_recursive.getSelection();
			});

			if (monitor.isCanceled()) {
				return Status.CANCEL_STATUS;
			}

			if (filtersTemp.size() > 0) {
				instanceStatusFilter = ff.createAndFilter(filtersTemp.toArray(new Filter[filtersTemp.size()]));
			}

			// With no criterion and no limit, the user must confirm. The dialog's default button
			// is Cancel (index 1), and any result other than 0, the Yes button, cancels the
			// search.
			if (instanceFilter == null && instanceStatusFilter == null && resultLimit[0] == Integer.MAX_VALUE) {
				final boolean[] cancelled = new boolean[1];
				disp.syncExec(() -> {
					String message =
							"You haven't selected any filters and have not specified a limit. " +
									"This may potentially result in large number of instances. " +
									"Are you absolutely sure that you want to continue?";
					MessageDialog dialog = new MessageDialog(getSite().getShell(), "", null, message, MessageDialog.WARNING, 1, new String[] { IDialogConstants.YES_LABEL,
							IDialogConstants.CANCEL_LABEL }) {
						{
							// The SHEET style is set in the instance initializer, before the
							// dialog creates its shell.
							setShellStyle(SWT.SHEET);
						}
					};
					if (dialog.open() != 0) {
						cancelled[0] = true;
						setContentDescription("search cancelled");
					}
				});
				if (cancelled[0]) {
					monitor.done();
					return Status.CANCEL_STATUS;
				}
			}

			// Uses the scope from the input unchanged, which is null when the input lists no
			// templates.
			SessionToken session = admService.getSessionToken();
			UUID[] templateIDs = getEditorInput().getTemplateIDs();

			monitor.subTask("Retrieving instance list from server");

			// The try-with-resources statement closes the remote iterator when the loop ends,
			// returns or throws.
			try (RemoteIterator<List<InstanceReference>> it = admService.getProcessManager().getInstanceManager().findInstanceRefsOfIterator(session, templateIDs, recursive[0], instanceFilter,
					instanceStatusFilter)) {

				int remainingLimit = resultLimit[0];
				// The page size is the remaining limit clamped to between 1 and 10. If pages come
				// back full, a limit of 25 asks for 10, 10 and 5; once the remainder reaches 0,
				// one more request of size 1 is made before the loop test stops.
				List<InstanceReference> next = it.getNext(Math.min(10, Math.max(1, remainingLimit)));

				// The loop ends on a null page, when the limit is used up, or on cancellation.
				while (next != null && remainingLimit > 0 && !monitor.isCanceled()) {
					// The page is copied to an array for TableViewer.add inside the UI block.
					final Object[] nextArray = next.toArray();

					// data model
					instanceReferences.addAll(next);

					// table widget, but only inside the SWT thread
					disp.syncExec(() -> {
						if (monitor.isCanceled()) {
							return;
						}
						// The count label reads the table's item count, so it covers every row
						// added so far in this search.
						tableViewer.add(nextArray);
						String instCountMsg = "%d instances found";
						instCountMsg = String.format(instCountMsg, table.getItemCount());
						label_instanceCount.setText(instCountMsg);
					});

					if (monitor.isCanceled()) {
						// Returns at once, which skips the final content description update.
						return Status.CANCEL_STATUS;
					}

					// Reduced by the size of the page actually received, which may be smaller than
					// the size requested.
					remainingLimit -= next.size();
					next = it.getNext(Math.min(10, Math.max(1, remainingLimit)));
				}
			} catch (IOException ex) {
				// An IOException is only logged; the job goes on to its final UI step and can
				// still return OK.
				String msg = "The iterator could not be closed.";
				LoggerTools.getLogger(this).log(Level.WARNING, msg, ex);
			} catch (Exception ex) {
				// Any other exception ends the job with an error status built by StatusTools.
				monitor.done();
				String msg = "The instance search could not be completed!";
				return StatusTools.createErrorStatus(Activator.getDefault().getPluginID(), msg, ex).getStatus();
			}

			disp.syncExec(() -> {
				// The editor may have been closed during the search.
				if (table.isDisposed()) {
					return;
				}
				// re-layout the table after the rows have been added
				table.layout();

				if (monitor.isCanceled()) {
					setContentDescription("search cancelled");
				} else {
					// Shows the duration in seconds with one decimal, so 2345 ms appears as
					// "2.3s". The timestamp uses ISO date and time, and Locale.UK fixes the
					// decimal separator to a point.
					float msgDuration = (System.currentTimeMillis() - searchStart) / 1000f;
					String msg = "search finished at %1$tF %1$tT in %2$.1fs";
					msg = String.format(Locale.UK, msg, new Date(), msgDuration);
					setContentDescription(msg);
				}
			});

			monitor.done();
			// The returned status reflects whether the monitor was cancelled at any point.
			return monitor.isCanceled() ? Status.CANCEL_STATUS : Status.OK_STATUS;
		}
	}

	@SuppressWarnings("restriction")
	IWorkbenchSiteProgressService getProgressService() {
		// The progress service of this editor's site, which refresh uses to schedule the job.
		return getSite().getService(IWorkbenchSiteProgressService.class);
	}

}
