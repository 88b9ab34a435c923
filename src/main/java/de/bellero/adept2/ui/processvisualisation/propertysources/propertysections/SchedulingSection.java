/*
 * Edits the scheduling and escalation settings of one selected process node inside a tabbed
 * property sheet. createControls builds the widgets once; setInput takes the selected node edit
 * part and first commits any pending edits of the previous node; refresh decodes the node's
 * SchedulerData and MultiLevelEscalationHandling plugin data into the widgets and remembers which
 * parameters they referenced. Widget listeners only mark the section modified, while
 * commitChanges, reached through setInput or aboutToBeHidden, encodes the widgets back into plugin
 * data inside one change transaction. For templates it also adds or removes the system-read
 * parameters, data edges and system data flows that references need; for instances it only updates
 * plugin data.
 */
package de.bellero.adept2.ui.processvisualisation.propertysources.propertysections;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.changeoperations.AddNodeSystemParameter;
import de.bellero.adept2.core.changeoperations.AddSystemDataFlow;
import de.bellero.adept2.core.changeoperations.DeleteDataEdge;
import de.bellero.adept2.core.changeoperations.EndTransaction;
import de.bellero.adept2.core.changeoperations.InsertDataEdge;
import de.bellero.adept2.core.changeoperations.RemoveNodeSystemParameter;
import de.bellero.adept2.core.changeoperations.RemoveSystemDataFlow;
import de.bellero.adept2.core.changeoperations.StartTransaction;
import de.bellero.adept2.core.changeoperations.UpdatePluginDataContainer;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.defaultimplementation.DefaultPluginData;
import de.bellero.adept2.model.common.i18n.LocalisationFactory;
import de.bellero.adept2.model.common.paramref.ParameterRef;
import de.bellero.adept2.model.common.plugindata.EscalationData;
import de.bellero.adept2.model.common.plugindata.MultiLevelEscalationData;
import de.bellero.adept2.model.common.plugindata.SchedulerData;
import de.bellero.adept2.model.common.systemdata.SystemDataTools;
import de.bellero.adept2.model.common.viewer.ModelViewer;
import de.bellero.adept2.model.common.viewer.UnresolvedParameterReferenceException;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.CommonConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.WorklistConstants;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.systemdata.SystemDataProducer;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.model.processmodel.tools.ProcessModelTools;
import de.bellero.adept2.ui.images.SharedPlatformImages;
import de.bellero.adept2.ui.processvisualisation.Activator;
import de.bellero.adept2.ui.processvisualisation.parts.DataElementEditPart;
import de.bellero.adept2.ui.processvisualisation.parts.DefaultNodeEditPart;
import de.bellero.adept2.ui.processvisualisation.propertysources.propertysections.escalationcomposites.AbstractEscalationComposite;
import de.bellero.adept2.ui.processvisualisation.propertysources.propertysections.escalationcomposites.EscalationTools;
import de.bellero.adept2.ui.processvisualisation.propertysources.propertysections.scheduling.DataElementSelectionMessageDialogue;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.time.DateTimeFormat;

import java.lang.reflect.Method;
import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;
import org.eclipse.ui.views.properties.tabbed.AbstractPropertySection;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;

/**
 * Modifies the scheduling information.
 */
@SuppressWarnings("restriction")
public class SchedulingSection extends AbstractPropertySection
{

	/**
	 * Label of the extra last priority combo item; refresh and the combo listener append either
	 * "..." or ": " plus the chosen element's name to it.
	 */
	public static final String VALUE_FROM_DATA_ELEMENT ="Value from Data Element";
	/**
	 * Key under which priorityCombo keeps the chosen DataElement through setData; a null value
	 * means no element has been chosen for the last item.
	 */
	private static final String PRIORITY_COMBO_DATA_ELEMENT = "PriorityDataElement";

	public static final String ESCALATION_THRESHOLD = "Escalation after Activation in/at ...";
	public static final String ESCALATION_ACTION = "Escalation Action";
	protected final Logger logger = LoggerTools.getLogger(this);
	/**
	 * Filled by initEscalationActions; keys are escalation plugin IDs, and the values are shown in
	 * the action column and handed to EscalationLevelDialogue.
	 */
	protected Map<String, String> escalationActions = new HashMap<String, String>();

	/**
	 * Edit part of the node being edited; setInput replaces it only after the previous node's
	 * pending changes have been committed.
	 */
	DefaultNodeEditPart nodePart;
	/**
	 * When instance is non-null, commitChanges takes the instance path; otherwise template must be
	 * a ChangeableTemplate for changes to be written.
	 */
	Template template;
	Instance instance;

	/**
	 * Set by setModified on the first edit and cleared by unsetModified; isModified also asks the
	 * escalation composites for their own flags.
	 */
	volatile boolean isModified = false;
	boolean isToolTipShown = false;
	TableViewer escalationTableViewer;

	private Form form;
	private Section dueSection;
	Section escalationSection;
	private Button relativeButton;
	private RelativeTimeWidget relativeTimeWidget;
	private Button absoluteButton;
	private AbsoluteTimeWidget absoluteTimeWidget;

	private Spinner effortDaySpinner;

	private Spinner effortHourSpinner;

	private Spinner effortMinuteSpinner;

	private Spinner toleranceSpinner;

	Composite escalationAttributesContainer;

	/**
	 * Escalation level whose attribute composite is currently on top; its edits are copied back
	 * into it before another level is shown or a commit runs.
	 */
	MultiLevelEscalationData.LevelData actualLevelData = null;

	/**
	 * Attribute composites keyed by escalation plugin ID, all stacked inside
	 * escalationAttributesContainer; openAttributeComposite raises the one matching the selected
	 * level.
	 */
	private Map<String, AbstractEscalationComposite> attributeComposites;

	// data elements referenced by the escalation levels, by parameter name
	Map<String, DataElement> escalationTableDataElements = new HashMap<String, DataElement>();

	Combo priorityCombo;

	/**
	 * Working copy of the node's SchedulerData attributes, reloaded by refresh and written back
	 * whole as the SchedulerData plugin data on commit.
	 */
	private HashMap<String,String> schedulerDataAttributes;

	/**
	 * View over multiLevelEscAttrs; setting its level data changes the attribute map that is
	 * committed as MultiLevelEscalationHandling plugin data.
	 */
	private MultiLevelEscalationData multiLevelEscData;

	private Map<String, String> multiLevelEscAttrs;

	/**
	 * Rows of the escalation table; the LinkedHashSet keeps insertion order and ignores a level
	 * equal to one already present.
	 */
	protected final Collection<MultiLevelEscalationData.LevelData> escalationTableModel = new LinkedHashSet<MultiLevelEscalationData.LevelData>();

	// indicates the initial state before change operations have been executed
	private String oldPriorityParameterName;
	/**
	 * Parameter names found by refresh; commitChanges compares them with the newly chosen names to
	 * decide which connections to remove, and null means the node had no such reference.
	 */
	private String oldDueDateParameterName;
	private String oldDueDateRelativeParameterName;
	/**
	 * Names of parameters referenced by escalation thresholds at refresh time; each is removed on
	 * commit unless the node still references it elsewhere.
	 */
	private Set<String> oldLevelDataParameterNames;

