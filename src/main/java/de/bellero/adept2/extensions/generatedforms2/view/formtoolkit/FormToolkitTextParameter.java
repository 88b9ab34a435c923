/*
 * Builds the form row for a plain text parameter: name and type labels, a null checkbox, and a
 * single-line text field placed straight in the parent with no wrapping composite. The constructor
 * passes the initial value to the base and stores the toolkit. createUIElements then fills the
 * inherited widget fields.
 */
package de.bellero.adept2.extensions.generatedforms2.view.formtoolkit;

import de.bellero.adept2.extensions.generatedforms2.view.GraphicalTextParameter;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * A graphical representation of an atomic text (i.e., string) parameter using a {@link FormToolkit}
 *
 */
public class FormToolkitTextParameter extends GraphicalTextParameter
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
	public FormToolkitTextParameter(String initialValue, FormToolkit formToolkit)
	{
		super(initialValue);
		this.formToolkit = formToolkit;
	}

	@Override
	public void createUIElements(ProcessModelParameter parameter, String initialValue, boolean isNull, boolean editable,
	    Composite parent)
	{
		// Required parameters get a star, so title becomes title*.
		StringBuilder label = new StringBuilder(parameter.getName());
		if( !parameter.isOptional() )
			label.append('*');
		name = formToolkit.createLabel(parent, label.toString());

		type = formToolkit.createLabel(parent, parameter.getDataType().toString());

		this.isNull = formToolkit.createButton(parent, null, SWT.CHECK);
		this.isNull.setSelection(isNull);
		this.isNull.setEnabled(editable);
		// The checkbox is centred only under a GridLayout, the one layout that reads GridData.
		Layout parentLayout = parent.getLayout();
		if( parentLayout instanceof GridLayout )
			this.isNull.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));

		this.textValue = formToolkit.createText(parent, null, SWT.BORDER | SWT.SINGLE);
		// Here the text field itself is the value control, since no composite wraps it.
		this.valueControl = this.textValue;
		int calculatedWidth = calculateTextFieldWidth(this.textValue);
		// The text field's parent is parent, so this is the parent's layout. The width hint is
		// applied in the form that layout understands: a direct size when there is no layout,
		// GridData or RowData otherwise, and nothing for any other layout. The value -1 is
		// SWT.DEFAULT, which leaves the height to the control.
		Layout valueParentLayout = this.textValue.getParent().getLayout();
		if( valueParentLayout == null )
			this.textValue.setSize(this.textValue.computeSize(calculatedWidth, -1));
		else if( valueParentLayout instanceof GridLayout )
			this.textValue.setLayoutData(new GridData(calculatedWidth, -1));
		else if( valueParentLayout instanceof RowLayout )
			this.textValue.setLayoutData(new RowData(calculatedWidth, -1));

		// A null initial value leaves the field empty.
		if( initialValue != null )
			this.textValue.setText(initialValue);
		this.textValue.setEditable(editable);
	}

}
