/*
 * Builds the form row for a date parameter: name and type labels from the form toolkit, a null
 * checkbox, and a value composite holding a date picker, a calendar icon and a time picker in one
 * row. The constructor passes the initial value, a long, to the inherited base and stores the
 * toolkit. createUIElements fills the inherited widget fields and hands the initial value to
 * setDateTime once both pickers exist.
 */
package de.bellero.adept2.extensions.generatedforms2.view.formtoolkit;

import de.bellero.adept2.extensions.generatedforms2.Activator;
import de.bellero.adept2.extensions.generatedforms2.view.GraphicalDateParameter;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.ui.images.Misc;
import de.bellero.adept2.ui.util.CalendarToolTip;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * A graphical representation of an atomic date parameter
 *
 */
public class FormToolkitDateParameter extends GraphicalDateParameter
{

	/** the form toolkit to use */
	protected final FormToolkit formToolkit;


	/**
	 * Constructor
	 *
	 * @param initialValue
	 *            Initial value.
	 * @param formToolkit
	 *            the FormToolkit to use
	 */
	public FormToolkitDateParameter(long initialValue, FormToolkit formToolkit)
	{
		super(initialValue);
		this.formToolkit = formToolkit;
	}

	@Override
	public void createUIElements(ProcessModelParameter parameter, Long initialValue, boolean isNull, boolean editable,
	    Composite parent)
	{
		// A required parameter gets a trailing star, so due becomes due*.
		StringBuilder label = new StringBuilder(parameter.getName());
		if( !parameter.isOptional() )
			label.append('*');
		name = formToolkit.createLabel(parent, label.toString());

		type = formToolkit.createLabel(parent, parameter.getDataType().toString());

		// The checkbox field this.isNull is set from the isNull flag. It is centred only when the
		// parent uses a GridLayout, the one layout GridData serves.
		this.isNull = formToolkit.createButton(parent, null, SWT.CHECK);
		this.isNull.setSelection(isNull);
		this.isNull.setEnabled(editable);
		Layout parentLayout = parent.getLayout();
		if( parentLayout instanceof GridLayout )
			this.isNull.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));

		Composite valueComposite = formToolkit.createComposite(parent, SWT.NONE);
		valueComposite.setLayout(new FillLayout());
		// valueControl refers to the composite, so the whole date, icon and time group is treated
		// as the value control.
		this.valueControl = valueComposite;

		// A single non-wrapping row without margins keeps the date, icon and time side by side on
		// one line, and fill gives them equal heights.
		RowLayout row = new RowLayout();
		row.marginBottom = 0;
		row.marginLeft = 0;
		row.marginTop = 0;
		row.marginRight = 0;
		row.wrap = false;
		row.fill = true;
		valueComposite.setLayout(row);

		// Both pickers and the icon label are created directly with SWT rather than through the
		// toolkit. Each is disabled when the row is not editable.
		this.date = new DateTime((Composite)this.valueControl, SWT.BORDER | SWT.DATE | SWT.MEDIUM);
		this.date.setEnabled(editable);

		this.calendarImgLbl = new Label((Composite)this.valueControl, SWT.NONE);
		this.calendarImgLbl.setImage(Activator.getDefault().getImage(Misc.class, "/images/misc/calendar.png")); //$NON-NLS-1$
		this.calendarImgLbl.setEnabled(editable);

		this.time = new DateTime((Composite)this.valueControl, SWT.BORDER | SWT.TIME | SWT.MEDIUM);
		this.time.setEnabled(editable);

		// Runs only after date and time exist, since it puts the initial value into them. The
		// tooltip is created afterwards and links the icon label with the date picker.
		setDateTime(initialValue);
		this.toolTip = new CalendarToolTip(this.calendarImgLbl, this.date);
	}

}
