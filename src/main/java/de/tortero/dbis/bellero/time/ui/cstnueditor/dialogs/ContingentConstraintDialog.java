/*
 * Edits one contingent constraint between two time points as a pair of opposite edges. A row of
 * four spinners holds the minimum, minimum guard, maximum guard and maximum, and a further spinner
 * holds the contingency. init stores the network and end points, and optionally the current
 * forward and backward edges. create then builds the widgets through createDialogArea, fills the
 * spinners from those edges and makes each guard spinner follow its value spinner. Every spinner
 * change runs validate, which gates the OK button through setErrorMessage; on OK,
 * createLabeledEdges replaces both edge fields with new edges that the caller reads through
 * getLabeledEdges.
 */
package de.tortero.dbis.bellero.time.ui.cstnueditor.dialogs;

import de.bellero.adept2.model.common.timedata.TimeDistance;
import de.bellero.adept2.model.common.timedata.defaultimplementation.DefaultTimeDistance;
import de.bellero.adept2.model.timemodel.tcn.LabeledEdge;
import de.bellero.adept2.model.timemodel.tcn.LabeledTimePoint;
import de.bellero.adept2.model.timemodel.tcn.LabeledValue;
import de.bellero.adept2.model.timemodel.tcn.LabeledValueSet;
import de.bellero.adept2.model.timemodel.tcn.TCNEdge.FlowDirection;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.AbstractTCN;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.ContingentLabeledValue.ConstraintCase;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.ContingentLabeledValueWithContingency;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.DefaultContingentLabeledValueWithContingency;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.DefaultLabeledEdge;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.DefaultLabeledValueSet;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;

public class ContingentConstraintDialog extends TitleAreaDialog {

	private AbstractTCN<LabeledTimePoint, LabeledValueSet, LabeledEdge> tcn;

	/**
	 * Before OK these are the edges passed to init, or null; after OK they are the edges built by
	 * createLabeledEdges. The backward edge stores the minimum negated, which is why create
	 * negates it back.
	 */
	private LabeledEdge backwardEdge;
	private LabeledEdge forwardEdge;

	private LabeledTimePoint from;
	private LabeledTimePoint to;
	private Spinner minSpinner;
	private Spinner maxSpinner;
	private Spinner minGuard;
	private Spinner maxGuard;
	private Spinner spinnerContingency;
	private Label lblContingency;
	private Label lblContingencyIcon;

	/**
	 * Create the dialog.
	 * 
	 * @param parentShell
	 */
	public ContingentConstraintDialog(Shell parentShell) {
		super(parentShell);
	}

	/**
	 * The end points come from the forward edge's source and target, so the backward edge is
	 * expected to join the same two points in reverse.
	 */
	public void init(AbstractTCN<LabeledTimePoint, LabeledValueSet, LabeledEdge> tcn, LabeledEdge forwardEdge,
			LabeledEdge backwardEdge) {
		init(tcn, forwardEdge.getSourceNode(),
				forwardEdge.getTargetNode());
		this.forwardEdge = forwardEdge;
		this.backwardEdge = backwardEdge;
	}

	/**
	 * Also the first step of the edge-taking init. On its own it leaves the edge fields as they
	 * are, so on a fresh dialog create finds them null and keeps the spinners at zero.
	 */
	public void init(AbstractTCN<LabeledTimePoint, LabeledValueSet, LabeledEdge> tcn, LabeledTimePoint from,
			LabeledTimePoint to) {
		this.tcn = tcn;
		this.from = from;
		this.to = to;
	}

	@Override
	public void setErrorMessage(String newErrorMessage) {
		super.setErrorMessage(newErrorMessage);
		getButton(IDialogConstants.OK_ID).setEnabled(newErrorMessage == null);
	}

