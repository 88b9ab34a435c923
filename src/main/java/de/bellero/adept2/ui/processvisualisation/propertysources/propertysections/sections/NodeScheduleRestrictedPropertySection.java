package de.bellero.adept2.ui.processvisualisation.propertysources.propertysections.sections;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.changeoperations.EndTransaction;
import de.bellero.adept2.core.changeoperations.StartTransaction;
import de.bellero.adept2.core.changeoperations.UpdatePluginDataContainer;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.defaultimplementation.DefaultPluginData;
import de.bellero.adept2.model.common.paramref.ParameterRef;
import de.bellero.adept2.model.common.systemdata.Dependency;
import de.bellero.adept2.model.common.viewer.ModelViewer;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.TimeModelConstants;
import de.bellero.adept2.model.globals.TimeModelConstants.ReferencePoint;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.timemodel.NodeTemporalInformation;
import de.bellero.adept2.model.processmodel.timemodel.ScheduleRestrictedElement;
import de.bellero.adept2.model.processmodel.timemodel.TimeModelTools;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.ui.processvisualisation.timeconstraints.Activator;
import de.bellero.adept2.ui.processvisualisation.propertysources.propertysections.AbstractNodePropertySection;
import de.bellero.adept2.ui.processvisualisation.propertysources.propertysections.NodeTimeConstraintsSection;
import de.bellero.adept2.ui.processvisualisation.timeconstraints.SystemParamaterTools;
import de.bellero.adept2.ui.processvisualisation.wizards.scheduleRestricted.IScheduleRestrictedWizard;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LoggerTools;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.Section;

/**
 * The property section for the node {@link ScheduleRestrictedElement}.
 * Provides the functionality to edit the <code>ScheduleRestrictedElement</code>s
 * of the selected node, in its own control.
 * 
 */

