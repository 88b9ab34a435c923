/*
 * Lets the user enter one labeled value: a time distance in whole seconds, a label chosen in a
 * label picker, and optionally contingent data made of a trigger time point, an upper or lower
 * case and a contingent value. Callers call one of the init methods before open, since create
 * fills the widgets from the state init stored. On OK, okPressed builds the result from the
 * widgets and getLabeledValue hands it back. Changes to the two spinners, the two combos and the
 * contingent checkbox run checkValid, and its message also enables or disables the OK button
 * through the overridden setErrorMessage.
 */
package de.tortero.dbis.bellero.time.ui.cstnueditor.dialogs;

import de.bellero.adept2.model.common.timedata.TimeDistance;
import de.bellero.adept2.model.common.timedata.defaultimplementation.DefaultTimeDistance;
import de.bellero.adept2.model.timemodel.tcn.CSTN;
import de.bellero.adept2.model.timemodel.tcn.Label;
import de.bellero.adept2.model.timemodel.tcn.LabeledEdge;
import de.bellero.adept2.model.timemodel.tcn.LabeledTimePoint;
import de.bellero.adept2.model.timemodel.tcn.LabeledValue;
import de.bellero.adept2.model.timemodel.tcn.STNU;
import de.bellero.adept2.model.timemodel.tcn.TCN;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.ContingentLabeledValue;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.DefaultContingentLabeledValue;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.DefaultLabeledValue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;

public class LabeledValueDialog extends TitleAreaDialog
{
	/**
	 * Choice variables of a CSTN; null for any other network, which makes create disable the label
	 * picker.
	 */
	private List<Label.ChoiceVariable> observations;
	/**
	 * Set by the editing init to prefill the widgets in create, cleared there, and replaced by the
	 * built result in okPressed, so getLabeledValue gives null after a cancel.
	 */
	private LabeledValue value;
	
	private LabelPicker labelPicker;
	private Spinner spinnerValue;
	private Combo comboTrigger;
	private Combo comboCase;
	private Spinner spinnerContingentValue;

	/**
	 * Copy of the network's time points whose order matches the comboTrigger items, so a combo
	 * index maps straight to a time point both when prefilling and in createLabeledValue.
	 */
	private List<LabeledTimePoint> timePoints;
	private Button btnContingent;
	private org.eclipse.swt.widgets.Label lblContingentTimePoint;
	private org.eclipse.swt.widgets.Label lblCase;
	private org.eclipse.swt.widgets.Label lblcontingentValue;
	private org.eclipse.swt.widgets.Label lblSecondsContingent;
	private TCN<LabeledTimePoint, LabeledEdge> tcn;

	private Label label;
	private org.eclipse.swt.widgets.Label lblContingency;
	private Spinner spinnerContingency;

	/**
	 * Create the dialog.
	 */
	public LabeledValueDialog(Shell parentShell)
	{
		super(parentShell);
	}
	
	@Override
	protected void configureShell(Shell newShell)
	{
		super.configureShell(newShell);
		newShell.setText("Create a Labeled Edge");
	}
	
	@Override
	public void create()
	{
		// The widgets exist only after super.create has built the dialog area, and timePoints must
		// already be set by init or the loop below throws.
		super.create();
		setTitle("Create a new Labeled Value");
		
		if (observations != null)
		{
			labelPicker.setChoiceVariables(observations);
			labelPicker.setEnabled(true);
		}
		else
		{
			labelPicker.setEnabled(false);
		}
		String[] nodes = new String[timePoints.size()];
		for (int i = 0; i < timePoints.size(); i++)
		{
			// Combo items are the toString texts of the time points, in list order.
			nodes[i] = timePoints.get(i).toString();
		}
		comboTrigger.setItems(nodes);
		
		labelPicker.setLabel(label);
		
		// The contingent checkbox is only enabled for an STNU.
		btnContingent.setEnabled(tcn instanceof STNU);
		
		if (value != null)
		{
			spinnerValue.setSelection((int) value.getValue().toSeconds());
			if (value instanceof ContingentLabeledValue)
			{
				ContingentLabeledValue cValue = (ContingentLabeledValue) value;
				btnContingent.setSelection(true);
				// UPPERCASE selects index 0 ("Upper Case"); any other case selects index 1 ("Lower
				// Case").
				comboCase.select(cValue.getCase().equals(ContingentLabeledValue.ConstraintCase.UPPERCASE) ? 0 : 1);
				// indexOf gives -1 for a trigger not in the network, which leaves the combo
				// without a selection, so checkValid below reports the missing contingent node.
				comboTrigger.select(timePoints.indexOf(cValue.getTrigger()));
				spinnerContingentValue.setSelection((int) cValue.getContingentValue().toSeconds());
				setContingent(true);
				checkValid();
			}
			else
			{
				setContingent(false);
			}
			
			// Dropping the prefill value means a cancelled edit returns null instead of the
			// untouched original.
			value = null;
		}
		
		((GridData) lblContingency.getLayoutData()).exclude = true;
		// The contingency label and spinner are both excluded from the grid and hidden, so their
		// row takes no space, while setContingent still toggles their enabled state.
		lblContingency.setVisible(false);
		((GridData) spinnerContingency.getLayoutData()).exclude = true;
		spinnerContingency.setVisible(false);
		
	}

