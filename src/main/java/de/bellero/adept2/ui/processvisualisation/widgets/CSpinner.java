/*
 * A text field that accepts only an optional leading minus sign followed by digits, acting as a
 * spinner that may also be empty. Reads and writes clamp to minimum and maximum, the up and down
 * arrow keys step by one, and every text modification, whether typed or set in code, goes to the
 * selection listeners.
 */
package de.bellero.adept2.ui.processvisualisation.widgets;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;

/**
 * Spinner for whole numbers which, unlike the SWT spinner, can also be empty (no selection). The
 * arrow keys step the value by one within minimum and maximum; every change of the value is reported
 * to the selection listeners.
 */
public class CSpinner extends Composite
{
	private final Text text;

	/**
	 * Defaults to a range from 0 to 100.
	 */
	private int minimum = 0;

	private int maximum = 100;

	private final List<SelectionListener> selectionListeners = new ArrayList<SelectionListener>();

	/**
	 * @param parent the parent composite
	 * @param style the style of the text field (e.g. {@link SWT#BORDER})
	 */
	public CSpinner(Composite parent, int style)
	{
		// The style goes to the text field, not to the composite, and the FillLayout lets the
		// field fill the composite.
		super(parent, SWT.NONE);
		setLayout(new FillLayout());
		text = new Text(this, style | SWT.SINGLE | SWT.RIGHT);
		text.addListener(SWT.Verify, e -> {
			// only an optional leading minus sign and digits
			String newText = text.getText().substring(0, e.start) + e.text + text.getText().substring(e.end);
			e.doit = newText.matches("-?[0-9]*");
		});
		// Modify also fires on setText, so setSelection and clearSelection notify the listeners as
		// well.
		text.addListener(SWT.Modify, e -> fireSelection(e));
		text.addListener(SWT.KeyDown, e -> {
			if (e.keyCode == SWT.ARROW_UP || e.keyCode == SWT.ARROW_DOWN)
			{
				// An empty text or a lone "-" starts from 0, so with the default range ARROW_UP
				// gives 1 and ARROW_DOWN clamps -1 back to 0.
				int value = hasSelection() ? getSelection() : 0;
				setSelection(e.keyCode == SWT.ARROW_UP ? value + 1 : value - 1);
				// Cancelling the key event stops the default caret move for the arrow keys.
				e.doit = false;
			}
		});
	}

	private void fireSelection(Event e)
	{
		SelectionEvent event = new SelectionEvent(e);
		// Listeners are called on a copy, so a listener may add another listener while being
		// notified.
		for (SelectionListener listener : new ArrayList<SelectionListener>(selectionListeners))
			listener.widgetSelected(event);
	}

	public void addSelectionListener(SelectionListener listener)
	{
		selectionListeners.add(listener);
	}

	@Override
	public void addKeyListener(KeyListener listener)
	{
		// the key events arise in the text field
		text.addKeyListener(listener);
	}

	/**
	 * The current text is not clamped here; the new limit applies at the next getSelection or
	 * setSelection.
	 */
	public void setMinimum(int minimum)
	{
		this.minimum = minimum;
	}

	public void setMaximum(int maximum)
	{
		this.maximum = maximum;
	}

	/**
	 * @return <code>true</code> if the spinner holds a number
	 */
	public boolean hasSelection()
	{
		// A lone "-" does not count, because at least one digit is required.
		return text.getText().matches("-?[0-9]+");
	}

	/**
	 * @return the number, limited to minimum and maximum; 0 if the spinner is empty
	 */
	public int getSelection()
	{
		if (!hasSelection())
			return 0;
		// The text is parsed as a long and clamped before narrowing, so a number beyond int range
		// such as 99999999999 returns the maximum instead of overflowing.
		long value = Long.parseLong(text.getText());
		return (int) Math.max(minimum, Math.min(maximum, value));
	}

	/**
	 * Sets the number, limited to minimum and maximum.
	 */
	public void setSelection(int value)
	{
		text.setText(Integer.toString(Math.max(minimum, Math.min(maximum, value))));
	}

	/**
	 * Empties the spinner.
	 */
	public void clearSelection()
	{
		// Like setSelection, this fires Modify, so listeners see the spinner become empty.
		text.setText("");
	}

	@Override
	public boolean setFocus()
	{
		return text.setFocus();
	}
}
