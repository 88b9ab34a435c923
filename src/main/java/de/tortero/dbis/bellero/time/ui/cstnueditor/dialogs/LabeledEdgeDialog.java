/*
 * Creates or edits one labeled edge between two time points. A LabeledValuesControl edits its
 * labeled values, and check boxes plus a combo set the control, implicit and flow-direction
 * properties. One init form takes the two end points; the other takes an existing edge, whose
 * values and properties create copies into the widgets. Each change in the values control runs
 * checkValid, which disables OK while no value exists. On OK a new edge is built from the widgets
 * and kept for getLabeledEdge, and this class leaves the edge passed to init unchanged.
 */
package de.tortero.dbis.bellero.time.ui.cstnueditor.dialogs;

import de.bellero.adept2.model.timemodel.tcn.LabeledEdge;
import de.bellero.adept2.model.timemodel.tcn.LabeledTimePoint;
import de.bellero.adept2.model.timemodel.tcn.LabeledValueSet;
import de.bellero.adept2.model.timemodel.tcn.TCN;
import de.bellero.adept2.model.timemodel.tcn.TCNEdge.FlowDirection;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.AbstractTCN;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.DefaultLabeledEdge;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.DefaultLabeledValueSet;

import java.util.ArrayList;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class LabeledEdgeDialog extends TitleAreaDialog {

	/**
	 * Holds the edge to prefill from until create runs, is null after that, and holds the new edge
	 * after OK, so getLabeledEdge returns null if the dialog was cancelled.
	 */
	private LabeledEdge edge;

	private TCN<LabeledTimePoint, LabeledEdge> tcn;

	private LabeledTimePoint from;
	private LabeledTimePoint to;
	private Button btnControlEdge;
	private Button btnImplicit;
	private Combo comboFlowDirection;
	private LabeledValuesControl edgeControl;

	/**
	 * Create the dialog.
	 * 
	 * @param parentShell
	 */
	public LabeledEdgeDialog(Shell parentShell) {
		super(parentShell);
	}

	@Override
	public void create() {
		super.create();

		setTitle("Create a new Labeled Edge from " + from + " to " + to);
		if (edge != null) {
			btnImplicit.setSelection(edge.isImplicit());
			btnControlEdge.setSelection(edge.isControlEdge());
			// Combo indices follow the items set in createDialogArea: 1 is Forward, 2 is Backward,
			// and 0 covers any other direction. createLabeledEdge maps them back the same way.
			switch (edge.getFlowDirection()) {
			case FORWARD:
				comboFlowDirection.select(1);
				break;
			case BACKWARD:
				comboFlowDirection.select(2);
				break;
			default:
				comboFlowDirection.select(0);
				break;
			}

			// The values control starts with the old edge's labeled values. edge is then cleared,
			// so a cancelled edit returns null from getLabeledEdge rather than the old edge.
			edgeControl.init(tcn, from, to, edge.getValue().getLabeledValues());
			edge = null;
		} else {
			// A new edge starts with an empty list, so checkValid below reports the error and OK
			// starts disabled.
			edgeControl.init(tcn, from, to, new ArrayList<>());
		}

		// Runs once the buttons exist, so OK matches the initial values without waiting for a
		// change.
		checkValid();
	}

	public void init(TCN<LabeledTimePoint, LabeledEdge> tcn, LabeledTimePoint from, LabeledTimePoint to) {
		this.tcn = tcn;
		this.from = from;
		this.to = to;
	}

	/**
	 * End points are taken from the old edge, so the rebuilt edge joins the same two points.
	 */
	public void init(AbstractTCN<LabeledTimePoint, LabeledValueSet, LabeledEdge> tcn, LabeledEdge oldEdge) {
		this.tcn = tcn;
		this.edge = oldEdge;
		from = oldEdge.getSourceNode();
		to = oldEdge.getTargetNode();
	}

	/**
	 * Create contents of the dialog.
	 * 
	 * @param parent
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite dialogArea = (Composite) super.createDialogArea(parent);

		createEdgeControl(dialogArea);

		Group grpEdgeProperties = new Group(dialogArea, SWT.NONE);
		grpEdgeProperties.setLayout(new GridLayout(3, false));
		grpEdgeProperties.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
		grpEdgeProperties.setText("Edge Properties");

		btnControlEdge = new Button(grpEdgeProperties, SWT.CHECK);
		btnControlEdge.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
		btnControlEdge.setText("Control Edge");

		btnImplicit = new Button(grpEdgeProperties, SWT.CHECK);
		btnImplicit.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
		btnImplicit.setText("Implicit");

		Composite compositeFlow = new Composite(grpEdgeProperties, SWT.NONE);
		compositeFlow.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		GridLayout gridLayoutFlow = new GridLayout(2, false);
		gridLayoutFlow.marginWidth = 0;
		gridLayoutFlow.marginHeight = 0;
		compositeFlow.setLayout(gridLayoutFlow);

		Label lblFlowDirection = new Label(compositeFlow, SWT.NONE);
		lblFlowDirection.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblFlowDirection.setText("Flow Direction");

		comboFlowDirection = new Combo(compositeFlow, SWT.READ_ONLY);
		comboFlowDirection.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		comboFlowDirection.setItems(new String[] { "Unkown", "Forward", "Backward" });
		comboFlowDirection.select(0);

		return dialogArea;
	}

	private void createEdgeControl(Composite dialogArea) {
		edgeControl = new LabeledValuesControl(dialogArea, SWT.NONE);
		edgeControl.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		// Every change to the labeled values re-runs checkValid.
		edgeControl.setChangeListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				checkValid();
			}
		});
	}

	protected void checkValid() {
		// The only rule is a non-empty value list; the values themselves are not checked here.
		if (edgeControl.getLabeledValues().size() == 0) {
			setErrorMessage("At least one value must be added!");
			return;
		}
		setErrorMessage(null);
	}

	@Override
	public void setErrorMessage(String errorMessage) {
		// getButton returns null until the button bar exists, so the OK state is set only once it
		// does; the message itself is always passed on.
		Button button = getButton(IDialogConstants.OK_ID);
		if (button != null) {
			button.setEnabled(errorMessage == null);
		}

		super.setErrorMessage(errorMessage);
	}

	@Override
	protected void okPressed() {
		// Built before super.okPressed() closes the dialog, while the widgets can still be read.
		edge = createLabeledEdge();
		super.okPressed();
	}

	/**
	 * Creates a new labeled edge from the dialog's input and returns it. No
	 * validation is done.
	 * 
	 * @return A new LabeledEdge that was just created.
	 */
	public LabeledEdge createLabeledEdge() {
		DefaultLabeledValueSet labeledValueSet = new DefaultLabeledValueSet(edgeControl.getLabeledValues());
		boolean implicit = btnImplicit.getSelection();
		boolean control = btnControlEdge.getSelection();

		FlowDirection flowDirection;
		// With no selection the index is -1; it falls to the default and gives UNKOWN, as index 0
		// does.
		switch (comboFlowDirection.getSelectionIndex()) {
		case 1:
			flowDirection = FlowDirection.FORWARD;
			break;
		case 2:
			flowDirection = FlowDirection.BACKWARD;
			break;
		default:
			flowDirection = FlowDirection.UNKOWN;
		}

		// Always a new edge from 'from' to 'to', whether or not the dialog started from an
		// existing edge.
		return new DefaultLabeledEdge(from, to, labeledValueSet, control, implicit, flowDirection);
	}

	public LabeledEdge getLabeledEdge() {
		return edge;
	}

}
