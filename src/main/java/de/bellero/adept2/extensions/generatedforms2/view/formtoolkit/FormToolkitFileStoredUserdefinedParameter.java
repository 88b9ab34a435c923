/*
 * Builds the form row for a user-defined-type parameter that is stored as a file: name and type
 * labels, a null checkbox, and a row with a text field and a small button. The constructor hands
 * the UDT value, parent composite, browser context and model parameter to the base, which may
 * throw IOException, and stores the toolkit. createUIElements fills the inherited widget fields
 * and lets setButtonInteraction wire the button. Finally it passes the UDT name both to the type
 * label and to the dialogue held in buttonInteractionValue.
 */
package de.bellero.adept2.extensions.generatedforms2.view.formtoolkit;

import de.bellero.adept2.extensions.generatedforms2.view.GraphicalFileStoredUserdefinedParameter;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.common.tools.CommonTools;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.ui.swtgui.SWTBrowserContext;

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
 * A graphical representation of an udt parameter which stored as a file
 *
 */
public class FormToolkitFileStoredUserdefinedParameter extends GraphicalFileStoredUserdefinedParameter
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
	 * @param browserContext
	 *            to open preview
	 * @param param
	 *            to get OID
	 * @throws IOException
	 *             if there was a problem storing the initial value
	 */
	public FormToolkitFileStoredUserdefinedParameter(UDTValue initialValue, FormToolkit formToolkit,
	    Composite parent, SWTBrowserContext browserContext, Parameter param) throws IOException
	{
		super(initialValue, parent, browserContext, param);
		this.formToolkit = formToolkit;
	}

	/**
	 * The incoming String initialValue goes into the text field only when it is not null. editable
	 * controls the checkbox and whether the text can be changed, but not the button, which always
	 * starts disabled.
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

		// this.isNull is the checkbox field and isNull is the initial flag. GridData centring is
		// applied only when the parent uses a GridLayout.
		this.isNull = formToolkit.createButton(parent, null, SWT.CHECK);
		this.isNull.setSelection(isNull);
		this.isNull.setEnabled(editable);
		Layout parentLayout = parent.getLayout();
		if( parentLayout instanceof GridLayout )
			this.isNull.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));

		Composite valueComposite = formToolkit.createComposite(parent, SWT.NONE);
		this.valueControl = valueComposite;
		// No margins, no wrapping and fill keep the text field and button on one line with equal
		// heights.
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
		this.textValue.setLayoutData(new RowData(calculatedWidth, SWT.DEFAULT));
		if( initialValue != null )
			this.textValue.setText(initialValue);
		this.textValue.setEditable(editable);

		this.button = formToolkit.createButton(valueComposite, "^", SWT.NONE); //$NON-NLS-1$
		// A width hint of 20 and the text field's present height as the height hint size the
		// button beside the field.
		this.button.setLayoutData(new RowData(this.button.computeSize(20, this.textValue.getSize().y)));
		this.button.setEnabled(false);
		// Runs after textValue and button are assigned. The cast below needs
		// buttonInteractionValue to hold a FileSaveUDTDialogue, or it throws ClassCastException.
		setButtonInteraction();

		// The UDT name is read once and used twice: for the type label text, replacing the plain
		// data type set above, and for the save dialogue.
		String udtName = parameter.getUDTName();
		this.type.setText(CommonTools.getTypeAsString(parameter.getDataType(), udtName));
		((FileSaveUDTDialogue)this.buttonInteractionValue).setUdtName(udtName);
	}

}
