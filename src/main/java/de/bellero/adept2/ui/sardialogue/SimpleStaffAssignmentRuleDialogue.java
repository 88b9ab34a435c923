/*
 * A modal dialogue for editing a staff assignment rule. open resets the state for each use and
 * blocks until the dialogue closes. Each edit of the rule text, including text added from the
 * entity tabs, calls ruleChanged, which refreshes the parameter table and the syntax problems; an
 * error report disables OK. On OK the text and the parameter bindings for the references still in
 * the text are stored, and the getters return them only if the dialogue was confirmed. The
 * parameter table and binding editing exist only when a dependency provider was passed.
 */
package de.bellero.adept2.ui.sardialogue;

import de.bellero.adept2.Activator;
import de.bellero.adept2.core.orgmodelmanager.OrgModelException;
import de.bellero.adept2.core.orgmodelmanager.OrgModelManager;
import de.bellero.adept2.model.common.paramref.ParameterRef;
import de.bellero.adept2.model.common.systemdata.SystemDataTools;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.orgmodel.Entity;
import de.bellero.adept2.model.orgmodel.EntityType;
import de.bellero.adept2.model.orgmodel.OrgPolicyReport;
import de.bellero.adept2.model.processmodel.systemdata.Dependency;
import de.bellero.adept2.model.processmodel.systemdata.DependencyProvider;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LoggerTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;

/**
 * Standard staff assignment rule dialogue: a text field for the rule, lists of agents, org units
 * and roles whose entries can be added to the rule, a table binding the parameter references of the
 * rule to dependencies (if a dependency provider is given) and the problems the org model manager
 * reports for the rule.
 */
public class SimpleStaffAssignmentRuleDialogue extends TitleAreaDialog implements StaffAssignmentRuleDialogue {

	/** ID of the button checking whether the rule can be resolved. */
	private static final int CHECK_ID = IDialogConstants.CLIENT_ID + 1;

	/** Entity types that can be added to the rule, in the order of their tabs. */
	private static final EntityType[] ENTITY_TYPES = { EntityType.AGENT, EntityType.ORG_UNIT, EntityType.ROLE };

	/** Tab titles of {@link #ENTITY_TYPES}. */
	private static final String[] ENTITY_TITLES = { "Agents", "Org Units", "Roles" };

	/**
	 * Logs failures to load entities or to check the rule; the user sees the same message as the
	 * dialogue's error message.
	 */
	protected final Logger logger = LoggerTools.getLogger(this);

	private final OrgModelManager orgModelManager;

	/** The rule the dialogue was opened with. */
	private String initialRule;

	/** The rule being edited; after OK the confirmed one. */
	private String rule;

	private DependencyProvider dependencyProvider;

	/** Dependencies the user chose for parameter references, by parameter name. */
	private final Map<String, Dependency> chosenBindings = new HashMap<String, Dependency>();

	/** Bindings of the confirmed rule. */
	private final Map<String, Dependency> bindings = new LinkedHashMap<String, Dependency>();

	private boolean confirmed;

	private Text ruleText;

	private TableViewer parametersViewer;

	private TableViewer problemsViewer;

	/**
	 * @param parentShell
	 *            the parent shell
	 * @param orgModelManager
	 *            the org model manager checking the rule and listing the entities
	 */
	public SimpleStaffAssignmentRuleDialogue(Shell parentShell, OrgModelManager orgModelManager) {
		super(parentShell);
		this.orgModelManager = ArgChecks.notNull(orgModelManager, "orgModelManager");
		// Adds resizing and maximizing to the shell style set by the superclass.
		setShellStyle(getShellStyle() | SWT.RESIZE | SWT.MAX);
	}

	@Override
	public boolean open(String staffAssignmentRule) {
		// Without a provider the parameter table is left out, and checks are run with no
		// dependency provider.
		return open(staffAssignmentRule, null);
	}

	@Override
	public boolean open(String staffAssignmentRule, DependencyProvider dependencyProvider) {
		// The state is reset so the same dialogue object can be opened again. parametersViewer is
		// set to null because a previous open may have created a table that is already disposed,
		// and ruleChanged would otherwise update it.
		this.initialRule = staffAssignmentRule;
		this.rule = staffAssignmentRule == null ? "" : staffAssignmentRule;
		this.dependencyProvider = dependencyProvider;
		this.chosenBindings.clear();
		this.bindings.clear();
		this.confirmed = false;
		this.parametersViewer = null;

		setBlockOnOpen(true);
		// Blocking makes open() return only after the dialogue is closed, so its return code tells
		// whether OK was pressed.
		this.confirmed = open() == Window.OK;
		return this.confirmed;
	}

