/*
 * Lets the user edit the dimension expressions held by a BranchTreeManager, one
 * ExpressionComposite per Expression, stacked in a scrolling column. Below them are variable,
 * operator and function lists; double-clicking an entry inserts text into the expression editor
 * last registered as active. The manager's expression list and the child composites are kept in
 * step: addExpression appends to both, deleteExpression removes from both and renumbers, and
 * reloadExpressionList rebuilds the widgets from the manager. Each time the page is shown,
 * variables and expressions are reloaded, and Next is enabled only while checkExpressions
 * succeeds.
 */
package de.bellero.adept2.extensions.xorsupport.ui;

import de.bellero.adept2.extensions.xorsupport.core.dynamic.defaultimplementation.DefaultExpression;
import de.bellero.adept2.extensions.xorsupport.core.parser.Parser;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.BranchTreeManager;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.Expression;
import de.bellero.adept2.extensions.xorsupport.model.meta.ExpressionType;
import de.bellero.adept2.extensions.xorsupport.model.meta.FunctionSignature;
import de.bellero.adept2.extensions.xorsupport.model.meta.OperatorType;

import java.util.List;

import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;

public class LeftHandSideWizardPage extends WizardPage {

	/**
	 * Passed to the WizardPage constructor as this page's name.
	 */
	public final static String PAGE_NAME = "de.bellero.rules.XOR#dimensions";
	protected final static String STRING_DIMENSION_EXPRESSION = "Left-hand side expressions for dimensions";
	protected final static String STRING_COMPARE_EXPRESSION_TO = "Compare expression to";
	protected final static String STRING_ADD_EXPRESSION = "Add dimension";
	protected final static String TITLE = "Dimensions";
	protected final static String STRING_FUNCTIONS = "Functions";
	protected final static String STRING_OPERATORS = "Operators";
	protected final static String STRING_VARIABLES = "Variables";
	protected final static String STRING_DOUBLECLICK_LISTS = "Double-click on the lists to insert the selection into the currently selected expression.";
	protected final static String STRING_DESCRIPTION = "Please specify the dimensions you want to use here and enter expressions that will evaluate the dimensions' values at run time.";

	// Composite containing all expressions
	private Composite expressionListComposite;

	private Button addExpression;

	// ListViewer which contains all known variables
	private ListViewer variableList;

	// ListViewer which contains all known operators
	private ListViewer operatorList;

	// ListViewer which contains all known functions
	private ListViewer functionList;

	/**
	 * Editor that receives double-click insertions, set from outside through
	 * setActiveExpressionText; it may be null or already disposed, and both listeners check for
	 * that before using it.
	 */
	private SquigglyStyledText activeExpressionText = null;

	private BranchTreeManager treeManager;

	/**
	 * Number given to the most recently created ExpressionComposite; it is reset to 0 before a
	 * rebuild or renumbering so that the first composite gets 1.
	 */
	private int expressionCounter = 0;

	public LeftHandSideWizardPage(BranchTreeManager treeManager) {
		super(PAGE_NAME, TITLE, null);
		this.treeManager = treeManager;
	}