public class NodeScheduleRestrictedPropertySection extends
		AbstractNodePropertySection {

	protected Logger logger = LoggerTools.getLogger(this);
	/** The text field used to display the start schedule restricted element of the selected node */
	private Text startScheduleRestrText;
	
	/** The ScheduleRestrictedElement for the start of the selected node */
	private ScheduleRestrictedElement startSchedule;

	/** The ScheduleRestrictedElement for the completion of the selected node */
	private ScheduleRestrictedElement completionSchedule;

	/** The text field used to display the completion schedule restricted element of the selected node */
	private Text completionScheduleRestrText;

	private Section section;


	/**
	 * Standard constructor
	 * 
	 * @param propertySection The {@link NodeTimeConstraintsSection} into which this section
	 * should be inserted
	 */
	public NodeScheduleRestrictedPropertySection(
			NodeTimeConstraintsSection propertySection) {
		super(propertySection);
	}

	/* (non-Javadoc)
	 * @see de.bellero.adept2.ui.processvisualisation.propertysources.propertysections.AbstractNodePropertySection#commit(de.bellero.adept2.model.processmodel.timemodel.NodeTemporalInformation)
	 */
	@Override
	protected void commit(NodeTemporalInformation nodeTemporalInformation) {
		// Schedule changes never go through this shared commit. They are written at once by
		// updateSchedule when the wizard finishes or clear is pressed, so all this does is reset
		// the modified flag.
		modified = false;
		return;
	}

	/**
	 * Commit the modified schedule restricted element to the process model by invoking
	 * the appropriate changeoperation.
	 * 
	 * @param template The corresponding template
	 * @param node The selected node
	 * @param scheduleRestrictedElement The ScheduleRestrictedElement to be set.Can be NULL in order to remove an
	 * existing ScheduleRestrictedElement
	 * @param referencePoint The ReferencePoint for which the ScheduleRestrictedElement is set
	 */
	private void commit(Template template, Node node,
			ScheduleRestrictedElement scheduleRestrictedElement,
			TimeModelConstants.ReferencePoint referencePoint) {

		// Edits a copy of the node's "TimeData.NodeTemporalInformation" entries and stores that
		// copy back as a new plugin data container in one transaction.
		UpdateManager updateManager = Activator.getModellingClientService()
				.getUpdateManager();
		String transactionLabel = String.format(
				"Changing duration of Node %s", node.getName());

		HashMap<String, String> temporalInformation;
		// Copying keeps the node's other temporal settings. A node without this plugin data starts
		// from an empty map.
		if (node.getPluginData("TimeData.NodeTemporalInformation") != null) {
			temporalInformation = new HashMap<>(node.getPluginData(
					"TimeData.NodeTemporalInformation").getPluginData());
		} else {
			temporalInformation = new HashMap<>();
		}

		// Only temporalInformation is stored below, so the setters in the switch must reach that
		// map through this view.
		NodeTemporalInformation nodeTemporalInformation = ModelViewer
				.createView(temporalInformation,
						NodeTemporalInformation.class);

		// A null element here removes the restriction for that reference point. Any reference
		// point other than START or COMPLETION is rejected.
		switch (referencePoint) {

		case START:
			nodeTemporalInformation.setStartSchedule(scheduleRestrictedElement);
			break;

		case COMPLETION:
			nodeTemporalInformation
					.setCompletionSchedule(scheduleRestrictedElement);
			break;

		default:
			throw new IllegalArgumentException();
		}

		// Started before the try, so the finally always ends the transaction, even if isPossible
		// or the update throws. If isPossible is false, the transaction ends with no change.
		StartTransaction.performOperation((ChangeableTemplate) template,
				updateManager);
		try {
			PluginData nodeTemporalInformationPluginData = new DefaultPluginData(
					"TimeData.NodeTemporalInformation", temporalInformation);
			if (UpdatePluginDataContainer.isPossible(template, node,
					"TimeData.NodeTemporalInformation",
					"TimeData.NodeTemporalInformation",
					nodeTemporalInformationPluginData)) {
				UpdatePluginDataContainer
						.performOperation((ChangeableTemplate) template, node,
								"TimeData.NodeTemporalInformation",
								"TimeData.NodeTemporalInformation",
								nodeTemporalInformationPluginData,
								updateManager);
			}

		} finally {
			EndTransaction.performOperation((ChangeableTemplate) template,
					updateManager, transactionLabel);
		}
	}

	/* (non-Javadoc)
	 * @see de.bellero.adept2.ui.processvisualisation.propertysources.propertysections.AbstractNodePropertySection#createControls(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	public void createControls(Composite parent) {
		String description = "Specify a schedule-based restriction for the activity. It is possible to specify a schedule-based restriction for the start as well as the completion of the activity.";

		// Starts collapsed; setInput expands it when the node already has a start or completion
		// schedule.
		this.section = createSection(parent, "Schedule Restriction", description);
		setComposite(this.section);
		this.section.setExpanded(false);

		Composite scheduleRestrictedClient = toolkit.createComposite(this.section);
		section.setClient(scheduleRestrictedClient);
		// One column, so the start and completion groups stack vertically.
		scheduleRestrictedClient.setLayout(new GridLayout(1, false));

		createScheduleRestrictedGroup(scheduleRestrictedClient);
	
	}		

	/**
	 * Create the controls within the <code>Group</code>; these are a Text
	 * field showing the ScheduleRestrictedElement(s) (one per start or completion),
	 * and two associated buttons.
	 * 
	 * @param scheduleRestrictedClient  The Group in which to embed created controls
	 */
	private void createScheduleRestrictedGroup(Composite scheduleRestrictedClient) {
		/*** Start schedule restricted elements ***/
		Group startScheduleGroup = toolkit.createGroup(scheduleRestrictedClient, "Activity Start");
		// Two columns: the text field on the left, the button wrapper on the right.
		GridLayout startLayout = new GridLayout(2, false);
		startLayout.horizontalSpacing = 10;
		startScheduleGroup.setLayout(startLayout);

// Text
		startScheduleRestrText = new Text(startScheduleGroup, SWT.BORDER
				| SWT.SINGLE | SWT.WRAP);

		GridData startGridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		startGridData.minimumHeight = 200;
		startGridData.widthHint = 300;
		this.startScheduleRestrText.setLayoutData(startGridData);

		this.startScheduleRestrText.setText("not set ");
		// Read-only; the text only changes through the change and clear buttons.
		this.startScheduleRestrText.setEditable(false);
// Buttons
// Wrapper
		Composite buttonWrapper = toolkit.createComposite(startScheduleGroup);
		// Equal-width columns give change and clear the same width.
		buttonWrapper.setLayout(new GridLayout(2, true));
//CHANGE
		Button scheduleChangeButton = toolkit.createButton(
				buttonWrapper, "change", SWT.NONE);
		scheduleChangeButton.setEnabled(true);
		scheduleChangeButton
				.addSelectionListener(new SelectionListener() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						// The wizard commits the result itself on OK. It returns null on cancel,
						// and the field then keeps its previous element.
						ScheduleRestrictedElement scheduleRestrictedElement = openScheduleRestrictedElementWizard(
								propertySection.getPart().getSite().getShell(),
								getTemplate(), getNode(),
								startSchedule,
								ReferencePoint.START);
						if (scheduleRestrictedElement != null) {
							startSchedule = scheduleRestrictedElement;
							setDataToWidgets();
						}
					}

					@Override
					public void widgetDefaultSelected(
							SelectionEvent e) {
						// Default selection, such as pressing Enter, acts like a click.
						widgetSelected(e);
					}
				});
		scheduleChangeButton.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
