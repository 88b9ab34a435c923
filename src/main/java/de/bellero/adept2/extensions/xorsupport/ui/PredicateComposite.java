/*
 * Edits a decision predicate through an SWT composite: an operator combo picks the predicate type,
 * and the composite switches between empty, single-value and interval layouts by showing some
 * prebuilt widgets and excluding the rest from the grid. Values come from text fields checked
 * against the expression's data type, or from variable combos when the expression does not compare
 * with constants. setExpression must run before setPredicate, because the operator list, key
 * checks and parsing all read the expression. Widget edits lead to updatePredicate, which
 * validates the inputs, marks errors, writes the predicate and notifies the owning table;
 * noSelectionEvent suppresses this while the composite changes its own widgets.
 */
package de.bellero.adept2.extensions.xorsupport.ui;

import de.bellero.adept2.extensions.xorsupport.model.dynamic.AtomicElement;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.Expression;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.Interval;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.Predicate;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.Variable;
import de.bellero.adept2.extensions.xorsupport.model.meta.CoverableDataType;
import de.bellero.adept2.extensions.xorsupport.model.meta.ExpressionType;
import de.bellero.adept2.extensions.xorsupport.model.meta.NumberDataType;
import de.bellero.adept2.extensions.xorsupport.model.meta.PredicateType;

import java.util.Map;
import java.util.Set;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.VerifyKeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

/**
 * A composite for editing/viewing a decision's predicate.
 * 
 * Depending on the operator:
 * 	IS_NULL/ISNOT_NULL/CONSTRAINT_NOT_SATISFIED/IS_TRUE/IS_FALSE: empty
 * 	LESS_THAN/LESS_OR_EQUAL/EQUALS/NOT_EQUALS/GREATER_OR_EQUAL/GREATER_THAN: Constant selector
 * 	IN_INTERVAL/NOTIN_INTERVAL: Value 1 (Constant selector) - Value 2 (Constant) Combination with Including/Excluding selector
 * 
 * Value may be either a constant or a variable, depending on the expression at the left hand side of the decision.
 *
 */
public class PredicateComposite extends Composite {
	protected Composite parentContainer;
	
	/**
	 * Holds PredicateType elements filled by setExpression; the selected index is turned back into
	 * a type through getElementAt in predicateChanged and updatePredicate.
	 */
	protected ComboViewer operator; // Used for both constant and variable comparison
	/**
	 * Slot 0 is the single value or lower bound, slot 1 the upper bound; these are shown only when
	 * the expression compares against variables.
	 */
	protected ComboViewer[] varCombos=new ComboViewer[2];
	/**
	 * Same slots as varCombos, shown when the expression compares against constants.
	 */
	protected SquigglyStyledText[] constTexts=new SquigglyStyledText[2];
	/**
	 * Item 0 "(" means exclusive and item 1 "[" inclusive; updatePredicate treats selection index
	 * 1 as inclusive, and comboUpperBound follows the same rule.
	 */
	protected Combo comboLowerBound;
	protected Combo comboUpperBound;
	protected Label boundsSeparatorLabel;
	protected Label expressionLabel;
	
	protected Expression expression;
	protected Predicate predicate;
	
	protected PredicateTable parentTbl;
	
	/**
	 * True while the composite fills or switches its own widgets, so the listeners do not write
	 * half-built states into the predicate; each method that sets it resets it to false when done.
	 */
	protected boolean noSelectionEvent=false;
	
	protected static final ViewerComparator variableComparator=new ViewerComparator();
	
	/**
	 * Accepts keys with no character, backspace and delete, and otherwise only characters the
	 * expression's data type allows, so expression must already be set when the user types.
	 */
	protected final VerifyKeyListener verifyListener=new VerifyKeyListener() {
		public void verifyKey(VerifyEvent e) {
			e.doit=e.character==0
				||e.character==SWT.BS
				||e.character==SWT.DEL
				||expression.getDataType().isCharacterAllowed(e.character);
		}
	};
	
