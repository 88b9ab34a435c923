package de.bellero.adept2.ui.util.jface.viewers;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;

/**
 * Cell editor for dates, date time pickers.
 *
 */
public class DateCellEditor extends CellEditor {

	/**
	 * Null means the defaults are read on every access, so later changes to the JVM defaults take
	 * effect.
	 */
	private Locale locale;
	private TimeZone timeZone;

	/** The date part. */
	private DateTime dtmDate;
	/** The time part. */
	private DateTime dtmTime;

	/**
	 * Constructor for {@link DateCellEditor}. The locale and time zone will be
	 * set to the default values from
	 * {@link Locale#getDefault()} and {@link TimeZone#getDefault()}.
	 *
	 * @param parent
	 *            the widget parent
	 */
	public DateCellEditor(final Composite parent) {
		super(parent);
	}

	public Locale getLocale() {
		return this.locale == null ? Locale.getDefault() : this.locale;
	}

	/**
	 * Will use the given locale to show the dates with the given format.
	 *
	 * @param locale
	 */
	public void setLocale(final Locale locale) {
		this.locale = locale;
	}

	public TimeZone getTimeZone() {
		return this.timeZone == null ? TimeZone.getDefault() : this.timeZone;
	}

	/**
	 * Will use the given TimeZone to show the dates in that time zone.
	 *
	 * @param timeZone
	 */
	public void setTimeZone(final TimeZone timeZone) {
		this.timeZone = timeZone;
	}

	@Override
	protected Control createControl(final Composite parent) {
		Composite control = new Composite(parent, SWT.NONE);

		GridLayout controlLayout = new GridLayout(2, false);
		controlLayout.marginWidth = 0;
		controlLayout.marginHeight = 0;
		controlLayout.horizontalSpacing = 0;
		controlLayout.marginLeft = 5;
		control.setLayout(controlLayout);

		TraverseListener traverseListener = new TraverseListener() {
			@Override
			public void keyTraversed(final TraverseEvent e) {
				// Escape cancels, and Return applies the value and deactivates. Setting doit to
				// false keeps the key from moving focus out of the editor.
				if (e.detail == SWT.TRAVERSE_ESCAPE) {
					fireCancelEditor();
					e.doit = false;
				} else if (e.detail == SWT.TRAVERSE_RETURN) {
					fireApplyEditorValue();
					deactivate();
					e.doit = false;
				}
			}
		};

		this.dtmDate = new DateTime(control, SWT.DATE | SWT.DROP_DOWN);
		this.dtmDate.addTraverseListener(traverseListener);

		// Both pickers share the listener, so the keys behave the same in either part.
		this.dtmTime = new DateTime(control, SWT.TIME);
		this.dtmTime.addTraverseListener(traverseListener);

		return control;
	}

	@Override
	public LayoutData getLayoutData() {
		LayoutData layoutData = super.getLayoutData();
		// The minimum height is the composite's preferred height, so both pickers fit.
		layoutData.minimumHeight = getControl().computeSize(SWT.DEFAULT, SWT.DEFAULT).y;
		return layoutData;
	}

	@Override
	protected void doSetFocus() {
		getControl().setFocus();
	}

	@Override
	protected void doSetValue(final Object value) {
		Calendar cal = getCalendar();
		// The value must be a non-null Date, otherwise the cast or setTime throws.
		cal.setTime((Date) value);

		// Calendar and DateTime both count months from 0, so the value is passed through
		// unchanged.
		this.dtmDate.setDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));

		this.dtmTime.setHours(cal.get(Calendar.HOUR_OF_DAY));
		this.dtmTime.setMinutes(cal.get(Calendar.MINUTE));
		this.dtmTime.setSeconds(cal.get(Calendar.SECOND));
	}

	@Override
	protected Object doGetValue() {
		Calendar cal = getCalendar();
		// Calendar.set leaves MILLISECOND as it was taken from the current time in getInstance,
		// so it is cleared, because the pickers carry no milliseconds.
		cal.set(this.dtmDate.getYear(), this.dtmDate.getMonth(), this.dtmDate.getDay(),
				this.dtmTime.getHours(), this.dtmTime.getMinutes(), this.dtmTime.getSeconds());
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	private Calendar getCalendar() {
		// A fresh calendar per call, in the configured or default time zone and locale.
		return Calendar.getInstance(getTimeZone(), getLocale());
	}
}
