package de.bellero.adept2.extensions.xorsupport.ui;

import de.bellero.adept2.extensions.xorsupport.core.covercheck.CoverCheck;
import de.bellero.adept2.extensions.xorsupport.core.covercheck.CoverageError;
import de.bellero.adept2.extensions.xorsupport.core.dynamic.defaultimplementation.DefaultPredicate;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.Expression;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.Interval;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.Predicate;
import de.bellero.adept2.extensions.xorsupport.model.meta.CoverableDataType;
import de.bellero.adept2.extensions.xorsupport.model.meta.PredicateType;

import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * This class is used by the PredicatesWizardPage to create a view of the
 * current coverage errors of the branch that is edited through the
 * PredicatesWizardPage.
 * 
 */
public class CoverCheckComposite extends Composite {

	// model and predicates page
	protected Tree errorList;
	protected Button addUncovered;
	protected Button addSingleUncovered;
	protected Button buttonGoTo;

	protected Expression expression;
	protected List<CoverageError> errors;

	protected boolean errorState;
	protected PredicatesWizardPage predPage;

	// messages variables
	protected static final String ERROR_NODEFCOVERFORVARS = "Can not add a default coverage for variables.";
	protected static final String LIST_LABEL = "Detected coverage errors:";
	protected static final String ADD_ALL_SHORT = "Add all";
	protected static final String ADD_ALL = "Add predicates for all uncovered intervals.";
	protected static final String ADD_SINGLE_SHORT = "Add";
	protected static final String ADD_SINGLE = "Add predicate for the selected uncovered interval.";
	protected static final String GOTO_SHORT = "Go to";
	protected static final String TITLE = "Cover check";
	protected static final String NO_ERRORS = "All intervals are covered - no errors found";
	protected static final String MSG_COULD_NOT_ADD_PRED = "Could not find a valid predicate to correct error \"%s\".";

	/**
	 * Creates a new Instance of the CoverCheckComposite class.
	 * 
	 * @param parent
	 *            The parent element in which this Composite will be inserted.
	 *            Usually child elements of the PredicatesWizardPage.
	 * @param style
	 *            SWT Styling properties
	 * @param predPage
	 *            The PredicatesWizardPage, whose predicates are covered by
	 *            instances of this class
	 */
	public CoverCheckComposite(Composite parent, int style,
			PredicatesWizardPage predPage) {
		super(parent, style);
		this.predPage = predPage;

		// The expression is still null here; checkErrors and the add actions need setExpression to
		// be called first.
		createControl();
	}

