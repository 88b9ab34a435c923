package de.bellero.adept2.extensions.xorsupport.ui;

import de.bellero.adept2.extensions.xorsupport.core.parser.Parser;
import de.bellero.adept2.extensions.xorsupport.core.parser.ParserException;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.Expression;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.Predicate;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.SubExpression;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.Variable;
import de.bellero.adept2.extensions.xorsupport.model.meta.CoverableDataType;
import de.bellero.adept2.extensions.xorsupport.model.meta.ExpressionType;
import de.bellero.adept2.extensions.xorsupport.model.meta.PredicateType;

import java.util.HashSet;
import java.util.ListIterator;
import java.util.Set;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;

/**
 * The composite contains a StyleRange Text component for inserting the expression and a combo for selecting the
 * ExpressionType. The expression type dictates what predicates can be used for this expression.
 * 
 */
public class ExpressionComposite extends Composite {

	protected static final String	WARNING_DELETE_PREDICATES	= "All current predicates will be deleted. Do you wish to continue?";
	protected static final String	STRING_DIMENSION			= "Dimension %s";
	protected static final String	STRING_CONFIRM				= "Confirm";
	protected static final String	ERROR_EMPTY_EXPRESSION		= "Empty expressions are not allowed";
	protected static final String	ERROR_FULLY_CONSTANT_EXPRESSION	= "Expressions must contain at least one variable!";

	protected IWizard				wizard;
	protected LeftHandSideWizardPage parentPage;

	protected Label					dimensionLabel;
	protected SquigglyStyledText	expressionText;
	protected ComboViewer			comboExpressionType;
	protected Button				deleteExpression;

	protected Expression				expression;

	protected String				errorMessage;
	protected boolean				isAutomaticUpdate	= false;
	protected String				lastExpressionText	= null;

