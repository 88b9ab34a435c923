/*
 * Builds the form row for a user-defined-type parameter edited as text: name and type labels, a
 * null checkbox, and a row composite holding one text field with no button. The constructor passes
 * the UDT value to the base, which may throw IOException, and stores the toolkit. createUIElements
 * fills the inherited widget fields. It ends by replacing the type label text with a string built
 * from the data type and the UDT name.
 */
package de.bellero.adept2.extensions.generatedforms2.view.formtoolkit;

import de.bellero.adept2.extensions.generatedforms2.view.GraphicalUserdefinedParameter;
import de.bellero.adept2.model.common.tools.CommonTools;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;

import java.io.IOException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * A graphical representation of an udt parameter
 *
 */
public class FormToolkitUserdefinedParameter extends GraphicalUserdefinedParameter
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
	 * @throws IOException
	 *             if there was a problem storing the initial value
	 */
	public FormToolkitUserdefinedParameter(UDTValue initialValue, FormToolkit formToolkit) throws IOException
	{
		super(initialValue);
		this.formToolkit = formToolkit;
	}

	/**
	 * initialValue is the String form of the value and is shown only when it is not null. editable
	 * governs the checkbox and whether the text can be changed.
	 */
	@Override
	public void createUIElements(ProcessModelParameter parameter, String initialValue, boolean isNull, boolean editable,
	    Composite parent)
	{
		StringBuilder label = new StringBuilder(parameter.getName());
		if( !parameter.isOptional() )
			label.append('*');
		name = formToolkit.createLabel(parent, label.toString());

		type = formToolkit.createLabel(parent, parameter.getDataType().toString());

		// The checkbox is centred via GridData only when the parent uses a GridLayout.
		this.isNull = formToolkit.createButton(parent, null, SWT.CHECK);
		this.isNull.setSelection(isNull);
		this.isNull.setEnabled(editable);
		Layout parentLayout = parent.getLayout();
		if( parentLayout instanceof GridLayout )
			this.isNull.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));

		Composite valueComposite = formToolkit.createComposite(parent, SWT.NONE);
		// The composite, not the text field, is the value control, so the value takes a single
		// child slot in the parent.
		this.valueControl = valueComposite;
		// Zero margins and no wrapping keep the field flush in its composite.
		RowLayout row = new RowLayout();
		row.marginBottom = 0;
		row.marginLeft = 0;
		row.marginTop = 0;
		row.marginRight = 0;
		row.wrap = false;
		row.fill = true;
		valueComposite.setLayout(row);

		this.textValue = formToolkit.createText(valueComposite, null, SWT.BORDER | SWT.SINGLE);
		int calculatedWidth = calculateTextFieldWidth(this.textValue);
		// The computed width is a fixed width hint, and the height is left at its default.
		this.textValue.setLayoutData(new RowData(calculatedWidth, SWT.DEFAULT));
		if( initialValue != null )
			this.textValue.setText(initialValue);
		this.textValue.setEditable(editable);

		// Overwrites the plain data type text set on the type label above.
		this.type.setText(CommonTools.getTypeAsString(parameter.getDataType(), parameter.getUDTName()));
	}

}
