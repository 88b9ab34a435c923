/*
 * Puts a distance into a TimeDistanceControl on a throwaway shell and reads it back in
 * milliseconds; the display is disposed after all tests.
 */
package de.tortero.dbis.bellero.time.ui.cstnueditor.wizards;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.bellero.adept2.model.common.timedata.defaultimplementation.DefaultTimeDistance;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * A distance shown in the control is read back unchanged. Needs a display (xvfb-run).
 */
class TimeDistanceControlTest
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
	void aMillisecondPartAbove100IsReadBackUnchanged()
	{
		Shell shell = new Shell(Display.getDefault());
		try
		{
			TimeDistanceControl control = new TimeDistanceControl(shell, SWT.NONE);
			// 500 ms, 30 s and 2 min give 500 + 30000 + 120000 = 150500 ms; the three-digit
			// millisecond part is what the read-back must keep.
			control.setTimeDistance(new DefaultTimeDistance(500, 30, 2, 0, 0, 0));
			assertEquals(150500L, control.getTimeDistance().toMilliseconds());
		}
		finally
		{
			shell.dispose();
		}
	}
}
