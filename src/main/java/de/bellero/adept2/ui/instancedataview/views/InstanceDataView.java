/*
 * Provides an Eclipse view that queries process instances and shows the values of chosen data
 * elements per instance in a table. Choosing a process type or template in the combo restores any
 * saved query for that key and loads that template's data elements. The search button then checks
 * the date filters and schedules a job that builds its filters through getInstanceFilters. Two
 * background jobs call back into the view: one fills the combo through setTemplates, the other
 * gets filters and selected elements and passes its results to setExecPathsData, which rebuilds
 * the table on the UI thread. Queries are kept per key in savedQueries and written to the per-user
 * global configuration before each retrieval, and display strings are cached per row until the
 * table is disposed.
 */
package de.bellero.adept2.ui.instancedataview.views;

import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.ADEPT2ClientService;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.core.client.ModellingClientService;
import de.bellero.adept2.core.datamanager.tools.DataManagerTools;
import de.bellero.adept2.core.executionmanager.InstanceExecutionMonitor;
import de.bellero.adept2.core.globalprovider.GlobalProvider;
import de.bellero.adept2.core.globalprovider.GlobalUserConfiguration;
import de.bellero.adept2.model.common.ChangeableConfiguration;
import de.bellero.adept2.model.common.CommonModelFactory;
import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.common.ModelLocalisation;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.filter.Attribute;
import de.bellero.adept2.model.filter.AttributeFactory;
import de.bellero.adept2.model.filter.ComparisonOperator;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.filter.FilterFactory;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.SystemDataConstants;
import de.bellero.adept2.model.monitor.InstanceDataValues;
import de.bellero.adept2.model.monitor.TemplTreeDataElement;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.InstanceStatus;
import de.bellero.adept2.model.processmodel.TemplateReference;
import de.bellero.adept2.ui.dataelementselection.DataElementSelectionDialogue;
import de.bellero.adept2.ui.extraview.BelleRoViewPart;
import de.bellero.adept2.ui.extraview.ExtraView;
import de.bellero.adept2.ui.instancedataview.Activator;
import de.bellero.adept2.ui.instancedataview.actions.IdvExcelExportAction;
import de.bellero.adept2.ui.instancedataview.actions.IdvRefreshAction;
import de.bellero.adept2.ui.instancedataview.actions.RetrieveInstanceValues;
import de.bellero.adept2.ui.instancedataview.actions.RetrieveTemplates;
import de.bellero.adept2.ui.instancedataview.actions.SaveDataToFileAction;
import de.bellero.adept2.ui.instancedataview.dialogs.DateTimeDialogue;
import de.bellero.adept2.ui.instancedataview.model.SavedConfig;
import de.bellero.adept2.ui.instancedataview.util.uicomponents.IdvFilterUICompononent;
import de.bellero.adept2.ui.util.UIConstants;
import de.bellero.adept2.ui.util.columnlayout.ColumnData;
import de.bellero.adept2.ui.util.columnsort.LabelColumnComparator;
import de.bellero.adept2.ui.util.jface.viewers.UdtValueCellEditor;
import de.bellero.adept2.ui.util.list.FilterProvider;
import de.bellero.adept2.ui.util.list.FilteredListUIComponent;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.i18n.Messages;
import de.bellero.adept2.util.io.IoTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.SerialisableTriple;
import de.bellero.adept2.util.types.Triple;

import java.io.IOException;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Logger;

import nl.InstanceDataViewMessagesLoader;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TypedEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.progress.IWorkbenchSiteProgressService;

/**
 * The view acts both as its own view part and as an extra view link, which shows the localised
 * link label and a fixed image path.
 */
public class InstanceDataView extends BelleRoViewPart implements ExtraView
{

	/**
	 * Suffix appended to the plugin ID to form ID, and the base of the SAR configuration key.
	 */
	protected static final String LOCAL_ID = "views.InstanceDataView";

	/**
	 * Evaluated when the class loads, so Activator.getDefault() must already work at that point.
	 * It also names the per-user configuration under which the saved queries are stored.
	 */
	public static final String ID = Activator.getDefault().getPluginID() + "." + LOCAL_ID;
	/**
	 * Key that getSar reads from the plugin configuration.
	 */
	protected static final String CONF_SAR = LOCAL_ID + ".SAR";
	protected final Logger logger = LoggerTools.getLogger(this);

	/**
	 * Obtained in the constructor and used for the session token, active agent and locale, filter
	 * factory, execution manager and process model factory.
	 */
	protected final AdministrationService as;
	/**
	 * Template references grouped by process type, as last delivered by the template job. The
	 * combo's label provider and selection listener look up String entries here. The map is empty
	 * until setTemplates runs.
	 */
	protected Map<String, Collection<TemplateReference>> availTempls;
	/**
	 * IDs of the root templates whose instances are queried. updateDataElementComposite sets them,
	 * and getSelectedDataElements hands them to the retrieval job.
	 */
	protected Collection<UUID> rootTempls;
	protected final GlobalUserConfiguration guc;
	/**
	 * Saved-query key for the current combo selection: "PT:" plus a process type or "TR:" plus a
	 * template ID, or null with no selection. saveConfigToQuery stores its snapshot under this
	 * key.
	 */
	protected String confKey;
	/**
	 * Loaded once in the constructor and then only changed in place, by saveConfigToQuery and by
	 * writeSavedQueries, which adds stored queries that are not yet known.
	 */
	protected final Map<String, SavedConfig> savedQueries;

	protected Table columnControl;
	protected Form form;
	protected ComboViewer templateViewer;
	/**
	 * Data element filter whose data is an (available, selected) pair. The selected collection
	 * decides the result's data columns and enables the search button.
	 */
	protected IdvFilterUICompononent<Pair<Collection<TemplTreeDataElement>, Collection<TemplTreeDataElement>>> deComponent;
	protected IdvFilterUICompononent<String> instNameComponent;
	protected IdvFilterUICompononent<Pair<Calendar, Calendar>> createIntComponent;
	protected IdvFilterUICompononent<Pair<Calendar, Calendar>> termIntComponent;
	protected Button searchButton;
	/**
	 * Result table. It is null until a search result arrives and null again after
	 * disposeIdvListComponent.
	 */
	protected FilteredListUIComponent idvListComponent;

	/**
	 * Sort state and column widths are copied out of the table by saveConfigToQuery and restored
	 * from saved queries. They outlive the table, so a rebuilt table can reuse them.
	 */
	protected String sortColumn;
	protected boolean sortAscending;
	protected Map<String, Integer> columnWidths;
	/**
	 * Maps a data column key, as built by getColumnNames, to its data element. addDeColumns fills
	 * it, and it is cleared whenever the table is disposed.
	 */
	protected final Map<String, TemplTreeDataElement> dataElements;
	/**
	 * Display strings keyed by row and then by (hierarchy path, data element id), so that sorting,
	 * filtering and repainting reuse one conversion per value. The cache is cleared together with
	 * the table.
	 */
	protected final Map<InstanceDataValues, Map<Pair<List<Integer>, Integer>, String>> displayCache;
	protected Label msgLabel;
	/**
	 * Enabled when a search result is shown and disabled again by disposeIdvListComponent.
	 */
	protected final IAction eExportAction;
	protected final IAction refreshAction;
	/**
	 * Each job is scheduled only while its state is Job.NONE, so a request made while it is
	 * waiting or running is ignored.
	 */
	protected final Job retrieveTemplates;
	protected final Job retrieveInstanceValues;