	@Override
	public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage)
	{
		super.createControls(parent, aTabbedPropertySheetPage);
		TabbedPropertySheetWidgetFactory toolkit = getWidgetFactory();
		form = toolkit.createForm(parent);
		form.setText("Scheduler");
		toolkit.decorateFormHeading(form);
		Composite body = form.getBody();
		body.setFont(JFaceResources.getDefaultFont());
		TableWrapLayout layout = new TableWrapLayout();
		body.setLayout(layout);

		// Due Date section
		dueSection = toolkit.createSection(body, Section.TWISTIE | Section.EXPANDED | Section.TITLE_BAR | Section.DESCRIPTION);
		TableWrapData td = new TableWrapData(TableWrapData.FILL_GRAB);
		dueSection.setLayoutData(td);
		dueSection.setText("Due-Date and Effort");
		dueSection.setDescription("Specify the date or the relative time after completion of the predecessor "
				+ "activity on which the selected activity should be finished including the estimated effort "
				+ "it will require.");
		Composite dueClient = toolkit.createComposite(dueSection);
		// Two columns: the due-date group spans both, so the priority and effort groups sit side
		// by side beneath it.
		dueClient.setLayout(new GridLayout(2, false));
		createDueGroupControls(dueClient);
		createPriorityGroupControls(dueClient);
		createEffortGroupControls(dueClient);
		dueSection.setClient(dueClient);

		// Escalation section
		escalationSection = toolkit.createSection(body, Section.TWISTIE | Section.EXPANDED | Section.TITLE_BAR | Section.DESCRIPTION);
		td = new TableWrapData(TableWrapData.FILL_GRAB);
		escalationSection.setLayoutData(td);
		escalationSection.setText("Escalation");
		escalationSection.setDescription("Specify escalation levels and activities");
		// The escalation client has two columns: the table with its add and remove buttons on the
		// left, held at 350 pixels wide, and the stacked attribute composites on the right.
		Composite separator = toolkit.createComposite(escalationSection);
		separator.setLayout(new GridLayout(2, false));
		escalationSection.setClient(separator);
		Composite escalationMain = toolkit.createComposite(separator);
		escalationMain.setLayout(new GridLayout(2, false));
		GridData gridData = new GridData(GridData.VERTICAL_ALIGN_FILL|GridData.HORIZONTAL_ALIGN_FILL);
		gridData.widthHint = 350;
		gridData.minimumWidth = 350;
		escalationMain.setLayoutData(gridData);
		// escalationActions must be filled before createEscalationControls runs, because the add
		// dialogue and the table label provider both read it.
		initEscalationActions();
		createEscalationControls(escalationMain);
		escalationAttributesContainer = toolkit.createComposite(separator);
		gridData = new GridData(GridData.VERTICAL_ALIGN_FILL|GridData.HORIZONTAL_ALIGN_FILL|GridData.GRAB_HORIZONTAL);
		gridData.widthHint = 200;
		escalationAttributesContainer.setLayoutData(gridData);
		// A StackLayout shows at most one child at a time through topControl; refresh and the
		// remove button set topControl to null so that none is shown.
		StackLayout escalAttContLayout = new StackLayout();
		escalationAttributesContainer.setLayout(escalAttContLayout);
		// the EscalationComposites will be put on top of each other here
		createAttributeComposites(escalationAttributesContainer);
		// show an empty group by default
		Group attributeGroup = toolkit.createGroup(escalationAttributesContainer, "Attributes");
		gridData = new GridData(GridData.VERTICAL_ALIGN_FILL|GridData.HORIZONTAL_ALIGN_FILL);
		attributeGroup.setLayoutData(gridData);
		attributeGroup.setLayout(new GridLayout(1, false));


		registerFocusListeners(form);
	}

	@Override
	public void setInput(IWorkbenchPart part, ISelection selection)
	{
		super.setInput(part, selection);
		// Always called before refresh
		Assert.isTrue(selection instanceof IStructuredSelection);
		Object input = ((IStructuredSelection) selection).getFirstElement();
		Assert.isTrue(input instanceof DefaultNodeEditPart);
		// Pending edits belong to the node still held in nodePart, so they are committed before
		// nodePart is replaced; the commit is skipped when that node is no longer a valid
		// scheduling target.
		if (isModified() && nodePart != null && isValidEditPart(nodePart))
		{
			commitChanges();
		}
		nodePart = (DefaultNodeEditPart) input;
		// For an instance the template comes from the instance, so data elements are later looked
		// up in the instance's own template.
		if (nodePart.getInstance() != null)
		{
			instance = nodePart.getInstance();
			template = instance.getTemplate();
		}
		else
		{
			template = nodePart.getTemplate();
		}

		// Editing needs a ChangeableTemplate when there is no instance, or a ChangeableInstance
		// when there is one; any other combination disables the whole form and shows a read-only
		// message.
		if ((instance == null && !(template instanceof ChangeableTemplate)) || (instance != null && !(instance instanceof ChangeableInstance)))
		{
			form.setMessage("Read-only mode: Attributes of Template / Instance not changeable!");
			form.setEnabled(false);
		}
		else
		{
			form.setMessage(null);
			form.setEnabled(true);
		}
	}

	public void refresh()
	{
		// Returns without touching any widget when the node has been removed from the model.
		if (!NodeBasicsSection.elementStillExists(nodePart))
		{
			return;
		}

		// Everything remembered for the previous node is cleared first, so commitChanges never
		// compares against stale parameter names or levels; both radio buttons are then cleared
		// and their widgets reset, and the loading code below selects at most one again.
		this.oldDueDateParameterName = null;
		this.oldDueDateRelativeParameterName = null;
		this.oldPriorityParameterName = null;
		this.oldLevelDataParameterNames = new HashSet<String>();
		this.escalationTableModel.clear();
		this.escalationTableDataElements.clear();
		this.escalationTableViewer.setInput(null);

		// show no EscalationComposite
		StackLayout layout = (StackLayout) escalationAttributesContainer.getLayout();
		layout.topControl = null;
		escalationAttributesContainer.layout();
		// grey out due date widgets
		this.relativeButton.setSelection(false);
		enableRelativeControls(false);
		this.absoluteButton.setSelection(false);
		enableAbsoluteControls(false);

		// Data elements and the start, end and null nodes have no scheduler, so both sections are
		// hidden for them.
		if (!isValidEditPart(nodePart))
		{
			form.setText("Scheduler not available for this element.");
			dueSection.setVisible(false);
			escalationSection.setVisible(false);
		}
		else
		{
			form.setText("Scheduler");
			dueSection.setVisible(true);
			escalationSection.setVisible(true);

			// Load values
			Node node = (Node) nodePart.getModel();

			// Due date group
			if (node.getPluginData("SchedulerData") != null)
			{
				// A copy is edited, so widget changes reach the model only through the plugin data
				// update in commitChanges.
				this.schedulerDataAttributes = new HashMap<String, String>(node.getPluginData("SchedulerData").getPluginData());
			}
			else
			{
				// Without SchedulerData the widgets show zero relative time, the current date as
				// absolute date and zero effort.
				this.schedulerDataAttributes = new HashMap<String, String>();
				absoluteButton.setSelection(false);
				enableAbsoluteControls(false);
				this.relativeButton.setSelection(false);
				enableRelativeControls(false);

				setRelativeTime(0);
				setAbsoluteDate(System.currentTimeMillis());
				setEffortTime(0);
			}

			SchedulerData schedulerData = ModelViewer.createView(this.schedulerDataAttributes, SchedulerData.class);
			long dueDate = 0; // default dueDate value

			String dueDateRefString = this.schedulerDataAttributes.get("DueDateReference");
			String dueDateString = this.schedulerDataAttributes.get("DueDate");

			ParameterRef[] dueDateParam;

			// DueDate holds either a parameter reference string or a plain number;
			// findParameterReferences tells the two apart, and an absent value counts as no
			// reference.
			if (dueDateString != null)
			{
				dueDateParam = SystemDataTools.findParameterReferences(dueDateString);
			}
			else
			{
				dueDateParam = new ParameterRef[0];
			}

			// a static due date is only read if no parameter is referenced
			if (dueDateParam.length == 0)
			{
				dueDate = schedulerData.getDueDate();
			}

			// A negative static value is a relative time in milliseconds, a positive one an
			// absolute date, and a single reference an absolute date taken from a data element.
			// Example: -790200000 shows as a relative time of 790200000 ms, that is 1 week, 2
			// days, 3 hours and 30 minutes. A zero value, or more than one reference, selects
			// neither mode.
			if (dueDateParam.length == 0 && dueDate < 0)
			{
				// set relative time
				setRelativeTime(-dueDate);
				relativeButton.setSelection(true);
				absoluteButton.setSelection(false);
				enableRelativeControls(true);
				enableAbsoluteControls(false);
				setAbsoluteDate(System.currentTimeMillis());

				// DueDateReference names what the relative time counts from: the instance creation
				// date parameter gives type 1, any other parameter gives type 2, and a string
				// without a reference gives type 0.
				if (dueDateRefString != null)
				{
					ParameterRef[] parameterRefs = SystemDataTools.findParameterReferences(dueDateRefString);
					if (parameterRefs.length > 0)
					{
						// The name is remembered so commitChanges can remove this connection if
						// the user chooses something else.
						String paramName = oldDueDateRelativeParameterName = parameterRefs[0].getName();
						// The data element is reached through the node's system-read connector for
						// the parameter; a null result means no element is connected any more,
						// handled in the else branch below.
						int paramConnector = node.getConnector(paramName, AccessType.SYSTEM_READ);
						DataElement dataElement = template.getDataElement(node.getID(), paramConnector);
						if (dataElement != null)
						{
							if (paramName.equals(SystemDataProducer.INSTANCE_CREATION_DATE.getParameterProperties().getName()))
							{
								// the instance creation date is referenced
								relativeTimeWidget.setReferencedDataElement(dataElement, false);
								relativeTimeWidget.setTypeSelection(1);
							}
							else
							{
								// otherwise a data element is referenced
								relativeTimeWidget.setReferencedDataElement(dataElement, true);
								relativeTimeWidget.setTypeSelection(2);
							}

						}
						else
						{
							// Set the modified flag so and if the user saves we'll commit and delete the
							// connection
							relativeButton.setSelection(false);
							setModified();
						}
					}
					else // no parameter reference
					{
						relativeTimeWidget.setTypeSelection(0);
					}
				}
			}
			else if (dueDateParam.length == 1 || dueDate > 0)
			{
				setAbsoluteDate(dueDate);
				absoluteButton.setSelection(true);
				relativeButton.setSelection(false);
				enableAbsoluteControls(true);
				enableRelativeControls(false);

				// set input for the absoluteTimeWidget
				if (dueDateParam.length == 1)
				{
					// Remembered for commitChanges, which removes the connection when the absolute
					// date no longer uses this parameter.
					String paramName = oldDueDateParameterName = dueDateParam[0].getName();
					int paramConnector = node.getConnector(paramName, AccessType.SYSTEM_READ);
					DataElement dataElement = template.getDataElement(node.getID(), paramConnector);
					if (dataElement != null)
					{
						// 1: parameter reference
						absoluteTimeWidget.setTypeSelection(1);
						absoluteTimeWidget.setReferencedDataElement(dataElement);
						absoluteTimeWidget.enableAbsoluteStaticDateWidgets(false);
					}
					else
					{
						// Set the modified flag so and if the user saves we'll commit and delete the
						// connection
						absoluteButton.setSelection(false);
						setModified();
					}
				}
				else
				{
					// 0: static date from the widgets
					absoluteTimeWidget.setTypeSelection(0);
					absoluteTimeWidget.enableAbsoluteStaticDateWidgets(true);
				}
			}

			// scheduler priority
			String priorityString = this.schedulerDataAttributes.get("Priority");
			// Clearing the stored element and resetting the last item's text keeps the previous
			// node's choice from showing; that item sits at index Priority.values().length.
			priorityCombo.setData(PRIORITY_COMBO_DATA_ELEMENT, null);
			priorityCombo.setItem(WorklistConstants.Priority.values().length, VALUE_FROM_DATA_ELEMENT + "...");
			priorityCombo.deselectAll();
			if (priorityString != null)
			{
				ParameterRef[] priorityParamRefs = SystemDataTools.findParameterReferences(priorityString);
				// A plain number is matched against the priority values; a reference string is
				// resolved to the connected data element instead.
				if (priorityParamRefs.length <= 0)
				{
					int priority = schedulerData.getPriority();
					// Combo items are added in Priority.values() order, so the array index is the
					// combo index. An unknown priority value leaves the combo without a selection.
					outer:
					for (int i = 0; i < WorklistConstants.Priority.values().length; i++)
					{
						if (priority == WorklistConstants.Priority.values()[i].getPriority())
						{
							priorityCombo.select(i);
							break outer;
						}
					}
				}
				else
				{
					// we only support one parameter reference for the priority
					String paramName = oldPriorityParameterName = priorityParamRefs[0].getName();
					// When the element is found, the combo's last item shows its name and stays
					// selected, just as after choosing it in the dialogue.
					int connector = node.getConnector(paramName, AccessType.SYSTEM_READ);
					DataElement dataElement = template.getDataElement(node.getID(), connector);
					if (dataElement != null)
					{
						priorityCombo.setData(PRIORITY_COMBO_DATA_ELEMENT, dataElement);
						// set the text of the item of the combo box
						priorityCombo.setItem(WorklistConstants.Priority.values().length, VALUE_FROM_DATA_ELEMENT + ": " + dataElement.getName());
						priorityCombo.select(WorklistConstants.Priority.values().length);
					}
					else
					{
						// fall back to the normal priority
						priorityCombo.select(WorklistConstants.Priority.NORMAL.ordinal());
						// Set the modified flag so and if the user saves we'll commit and delete the
						// connection
						setModified();
					}
				}
			}

			// effort group
			long effort = schedulerData.getComplexity();
			// Complexity is stored in milliseconds and split across the day, hour and minute
			// spinners by setEffortTime.
			setEffortTime(effort);
			toleranceSpinner.setSelection(schedulerData.getTolerance());

			// Escalation section
			if (node.getPluginData("MultiLevelEscalationHandling") != null)
			{
				this.multiLevelEscAttrs = new HashMap<String, String>(node.getPluginData("MultiLevelEscalationHandling").getPluginData());
			}
			else
			{
				this.multiLevelEscAttrs = new HashMap<String, String>();
			}

			// getLevelData may return null when no levels are stored, which leaves the table
			// empty.
			multiLevelEscData = ModelViewer.createView(this.multiLevelEscAttrs, MultiLevelEscalationData.class);
			MultiLevelEscalationData.LevelData[] levelData = multiLevelEscData.getLevelData();

			if (levelData != null)
			{
				for (MultiLevelEscalationData.LevelData data : multiLevelEscData.getLevelData())
				{
					// check if the escalationData is already referencing a parameter
					escalationTableModel.add(data);
					DataElement dataElement = null;
					// getThreshold and getThresholdReference throw
					// UnresolvedParameterReferenceException when a value is a parameter reference,
					// and the exception is used to learn that parameter's name. Only the first
					// reference of the first throwing call is recorded for a level.
					try
					{
						data.getThreshold();
						data.getThresholdReference();
					}
					catch (UnresolvedParameterReferenceException e)
					{
						String levelDataParameterName = e.getParameterReferences()[0].getName();
						oldLevelDataParameterNames.add(levelDataParameterName);
						int connector = node.getConnector(levelDataParameterName, AccessType.SYSTEM_READ);
						// The element can be null when no connector leads to one; commitChanges
						// then treats the level as referring to the instance creation date.
						dataElement = template.getDataElement(node.getID(), connector);
						escalationTableDataElements.put(levelDataParameterName, dataElement);
					}
				}
			}
			// The viewer is handed the model only after every level has been added to it.
			escalationTableViewer.setInput(this.escalationTableModel);
		}
	}

	private void setAbsoluteDate(long dueDate)
	{
		absoluteTimeWidget.setAbsoluteTime(dueDate);
	}

	private void setRelativeTime(long dueDate)
	{
		relativeTimeWidget.setRelativeTime(dueDate);
	}

	private void setEffortTime(long effort)
	{
		// Splits milliseconds into minutes within an hour, hours within a day and whole days;
		// leftover seconds are dropped. Example: 93780000 ms is 1563 minutes, giving 1563 % 60 = 3
		// minutes, 26 % 24 = 2 hours and 1 day.
		int minutes = (int) (effort / 1000 / 60 % 60);
		int hours = (int) (effort / 1000 / 60 / 60 % 24);
		int days = (int) (effort / 1000 / 60 / 60 / 24);
		this.effortMinuteSpinner.setSelection(minutes);
		this.effortHourSpinner.setSelection(hours);
		this.effortDaySpinner.setSelection(days);
	}

	/**
	 * True when the section flag is set or when any escalation attribute composite reports its own
	 * edits.
	 */
	private boolean isModified()
	{
		boolean ret = isModified;
		if (!ret)
		{
			for (AbstractEscalationComposite aec : attributeComposites.values())
			{
				ret = ret | aec.isModified();
			}
			return ret;
		}
		return ret;
	}

	/**
	 * Only the first call after unsetModified fires a PROCESS property change for the instance, or
	 * for the template when there is no instance, and sends it at once; later calls change
	 * nothing.
	 */
	void setModified()
	{
		if (!isModified)
		{
			isModified = true;
			UpdateManager updateManager = Activator.getDefault().getAdministrationService().getUpdateManager();
			if (instance != null)
			{
				updateManager.firePropertyChange(instance, UpdateManager.ProcessProperties.PROCESS);
			}
			else
			{
				updateManager.firePropertyChange(template, UpdateManager.ProcessProperties.PROCESS);
			}
			updateManager.sendPropertyChanges();
		}
	}

	/**
	 * Clears the section flag and each composite's flag, so isModified reads false until the next
	 * edit.
	 */
	void unsetModified()
	{
		isModified = false;
		for (AbstractEscalationComposite aec : attributeComposites.values())
		{
			aec.unsetModified();
		}

	}

	/**
	 * The cleared map is then replaced entirely by the one EscalationTools returns.
	 */
	private void initEscalationActions()
	{
		escalationActions.clear();
		escalationActions = EscalationTools.getEscalationPluginIDs();
	}

	/**
	 * Set enabled all controls of the {@link RelativeTimeWidget}.
	 *
	 * @param enable whether the controls are enabled
	 */
	void enableRelativeControls(boolean enable)
	{
		// Enabling starts the widget at type 0; disabling resets it against the current template.
		if (enable)
		{
			this.relativeTimeWidget.setTypeSelection(0);
		}
		else
		{
			this.relativeTimeWidget.reset(this.template);
		}
		this.relativeTimeWidget.enableControls(enable);
	}

	/**
	 * Set enabled all controls of the {@link AbsoluteTimeWidget}.
	 *
	 * @param enable whether the controls are enabled
	 */
	void enableAbsoluteControls(boolean enable)
	{
		// Enabling starts the widget at type 0, a static date; disabling resets it against the
		// current template.
		if (enable)
		{
			this.absoluteTimeWidget.setTypeSelection(0);
		}
		else
		{
			this.absoluteTimeWidget.reset(this.template);
		}
		this.absoluteTimeWidget.enableControls(enable);
	}

	/**
	 * Recurses through every child Composite, so each descendant control of the form receives a
	 * focus listener.
	 */
	private void registerFocusListeners(Composite parentComposite)
	{
		for (final Control ctrl : parentComposite.getChildren())
		{
			ctrl.addFocusListener(new FocusListener()
			{

				@Override
				public void focusGained(FocusEvent e)
				{
				}

				@Override
				public void focusLost(FocusEvent e)
				{
				}
			});
			if (ctrl instanceof Composite)
			{
				registerFocusListeners((Composite) ctrl);
			}
		}
	}

	/**
	 * Synchronized so two commits of this section cannot interleave; setInput and aboutToBeHidden
	 * both reach it.
	 */
	private synchronized void commitChanges()
	{

		// Callers check isModified first; reaching this point without changes raises an
		// AssertionError.
		if (!isModified())
		{
			throw new AssertionError("Called commit w/o being modified.");
		}

		// Copies the visible attribute composite's edits into its level before the level data is
		// written out.
		if (this.actualLevelData != null)
		{
			updateAttributeCompositeValues(this.actualLevelData);
		}

		long firstEscalationDate = 1L; // date of first Escalation
		boolean useDueDateParameter = false;
		boolean useDueDateRelativeParameter = false;
		boolean useDueDateRelativeInstanceStartParameter = false;

		// Due date
		long dueDate = 0;
		if (this.relativeButton.getSelection())
		{
			int hours = relativeTimeWidget.getHours();
			int minutes = relativeTimeWidget.getMinutes();
			int days = relativeTimeWidget.getDays();
			int weeks = relativeTimeWidget.getWeeks();
			// Relative times are stored as negative milliseconds. Example: 1 week, 2 days, 3 hours
			// and 30 minutes give 604800000 + 172800000 + 10800000 + 1800000 = 790200000, so
			// dueDate becomes -790200000. A zero relative time keeps both reference flags false.
			dueDate = -(minutes * 1000L * 60L + hours * 1000L * 60L * 60L + days * 1000L * 60L * 60L * 24L + weeks * 1000L * 60L * 60L * 24L * 7L);

			// 2: data element reference, 1: instance creation date
			if (relativeTimeWidget.getTypeSelection() == 2 && dueDate != 0)
			{
				useDueDateRelativeParameter = true;
			}
			else if (relativeTimeWidget.getTypeSelection() == 1 && dueDate != 0)
			{
				useDueDateRelativeInstanceStartParameter = true;
			}
		}
		else if (this.absoluteButton.getSelection())
		{
			// 0: static date from the widgets, 1: parameter reference
			if (absoluteTimeWidget.getTypeSelection() == 0)
			{
				dueDate = absoluteTimeWidget.getAbsoluteTime();
			}
			else if (absoluteTimeWidget.getTypeSelection() == 1)
			{
				// -1 marks the absolute date as coming from a parameter; the reference string
				// written further down goes into the DueDate entry after setDueDate.
				useDueDateParameter = true;
				dueDate = -1L;
			}
			else
			{
				dueDate = 0L;
			}
		}
		else
		{
			// With neither radio button selected the due date is 0, which refresh shows as no due
			// date at all.
			dueDate = 0;
		}

		// Priority
		// see if we have a DataElement
		boolean usePriorityParameter;
		// Index -1 (no selection) stores Priority.NOT_SET, indexes below Priority.values().length
		// map to that enum value, and the last item means the priority comes from the chosen data
		// element.
		int selectionIndex = priorityCombo.getSelectionIndex();
		int priority;
		if (selectionIndex == -1)
		{
			priority = WorklistConstants.Priority.NOT_SET.getPriority();
			usePriorityParameter = false;
		}
		else if (selectionIndex >= 0 && selectionIndex < WorklistConstants.Priority.values().length)
		{
			WorklistConstants.Priority[] values = WorklistConstants.Priority.values();
			priority = values[selectionIndex].getPriority();
			usePriorityParameter = false;
		}
		else
		{
			usePriorityParameter = true;
			priority = -1;
		}

		Node node = (Node) nodePart.getModel();

		// Effort
		int hours = effortHourSpinner.getSelection();
		int minutes = effortMinuteSpinner.getSelection();
		int days = effortDaySpinner.getSelection();
		int tolerance = toleranceSpinner.getSelection();
		// The L suffixes make every product a long, so a full 365 days, 31536000000 ms, does not
		// overflow int arithmetic.
		long effort = minutes * 1000L * 60L + hours * 1000L * 60L * 60L + days * 1000L * 60L * 60L * 24L;

		// create projectModel parameters and connect with data elements
		String paramNameInstanceCreation = SystemDataProducer.INSTANCE_CREATION_DATE.getParameterProperties().getName();

		String priorityParameterName = null;
		String dueDateParameterName = null;
		String dueDateRelativeParameterName = null;
		PluginData pluginData;

		// The view is created over schedulerDataAttributes, the same map later wrapped as the
		// SchedulerData plugin data.
		SchedulerData schedulerData = ModelViewer.createView(this.schedulerDataAttributes, SchedulerData.class);
		schedulerData.setComplexity(effort);
		schedulerData.setDueDate(dueDate);

		// getSysReadParamNameFor yields the node's system-read parameter name for the chosen
		// element, and the reference is stored as "%d:" plus that name plus "%".
		if (useDueDateRelativeParameter)
		{
			dueDateRelativeParameterName = ProcessModelTools.getSysReadParamNameFor(node, relativeTimeWidget.getReferencedDataElement(), template);
			this.schedulerDataAttributes.put("DueDateReference", "%d:" + dueDateRelativeParameterName + "%");;
		}
		else if (useDueDateRelativeInstanceStartParameter) {
			String parameterRefString = "%d:" + paramNameInstanceCreation + "%";
			this.schedulerDataAttributes.put("DueDateReference", parameterRefString);
		}
		else
		{
			// Without a relative reference the DueDateReference value is reset to 0.
			schedulerData.setDueDateReference(0);
		}
		if (useDueDateParameter)
		{
			// The absolute date reference uses the same "%d:" form, built from the absolute
			// widget's element.
			dueDateParameterName = ProcessModelTools.getSysReadParamNameFor(node, absoluteTimeWidget.getReferencedDataElement(), template);
			this.schedulerDataAttributes.put("DueDate", "%d:" + dueDateParameterName + "%");
		}

		// The element stored with the combo's last item; it is read only when usePriorityParameter
		// is true.
		DataElement priorityDataElement = (DataElement) this.priorityCombo.getData(PRIORITY_COMBO_DATA_ELEMENT);
		if (!usePriorityParameter)
		{

			schedulerData.setPriority(priority);
		}
		else
		{
			priorityParameterName = ProcessModelTools.getSysReadParamNameFor(node, priorityDataElement, template);
			// Priority references use the "%i:" prefix, whereas the date references above use
			// "%d:".
			this.schedulerDataAttributes.put("Priority", "%i:" + priorityParameterName + "%");
		}
		schedulerData.setTolerance(tolerance);

		// EscalationData is rebuilt from an empty map on each commit, naming
		// MultiLevelEscalationHandling as the handling procedure.
		Map<String, String> escalationDataAttributes = new HashMap<String, String>();
		EscalationData escalationData = ModelViewer.createView(escalationDataAttributes, EscalationData.class);
		escalationData.setEscalationHandlingProcedureID("MultiLevelEscalationHandling");

		escalationData.setEscalationDate(firstEscalationDate);

		// check if parameter has to be added, removed or stay the same
		boolean priorityParameterExists = (node.getSystemParameter(priorityParameterName, AccessType.SYSTEM_READ) != null);
		// These look-ups tell addParameterConnection whether a parameter must be created first; a
		// name is null when that kind of reference is not in use.
		boolean dueDateParameterExists = (node.getSystemParameter(dueDateParameterName, AccessType.SYSTEM_READ) != null);
		boolean dueDateRelativeParameterExists = (node.getSystemParameter(dueDateRelativeParameterName, AccessType.SYSTEM_READ) != null);
		boolean dueDateRelativeInstanceStartParameterExists = (node.getSystemParameter(paramNameInstanceCreation, AccessType.SYSTEM_READ) != null);
		// An old connection is removed only when a name was recorded at refresh and differs from
		// the name chosen now. Example: old priority parameter P with a static priority picked now
		// gives a null priorityParameterName, so removeOldPriorityParameter is true.
		boolean removeOldPriorityParameter = this.oldPriorityParameterName != null && !this.oldPriorityParameterName.equals(priorityParameterName);
		boolean removeOldDueDateParameter = this.oldDueDateParameterName != null && !this.oldDueDateParameterName.equals(dueDateParameterName);
		// Relative references are split in two: this flag covers a data element parameter, while
		// the instance creation date parameter is handled by
		// removeOldDueDateRelativeInstanceStartParameter below.
		boolean removeOldDueDateRelative = this.oldDueDateRelativeParameterName != null &&
				!this.oldDueDateRelativeParameterName.equals(paramNameInstanceCreation) &&
				!this.oldDueDateRelativeParameterName.equals(dueDateRelativeParameterName);
		boolean removeOldDueDateRelativeInstanceStartParameter = this.oldDueDateRelativeParameterName != null &&
				this.oldDueDateRelativeParameterName.equals(paramNameInstanceCreation) &&
				!paramNameInstanceCreation.equals(dueDateRelativeParameterName);

		PluginData escalationPluginData = null;
		PluginData multiPluginData = null;

		pluginData = new DefaultPluginData("SchedulerData", this.schedulerDataAttributes);

		// Escalation plugin data is built only when levels exist; otherwise null is passed to the
		// update operations.
		if (!this.escalationTableModel.isEmpty())
		{
			escalationPluginData = new DefaultPluginData("EscalationData", escalationDataAttributes);
			multiPluginData = new DefaultPluginData("MultiLevelEscalationHandling", this.multiLevelEscAttrs);
		}

		AdministrationService service = Activator.getDefault().getAdministrationService();
		UpdateManager updateManager = service.getUpdateManager();
		LocalisationFactory locFac = service.getLocalisationFactory();
		// The check report collects the outcome of the isPossible checks that take it, and is
		// inspected once all template operations have run.
		URI base = ProcessElementIdentifierTools.getTemplateIdentifier(this.template, "localhost");
		LocalisedCheckReport checkReport = new LocalisedCheckReport(base, locFac, new Locale[] {
				Locale.ROOT
		});

		String transactionLabel = String.format("Changing scheduling of Node %s", node.getName());
		if (this.instance == null)
		{

			// Template path: every operation runs between StartTransaction and EndTransaction, so
			// the whole change is recorded under one transaction label. Each plugin data update
			// runs only when UpdatePluginDataContainer.isPossible allows it, and a refused one
			// leaves no entry in the check report.
			StartTransaction.performOperation((ChangeableTemplate) this.template, updateManager);
			SessionToken session = service.getSessionToken();

			// plugin Data of node
			if (UpdatePluginDataContainer.isPossible(this.template, (PluginDataContainer) nodePart.getModel(), "SchedulerData", "SchedulerData", pluginData))
			{
				UpdatePluginDataContainer.performOperation((ChangeableTemplate) this.template, (PluginDataContainer) nodePart.getModel(), "SchedulerData", "SchedulerData", pluginData, updateManager);
			}
			if (UpdatePluginDataContainer.isPossible(this.template, (PluginDataContainer) nodePart.getModel(), "EscalationData", "EscalationData", escalationPluginData))
			{
				UpdatePluginDataContainer.performOperation((ChangeableTemplate) this.template, (PluginDataContainer) nodePart.getModel(), "EscalationData", "EscalationData",
					escalationPluginData, updateManager);
			}
			if (UpdatePluginDataContainer.isPossible(this.template, (PluginDataContainer) nodePart.getModel(), "EscalationHandling", "MultiLevelEscalationHandling",
					multiPluginData))
			{
				UpdatePluginDataContainer.performOperation((ChangeableTemplate) this.template, (PluginDataContainer) nodePart.getModel(), "EscalationHandling",
					"MultiLevelEscalationHandling", multiPluginData, updateManager);
			}

			// Each escalation parameter seen at refresh is removed unless parameterReferenceExists
			// still finds a reference to it on the node, for example from a level that remains;
			// true is passed as the remove flag so that check alone decides.
			Set<String> parameterRefsToBeRemoved = new HashSet<String>(this.oldLevelDataParameterNames);
			for (Iterator<String> iterator = parameterRefsToBeRemoved.iterator(); iterator.hasNext();)
			{
				String name = iterator.next();
				boolean parameterReferenceExists = AddNodeSystemParameter.parameterReferenceExists(node, Node.class.getMethods(), name);

				if (!parameterReferenceExists)
				{
					removeParameterConnection(session, false, true, node, updateManager, checkReport, name);
				}

			}

			// Removals run before the additions below; removeParameterConnection acts only when
			// the parameter is not used now and its remove flag is set.
			removeParameterConnection(session, usePriorityParameter, removeOldPriorityParameter, node, updateManager, checkReport, this.oldPriorityParameterName);

			// The referenced elements are read here and used by the additions further down.
			DataElement absoluteTimeDe = absoluteTimeWidget.getReferencedDataElement();
			removeParameterConnection(session, useDueDateParameter, removeOldDueDateParameter, node, updateManager, checkReport, this.oldDueDateParameterName);

			DataElement relativeTimeDe = relativeTimeWidget.getReferencedDataElement();
			removeParameterConnection(session, useDueDateRelativeParameter, removeOldDueDateRelative, node, updateManager, checkReport, this.oldDueDateRelativeParameterName);

			// check if escalationtables reference a system parameter and add corresponding parameters
			// and data edges if needed
			for (MultiLevelEscalationData.LevelData levelData : this.escalationTableModel)
			{

				// Levels whose threshold is a parameter reference get their parameter and data
				// edge, or, when no element is known, the instance creation date parameter fed by
				// a system data flow.
				try
				{
					levelData.getThreshold();
					levelData.getThresholdReference();
				}
				catch (UnresolvedParameterReferenceException e)
				{
					// add parameter reference
					String parameterReferenceName = e.getParameterReferences()[0].getName();
					DataElement dataElement = this.escalationTableDataElements.get(parameterReferenceName);
					// getConnector returns Integer.MIN_VALUE when the node has no system-read
					// parameter of that name.
					boolean exists = node.getConnector(parameterReferenceName, AccessType.SYSTEM_READ) != Integer.MIN_VALUE;

					if (dataElement != null)
					{ // the referenced data element is known
						boolean useParameter = true;
						addParameterConnection(session, useParameter, exists, node, dataElement, updateManager, checkReport, parameterReferenceName,
							dataElement.getIdentifierID(), dataElement.getDataType());
					}
					// otherwise the instance creation date is referenced
					else
					{

						ProcessModelParameter sysPar = SystemDataProducer.INSTANCE_CREATION_DATE.getParameterProperties();
						if (!exists)
						{
							// The new system parameter copies every property of the
							// INSTANCE_CREATION_DATE producer's parameter, including its data type
							// and identifier.
							ProcessModelParameter parameter = service.getProcessModelFactory().createProcessModelParameter(sysPar.getName(), sysPar.getDescription(),
								sysPar.getDataType(), sysPar.getUDTName(), sysPar.getIdentifierID(), sysPar.isOptional(), sysPar.isVirtual(), sysPar.isFailure(),
								sysPar.getDefaultValue(), sysPar.getConfiguration(), sysPar, sysPar.getUserAttributes());

							if (AddNodeSystemParameter.isPossible(this.template, node.getID(), AccessType.SYSTEM_READ, parameter, checkReport))
							{
								AddNodeSystemParameter.performOperation(session, (ChangeableTemplate) this.template, node.getID(), AccessType.SYSTEM_READ, parameter,
									updateManager);
							}

						}

						// create the data flow between the DueDateReference Parameter of the activity and the SystemParameter of the initial Node
						if (AddSystemDataFlow.isPossible(this.template, this.template.getStartNode().getID(), SystemDataProducer.INSTANCE_CREATION_DATE,
								node.getID(), paramNameInstanceCreation, checkReport))
						{
							AddSystemDataFlow.performOperation(session, (ChangeableTemplate) this.template, this.template.getStartNode().getID(),
								SystemDataProducer.INSTANCE_CREATION_DATE, node.getID(), paramNameInstanceCreation, updateManager);
						}
					}
				}
			}

			// The priority parameter is typed INTEGER with the priority identifier; both due-date
			// parameters are typed DATE with the universal identifier.
			addParameterConnection(session, usePriorityParameter, priorityParameterExists, node, priorityDataElement, updateManager, checkReport,
				priorityParameterName, CommonConstants.IDENTIFIER_ID_PRIORITY, AdeptDataType.INTEGER);
			addParameterConnection(session, useDueDateParameter, dueDateParameterExists, node, absoluteTimeDe, updateManager, checkReport, dueDateParameterName,
				ProcessConstants.UNIVERSAL_IDENTIFIER_ID, AdeptDataType.DATE);
			addParameterConnection(session, useDueDateRelativeParameter, dueDateRelativeParameterExists, node, relativeTimeDe, updateManager, checkReport,
				dueDateRelativeParameterName, ProcessConstants.UNIVERSAL_IDENTIFIER_ID, AdeptDataType.DATE);

			// create the instance creation date as SystemParameter of the activity and as SystemDataFlow from the SystemParameter of the initial activity
			// to the SystemParameter of this activity if relativeTimeWidget refers to this system parameter.
			ProcessModelParameter sysPar = SystemDataProducer.INSTANCE_CREATION_DATE.getParameterProperties();
			// A relative time counted from the instance creation date needs that system parameter
			// on this node, fed by a system data flow from the start node's INSTANCE_CREATION_DATE
			// producer.
			if (useDueDateRelativeInstanceStartParameter)
			{
				if (!dueDateRelativeInstanceStartParameterExists)
				{
					ProcessModelParameter parameter = service.getProcessModelFactory().createProcessModelParameter(sysPar.getName(), sysPar.getDescription(),
						sysPar.getDataType(), sysPar.getUDTName(), sysPar.getIdentifierID(), sysPar.isOptional(), sysPar.isVirtual(), sysPar.isFailure(),
						sysPar.getDefaultValue(), sysPar.getConfiguration(), sysPar, sysPar.getUserAttributes());

					if (AddNodeSystemParameter.isPossible(this.template, node.getID(), AccessType.SYSTEM_READ, parameter, checkReport))
					{
						AddNodeSystemParameter.performOperation(session, (ChangeableTemplate) this.template, node.getID(), AccessType.SYSTEM_READ, parameter,
							updateManager);
					}

				}

				// create the data flow between the DueDateReference Parameter of the activity and the SystemParameter of the initial Node
				if (AddSystemDataFlow.isPossible(this.template, this.template.getStartNode().getID(), SystemDataProducer.INSTANCE_CREATION_DATE, node.getID(),
					paramNameInstanceCreation, checkReport))
				{
					AddSystemDataFlow.performOperation(session, (ChangeableTemplate) this.template, this.template.getStartNode().getID(),
						SystemDataProducer.INSTANCE_CREATION_DATE, node.getID(), paramNameInstanceCreation, updateManager);
				}
			}
			else if (removeOldDueDateRelativeInstanceStartParameter)
			{
				// remove SystemParameter
				boolean parameterReferenceExists = AddNodeSystemParameter.parameterReferenceExists(node, Node.class.getMethods(), paramNameInstanceCreation);
				// first remove systemdataflow, then remove parameter
				if (!parameterReferenceExists && RemoveSystemDataFlow.isPossible(this.template, node.getID(), paramNameInstanceCreation, checkReport))
				{
					RemoveSystemDataFlow.performOperation(session, (ChangeableTemplate) this.template, node.getID(), paramNameInstanceCreation, updateManager);
				}
				// This step and the flow removal above are skipped while parameterReferenceExists
				// finds another reference, such as an escalation level using the same parameter.
				if (!parameterReferenceExists &&
						RemoveNodeSystemParameter.isPossible(this.template, node.getID(), AccessType.SYSTEM_READ, sysPar.getName(), checkReport))
				{
					RemoveNodeSystemParameter.performOperation(session, (ChangeableTemplate) this.template, node.getID(), AccessType.SYSTEM_READ, sysPar.getName(), updateManager);
				}

			}

			// A result of WARNING or worse is logged with the report summary; the transaction is
			// ended either way.
			if (checkReport.getCheckResult().ordinal() >= CheckReport.ResultType.WARNING.ordinal())
			{
				this.logger.severe("Unable to perform all changes:\n" + checkReport.getReportSummary(Locale.ROOT));
			}

			EndTransaction.performOperation((ChangeableTemplate) this.template, updateManager, transactionLabel);

		}
		else
		{
			// Instance path: only the three plugin data containers are updated; no parameters,
			// data edges or data flows are changed.
			StartTransaction.performOperation((ChangeableInstance) this.instance, updateManager);
			if (UpdatePluginDataContainer.isPossible((ChangeableInstance) this.instance, (PluginDataContainer) nodePart.getModel(), "SchedulerData", "SchedulerData", pluginData))
			{
				UpdatePluginDataContainer.performOperation((ChangeableInstance) this.instance, (PluginDataContainer) nodePart.getModel(), "SchedulerData", "SchedulerData", pluginData, updateManager);
			}
			if (UpdatePluginDataContainer.isPossible((ChangeableInstance) this.instance, (PluginDataContainer) nodePart.getModel(), "EscalationData", "EscalationData", escalationPluginData))
			{
				UpdatePluginDataContainer.performOperation((ChangeableInstance) this.instance, (PluginDataContainer) nodePart.getModel(), "EscalationData", "EscalationData",
					escalationPluginData, updateManager);
			}
			if (UpdatePluginDataContainer.isPossible((ChangeableInstance) this.instance, (PluginDataContainer) nodePart.getModel(), "EscalationHandling",
					"MultiLevelEscalationHandling", multiPluginData))
			{
				UpdatePluginDataContainer.performOperation((ChangeableInstance) this.instance, (PluginDataContainer) nodePart.getModel(), "EscalationHandling", "MultiLevelEscalationHandling",
					multiPluginData, updateManager);
			}

			EndTransaction.performOperation((ChangeableInstance) this.instance, updateManager, transactionLabel);
		}

		// Assume successful update
		unsetModified();
	}

	/**
	 * Adds a parameterConnection to a node with a specified parameterName and a specified dataElement
	 */
	private void addParameterConnection(SessionToken session, boolean useParameter, boolean parameterExists, Node node, DataElement dataElement,
			UpdateManager updateManager, CheckReport checkReport, String parameterName, UUID parameterIdentifierID, AdeptDataType parameterType)
	{
		// Does nothing unless useParameter is set. Creates the system-read parameter with the
		// given name, type and identifier when parameterExists is false, then inserts a
		// system-read data edge between the node and the element unless the template already holds
		// one for them.
		if (useParameter)
		{
			if (!parameterExists)
			{
				ProcessModelParameter parameter = Activator.getDefault().getAdministrationService().getProcessModelFactory().createProcessModelParameter(
					parameterName, "", parameterType, "", parameterIdentifierID, false, false, false, null, null, null, null);

				if (AddNodeSystemParameter.isPossible(this.template, node.getID(), AccessType.SYSTEM_READ, parameter, checkReport))
				{
					AddNodeSystemParameter.performOperation(session, (ChangeableTemplate) this.template, node.getID(), AccessType.SYSTEM_READ, parameter, updateManager);
				}
			}

			// The parameter is fetched from the template's node, since it may have been added just
			// above.
			if (this.template.getDataEdge(node.getID(), dataElement.getID(), AccessType.SYSTEM_READ) == null &&
					InsertDataEdge.isPossible(this.template, node, dataElement, AccessType.SYSTEM_READ, checkReport))
			{
				InsertDataEdge.performOperation(session, (ChangeableTemplate) this.template, node, dataElement, this.template.getNode(node.getID()).getSystemParameter(parameterName, AccessType.SYSTEM_READ), AccessType.SYSTEM_READ, updateManager);
			}
		}
	}

	/**
	 * Removes a parameterConnection from a node
	 */
	private void removeParameterConnection(SessionToken session, boolean useParameter, boolean parameterExists, Node node, UpdateManager updateManager,
			CheckReport checkReport, String parameterName)
	{
		// Acts only when the parameter is no longer used and the flag passed as parameterExists is
		// set; commitChanges passes its remove-old flags in that position.
		if (!useParameter && parameterExists)
		{ // remove parameter and parameterConnection

			// parameterReferenceExists checks the node, through Node's public methods, for other
			// references to the name; while one remains, both the edge and the parameter are kept.
			Method[] methods = Node.class.getMethods();
			boolean parameterReferenceExists = AddNodeSystemParameter.parameterReferenceExists(node, methods, parameterName);

			// The element is found through the parameter's connector before the edge is deleted,
			// because the edge is what links the two.
			DataElement dataElement = this.template.getDataElement(node.getID(), node.getConnector(parameterName, AccessType.SYSTEM_READ));

			if (!parameterReferenceExists && DeleteDataEdge.isPossible(this.template, node, dataElement, AccessType.SYSTEM_READ, checkReport))
			{
				DeleteDataEdge.performOperation(session, (ChangeableTemplate) this.template, node, dataElement, AccessType.SYSTEM_READ, updateManager);
			}

			if (!parameterReferenceExists &&
					RemoveNodeSystemParameter.isPossible(this.template, node.getID(), AccessType.SYSTEM_READ, parameterName, checkReport))
			{
				RemoveNodeSystemParameter.performOperation(session, (ChangeableTemplate) this.template, node.getID(), AccessType.SYSTEM_READ, parameterName, updateManager);
			}

		}

	}

	/**
	 * Creates Controls for the Group Due date
	 *
	 * @param composite
	 *            to contain all the controls
	 */
	private void createDueGroupControls(Composite composite)
	{
		TabbedPropertySheetWidgetFactory toolkit = getWidgetFactory();

		Group dueGroup = toolkit.createGroup(composite, "Due-Date");
		GridData gridData = new GridData(GridData.VERTICAL_ALIGN_FILL | GridData.HORIZONTAL_ALIGN_FILL);
		gridData.horizontalSpan = 2;
		dueGroup.setLayoutData(gridData);

		dueGroup.setLayout(new GridLayout(2, false));
		this.relativeButton = toolkit.createButton(dueGroup, "relative to", SWT.RADIO);

		// Shared by both time widgets, so any change inside them marks the section modified.
		SelectionListener defaultSelectionListener = new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				setModified();
			}
		};

		this.relativeTimeWidget = new RelativeTimeWidget(dueGroup, SWT.NONE, toolkit, defaultSelectionListener, this.template, false);
		toolkit.adapt(relativeTimeWidget);
		GridData rtwGridData = new GridData();
		relativeTimeWidget.setLayoutData(rtwGridData);

		// absolute Date;
		this.absoluteButton = toolkit.createButton(dueGroup, "absolute date ", SWT.RADIO);
		this.absoluteTimeWidget = new AbsoluteTimeWidget(dueGroup, SWT.NONE, toolkit, defaultSelectionListener, this.template);
		toolkit.adapt(this.absoluteTimeWidget);

		// Add listeners to absolute and relative radio Button

		this.relativeButton.addSelectionListener(new SelectionAdapter()
		{

			@Override
			public void widgetSelected(final SelectionEvent e)
			{
				// Both branches mark the section modified. SWT radio buttons in one group also
				// notify the button losing selection, so choosing one mode resets the other mode's
				// widget.
				if (((Button) e.getSource()).getSelection())
				{
					enableRelativeControls(true);
					setModified();
				}
				else
				{
					enableRelativeControls(false);
					setModified();
				}
			}
		});

		this.absoluteButton.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(final SelectionEvent e)
			{
				if (((Button) e.getSource()).getSelection())
				{
					enableAbsoluteControls(true);
					setModified();
				}
				else
				{
					enableAbsoluteControls(false);
					setModified();
				}
			}
		});
	}

	/**
	 * Creates Controls for the Group priority
	 *
	 * @param composite
	 *            to contain all the controls
	 */
	private void createPriorityGroupControls(Composite composite)
	{
		TabbedPropertySheetWidgetFactory toolkit = getWidgetFactory();

		Group priorityGroup = toolkit.createGroup(composite, "Priority");
		priorityGroup.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_FILL | GridData.HORIZONTAL_ALIGN_FILL));

		GridLayout gridLayout = new GridLayout(1, false);
		priorityGroup.setLayout(gridLayout);

		this.priorityCombo = new Combo(priorityGroup, SWT.READ_ONLY);
		// Item order follows Priority.values(), and the data element item added after the loop
		// sits at index Priority.values().length.
		for (int i = 0; i < WorklistConstants.Priority.values().length; i++)
		{
			priorityCombo.add(WorklistConstants.Priority.toString(WorklistConstants.Priority.values()[i].getPriority(), null));
		}
		priorityCombo.add(VALUE_FROM_DATA_ELEMENT + "...");
		// Index 4 stays selected only until refresh loads the node's own value.
		priorityCombo.select(4);
		priorityCombo.setVisibleItemCount(15);
		GridData layoutData = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_CENTER);

		priorityCombo.setLayoutData(layoutData);

		priorityCombo.addSelectionListener(new SelectionAdapter()
		{

			@Override
			public void widgetSelected(SelectionEvent e)
			{
				setModified();
				int selectionIndex = SchedulingSection.this.priorityCombo.getSelectionIndex();
				// Choosing the last item opens a dialogue listing only the template's data
				// elements whose identifier is the priority identifier.
				if (selectionIndex >= WorklistConstants.Priority.values().length)
				{

					// get the list of data elements to show to the user
					List<DataElement> dataElements = new LinkedList<DataElement>();
					for (DataElement dataElement : template.getDataElements())
					{
						if (dataElement.getIdentifierID().equals(CommonConstants.IDENTIFIER_ID_PRIORITY))
						{
							dataElements.add(dataElement);
						}
					}
					DataElementSelectionMessageDialogue dialogue = new DataElementSelectionMessageDialogue(priorityGroup.getShell(), dataElements);

					int res = dialogue.open();

					// On cancel, if no element had been chosen before, the item text is reset and
					// the selection falls back to index 0; an element chosen earlier stays stored.
					if (res != Window.OK)
					{
						// we have to check if the dataelment from the data was set to null already
						if (SchedulingSection.this.priorityCombo.getData(PRIORITY_COMBO_DATA_ELEMENT) == null)
						{
							// the value from the data element description changed back
							SchedulingSection.this.priorityCombo.setItem(selectionIndex, VALUE_FROM_DATA_ELEMENT + "...");
							SchedulingSection.this.priorityCombo.select(0);
						}
						return;
					}
					else
					{
						// The chosen element is stored on the combo and named in the last item's
						// text, which commitChanges later reads back.
						DataElement dataElement = dialogue.getSelectedDataElement();
						SchedulingSection.this.priorityCombo.setData(PRIORITY_COMBO_DATA_ELEMENT, dataElement);
						// set the text of the item of the combo box
						SchedulingSection.this.priorityCombo.setItem(selectionIndex, VALUE_FROM_DATA_ELEMENT + ": " + dataElement.getName());
						SchedulingSection.this.priorityCombo.select(selectionIndex);
					}
				}
			}

		});
	}

	/**
	 * Creates Controls for the Group Effort
	 *
	 * @param composite
	 *            to contain all the controls
	 */
	private void createEffortGroupControls(Composite composite)
	{
		TabbedPropertySheetWidgetFactory toolkit = getWidgetFactory();

		Group effortGroup = toolkit.createGroup(composite, "Estimated Effort");
		effortGroup.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_FILL | GridData.HORIZONTAL_ALIGN_FILL));

		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 6;
		effortGroup.setLayout(gridLayout);

		// Spinner maximums bound the inputs to 365 days, 23 hours, 59 minutes and 99 percent
		// tolerance, matching the split done by setEffortTime.
		this.effortDaySpinner = new Spinner(effortGroup, SWT.BORDER);
		this.effortDaySpinner.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END | GridData.VERTICAL_ALIGN_CENTER));
		toolkit.adapt(this.effortDaySpinner);
		this.effortDaySpinner.setMaximum(365);
		Label label = toolkit.createLabel(effortGroup, "days");
		label.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.VERTICAL_ALIGN_CENTER));

		effortDaySpinner.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				setModified();
			}
		});

		this.effortHourSpinner = new Spinner(effortGroup, SWT.BORDER);
		this.effortHourSpinner.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END | GridData.VERTICAL_ALIGN_CENTER));
		toolkit.adapt(this.effortHourSpinner);
		this.effortHourSpinner.setMaximum(23);
		label = toolkit.createLabel(effortGroup, "hours");
		label.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.VERTICAL_ALIGN_CENTER));

		effortHourSpinner.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				setModified();
			}
		});

		this.effortMinuteSpinner = new Spinner(effortGroup, SWT.BORDER);
		this.effortMinuteSpinner.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END | GridData.VERTICAL_ALIGN_CENTER));
		toolkit.adapt(this.effortMinuteSpinner);
		this.effortMinuteSpinner.setMaximum(59);
		label = toolkit.createLabel(effortGroup, "minutes");
		label.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.VERTICAL_ALIGN_CENTER));

		effortMinuteSpinner.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				setModified();
			}
		});

		label = toolkit.createLabel(effortGroup, "Tolerance:");
		GridData gridData = new GridData(GridData.VERTICAL_ALIGN_CENTER | GridData.HORIZONTAL_ALIGN_CENTER);
		gridData.horizontalSpan = 2;
		label.setLayoutData(gridData);

		this.toleranceSpinner = new Spinner(effortGroup, SWT.BORDER);
		this.toleranceSpinner.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END | GridData.VERTICAL_ALIGN_CENTER));
		toolkit.adapt(this.toleranceSpinner);
		this.toleranceSpinner.setMaximum(99);
		label = toolkit.createLabel(effortGroup, "%");
		label.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.VERTICAL_ALIGN_CENTER));

		this.toleranceSpinner.addSelectionListener(new SelectionAdapter()
		{

			@Override
			public void widgetSelected(SelectionEvent e)
			{
				setModified();
			}
		});

	}

	/**
	 * Creates Controls for the escalation section
	 *
	 * @param composite
	 *            to contain all the controls
	 */
	private void createEscalationControls(Composite composite)
	{
		FormToolkit toolkit = getWidgetFactory();

		// Table
		// single selection of full rows
		Table escalationTable = getWidgetFactory().createTable(composite, SWT.SINGLE | SWT.FULL_SELECTION);
		GridData data = new GridData(GridData.FILL_BOTH);
		data.verticalSpan = 2;
		escalationTable.setLayoutData(data);

		escalationTableViewer = new TableViewer(escalationTable);

		escalationTableViewer.addSelectionChangedListener(new ISelectionChangedListener()
		{

			@Override
			public void selectionChanged(SelectionChangedEvent event)
			{
				// Before another level is shown, edits in the visible composite are copied into
				// the level they belong to, and aboutToBeHidden then commits them straight away if
				// the node is valid and modified.
				if (actualLevelData != null)
				{
					updateAttributeCompositeValues(actualLevelData);
					if (nodePart != null)
					{
						aboutToBeHidden();
					}
				}
				if (!event.getSelection().isEmpty())
				{
					if (event.getSelection() instanceof StructuredSelection)
					{
						StructuredSelection selection = (StructuredSelection) event.getSelection();
						selection.getFirstElement();
						if (selection.getFirstElement() instanceof MultiLevelEscalationData.LevelData)
						{
							actualLevelData = (MultiLevelEscalationData.LevelData) selection.getFirstElement();
							// getSelection() is the section's own property-sheet selection, handed
							// to the composite together with the level's attributes.
							openAttributeComposite(getSelection(), actualLevelData);
						}
					}
				}
			}
		});

		// Columns
		TableLayout tableLayout = new TableLayout();
		// Two equally weighted, resizable columns of at least 50 pixels each: threshold text and
		// action name.
		tableLayout.addColumnData(new ColumnWeightData(1, 50, true));
		tableLayout.addColumnData(new ColumnWeightData(1, 50, true));
		escalationTable.setLayout(tableLayout);
		TableColumn thresholdColumn = new TableColumn(escalationTable, SWT.NONE);
		thresholdColumn.setText(ESCALATION_THRESHOLD);
		TableColumn actionColumn = new TableColumn(escalationTable, SWT.NONE);
		actionColumn.setText(ESCALATION_ACTION);
		escalationTable.setHeaderVisible(true);

		escalationTableViewer.setContentProvider(new ArrayContentProvider());
		escalationTableViewer.setLabelProvider(new EscalationTableLabelProvider());
		escalationTableViewer.setColumnProperties(new String[] {
				ESCALATION_THRESHOLD, ESCALATION_ACTION
		});

		Button addButton = toolkit.createButton(composite, "add", SWT.PUSH);
		addButton.addSelectionListener(new SelectionAdapter()
		{

			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// Dialog to edit the new escalation adds it to the viewer
				EscalationLevelDialogue dialog = new EscalationLevelDialogue(getPart().getSite().getShell(), escalationActions, getWidgetFactory(), template,
						(Node) nodePart.getModel());
				// The dialogue returns null on cancel, which leaves the table unchanged.
				MultiLevelEscalationData.LevelData newLevelData = dialog.open();
				if (newLevelData != null)
				{
					DataElement referencedDataElement = dialog.getReferencedDataElement();
					String levelParameterName = dialog.getParameterReferenceName();
					escalationTableModel.add(newLevelData);
					// The multi-level view is set from the whole table model, so the stored level
					// order matches the table.
					MultiLevelEscalationData.LevelData[] arr = ArrayTools.toArray(escalationTableModel, MultiLevelEscalationData.LevelData.class);
					multiLevelEscData.setLevelData(arr);

					// The name is recorded with its element so commitChanges can connect the
					// parameter; a null element there sends that level down the instance creation
					// date path.
					if (levelParameterName != null)
					{
						SchedulingSection.this.escalationTableDataElements.put(levelParameterName, referencedDataElement);
					}

					escalationTableViewer.add(newLevelData);
					// setModified followed by aboutToBeHidden commits the new level at once.
					setModified();
					if (nodePart != null)
					{
						aboutToBeHidden();
					}
				}
			}
		});

		addButton.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_END | GridData.HORIZONTAL_ALIGN_FILL));

		Button removeButton = toolkit.createButton(composite, "remove", SWT.PUSH);
		removeButton.addSelectionListener(new SelectionAdapter()
		{

			@Override
			public void widgetSelected(SelectionEvent e)
			{
				ISelection selection = escalationTableViewer.getSelection();
				if (!selection.isEmpty() && selection instanceof IStructuredSelection)
				{
					IStructuredSelection sel = (IStructuredSelection) selection;
					Object obj = sel.getFirstElement();
					escalationTableModel.remove(obj);
					if (obj == actualLevelData)
					{
						actualLevelData = null;
					}

					// The removed level's parameter name is found through the same exception as in
					// refresh and dropped from the element map.
					try
					{
						((MultiLevelEscalationData.LevelData) obj).getThreshold();
						((MultiLevelEscalationData.LevelData) obj).getThresholdReference();
					}
					catch (UnresolvedParameterReferenceException ex)
					{
						SchedulingSection.this.escalationTableDataElements.remove(ex.getParameterReferences()[0].getName());
					}
					// After the remaining levels are written to the view, the table model is
					// rebuilt from the view's level data and the viewer input is reset to it.
					MultiLevelEscalationData.LevelData[] arr = ArrayTools.toArray(escalationTableModel, MultiLevelEscalationData.LevelData.class);
					multiLevelEscData.setLevelData(arr);
					escalationTableModel.clear();
					escalationTableModel.addAll(ArrayTools.toList(multiLevelEscData.getLevelData()));
					escalationTableViewer.setInput(escalationTableModel);
					setModified();
					if (nodePart != null)
					{
						aboutToBeHidden();
					}

					// show empty group
					StackLayout layout = (StackLayout) escalationAttributesContainer.getLayout();
					// No composite is shown after a removal, since the selected row is gone.
					layout.topControl = null;
					escalationAttributesContainer.layout();
					escalationSection.layout();

				}
			}
		});
		removeButton.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING | GridData.HORIZONTAL_ALIGN_FILL));
	}

	/**
	 * Creates the AbstractEscalationComposite containers for the escalation attributes
	 *
	 * @param parent
	 *            composite to contain the containers
	 */
	private void createAttributeComposites(Composite parent)
	{
		// Disposes and removes any earlier composites before EscalationTools builds a fresh set
		// keyed by plugin ID.
		if (attributeComposites != null)
		{
			for (Iterator<Map.Entry<String, AbstractEscalationComposite>> it = attributeComposites.entrySet().iterator(); it.hasNext();)
			{
				Map.Entry<String, AbstractEscalationComposite> entry = it.next();
				entry.getValue().dispose();
				it.remove();
			}
		}
		attributeComposites = EscalationTools.createAttributeComposites(parent);
	}

	protected void openAttributeComposite(ISelection selection, MultiLevelEscalationData.LevelData data)
	{
		// Looks up the composite by the level's escalation plugin ID, gives it the level's
		// attribute map and puts it on top; the container and the section are both laid out again
		// so the new composite's size takes effect.
		String pluginID = data.getEscalationPluginData().getPluginID();
		Map<String, String> escalationAttributes = data.getEscalationPluginData().getPluginData();
		AbstractEscalationComposite comp = attributeComposites.get(pluginID);
		comp.setInput(selection, escalationAttributes);
		StackLayout layout = (StackLayout) escalationAttributesContainer.getLayout();
		layout.topControl = comp;
		escalationAttributesContainer.layout();
		escalationSection.layout();
	}

	@Override
	public void dispose()
	{
		// Disposes every attribute composite and empties the map before the superclass cleans up.
		if (attributeComposites != null)
		{
			for (Iterator<Map.Entry<String, AbstractEscalationComposite>> it = attributeComposites.entrySet().iterator(); it.hasNext();)
			{
				Map.Entry<String, AbstractEscalationComposite> entry = it.next();
				entry.getValue().dispose();
				it.remove();
			}
		}
		super.dispose();
	}

	@Override
	public void aboutToBeHidden()
	{
		// Commits pending edits when the section is hidden, and also when the escalation table
		// listeners call it directly. An SWTException is logged as a warning and not rethrown.
		super.aboutToBeHidden();
		try
		{

			if (isValidEditPart(nodePart))
			{
				if (isModified())
				{
					commitChanges();
				}
			}
		}
		catch (SWTException e)
		{
			logger.log(Level.WARNING, "Caught an exception, the editor is probably closed already and we can't store the changes", e);
		}
	}

	/**
	 * Checks if the editpart is valid
	 */
	private boolean isValidEditPart(DefaultNodeEditPart nodeEditPart)
	{
		// True only for a node that still exists, is not a data element, is neither the template's
		// start nor end node, and is not of a null node type; every other case returns false.
		if (!NodeBasicsSection.elementStillExists(nodeEditPart))
		{
			return false;
		}

		if (!(nodeEditPart instanceof DataElementEditPart))
		{
			if (nodeEditPart.getTemplate().getStartNode().getID() != ((Node) nodeEditPart.getModel()).getID()
					&& nodeEditPart.getTemplate().getEndNode().getID() != ((Node) nodeEditPart.getModel()).getID()
					&& !ProcessModelTools.isNullNode(nodeEditPart.getTemplate().getNodeType(((Node) nodeEditPart.getModel()).getID())))
			{
				return true;
			}
		}
		return false;
	}

	protected void updateAttributeCompositeValues(MultiLevelEscalationData.LevelData levelData)
	{

		// Only a modified composite is read: its input map becomes new plugin data under the same
		// plugin ID, replacing the level's escalation plugin data, and the section is marked
		// modified.
		String pluginID = levelData.getEscalationPluginData().getPluginID();
		AbstractEscalationComposite aec = attributeComposites.get(pluginID);
		if (aec.isModified())
		{

			// update pluginData
			Map<String, String> attributes = aec.getInput();
			PluginData pluginData = new DefaultPluginData(pluginID, attributes);
			levelData.setEscalationPluginData(pluginData);
			setModified();
		}

	}

	/**
	 * Supplies the texts of the escalation table's two columns.
	 */
	class EscalationTableLabelProvider extends LabelProvider implements ITableLabelProvider
	{
		@Override
		public String getColumnText(Object element, int columnIndex)
		{
			if (!(element instanceof MultiLevelEscalationData.LevelData))
			{
				// Only LevelData rows are expected; any other element throws.
				throw new RuntimeException("getColumnText: element is not of type LevelData!");
			}
			MultiLevelEscalationData.LevelData levelData = (MultiLevelEscalationData.LevelData) element;
			switch (columnIndex)
			{
			// A static threshold is formatted by DateTimeFormat, a referenced one reads "Use date
			// from" plus the parameter name; the suffix names the threshold reference parameter or
			// says "after activation". Example: a static threshold with reference X shows the
			// formatted value followed by " after X".
			case 0: // trigger
				String relativeRefname = null;
				try
				{
					levelData.getThresholdReference();
				}
				catch (UnresolvedParameterReferenceException e)
				{
					relativeRefname = e.getParameterReferences()[0].getName();
				}
				String formatDateTime;
				try
				{
					long threshold = levelData.getThreshold();
					formatDateTime = DateTimeFormat.formatDateTime(threshold);
				}
				catch (UnresolvedParameterReferenceException e)
				{
					formatDateTime = "Use date from " + e.getParameterReferences()[0].getName();
				}
				if (relativeRefname != null)
				{
					formatDateTime += " after " + relativeRefname;
				}
				else
				{
					formatDateTime += " after activation";
				}
				return formatDateTime;
			case 1: // plugin name
				PluginData data = levelData.getEscalationPluginData();
				// The action column shows the escalationActions value for the level's plugin ID.
				return escalationActions.get(data.getPluginID());
			default:
				return "Invalid column: " + columnIndex;
			}
		}

		@Override
		public Image getColumnImage(Object element, int columnIndex)
		{
			return null;
		}

		@Override
		public Image getImage(Object element)
		{
			// Every row gets the same shared image.
			return SharedPlatformImages.getImage("IMG_OBJ_ELEMENTS");
		}
	}

}
