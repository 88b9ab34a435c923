/*
 * Shows a popup with five spinners, for months, days, hours, minutes and seconds, to edit a
 * TimePoint, where Long.MIN_VALUE marks a field as not set. The spinners exist only once the popup
 * is opened, so setTimePoint, clear and internalGetTimePoint need the dialog area to be built
 * first. setTimePoint fills the spinners and resets the changed flag. Spinner selections, key
 * releases and the Clear button go through modified(), which rebuilds a TimePoint from the
 * spinners and raises the flag. close() then reports that flag to every registered
 * ToolTipListener. The listener set is locked on itself, and callbacks run on a copy of it.
 */
package de.bellero.adept2.ui.processvisualisation.widgets;

import de.bellero.adept2.model.common.timedata.TimePoint;
import de.bellero.adept2.model.common.timedata.defaultimplementation.DefaultTimePoint;
import de.bellero.adept2.ui.util.CalendarToolTip.ToolTipListener;
import de.bellero.adept2.util.ArgChecks;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.dialogs.PopupDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

/**
 * Eine Spinner-Komponente, um ein TimePoint mithilfe von Spinnern anpassen zu können, dieser erlaubt das setzen und löschen eines TimePoints
 */
public class TimePointSpinnerWidget extends PopupDialog
{
	/**
	 * The five spinner fields are assigned only in createContent, so they stay null until the
	 * dialog area is created.
	 */
	private CSpinner monthsSpinner;

	private CSpinner daySpinner;

	private CSpinner hourSpinner;

	private CSpinner minuteSpinner;

	private CSpinner secondsSpinner;

	/**
	 * Holds the value loaded by setTimePoint or adopted by modified(); it is null when no spinner
	 * has a value.
	 */
	private TimePoint timePoint;

	private Set<ToolTipListener> listener;

	/**
	 * Once true it stays true through later modified() calls, because it is combined with |=; only
	 * setTimePoint resets it to false.
	 */
	boolean changed = false;

	private Button clear;

	/**
	 * Konstruktor für die Spinner-Komponente
	 *
	 * @param parent Parent Komponente
	 * @param style Style
	 */
	public TimePointSpinnerWidget(Control parent, int style)
	{
		// The empty but non-null info text makes PopupDialog build an info area, and
		// createInfoTextArea places the Clear button there.
		super(parent.getShell(), style, true, false, false, false, false, null, "");
		listener = new HashSet<>();
	}

	/**
	 * Fügt einen ToolTipListener hinzu
	 *
	 * @param listener Hinzuzufügender Listener
	 */
	public void addToolTipListener(ToolTipListener listener)
	{
		ArgChecks.checkForNull(listener, "listener");
		synchronized (this.listener)
		{
			this.listener.add(listener);
		}
	}

	/**
	 * Entfernt einen ToolTipListener
	 *
	 * @param listener Zu entfernender Listener
	 */
	public void removeToolTipListener(ToolTipListener listener)
	{
		ArgChecks.checkForNull(listener, "listener");
		synchronized (this.listener)
		{
			this.listener.remove(listener);
		}
	}

	@Override
	protected Control createDialogArea(Composite parent)
	{
		Composite composite = (Composite) super.createDialogArea(parent);
		this.createContent(composite);
		// Tabbing runs from seconds up to months, the reverse of the visual order, and starts at
		// the same spinner that getFocusControl returns.
		composite.setTabList(new Control[] { this.secondsSpinner, this.minuteSpinner, this.hourSpinner, this.daySpinner, this.monthsSpinner });

		return composite;
	}

