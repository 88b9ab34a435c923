/*
 * Edits the fixed start and completion dates of a process node in a collapsible property section.
 * Each date has its own group with a read-only text and "change" and "clear" buttons. setInput
 * reads both dates from the node into the fields, and setDataToWidgets shows them. A change runs
 * the wizard, while a clear uses a null date with no bindings. Either way, updateFixedDate writes
 * the date into the node's temporal plugin data inside a transaction and then syncs parameter
 * connections. createControls must run before setInput, because setDataToWidgets uses the text
 * widgets and the section.
 */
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
import de.bellero.adept2.model.globals.TimeModelConstants.ReferencePoint;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.timemodel.FixedDate;
import de.bellero.adept2.model.processmodel.timemodel.FixedDateUpdateProcedureData;
import de.bellero.adept2.model.processmodel.timemodel.NodeTemporalInformation;
import de.bellero.adept2.model.processmodel.timemodel.TimeModelTools;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.ui.processvisualisation.timeconstraints.Activator;
import de.bellero.adept2.ui.processvisualisation.propertysources.propertysections.AbstractNodePropertySection;
import de.bellero.adept2.ui.processvisualisation.propertysources.propertysections.NodeTimeConstraintsSection;
import de.bellero.adept2.ui.processvisualisation.timeconstraints.SystemParamaterTools;
import de.bellero.adept2.ui.processvisualisation.wizards.fixedDate.IFixedDateWizard;
import de.bellero.adept2.ui.processvisualisation.wizards.fixedDate.selectionwizard.FixedDateWizard;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LoggerTools;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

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

public class NodeFixedDatePropertySection extends AbstractNodePropertySection {

	/**
	 * Used only to report failed parameter changes at the end of updateFixedDate.
	 */
	protected Logger							logger	= LoggerTools.getLogger(this);

	private Text								startFixedDateTime;
	private Text								completionFixedDateTime;

	/**
	 * The dates currently shown, with null meaning none. They are replaced by setInput, by a
	 * finished wizard or by a clear.
	 */
	private FixedDate							startFixedDate;
	private FixedDate							completionFixedDate;

	private Section								section;




	public NodeFixedDatePropertySection(NodeTimeConstraintsSection propertySection) {
		super(propertySection);
	}

	@Override
	protected void commit(NodeTemporalInformation nodeTemporalInformation) {
	}

	@Override
	public void createControls(Composite parent) {
		section = createSection(parent, "Fixed Date", "Specify a fixed date for executing the Activity. It is possible to specify a fixed date for the start as well as the completion of the activity. Fixed dates are generally provided by some data element.");

		setComposite(section);

		// Starts collapsed. setDataToWidgets later expands it whenever at least one date is set.
		section.setExpanded(false);

		Composite fixeDateSectionClient = toolkit.createComposite(section);
		section.setClient(fixeDateSectionClient);

		// Two equal-width columns, so the start and completion groups sit side by side.
		fixeDateSectionClient.setLayout(new GridLayout(2, true));

		createFixedDateGroup(fixeDateSectionClient);
	}