	/**
	 * Each text edit re-reads the widgets and writes the predicate with table notification;
	 * updateSelectionListener does the same for combo selections.
	 */
	protected final ModifyListener updateModifyListener=new ModifyListener() {
		public void modifyText(ModifyEvent e) {
			if (!noSelectionEvent)
				updatePredicate(true);
		}
	};
	
	protected final SelectionListener updateSelectionListener=new SelectionAdapter() {
		public void widgetSelected(SelectionEvent e) {
			if (!noSelectionEvent)
				updatePredicate(true);
		}
	};

	/**
	 * The text to display if the input is invalid.
	 */
	protected static final String ERROR_INVALID_VALUE="Invalid value entered";
	
	/**
	 * The text to display if no interval can be made from the entered bounds.
	 */
	protected static final String ERROR_INVALID_BOUNDS="The interval's lower bound is greater than the upper bound";
	
	/**
	 * The text to display if the entered bounds are in the wrong order.
	 */
	protected static final String ERROR_INVERSE_BOUNDS="The interval's upper bound is larger than the lower bound";

	/**
	 * The text to display for an empty interval.
	 */
	protected static final String ERROR_NULL_INTERVAL="This interval is empty";

	/**
	 * The text for an exclusive bound.
	 */
	protected static final String EXCLUSIVE="Exclusive";

	protected static final String DELETE="Delete";

