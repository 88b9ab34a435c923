/*
 * Renders a boolean parameter as a pair of "Yes"/"No" radio buttons laid out side by side.
 * createUIElements adds the name label, the hidden type label and null checkbox, a browser widget
 * from the parameter configuration, an optional description, the radio row and finally a
 * consistency label. getConsistencyObservables attaches a tooltip and an icon to that label, so it
 * relies on createUIElements having run first.
 */
package de.bellero.adept2.extensions.generatedforms2.view.multilinetextform;

import de.bellero.adept2.extensions.generatedforms2.view.ConsistencyControl;
import de.bellero.adept2.extensions.generatedforms2.view.GraphicalParameter;
import de.bellero.adept2.extensions.generatedforms2.view.formtoolkit.FormToolkitBooleanParameter;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class FormToolkitNiceBooleanParameter extends FormToolkitBooleanParameter
{
	private Browser	browser;
	private Label	lblConsistency;

	public FormToolkitNiceBooleanParameter(Boolean initialValue, FormToolkit formToolkit)
	{
		super(initialValue, formToolkit);
	}

	@Override
	public void createUIElements(ProcessModelParameter parameter, Boolean initialValue, boolean isNull, boolean editable,
			Composite parent)
	{
		StringBuilder label = new StringBuilder(parameter.getName());
		if (editable && !parameter.isOptional())
		{
			label.append('*');
		}
		// Name text gets an asterisk only for editable, non-optional parameters.
		this.name = formToolkit.createLabel(parent, label.toString(), SWT.WRAP);
		GridData gridData = new GridData();
		gridData.widthHint = 120;
		this.name.setLayoutData(gridData);

		type = formToolkit.createLabel(parent, parameter.getDataType().toString());
		type.setVisible(false);

		gridData = new GridData();
		gridData.exclude = true;
		type.setLayoutData(gridData);

		// The null checkbox keeps the incoming null flag and editability, but it is hidden and
		// excluded from layout.
		this.isNull = formToolkit.createButton(parent, null, SWT.CHECK);
		this.isNull.setSelection(isNull);
		this.isNull.setEnabled(editable);
		this.isNull.setVisible(false);

		gridData = new GridData();
		gridData.exclude = true;
		this.isNull.setLayoutData(gridData);

		browser = MultiLineTextFormConstants.createBrowserWidget(parent, parameter.getConfiguration(), formToolkit);

		if (parameter.getDescription() != null && parameter.getDescription().length() > 0)
		{
			Label lblDescription = formToolkit.createLabel(parent, parameter.getDescription(), SWT.WRAP);
			gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
			gridData.horizontalSpan = 2;
			lblDescription.setLayoutData(gridData);
			// Filler label after the two-column description.
			formToolkit.createLabel(parent, "", SWT.NONE);
		}

		Composite valueComposite = formToolkit.createComposite(parent, SWT.NONE);
		valueComposite.setLayout(new FillLayout());

		valueControl = valueComposite;
		// Both radios are children of the same composite, so selecting one clears the other.
		trueButton = formToolkit.createButton(valueComposite, "Yes", SWT.RADIO);
		trueButton.setEnabled(editable);

		falseButton = formToolkit.createButton(valueComposite, "No", SWT.RADIO);
		falseButton.setEnabled(editable);

		// A null initial value leaves both radios unselected, so no answer is preselected.
		if (initialValue != null)
		{
			trueButton.setSelection(initialValue);
			falseButton.setSelection(!initialValue);
		}

		lblConsistency = formToolkit.createLabel(parent, "");
		gridData = new GridData(SWT.LEFT, SWT.TOP, false, false);
		lblConsistency.setLayoutData(gridData);
	}

	@Override
	public void dispose()
	{
		// nothing to be disposed
	}

	@Override
	public Collection<ConsistencyControl<?>> getConsistencyObservables()
	{
		// Tooltip and icon observables both target the consistency label.
		Set<ConsistencyControl<?>> ret = new HashSet<>(2);
		ret.add(new GraphicalParameter.ToolTipObservable(lblConsistency));
		ret.add(new IconObservable(lblConsistency));
		return Collections.unmodifiableCollection(ret);
	}

}