	/**
	 * Prepares the dialog for a new value with the given default label and copies the network's
	 * time points; must run before open.
	 */
	public void init(TCN<LabeledTimePoint, LabeledEdge> tcn, Label label)
	{
		this.tcn = tcn;
		this.label = label;
		
		timePoints = new ArrayList<>(tcn.getTimePoints());
		
		if (tcn instanceof CSTN)
		{
			CSTN cstn = (CSTN) tcn;
			observations = cstn.getObservations();
		}
		else
		{
			observations = null;
		}
	}
	
	/**
	 * Prepares the dialog for editing: the label comes from the given value, and the value itself
	 * is kept for create to prefill.
	 */
	public void init(TCN<LabeledTimePoint, LabeledEdge> tcn, LabeledValue value)
	{
		init(tcn, value.getLabel());
		
		this.value = value;
	}

	@Override
	protected Control createDialogArea(Composite parent)
	{
		Composite dialogArea = (Composite) super.createDialogArea(parent);
		Composite composite = new Composite(dialogArea, SWT.NONE);
		// Three columns per row: caption, input and unit text.
		composite.setLayout(new GridLayout(3, false));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		org.eclipse.swt.widgets.Label lblValue = new org.eclipse.swt.widgets.Label(composite, SWT.NONE);
		lblValue.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblValue.setText("Value");
		
		spinnerValue = new Spinner(composite, SWT.BORDER);
		spinnerValue.setMaximum(99999);
		spinnerValue.setMinimum(-99999);
		spinnerValue.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		
		SelectionAdapter validListener = new SelectionAdapter()
		{

			@Override
			public void widgetSelected(SelectionEvent e)
			{
				checkValid();
			}
		};
		spinnerValue.addSelectionListener(validListener);
		
		org.eclipse.swt.widgets.Label lblSeconds = new org.eclipse.swt.widgets.Label(composite, SWT.NONE);
		lblSeconds.setText("seconds");
		
		btnContingent = new Button(composite, SWT.CHECK);
		btnContingent.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		btnContingent.setText("Contingent");
		// Empty label fills the third column, since the checkbox spans two.
		new org.eclipse.swt.widgets.Label(composite, SWT.NONE);
		
		// The checkbox gets two listeners: this one validates, the one added further down toggles
		// the contingent widgets.
		btnContingent.addSelectionListener(validListener);
		
		Group grpContingent = new Group(composite, SWT.NONE);
		grpContingent.setLayout(new GridLayout(3, false));
		grpContingent.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		grpContingent.setText("Contingent");
		
		lblContingentTimePoint = new org.eclipse.swt.widgets.Label(grpContingent, SWT.NONE);
		lblContingentTimePoint.setEnabled(false);
		lblContingentTimePoint.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblContingentTimePoint.setText("Contingent Time Point");
		
		comboTrigger = new Combo(grpContingent, SWT.READ_ONLY);
		comboTrigger.addSelectionListener(validListener);
		comboTrigger.setEnabled(false);
		comboTrigger.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		
		lblCase = new org.eclipse.swt.widgets.Label(grpContingent, SWT.NONE);
		lblCase.setEnabled(false);
		lblCase.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblCase.setText("Case");
		
		comboCase = new Combo(grpContingent, SWT.READ_ONLY);
		comboCase.addSelectionListener(validListener);
		comboCase.setItems(new String[]
		{
			"Upper Case", "Lower Case"
		});
		comboCase.setEnabled(false);
		comboCase.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		
		lblcontingentValue = new org.eclipse.swt.widgets.Label(grpContingent, SWT.NONE);
		lblcontingentValue.setEnabled(false);
		lblcontingentValue.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblcontingentValue.setText("Value");
		
		spinnerContingentValue = new Spinner(grpContingent, SWT.BORDER);
		spinnerContingentValue.setMaximum(99999);
		spinnerContingentValue.setMinimum(-99999);
		spinnerContingentValue.addSelectionListener(validListener);
		spinnerContingentValue.setEnabled(false);
		
		lblSecondsContingent = new org.eclipse.swt.widgets.Label(grpContingent, SWT.NONE);
		lblSecondsContingent.setEnabled(false);
		lblSecondsContingent.setText("seconds");
		
		lblContingency = new org.eclipse.swt.widgets.Label(grpContingent, SWT.NONE);
		lblContingency.setEnabled(false);
		lblContingency.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblContingency.setText("Contingency");
		
		spinnerContingency = new Spinner(grpContingent, SWT.BORDER);
		spinnerContingency.setEnabled(false);
		spinnerContingency.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		// Filler label completes the three-column row of the contingency spinner.
		new org.eclipse.swt.widgets.Label(grpContingent, SWT.NONE);
		btnContingent.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				setContingent(btnContingent.getSelection());
			}
		});

		org.eclipse.swt.widgets.Label lblLabel = new org.eclipse.swt.widgets.Label(composite, SWT.NONE);
		lblLabel.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
		lblLabel.setText("Label");
		
		labelPicker = new LabelPicker(composite, SWT.NONE);
		labelPicker.setEnabled(false);
		labelPicker.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		
		return dialogArea;
	}

	/**
	 * Enables or disables all widgets of the contingent group together; their entered values are
	 * kept either way.
	 */
	private void setContingent(boolean enabled)
	{
		lblContingentTimePoint.setEnabled(enabled);
		comboTrigger.setEnabled(enabled);
		comboCase.setEnabled(enabled);
		lblCase.setEnabled(enabled);
		lblContingency.setEnabled(enabled);
		spinnerContingency.setEnabled(enabled);
		lblcontingentValue.setEnabled(enabled);
		spinnerContingentValue.setEnabled(enabled);
		lblSecondsContingent.setEnabled(enabled);
	}
	
	/**
	 * Checks the contingent fields only when the checkbox is set, in order case, trigger, values,
	 * and the first failure wins; the contingent value may equal the main value, so 10 and 10
	 * passes while 10 and 15 fails.
	 */
	protected void checkValid()
	{
		if (btnContingent.getSelection())
		{
			if (comboCase.getSelectionIndex() < 0)
			{
				setErrorMessage("A Constraint Case must be selected!");
				return;
			}
			else if (comboTrigger.getSelectionIndex() < 0)
			{
				setErrorMessage("A Contingent Node must be selected!");
				return;
			}
			else if (spinnerValue.getSelection() < spinnerContingentValue.getSelection())
			{
				setErrorMessage("Contingent Value must be less than normal value!");
				return;
			}			
		}
		setErrorMessage(null);
	}
	
	@Override
	public void setErrorMessage(String errorMessage)
	{
		// The OK button is null until the button bar exists, so earlier calls only set the
		// message.
		Button button = getButton(IDialogConstants.OK_ID);
		if (button != null)
		{
			button.setEnabled(errorMessage == null);
		}
		super.setErrorMessage(errorMessage);
	}
	
	@Override
	protected void okPressed()
	{
		// The result is built before super.okPressed closes the dialog, because createLabeledValue
		// reads the widgets.
		value = createLabeledValue();
		super.okPressed();
	}
	
	/**
	 * Reads the widgets: seconds go into the first argument of DefaultTimeDistance with the other
	 * four fields zero. Case index 1 gives LOWERCASE, any other index, even none, gives UPPERCASE.
	 * The trigger index must not be -1, which checkValid guards by disabling OK while a contingent
	 * value lacks a trigger.
	 */
	public LabeledValue createLabeledValue()
	{
		Label label2 = labelPicker.getLabel();
		TimeDistance value = new DefaultTimeDistance(spinnerValue.getSelection(), 0L, 0L, 0L, 0L);

		LabeledValue result;
		if (!btnContingent.getSelection())
		{
			result = new DefaultLabeledValue(label2, value);
		}
		else
		{
			ContingentLabeledValue.ConstraintCase constraintCase = (comboCase.getSelectionIndex() == 1) ? ContingentLabeledValue.ConstraintCase.LOWERCASE : ContingentLabeledValue.ConstraintCase.UPPERCASE;
			LabeledTimePoint trigger = timePoints.get(comboTrigger.getSelectionIndex());
			TimeDistance contingentValue = new DefaultTimeDistance(spinnerContingentValue.getSelection(), 0L, 0L, 0L, 0L);
			result = new DefaultContingentLabeledValue(label2, constraintCase, value, trigger, contingentValue);
		}

		return result;
	}
	
	/**
	 * Holds the value built on OK; null after a cancel.
	 */
	public LabeledValue getLabeledValue()
	{
		return this.value;
	}
}
