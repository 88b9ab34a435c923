/*
 * Opens the real LoggerViewFilterDialog on an SWT display and plays the user's steps through
 * display.asyncExec. Those steps run once open enters the dialog's event loop, and button finds
 * the Cancel button by its label. The check is on the first filter object handed to setFilter,
 * whose disabled loggers must stay as they were after Cancel.
 */
package de.bellero.adept2.ui.loggerview.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * Cancel leaves the view's filters as they were, even after the user switched between filters in the dialog. Needs a
 * display (xvfb-run).
 */
class LoggerViewFilterDialogTest
{
	/** SWT allows one display at a time, so later tests in this JVM can make their own */
	@AfterAll
	static void disposeTheDisplay()
	{
		// getCurrent returns this thread's display or null, so no display is created just to
		// dispose of it.
		Display display = Display.getCurrent();
		if (display != null)
		{
			display.dispose();
		}
	}

	/**
	 * Depth-first search of the widget tree for a Button with the given label; returns null if
	 * there is none.
	 */
	static Button button(Control control, String text)
	{
		if (control instanceof Button && text.equals(((Button) control).getText()))
		{
			return (Button) control;
		}
		if (control instanceof Composite)
		{
			for (Control child : ((Composite) control).getChildren())
			{
				Button b = button(child, text);
				if (b != null)
				{
					return b;
				}
			}
		}
		return null;
	}

	@Test
	void cancelDiscardsTheEditsOfAFilterLeft()
	{
		// getDefault creates the display on its first call, and this thread becomes its UI thread.
		Display display = Display.getDefault();
		// Parent shell for the dialog, disposed in finally even when an assertion fails.
		Shell parent = new Shell(display);
		try
		{
			LoggerViewFilter first = new LoggerViewFilter("first");
			LoggerViewFilter second = new LoggerViewFilter("second");
			LoggerViewFilterDialog dialog = new LoggerViewFilterDialog(parent);
			dialog.setFilter(Arrays.asList(first, second));
			// open blocks in its event loop, so the user's steps must be queued before it and run
			// from within it.
			display.asyncExec(() -> {
				// the user unchecks all loggers of the first filter, selects the second and cancels
				dialog.loggerTree.setAllChecked(false);
				dialog.filterViewer.setSelection(new StructuredSelection(second));
				// Sends a selection event to Cancel, as a click would.
				button(dialog.shell, "Cancel").notifyListeners(SWT.Selection, new Event());
			});
			// 1 is the return code open gives when the dialog is cancelled.
			assertEquals(1, dialog.open());
			// Unchecking all loggers would disable them, so the first filter's disabled set must
			// still be empty.
			assertTrue(first.getDisabledLoggers().isEmpty(), first.getDisabledLoggers().size() + " loggers disabled");
		}
		finally
		{
			parent.dispose();
		}
	}
}
