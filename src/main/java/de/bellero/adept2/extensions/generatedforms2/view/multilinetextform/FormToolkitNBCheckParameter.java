/*
 * Renders a boolean parameter as a single unlabeled checkbox. A second checkbox is kept hidden and
 * always gets the opposite initial selection. createUIElements places, in order, the name label,
 * the hidden type label and null checkbox, a configuration-driven browser widget, an optional
 * description, the checkbox row and a consistency label. getConsistencyObservables binds a tooltip
 * and an icon to that label, so it depends on createUIElements having run first.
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

public class FormToolkitNBCheckParameter extends FormToolkitBooleanParameter
{
	private Browser	browser;
	private Label	lblConsistency;

	public FormToolkitNBCheckParameter(Boolean initialValue, FormToolkit formToolkit)
	{
		super(initialValue, formToolkit);
	}

	@Override
	public void createUIElements(ProcessModelParameter parameter, Boolean initialValue, boolean isNull, boolean editable,
			Composite parent)
	{
		StringBuilder label = new StringBuilder(parameter.getName());
		// A required editable parameter is marked with a trailing asterisk.
		if (editable && !parameter.isOptional())
		{
			label.append('*');
		}
		this.name = formToolkit.createLabel(parent, label.toString(), SWT.WRAP);
		GridData gridData = new GridData();
		gridData.widthHint = 120;
		this.name.setLayoutData(gridData);

		type = formToolkit.createLabel(parent, parameter.getDataType().toString());
		// Hidden and excluded from the grid, so the type label takes no cell.
		type.setVisible(false);

		gridData = new GridData();
		gridData.exclude = true;
		type.setLayoutData(gridData);

		this.isNull = formToolkit.createButton(parent, null, SWT.CHECK);
		this.isNull.setSelection(isNull);
		this.isNull.setEnabled(editable);
		this.isNull.setVisible(false);

		gridData = new GridData();
		gridData.exclude = true;
		this.isNull.setLayoutData(gridData);

		// Unlike the text variant, the browser widget comes before the description and always uses
		// the parameter's configuration.
		browser = MultiLineTextFormConstants.createBrowserWidget(parent, parameter.getConfiguration(), formToolkit);

		if (parameter.getDescription() != null && parameter.getDescription().length() > 0)
		{
			Label lblDescription = formToolkit.createLabel(parent, parameter.getDescription(), SWT.WRAP);
			gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
			gridData.horizontalSpan = 2;
			lblDescription.setLayoutData(gridData);
			formToolkit.createLabel(parent, "", SWT.NONE);
		}

		Composite valueComposite = formToolkit.createComposite(parent, SWT.NONE);
		valueComposite.setLayout(new FillLayout());

		// The value control is the composite, not a single button.
		valueControl = valueComposite;
		trueButton = formToolkit.createButton(valueComposite, "", SWT.CHECK);
		trueButton.setEnabled(editable);

		// The false button is never shown, but it receives the inverse selection, so the pair
		// still holds both states.
		falseButton = formToolkit.createButton(valueComposite, "", SWT.CHECK);
		falseButton.setVisible(false);
		falseButton.setEnabled(editable);

		// With a null initial value neither button is selected.
		if (initialValue != null)
		{
			trueButton.setSelection(initialValue);
			falseButton.setSelection(!initialValue);
		}

		// Must exist before getConsistencyObservables is called.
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
		// Two observables share the consistency label; the returned collection cannot be modified.
		Set<ConsistencyControl<?>> ret = new HashSet<>(2);
		ret.add(new GraphicalParameter.ToolTipObservable(lblConsistency));
		ret.add(new IconObservable(lblConsistency));
		return Collections.unmodifiableCollection(ret);
	}

}