	private void createFixedDateGroup(Composite fixeDateSectionClient) {
		Group startDateGroup = toolkit.createGroup(fixeDateSectionClient, "Activity Start");
		// Two columns, so the text spanning both sits above the change and clear buttons, which
		// share one row.
		GridLayout gl = new GridLayout(2, false);
		gl.horizontalSpacing = 10;
		startDateGroup.setLayout(gl);
		startDateGroup.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));

		startFixedDateTime = new Text(startDateGroup, SWT.MULTI | SWT.BORDER);
		GridData gridData = new GridData(GridData.FILL, GridData.FILL, true, false);
		gridData.heightHint = 45;
		gridData.horizontalSpan = 2;
		startFixedDateTime.setLayoutData(gridData);
		startFixedDateTime.setText("not set");
		// Read-only because dates are set only through the wizard and cleared only with the clear
		// button.
		startFixedDateTime.setEditable(false);

		Button startFixedDateChangeButton = toolkit.createButton(startDateGroup, "change", SWT.NO_FOCUS);

		Button startClearButton = toolkit.createButton(startDateGroup, "clear", SWT.NO_FOCUS);

		startFixedDateChangeButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// The wizard commits the change to the model itself before returning, so this
				// handler only refreshes local state. A cancelled wizard returns null and leaves
				// everything unchanged.
				FixedDate fixedDate = openFixedDateWizard(propertySection.getPart().getSite().getShell(), getTemplate(), getNode(), startFixedDate, ReferencePoint.START);
				if (fixedDate != null) {
					startFixedDate = fixedDate;
					setDataToWidgets();
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
		});

		startClearButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// The old date is kept because updateFixedDate needs it to find which parameters
				// to disconnect. For example, if the old date used parameters {a, b}, the empty
				// map below leaves both to be removed.
				FixedDate oldFixedDate = startFixedDate;
				startFixedDate = null;
				Map<String, Dependency> emptyMap = Collections.emptyMap();
				updateFixedDate(getTemplate(), getNode(), ReferencePoint.START, oldFixedDate, startFixedDate, emptyMap);
				setDataToWidgets();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
		});

		Group completionDateGroup = toolkit.createGroup(fixeDateSectionClient, "Activity Completion");
		GridLayout gl1 = new GridLayout(2, false);
		gl1.horizontalSpacing = 10;
		completionDateGroup.setLayout(gl1);
		completionDateGroup.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));

		completionFixedDateTime = new Text(completionDateGroup, SWT.MULTI | SWT.BORDER);
		GridData gridData1 = new GridData(GridData.FILL, GridData.FILL, true, false);
		gridData1.heightHint = 45;
		gridData1.horizontalSpan = 2;
		completionFixedDateTime.setLayoutData(gridData1);
		completionFixedDateTime.setText("not set");
		completionFixedDateTime.setEditable(false);

		Button completionFixedDateChangeButton = toolkit.createButton(completionDateGroup, "change", SWT.NO_FOCUS);

		Button completionClearButton = toolkit.createButton(completionDateGroup, "clear", SWT.NO_FOCUS);

		completionFixedDateChangeButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Same flow as the start button, but the wizard and commit target the COMPLETION
				// reference point.
				FixedDate fixedDate = openFixedDateWizard(propertySection.getPart().getSite().getShell(), getTemplate(), getNode(), completionFixedDate, ReferencePoint.COMPLETION);
				if (fixedDate != null) {
					completionFixedDate = fixedDate;
					setDataToWidgets();
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
		});

		completionClearButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Same as clearing the start date: the old date supplies the parameters to remove,
				// and the empty map adds none.
				FixedDate oldFixedDate = completionFixedDate;
				completionFixedDate = null;
				Map<String, Dependency> emptyMap = Collections.emptyMap();
				updateFixedDate(getTemplate(), getNode(), ReferencePoint.COMPLETION, oldFixedDate, completionFixedDate, emptyMap);
				setDataToWidgets();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
		});

	}

	@Override
	public void setInput(Template template, Node node) {
		super.setInput(template, node);

		// A null node clears both dates, so the widgets show "not set" and the section collapses.
		if (node != null) {
			startFixedDate = TimeModelTools.getStartFixedDate(node);
			completionFixedDate = TimeModelTools.getCompletionFixedDate(node);
		} else {
			startFixedDate = null;
			completionFixedDate = null;
		}

		setDataToWidgets();
		// Reset after loading, so that showing a node's existing data is not counted as an edit.
		modified = false;
	}

	/**
	 * Renders the two dates and expands the section only if at least one is set. For example,
	 * start set and completion null give expanded = true. A set date is shown by its procedure's
	 * description, or by its procedure ID when the description is null or empty. A date without an
	 * update procedure leaves the previous text in place.
	 */
	private void setDataToWidgets() {
		boolean expanded = false;
		if (startFixedDate == null) {
			startFixedDateTime.setText("not set");
		} else {
			if (startFixedDate.getFixedDateUpdateProcedure() != null) {
				FixedDateUpdateProcedureData procedure = startFixedDate.getFixedDateUpdateProcedure();
				String description = procedure.getDescription();
				String text = (description != null && !description.isEmpty()) ? description : procedure.getProcedureID();
				startFixedDateTime.setText(text);
			}
			expanded |= true;
		}

		if (completionFixedDate == null) {
			completionFixedDateTime.setText("not set");
		} else {
			if (completionFixedDate.getFixedDateUpdateProcedure() != null) {
				FixedDateUpdateProcedureData procedure = completionFixedDate.getFixedDateUpdateProcedure();
				String description = procedure.getDescription();
				completionFixedDateTime.setText((description != null && !description.isEmpty()) ? description : procedure.getProcedureID());
			}
			expanded |= true;
		}

		section.setExpanded(expanded);
	}

	public FixedDate openFixedDateWizard(Shell shell, Template template, Node node, FixedDate oldFixedDate, ReferencePoint referencePoint) {

		// The wizard gets the current date, so it can start from existing settings for this
		// reference point.
		IFixedDateWizard fixedDateWizard = new FixedDateWizard();
		fixedDateWizard.init(template, node, oldFixedDate, referencePoint);

		WizardDialog wizard = new WizardDialog(shell, fixedDateWizard);

		int open = wizard.open();
		// 0 is the JFace OK return code, which WizardDialog gives when the user finishes. Any
		// other code is treated as a cancel.
		if (open == 0) {
			FixedDate newFixedDate = fixedDateWizard.getFixedDate();

			Map<String, Dependency> parameterBindings = fixedDateWizard.getParameterBindings();
			updateFixedDate(template, node, referencePoint, oldFixedDate, newFixedDate, parameterBindings);

			return newFixedDate;
		} else {
			return null;
		}
	}

	/**
	 * Commits the new date, which may be null, and then syncs parameter connections: parameters
	 * used by the old date but missing from the new bindings are removed, and every new binding is
	 * added. Problems from those steps are collected in one CheckReport.
	 */
	public void updateFixedDate(Template template, Node node, ReferencePoint referencePoint, FixedDate oldFixedDate, FixedDate newFixedDate,
	        Map<String, Dependency> parameterBindings) {

		commit(template, node, newFixedDate, referencePoint);

		// find all removed parameter
		Set<String> oldParameterBindings = Collections.emptySet();
		// With no old date there is nothing to remove, so the empty set skips all removals.
		if (oldFixedDate != null)
			oldParameterBindings = getParameters(oldFixedDate);

		UpdateManager updateManager = Activator.getModellingClientService().getUpdateManager();
		SessionToken session = Activator.getModellingClientService().getSessionToken();
		CheckReport checkReport = new CheckReport(ProcessElementIdentifierTools.getTemplateIdentifier(template, "localhost")); // check for errors

		updateParameterBinding(session, template, node, oldParameterBindings, parameterBindings, checkReport, updateManager);

		// Logs any result whose ordinal is at or beyond WARNING, so warnings are reported as
		// severe too. Nothing is thrown, so the caller still refreshes the widgets.
		if (checkReport.getCheckResult().ordinal() >= CheckReport.ResultType.WARNING.ordinal())
			logger.severe("Unable to perform all changes:\n" + checkReport.getReportSummary());
	}

	/**
	 * Runs removals before additions. The old set is changed in place, so callers must pass a set
	 * they no longer need; getParameters returns a new one each time. Either argument may be null,
	 * which skips the matching step.
	 */
	public void updateParameterBinding(SessionToken session, Template template, Node node, Set<String> oldParameterBindings,
	        Map<String, Dependency> parameterBindings, CheckReport checkReport,
	        UpdateManager updateManager) {
		// remove missing parameters
		if (oldParameterBindings != null) {
			// keep only the old parameters that are no longer bound
			if (parameterBindings != null)
				oldParameterBindings.removeAll(parameterBindings.keySet());

			// Each remaining name was bound by the old date and is not a key of the new bindings.
			// For old {a, b} and new {b, c}, only a is removed here.
			for (String parameterName : oldParameterBindings)
				SystemParamaterTools.removeParameterConnection(session, template, node, updateManager, checkReport, parameterName);
		}

		// add parameter links
		if (parameterBindings != null) {
			// Adds a connection for every binding, including ones that were already bound before.
			for (Map.Entry<String, Dependency> entry : parameterBindings.entrySet()) {
				// The binding's argument is cast to a DataElement. Its data type and the map key,
				// as the parameter name, are passed on.
				DataElement dataElement = (DataElement) entry.getValue().getArgument();
				SystemParamaterTools.addParameterConnection(session, template, node, dataElement, updateManager, checkReport, entry.getKey(),
				        ProcessConstants.UNIVERSAL_IDENTIFIER_ID, dataElement.getDataType());

			}
		}
	}

	/**
	 * Writes one reference point's date into the node's temporal plugin data map and leaves the
	 * other point's entries as they were.
	 */
	private void commit(Template template, Node node, FixedDate newFixedDate, ReferencePoint referencePoint) {

		UpdateManager updateManager = Activator.getModellingClientService().getUpdateManager();

		String transactionLabel = String.format("Changing duration of Node %s", node.getName());
		Map<String, String> temporalInformation;

		if (node.getPluginData("TimeData.NodeTemporalInformation") != null) {
			// Copies the existing entries, so the node's current plugin data map is not changed
			// directly, and only the changed key differs in what gets saved.
			temporalInformation = new HashMap<String, String>(node.getPluginData("TimeData.NodeTemporalInformation").getPluginData());
		} else {
			temporalInformation = new HashMap<String, String>();
		}
		// The setters below act through this view on temporalInformation, which is the map saved
		// further down.
		NodeTemporalInformation nodeTemporalInformation = ModelViewer.createView(temporalInformation, NodeTemporalInformation.class);

		switch (referencePoint) {
			case START:
				nodeTemporalInformation.setStartFixedDate(newFixedDate);
				break;
			case COMPLETION:
				nodeTemporalInformation.setCompletionFixedDate(newFixedDate);
				break;
			default:
				// Only START and COMPLETION are handled. Any other reference point fails before a
				// transaction is opened.
				throw new IllegalArgumentException();
		}

		// The transaction is opened only after the switch, and the finally block below always
		// closes it, even if the update throws.
		StartTransaction.performOperation((ChangeableTemplate) template, updateManager);

		try {

			PluginData nodeTemporalInformationPluginData = new DefaultPluginData("TimeData.NodeTemporalInformation", temporalInformation);

			// If the update is not possible, the transaction is still ended but nothing is
			// written, and the caller is not told.
			if (UpdatePluginDataContainer.isPossible(template, node, "TimeData.NodeTemporalInformation", "TimeData.NodeTemporalInformation",
			        nodeTemporalInformationPluginData)) {
				UpdatePluginDataContainer.performOperation((ChangeableTemplate) template, node, "TimeData.NodeTemporalInformation",
				        "TimeData.NodeTemporalInformation", nodeTemporalInformationPluginData, updateManager);
			}

		} finally {
			EndTransaction.performOperation((ChangeableTemplate) template, updateManager, transactionLabel);
		}

	}

	/**
	 * Turns the date's parameter references into their names. References with the same name
	 * collapse into one entry. A new mutable set is always returned, which updateParameterBinding
	 * relies on when it removes entries.
	 */
	public Set<String> getParameters(FixedDate fixedDate) {
		Set<ParameterRef> paramatereRefs = getParameterRefs(fixedDate);

		Set<String> result = new HashSet<String>();
		for (ParameterRef ref : paramatereRefs) {
			result.add(ref.getName());
		}

		return result;
	}

	/**
	 * Returns an empty set when the date has no update procedure or the procedure has no
	 * configuration.
	 */
	private Set<ParameterRef> getParameterRefs(FixedDate fixedDate) {

		FixedDateUpdateProcedureData updateProcedure = fixedDate.getFixedDateUpdateProcedure();
		if (updateProcedure != null) {

			PluginData configuration = updateProcedure.getConfiguration();
			if (configuration != null)
				return SystemParamaterTools.getParamaterRefs(configuration);
		}

		return Collections.emptySet();

	}

}
