/*
 * Renders a date parameter as a row holding a date picker, a calendar icon and a time picker. A
 * calendar tooltip is attached to the icon. createUIElements builds the name label, the hidden
 * type label and null checkbox, a browser widget from the configuration, an optional description,
 * the date/time row and a consistency label. The date, time, icon and tooltip go into inherited
 * fields that setDateTime and the superclass work with. getConsistencyObservables wraps the
 * consistency label and so needs createUIElements to have run.
 */
package de.bellero.adept2.extensions.generatedforms2.view.multilinetextform;

import de.bellero.adept2.extensions.generatedforms2.Activator;
import de.bellero.adept2.extensions.generatedforms2.view.ConsistencyControl;
import de.bellero.adept2.extensions.generatedforms2.view.GraphicalParameter;
import de.bellero.adept2.extensions.generatedforms2.view.formtoolkit.FormToolkitDateParameter;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.ui.images.Misc;
import de.bellero.adept2.ui.util.CalendarToolTip;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class FormToolkitNiceDateParameter extends FormToolkitDateParameter
{
	private Browser	browser;
	private Label	lblConsistency;

	public FormToolkitNiceDateParameter(long initialValue, FormToolkit formToolkit)
	{
		super(initialValue, formToolkit);
	}

	@Override
	public void createUIElements(ProcessModelParameter parameter, Long initialValue, boolean isNull, boolean editable,
			Composite parent)
	{
		StringBuilder label = new StringBuilder(parameter.getName());
		// A trailing asterisk marks required editable parameters.
		if (editable && !parameter.isOptional())
		{
			label.append('*');
		}
		this.name = formToolkit.createLabel(parent, label.toString(), SWT.WRAP);
		GridData gridData = new GridData();
		gridData.widthHint = 120;
		this.name.setLayoutData(gridData);

		// Type label and null checkbox are kept for the superclass but hidden and excluded from
		// the grid.
		type = formToolkit.createLabel(parent, parameter.getDataType().toString());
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

		browser = MultiLineTextFormConstants.createBrowserWidget(parent, parameter.getConfiguration(), formToolkit);

		if (parameter.getDescription() != null && parameter.getDescription().length() > 0)
		{
			Label lblDescription = formToolkit.createLabel(parent, parameter.getDescription(), SWT.WRAP);
			gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
			gridData.horizontalSpan = 2;
			lblDescription.setLayoutData(gridData);
			// Empty label filling the cell after the two-column description.
			formToolkit.createLabel(parent, "", SWT.NONE);
		}

		Composite valueComposite = formToolkit.createComposite(parent, SWT.NONE);
		valueComposite.setLayout(new FillLayout());

		// The value control is the composite, and the pickers below are created inside it through
		// this field.
		valueControl = valueComposite;

		// This row layout replaces the fill layout set just above, so the pickers are laid out in
		// one zero-margin, non-wrapping row.
		final RowLayout row = new RowLayout();
		row.marginBottom = 0;
		row.marginLeft = 0;
		row.marginTop = 0;
		row.marginRight = 0;
		row.wrap = false;
		row.fill = true;
		valueComposite.setLayout(row);

		date = new DateTime((Composite) valueControl, SWT.DATE | SWT.MEDIUM | SWT.BORDER);
		date.setEnabled(editable);

		// Sits between the date and time pickers and takes the editability of the other widgets.
		calendarImgLbl = new Label((Composite) valueControl, SWT.NONE);
		calendarImgLbl.setImage(Activator.getDefault().getImage(Misc.class, "/images/misc/calendar.png"));
		calendarImgLbl.setEnabled(editable);

		time = new DateTime((Composite) valueControl, SWT.TIME | SWT.MEDIUM | SWT.BORDER);
		time.setEnabled(editable);
		// Runs only after both pickers exist, since it sets the initial value into them.
		setDateTime(initialValue);

		// The tooltip is anchored on the calendar icon and tied to the date picker.
		toolTip = new CalendarToolTip(calendarImgLbl, date);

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
		// The returned read-only collection holds a tooltip observable and an icon observable on
		// the same label.
		Set<ConsistencyControl<?>> ret = new HashSet<>(2);
		ret.add(new GraphicalParameter.ToolTipObservable(lblConsistency));
		ret.add(new IconObservable(lblConsistency));
		return Collections.unmodifiableCollection(ret);
	}

}
