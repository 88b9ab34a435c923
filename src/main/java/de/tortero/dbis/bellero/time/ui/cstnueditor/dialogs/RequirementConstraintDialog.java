/*
 * Edits one requirement constraint between two labeled time points as a [min, max] interval of
 * whole seconds, with each bound in the range -1000 to 1000. Either init overload must run before
 * the dialog is opened: one pre-fills the spinners from an existing forward and backward edge
 * pair, and the other only fixes the two end points. Moving either spinner re-runs validate, which
 * keeps OK disabled while min exceeds max. On OK the spinner values become a new pair of edges,
 * which getLabeledEdges hands back to the caller.
 */
package de.tortero.dbis.bellero.time.ui.cstnueditor.dialogs;

import de.bellero.adept2.model.common.timedata.defaultimplementation.DefaultTimeDistance;
import de.bellero.adept2.model.timemodel.tcn.LabeledEdge;
import de.bellero.adept2.model.timemodel.tcn.LabeledTimePoint;
import de.bellero.adept2.model.timemodel.tcn.LabeledValue;
import de.bellero.adept2.model.timemodel.tcn.LabeledValueSet;
import de.bellero.adept2.model.timemodel.tcn.TCNEdge;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.AbstractTCN;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.DefaultLabeledEdge;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.DefaultLabeledValue;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.DefaultLabeledValueSet;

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

public class RequirementConstraintDialog extends TitleAreaDialog {
	/**
	 * Network the edges belong to; it is stored here but only the end points and edges are used by
	 * the dialog itself.
	 */
	private AbstractTCN<LabeledTimePoint, LabeledValueSet, LabeledEdge> tcn;
	private LabeledTimePoint from;
	private LabeledTimePoint to;

	/**
	 * Edge from `from` to `to` holding the maximum; after OK it is replaced by the newly built
	 * edge.
	 */
	private LabeledEdge forwardEdge;
	/**
	 * Edge from `to` back to `from` holding the negated minimum; null when the dialog was opened
	 * through the time point overload of init.
	 */
	private LabeledEdge backwardEdge;

	private Spinner maxSpinner;
	private Spinner minSpinner;

	public RequirementConstraintDialog(Shell parentShell) {
		super(parentShell);
	}

	public void init(AbstractTCN<LabeledTimePoint, LabeledValueSet, LabeledEdge> tcn, LabeledEdge forwardEdge, LabeledEdge backwardEdge) {
		this.tcn = tcn;

		this.forwardEdge = forwardEdge;
		this.backwardEdge = backwardEdge;
		// The end points come from the forward edge, so forwardEdge must not be null with this
		// overload.
		this.from = forwardEdge.getSourceNode();
		this.to = forwardEdge.getTargetNode();
	}

	public void init(AbstractTCN<LabeledTimePoint, LabeledValueSet, LabeledEdge> tcn, LabeledTimePoint from, LabeledTimePoint to) {
		this.tcn = tcn;
		this.from = from;
		this.to = to;
	}

	@Override
	public void create() {
		// super.create builds the dialog area first, so the spinners exist before they are
		// pre-filled below.
		super.create();
		setTitle("Requirement Constraint from " + from + " to " + to);

		// the backward edge stores the negated minimum
		if (backwardEdge != null) {
			// Only the first labeled value of the edge is read; for example, a stored value of -5
			// seconds is negated and shows as a minimum of 5.
			minSpinner.setSelection((int) backwardEdge.getValue().getValues()[0].getValue().neg().toSeconds());
		}

		if (forwardEdge != null) {
			maxSpinner.setSelection((int) forwardEdge.getValue().getValues()[0].getValue().toSeconds());
		}
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite dialogArea = (Composite) super.createDialogArea(parent);
		Composite composite = new Composite(dialogArea, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		composite.setLayout(new GridLayout(6, false));

		Label lblminvalueMaxvalue = new Label(composite, SWT.NONE);
		lblminvalueMaxvalue.setText("[MinValue, MaxValue]:");

		Label labelOpen = new Label(composite, SWT.NONE);
		labelOpen.setText("[");

		minSpinner = new Spinner(composite, SWT.BORDER);
		minSpinner.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				validate();
			}
		});
		minSpinner.setMaximum(1000);
		minSpinner.setMinimum(-1000);

		Label labelComma = new Label(composite, SWT.NONE);
		labelComma.setText(",");

		maxSpinner = new Spinner(composite, SWT.BORDER);
		maxSpinner.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				validate();
			}
		});
		maxSpinner.setMaximum(1000);
		maxSpinner.setMinimum(-1000);

		Label labelClose = new Label(composite, SWT.NONE);
		labelClose.setText("]");

		return dialogArea;
	}

	protected void validate() {
		// Equal bounds are accepted; only min > max counts as an error.
		if (minSpinner.getSelection() > maxSpinner.getSelection()) {
			setErrorMessage("Min value must be lower than max value!");
		} else {
			setErrorMessage(null);
		}
	}
	
	@Override
	public void setErrorMessage(String newErrorMessage) {
		super.setErrorMessage(newErrorMessage);
		// Button id 0 is the OK button, so OK is enabled exactly when there is no error message.
		getButton(0).setEnabled(newErrorMessage == null);
	}

	@Override
	protected void okPressed() {
		// The edges are built before super.okPressed closes the dialog, while the spinners can
		// still be read.
		createLabeledEdges();
		super.okPressed();
	}

	private void createLabeledEdges() {
		boolean implicit = false;
		boolean control = true;

		// The spinner value goes into the first component of the distance, matching the toSeconds
		// reading in create.
		DefaultTimeDistance minDist = new DefaultTimeDistance(minSpinner.getSelection(), 0, 0, 0, 0);
		// Both bounds carry the label of the source time point; the minimum is stored negated, so
		// a minimum of 5 becomes -5 on the backward edge.
		LabeledValue minValue = new DefaultLabeledValue(from.getLabel(), minDist.neg());

		DefaultTimeDistance maxDist = new DefaultTimeDistance(maxSpinner.getSelection(), 0, 0, 0, 0);
		LabeledValue maxValue = new DefaultLabeledValue(from.getLabel(), maxDist);

		// Both new edges are marked as control edges and not implicit; the backward edge runs from
		// `to` to `from`.
		backwardEdge = new DefaultLabeledEdge(to, from, new DefaultLabeledValueSet(new LabeledValue[] { minValue }), control, implicit, TCNEdge.FlowDirection.BACKWARD);
		forwardEdge = new DefaultLabeledEdge(from, to, new DefaultLabeledValueSet(new LabeledValue[] { maxValue }), control, implicit, TCNEdge.FlowDirection.FORWARD);
	}

	public LabeledEdge[] getLabeledEdges() {
		// The backward edge comes first; before OK these are whatever init supplied, possibly
		// null.
		return new LabeledEdge[] { backwardEdge, forwardEdge };
	}

}
