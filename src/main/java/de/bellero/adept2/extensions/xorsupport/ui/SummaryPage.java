/*
 * Builds the last page of the XOR rule wizard, which shows each decision ID with its calculated
 * statement and lists the variables that no expression uses. When the wizard turns to this page,
 * handlePageChanging refills both views from the shared BranchTreeManager and marks the page
 * complete. Going back to an earlier page marks it incomplete again. The Remove button deletes an
 * unused variable, either from wizardData or from the tree manager, and then rebuilds the list.
 * getNextPage turns every decision ID into a DecisionStatement and hands the list to wizardData.
 */
package de.bellero.adept2.extensions.xorsupport.ui;

import de.bellero.adept2.extensions.xorsupport.model.dynamic.BranchTreeManager;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.DecisionID;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.Expression;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.Predicate;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.Variable;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.processmodel.DecisionStatement;
import de.bellero.adept2.ui.processediting.wizards.pnp.data.ActivityPnPWizardData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.dialogs.IPageChangingListener;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.PageChangingEvent;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Constitutes the summary page of the XOR rule wizard.  This page allows users to double-check
 * their previous settings in the wizard.
 * 
 */
public class SummaryPage extends WizardPage implements IPageChangingListener {
	
	/**
	 * The page name passed to the WizardPage constructor.
	 */
	public static final String PAGE_NAME = "de.bellero.rules.XOR#summary";

	/**
	 * Shown in the report in place of a statement when calculateStatement returns null.
	 */
	protected static final String NO_PREDICATE_COMBINATION_ASSOCIATED = "No predicate combination associated!";

	protected static final String TITLE = "Summary";
	protected static final String DESCRIPTION = "This page displays a summary of the settings you have entered in " +
			"the previous steps.";
	protected static final String DECISION_IDS_LABEL = "Defined decision labels and decision statements:";
	protected static final String UNUSED_VARS_LABEL = "Unused variables (input parameters):";
	protected static final String NO_UNUSED_VARS = "All defined variables have been used.";
	protected static final String REMOVE = "Remove"; 
	protected static final String REMOVE_CONFIRM = "Remove the selected variable?";
	
	/** The underlying model */
	protected BranchTreeManager treeManager;
	/** The top-level container of this page */
	protected Composite container;
	/**
	 * Holds Variable objects, or only the NO_UNUSED_VARS string when every variable is used;
	 * handlers check instanceof Variable so that this message row can never be removed.
	 */
	protected ListViewer unusedVars;
	protected StyledText decisionIDReport;
	protected Button removeVariable;
	protected ActivityPnPWizardData wizardData;
	
	/**
	 * References the decision tree manager model; continues using this to calculate predicate
	 * combinations.
	 */
	public SummaryPage(BranchTreeManager treeManager, ActivityPnPWizardData wizardData) {
		super(PAGE_NAME, TITLE, null);
		
		this.treeManager = treeManager;
		this.wizardData = wizardData;
		// The page stays incomplete until handlePageChanging sees the wizard turn to it, so it
		// cannot count as complete before its views are filled.
		setPageComplete(false);
	}
	
	/**
	 * Creates controls the first time this page is loaded.  The GUI on this page is comparatively simple. 
	 */
	public void createControl(Composite parent) {
		container = new Composite(parent, SWT.NONE);
		container.setLayout(new GridLayout(2, false));
		
		setControl(container);
		
		Label tmpLabel = new Label(container, SWT.NONE);
		tmpLabel.setText(DECISION_IDS_LABEL);
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd.horizontalSpan = 2;
		tmpLabel.setLayoutData(gd);

		// Read-only; its text and bold ranges are replaced as a whole by loadDecisionIDText.
		decisionIDReport = new StyledText(container, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.MULTI);
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.horizontalSpan = 2;
		decisionIDReport.setLayoutData(gd);
		decisionIDReport.setEditable(false);

		tmpLabel = new Label(container, SWT.NONE);
		tmpLabel.setText(UNUSED_VARS_LABEL);
		gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd.horizontalSpan = 2;
		tmpLabel.setLayoutData(gd);

		unusedVars = new ListViewer(container, SWT.V_SCROLL | SWT.BORDER);
		gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		gd.heightHint = 100;
		unusedVars.getList().setLayoutData(gd);

		// Remove is enabled only when the first selected element is a Variable; selecting the
		// placeholder string leaves it disabled.
		unusedVars.addSelectionChangedListener(new ISelectionChangedListener() {
		public void selectionChanged(SelectionChangedEvent event) {
			Object sel = ((IStructuredSelection)event.getSelection()).getFirstElement();
			removeVariable.setEnabled(sel != null && sel instanceof Variable);
		}});
		
		removeVariable = new Button(container, SWT.PUSH);
		removeVariable.setText(REMOVE);
		removeVariable.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		removeVariable.addSelectionListener(new SelectionAdapter() {
		public void widgetSelected(SelectionEvent e) {
			Object sel = ((IStructuredSelection)unusedVars.getSelection()).getFirstElement();
			if (sel != null && sel instanceof Variable) {
				if (MessageDialog.openQuestion(getShell(), REMOVE, REMOVE_CONFIRM)) {
					// With wizard data present, the variable is dropped by name as a READ
					// parameter; otherwise it is removed straight from the tree manager's
					// variables. Either way loadUnusedVars then rebuilds the list and disables the
					// button.
					if(wizardData != null) {
						wizardData.removeParameter(((Variable)sel).getName(), ActivityConstants.AccessType.READ);
					}
					else {
						treeManager.getVariables().removeVariable((Variable)sel);
					}
					loadUnusedVars();
				}
			}
		}});
		
		setDescription(DESCRIPTION);
	}
	