	/**
	 * Erzeugt den Inhalt einer TimePointSpinnerWidget
	 *
	 * @param composite Composite in welchem der Inhalt dieser Komponente dargestellt wird
	 * @return Composite
	 */
	private Composite createContent(Composite composite)
	{
		// There are 14 columns: five spinners, five unit labels and four separators, so everything
		// sits in one row.
		GridLayout layout = new GridLayout(14, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.marginBottom = 0;
		layout.marginTop = 0;
		layout.horizontalSpacing = 2;

		composite.setLayout(layout);

		SelectionListener spinnerSelectionListener = new SelectionListener()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// Events can still arrive for a spinner that is already disposed, and modified()
				// would then throw IllegalStateException.
				if (!e.widget.isDisposed())
				{
					modified();
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e)
			{
				this.widgetSelected(e);
			}
		};
		KeyListener keyListener = new KeyListener()
		{
			@Override
			public void keyReleased(KeyEvent e)
			{
				if (!e.widget.isDisposed())
				{
					modified();
					// modified() runs before close(), so a value typed just before Enter is
					// included in the changed flag that close() reports.
					if (e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR)
					{
						close();
					}
				}
			}

			@Override
			public void keyPressed(KeyEvent e)
			{
				// not used!
			}
		};

		// Each spinner is 40 pixels wide, and each separator label is an empty 3-pixel gap.
		GridDataFactory spinnerGridDataFactory = GridDataFactory.createFrom(new GridData(SWT.END, SWT.CENTER, false, false)).hint(40, -1);
		GridDataFactory labelGridDataFactory = GridDataFactory.createFrom(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		GridDataFactory separatorGridDataFactory = GridDataFactory.createFrom(new GridData(3, SWT.DEFAULT));

		this.monthsSpinner = new CSpinner(composite, SWT.BORDER);
		this.monthsSpinner.setLayoutData(spinnerGridDataFactory.create());
		// The range -999 to 999 allows negative offsets; setTimePoint casts the long fields to int
		// before calling setSelection.
		this.monthsSpinner.setMaximum(999);
		this.monthsSpinner.setMinimum(-999);
		this.monthsSpinner.addSelectionListener(spinnerSelectionListener);
		this.monthsSpinner.addKeyListener(keyListener);

		Label label = this.createLabel(composite, "months");
		label.setLayoutData(labelGridDataFactory.create());

		Label separator = new Label(composite, SWT.NONE);
		separator.setLayoutData(separatorGridDataFactory.create());

		this.daySpinner = new CSpinner(composite, SWT.BORDER);
		this.daySpinner.setLayoutData(spinnerGridDataFactory.create());
		this.daySpinner.setMaximum(999);
		this.daySpinner.setMinimum(-999);

		this.daySpinner.addSelectionListener(spinnerSelectionListener);
		this.daySpinner.addKeyListener(keyListener);

		label = this.createLabel(composite, "days");
		label.setLayoutData(labelGridDataFactory.create());

		separator = new Label(composite, SWT.NONE);
		separator.setLayoutData(separatorGridDataFactory.create());

		this.hourSpinner = new CSpinner(composite, SWT.BORDER);
		this.hourSpinner.setLayoutData(spinnerGridDataFactory.create());
		this.hourSpinner.setMaximum(999);
		this.hourSpinner.setMinimum(-999);
		this.hourSpinner.addSelectionListener(spinnerSelectionListener);
		this.hourSpinner.addKeyListener(keyListener);

		label = this.createLabel(composite, "hours");
		label.setLayoutData(labelGridDataFactory.create());

		separator = new Label(composite, SWT.NONE);
		separator.setLayoutData(separatorGridDataFactory.create());

		this.minuteSpinner = new CSpinner(composite, SWT.BORDER);
		this.minuteSpinner.setLayoutData(spinnerGridDataFactory.create());
		this.minuteSpinner.setMaximum(999);
		this.minuteSpinner.setMinimum(-999);

		this.minuteSpinner.addSelectionListener(spinnerSelectionListener);
		this.minuteSpinner.addKeyListener(keyListener);

		label = this.createLabel(composite, "minutes");
		label.setLayoutData(labelGridDataFactory.create());

		separator = new Label(composite, SWT.NONE);
		separator.setLayoutData(separatorGridDataFactory.create());

		this.secondsSpinner = new CSpinner(composite, SWT.BORDER);
		this.secondsSpinner.setLayoutData(spinnerGridDataFactory.create());
		this.secondsSpinner.setMaximum(999);
		this.secondsSpinner.setMinimum(-999);

		this.secondsSpinner.addSelectionListener(spinnerSelectionListener);
		this.secondsSpinner.addKeyListener(keyListener);

		label = this.createLabel(composite, "seconds");
		label.setLayoutData(labelGridDataFactory.create());

		// Listeners are told the content exists only after all spinners are built, and they are
		// called outside the lock on a copy, so a callback may add or remove listeners.
		ToolTipListener[] current;
		synchronized (this.listener)
		{
			current = this.listener.toArray(new ToolTipListener[this.listener.size()]);
		}
		for (ToolTipListener listener : current)
		{
			listener.toolTipCreated();
		}
		return composite;
	}

	@Override
	protected Control createInfoTextArea(Composite parent)
	{
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		composite.setLayout(layout);

		// The superclass info text fills the first of two columns, and the Clear button takes the
		// second.
		super.createInfoTextArea(composite);

		this.clear = new Button(composite, SWT.PUSH);
		this.clear.setText("Clear");
		this.clear.addSelectionListener(new SelectionListener()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				if (!e.widget.isDisposed())
				{
					// The popup closes even if the button was already disposed, so the Clear click
					// always ends the popup.
					clear();
				}
				close();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e)
			{
				// not used!
			}
		});

