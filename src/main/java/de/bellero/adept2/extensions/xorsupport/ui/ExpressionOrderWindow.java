/*
 * Shows a window listing each expression's left-hand side text, lets the user move the selected
 * entry up or down, and on OK passes the resulting order to the tree manager. A permutation array
 * starts as the identity and is swapped in step with the list items, so entry i holds the original
 * index of the expression now shown at position i. The arrow buttons' enabled state is recomputed
 * after every selection and move, which keeps each swap inside the list bounds. Cancel closes the
 * window without touching the tree manager.
 */
package de.bellero.adept2.extensions.xorsupport.ui;

import de.bellero.adept2.extensions.xorsupport.model.dynamic.BranchTreeManager;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.Expression;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog in which the order of the control dimensions can be changed.
 * 
 */
public class ExpressionOrderWindow {

	protected static final String	S_REORDER_DIMENSIONS	= "Reorder dimensions";
	protected static final String	S_OK					= "OK";
	protected static final String	S_CANCEL				= "Cancel";

	protected Shell					window;

	protected List					expressionList;
	protected Composite				rightSide;
	protected Button				moveUpButton;
	protected Button				moveDownButton;

	protected Composite				buttonPanel;
	protected Button				applyButton;
	protected Button				cancelButton;

	protected BranchTreeManager		treeManager;
	// "Permutation information"
	protected int[]					permutation;

	public ExpressionOrderWindow(Shell parent, BranchTreeManager treeManager) {
		this.treeManager = treeManager;
		// Starts as the identity, e.g. {0, 1, 2} for three expressions; moving the last entry up
		// once turns it into {0, 2, 1}.
		permutation = new int[treeManager.getExpressionList().size()];
		for (int i = 0; i < permutation.length; ++i) {
			permutation[i] = i;
		}

		// Window
		window = new Shell(parent, SWT.DIALOG_TRIM);
		window.setText(S_REORDER_DIMENSIONS);
		window.setLayout(new GridLayout(2, false));

		// List of all expressions
		expressionList = new List(window, SWT.V_SCROLL | SWT.BORDER);
		for (Expression ex : treeManager.getExpressionList()) {
			// Items are added in the tree manager's expression order, which is the order the
			// permutation indices refer to.
			expressionList.add(ex.getLeftHandSide().toString());
		}
		expressionList.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// Ignore
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				updateButtons();
			}
		});

		GridData gd = new GridData();
		gd.widthHint = 200;
		gd.heightHint = 200;
		gd.grabExcessHorizontalSpace = true;
		gd.grabExcessVerticalSpace = true;
		expressionList.setLayoutData(gd);

		// Up / down
		rightSide = new Composite(window, SWT.NONE);
		rightSide.setLayout(new GridLayout(1, false));

		// Both buttons are disabled until an item is selected
		moveUpButton = new Button(rightSide, SWT.ARROW | SWT.UP);
		moveUpButton.setEnabled(false);
		moveUpButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// Ignore
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Swap index "idx" and "idx - 1"
				int idx = expressionList.getSelectionIndex();

				// idx is at least 1 here, since updateButtons enables this button only when idx >
				// 0, so idx - 1 names an existing item.
				String tmpS = expressionList.getItem(idx);
				expressionList.setItem(idx, expressionList.getItem(idx - 1));
				expressionList.setItem(idx - 1, tmpS);

				// Reselecting the moved item keeps the same entry selected, so repeated clicks
				// keep moving it.
				expressionList.select(idx - 1);

				// The permutation is swapped at the same two positions as the list items so both
				// stay aligned.
				int tmpI = permutation[idx];
				permutation[idx] = permutation[idx - 1];
				permutation[idx - 1] = tmpI;

				updateButtons();
			}
		});

		moveDownButton = new Button(rightSide, SWT.ARROW | SWT.DOWN);
		moveDownButton.setEnabled(false);
		moveDownButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// Ignore
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Swap index "idx" and "idx + 1"
				int idx = expressionList.getSelectionIndex();

				// This button is enabled only when idx is below the last position, so idx + 1
				// names an existing item.
				String tmpS = expressionList.getItem(idx);
				expressionList.setItem(idx, expressionList.getItem(idx + 1));
				expressionList.setItem(idx + 1, tmpS);

				expressionList.select(idx + 1);

				int tmpI = permutation[idx];
				permutation[idx] = permutation[idx + 1];
				permutation[idx + 1] = tmpI;

				updateButtons();
			}
		});

		// Buttons at the bottom
		buttonPanel = new Composite(window, SWT.NONE);
		gd = new GridData();
		gd.horizontalSpan = 2;
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalAlignment = GridData.FILL;
		buttonPanel.setLayoutData(gd);
		buttonPanel.setLayout(new RowLayout());

		applyButton = new Button(buttonPanel, SWT.PUSH);
		applyButton.setText(S_OK);
		applyButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// Ignore
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Apply the new order and close the window
				ExpressionOrderWindow.this.treeManager.swapExpressions(permutation);
				window.setVisible(false);
				window.dispose();
			}
		});

		cancelButton = new Button(buttonPanel, SWT.PUSH);
		cancelButton.setText(S_CANCEL);
		cancelButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// Ignore
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				window.setVisible(false);
				window.dispose();
			}
		});

		// The shell takes its preferred size.
		window.setSize(window.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		window.setVisible(true);
	}

	protected void updateButtons() {
		int idx = expressionList.getSelectionIndex();
		// For n expressions, down is enabled for indexes 0 to n-2 and up for 1 to n-1; with no
		// selection (-1) or a single expression both are disabled.
		moveDownButton.setEnabled(idx >= 0 && idx < permutation.length - 1);
		moveUpButton.setEnabled(idx > 0);
	}
}