	protected final String notSet;


	/**
	 * Resolves services and reads saved queries at construction, so it throws when a service is
	 * unknown. No widgets exist yet. The jobs are only wired to callbacks on this view here; they
	 * are scheduled later from createPartControl and the search button.
	 */
	public InstanceDataView() throws ServiceNotKnownException
	{
		as = Activator.getDefault().getFullService();
		SessionToken session = as.getSessionToken();
		Locale locale = as.getActiveAgent().getLocale();
		// Wraps a localised text in angle brackets, so a text T becomes "<T>".
		notSet = String.format("<%1$s>", ModelLocalisation.get(locale, 0));
		// The global user configuration comes from the GlobalProvider service and keeps the saved
		// queries per agent and org position.
		guc = ((ADEPT2ClientService) as)
				.getServiceOfType(session, "GlobalProvider", GlobalProvider.class)
				.getGlobalUserConfiguration();
		// Must run after guc is assigned, because readSavedQueries reads through it.
		savedQueries = readSavedQueries();
		availTempls = Collections.emptyMap();
		rootTempls = Collections.emptySet();
		columnWidths = new HashMap<>();
		dataElements = new HashMap<>();
		displayCache = new HashMap<>();
		// Loaded for the active agent's locale, which is also why getLinkText can ignore its own
		// locale argument.
		messages = InstanceDataViewMessagesLoader.forLocale(as.getActiveAgent().getLocale());
		// The export action fetches rows and columns lazily, and the form through a supplier,
		// because the form only exists after createPartControl.
		eExportAction = new IdvExcelExportAction(this::getDataAndColumns, () -> form);
		refreshAction = new IdvRefreshAction(this);
		ModellingClientService mcs = Activator.getDefault().getModellingClientService();
		// The instance job gets its filters from startInstRetrieval, its root templates and data
		// elements from getSelectedDataElements, and reports its results through setExecPathsData.
		retrieveTemplates = new RetrieveTemplates(mcs, this::setTemplates);
		retrieveInstanceValues = new RetrieveInstanceValues(as, this::startInstRetrieval,
				this::getSelectedDataElements, this::setExecPathsData);
	}

	@Override
	public String getID()
	{
		return ID;
	}

	@Override
	public String getSar()
	{
		// Falls back to an empty string when there is no plugin configuration or when getString
		// returns null.
		return Optional.ofNullable(Activator.getDefault().getPluginConfiguration())
				.map(c -> c.getString(CONF_SAR))
				.orElse("");
	}

	@Override
	public String getLinkText(Locale locale)
	{
		// Ignores the locale argument and returns text in the locale chosen in the constructor.
		return messages.getString("IDVLinkLabel");
	}

	@Override
	public String getLinkImage()
	{
		return "/images/extraview/instancedata.png";
	}

	@Override
	public BelleRoViewPart getViewPart()
	{
		return this;
	}

	@Override
	public void linkActivated(TypedEvent event)
	{

	}

	@Override
	public boolean isVisible()
	{
		return true;
	}