		GridDataFactory.defaultsFor(this.clear).grab(false, false).align(SWT.FILL, SWT.CENTER).hint(100, -1).applyTo(composite);
		return composite;
	}

	void modified()
	{
		TimePoint newTimePoint = this.internalGetTimePoint();
		// && binds tighter than ||, so this is true for a new non-null value that differs from
		// timePoint, or for a cleared spinner set when a value existed. Example: timePoint is null
		// and all spinners are empty, so newTimePoint is null and nothing changes.
		this.changed |= newTimePoint != null && !newTimePoint.equals(this.timePoint) || newTimePoint == null && this.timePoint != null;

		if (this.changed)
		{
			// Once changed is true, every later call adopts the current spinner value, including
			// null.
			this.timePoint = newTimePoint;
		}
	}

	/**
	 * Setzt einen TimePoint
	 *
	 * @param timePoint Anzupassender TimePoint
	 */
	public void setTimePoint(TimePoint timePoint)
	{
		// This fails when the popup is not open or its area is disposed; callers must open the
		// popup first, as TimePointWidget does.
		if (this.monthsSpinner.isDisposed())
		{
			throw new IllegalStateException();
		}

		if (timePoint != null)
		{
			// A field equal to Long.MIN_VALUE empties its spinner instead of showing a number.
			if (timePoint.getMonths() != Long.MIN_VALUE)
			{
				this.monthsSpinner.setSelection((int) timePoint.getMonths());
			}
			else
			{
				this.monthsSpinner.clearSelection();
			}
			if (timePoint.getDays() != Long.MIN_VALUE)
			{
				this.daySpinner.setSelection((int) timePoint.getDays());
			}
			else
			{
				this.daySpinner.clearSelection();
			}
			if (timePoint.getHours() != Long.MIN_VALUE)
			{
				this.hourSpinner.setSelection((int) timePoint.getHours());
			}
			else
			{
				this.hourSpinner.clearSelection();
			}
			if (timePoint.getMinutes() != Long.MIN_VALUE)
			{
				this.minuteSpinner.setSelection((int) timePoint.getMinutes());
			}
			else
			{
				this.minuteSpinner.clearSelection();
			}
			if (timePoint.getSeconds() != Long.MIN_VALUE)
			{
				this.secondsSpinner.setSelection((int) timePoint.getSeconds());
			}
			else
			{
				this.secondsSpinner.clearSelection();
			}
		}
		else
		{
			this.monthsSpinner.clearSelection();
			this.daySpinner.clearSelection();
			this.hourSpinner.clearSelection();
			this.minuteSpinner.clearSelection();
			this.secondsSpinner.clearSelection();
		}

		this.timePoint = timePoint;

		// Loading a value is not a user edit, so the flag starts false for this session.
		this.changed = false;
	}

	/**
	 * Löscht den TimePoint
	 */
	void clear()
	{
		if (this.monthsSpinner.isDisposed())
		{
			throw new IllegalStateException();
		}

		this.monthsSpinner.clearSelection();
		this.daySpinner.clearSelection();
		this.hourSpinner.clearSelection();
		this.minuteSpinner.clearSelection();
		this.secondsSpinner.clearSelection();
		// modified() turns the emptied spinners into a null TimePoint, so clearing an existing
		// value counts as a change.
		this.modified();
	}

	private TimePoint internalGetTimePoint()
	{
		if (this.monthsSpinner.isDisposed())
		{
			throw new IllegalStateException();
		}

		// set records whether any spinner holds a value, so all-empty spinners give null instead
		// of a TimePoint with every field unset.
		boolean set = false;
		long months = Long.MIN_VALUE;
		long days = Long.MIN_VALUE;
		long hours = Long.MIN_VALUE;
		long minutes = Long.MIN_VALUE;
		long seconds = Long.MIN_VALUE;

		if (this.monthsSpinner.hasSelection())
		{
			months = this.monthsSpinner.getSelection();
			set = true;
		}
		if (this.daySpinner.hasSelection())
		{
			days = this.daySpinner.getSelection();
			set = true;
		}
		if (this.hourSpinner.hasSelection())
		{
			hours = this.hourSpinner.getSelection();
			set = true;
		}
		if (this.minuteSpinner.hasSelection())
		{
			minutes = this.minuteSpinner.getSelection();
			set = true;
		}
		if (this.secondsSpinner.hasSelection())
		{
			seconds = this.secondsSpinner.getSelection();
			set = true;
		}
		if (set)
		{
			// The constructor takes the fields from seconds up to months; for example, only hours
			// = 2 gives DefaultTimePoint(MIN, MIN, 2, MIN, MIN).
			return new DefaultTimePoint(seconds, minutes, hours, days, months);
		}
		return null;
	}

	private Label createLabel(Composite parent, String text)
	{
		Label lbl = new Label(parent, SWT.NONE);
		lbl.setText(text);
		return lbl;
	}

	/**
	 * Erhalte die Focus Control
	 *
	 * @return Focus Control
	 */
	public Control getFocusControl()
	{
		// The seconds spinner is the first tab stop, so it is also the focus control.
		return this.secondsSpinner;
	}

	/**
	 * Setzt Focus
	 *
	 * @return True wenn der Focus gesetzt werden konnte
	 */
	public boolean setFocus()
	{
		// Returns false instead of throwing when the popup's spinners are already disposed.
		if (!this.secondsSpinner.isDisposed())
		{
			return this.secondsSpinner.setFocus();
		}
		return false;
	}

	/**
	 * Erhalte den TimePoint
	 *
	 * @return TimePoint
	 */
	public TimePoint getTimePoint()
	{
		return this.timePoint;
	}

	@Override
	public boolean close()
	{
		boolean closed = super.close();

		// Listeners hear only about a close that actually happened, together with the changed flag
		// collected since setTimePoint.
		if (closed)
		{
			ToolTipListener[] current;
			synchronized (this.listener)
			{
				current = this.listener.toArray(new ToolTipListener[this.listener.size()]);
			}
			for (ToolTipListener listener : current)
			{
				listener.toolTipHidden(this.changed);
			}
		}

		return closed;
	}

	@Override
	protected void adjustBounds()
	{
		super.adjustBounds();
		// getCurrent returns null off the UI thread, so the code falls back to the default display
		// to read the cursor.
		Display d = Display.getCurrent();
		if (d == null)
		{
			d = Display.getDefault();
		}
		Point point = d.getCursorLocation();
		// After the superclass places the popup, it is moved to sit 9 pixels right of and 14
		// pixels below the mouse pointer.
		this.getShell().setLocation(point.x + 9, point.y + 14);
	}
}