	public void createControl(Composite parent) {

		// create a Composite holding all elements
		Composite container = new Composite(parent, SWT.NONE);
		// Rows in this three-column grid: labels (2 + 1 columns), the scrolled expression area
		// (3), the add button plus a spacer (1 + 2), three list labels, three lists, and the hint
		// label (3).
		container.setLayout(new GridLayout(3, false));

		// create a label above the Composite containing all dimension expressions
		Label exprLabel = new Label(container, SWT.NONE);
		exprLabel.setText(STRING_DIMENSION_EXPRESSION);
		GridData gd = new GridData();
		gd.horizontalAlignment = SWT.FILL;
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalSpan = 2;
		exprLabel.setLayoutData(gd);

		// create a label marking the comparison values
		Label compareLabel = new Label(container, SWT.NONE);
		compareLabel.setText(STRING_COMPARE_EXPRESSION_TO);
		compareLabel.setAlignment(SWT.RIGHT);
		gd = new GridData();
		gd.horizontalAlignment = SWT.FILL;
		gd.grabExcessHorizontalSpace = true;
		compareLabel.setLayoutData(gd);

		// create a place holder for all dimension expressions
		ScrolledComposite sc = new ScrolledComposite(container, SWT.V_SCROLL | SWT.BORDER);
		sc.setExpandHorizontal(true);
		expressionListComposite = new Composite(sc, SWT.NONE);
		expressionListComposite.setLayout(new FillLayout(SWT.VERTICAL));
		sc.setContent(expressionListComposite);
		gd = new GridData();
		gd.horizontalSpan = 3;
		gd.horizontalAlignment = SWT.FILL;
		gd.verticalAlignment = SWT.FILL;
		gd.heightHint = 300;
		gd.grabExcessHorizontalSpace = true;
		gd.grabExcessVerticalSpace = true;
		sc.setLayoutData(gd);
		// The ScrolledComposite content is not resized automatically, so every add, rebuild and
		// delete recomputes this size and re-lays it out.
		expressionListComposite.setSize(expressionListComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));