	/**
	 * Creates a new composite for the visualisation of a decision predicate.
	 * 
	 * @param parent The parent composite.
	 * @param predTable The owning predicate table.
	 */
	public PredicateComposite(Composite parent, PredicateTable predTable) {
		super(parent, SWT.NONE);
		parentContainer=parent;
		parentTbl=predTable;
		// Starts with two columns for the label and operator; each layout method later resets the
		// column count.
		setLayout(createMarginLessGridLayout(2));

		expressionLabel=new Label(this, SWT.NONE);
		
		operator=new ComboViewer(this, SWT.READ_ONLY);
		operator.setSorter(ComparableViewerSorter.sharedInstance);
		// A user change of operator rebuilds the value widgets for the new type and writes back
		// with table notification.
		operator.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				if (noSelectionEvent)
					return;
				predicateChanged(true);
			}
		});

		// Widgets are created once and afterwards only shown or hidden, so child order fixes the
		// grid order: label, operator, lower bracket, first value, separator, second value, upper
		// bracket.
		createWidgets();
		createEmptyLayout();
	}

	/**
	 * Associates the specified predicate with the composite for editing.
	 * @param pred The predicate.
	 */
	public void setPredicate(Predicate pred) {
		// The type is selected with events suppressed so the operator listener does not fire;
		// predicateChanged(false) then builds the widgets from the predicate and writes their
		// values back without notifying the table.
		noSelectionEvent=true;
		predicate=pred;
		operator.setSelection(new StructuredSelection(predicate.getType()));
		predicateChanged(false);
		noSelectionEvent=false;
	}
	
	public void setBackground(Color color) {
		// The labels take the row colour too, while input controls keep their own backgrounds,
		// which markAsError sets.
		boundsSeparatorLabel.setBackground(color);
		expressionLabel.setBackground(color);
		super.setBackground(color);
	}
	
	public void setForeground(Color color) {
		boundsSeparatorLabel.setForeground(color);
		expressionLabel.setForeground(color);
		super.setForeground(color);
	}

	/**
	 * Sets the underlying expression of this predicate, i.e. the statement whose truth value is evaluated by the predicate.
	 * This determines the shown predicates (depending on the expression's data type) and the variables that can be compared.
	 * 
	 * @param expr The expression.
	 */
	public void setExpression(Expression expr) {
		noSelectionEvent=true;
		expression=expr;
		expressionLabel.setText(expression.getLeftHandSide().toString());
		// Offered operators come from the data type's map for this expression type.
		Map<ExpressionType, Set<PredicateType>> supportedMap=expression.getDataType().getSupportedPredicateMap();
		Set<PredicateType> supportedPredicates=supportedMap.get(expression.getType());
		boolean exprCanBeNull=expression.getLeftHandSide().canBeNull();
		
		// Empties the viewer's elements first and then any raw combo items, so the refill starts
		// from an empty list.
		while (operator.getElementAt(0)!=null)
			operator.remove(operator.getElementAt(0));
		operator.getCombo().removeAll();
		if (expr.getType().isConstantComparison()) {
			for (PredicateType pType: supportedPredicates) {
				// IS_NULL and ISNOT_NULL are only offered when the left side can be null.
				if (!exprCanBeNull&&(pType==PredicateType.IS_NULL||pType==PredicateType.ISNOT_NULL))
					continue;
				operator.add(pType);
			}
		} else {
			// Both combos are filled by the same filter, so they list the same variables and
			// numVars counts either one.
			int numVars=loadVariableList(varCombos[0]);
			loadVariableList(varCombos[1]); // both lists must be the same size!
			
			// A type is offered only if enough compatible variables exist for its constants; for
			// example, with one variable a type whose getNumberOfConstants is 2 is hidden, and
			// CONSTRAINT_NOT_SATISFIED needs at least two variables.
			for (PredicateType pType: supportedPredicates)
				if (pType.getNumberOfConstants()<=numVars&&(numVars>=2||pType!=PredicateType.CONSTRAINT_NOT_SATISFIED)&&(exprCanBeNull||(pType!=PredicateType.IS_NULL&&pType!=PredicateType.ISNOT_NULL)))
					operator.add(pType);
		}

		noSelectionEvent=false;
	}

	protected GridLayout createMarginLessGridLayout(int numColumns) {
		// Only the vertical margins are zeroed; marginWidth keeps its default.
		GridLayout gl=new GridLayout(numColumns, false);
		gl.marginBottom=0;
		gl.marginHeight=0;
		gl.marginTop=0;
		return gl;
	}

	protected void createWidgets() {
		comboLowerBound=new Combo(this, SWT.READ_ONLY);
		comboLowerBound.add("(");
		comboLowerBound.add("[");
		comboLowerBound.addSelectionListener(updateSelectionListener);
		ComboViewer cv=new ComboViewer(this, SWT.READ_ONLY);
		cv.setComparator(variableComparator);
		cv.getCombo().addSelectionListener(updateSelectionListener);
		varCombos[0]=cv;
		SquigglyStyledText sst=new SquigglyStyledText(this, SWT.SINGLE|SWT.BORDER);
		sst.addVerifyKeyListener(verifyListener);
		sst.addModifyListener(updateModifyListener);
		constTexts[0]=sst;

		boundsSeparatorLabel=new Label(this, SWT.NONE);
		boundsSeparatorLabel.setText(" , ");

		cv=new ComboViewer(this, SWT.READ_ONLY);
		cv.setComparator(variableComparator);
		cv.getCombo().addSelectionListener(updateSelectionListener);
		varCombos[1]=cv;
		sst=new SquigglyStyledText(this, SWT.SINGLE|SWT.BORDER);
		sst.addVerifyKeyListener(verifyListener);
		sst.addModifyListener(updateModifyListener);
		constTexts[1]=sst;
		
		comboUpperBound=new Combo(this, SWT.READ_ONLY);
		comboUpperBound.add(")");
		comboUpperBound.add("]");
		comboUpperBound.addSelectionListener(updateSelectionListener);
	}
	
	/**
	 * Loads all the variables of the matching type into the specified combo and
	 * returns the number of loaded variables.
	 * 
	 * @param cv The combo box.
	 * @return The number of variables.
	 */
	protected int loadVariableList(ComboViewer cv) {
		CoverableDataType dataType=expression.getDataType();
		// Variables of the expression's own left side are skipped, so the left side is not offered
		// as its own operand.
		Set<Variable> lhsVars=expression.getLHSVariables();
		while (cv.getElementAt(0)!=null)
			cv.remove(cv.getElementAt(0));
		cv.getCombo().removeAll();
		int numVars=0;
		for (Variable v: expression.getTreeManager().getVariables().getKnownVariables().values()) {
			// A variable qualifies when its type is compatible with the expression's data type;
			// the count of such variables is returned.
			if (!lhsVars.contains(v)&&v.getDataType().isDataTypeCompatible(dataType)) {
				cv.add(v);
				++numVars;
			}
		}
		return numVars;
	}

	/**
	 * Shows the widget for a slot and fills it from value, then returns it so the caller can set
	 * its layout data; a null value selects the first variable, or shows the data type's default
	 * value in the text.
	 */
	protected Control createEntryWidget(int index, AtomicElement value) {
		if (!expression.getType().isConstantComparison()) {
			ComboViewer cv=varCombos[index];
			cv.getCombo().setVisible(true);
			if (value==null)
				cv.getCombo().select(0);
			else cv.setSelection(new StructuredSelection(value));
			return cv.getCombo();
		}
		SquigglyStyledText sst=constTexts[index];
		sst.setVisible(true);
		// Drops squiggles left by a previous invalid entry before new text is shown.
		sst.getSquiggleList().clear();
		if (value!=null)
			sst.setText(value.toString());
		else sst.setText(expression.getDataType().getDefaultValue().toString());
		
		// Numeric constants are right-aligned and other types left-aligned.
		if (expression.getDataType() instanceof NumberDataType)
			sst.setAlignment(SWT.RIGHT);
		else sst.setAlignment(SWT.LEFT);
		return sst;
	}
	
	protected void createIntervalLayout(AtomicElement lowerBound, AtomicElement upperBound) {
		setLayout(createMarginLessGridLayout(7));
		clearData();

		comboLowerBound.setLayoutData(new GridData());
		comboLowerBound.setVisible(true);
		// The bracket combos mirror the predicate's inclusion flags: included selects "[" or "]",
		// excluded "(" or ")".
		if (predicate.isLowerBoundIncluded())
			comboLowerBound.select(1);
		else comboLowerBound.select(0);
		
		GridData gd=new GridData();
		gd.horizontalAlignment=SWT.FILL;
		gd.grabExcessHorizontalSpace=true;
		Control c=createEntryWidget(0, lowerBound);
		c.setLayoutData(gd);
		
		boundsSeparatorLabel.setVisible(true);
		boundsSeparatorLabel.setLayoutData(new GridData());
		
		gd=new GridData();
		gd.horizontalAlignment=SWT.FILL;
		gd.grabExcessHorizontalSpace=true;
		c=createEntryWidget(1, upperBound);
		c.setLayoutData(gd);
		
		comboUpperBound.setLayoutData(new GridData());
		comboUpperBound.setVisible(true);
		if (predicate.isUpperBoundIncluded())
			comboUpperBound.select(1);
		else comboUpperBound.select(0);
	}
	
	protected void createSingleValueLayout(AtomicElement value) {
		// Three columns hold the label, the operator and the one visible value widget.
		setLayout(createMarginLessGridLayout(3));
		clearData();
		GridData gd=new GridData();
		gd.horizontalAlignment=SWT.FILL;
		gd.grabExcessHorizontalSpace=true;
		Control c=createEntryWidget(0, value);
		c.setLayoutData(gd);
	}
	
	protected void createEmptyLayout() {
		setLayout(createMarginLessGridLayout(3));
		clearData();
		// Hidden but not excluded, the separator fills the third column as an empty placeholder.
		boundsSeparatorLabel.setLayoutData(new GridData());
	}

	protected void clearData() {
		// Hides and excludes every value widget; the layout methods then show only the ones they
		// need.
		hideControl(comboLowerBound);
		hideControl(comboUpperBound);
		hideControl(boundsSeparatorLabel);
		hideControl(varCombos[0].getCombo());
		hideControl(varCombos[1].getCombo());
		hideControl(constTexts[0]);
		hideControl(constTexts[1]);
	}
	
	private void hideControl(Control c) {
		GridData gd=new GridData();
		// Excluded controls take no grid cell, so the column count of each layout only counts
		// visible widgets.
		gd.exclude=true;
		c.setLayoutData(gd);
		c.setVisible(false);
	}
	
	protected void predicateChanged(boolean updateParent) {
		noSelectionEvent=true;
		// The null check covers an operator combo with no selection, which falls back to the empty
		// layout.
		PredicateType predType=(PredicateType)operator.getElementAt(operator.getCombo().getSelectionIndex());
	
		if (predType!=null) {
			switch (predType) {
				case IS_NULL:
				case ISNOT_NULL:
				case CONSTRAINT_NOT_SATISFIED:
				case IS_TRUE:
				case IS_FALSE:
					createEmptyLayout();
					break;
				case LESS_THAN:
				case LESS_OR_EQUAL:
				case EQUALS:
				case NOT_EQUALS:
				case GREATER_OR_EQUAL:
				case GREATER_THAN:
					createSingleValueLayout(predicate.getLowerBound());
					break;
				case IN_INTERVAL:
				case NOTIN_INTERVAL:
					createIntervalLayout(predicate.getLowerBound(), predicate.getUpperBound());
					break;
					
				// Any other type leaves the layout as cleared by no method, keeping the previous
				// widgets.
				default:
			}
		} else createEmptyLayout();

		// Layout data changed, so the composite must be laid out again for hidden and shown
		// widgets to move.
		layout(true);
		// Writes the newly shown values back, so a fresh layout and the predicate agree.
		updatePredicate(updateParent);
		noSelectionEvent=false;
	}
	
	/**
	 * Returns the predicate represented by this composite.
	 * 
	 * @return The predicate.
	 */
	public Predicate getPredicate() {
		return predicate;
	}
	
	public void markAsError(boolean isError, String message) {
		// Marks only the operator combo, replaces its tooltip and does not notify the table.
		markAsError(isError, message, false, true, operator.getCombo());
	}
	
	public void markAsError(boolean isError, String message, Control... controls) {
		// Marks the given controls, appending to their tooltips, and notifies the table.
		markAsError(isError, message, true, false, controls);
	}
	
	public void markAsError(boolean isError, String message, boolean notifyParent, boolean overwriteOld, Control... controls) {
		if (isError) {
			Color yellow=Display.getDefault().getSystemColor(SWT.COLOR_YELLOW);
			for (Control c: controls) {
				c.setBackground(yellow);
				String newMsg;
				// With overwriteOld false, an existing tooltip "A" and message "B" give "A\nB"; an
				// empty or null tooltip gives just "B".
				if (overwriteOld)
					newMsg=message;
				else {
					newMsg=c.getToolTipText();
					if (newMsg!=null&&newMsg.length()>0)
						newMsg+="\n"+message;
					else newMsg=message;
				}
				c.setToolTipText(newMsg);
			}
			
			if (notifyParent)
				parentTbl.predicateHasError(predicate, message, 5);
		} else {
			for (Control c: controls) {
				// Clearing restores the list background and removes the tooltip on each control,
				// and with notifyParent the table drops this predicate's errors.
				c.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
				c.setToolTipText(null);
			}
			if (notifyParent)
				parentTbl.clearPredicateErrors(predicate);
		}
	}
	
	protected AtomicElement readConstantValue(int index) {
		SquigglyStyledText widget=constTexts[index];
		// Old squiggles and marks are cleared before parsing, so stale errors vanish when the text
		// becomes valid.
		widget.getSquiggleList().clear();
		markAsError(false, null, true, false, widget);
		AtomicElement val=expression.getDataType().parseFromString(widget.getText());
		// An unparsable text is underlined from its first to its last character, e.g. "12x" gives
		// the range 0 to 2, and null is returned.
		if (val==null)
			widget.addSquiggleRange(0, widget.getText().length()-1, ERROR_INVALID_VALUE);
		return val;
	}
	
	protected AtomicElement readVariableValue(int index) {
		ComboViewer widget=varCombos[index];
		markAsError(false, null, true, false, widget.getCombo());
		// With no selection the element lookup yields null, which updatePredicate treats as a
		// missing value.
		return (Variable)widget.getElementAt(widget.getCombo().getSelectionIndex());
	}
	
	public boolean updatePredicate(boolean updateParent) {
		AtomicElement val1=null, val2=null;
		// Returns true only when the predicate was written; every failed check returns false
		// before any setter runs.
		PredicateType type=(PredicateType)operator.getElementAt(operator.getCombo().getSelectionIndex());
		if (type==null)
			return false;
		// Inclusion defaults come from the type and are replaced for interval types by the bracket
		// combos below.
		boolean includeLowerBound=type.isIncludingLowerBound();
		boolean includeUpperBound=type.isIncludingUpperBound();
		
		if (expression.getType().isConstantComparison()) {
			// Only as many values as the type needs are read, so unused slots stay null.
			if (type.getNumberOfConstants()>=1)
				val1=readConstantValue(0);
			if (type.getNumberOfConstants()>=2)
				val2=readConstantValue(1);
		} else {
			if (type.getNumberOfConstants()>=1)
				val1=readVariableValue(0);
			if (type.getNumberOfConstants()>=2)
				val2=readVariableValue(1);
		}
		
		switch (type) {
			case LESS_THAN:
			case LESS_OR_EQUAL:
			case EQUALS:
			case NOT_EQUALS:
			case GREATER_OR_EQUAL:
			case GREATER_THAN:
				// Single-value types need a parsed or selected first value.
				if (val1==null)
					return false;
				break;
			case IN_INTERVAL:
			case NOTIN_INTERVAL:
				if (val1==null||val2==null)
					return false;
				// Clears old bracket marks before the bounds are checked again.
				markAsError(false, null, true, false, comboLowerBound, comboUpperBound);
				includeLowerBound=comboLowerBound.getSelectionIndex()==1;
				includeUpperBound=comboUpperBound.getSelectionIndex()==1;
				
				if (expression.getType().isConstantComparison()) {
					CoverableDataType dt=expression.getDataType();
					// Constant bounds in the wrong order fail, e.g. 10 and 5 compare above zero
					// and mark both texts.
					if (dt.getComparator().compare(val1.getValue(), val2.getValue())>0) {
						markAsError(true, ERROR_INVERSE_BOUNDS, true, false, constTexts[0], constTexts[1]);
						return false;
					}

					Interval iv;
					try {
						// makeInterval either rejects the bounds with an exception or returns null
						// for an empty interval, and each case has its own message.
						iv=dt.makeInterval(val1, val2, includeLowerBound, includeUpperBound);
					} catch (IllegalArgumentException e) {
						markAsError(true, ERROR_INVALID_BOUNDS, true, false, constTexts[0], constTexts[1]);
						return false;
					}
					if (iv==null) {
						markAsError(true, ERROR_NULL_INTERVAL, true, false, constTexts[0], constTexts[1], comboLowerBound, comboUpperBound);
						return false;
					}
				} else if (val1.equals(val2)&&(!includeLowerBound||!includeUpperBound)) {
					markAsError(true, ERROR_NULL_INTERVAL, true, false, varCombos[0].getCombo(), varCombos[1].getCombo(), comboLowerBound, comboUpperBound);
					return false;
				}
				break;
			default:
				break;
		}
		
		// All five fields are written together; types needing no constants store null for both
		// bounds.
		predicate.setType(type);
		predicate.setLowerBound(val1);
		predicate.setUpperBound(val2);
		predicate.setLowerBoundIncluded(includeLowerBound);
		predicate.setUpperBoundIncluded(includeUpperBound);
		// The table is told about the change only when the caller asked for it.
		if (updateParent)
			parentTbl.predicateUpdated(predicate);
		return true;
	}
}
