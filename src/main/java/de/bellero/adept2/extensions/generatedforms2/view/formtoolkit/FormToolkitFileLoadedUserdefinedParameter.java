/*
 * Builds the form row for a user-defined-type parameter whose value is loaded from a file: name
 * and type labels, a null checkbox, and a row holding a text field and a small button whose
 * behaviour is wired by the inherited setButtonInteraction. The constructor forwards the UDT value
 * and the parent composite to the base, which may throw IOException, and stores the toolkit.
 * createUIElements fills the inherited widget fields and finally replaces the plain type label
 * with a type string that includes the UDT name.
 */
package de.bellero.adept2.extensions.generatedforms2.view.formtoolkit;

import de.bellero.adept2.extensions.generatedforms2.view.GraphicalFileLoadedUserdefinedParameter;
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
 * A graphical representation of an udt parameter which is fetched from a file
 *
 */
public class FormToolkitFileLoadedUserdefinedParameter extends GraphicalFileLoadedUserdefinedParameter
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
	 * @param parent
	 *            to get path from resource
	 * @throws IOException
	 *             if there was a problem storing the initial value
	 */
	public FormToolkitFileLoadedUserdefinedParameter(UDTValue initialValue, FormToolkit formToolkit, Composite parent)
	    throws IOException
	{
		super(initialValue, parent);
		this.formToolkit = formToolkit;
	}

	/**
	 * The initial value arrives here as a String and is put into the text field only when it is
	 * not null.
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

		// The checkbox reflects the isNull flag and is disabled when not editable. It is centred
		// only under a GridLayout, since GridData is that layout's data.
		this.isNull = formToolkit.createButton(parent, null, SWT.CHECK);
		this.isNull.setSelection(isNull);
		this.isNull.setEnabled(editable);
		Layout parentLayout = parent.getLayout();
		if( parentLayout instanceof GridLayout )
			this.isNull.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));

		Composite valueComposite = formToolkit.createComposite(parent, SWT.NONE);
		this.valueControl = valueComposite;
		// Zero margins, no wrapping and fill keep the text field and button on one line at the
		// same height.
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
		// The computed width becomes a fixed width hint, and the height stays at its default.
		this.textValue.setLayoutData(new RowData(calculatedWidth, SWT.DEFAULT));
		if( initialValue != null )
			this.textValue.setText(initialValue);
		this.textValue.setEditable(editable);

		this.button = formToolkit.createButton(valueComposite, "^", SWT.NONE); //$NON-NLS-1$
		// A width hint of 20 and the text field's height at this moment size the button beside the
		// field. The button starts disabled.
		this.button.setLayoutData(new RowData(this.button.computeSize(20, this.textValue.getSize().y)));
		this.button.setEnabled(false);
		// Called last, once textValue and button are both assigned.
		setButtonInteraction();

		// Overwrites the text set on the type label above with the type string built from the data
		// type and the UDT name.
		this.type.setText(CommonTools.getTypeAsString(parameter.getDataType(), parameter.getUDTName()));
	}
}