//CLEAR
		Button startClearButton = toolkit.createButton(buttonWrapper, "clear", SWT.NONE);
		startClearButton.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		startClearButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The old element is kept so its parameter bindings can be removed. Passing null
				// commits removal of the restriction, and the empty map adds no new bindings.
				ScheduleRestrictedElement oldStartSchedule = startSchedule;
				startSchedule = null;
				Map<String, Dependency> emptyMap = Collections.emptyMap();
				updateSchedule(getTemplate(), getNode(), ReferencePoint.START, oldStartSchedule, startSchedule, emptyMap);
				setDataToWidgets();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
		});


		/*** Completion schedule restricted elements ***/
		Group completionScheduleGroup = toolkit.createGroup(scheduleRestrictedClient, "Activity Completion");
		GridLayout completionLayout = new GridLayout(2, false);
		completionLayout.horizontalSpacing = 10;
		completionScheduleGroup.setLayout(completionLayout);

// Text
		completionScheduleRestrText = new Text(completionScheduleGroup, SWT.BORDER
				| SWT.SINGLE | SWT.WRAP);
		GridData completionGridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		completionGridData.minimumHeight = 200;
		completionGridData.widthHint = 300;
		this.completionScheduleRestrText.setLayoutData(completionGridData);
		this.completionScheduleRestrText.setText("not set ");
		this.completionScheduleRestrText.setEditable(false);
// Buttons
// Wrapper
		Composite completionButtonWrapper = toolkit.createComposite(completionScheduleGroup);
		completionButtonWrapper.setLayout(new GridLayout(2, true));
//CHANGE
		Button completionChangeButton = toolkit.createButton(completionButtonWrapper, "change", 524288);
		completionChangeButton.setEnabled(true);
		completionChangeButton.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		completionChangeButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				ScheduleRestrictedElement scheduleRestrictedElement = openScheduleRestrictedElementWizard(
						propertySection.getPart().getSite().getShell(),
						getTemplate(), getNode(),
						completionSchedule,
						ReferencePoint.COMPLETION);
				if (scheduleRestrictedElement != null) {
					completionSchedule = scheduleRestrictedElement;
					setDataToWidgets();
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
		});
