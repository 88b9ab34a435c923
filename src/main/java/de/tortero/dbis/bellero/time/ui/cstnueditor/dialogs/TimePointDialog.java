/*
 * Collects the data for a new labeled time point and builds it when OK is pressed. The node ID
 * must be numeric and the event ID non-empty; every key release re-runs checkValid, which sets or
 * clears the error message and enables OK only when both hold. If the observation box is ticked,
 * the result is an observation time point with the chosen number of choices; otherwise it is a
 * plain labeled node. Calling init before create decides the label picker's state: it is enabled
 * with the network's observations only for a CSTN. After OK, getTimePoint returns the point that
 * was built.
 */
package de.tortero.dbis.bellero.time.ui.cstnueditor.dialogs;

import de.bellero.adept2.model.timemodel.tcn.CSTN;
import de.bellero.adept2.model.timemodel.tcn.IterationChain;
import de.bellero.adept2.model.timemodel.tcn.Label;
import de.bellero.adept2.model.timemodel.tcn.LabeledEdge;
import de.bellero.adept2.model.timemodel.tcn.LabeledTimePoint;
import de.bellero.adept2.model.timemodel.tcn.NodeInstance;
import de.bellero.adept2.model.timemodel.tcn.TCN;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.DefaultLabeledNode;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.DefaultObservationTimePoint;

import java.util.List;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

public class TimePointDialog extends TitleAreaDialog {
	private LabelPicker labelPicker;
	private Spinner spinnerChoices;
	private Text text;
	private Combo combo;
	private Text txtEventID;
	private Button btnObservationTimePoint;

	private LabeledTimePoint timePoint;
	/**
	 * Choice variables offered to the label picker; null when init was not given a CSTN, which
	 * disables the picker.
	 */
	private List<Label.ChoiceVariable> observations;

	public TimePointDialog(Shell parentShell) {
		super(parentShell);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Create a Time Point");
	}

	@Override
	public void create() {
		// Dialog area and buttons both exist after super.create, so this checkValid call sets the
		// OK button state that the earlier call in createDialogArea could not reach.
		super.create();
		setTitle("Create a new Time Point");
		checkValid();

		if (observations != null) {
			labelPicker.setEnabled(true);
			labelPicker.setChoiceVariables(observations);
		} else {
			labelPicker.setEnabled(false);
		}
	}