	public ExpressionComposite(IWizard wizard, LeftHandSideWizardPage parent, Composite parentContainer, Expression ex, int dimNumber) {
		super(parentContainer, SWT.NONE);
		this.wizard = wizard;
		this.parentPage = parent;
		expression = ex;

		// Four columns, one per child: label, text, combo, delete button.
		setLayout(createMarginLessGridLayout(4));

		// Label:

		dimensionLabel = new Label(this, SWT.NONE);
		setDimensionNumber(dimNumber);

		// Text:

		expressionText = new SquigglyStyledText(this, SWT.BORDER | SWT.SINGLE);

		// fill horizontal space
		GridData gd = new GridData();
		gd.horizontalAlignment = GridData.FILL;
		gd.grabExcessHorizontalSpace = true;
		expressionText.setLayoutData(gd);

		expressionText.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				// Only update the buttons while the wizard container still shows a page
				if (ExpressionComposite.this.wizard.getContainer().getCurrentPage() != null) {
					ExpressionComposite.this.wizard.getContainer().updateButtons();
				}
			}
		});

		expressionText.addFocusListener(new FocusListener() {

			@Override
			public void focusGained(FocusEvent e) {
				// Lets the page know which expression text is active.
				ExpressionComposite.this.parentPage.setActiveExpressionText(expressionText);
			}

			@Override
			public void focusLost(FocusEvent e) {
				// Nothing to do here
			}

		});

		expressionText.addTraverseListener(new TraverseListener() {

			@Override
			// ENTER moves on to the next control
			public void keyTraversed(TraverseEvent e) {
				// RETURN would otherwise trigger the dialog's default button. As TAB_NEXT it only
				// moves focus.
				if (e.detail == SWT.TRAVERSE_RETURN) {
					e.detail = SWT.TRAVERSE_TAB_NEXT;
				}
			}
		});

		// set focus on first text box
		expressionText.setFocus();

		// Combo:

		comboExpressionType = new ComboViewer(this, SWT.READ_ONLY);
		updateCombo(expression.getDataType());

		// Set the correct item in the displayed combo
		expressionToComboSelection();

		comboExpressionType.addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				// On a user change with existing predicates, ask first; on refusal restore the old selection,
				// otherwise drop the predicates and take over the new expression type

				if (!isAutomaticUpdate && expression.getPredicates().size() != 0 && !showWarning()) {
					// The user refused the change, so the combo is set back to the expression's
					// current type. That runs as an automatic update and does not ask again.
					expressionToComboSelection();
				} else {
					if (!isAutomaticUpdate) {
						expression.getPredicates().clear();
					}
					expression.setType((ExpressionType) comboExpressionType.getElementAt(comboExpressionType.getCombo().getSelectionIndex()));
					// Update wizard (next / complete)
					if (!isAutomaticUpdate) {
						ExpressionComposite.this.wizard.getContainer().updateButtons();
					}
				}
			}
		});

		deleteExpression = new Button(this, SWT.NONE);
		deleteExpression.setText("Delete");
		deleteExpression.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				if (expression.getPredicates().size() == 0 || showWarning()) {
					// The page's active text is cleared before the composite is deleted, so it
					// never keeps this text.
					if (parentPage.getActiveExpressionText() == expressionText) {
						parentPage.setActiveExpressionText(null);
					}
					parentPage.deleteExpression(ExpressionComposite.this);
				}
			}
		});

		// If we are created with an initial expression
		if (ex.getLeftHandSide() != null) {
			// lastExpressionText is set before setText, because setText triggers the modify
			// listener.
			lastExpressionText = ex.getLeftHandSide().toString();
			expressionText.setText(lastExpressionText);
		}
	}

	/**
	 * Helper-method to create a grid layout without any margins
	 * 
	 * @param numColumns
	 * 
	 * @return GridLayout - The layout object
	 */
	protected GridLayout createMarginLessGridLayout(int numColumns) {
		GridLayout gl = new GridLayout(numColumns, false);
		gl.marginBottom = 0;
		gl.marginHeight = 0;
		gl.marginTop = 0;
		return gl;
	}

	/**
	 * Returns whether the expression configuration will be deleted
	 */
	protected boolean showWarning() {
		// A single IS_NULL predicate counts as nothing worth keeping, so this returns true without
		// opening the dialog. Otherwise true only when the user answers YES.
		if (expression.getPredicates().size() == 1 && expression.getPredicates().get(0).getType() == PredicateType.IS_NULL) {
			return true;
		} else {
			MessageBox mb = new MessageBox(getShell(), SWT.YES | SWT.NO | SWT.ICON_QUESTION);
			mb.setText(STRING_CONFIRM);
			mb.setMessage(WARNING_DELETE_PREDICATES);
			if (mb.open() == SWT.YES) {
				return true;
			}
			return false;
		}
	}

	protected void updateCombo(CoverableDataType type) {
		// Read before removeAll, which clears the selection.
		int oldIdx = comboExpressionType.getCombo().getSelectionIndex();
		comboExpressionType.getCombo().removeAll();
		if (type == null || type.getSupportedExpressionTypes().contains(ExpressionType.VAR_COMP_CONST)) {
			comboExpressionType.add(ExpressionType.VAR_COMP_CONST);
		}
		if (type == null || type.getSupportedExpressionTypes().contains(ExpressionType.VAR_COMP_VAR)) {
			comboExpressionType.add(ExpressionType.VAR_COMP_VAR);
		}
		// Keeps the previous position if it still exists. For example, index 1 stays selected when
		// two types remain, and falls back to the first item when only one remains.
		if (oldIdx < comboExpressionType.getCombo().getItemCount()) {
			comboExpressionType.getCombo().select(oldIdx);
		} else {
			comboExpressionType.getCombo().select(0);
		}
	}

	/**
	 * Sets the selected item in the combo to the matching expression type
	 */
	protected void expressionToComboSelection() {
		isAutomaticUpdate = true;
		// With no data type the combo always shows VAR_COMP_CONST, whatever type the expression
		// holds.
		if (expression.getDataType() != null && expression.getType() != ExpressionType.VAR_COMP_CONST) {
			comboExpressionType.setSelection(new StructuredSelection(ExpressionType.VAR_COMP_VAR));
		} else {
			comboExpressionType.setSelection(new StructuredSelection(ExpressionType.VAR_COMP_CONST));
		}
		isAutomaticUpdate = false;

	}

	/**
	 * Sets the label to the new dimension number The new dimension is one-based
	 * 
	 * @param dimNumber
	 *        - New dimension
	 */
	public void setDimensionNumber(int dimNumber) {
		dimensionLabel.setText(String.format(STRING_DIMENSION, dimNumber));
	}

	// TODO: Invent a better measure of "value of expression" than a string
	/**
	 * Only successfully parsed expressions will be added to the underlying expression object.
	 * 
	 * @return - If expression could be parsed without errors or warnings
	 */
	public boolean checkExpression() {
		errorMessage = null;
		expressionText.getSquiggleList().clear();

		String exprStr = expressionText.getText();
		// Recorded before validation, so a failed check still leaves the typed text here.
		lastExpressionText = exprStr;

		// An empty text is rejected before parsing and gets no squiggle.
		if (exprStr.equals("")) {
			errorMessage = ERROR_EMPTY_EXPRESSION;
			return false;
		}

		try {
			// Names in the text are resolved against the variables of the expression's tree
			// manager.
			SubExpression newLHS = Parser.parse(exprStr, expression.getTreeManager().getVariables());

			// An expression without any variable is an error (red)
			Set<Variable> usedVars = new HashSet<Variable>();
			newLHS.determineUsedVariables(usedVars);
			// For example, "3 > 2" parses but uses no variable, so the whole text is marked.
			if (usedVars.size() == 0) {
				expressionText.addSquiggleRange(0, exprStr.length(), ERROR_FULLY_CONSTANT_EXPRESSION);
				errorMessage = ERROR_FULLY_CONSTANT_EXPRESSION;
				return false;
			}

			// If left hand side is valid and the new expr. doesn't match the old type, ask what to do
			if (expression.getDataType() != null && !expression.getDataType().isDataTypeCompatible(newLHS.getDataType())) {
				if (expression.getPredicates().size() != 0 && !showWarning()) {
					// If the user doesn't want to update the expression, restore old expr text
					lastExpressionText = expression.getLeftHandSide().toString();
					expressionText.setText(lastExpressionText);
				} else {
					// Removes all predicates
					expression.getPredicates().clear();
					updateCombo((CoverableDataType) newLHS.getDataType());
					expression.setLeftHandSide(newLHS);
					expressionToComboSelection();
				}
			} else {
				// If the new left hand side cannot be null, delete the IS_NULL / ISNOT_NULL predicates
				if ((expression.getLeftHandSide() == null || expression.getLeftHandSide().canBeNull()) && !newLHS.canBeNull()) {
					ListIterator<Predicate> predListIt = expression.getPredicates().listIterator();
					// Here we have to use an iterator, because we delete while iterating
					while (predListIt.hasNext()) {
						Predicate pred = predListIt.next();
						switch (pred.getType()) {
						// IS_NULL falls through to ISNOT_NULL, so both are removed and every other
						// predicate type is kept.
						case IS_NULL:
						case ISNOT_NULL:
							predListIt.remove();
						}
					}
				}
				// Update lhs
				updateCombo((CoverableDataType) newLHS.getDataType());
				expression.setLeftHandSide(newLHS);
				expressionToComboSelection();
			}

			return true;
		} catch (ParserException ex) {
			// Only throw red squiggly if there is something to throw it at
			if (ex.getStartPosition() != ex.getEndPosition()) {
				expressionText.addSquiggleRange(ex.getStartPosition(), ex.getEndPosition() - ex.getStartPosition() - 1, ex.getMessage());
			}
			errorMessage = ex.getMessage();
			return false;
		}
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * Sets the expression text to the underlying expression object's string representation
	 */
	public void refreshExpressionText() {
		lastExpressionText = expression.getLeftHandSide().toString();
		expressionText.setText(lastExpressionText);
	}
}