	@Override
	public boolean wasConfirmed() {
		return this.confirmed;
	}

	@Override
	public boolean wasStaffAssignmentRuleChanged() {
		// A null initial rule counts as empty, so confirming an empty rule after opening with null
		// reports no change.
		return this.confirmed && !this.rule.equals(this.initialRule == null ? "" : this.initialRule);
	}

	@Override
	public String getStaffAssignmentRule() {
		// Without confirmation this returns the initial rule unchanged, which can be null.
		return this.confirmed ? this.rule : this.initialRule;
	}

	@Override
	public Map<String, Dependency> getParameterBindings() {
		// Always returns a new map, and an empty one unless the dialogue was confirmed, so callers
		// cannot change the stored bindings.
		return this.confirmed ? new HashMap<String, Dependency>(this.bindings) : new HashMap<String, Dependency>();
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Staff Assignment Rule");
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		setTitle("Staff Assignment Rule");
		setMessage("Edit the rule or add agents, org units and roles from the lists.");

		Composite comp = new Composite(area, SWT.NONE);
		comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		comp.setLayout(new GridLayout(1, false));

		// rule
		new Label(comp, SWT.NONE).setText("Rule:");
		// The rule text is set before the modify listener is attached, so no check runs yet; the
		// first check is made once the OK button exists.
		this.ruleText = new Text(comp, SWT.MULTI | SWT.BORDER | SWT.WRAP | SWT.V_SCROLL);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		gd.widthHint = 600;
		// Sizes the field for about four lines of text.
		gd.heightHint = 4 * this.ruleText.getLineHeight();
		this.ruleText.setLayoutData(gd);
		this.ruleText.setText(this.rule);
		this.ruleText.addModifyListener(e -> ruleChanged());

		// entities
		TabFolder folder = new TabFolder(comp, SWT.NONE);
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.heightHint = 200;
		folder.setLayoutData(gd);
		// ENTITY_TITLES must have the same length and order as ENTITY_TYPES, because it is read
		// with the same index.
		for (int i = 0; i < ENTITY_TYPES.length; i++) {
			createEntityTab(folder, ENTITY_TYPES[i], ENTITY_TITLES[i]);
		}

		// parameter bindings
		if (this.dependencyProvider != null) {
			createParametersTable(comp);
		}

		// problems
		new Label(comp, SWT.NONE).setText("Problems:");
		// The problems viewer is created after the rule field but before any check can run, which
		// showReport relies on.
		this.problemsViewer = new TableViewer(comp, SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL);
		Table table = this.problemsViewer.getTable();
		gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		gd.heightHint = 5 * table.getItemHeight();
		table.setLayoutData(gd);
		TableLayout tl = new TableLayout();
		tl.addColumnData(new ColumnWeightData(100));
		table.setLayout(tl);
		// A single column that takes the full table width through the TableLayout.
		new TableViewerColumn(this.problemsViewer, SWT.LEFT);
		this.problemsViewer.setContentProvider(new ProblemsContentProvider());
		this.problemsViewer.setLabelProvider(new ProblemsTableLabelProvider());

		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, CHECK_ID, "Check", false);
		super.createButtonsForButtonBar(parent);
		// Runs the first check after the OK button exists, so a rule that is invalid from the
		// start already disables OK.
		ruleChanged();
	}

	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == CHECK_ID) {
			checkResolvability();
		} else {
			super.buttonPressed(buttonId);
		}
	}

	@Override
	protected void okPressed() {
		// The text is taken from the widget because it is disposed once the dialogue closes.
		this.rule = this.ruleText.getText();
		this.bindings.clear();
		if (this.dependencyProvider != null) {
			// Only references still found in the final text are stored, so bindings chosen for
			// references that were since deleted are dropped. A reference without a chosen or
			// known dependency gets no entry.
			for (ParameterRef ref : SystemDataTools.findParameterReferences(this.rule)) {
				Dependency dep = getBinding(ref);
				if (dep != null) {
					this.bindings.put(ref.getName(), dep);
				}
			}
		}
		// Closes the dialogue with the OK return code, which open turns into confirmed.
		super.okPressed();
	}

	/**
	 * Creates a tab listing the entities of the given type. A double click or the button adds the
	 * selected entities to the rule.
	 */
	private void createEntityTab(TabFolder folder, final EntityType type, String title) {
		TabItem item = new TabItem(folder, SWT.NONE);
		item.setText(title);
		Composite comp = new Composite(folder, SWT.NONE);
		comp.setLayout(new GridLayout(1, false));
		// The composite of each tab must be a child of the folder to serve as the tab's control.
		item.setControl(comp);

		final EntityListUIComponent list =
				new EntityListUIComponent(comp, Activator.getDefault().getAdministrationService().getFilterFactory());
		list.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		list.getColumnViewer().addDoubleClickListener(
				e -> addEntities(type, (IStructuredSelection) e.getSelection()));

		Button add = new Button(comp, SWT.PUSH);
		add.setText("Add to Rule");
		add.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				addEntities(type, (IStructuredSelection) list.getColumnViewer().getSelection());
			}
		});

		// The list is filled once when the tab is created and does not reload while the dialogue
		// is open.
		list.setInput(loadEntities(type).toArray());
	}

	/**
	 * @return the enabled entities of the given type, empty if they cannot be retrieved
	 */
	private List<Entity> loadEntities(EntityType type) {
		try {
			return this.orgModelManager.getModelExplorer()
					.getEntities(Activator.getDefault().getAdministrationService().getSessionToken(), type, true);
		} catch (OrgModelException | DataSourceException e) {
			String msg = "The entities of type %s could not be retrieved.";
			msg = String.format(msg, type.policyToken());
			this.logger.log(Level.WARNING, msg, e);
			// The empty result leaves the tab empty, while the dialogue stays usable for typing
			// the rule.
			setErrorMessage(msg);
			return new ArrayList<Entity>();
		}
	}

	/**
	 * Adds the selected entities to the rule, each as an alternative (OR).
	 */
	private void addEntities(EntityType type, IStructuredSelection selection) {
		// The current text is trimmed first. For example, with the rule "A" and two selected
		// entities whose ids are 1 and 2 and whose type token is T, the result is "A OR T(id=1) OR
		// T(id=2)". An empty selection only trims the text.
		StringBuilder sb = new StringBuilder(this.ruleText.getText().trim());
		for (Object element : selection.toList()) {
			Entity entity = (Entity) element;
			if (sb.length() > 0) {
				sb.append(" OR ");
			}
			sb.append(type.policyToken()).append("(id=").append(entity.get("id")).append(')');
		}
		// Setting the text fires the modify listener, which checks the new rule.
		this.ruleText.setText(sb.toString());
	}

	/**
	 * Creates the table of the parameter references of the rule and the dependencies they are bound
	 * to.
	 */
	private void createParametersTable(Composite comp) {
		new Label(comp, SWT.NONE).setText("Parameters:");
		this.parametersViewer = new TableViewer(comp, SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL);
		Table table = this.parametersViewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		gd.heightHint = 4 * table.getItemHeight();
		table.setLayoutData(gd);
		TableLayout tl = new TableLayout();
		// The parameter name column gets 40 percent of the width and the binding column 60
		// percent.
		tl.addColumnData(new ColumnWeightData(40));
		tl.addColumnData(new ColumnWeightData(60));
		table.setLayout(tl);
		this.parametersViewer.setContentProvider(ArrayContentProvider.getInstance());

		TableViewerColumn nameColumn = new TableViewerColumn(this.parametersViewer, SWT.LEFT);
		nameColumn.getColumn().setText("Parameter");
		nameColumn.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				return ((ParameterRef) element).getName();
			}
		});

		TableViewerColumn depColumn = new TableViewerColumn(this.parametersViewer, SWT.LEFT);
		depColumn.getColumn().setText("Bound to");
		depColumn.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				Dependency dep = getBinding((ParameterRef) element);
				// A reference with no chosen or known dependency shows as unbound.
				return dep == null ? "<unbound>" : SimpleStaffAssignmentRuleDialogue.this.dependencyProvider
						.getLabelForTypeAndArgument(dep);
			}
		});
		depColumn.setEditingSupport(new BindingEditingSupport());
	}

	/**
	 * @return the dependency the user chose for the reference or else the one the provider knows
	 */
	private Dependency getBinding(ParameterRef ref) {
		// A user choice wins over the dependency the provider reports, and the provider is only
		// asked when it knows a parameter of that name. This needs a non-null dependencyProvider,
		// which holds wherever the parameter table exists.
		Dependency dep = this.chosenBindings.get(ref.getName());
		if (dep == null && this.dependencyProvider.parameterExists(ref.getName())) {
			dep = this.dependencyProvider.getDependencyOf(ref.getName());
		}
		return dep;
	}

	/**
	 * @return the dependencies that can provide the value of the reference, with their labels
	 */
	private Map<Dependency, String> getCandidates(ParameterRef ref) {
		Map<Dependency, String> ret = new LinkedHashMap<Dependency, String>();
		AdeptDataType dt = ref.getDataType();
		// Every type that fits the reference's data type contributes its arguments, and each label
		// is the type label, a colon and the argument label. A dependency offered by two types
		// keeps the label of the later one, while staying at the position where the map first
		// received it.
		for (Map.Entry<Object, String> type : this.dependencyProvider.getDependencyTypes(dt, null).entrySet()) {
			// A user defined type is narrowed by the reference's UDT name, while other types pass
			// a null UUID cast to pick the other overload.
			Map<Dependency, String> args = dt == AdeptDataType.USERDEFINED
					? this.dependencyProvider.getDependencyTypeArguments(type.getKey(), dt, ref.getUdtName())
					: this.dependencyProvider.getDependencyTypeArguments(type.getKey(), dt, (UUID) null);
			for (Map.Entry<Dependency, String> arg : args.entrySet()) {
				ret.put(arg.getKey(), type.getValue() + ": " + arg.getValue());
			}
		}
		return ret;
	}

	/**
	 * Updates the parameters and problems after a change of the rule text.
	 */
	private void ruleChanged() {
		String text = this.ruleText.getText();
		if (this.parametersViewer != null) {
			// Only present when a dependency provider was given; the table shows the references
			// found in the current text.
			this.parametersViewer.setInput(SystemDataTools.findParameterReferences(text));
		}

		// parameter references are only allowed where they can be bound
		OrgPolicyReport report = text.trim().isEmpty() ? new OrgPolicyReport()
				: this.orgModelManager.getPolicyResolution().checkSyntax(text, true, this.dependencyProvider == null);
		showReport(report);
	}

	/**
	 * Checks whether the rule can be resolved in the org model and shows the result.
	 */
	private void checkResolvability() {
		String text = this.ruleText.getText();
		try {
			OrgPolicyReport report = this.orgModelManager.getPolicyResolution().checkResolvability(
					Activator.getDefault().getAdministrationService().getSessionToken(), text, true,
					this.dependencyProvider == null);
			showReport(report);
			// A success message is set only when the report has no error, because showReport has
			// already set the error message otherwise.
			if (report.getOverallResult() != OrgPolicyReport.ResultType.ERROR) {
				setMessage("The rule can be resolved.");
			}
		} catch (DataSourceException e) {
			String msg = "The rule could not be checked against the org model.";
			this.logger.log(Level.WARNING, msg, e);
			setErrorMessage(msg);
		}
	}

	/**
	 * Shows the report; an error disables OK.
	 */
	private void showReport(OrgPolicyReport report) {
		// The report also decides the dialogue's error message, which is cleared when there is no
		// error.
		this.problemsViewer.setInput(report);
		boolean error = report.getOverallResult() == OrgPolicyReport.ResultType.ERROR;
		setErrorMessage(error ? "The rule is not valid, see the problems below." : null);
		// getButton returns null until the button bar exists, so the null check skips the OK
		// button in that case.
		Button ok = getButton(IDialogConstants.OK_ID);
		if (ok != null) {
			ok.setEnabled(!error);
		}
	}

	/**
	 * Lets the user choose the dependency of a parameter reference from the provider's candidates.
	 */
	private class BindingEditingSupport extends EditingSupport {

		/**
		 * Candidates of the row last opened for editing; getCellEditor replaces them, and getValue
		 * and setValue use them as the combo box index list.
		 */
		private List<Dependency> candidates = new ArrayList<Dependency>();

		BindingEditingSupport() {
			super(SimpleStaffAssignmentRuleDialogue.this.parametersViewer);
		}

		@Override
		protected CellEditor getCellEditor(Object element) {
			Map<Dependency, String> map = getCandidates((ParameterRef) element);
			// The combo labels and this list come from the same map in the same order, so combo
			// index i means candidates.get(i).
			this.candidates = new ArrayList<Dependency>(map.keySet());
			return new ComboBoxCellEditor(SimpleStaffAssignmentRuleDialogue.this.parametersViewer.getTable(),
					map.values().toArray(new String[map.size()]), SWT.READ_ONLY);
		}

		@Override
		protected boolean canEdit(Object element) {
			return true;
		}

		@Override
		protected Object getValue(Object element) {
			// If the current binding is not among the candidates, indexOf gives -1 and the combo
			// opens with nothing selected.
			return Integer.valueOf(this.candidates.indexOf(getBinding((ParameterRef) element)));
		}

		@Override
		protected void setValue(Object element, Object value) {
			int index = ((Integer) value).intValue();
			// An index outside the list, such as -1 when nothing was picked, leaves the binding
			// unchanged.
			if (index >= 0 && index < this.candidates.size()) {
				SimpleStaffAssignmentRuleDialogue.this.chosenBindings.put(((ParameterRef) element).getName(),
						this.candidates.get(index));
				// The chosen dependency is kept by parameter name, so all rows with the same
				// parameter name share it, and refreshing the row shows the new label.
				getViewer().update(element, null);
			}
		}
	}
}