	/**
	 * Initializes the controls of this Composite.
	 */
	public void createControl() {
		this.setLayout(new GridLayout(2, false));
		setBackgroundMode(SWT.INHERIT_NONE);
		setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));

		// Root items carry a CoverageError, or no data for the "no errors" row; child items carry
		// the Predicate they refer to. The selection handlers dispatch on this data.
		errorList = new Tree(this, SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION
				| SWT.V_SCROLL | SWT.H_SCROLL);
		GridData gd = new GridData();
		gd.horizontalAlignment = SWT.FILL;
		gd.grabExcessHorizontalSpace = true;
		gd.verticalAlignment = SWT.FILL;
		gd.grabExcessVerticalSpace = true;
		// Spanning three rows keeps the tree in the first column beside the three stacked buttons.
		gd.verticalSpan = 3;
		errorList.setLayoutData(gd);

		errorList.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				// The "no errors" row has no data, so selecting it leaves both buttons disabled.
				Object selection = e.item.getData();
				boolean enableAdd = false;
				boolean enableGoTo = false;

				if (selection != null) {
					if (selection instanceof CoverageError) {
						// Only the uncovered error kinds enable Add; errors of other types and
						// their predicate children do not.
						enableAdd = canAddPredicate((CoverageError) selection);
					} else if (selection instanceof Predicate) {
						enableGoTo = true;
					}
				}
				addSingleUncovered.setEnabled(enableAdd);
				buttonGoTo.setEnabled(enableGoTo);
			}

			public void widgetDefaultSelected(SelectionEvent e) {
				// Double-click goes to a predicate child, or adds a predicate straight away for a
				// fixable error.
				Object selection = e.item.getData();

				if (selection != null) {
					if (selection instanceof Predicate) {
						predPage.focusPredicate((Predicate) selection);
					} else if (selection instanceof CoverageError) {
						CoverageError ce = (CoverageError) selection;
						if (canAddPredicate(ce)) {
							addUncoveredPredicate(ce);
						}
					}
				}
			}
		});

		addUncovered = new Button(this, SWT.PUSH);
		addUncovered.setText(ADD_ALL_SHORT);
		addUncovered.setToolTipText(ADD_ALL);
		addUncovered.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false,
				false));
		addUncovered.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				addUncoveredPredicates();
			}
		});

		addSingleUncovered = new Button(this, SWT.PUSH);
		addSingleUncovered.setText(ADD_SINGLE_SHORT);
		addSingleUncovered.setToolTipText(ADD_SINGLE);
		addSingleUncovered.setLayoutData(new GridData(SWT.FILL, SWT.CENTER,
				false, false));
		addSingleUncovered.setEnabled(false);
		addSingleUncovered.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				// Expects a selected item: this button is enabled only after a selection with a
				// fixable error, and SINGLE style allows at most one.
				Object selObject = errorList.getSelection()[0].getData();

				if (selObject instanceof CoverageError) {
					addUncoveredPredicate((CoverageError) selObject);
				}
			}
		});

		buttonGoTo = new Button(this, SWT.PUSH);
		buttonGoTo.setText(GOTO_SHORT);
		// Grabbing the spare height while aligned to the top keeps this last button directly under
		// the other two.
		buttonGoTo.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, true));
		buttonGoTo.setEnabled(false);
		buttonGoTo.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				Object selObject = errorList.getSelection()[0].getData();

				if (selObject instanceof Predicate) {
					predPage.focusPredicate((Predicate) selObject);
				}
			}
		});
	}

	/**
	 * Checks if a predicate can be added for a given coverage error.
	 * 
	 * @param ce
	 *            The CoverageError that we want to create a predicate for.
	 * @return true, if adding a predicate is allowed, or false, if the error is
	 *         not of a retrievable type.
	 */
	protected boolean canAddPredicate(CoverageError ce) {
		// Any other error type, including the covered-twice kinds, falls through to false.
		switch (ce.getErrorType()) {
		case INTERVAL_NOT_COVERED:
		case VALUE_NOT_COVERED:
		case NULL_NOT_COVERED:
		case VARCONSTRAINT_NOT_COVERED:
			return true;
		}
		return false;
	}

	/**
	 * Adds a predicate for a CoverageError. If no valid predicate can be
	 * created, an information dialog is shown.
	 * 
	 * @param ce
	 *            The CoverageError that we want to add a predicate for.
	 * @return always false.
	 */
	protected boolean addUncoveredPredicate(CoverageError ce) {
		// Builds the narrowest predicate that covers the gap. For example, an uncovered [min, 10)
		// gives "< 10", (5, max] gives "> 5", min to max gives "is not null", and anything else
		// gives an interval predicate.
		CoverableDataType type = expression.getDataType();
		Interval interval = ce.getAffectedInterval();
		Predicate pred = null;

		try {

			if (type != CoverableDataType.BOOLEAN) {
				switch (ce.getErrorType()) {
				case INTERVAL_NOT_COVERED:
					// Open-ended toward the minimum only if the interval starts at the type
					// minimum and includes it.
					if (interval.getLowerBound().getValue()
							.equals(type.getMinValue().getValue())
							&& interval.isLowerBoundIncluded()) {
						// Whether the upper bound is included is not checked when it equals the
						// type maximum.
						if (interval.getUpperBound().getValue()
								.equals(type.getMaxValue().getValue())) {
							pred = new DefaultPredicate(
									PredicateType.ISNOT_NULL, expression);
						} else {
							if (interval.isUpperBoundIncluded()) {
								pred = new DefaultPredicate(
										PredicateType.LESS_OR_EQUAL,
										expression, interval.getUpperBound());
							} else {
								pred = new DefaultPredicate(
										PredicateType.LESS_THAN, expression,
										interval.getUpperBound());
							}
						}
					} else if (interval.getUpperBound().getValue()
							.equals(type.getMaxValue().getValue())) {
						if (interval.isLowerBoundIncluded()) {
							pred = new DefaultPredicate(
									PredicateType.GREATER_OR_EQUAL, expression,
									interval.getLowerBound());
						} else {
							pred = new DefaultPredicate(
									PredicateType.GREATER_THAN, expression,
									interval.getLowerBound());
						}
					} else {
						pred = new DefaultPredicate(
								PredicateType.IN_INTERVAL, expression,
								interval.getLowerBound(),
								interval.getUpperBound(),
								interval.isLowerBoundIncluded(),
								interval.isUpperBoundIncluded());

					}
					predPage.addPredicateComposite(pred);
					break;
				case VALUE_NOT_COVERED:
					// A single uncovered value is stored as the interval's lower bound.
					pred = new DefaultPredicate(PredicateType.EQUALS,
							expression, interval.getLowerBound());
					predPage.addPredicateComposite(pred);
					break;
				case NULL_NOT_COVERED:
					pred = new DefaultPredicate(PredicateType.IS_NULL,
							expression);
					predPage.addPredicateComposite(pred);
					break;
				case VARCONSTRAINT_NOT_COVERED:
					pred = new DefaultPredicate(
							PredicateType.CONSTRAINT_NOT_SATISFIED, expression);
					predPage.addPredicateComposite(pred);
					break;
				}
			} else {
				// For booleans, a whole uncovered range adds both IS_TRUE and IS_FALSE. A
				// VARCONSTRAINT_NOT_COVERED error adds nothing here.
				switch (ce.getErrorType()) {
				case INTERVAL_NOT_COVERED:
					pred = new DefaultPredicate(PredicateType.IS_TRUE,
							expression);
					predPage.addPredicateComposite(pred);
					pred = new DefaultPredicate(PredicateType.IS_FALSE,
							expression);
					predPage.addPredicateComposite(pred);
					break;
				case VALUE_NOT_COVERED:
					if (interval.getLowerBound().equals(
							CoverableDataType.BOOLEAN.FALSE)) {
						pred = new DefaultPredicate(PredicateType.IS_FALSE,
								expression);
					} else {
						pred = new DefaultPredicate(PredicateType.IS_TRUE,
								expression);
					}
					predPage.addPredicateComposite(pred);
					break;
				case NULL_NOT_COVERED:
					pred = new DefaultPredicate(PredicateType.IS_NULL,
							expression);
					predPage.addPredicateComposite(pred);
					break;
				}
			}

		} catch (IllegalArgumentException e) {
			MessageDialog.openInformation(getShell(), TITLE,
					String.format(MSG_COULD_NOT_ADD_PRED, ce));
		}
		// Because this always returns false, the recursive branch in addUncoveredPredicates is
		// never taken.
		return false;
	}

	/**
	 * Adds a predicate for every coverage error (called when "Add all" is
	 * clicked).
	 */
	protected void addUncoveredPredicates() {
		// Walks the error list from the last check once, then rechecks once at the end. The list
		// is null before the first check, but the Add all button stays disabled until a check
		// enables it.
		for (CoverageError ce : errors) {
			if (addUncoveredPredicate(ce)) {
				checkErrors();
				addUncoveredPredicates();
				return;
			}
		}
		checkErrors();
	}

	/**
	 * Removes all errors currently displayed by the error tree.<br>
	 * Also unmarks all predicates and disables certain buttons.
	 */
	public void clearErrors() {
		// clear error list
		errorList.removeAll();

		// unmark all predicates
		predPage.unmarkAllPredicates();

		// disable buttons
		addUncovered.setEnabled(false);
		addSingleUncovered.setEnabled(false);
		buttonGoTo.setEnabled(false);
		// The errors list and errorState are left unchanged, so hasErrors and getNumberOfErrors
		// still report the last check.
		predPage.errorStatusChanged(false);
	}

	/**
	 * Checks if our internal expression representation has any coverage errors.
	 * If so, the coverage errors are displayed in the errorTree.
	 * 
	 * @return true, if errors were found.
	 */
	public boolean checkErrors() {
		boolean haveUncovered = false;

		// clear error list
		errorList.removeAll();

		// unmark all predicates
		predPage.unmarkAllPredicates();

		// have covercheck coverable predicates
		errors = CoverCheck.checkCoverage(expression);

		// An empty list from CoverCheck means every interval is covered.
		if (errors.size() > 0) {
			// errors found; have error tree colored red
			errorList.setForeground(Display.getDefault().getSystemColor(
					SWT.COLOR_RED));
			errorState = true;

			for (CoverageError ce : errors) {
				TreeItem errorItem = new TreeItem(errorList, SWT.NONE);
				errorItem.setData(ce);
				errorItem.setText(ce.toString());

				// Overlap and unnecessary-constraint errors mark each affected predicate and list
				// it as a child, so Go to can reach it. Uncovered errors have no children and only
				// enable Add all.
				switch (ce.getErrorType()) {
				case INTERVAL_COVERED_TWICE:
				case VALUE_COVERED_TWICE:
				case NULL_COVERED_TWICE:
				case VARCONSTRAINT_COVERED_TWICE:
				case VARCONSTRAINT_NOT_NECESSARY:
					// mark each affected predicate
					String errMsg = ce.toString();
					for (Predicate p : ce.getAffectedPredicates()) {
						predPage.markPredicateAsError(p, errMsg);
						// add reference for marked predicate
						TreeItem predItem = new TreeItem(errorItem, SWT.NONE);
						predItem.setData(p);
						predItem.setText(p.toString());
					}
					break;
				case INTERVAL_NOT_COVERED:
				case VALUE_NOT_COVERED:
				case NULL_NOT_COVERED:
				case VARCONSTRAINT_NOT_COVERED:
					haveUncovered = true;
					break;
				}
			}
		} else {
			// no errors found; have error tree colored green
			errorList.setForeground(Display.getDefault().getSystemColor(
					SWT.COLOR_DARK_GREEN));
			// This row carries no data, so selecting it enables nothing.
			TreeItem errorItem = new TreeItem(errorList, SWT.NONE);
			errorItem.setText(NO_ERRORS);
			errorState = false;
		}

		// enable/disable buttons
		addUncovered.setEnabled(haveUncovered);
		// Rebuilding the tree drops the selection, so the buttons that depend on a selected item
		// are reset.
		addSingleUncovered.setEnabled(false);
		buttonGoTo.setEnabled(false);
		predPage.errorStatusChanged(errorState);

		return errorState;
	}

	/**
	 * Returns whether the last coverage check found errors.
	 * 
	 * @return true, if errors are displayed.
	 */
	public boolean hasErrors() {
		return errorState;
	}

	/**
	 * Returns the number of errors that are currently displayed, if any.
	 * 
	 * @return 0, if unchecked or no errors, or the number of errors.
	 */
	public int getNumberOfErrors() {
		// errors is null until the first check.
		return (errors == null) ? 0 : errors.size();
	}

	/**
	 * Getter for the expression variable.
	 * 
	 * @return The expression that is edited in the PredicatesWizardPage.
	 */
	public Expression getExpression() {
		return expression;
	}

	/**
	 * Setter for the expression variable. Also runs a coverage check.
	 * 
	 * @param expression
	 *            The expression that is edited in the PredicatesWizardPage.
	 */
	public void setExpression(Expression expression) {
		this.expression = expression;

		// Setting the expression rebuilds the tree immediately, so the controls and the page must
		// already exist.
		checkErrors();
	}
}