		// create a button to add a dimension
		addExpression = new Button(container, SWT.NONE);
		addExpression.setText(STRING_ADD_EXPRESSION);
		addExpression.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				addExpression();
				// Makes the wizard ask canFlipToNextPage again, which revalidates all expressions
				// including the new empty one.
				getWizard().getContainer().updateButtons();
			}

		});
		gd = new GridData();
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalSpan = 2;
		// Empty spacer filling the two columns after the button, so the three list labels start a
		// new row.
		new Label(container, SWT.NONE).setLayoutData(gd);

		// create a label above the variable list
		Label l = new Label(container, SWT.NONE);
		l.setText(STRING_VARIABLES);

		// create a label above the operator list
		l = new Label(container, SWT.NONE);
		l.setText(STRING_OPERATORS);

		// create a label above the function list
		l = new Label(container, SWT.NONE);
		l.setText(STRING_FUNCTIONS);

		// create a list containing all variables
		variableList = new ListViewer(container, SWT.READ_ONLY | SWT.V_SCROLL | SWT.BORDER);
		gd = new GridData();
		gd.horizontalAlignment = SWT.FILL;
		gd.grabExcessHorizontalSpace = true;
		gd.heightHint = 100;
		gd.grabExcessVerticalSpace = true;
		variableList.getList().setLayoutData(gd);
		variableList.setSorter(new ViewerSorter() {
			@Override
			public int compare(Viewer viewer, Object e1, Object e2) {
				// Sorts the variable names case-insensitively; elements are cast to String because
				// they are the key set of the known-variables map.
				return ((String) e1).toLowerCase().compareTo(((String) e2).toLowerCase());
			}
		});
		variableList.add(treeManager.getVariables().getKnownVariables().keySet().toArray());

		// Shared by the variable and operator lists: replaces the active editor's selected range
		// with the clicked element. Example: text "a b" with caret at x=y=2 and "=" clicked gives
		// "a " + "=" + "b" = "a =b"; a non-empty selection is overwritten.
		IDoubleClickListener addText = new IDoubleClickListener() {

			public void doubleClick(DoubleClickEvent event) {
				if ((activeExpressionText != null) && !activeExpressionText.isDisposed()) {
					ListViewer v = (ListViewer) event.getSource();
					String text = activeExpressionText.getText();
					text = text.substring(0, activeExpressionText.getSelection().x)
							+ v.getElementAt(v.getList().getSelectionIndex()) + text.substring(activeExpressionText.getSelection().y);
					activeExpressionText.setText(text);
				}
			}
		};

		variableList.addDoubleClickListener(addText);

		// create a list containing all operators
		operatorList = new ListViewer(container, SWT.READ_ONLY | SWT.V_SCROLL | SWT.BORDER);
		gd = new GridData();
		gd.horizontalAlignment = SWT.FILL;
		gd.grabExcessHorizontalSpace = true;
		gd.heightHint = 100;
		gd.grabExcessVerticalSpace = true;
		operatorList.getList().setLayoutData(gd);
		// No sorter is set here, so operators appear in the enum's declaration order.
		operatorList.add(OperatorType.values());

		operatorList.addDoubleClickListener(addText);

		// create a list containing all functions
		functionList = new ListViewer(container, SWT.READ_ONLY | SWT.V_SCROLL | SWT.BORDER);
		gd = new GridData();
		gd.horizontalAlignment = SWT.FILL;
		gd.grabExcessHorizontalSpace = true;
		gd.heightHint = 100;
		gd.grabExcessVerticalSpace = true;
		functionList.getList().setLayoutData(gd);
		functionList.setSorter(new ViewerSorter() {
			@Override
			public int compare(Viewer viewer, Object e1, Object e2) {
				return ((FunctionSignature) e1).getExternalName().toLowerCase()
						.compareTo(((FunctionSignature) e2).getExternalName().toLowerCase());
			}
		});
		// Each map value is a list of signatures; every signature becomes its own entry, ordered
		// case-insensitively by external name through the sorter above.
		for (List<FunctionSignature> l1 : Parser.knownFunctions.values()) {
			functionList.add(l1.toArray());
		}

		// Separate listener because a function inserts its empty template instead of the element
		// itself; the splice around the selection works the same way.
		functionList.addDoubleClickListener(new IDoubleClickListener() {

			public void doubleClick(DoubleClickEvent event) {
				if ((activeExpressionText != null) && !activeExpressionText.isDisposed()) {
					ListViewer v = (ListViewer) event.getSource();
					String text = activeExpressionText.getText();
					text = text.substring(0, activeExpressionText.getSelection().x)
							+ ((FunctionSignature) v.getElementAt(v.getList().getSelectionIndex())).getEmptyTemplate()
							+ text.substring(activeExpressionText.getSelection().y);
					activeExpressionText.setText(text);
				}
			}
		});

		Label addDoubleClickLabel = new Label(container, SWT.NONE);
		addDoubleClickLabel.setText(STRING_DOUBLECLICK_LISTS);
		gd = new GridData();
		gd.horizontalAlignment = SWT.FILL;
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalSpan = 3;
		addDoubleClickLabel.setLayoutData(gd);

		// Builds the initial widgets from the manager; if it holds no expressions, one empty
		// expression is added so the page never starts blank.
		reloadExpressionList(false);

		setControl(container);
		setDescription(STRING_DESCRIPTION);

		// refresh variables and expressions whenever the page is shown
		container.addListener(SWT.Show, new Listener() {

			public void handleEvent(Event event) {
				reloadVariableList();
				reloadExpressionList(false);
			}
		});
	}

	/**
	 * Reloads the variable list in case new variables have become available or existing ones have been modified.
	 */
	public void reloadVariableList() {
		// Clears the underlying SWT list and re-adds the current keys; the viewer's sorter still
		// orders them.
		variableList.getList().removeAll();
		variableList.add(treeManager.getVariables().getKnownVariables().keySet().toArray());
	}

	/**
	 * Reloads the expression list according to the data in {@link #treeManager}
	 */
	public void reloadExpressionList(boolean textRefreshOnly) {

		// Keeps the existing widgets and only refreshes their text; every child is cast, so all
		// children must be ExpressionComposites.
		if (textRefreshOnly) {
			for (Control ec : expressionListComposite.getChildren()) {
				((ExpressionComposite) ec).refreshExpressionText();
			}
		} else {

			expressionCounter = 0;

			// empty the composite first
			for (Control ec : expressionListComposite.getChildren()) {
				if (ec instanceof ExpressionComposite) {
					// Disposing removes the widget from the composite's children before new ones
					// are created.
					ec.dispose();
				}
			}

			if (treeManager.getExpressionList().size() == 0) {
				// addExpression also appends the new expression to the manager's list, so manager
				// and widgets stay in step.
				addExpression();
			} else {
				for (Expression ex : treeManager.getExpressionList()) {
					// Dimension numbers follow the manager list's order, starting at 1.
					new ExpressionComposite(getWizard(), this, expressionListComposite, ex, ++expressionCounter);
					expressionListComposite.setSize(expressionListComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
					expressionListComposite.layout(true);
				}
			}
		}
	}

	/**
	 * Adds an empty expression to the list and creates a new ExpressionComposite for it.
	 */
	public void addExpression() {
		// A new expression starts as VAR_COMP_CONST with a null second argument and is bound to
		// the same tree manager.
		Expression ex = new DefaultExpression(ExpressionType.VAR_COMP_CONST, null, treeManager);
		treeManager.getExpressionList().add(ex);

		// Numbering continues from the counter, e.g. with two composites shown the new one is
		// numbered 3; this relies on the counter matching the child count.
		new ExpressionComposite(getWizard(), this, expressionListComposite, ex, ++expressionCounter);
		expressionListComposite.setSize(expressionListComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		expressionListComposite.layout(true);
	}

	/**
	 * Deletes the given ExpressionComposite from {@link #expressionListComposite} and renumbers the remaining dimension-numbers.
	 * 
	 * @param ex the {@link ExpressionComposite} to be deleted.
	 */
	public void deleteExpression(ExpressionComposite ex) {
		// The expression is removed from the manager first; disposing then drops the widget from
		// the children, so the loop below renumbers only the remaining composites. Example:
		// deleting #2 of 3 leaves 1 and 2, and the counter ends at 2.
		treeManager.getExpressionList().remove(ex.expression);
		ex.dispose();
		expressionCounter = 0;
		for (Control c : expressionListComposite.getChildren()) {
			((ExpressionComposite) c).setDimensionNumber(++expressionCounter);
		}
		expressionListComposite.setSize(expressionListComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		expressionListComposite.layout(true);
		// Deleting can change validity, e.g. removing the only invalid expression, so the wizard
		// re-queries the Next button.
		getWizard().getContainer().updateButtons();
	}

	/**
	 * Checks all {@link ExpressionComposite}s in the list; fails if there is no expression.
	 * 
	 * @return {@code true} iff the expressions are correct.
	 */
	public boolean checkExpressions() {
		// Clears any message from an earlier run so that only current errors show.
		setErrorMessage(null);
		if (treeManager.getExpressionList().size() == 0) {
			// With no expressions the page just cannot advance; no error text is set.
			return false;
		}
		StringBuilder error = new StringBuilder();
		boolean res = true;
		int counter = 1;
		for (Control c : expressionListComposite.getChildren()) {
			ExpressionComposite ec = (ExpressionComposite) c;
			// Only the last child is considered: if its text is null or empty it receives focus,
			// typically right after addExpression.
			if (counter == expressionListComposite.getChildren().length) {
				// if the last expression is empty, focus it
				if ((ec.expressionText.getText() == null) || ec.expressionText.getText().equals("")) {
					ec.setFocus();
				}
			}
			// Every expression is checked even after one fails, so all messages are collected, one
			// per line.
			boolean singleRes = ec.checkExpression();
			res &= singleRes;
			if (!singleRes) {
				error.append(ec.getErrorMessage());
				error.append("\n");
			}
			counter++;
		}
		if (!res) {
			setErrorMessage(error.toString());
		}
		return res;
	}

	@Override
	public boolean canFlipToNextPage() {
		// Runs whenever the wizard updates its buttons, so the error message and focus change as a
		// side effect.
		return checkExpressions();
	}

	public void setActiveExpressionText(SquigglyStyledText activeExpressionText) {
		this.activeExpressionText = activeExpressionText;
	}

	public SquigglyStyledText getActiveExpressionText() {
		return activeExpressionText;
	}

}
