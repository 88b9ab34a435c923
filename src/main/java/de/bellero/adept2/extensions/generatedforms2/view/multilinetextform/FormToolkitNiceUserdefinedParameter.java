/*
 * Builds the SWT form row for a parameter of a user-defined data type, using the same grid order
 * as the URI variant but with no browser and no action button. It creates the name label, the type
 * label and null checkbox (both hidden), an optional description, then a row composite holding
 * only a single-line text field, and finally a consistency label. The type label's text is
 * replaced with a string built from the data type and the UDT name. getConsistencyObservables
 * returns the consistency label wrapped as both tooltip and icon targets.
 */
package de.bellero.adept2.extensions.generatedforms2.view.multilinetextform;

import de.bellero.adept2.extensions.generatedforms2.view.ConsistencyControl;
import de.bellero.adept2.extensions.generatedforms2.view.GraphicalParameter;
import de.bellero.adept2.extensions.generatedforms2.view.formtoolkit.FormToolkitUserdefinedParameter;
import de.bellero.adept2.model.common.tools.CommonTools;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class FormToolkitNiceUserdefinedParameter extends FormToolkitUserdefinedParameter {

	private Label lblConsistency;
	
	/**
	 * Any IOException thrown by the superclass constructor is passed on to the caller.
	 */
	public FormToolkitNiceUserdefinedParameter(UDTValue initialValue, FormToolkit formToolkit) throws IOException {
		super(initialValue, formToolkit);
	}

	@Override
	public void createUIElements(ProcessModelParameter parameter, String initialValue, boolean isNull,
			boolean editable, Composite parent) {

		StringBuilder label = new StringBuilder(parameter.getName());
		// A trailing asterisk marks a required parameter, and is added only when the field is
		// editable.
		if (editable && !parameter.isOptional()) {
			label.append('*');
		}
		this.name = formToolkit.createLabel(parent, label.toString(), SWT.WRAP);
		GridData gridData = new GridData();
		gridData.widthHint = 120;
		this.name.setLayoutData(gridData);

		this.type = formToolkit.createLabel(parent, parameter.getDataType().toString());
		gridData = new GridData();
		gridData.exclude = true;
		// Excluded from layout, so the label takes no grid cell even though it is given text
		// further down.
		this.type.setLayoutData(gridData);

		this.isNull = formToolkit.createButton(parent, null, SWT.CHECK);
		this.isNull.setSelection(isNull);
		this.isNull.setEnabled(editable);
		// The checkbox holds the null state and editability but is never shown or laid out.
		this.isNull.setVisible(false);
		gridData = new GridData(SWT.CENTER, SWT.CENTER, false, false);
		gridData.exclude = true;
		this.isNull.setLayoutData(gridData);

		// A non-empty description takes two columns, and an empty label fills the third so the
		// value composite starts a new row.
		if (parameter.getDescription() != null && parameter.getDescription().length() > 0) {
			Label lblDescription = formToolkit.createLabel(parent, parameter.getDescription(), SWT.WRAP);
			gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
			gridData.horizontalSpan = 2;
			lblDescription.setLayoutData(gridData);
			
			// Empty label for third column
			formToolkit.createLabel(parent, "", SWT.NONE);
		}

		Composite valueComposite = formToolkit.createComposite(parent, SWT.NONE);
		// The row composite is registered as valueControl; it wraps the text field.
		this.valueControl = valueComposite;
		RowLayout row = new RowLayout();
		row.marginBottom = 0;
		row.marginLeft = 0;
		row.marginTop = 0;
		row.marginRight = 0;
		row.wrap = false;
		// A single unwrapped line with all children at equal height.
		row.fill = true;
		valueComposite.setLayout(row);

		this.textValue = formToolkit.createText(valueComposite, null, SWT.BORDER | SWT.SINGLE);

		// Width hint in pixels instead of character units.
		int calculatedWidth = calculateTextFieldWidth(this.textValue);
		// A height of -1 leaves the height at its default.
		this.textValue.setLayoutData(new RowData(calculatedWidth, -1));

		if (initialValue != null) {
			this.textValue.setText(initialValue);
		}
		this.textValue.setEditable(editable);

		// Overwrites the plain data-type text set earlier with the combined type and UDT name.
		this.type.setText(CommonTools.getTypeAsString(parameter.getDataType(), parameter.getUDTName()));

		lblConsistency = formToolkit.createLabel(parent, "");
		// No horizontal fill for the consistency label.
		gridData = new GridData(SWT.LEFT, SWT.TOP, false, false);
		lblConsistency.setLayoutData(gridData);
	}

	@Override
	public Collection<ConsistencyControl<?>> getConsistencyObservables() {
		// Both entries wrap the same lblConsistency, so createUIElements must have run before
		// this.
		Set<ConsistencyControl<?>> ret = new HashSet<ConsistencyControl<?>>(2);
		ret.add(new GraphicalParameter.ToolTipObservable(lblConsistency));
		ret.add(new IconObservable(lblConsistency));
		return Collections.unmodifiableCollection(ret);
	}
}