	@Override
	public void create() {
		// super.create() runs createDialogArea and creates the buttons, so the spinners exist only
		// after this call.
		super.create();

		setTitle("Contingent Constraint from " + from + " to " + to);
		// Only the first labeled value of each edge is read. The backward edge stores the minimum
		// negated, so a stored -5 shows as 5 in both the min spinner and its guard.
		if (backwardEdge != null) {
			// Set the spinners to the appropriate values
			minSpinner.setSelection(
					(int) backwardEdge.getValue().getValues()[0].getValue().neg().toSeconds());

			minGuard.setSelection(
					(int) backwardEdge.getValue().getValues()[0].getValue().neg().toSeconds());
		}

		// The forward value is stored positive and fills both the max spinner and its guard; a
		// stored 12 shows as 12 in each.
		if (forwardEdge != null) {
			// Set the spinners to the appropriate values
			maxSpinner.setSelection(
					(int) forwardEdge.getValue().getValues()[0].getValue().toSeconds());

			maxGuard
					.setSelection(
							(int) forwardEdge.getValue().getValues()[0].getValue().toSeconds());

			// Both edges carry the same contingency, so it is read from the forward edge's value.
			if (forwardEdge.getValue().getValues()[0] instanceof ContingentLabeledValueWithContingency) {
				spinnerContingency.setSelection((int) ((ContingentLabeledValueWithContingency) forwardEdge.getValue()
						.getValues()[0]).getContingency().toSeconds());
			}
		}

		// The min guard cannot be edited: each change to the min spinner copies its value over, so
		// the guard matches the minimum. This listener is added on top of the one from
		// createDialogArea, so validate runs twice per change.
		minGuard.setEnabled(false);
		minSpinner.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				minGuard.setSelection(minSpinner.getSelection());
				validate();
			}
		});

		// The max guard likewise mirrors the max spinner.
		maxGuard.setEnabled(false);
		maxSpinner.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				maxGuard.setSelection(maxSpinner.getSelection());
				validate();
			}
		});
	}

	/**
	 * Create contents of the dialog.
	 * 
	 * @param parent
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite dialogArea = (Composite) super.createDialogArea(parent);
		Composite composite = new Composite(dialogArea, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		// Ten columns match the ten widgets of the first row: the caption, the bracket and comma
		// labels and the four spinners.
		composite.setLayout(new GridLayout(10, false));

		Label lblminvalueMaxvalue = new Label(composite, SWT.NONE);
		lblminvalueMaxvalue.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblminvalueMaxvalue.setText("[[MinValue, MinGuard], [MaxGuard, MaxValue]]:");

		Label lblOpenBrackets = new Label(composite, SWT.NONE);
		lblOpenBrackets.setText("[[");

		minSpinner = new Spinner(composite, SWT.BORDER);
		minSpinner.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				validate();
			}
		});
		// Spinners keep SWT's default minimum of 0, so each bound ranges from 0 to 1000.
		minSpinner.setMaximum(1000);

		Label lblComma1 = new Label(composite, SWT.NONE);
		lblComma1.setText(",");

		minGuard = new Spinner(composite, SWT.BORDER);
		minGuard.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				validate();
			}
		});
		minGuard.setMaximum(1000);

		Label lblMiddle = new Label(composite, SWT.NONE);
		lblMiddle.setText("],[");

		maxGuard = new Spinner(composite, SWT.BORDER);
		maxGuard.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				validate();
			}
		});
		maxGuard.setMaximum(1000);

		Label lblComma2 = new Label(composite, SWT.NONE);
		lblComma2.setText(",");

		maxSpinner = new Spinner(composite, SWT.BORDER);
		maxSpinner.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				validate();
			}
		});
		maxSpinner.setMaximum(1000);

		Label lblCloseBrackets = new Label(composite, SWT.NONE);
		lblCloseBrackets.setText("]]");
		
		lblContingency = new Label(composite, SWT.NONE);
		lblContingency.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblContingency.setText("Contingency:");

		lblContingencyIcon = new Label(composite, SWT.NONE);
		lblContingencyIcon.setText("\u2195");

		// No maximum is set here, so the contingency keeps SWT's default spinner maximum of 100.
		spinnerContingency = new Spinner(composite, SWT.BORDER);
		
		// The second row holds only three widgets; these seven empty labels fill its remaining
		// cells of the ten-column grid.
		new Label(composite, SWT.NONE);
		new Label(composite, SWT.NONE);
		new Label(composite, SWT.NONE);
		new Label(composite, SWT.NONE);
		new Label(composite, SWT.NONE);
		new Label(composite, SWT.NONE);
		new Label(composite, SWT.NONE);

		return dialogArea;
	}

	/**
	 * Checks run in order and the first failure wins, so only one message shows at a time. For min
	 * 8 and max 5 the first check reports it, whatever the guards hold. A null message re-enables
	 * OK.
	 */
	protected void validate() {
		if (minSpinner.getSelection() > maxSpinner.getSelection()) {
			setErrorMessage("Min value must be lower than max value!");
			return;
		}
		if (minSpinner.getSelection() > minGuard.getSelection()) {
			setErrorMessage("Min value must be lower than min guard!");
			return;
		}
		if (maxSpinner.getSelection() < maxGuard.getSelection()) {
			setErrorMessage("Max value must be greater than max guard!");
			return;
		}
		setErrorMessage(null);
	}

	@Override
	protected void okPressed() {
		// The edges are built before super.okPressed() closes the dialog and disposes the
		// spinners, whose values could not be read afterwards.
		createLabeledEdges();
		super.okPressed();
	}

	private void createLabeledEdges() {
		// Edges made here are always control edges and never implicit.
		boolean implicit = false;
		boolean control = true;
		
		// Each spinner count becomes the first of five time-distance components, with the other
		// four zero.
		DefaultTimeDistance minDist = new DefaultTimeDistance(minSpinner.getSelection(),0,0,0,0);
		DefaultTimeDistance maxGuardDist = new DefaultTimeDistance(maxGuard.getSelection(),0,0,0,0);
		TimeDistance contingency = new DefaultTimeDistance(spinnerContingency.getSelection(),0,0,0,0);
		
		// The backward value is upper-case and pairs the negated minimum with the negated max
		// guard; for min 5 and max guard 10 it holds -5 and -10. Both values share the source
		// point's label, the target point and the contingency.
		LabeledValue minValue = new DefaultContingentLabeledValueWithContingency(from.getLabel(), ConstraintCase.UPPERCASE, minDist.neg(), to, maxGuardDist.neg(), contingency);

		DefaultTimeDistance maxDist = new DefaultTimeDistance(maxSpinner.getSelection(),0,0,0,0);
		DefaultTimeDistance minGuardDist = new DefaultTimeDistance(minGuard.getSelection(),0,0,0,0);
				
		// The forward value is lower-case and pairs the positive maximum with the positive min
		// guard, the reverse pairing of the backward value.
		LabeledValue maxValue = new DefaultContingentLabeledValueWithContingency(from.getLabel(), ConstraintCase.LOWERCASE, maxDist, to, minGuardDist, contingency);
		
		// Both fields are replaced by new edges, so this code leaves the edges given to init
		// unchanged.
		backwardEdge = new DefaultLabeledEdge(to, from, new DefaultLabeledValueSet(new LabeledValue[] { minValue }),
				control, implicit, FlowDirection.BACKWARD);
		forwardEdge = new DefaultLabeledEdge(from, to, new DefaultLabeledValueSet(new LabeledValue[] { maxValue }),
				control, implicit, FlowDirection.FORWARD);
	}

	/**
	 * Returns the backward edge first, then the forward edge. Before OK these are the edges from
	 * init, which stay null after the end-point init.
	 */
	public LabeledEdge[] getLabeledEdges() {
		return new LabeledEdge[] { backwardEdge, forwardEdge };
	}
}
