/*
 * Modal dialog that lets the user pick one activated contingent time point and an execution time
 * within its allowed frame, then packages both as an RTEDExecutionStrategy.ExecutionDecision.
 * createDialogArea builds the combo and spinner, and create() fills the combo and selects the
 * first point. selectTimePoint reads the point's bounds from the edges to and from the network's
 * time base event and clamps the spinner to them. The decision is only built in okPressed, so
 * getExecutionDecision is null unless the user confirmed.
 */
package de.tortero.dbis.bellero.time.ui.cstnueditor.editors;

import de.bellero.adept2.model.common.timedata.TimeDistance;
import de.bellero.adept2.model.common.timedata.defaultimplementation.DefaultTimeDistance;
import de.bellero.adept2.model.timemodel.tcn.LabeledEdge;
import de.bellero.adept2.model.timemodel.tcn.LabeledTimePoint;
import de.bellero.adept2.model.timemodel.tcn.LabeledValue;
import de.bellero.adept2.model.timemodel.tcn.LabeledValueSet;
import de.bellero.adept2.model.timemodel.tcn.TCN;
import de.bellero.adept2.model.timemodel.tcn.cstnuImpl.RTEDExecutionStrategy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;

/**
 * Select execution time point at the execution time frame.
 */
public class ExecutionSelectionDialog extends TitleAreaDialog {

	/**
	 * Display the execution time frame.
	 */
	private Label executionTimeFrame;
	/**
	 * Select the execution time within the execution time frame.
	 */
	private Spinner spinner;
	/**
	 * Lists the activated contingents in the same order as activatedContingents, so a selection
	 * index maps directly to a time point.
	 */
	private Combo combo;
	/**
	 * The time constraint network.
	 */
	private TCN<LabeledTimePoint, LabeledEdge> tcn;
	/**
	 * Activated contingent timepoints.
	 */
	private List<LabeledTimePoint> activatedContingents;
	/**
	 * Stays null until okPressed runs.
	 */
	private RTEDExecutionStrategy.ExecutionDecision executionDecision;

	/**
	 * Create a dialog to select an execution time.
	 * 
	 * @param shell setup a {@link Shell}.
	 * @param tcn time constraints graph.
	 * @param activatedContingents the activated contingent time points to choose from.
	 */
	public ExecutionSelectionDialog(Shell shell, TCN<LabeledTimePoint, LabeledEdge> tcn,
			Collection<LabeledTimePoint> activatedContingents) {
		super(shell);
		this.tcn = tcn;
		// Copies the collection into a list so that combo indices stay stable and can be used with
		// get(index).
		this.activatedContingents = new ArrayList<>(activatedContingents);
	}

	@Override
	public void create() {
		// super.create() builds the dialog area first, so combo and spinner exist before they are
		// filled here.
		super.create();
		String[] items = new String[activatedContingents.size()];
		for (int i = 0; i < activatedContingents.size(); i++) {
			items[i] = activatedContingents.get(i).toString();
		}
		combo.setItems(items);
		combo.select(0);
		// Needs at least one activated contingent, because get(0) fails on an empty list.
		selectTimePoint(activatedContingents.get(0));
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle("Execution Decision");

		Composite dialogArea = (Composite) super.createDialogArea(parent);
		Composite composite = new Composite(dialogArea, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		Label lblTimePoint = new Label(composite, SWT.NONE);
		lblTimePoint.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblTimePoint.setText("Time Point:");

		combo = new Combo(composite, SWT.READ_ONLY);
		combo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				selectTimePoint(activatedContingents.get(combo.getSelectionIndex()));
			}
		});
		combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Label lblExecutionTime = new Label(composite, SWT.NONE);
		lblExecutionTime.setText("Execution Time:");

		spinner = new Spinner(composite, SWT.BORDER);
		// set maximum to a high time and reset it when the current time point is known
		spinner.setMaximum(10000);

		// Two empty labels fill a whole row of the two-column grid, which leaves a blank spacer
		// line before the time frame row.
		new Label(composite, SWT.NONE);
		new Label(composite, SWT.NONE);

		Label lblExecutionTimeFrame = new Label(composite, SWT.NONE);
		lblExecutionTimeFrame.setText("Execution Time Frame");

		executionTimeFrame = new Label(composite, SWT.NONE);
		executionTimeFrame.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		executionTimeFrame.setText("[, ]");

		return dialogArea;
	}

	/**
	 * Reads the maximum from the base-to-point edge and the minimum as the negated point-to-base
	 * edge. For example, values of 20 and -5 give the frame [5, 20]. The spinner is set to min as
	 * its selection and lower bound and to max as its upper bound.
	 */
	protected void selectTimePoint(LabeledTimePoint tp) {
		LabeledEdge maxEdge = tcn.getEdge(tcn.getTimeBaseEvent(), tp);
		LabeledEdge minEdge = tcn.getEdge(tp, tcn.getTimeBaseEvent());

		TimeDistance min = getValue(minEdge).neg();
		TimeDistance max = getValue(maxEdge);
		executionTimeFrame.setText("[" + min.toSeconds() + ", " + max.toSeconds() + "]");

		// Seconds are cast to int for the spinner, and the current digits and increments are
		// passed back unchanged.
		spinner.setValues((int) min.toSeconds(), (int) min.toSeconds(), (int) max.toSeconds(),
				spinner.getDigits(), spinner.getIncrement(), spinner.getPageIncrement());
	}

	private TimeDistance getValue(LabeledEdge minEdge) {
		return getConstraintValue(minEdge).getValue();
	}

	/**
	 * Takes whichever labeled value the edge's value set yields first and ignores any others.
	 */
	private LabeledValue getConstraintValue(LabeledEdge minEdge) {
		return minEdge.getValue().getLabeledValues().iterator().next();
	}

	@Override
	protected void okPressed() {
		// The spinner's selection is passed as the first DefaultTimeDistance argument, with the
		// other four set to zero.
		TimeDistance goTime = new DefaultTimeDistance(spinner.getSelection(), 0, 0, 0, 0);
		LabeledTimePoint timePoint = activatedContingents.get(combo.getSelectionIndex());
		executionDecision = new RTEDExecutionStrategy.ExecutionDecision(goTime, Arrays.asList(timePoint));
		// The decision is built before super.okPressed() because that call closes the dialog and
		// disposes the combo and spinner read above.
		super.okPressed();
	}

	public RTEDExecutionStrategy.ExecutionDecision getExecutionDecision() {
		return executionDecision;
	}
}