	public void handlePageChanging(PageChangingEvent event) {
		if (event.getTargetPage() == this) {
			// Reloading on each entry makes the report reflect edits made on earlier pages since
			// the last visit.
			loadDecisionIDText();
			loadUnusedVars();
			setPageComplete(true);
		} else if (event.getCurrentPage() == this) {
			// Reset the page complete status if the user navigates back to a previous page
			for (IWizardPage page = getPreviousPage(); page != null; page = page.getPreviousPage()) {
				// Only a target found in the chain of earlier pages resets completeness; leaving
				// this page any other way keeps it complete.
				if (event.getTargetPage() == page) {
					setPageComplete(false);
					return;
				}
			}
		}
	}
	
	/** Fills the textbox displaying decision IDs */
	protected void loadDecisionIDText() {
		StringBuilder textBuf = new StringBuilder();
		List<StyleRange> boldRanges = new ArrayList<>();
		for (DecisionID id : treeManager.getAvailableDecisionIDs()) {
			// The bold range covers the ID text plus ":\n". For example, if the ID's text is "D1"
			// at offset 0, it appends "D1:\n" and yields start 0 and length 4; the next ID starts
			// after the statement and the blank line.
			int boldStart = textBuf.length();
			textBuf.append(id).append(":\n");
			boldRanges.add(new StyleRange(boldStart, textBuf.length() - boldStart, null, null, 
					SWT.BOLD));
			String statement = id.calculateStatement();
			if (statement == null) 
				textBuf.append(NO_PREDICATE_COMBINATION_ASSOCIATED);
			else textBuf.append(statement);
			textBuf.append("\n\n");
		}
		decisionIDReport.setText(textBuf.toString());
		// The range offsets index into the text set just above, so both must come from the same
		// pass.
		decisionIDReport.setStyleRanges(boldRanges.toArray(new StyleRange[boldRanges.size()]));
	}
	
	/**
	 * Recalculates the unused variables.  If all variables are used, then just display a
	 * "no unused variables" message.
	 */
	protected void loadUnusedVars() {
		// A copy of the known variables, so the removals below leave the model's map untouched.
		Set<Variable> vars = new HashSet<>(treeManager.getVariables().getKnownVariables().values());
		// Remove all variables used on the left-hand side of an expression or as predicate
		// bounds of non-constant comparisons.
		for (Expression expr : treeManager.getExpressionList()) {
			vars.removeAll(expr.getLHSVariables());
			// Bounds only count as variable uses in non-constant comparisons; in constant
			// comparisons they are skipped even when they are Variables.
			if (!expr.getType().isConstantComparison()) { 
				for (Predicate pred : expr.getPredicates()) {
					if (pred.getLowerBound() != null && pred.getLowerBound() instanceof Variable) {
						vars.remove(pred.getLowerBound());
					}
					if (pred.getUpperBound() != null && pred.getUpperBound() instanceof Variable) {
						vars.remove(pred.getUpperBound());
					}	
				}
			}
		}
		unusedVars.getList().removeAll();
		// Clearing the list drops any selection, so the button is disabled to match.
		removeVariable.setEnabled(false);
		// For example, with variables a and b where only a appears in an expression, the list
		// shows b; with both used, it shows the NO_UNUSED_VARS message.
		if (vars.size() > 0) {
			for (Variable var : vars) 
				unusedVars.add(var);
		} else unusedVars.add(NO_UNUSED_VARS);
	}
	
	@Override
	public IWizardPage getNextPage() {
		// generate XOR decision statements
		ArrayList<DecisionStatement> statements = new ArrayList<>(treeManager.getAvailableDecisionIDs().size());
		for (DecisionID id : treeManager.getAvailableDecisionIDs()) {
			String statement = id.calculateStatement();
			String label = id.getLabel();
			// An ID without a label uses its statement text as the label, which may itself be
			// null.
			if (label == null) {
				// fall back to the statement as label
				label = statement;
			}
			statements.add(Activator.getDefault().getActivityManagerService().getProcessModelFactory()
					.createDecisionStatement(label, statement, id.getIndex(), id.getSupportedPlugins(),
							id.getPluginDatas(), null));
		}
		// Statements are built on every call, but they are stored only when the page was given
		// wizard data.
		if (wizardData != null) {
			wizardData.setDecisionStatements(statements);
		}
		return super.getNextPage();
	}
}
