package de.bellero.adept2.ui.processvisualisation.widgets;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * Disposing the widget releases its cursor. Needs a display (xvfb-run).
 */
class GraphicalDurationWidgetTest
{
	/** SWT allows one display at a time, so later tests in this JVM can make their own */
	@AfterAll
	static void disposeTheDisplay()
	{
		Display display = Display.getCurrent();
		if (display != null)
		{
			display.dispose();
		}
	}

	@Test
	void disposingTheWidgetDisposesItsCursor()
	{
		Shell shell = new Shell(Display.getDefault());
		FormToolkit toolkit = new FormToolkit(shell.getDisplay());
		try
		{
			GraphicalDurationWidget widget = new GraphicalDurationWidget(shell, SWT.NONE, true, toolkit);
			shell.dispose();
			assertTrue(widget.scrollCursor.isDisposed());
		}
		finally
		{
			toolkit.dispose();
			shell.dispose();
		}
	}
}