//CLEAR
		Button completionClearButton = toolkit.createButton(completionButtonWrapper, "clear", 524288);
		completionClearButton.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		completionClearButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Same as the start clear: null removes the completion restriction, and the empty
				// map adds no bindings.
				ScheduleRestrictedElement oldSchedule = completionSchedule;
				completionSchedule = null;
				Map<String, Dependency> emptyMap = Collections.emptyMap();
				updateSchedule(getTemplate(), getNode(), ReferencePoint.COMPLETION, oldSchedule, completionSchedule, emptyMap);
				setDataToWidgets();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
		});
		
	}

	/**
	 * Open the appropriate {@link IScheduleRestrictedWizard} for editing the
	 * <code>ScheduleRestrictedElement</code> of the selected <code>Node</code> 
	 * 
	 * @param shell
	 *            The corresponding <code>Shell</code>
	 * @param template
	 *            The <code>Template</code> to which the <code>Node</code>
	 *            belongs
	 * @param node
	 *            The <code>Node</code> to be edited (selected)
	 * @param oldSchedule The <code>ScheduleRestrictedElement</code> to be edited
	 * @param referencePoint The <code>ReferencePoint</code> to which the ScheduleRestrictedElement belongs
	 * @return The new <code>ScheduleRestrictedElement</code>, or <code>null</code> if the wizard was cancelled
	 */
	protected ScheduleRestrictedElement openScheduleRestrictedElementWizard(
			Shell shell, Template template, Node node,
			ScheduleRestrictedElement oldSchedule, ReferencePoint referencePoint) {
		// Needs at least one installed extension providing an IScheduleRestrictedWizard; otherwise
		// the lookup yields null.
		IScheduleRestrictedWizard scheduleWizard = getScheduleRestrictedElementWizard();
		scheduleWizard.init(template, node, oldSchedule, referencePoint);
		WizardDialog wizard = new WizardDialog(shell, scheduleWizard );
		int open = wizard.open();

		// Only on OK is the change committed, and this happens before returning. Callers then just
		// update their field and the display.
		if (open == Dialog.OK) {
			ScheduleRestrictedElement newSchedule = scheduleWizard.getScheduleRestrictedElement();
			Map<String, Dependency> parameterBindings = scheduleWizard.getParameterBindings();

			updateSchedule(template, node, referencePoint, oldSchedule, newSchedule, parameterBindings);
			return newSchedule;
		}
		return null;
	}

	/*
	 * Updates the schedule restriction and the respective parameter bindings
	 * 
	 * @param template The <code> Template </code>, to which the <code> scheduleRestrictedElement <code> belongs
	 * @param node The <code> Node </code>, to which the <code> scheduleRestrictedElement <code> belongs
	 * @param referencePoint The <code> ReferencePoint </code> to which the <code> ScheduleRestrictedElement <code> belongs
	 * @param oldSchedule the old  <code> ScheduleRestrictedElement <code> to be replaced
	 * @param newSchedule the new <code> ScheduleRestrictedElement <code>
	 * @param parameterBindings
	 */
	public void updateSchedule(Template template, Node node, ReferencePoint referencePoint,
			ScheduleRestrictedElement oldSchedule, ScheduleRestrictedElement newSchedule,
			Map<String, Dependency> parameterBindings) {
		// The restriction is committed in its own transaction before the bindings change. With a
		// null oldSchedule, no old bindings are removed.
		commit(template, node, newSchedule, referencePoint);
		Set<String> oldParameterBindings = Collections.emptySet();
		if (oldSchedule != null) {
			oldParameterBindings = getParameters(oldSchedule);
		}
		UpdateManager updateManager = Activator.getModellingClientService().getUpdateManager();
		SessionToken session = Activator.getModellingClientService().getSessionToken();
		// Collects problems from the binding changes. The template identifier is built with
		// "localhost" as host.
		CheckReport checkReport = new CheckReport(ProcessElementIdentifierTools.getTemplateIdentifier(template, "localhost"));
		updateParameterBinding(session, template, node, oldParameterBindings, parameterBindings, checkReport, updateManager);

		// Compares by enum order, so WARNING and anything ordered after it is logged. Nothing is
		// thrown, and the committed restriction stays.
		if (checkReport.getCheckResult().ordinal() >= CheckReport.ResultType.WARNING.ordinal()) {
			logger.severe(new StringBuilder("Unable to perform all changes:\n").append(checkReport.getReportSummary()).toString());
		}
	}
	
	/*
	 * Checks, which parameter bindings must be added or removed. Then attempts to remove/add them.
	 * 
	 * @param session The session token used for the operations. 
	 * @param template
	 * @param node
	 * @param oldParameterBindings
	 * @param parameterBindings
	 * @param checkReport
	 * @param updateManager
	 */
	public void updateParameterBinding(SessionToken session, Template template, Node node, 
			Set<String> oldParameterBindings, Map<String, Dependency> parameterBindings,
			CheckReport checkReport, UpdateManager updateManager) {
		// removeAll changes the passed set, so it must be modifiable unless empty. Example: old
		// {a, b} and new {b, c} removes a only, then adds b and c below.
		if (oldParameterBindings != null) {
			if (parameterBindings != null) {
				oldParameterBindings.removeAll(parameterBindings.keySet());
			}
			for (String parameterName : oldParameterBindings) {
				SystemParamaterTools.removeParameterConnection(session, template, node, updateManager, checkReport, parameterName);
			}
		}

		if ( parameterBindings != null ) {
			for ( Map.Entry<String, Dependency> entry: parameterBindings.entrySet()) {
				// Each binding value must be non-null and carry a DataElement argument, or this
				// cast fails.
				DataElement dataElement = (DataElement)entry.getValue().getArgument();
				SystemParamaterTools.addParameterConnection(session, template, node, dataElement, updateManager, checkReport, entry.getKey(), ProcessConstants.UNIVERSAL_IDENTIFIER_ID, dataElement.getDataType());
			}
		}
	}
	
	/**
	 *
	 * Extract a list of distinct parameter names from the given <code>ScheduleRestrictedElement</code>.
	 * 
	 * @param scheduleRestrictedElement
	 * @return The names of the referenced parameters
	 */
	public Set<String> getParameters(ScheduleRestrictedElement scheduleRestrictedElement) {
		// getParameterRefs returns an empty set, so this always yields an empty but modifiable
		// HashSet, which updateParameterBinding may modify.
		Set<ParameterRef> paramatereRefs = getParameterRefs(scheduleRestrictedElement);
		
		Set<String> result = new HashSet<>();
		for (ParameterRef ref: paramatereRefs) {
			result.add(ref.getName());
		}
		return result;
	}

	/**
	 * Find all {@link ParameterRef} instances used in a <code>ScheduleRestrictedElement</code>;
	 * currently none are referenced, so the result is always empty.
	 * 
	 * @param scheduleRestrictedElement
	 * @return An empty set
	 */
	
	private Set<ParameterRef> getParameterRefs(ScheduleRestrictedElement scheduleRestrictedElement) {
		return Collections.emptySet();
	}
	
	/* (non-Javadoc)
	 * @see de.bellero.adept2.ui.processvisualisation.propertysources.propertysections.AbstractNodePropertySection#setInput(de.bellero.adept2.model.processmodel.Template, de.bellero.adept2.model.processmodel.Node)
	 */
	@Override
	public void setInput(Template template, Node node) {

		super.setInput(template, node);
		// Stays false unless the node already has a start or a completion schedule.
		boolean expanded = false;

		if (node != null) {

// Start schedule
			this.startSchedule = TimeModelTools.getStartSchedule(node);
			// A node without a start schedule gets a fresh element with its reference point set,
			// so the wizard always receives an element to edit. The node itself is not changed
			// here.
			if (this.startSchedule == null) {
				this.startSchedule = ModelViewer
						.createNew(ScheduleRestrictedElement.class);
				this.startSchedule.setReferencePoint(ReferencePoint.START);
			} else {
				expanded = true;
			}
// Completion schedule
			this.completionSchedule = TimeModelTools.getCompletionSchedule(node);
			if (this.completionSchedule == null) {
				this.completionSchedule = ModelViewer
						.createNew(ScheduleRestrictedElement.class);
				this.completionSchedule.setReferencePoint(ReferencePoint.COMPLETION);
			} else {
				expanded = true;
			}

		} else {
			// With no node, both displays fall back to "not set".
			this.startSchedule = null;
			this.completionSchedule = null;
		}

		setDataToWidgets();
		this.section.setExpanded(expanded);
		// Loading input is not an edit.
		modified = false;
	}


	/**
	 * Set the data contained within the <code>ScheduleRestrictedElement</code>s
	 * to their represent display Text-fields.
	 */
	public void setDataToWidgets() {
		
// Start schedule
		if (startSchedule != null) {
			// A null element and an element without a schedule string both show "not set".
			if ( this.startSchedule.getSchedule() != null ) {
				this.startScheduleRestrText.setText(this.startSchedule.getSchedule());
			} else {
				startScheduleRestrText.setText("not set");
			}
		} else {
			startScheduleRestrText.setText("not set");
		}
// Completion schedule restricted elements
		if (completionSchedule != null) {
			if ( this.completionSchedule.getSchedule() != null ) {
				this.completionScheduleRestrText.setText(this.completionSchedule.getSchedule());
			} else {
				this.completionScheduleRestrText.setText("not set");
			}
		} else {
			this.completionScheduleRestrText.setText("not set");
		}
	}
	
	/**
	 * Returns the last contributed extension that implements IScheduleRestrictedWizard, as a new
	 * instance on every call, or null if there is none. A CoreException ends the search and keeps
	 * whatever was found before it.
	 */
	private IScheduleRestrictedWizard getScheduleRestrictedElementWizard() {
		IScheduleRestrictedWizard wizard = null;
		
		IConfigurationElement[] config = Platform.getExtensionRegistry()
				.getConfigurationElementsFor(
						"de.bellero.adept2.ui.processvisualisation.timeconstraints.ScheduleRestrictedWizard");
		
		try {
			for (IConfigurationElement element : config) {
				System.out.println("Evaluating extension");
				Object o = element.createExecutableExtension("class");
				if (o instanceof IScheduleRestrictedWizard) {
					wizard = (IScheduleRestrictedWizard) o;
				}
			}
		} catch (CoreException ex) {
			System.out.println(ex.getMessage());
		}
		return wizard;
	}

}