	public void init(TCN<LabeledTimePoint, LabeledEdge> tcn) {
		if (tcn instanceof CSTN) {
			CSTN cstn = (CSTN) tcn;
			// Observations are read once here; later changes to the network do not reach the
			// picker.
			observations = cstn.getObservations();
		} else {
			observations = null;
		}
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite dialogArea = (Composite) super.createDialogArea(parent);
		Composite composite = new Composite(dialogArea, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		composite.setLayout(new GridLayout(3, false));

		Group grpNodeInstance = new Group(composite, SWT.NONE);
		grpNodeInstance.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		grpNodeInstance.setLayout(new GridLayout(2, false));
		grpNodeInstance.setText("Node Instance");

		org.eclipse.swt.widgets.Label lblNodeId = new org.eclipse.swt.widgets.Label(grpNodeInstance, SWT.NONE);
		lblNodeId.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblNodeId.setText("Node ID");

		text = new Text(grpNodeInstance, SWT.BORDER);
		// Starts at "0" so the node ID check passes before the user types anything.
		text.setText("0");
		text.addKeyListener(new KeyListener() {

			@Override
			public void keyReleased(KeyEvent e) {
				checkValid();
			}

			@Override
			public void keyPressed(KeyEvent e) {
			}
		});
		// only numeric input is accepted for the node ID
		text.addVerifyListener(new VerifyListener() {

			@Override
			public void verifyText(VerifyEvent e) {
				// An empty fragment, as sent when text is deleted, is always allowed through.
				if (e.text.trim().length() == 0) {
					return;
				}

				try {
					// Only the inserted fragment is parsed, not the resulting text, so checkValid
					// still checks the whole field.
					Integer.parseInt(e.text);
				} catch (NumberFormatException ex) {
					e.doit = false;
				}
			}
		});
		GridData gd_text = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
		gd_text.widthHint = 150;
		text.setLayoutData(gd_text);

		org.eclipse.swt.widgets.Label lblIteration = new org.eclipse.swt.widgets.Label(grpNodeInstance, SWT.NONE);
		lblIteration.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblIteration.setText("Iteration");

		combo = new Combo(grpNodeInstance, SWT.NONE);
		combo.setEnabled(false);
		combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		org.eclipse.swt.widgets.Label lblEventId = new org.eclipse.swt.widgets.Label(composite, SWT.NONE);
		lblEventId.setText("Event ID");

		txtEventID = new Text(composite, SWT.BORDER);
		txtEventID.addKeyListener(new KeyListener() {

			@Override
			public void keyReleased(KeyEvent e) {
				checkValid();
			}

			@Override
			public void keyPressed(KeyEvent e) {
			}
		});
		GridData gd_txtEventID = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_txtEventID.widthHint = 150;
		txtEventID.setLayoutData(gd_txtEventID);
		// Empty labels fill grid cells in the three-column layout so the following widgets start
		// in the right columns.
		new org.eclipse.swt.widgets.Label(composite, SWT.NONE);

		btnObservationTimePoint = new Button(composite, SWT.CHECK);
		btnObservationTimePoint.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		btnObservationTimePoint.setText("Observation Time Point");
		new org.eclipse.swt.widgets.Label(composite, SWT.NONE);
		new org.eclipse.swt.widgets.Label(composite, SWT.NONE);

		final org.eclipse.swt.widgets.Label lblChoices = new org.eclipse.swt.widgets.Label(composite, SWT.NONE);
		lblChoices.setEnabled(false);
		lblChoices.setText("Number of Choices");

		spinnerChoices = new Spinner(composite, SWT.BORDER);
		spinnerChoices.setEnabled(false);
		// An observation point offers between 2 and 10 choices.
		spinnerChoices.setMaximum(10);
		spinnerChoices.setMinimum(2);
		// The choice count widgets are enabled only while the observation box is ticked.
		btnObservationTimePoint.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				lblChoices.setEnabled(btnObservationTimePoint.getSelection());
				spinnerChoices.setEnabled(btnObservationTimePoint.getSelection());
			}
		});

		org.eclipse.swt.widgets.Label lblLabel = new org.eclipse.swt.widgets.Label(composite, SWT.NONE);
		lblLabel.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
		lblLabel.setText("Label");

		labelPicker = new LabelPicker(composite, SWT.NONE);
		labelPicker.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));

		// This runs before the button bar exists, so the setErrorMessage override must tolerate a
		// missing OK button.
		checkValid();

		return dialogArea;
	}

	protected void checkValid() {
		String nodeID = text.getText();

		// A blank node ID gets the same message as a non-numeric one.
		if (nodeID.trim().length() == 0) {
			setErrorMessage("Node ID must be a number!");
			return;
		}

		try {
			Integer.parseInt(nodeID);
		} catch (NumberFormatException ex) {
			setErrorMessage("Node ID must be a number!");
			return;
		}

		if (txtEventID.getText().trim().length() == 0) {
			setErrorMessage("Event ID cannot be empty!");
			return;
		}

		setErrorMessage(null);
	}

	@Override
	public void setErrorMessage(String errorMessage) {
		Button button = getButton(0);

		// getButton returns null until the button bar is created, which happens after the dialog
		// area is built.
		if (button != null) {
			button.setEnabled(errorMessage == null);
		}

		super.setErrorMessage(errorMessage);
	}

	public LabeledTimePoint createTimePoint() {
		// The text is trimmed before parsing; it is assumed valid because OK is enabled only after
		// checkValid passes.
		int nodeID = Integer.parseInt(text.getText().trim());
		// Every new time point uses iteration chain 0, whatever the disabled iteration combo
		// shows.
		IterationChain iteration = new IterationChain(0);
		NodeInstance nodeInstance = new NodeInstance(nodeID, iteration, -1);

		String eventID = txtEventID.getText().trim();
		Label label = labelPicker.getLabel();

		if (btnObservationTimePoint.getSelection()) {
			int choices = spinnerChoices.getSelection();
			// With 3 choices, for example, the edge codes are {0, 1, 2}.
			long[] edgeCodes = new long[choices];

			// one edge code per choice, numbered from zero
			for (int i = 0; i < choices; i++) {
				edgeCodes[i] = i;
			}

			return (LabeledTimePoint) new DefaultObservationTimePoint(nodeInstance, eventID, label, edgeCodes);
		} else {
			return (LabeledTimePoint) new DefaultLabeledNode(nodeInstance, eventID, label);
		}
	}

	@Override
	protected void okPressed() {
		// The time point is built before super.okPressed closes the dialog and disposes the
		// widgets it reads.
		timePoint = createTimePoint();
		super.okPressed();
	}

	public LabeledTimePoint getTimePoint() {
		// Null if the dialog was cancelled or OK was never pressed.
		return timePoint;
	}

}
