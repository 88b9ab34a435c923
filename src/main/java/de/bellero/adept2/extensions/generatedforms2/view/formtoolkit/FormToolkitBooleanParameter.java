/*
 * Builds the form row for a boolean parameter with an Eclipse Forms toolkit: a name label, a type
 * label, a null checkbox, and a composite holding a True and a False radio button. The constructor
 * passes the initial value to the inherited base and stores the toolkit. createUIElements then
 * fills the inherited widget fields, so it relies on the toolkit being set first.
 */
package de.bellero.adept2.extensions.generatedforms2.view.formtoolkit;

import de.bellero.adept2.extensions.generatedforms2.view.GraphicalBooleanParameter;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * A graphical representation of an atomic boolean parameter using a {@link FormToolkit}
 *
 */
public class FormToolkitBooleanParameter extends GraphicalBooleanParameter
{

	/** the form toolkit to use */
	protected final FormToolkit formToolkit;


	/**
	 * Constructor
	 *
	 * @param initialValue
	 *            Initial value. Might be {@code null}.
	 * @param formToolkit
	 *            the FormToolkit to use
	 */
	public FormToolkitBooleanParameter(Boolean initialValue, FormToolkit formToolkit)
	{
		super(initialValue);
		this.formToolkit = formToolkit;
	}

	/**
	 * Adds four cells to parent in a fixed order: name, type, null checkbox, then value. The
	 * parent's layout decides how they are placed.
	 */
	@Override
	public void createUIElements(ProcessModelParameter parameter, Boolean initialValue, boolean isNull, boolean editable,
	    Composite parent)
	{
		// Required parameters get a trailing star, so a required parameter named flag is labelled
		// flag*.
		StringBuilder label = new StringBuilder(parameter.getName());
		if( !parameter.isOptional() )
			label.append('*');
		name = formToolkit.createLabel(parent, label.toString());

		type = formToolkit.createLabel(parent, parameter.getDataType().toString());

		// this.isNull is the inherited checkbox field, and isNull is the incoming flag that sets
		// its initial state.
		this.isNull = formToolkit.createButton(parent, null, SWT.CHECK);
		this.isNull.setSelection(isNull);
		this.isNull.setEnabled(editable);
		Layout parentLayout = parent.getLayout();
		// GridData is only meaningful under a GridLayout, so other layouts leave the checkbox
		// without layout data.
		if( parentLayout instanceof GridLayout )
			this.isNull.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));

		Composite valueComposite = formToolkit.createComposite(parent, SWT.NONE);
		valueComposite.setLayout(new FillLayout());
		this.valueControl = valueComposite;

		this.trueButton = formToolkit.createButton(valueComposite, "True", SWT.RADIO); //$NON-NLS-1$
		this.trueButton.setEnabled(editable);
		this.falseButton = formToolkit.createButton(valueComposite, "False", SWT.RADIO); //$NON-NLS-1$
		this.falseButton.setEnabled(editable);
		// With a null initial value neither radio button is selected. With TRUE the True button is
		// selected and False is cleared.
		if( initialValue != null )
		{
			this.trueButton.setSelection(initialValue.booleanValue());
			this.falseButton.setSelection(!initialValue.booleanValue());
		}
	}

}