	/**
	 * Builds a six-column grid. Each filter row has a right-aligned label and a control spanning
	 * five cells, except that both date filters share one row. The search button and a message
	 * label follow, and after a search the result table comes last. The method ends by scheduling
	 * the template job, which fills the combo later.
	 */
	@Override
	public void createPartControl(Composite parent)
	{
		FormToolkit toolkit = new FormToolkit(UIConstants.getFormColors(parent.getDisplay()));
		form = toolkit.createForm(parent);
		form.setMessage("");
		toolkit.decorateFormHeading(form);
		Composite body = form.getBody();
		GridLayout gl = new GridLayout();
		gl.numColumns = 6;
		body.setLayout(gl);
		body.setFont(JFaceResources.getDefaultFont());
		setPartName(messages.getString("IDVTitle"));
		// Needs the form's toolbar, so it runs right after the form exists. The export action
		// starts out disabled.
		hookUpWithWorkbench();
		// Template/Process type combo
		Label lTemplateCombo = toolkit.createLabel(body,
				messages.getString("IDVPTLabel"));
		lTemplateCombo
				.setLayoutData(new GridData(SWT.RIGHT,
						SWT.CENTER, false, false, 1, 1));
		templateViewer = new ComboViewer(body, SWT.READ_ONLY | SWT.BORDER | SWT.FLAT);
		templateViewer.getControl().setLayoutData(
				new GridData(SWT.FILL, SWT.NONE, true, false, 5, 1));
		templateViewer.setContentProvider(ArrayContentProvider.getInstance());
		// A process type entry (a String) shows up to two template names, e.g. "Order    (A, B)"
		// for templates A, B and C. A template reference shows its process type, or nothing,
		// followed by its name in parentheses.
		templateViewer.setLabelProvider(new LabelProvider()
		{
			@Override
			public String getText(Object element)
			{
				String ret;
				if (element instanceof String)
				{
					StringBuilder sb = new StringBuilder();
					sb.append(element);
					sb.append("    (");
					// Relies on every String in the combo input being a key of availTempls;
					// setTemplates assigns the map before setting the input.
					Collection<TemplateReference> value = availTempls.get(element);
					int i = 0;
					for (TemplateReference tr : value)
					{
						if (i > 0)
							sb.append(", ");
						sb.append(tr.getName());
						// The pre-increment counts the names already appended, and the loop stops
						// after the second one.
						if (2 <= ++i)
							break;
					}
					sb.append(")");
					ret = sb.toString();
				}
				else
					if (element instanceof TemplateReference)
					{
						TemplateReference tr = (TemplateReference) element;
						StringBuilder sb = new StringBuilder();
						sb.append(Optional.ofNullable(tr.getProcessType()).orElse(""));
						sb.append("    (");
						sb.append(tr.getName());
						sb.append(")");
						ret = sb.toString();
					}
					else
						ret = super.getText(element);
				return ret;
			}
		});
		// Derives the saved-query key from the selection, discards the old table, applies the
		// saved query for the new key and reloads the data elements. An empty selection resets
		// every filter instead.
		templateViewer.addSelectionChangedListener(new ISelectionChangedListener()
		{
			@Override
			public void selectionChanged(SelectionChangedEvent event)
			{
				IStructuredSelection selection = (IStructuredSelection) event.getSelection();
				if (!selection.isEmpty())
				{
					StringBuilder sb = new StringBuilder();
					TemplateReference templateReference;
					Object selElement = selection.getFirstElement();
					if (selElement instanceof String)
					{
						// For a process type, the group's first template stands for the whole
						// type, and its process type forms a key such as "PT:" plus the type.
						templateReference = availTempls.get(selElement).iterator().next();
						sb.append(CONF_PROCESS_TYPE_PREFIX).append(
								templateReference.getProcessType());
					}
					else
					{
						templateReference = (TemplateReference) selection
								.getFirstElement();
						// A single template is keyed by its ID after "TR:".
						sb.append(CONF_TEMPLATE_REFERENCE_PREFIX).append(
								templateReference.getID());
					}
					setContentDescription("");
					// Must come before applySavedQueryToInstFilter: disposing saves the old
					// table's widths and sort under the previous confKey. The other order would
					// file them under the new key.
					disposeIdvListComponent();
					SavedConfig sc = applySavedQueryToInstFilter(sb.toString());
					// Runs after the saved query is applied, because the selected data elements
					// are restored here from that query, not in applySavedQueryToInstFilter.
					updateDataElementComposite(templateReference, sc);
				}
				else
					applySavedQueryToInstFilter(null);
			}
		});
		// DataElement Filter
		Label lDataElements = toolkit.createLabel(body,
				messages.getString("IDVDELabel"));
		lDataElements
				.setLayoutData(new GridData(SWT.RIGHT,
						SWT.CENTER, false, false, 1, 1));
		deComponent = new IdvFilterUICompononent<>(body, false, this::convertDesToFilter);
		deComponent.getControl().setLayoutData(
				new GridData(SWT.FILL, SWT.NONE, true, false, 5, 1));
		// Opens the selection dialogue only once data elements have been loaded for a template.
		deComponent.addTextMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseDown(MouseEvent e)
			{
				if (deComponent.getData() != null)
					assignDataElements(parent);
			}
		});
		deComponent.addCancelSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// The cancel control moves every selected data element back to the available set.
				reassignDataElements();
			}
		});
		// Instance Name Filter
		Label lInstName = toolkit.createLabel(body,
				messages.getString("IDVInstanceNameFilter"));
		lInstName
				.setLayoutData(new GridData(SWT.RIGHT,
						SWT.CENTER, false, false, 1, 1));
		// The name filter shows its stored string as is, or an empty text for null.
		instNameComponent = new IdvFilterUICompononent<>(body, true,
				d -> Optional.ofNullable(d).orElse(""));
		instNameComponent.getControl().setLayoutData(
				new GridData(SWT.FILL, SWT.NONE, true, false, 5, 1));
		// Commits the typed text as filter data when focus leaves (null when empty) and stores the
		// query, so the name survives a switch of templates.
		instNameComponent.addTextFocusListener(new FocusAdapter()
		{
			@Override
			public void focusLost(FocusEvent e)
			{
				if (instNameComponent.isEmpty())
					instNameComponent.setData(null);
				else
					instNameComponent.setData(instNameComponent.getFilterText());
				saveConfigToQuery();
			}
		});
		// Performs the same commit and save as on focus loss, for the cancel control.
		instNameComponent.addCancelSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				if (instNameComponent.isEmpty())
					instNameComponent.setData(null);
				else
					instNameComponent.setData(instNameComponent.getFilterText());
				saveConfigToQuery();
			}
		});
		instNameComponent.setData(null);
		// Date Interval Filter
		Label label = toolkit.createLabel(body, messages.getString("IDVStartetdLbl"));
		label.setLayoutData(new GridData(SWT.RIGHT,
				SWT.CENTER, false, false, 1, 1));
		// Shows the chosen creation interval as two dd/MM/yyyy dates joined by " - ", through
		// convertDatesToFilter.
		createIntComponent = new IdvFilterUICompononent<>(body, false,
				this::convertDatesToFilter);
		createIntComponent.getControl().setLayoutData(GridDataFactory.fillDefaults()
				.align(SWT.FILL, SWT.CENTER).minSize(100, SWT.DEFAULT).grab(true, false).create());
		// Clicking the text opens the date dialogue, and an accepted choice also discards the
		// current result table.
		createIntComponent.addTextMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseDown(MouseEvent e)
			{
				getDateInterval(parent,
						messages.getString("DTDStartDateTitle"),
						createIntComponent);
			}
		});
		Label labelEndInterval = toolkit.createLabel(body,
				messages.getString("IDVFinishedLabel"));
		labelEndInterval.setLayoutData(new GridData(SWT.RIGHT,
				SWT.CENTER, false, false, 1, 1));
		termIntComponent = new IdvFilterUICompononent<>(body, false,
				this::convertDatesToFilter);
		termIntComponent.getControl().setLayoutData(GridDataFactory.fillDefaults()
				.align(SWT.FILL, SWT.CENTER).minSize(100, SWT.DEFAULT).grab(true, false).create());
		termIntComponent.addTextMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseDown(MouseEvent e)
			{
				getDateInterval(parent,
						messages.getString("DTDFinishDateTitle"),
						termIntComponent);
			}
		});
		// Search button
		label = toolkit.createLabel(body, "");
		// Spacer labels fill the two cells left in the date row, a whole blank row, and the first
		// cell of the button row, so that the button lines up under the filter controls.
		label.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false, 2, 1));
		label = toolkit.createLabel(body, "");
		label.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false, 6, 1));
		toolkit.createLabel(body, "");
		searchButton = toolkit.createButton(body, messages.getString("IDVSearch"), SWT.PUSH);
		GridData button2LayoutData = new GridData(SWT.LEFT, SWT.NONE, false, false, 5, 1);
		searchButton.setLayoutData(button2LayoutData);
		// Stays disabled until convertDesToFilter sees at least one selected data element.
		searchButton.setEnabled(false);
		searchButton.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// Stores the current filters under confKey before the job runs; the job then
				// persists all queries through startInstRetrieval.
				saveConfigToQuery();
				submitSearch();
			}
		});
		msgLabel = toolkit.createLabel(body, "");
		msgLabel.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false, 6, 1));
		// Starts loading templates; the combo stays empty until the job calls setTemplates.
		updateTemplateReferenceCombo();
	}

	@Override
	protected void setPartName(String partName)
	{
		super.setPartName(partName);
		// Requires the form; createPartControl creates it before its own call here.
		form.setText(partName);
	}

	@Override
	public void setFocus()
	{
		templateViewer.getControl().setFocus();
	}

	private void hookUpWithWorkbench()
	{
		IToolBarManager toolBarManager = form.getToolBarManager();
		eExportAction.setEnabled(false);
		toolBarManager.add(eExportAction);
		toolBarManager.add(refreshAction);
		form.updateToolBar();
	}

	/**
	 * Replaces any existing table with a new one that has standard columns plus one column per
	 * selected data element. Its row filter keeps rows where any value's display string contains
	 * the search text, ignoring case. Saved widths are applied per column in registerColumn, and
	 * setExecPathsData applies the sort afterwards.
	 */
	protected void createIdvListComponent(Composite parent)
	{
		// Disposing first also saves the current widths and sort order into the query.
		disposeIdvListComponent();
		FilterProvider filterProvider = new FilterProvider()
		{
			@Override
			public ViewerFilter getFilter(String searchString, String searchKey)
			{
				return new ViewerFilter()
				{
					@Override
					public boolean select(Viewer viewer, Object parentElement, Object element)
					{
						boolean ret = false;
						// A row is kept only when the search string is non-null and some value
						// matches it. Lower-casing with a fixed English locale keeps the match
						// independent of the user's locale.
						if (element instanceof InstanceDataValues && searchString != null)
						{
							String lowerSearch = searchString.toLowerCase(Locale.ENGLISH);
							InstanceDataValues idv = (InstanceDataValues) element;
							for (Map.Entry<List<Integer>, Map<Integer, Pair<ProcessConstants.AdeptDataType, Serializable>>>
									pathValues : idv.getValues().entrySet())
							{
								List<Integer> path = pathValues.getKey();
								for (Map.Entry<Integer, Pair<ProcessConstants.AdeptDataType, Serializable>>
										idValues : pathValues.getValue().entrySet())
								{
									// Goes through the display cache, so filtering reuses strings
									// already converted for the columns.
									String value = getStringValueForDe(path, idValues.getKey(),
											idv, idValues.getValue().getSecond());
									if (value != null)
									{
										value = value.toLowerCase(Locale.ENGLISH);
										if (value.contains(lowerSearch))
										{
											ret = true;
											// The break leaves only the inner loop; the outer loop
											// still runs, but ret stays true.
											break;
										}
									}
								}
							}
						}
						return ret;
					}
				};
			}
		};
		idvListComponent = new FilteredListUIComponent(parent,
				SWT.FULL_SELECTION | SWT.BORDER, filterProvider)
		{
			@Override
			protected void fillContextMenu(MenuManager contMenuMan)
			{
				// The context menu adds saving to a file. The action reads raw values and data
				// element names per column key through this view.
				contMenuMan.add(new SaveDataToFileAction(idvListComponent,
						InstanceDataView.this.getSite().getShell(),
						InstanceDataView.this::getValueForCol, InstanceDataView.this::getNameForCol));
				super.fillContextMenu(contMenuMan);
			}
		};
		// The creation time is a millisecond timestamp and is formatted in the JVM's default time
		// zone.
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// add some standard columns
		registerColumn(COL_ID, "ID", SWT.NONE, idv -> ((InstanceDataValues) idv).getRootInstance().getID().toString());
		registerColumn(COL_NAME, "Name", SWT.NONE, idv -> ((InstanceDataValues) idv).getRootInstance().getName());
		// Unlike the other standard columns, this one tolerates a null row and gives an empty
		// string when the row or its version is null.
		registerColumn(COL_VERSION, "Version", SWT.NONE, idv -> Optional.ofNullable((InstanceDataValues) idv)
				.map(i -> i.getRootInstance().getTemplate().getVersion())
				.orElse(""));
		registerColumn(COL_CREATION_TIME, "Creationtime", SWT.NONE,
				idv -> dateFormat.format(new Date(((InstanceDataValues) idv).getRootInstance().getCreationTime())));
		// add columns for DataElements
		Optional<Collection<TemplTreeDataElement>> ttde = Optional
				.ofNullable(deComponent.getData())
				.map(p -> p.getSecond());
		// Data columns are added only once data elements are loaded, and only for the selected
		// ones.
		ttde.ifPresent(this::addDeColumns);
		idvListComponent.initColumns(null, new String[] { COL_ID, COL_VERSION, COL_STATE, COL_CREATION_TIME }, COL_NAME, true);
		Locale locale = as.getActiveAgent().getLocale();
		// Columns without their own comparator sort by label text with the user's locale.
		idvListComponent.setDefaultColumnComparator(new LabelColumnComparator(locale));
		columnControl = (Table) idvListComponent.getColumnControl();
		columnControl.setLinesVisible(false);
		columnControl.setHeaderVisible(true);
		idvListComponent.getControl().setLayoutData(
				new GridData(SWT.FILL, SWT.FILL, true, true, 6, 1));
	}

	/**
	 * Adds one column per data element in template-hierarchy order. When a column key is already
	 * registered, the element is skipped, so for duplicate keys the first element wins. Each
	 * column gets its label through the display cache.
	 */
	protected void addDeColumns(Collection<TemplTreeDataElement> selDes)
	{
		List<TemplTreeDataElement> sorted = new ArrayList<>(selDes);
		Collections.sort(sorted, new TemplTreeDataElement.TemplHierarchyPathComparator());
		for (TemplTreeDataElement de : sorted)
		{
			Pair<String, String> col = getColumnNames(de.getId(), de.getName(), de.getTemplHierPath());
			String colKey = col.getFirst();
			if (!idvListComponent.isColumnRegistered(colKey))
			{
				registerColumn(colKey, col.getSecond(), SWT.LEFT,
						idv -> getStringValueForCol(colKey, (InstanceDataValues) idv));
				dataElements.put(colKey, de);
			}
		}
	}

	/**
	 * Returns the data element's name for a data column, or an empty string for standard columns
	 * and unknown keys.
	 */
	protected String getNameForCol(String colKey)
	{
		return Optional.ofNullable(getTemplTreeDataElementForCol(colKey)).map(d -> d.getName()).orElse("");
	}

	protected TemplTreeDataElement getTemplTreeDataElementForCol(String colKey)
	{
		// Returns null for a null key and for standard columns, which have no data element.
		return Optional.ofNullable(colKey).map(dataElements::get).orElse(null);
	}

	/**
	 * Returns the raw value of a data column for one row, or null for standard columns, unknown
	 * keys or a null row. The editing support and the save-to-file action read values this way.
	 */
	protected Serializable getValueForCol(String colKey, InstanceDataValues idv)
	{
		Serializable ret = null;
		TemplTreeDataElement ttde = dataElements.get(colKey);
		if (idv != null && ttde != null)
			ret = idv.getValue(ttde);
		return ret;
	}

	protected String getStringValueForCol(String colKey, InstanceDataValues idv)
	{
		// Expects a registered data column key, since the next overload reads the data element's
		// path and id.
		return getStringValueForDe(getTemplTreeDataElementForCol(colKey), idv);
	}
	
	protected String getStringValueForDe(TemplTreeDataElement ttde, InstanceDataValues idv)
	{
		// The value is wrapped in a supplier, so it is only read when the cache misses.
		return getStringValueForDe(ttde.getTemplHierPath(), ttde.getId(), idv, () -> idv.getValue(ttde));
	}
	
	protected String getStringValueForDe(List<Integer> hierPath, int deId, InstanceDataValues idv, Serializable value)
	{
		// Serves the row filter, which already holds the value from iterating the instance's
		// values.
		return getStringValueForDe(hierPath, deId, idv, () -> value);
	}
	
	/**
	 * Looks up the display string by row and by (hierarchy path, data element id). On a miss it
	 * converts the supplied value, capped at the maximum display length, and caches it. With a
	 * null row the lookup never finds a cached entry, so the value is converted on every call.
	 */
	private String getStringValueForDe(List<Integer> hierPath, int deId, InstanceDataValues idv,
			Supplier<Serializable> value)
	{
		String ret = notSet;
		Pair<List<Integer>, Integer> cacheKey = new Pair<>(hierPath, deId);
		Optional<String> cached = Optional.ofNullable(idv)
				.map(displayCache::get)
				.map(m -> m.get(cacheKey));
		if (!cached.isPresent())
		{
			ret = DataManagerTools.toDisplayString(value.get(),
					DataManagerTools.MAX_DISPLAYSTRING_LENGTH, logger);
			displayCache.computeIfAbsent(idv, k -> new HashMap<>())
					.put(cacheKey, ret);
		}
		else
			ret = cached.get();
		return ret;
	}

	/**
	 * Registers a column whose width is fixed to the saved width for its key, or to DEF_COL_WIDTH.
	 * Cells holding a UDTValue open a UDT cell editor, but setValue does nothing with the edited
	 * value.
	 */
	private void registerColumn(String colKey, String title, int style,
			final Function<Object, String> labelProvider)
	{
		int prefColWidth = DEF_COL_WIDTH;
		// A saved width is used only when it is zero or more; a saved -1, for example, falls back
		// to 150.
		if (columnWidths != null && columnWidths.containsKey(colKey))
		{
			if (columnWidths.get(colKey) >= 0)
				prefColWidth = columnWidths.get(colKey);
		}
		idvListComponent.registerColumn(colKey, title, style,
				new ColumnData(prefColWidth, prefColWidth, prefColWidth),
				new ColumnLabelProvider()
				{
					@Override
					public String getText(Object element)
					{
						return labelProvider.apply(element);
					}
				}, null, new EditingSupport(idvListComponent.getColumnViewer())
				{

					@Override
					protected boolean canEdit(Object element)
					{
						// Only user-defined type values get an editor, so every other cell is
						// read-only.
						Serializable value = getValueForCol(colKey, (InstanceDataValues) element);
						return value instanceof UDTValue;
					}

					@Override
					protected CellEditor getCellEditor(Object element)
					{
						Serializable value = getValueForCol(colKey, (InstanceDataValues) element);
						if (value instanceof UDTValue)
						{
							UDTValue uv = (UDTValue) value;
							return new UdtValueCellEditor((Composite) getViewer().getControl(),
									uv.getUserDefinedType(),
									true,
									logger);
						}
						return null;
					}

					@Override
					protected Object getValue(Object element)
					{
						Serializable value = getValueForCol(colKey, (InstanceDataValues) element);
						if (value instanceof UDTValue)
						{
							UDTValue uv = (UDTValue) value;
							return uv;
						}
						// Non-UDT cells return their label text, though canEdit already keeps them
						// from being edited.
						return labelProvider.apply(element);
					}

					@Override
					protected void setValue(Object element, Object value)
					{
						// TODO do we really want this? Updates the data in the
						// repository?
					}

				});
	}

	/**
	 * Saves the table's layout and the filters into the query, then drops the data element map and
	 * display cache that belong to the disposed table. The message label is cleared even when
	 * there is no table.
	 */
	protected void disposeIdvListComponent()
	{
		if (idvListComponent != null)
		{
			// Must come before dispose, because saveConfigToQuery reads widths and sort order from
			// the live table.
			saveConfigToQuery();
			idvListComponent.dispose();
			idvListComponent = null;
			dataElements.clear();
			displayCache.clear();
			eExportAction.setEnabled(false);
		}
		msgLabel.setText("");
	}
	
	/**
	 * A click while the job is waiting or running, or a rejected date warning, schedules nothing.
	 */
	void submitSearch()
	{
		if (isDateFilterOk() && retrieveInstanceValues.getState() == Job.NONE)
			getProgressService().schedule(retrieveInstanceValues, 0, true);
	}

	/**
	 * Only when both date filters are set, it compares the start of the finish interval with the
	 * start of the creation interval; a missing start counts as 0. When the finish interval starts
	 * earlier, a warning appears, and the search continues only if the user presses OK.
	 */
	boolean isDateFilterOk()
	{
		boolean ret = true;
		if (!createIntComponent.isEmpty() && !termIntComponent.isEmpty())
		{
			long startFromDate = Optional.ofNullable(createIntComponent.getData())
					.map(p -> p.getFirst())
					.map(c -> c.getTimeInMillis())
					.orElse(0L);
			long startEndDate = Optional.ofNullable(termIntComponent.getData())
					.map(p -> p.getFirst())
					.map(c -> c.getTimeInMillis())
					.orElse(0L);
			if (startEndDate < startFromDate)
			{
				MessageBox messageDialog = new MessageBox(getSite().getShell(),
						SWT.ICON_WARNING | SWT.OK | SWT.CANCEL);
				messageDialog.setText(messages.getString("IDVFilterWarning"));
				messageDialog.setText("Filter Problem");
				messageDialog.setMessage(messages.getString("IDVStartDateWarningMsg"));
				if (SWT.OK != messageDialog.open())
				{
					ret = false;
				}
			}
		}
		return ret;
	}

	public void refreshTemplateReferenceCombo()
	{
		Object selDes = Optional.ofNullable(deComponent.getData())
				.map(p -> p.getSecond())
				.filter(m -> !m.isEmpty())
				.orElse(null);
		// Whether to search again is decided before reloading: only when a table is shown and at
		// least one data element is selected.
		Boolean refreshResultList = idvListComponent != null && selDes != null;
		updateTemplateReferenceCombo();
		if (refreshResultList)
			submitSearch();
	}

	/**
	 * Builds two optional filters for the retrieval job. The instance filter ANDs a LIKE name
	 * match with inclusive creation time bounds. The status filter ANDs a finished, softly aborted
	 * or aborted status with inclusive status date bounds. Each filter is null when none of its
	 * parts apply.
	 */
	protected Pair<Filter, Filter> getInstanceFilters()
	{
		FilterFactory ff = as.getFilterFactory();
		AttributeFactory af = ff.createAttributeFactory(Instance.class);
		Attribute name = af.selectAttribute("getName");
		Attribute startDate = af.selectAttribute("getCreationTime");
		// InstanceFilter
		List<Filter> filters = new ArrayList<>(3);
		if (!instNameComponent.isEmpty())
		{
			// The name is wrapped in wildcards, so "abc" becomes "*abc*" and matches any name
			// containing it.
			filters.add(ff.createComparisonFilter(name, ComparisonOperator.LIKE,
					new StringBuilder("*").append(instNameComponent.getData()).append("*").toString()));
		}
		if (!createIntComponent.isEmpty())
		{
			Optional<Pair<Calendar, Calendar>> opt = Optional.ofNullable(createIntComponent.getData());
			// A missing bound in the interval becomes 0 milliseconds.
			long dateLong = opt
					.map(p -> p.getFirst())
					.map(c -> c.getTimeInMillis())
					.orElse(0L);
			filters.add(ff.createComparisonFilter(startDate, ComparisonOperator.GREATEREQUAL,
					dateLong));
			dateLong = opt
					.map(p -> p.getSecond())
					.map(c -> c.getTimeInMillis())
					.orElse(0L);
			filters.add(ff.createComparisonFilter(startDate, ComparisonOperator.LESSEQUAL,
					dateLong));
		}
		Filter instFilter = null;
		if (filters.size() > 0)
		{
			instFilter = ff.createAndFilter(filters.toArray(new Filter[filters.size()]));
		}
		// InstanceStatusFilter
		af = ff.createAttributeFactory(InstanceStatus.class);
		Attribute execStatus = af.selectAttribute("getExecutionStatus");
		Attribute execStatusDate = af.selectAttribute("getExecutionStatusDate");
		// Clearing the list does not affect instFilter, because toArray already copied the filters
		// into an array.
		filters.clear();
		if (!termIntComponent.isEmpty())
		{
			// Termination counts as any of the three end states, combined with the status date
			// interval.
			filters.add(ff.createOrFilter(new Filter[] {
					ff.createComparisonFilter(execStatus, ComparisonOperator.EQUALS,
							ProcessConstants.InstanceExecutionStatus.IE_FINISHED),
					ff.createComparisonFilter(execStatus, ComparisonOperator.EQUALS,
							ProcessConstants.InstanceExecutionStatus.IE_SOFTLY_ABORTED),
					ff.createComparisonFilter(execStatus, ComparisonOperator.EQUALS,
							ProcessConstants.InstanceExecutionStatus.IE_ABORTED) }));
			Optional<Pair<Calendar, Calendar>> opt = Optional
					.ofNullable(termIntComponent.getData());
			long dateLong = opt
					.map(p -> p.getFirst())
					.map(c -> c.getTimeInMillis())
					.orElse(0L);
			filters.add(ff.createComparisonFilter(execStatusDate,
					ComparisonOperator.GREATEREQUAL, dateLong));
			dateLong = opt
					.map(p -> p.getSecond())
					.map(c -> c.getTimeInMillis())
					.orElse(0L);
			filters.add(ff.createComparisonFilter(execStatusDate, ComparisonOperator.LESSEQUAL,
					dateLong));
		}
		Filter statusFilter = null;
		if (filters.size() > 0)
		{
			statusFilter = ff.createAndFilter(filters.toArray(new Filter[filters.size()]));
		}
		return new Pair<>(instFilter, statusFilter);
	}

	/**
	 * Opens the date dialogue preset with the component's current interval, or none. On OK it
	 * stores the result and discards the result table, which no longer matches the filters.
	 */
	protected void getDateInterval(Composite parent, String title, IdvFilterUICompononent<Pair<Calendar, Calendar>> comp)
	{
		Pair<Calendar, Calendar> data = comp.getData();
		Calendar start = data != null ? data.getFirst() : null;
		Calendar end = data != null ? data.getSecond() : null;
		DateTimeDialogue diag = new DateTimeDialogue(parent.getShell(), start, end, title);
		if (diag.open() == Dialog.OK)
		{
			comp.setData(diag.getResultDate());
			disposeIdvListComponent();
		}
	}

	/**
	 * Loads the data elements of a whole process type, or of one template, without the instance
	 * name system element. It then splits them into available and selected according to the saved
	 * query. A saved query in the old triple format is matched by id, name and path, then
	 * converted in place to the current format.
	 */
	protected void updateDataElementComposite(TemplateReference templRef, SavedConfig sc)
	{
		SessionToken session = as.getSessionToken();
		InstanceExecutionMonitor iem = as.getExecutionManager()
				.getInstanceExecutionMonitor();
		Collection<TemplTreeDataElement> ttdes;
		if (StringTools.hasValue(templRef.getProcessType()))
		{
			// For a process type, the monitor also returns the root template IDs to query.
			Pair<Collection<UUID>, Collection<TemplTreeDataElement>> templTrees = iem
					.getTemplTreeDataElemsForProcType(session, templRef.getProcessType(),
							new UUID[] { SystemDataConstants.IDENTIFIER_ID_INSTANCE_NAME });
			rootTempls = templTrees.getFirst();
			ttdes = templTrees.getSecond();
		}
		else
		{
			ttdes = iem.getTemplTreeDataElemsForTemplate(session,
					templRef.getID(), new UUID[] { SystemDataConstants.IDENTIFIER_ID_INSTANCE_NAME });
			rootTempls = Collections.singleton(templRef.getID());
		}
		Locale locale = as.getActiveAgent().getLocale();
		Comparator<TemplTreeDataElement> tComp = new TemplTreeDataElement.NameAscendingComparator(
				locale);
		// Both sets are ordered by name in the user's locale, and elements that the comparator
		// ranks equal are kept only once.
		Collection<TemplTreeDataElement> availDes = new TreeSet<>(tComp);
		Collection<TemplTreeDataElement> selDes = new TreeSet<>(tComp);
		if (sc != null)
		{
			if (sc.selDes != null)
			{
				for (TemplTreeDataElement ttde : ttdes)
				{
					// In the current format, membership in the saved set decides, using the data
					// element's own equality.
					if (sc.selDes.contains(ttde))
						selDes.add(ttde);
					else
						availDes.add(ttde);
				}
			}
			else
			{
				Collection<SerialisableTriple<Integer, String, List<Integer>>> oldDes = sc.selectedDataElements;
				if (oldDes != null)
				{
					Iterator<TemplTreeDataElement> itAll = ttdes.iterator();
					// Each element is checked against the remaining old triples. A match moves it
					// to the selected set and removes both the element and the triple, so each
					// triple selects at most one element.
					outer: while (itAll.hasNext())
					{
						TemplTreeDataElement ttde = itAll.next();
						Iterator<SerialisableTriple<Integer, String, List<Integer>>> itOld = oldDes
								.iterator();
						while (itOld.hasNext())
						{
							Triple<Integer, String, List<Integer>> triple = itOld.next();
							if (ttde.getId() == triple.getFirst()
									&& ttde.getName().equals(triple.getSecond())
									&& ttde.getTemplHierPath().equals(triple.getThird()))
							{
								selDes.add(ttde);
								itAll.remove();
								itOld.remove();
								continue outer;
							}
						}
					}
					// converted to the current format
					sc.selectedDataElements = null;
					// The saved query is the object held in savedQueries, so this conversion
					// reaches the next save even when nothing matched.
					sc.selDes = new HashSet<>(selDes);
				}
				// Elements left in ttdes after the matching, or all of them when no old selection
				// exists, become available.
				availDes.addAll(ttdes);
			}
		}
		else
			availDes.addAll(ttdes);
		// Replaces the filter's data with the new (available, selected) pair.
		deComponent.setData(new Pair<>(availDes, selDes));
	}

	protected void updateTemplateReferenceCombo()
	{
		// Skips scheduling while the template job is already waiting or running.
		if (retrieveTemplates.getState() == Job.NONE)
			getProgressService().schedule(retrieveTemplates, 0, true);
	}

	protected IWorkbenchSiteProgressService getProgressService()
	{
		return getSite()
				.getService(IWorkbenchSiteProgressService.class);
	}

	/**
	 * Runs the runnable on the display thread and blocks until it finishes; the job callbacks
	 * touch widgets only through it.
	 */
	protected void syncExec(Runnable runnable)
	{
		getSite().getShell().getDisplay().syncExec(runnable);
	}

	/**
	 * Callback of the template job. It stores the grouped references and then replaces the combo
	 * input on the UI thread, keeping the previous selection when there was one.
	 */
	protected void setTemplates(List<Object> templList,
			Map<String, Collection<TemplateReference>> templs)
	{
		// Assigned before setInput, so the label provider can resolve the new String entries.
		availTempls = templs;
		syncExec(new Runnable()
		{
			@Override
			public void run()
			{
				ISelection sel = templateViewer.getSelection();
				templateViewer.setInput(templList);
				if (sel != null)
					templateViewer.setSelection(sel);
			}
		});
	}

	/**
	 * Called by the instance job. On the UI thread it shows a searching message and builds the
	 * filters; outside that block it writes all saved queries to the user configuration. The
	 * one-element array carries the filters out of the runnable.
	 */
	protected Pair<Filter, Filter> startInstRetrieval()
	{
		@SuppressWarnings("unchecked")
		Pair<Filter, Filter>[] ret = new Pair[1];
		syncExec(new Runnable()
		{
			@Override
			public void run()
			{
				setContentDescription(messages.getString("IDVSearching"));
				ret[0] = getInstanceFilters();
			}
		});
		writeSavedQueries();
		return ret[0];
	}

	protected Pair<Collection<UUID>, List<TemplTreeDataElement>> getSelectedDataElements()
	{
		// Requires loaded data elements and copies the selected collection into a list for the
		// job.
		return new Pair<>(rootTempls, new ArrayList<>(deComponent.getData().getSecond()));
	}

	/**
	 * Callback of the instance job. With results it rebuilds the table, applies the saved sort or
	 * falls back to name ascending when that column is gone, and enables export. With null it
	 * removes any table. The results are closed either when the table is disposed or right here.
	 */
	protected void setExecPathsData(Collection<InstanceDataValues> idvs, String msg)
	{
		boolean[] successful = new boolean[1];
		syncExec(new Runnable()
		{
			@Override
			public void run()
			{
				// Pushes the remembered widths onto the current table; disposing it in
				// createIdvListComponent then saves these same widths back.
				if (columnWidths != null && idvListComponent != null)
					for (String colKey : columnWidths.keySet())
						idvListComponent.setColumnWidth(colKey, columnWidths.get(colKey));
				if (idvs != null)
				{
					createIdvListComponent(form.getBody());
					// apply information from the restored query
					if (sortColumn != null)
					{
						if (idvListComponent.isColumnRegistered(sortColumn))
							idvListComponent.setSortColumn(sortColumn, sortAscending);
						else
							idvListComponent.setSortColumn(COL_NAME, true);
					}
					// Ties the closing of the results to the table's disposal, so they stay open
					// as long as the table shows them.
					idvListComponent.getControl().addDisposeListener((DisposeListener & Serializable) e -> IoTools.closeLogged(logger, idvs));
					idvListComponent.setInput(idvs);
					// Records that the table now owns the results.
					successful[0] = true;
					msgLabel.setText(msg);
					eExportAction.setEnabled(true);
				}
				else
					if (idvListComponent != null)
					{
						idvListComponent.dispose();
						idvListComponent = null;
						dataElements.clear();
						displayCache.clear();
					}
				msgLabel.setText(msg);
				form.layout();
				setContentDescription("");
			}
		});
		// Results that never reached a table are closed here so they are not left open.
		if (!successful[0] && idvs != null)
		{
			IoTools.closeLogged(logger, idvs);
		}
	}

	/**
	 * Feeds the export action the rows in the table's current order and the data elements of the
	 * data columns in display column order; standard columns are left out.
	 */
	protected Pair<Collection<InstanceDataValues>, Collection<TemplTreeDataElement>> getDataAndColumns()
	{
		Collection<InstanceDataValues> idvs = ArrayTools.transformToList(columnControl.getItems(),
				i -> (InstanceDataValues) i.getData());
		String[] colKeys = idvListComponent.getColumnOrder();
		Collection<TemplTreeDataElement> dataElems = new ArrayList<>(colKeys.length);
		for (String key : colKeys)
		{
			TemplTreeDataElement ttde = dataElements.get(key);
			if (ttde != null)
				dataElems.add(ttde);
		}
		return new Pair<>(idvs, dataElems);
	}

	protected void assignDataElements(Composite parent)
	{
		Pair<Collection<TemplTreeDataElement>, Collection<TemplTreeDataElement>> pair = deComponent
				.getData();
		DataElementSelectionDialogue dialogue = new DataElementSelectionDialogue(
				parent.getShell(), pair.getFirst(), pair.getSecond());
		if (dialogue.open() == Dialog.OK)
		{
			// Sets the same pair object again, relying on the dialogue to have changed its two
			// collections in place.
			deComponent.setData(pair);
			saveConfigToQuery();
		}
	}

	protected void reassignDataElements()
	{
		Pair<Collection<TemplTreeDataElement>, Collection<TemplTreeDataElement>> pair = deComponent
				.getData();
		// For available {A} and selected {B, C} this yields available {A, B, C} and an empty
		// selection, after which the old results are discarded.
		pair.getFirst().addAll(pair.getSecond());
		pair.getSecond().clear();
		deComponent.setData(pair);
		disposeIdvListComponent();
	}

	/**
	 * Converts dates to a readable text for the data element component.
	 * 
	 * @param calData
	 *            A pair of calendar instances which may be empty.
	 * @return The formatted string resulting in the input value.
	 */
	protected String convertDatesToFilter(Pair<Calendar, Calendar> calData)
	{
		String ret;
		String pattern = "dd/MM/yyyy";
		DateFormat df = new SimpleDateFormat(pattern);
		String from = Optional.ofNullable(calData.getFirst())
				.map(c -> c.getTime()).map(df::format).orElse("");
		String to = Optional.ofNullable(calData.getSecond())
				.map(c -> c.getTime()).map(df::format).orElse("");
		// With only a start date the text is that date followed by " - " and nothing after it;
		// with neither date it is empty. calData itself must not be null.
		if (!StringTools.hasValue(from) && !StringTools.hasValue(to))
			ret = "";
		else
			ret = String.format("%s - %s", from, to);
		return ret;
	}

	/**
	 * Converts the selected data elements to a readable text for the data
	 * elements component.
	 * 
	 * @param deData
	 *            A pair of which only the second object is converted to a
	 *            string.
	 * @return The formatted string resulting in the input value.
	 */
	protected String convertDesToFilter(
			Pair<Collection<TemplTreeDataElement>, Collection<TemplTreeDataElement>> deData)
	{
		String ret;
		if (!deData.getSecond().isEmpty())
		{
			StringBuilder sb = new StringBuilder();
			for (TemplTreeDataElement sel : deData.getSecond())
			{
				// Once the text reaches 100 characters, "..." is appended before the next name and
				// the loop stops.
				if (100 <= sb.length())
				{
					sb.append("...");
					break;
				}
				// A name that already occurs anywhere in the text is skipped, so "Amount" after
				// "TotalAmount" is not added.
				if (!sb.toString().contains(sel.getName()))
				{
					if (sb.length() > 0)
						sb.append(", ");
					sb.append(sel.getName());
				}
			}
			ret = sb.toString();
			searchButton.setEnabled(true);
		}
		else
		{
			ret = "";
			searchButton.setEnabled(false);
		}
		return ret;
	}

	/**
	 * Stores the sort order and the column widths for the idv list and saves 
	 * the {@link #deComponent} data to {@link #savedQueries} for the key 
	 * {@link #confKey}.
	 * 
	 * @return The newly stored query.
	 */
	protected SavedConfig saveConfigToQuery()
	{
		if (idvListComponent != null)
			syncExec(new Runnable()
			{
				@Override
				public void run()
				{
					for (String key : idvListComponent.getColumnOrder())
					{
						columnWidths.put(key, idvListComponent.getColumnWidth(key));
					}
					// The stored sort is replaced only when the table has a sort column, so a
					// restored sort survives a table that was never sorted.
					if (idvListComponent.getSortColumn() != null)
					{
						sortColumn = idvListComponent.getSortColumn();
						sortAscending = idvListComponent.getSortAscending();
					}
				}
			});
		SavedConfig ret = new SavedConfig(
				Optional.ofNullable(deComponent.getData())
						.map(p -> p.getSecond())
						.orElse(null),
				sortColumn, sortAscending, instNameComponent.getData(),
				createIntComponent.getData(), termIntComponent.getData(), columnWidths);
		// Without a table, the sort and widths last restored from a query are stored again
		// unchanged.
		savedQueries.put(confKey, ret);
		return ret;
	}
	
	/**
	 * Applies the saved config for the current template reference to the 
	 * fields. If no {@code key} is available or nothing is saved for {@code key}
	 * any data will be reset.
	 * 
	 * @param key The key for the current configuration.
	 * 
	 * @return The found configuration if any, otherwise {@code null}.
	 */
	protected SavedConfig applySavedQueryToInstFilter(String key)
	{
		confKey = key;
		SavedConfig ret = null;
		if (key != null)
		{
			ret = savedQueries.get(key);
		}
		if (ret != null)
		{
			Locale locale = as.getActiveAgent().getLocale();
			// The data element selection is not set here; updateDataElementComposite restores it
			// from this same config.
			instNameComponent.setData(ret.instName);
			createIntComponent.setData(ret.getCreateDateInterval(locale));
			termIntComponent.setData(ret.getTerminationDateInterval(locale));
			sortColumn = ret.sortColumn;
			sortAscending = ret.sortAscending;
			// The widths are copied, so later changes reach the saved query only through the next
			// saveConfigToQuery.
			columnWidths = ret.columnWidths != null ? new HashMap<>(ret.columnWidths) : new HashMap<>();
		}
		else
		{
			// Without a saved query, every filter is reset and the sort becomes ascending with no
			// column.
			deComponent.setData(null);
			instNameComponent.setData(null);
			createIntComponent.setData(null);
			termIntComponent.setData(null);
			sortColumn = null;
			sortAscending = true;
			columnWidths = new HashMap<>();
		}
		return ret;
	}

	/**
	 * Reads all queries which have been saved for the logged in user.
	 * Returns them as "key to query" map.
	 * 
	 * @return The queries which have been save per user.
	 */
	protected Map<String, SavedConfig> readSavedQueries()
	{
		SessionToken session = as.getSessionToken();
		QualifiedAgent qa = as.getActiveAgent().getQualifiedAgent();
		// Passing null as the current queries returns only the stored ones.
		return readAndMergeQueries(session, qa, null).getFirst();
	}

	/**
	 * Saves the queries for the current user as UDTs and adds the stored
	 * queries which are not known yet.
	 * 
	 * @return The updated queries.
	 */
	protected Map<String, SavedConfig> writeSavedQueries()
	{
		SessionToken[] session = new SessionToken[1];
		CommonModelFactory[] cmf = new CommonModelFactory[1];
		QualifiedAgent[] qa = new QualifiedAgent[1];
		// Service values are read inside syncExec and carried out through one-element arrays,
		// because this runs outside the UI block of startInstRetrieval.
		syncExec(() -> {
			session[0] = as.getSessionToken();
			cmf[0] = as.getProcessModelFactory();
			qa[0] = as.getActiveAgent().getQualifiedAgent();
		});
		// The stored configuration serves as the base of the changeable copy, so entries that are
		// not queries are written back unchanged.
		Configuration conf = readAndMergeQueries(session[0], qa[0], savedQueries).getSecond();
		ChangeableConfiguration cConf = cmf[0].createChangeableConfiguration(conf);
		for (Map.Entry<String, SavedConfig> entry : savedQueries.entrySet())
		{
			try
			{
				// A query that fails to serialise is skipped with a warning, and the others are
				// still written.
				cConf.setUDT(entry.getKey(), entry.getValue().toBytes());
			}
			catch (IOException e1)
			{
				String msg = "Problems saving the query for '%s'. This query will not be saved.";
				msg = String.format(msg, entry.getKey());
				logger.warning(msg);
			}
		}
		// Writes the whole configuration for the agent and org position under this view's ID.
		guc.setConfiguration(session[0], ID, qa[0].getAgentID(), qa[0].getOrgPositionID(),
				cConf);
		for (String key : cConf.getAllEntries())
		{
			if (key.startsWith(CONF_PROCESS_TYPE_PREFIX)
					|| key.startsWith(CONF_TEMPLATE_REFERENCE_PREFIX)
					&& !savedQueries.containsKey(key))
			{
				try
				{
					savedQueries.put(key, SavedConfig.fromBytes(cConf.getUDT(key)));
				}
				catch (IOException e1)
				{
					String msg = "Problems retrieving the query for '%s'. This query will not be used.";
					msg = String.format(msg, key);
					logger.warning(msg);
				}
			}
		}
		return savedQueries;
	}
	
	/**
	 * Gets the stored configurations from the {@link #guc} and merges it with 
	 * {@code currQueries}. Stored queries with the same key are overwritten
	 * by {@code currQueries} in the resulting queries map.
	 * 
	 * @param session The current session token.
	 * @param qa The qualified agent.
	 * @param currQueries The current query configurations.
	 * @return The merged queries and the stored configuration.
	 */
	private Pair<Map<String, SavedConfig>, Configuration> readAndMergeQueries(SessionToken session,
			QualifiedAgent qa, Map<String, SavedConfig> currQueries)
	{
		
		if (currQueries == null)
			currQueries = Collections.emptyMap();
		Configuration conf = guc.getConfiguration(session, ID,
				qa.getAgentID(), qa.getOrgPositionID());
		Map<String, SavedConfig> queries;
		if (conf != null)
		{
			queries = new HashMap<>(conf.getAllEntries().size());
			for (String key : conf.getAllEntries())
			{
				// Only keys with the process-type or template prefix count as queries; other
				// entries are ignored, and keys already in currQueries are not read.
				if ((key.startsWith(CONF_PROCESS_TYPE_PREFIX)
					|| key.startsWith(CONF_TEMPLATE_REFERENCE_PREFIX))
					&& !currQueries.containsKey(key))
				{
					try
					{
						// An entry that cannot be deserialised is skipped with a warning. Without
						// any stored configuration the result holds only currQueries and the
						// returned configuration is null.
						queries.put(key, SavedConfig.fromBytes(conf.getUDT(key)));
					}
					catch (IOException e)
					{
						String msg = "Problems retrieving the query for '%s'. This query will not be used.";
						msg = String.format(msg, key);
						logger.warning(msg);
					}
				}
			}
		}
		else
			queries = new HashMap<>();
		// Put last so that current queries replace stored ones with the same key.
		queries.putAll(currQueries);
		return new Pair<>(queries, conf);
	}
	
	/**
	 * Builds the column title from the name and the bracketed path, and the key by putting the id
	 * and '#' in front of it. For id 7, name "Amount" and path [4] the title is "Amount [4]" and
	 * the key is "7#Amount [4]". The name is part of the key, so renaming an element gives a
	 * different column.
	 */
	public static Pair<String, String> getColumnNames(int deId, String deName,
			Collection<Integer> templHierPath)
	{
		StringBuilder ret = new StringBuilder();
		if (deName != null)
			ret.append(deName);
		ret.append(getNodePathAsString(templHierPath));
		String colName = ret.toString();
		ret.insert(0, DATA_COLUMN_INDICATOR).insert(0, deId);
		String colKey = ret.toString();
		return new Pair<>(colKey, colName);
	}

	public static String getNodePathAsString(Collection<Integer> nodePath)
	{
		StringBuilder ret = new StringBuilder();
		// TODO: Might be better not to show the root id.
		if (nodePath != null && !nodePath.isEmpty())
			ret.append(" [").append(StringTools.join(",", nodePath)).append(']');
		// Empty for a null or empty path; otherwise the ids in brackets after a leading space.
		return ret.toString();
	}
	
	/**
	 * Keys of the standard columns; data column keys put DATA_COLUMN_INDICATOR between the id and
	 * the title.
	 */
	protected static final String COL_CREATION_TIME = "creationTime";
	protected static final String COL_STATE = "state";
	protected static final String COL_ID = "id";
	protected static final String COL_NAME = "name";
	protected static final String COL_VERSION = "version";
	/**
	 * Width used when no saved width of zero or more exists for a column.
	 */
	protected static final int DEF_COL_WIDTH = 150;
	/**
	 * Separates the data element id from the title in a data column key.
	 */
	public static final char DATA_COLUMN_INDICATOR = '#';
	/**
	 * Saved-query key prefixes, followed by a process type or by a template ID.
	 */
	protected static final String CONF_PROCESS_TYPE_PREFIX = "PT:";
	protected static final String CONF_TEMPLATE_REFERENCE_PREFIX = "TR:";
	/**
	 * Localised UI texts for the active agent, set in the constructor.
	 */
	private final Messages messages;
	
}
