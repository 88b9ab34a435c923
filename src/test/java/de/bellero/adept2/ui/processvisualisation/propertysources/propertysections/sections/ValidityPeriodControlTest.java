/*
 * Tests how ValidityPeriodControl keeps its Until check box and its periods in step. The tests set
 * a period field directly, push it with setDataToWidgets, then either fire the check box's
 * listener or read the box. Widgets are found by group text and button text among the shell's
 * children. Each test disposes its toolkit and shell, and the display is disposed after all tests.
 */
package de.bellero.adept2.ui.processvisualisation.propertysources.propertysections.sections;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.bellero.adept2.model.common.timedata.CalendarElement;
import de.bellero.adept2.model.common.viewer.ModelViewer;
import de.bellero.adept2.model.processmodel.timemodel.ValidityPeriod;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * An unchecked Until box drops the until bound, and a period without one unchecks the box. Needs a display (xvfb-run).
 */
class ValidityPeriodControlTest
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
	void uncheckingUntilDropsTheUntilBound()
	{
		// A shell on the default display plus a widget factory, both disposed in the finally
		// block.
		Shell shell = new Shell(Display.getDefault());
		TabbedPropertySheetWidgetFactory toolkit = new TabbedPropertySheetWidgetFactory();
		try
		{
			ValidityPeriodControl control = new ValidityPeriodControl(toolkit, shell);
			control.startValidityPeriod = period(true);
			control.setDataToWidgets();

			// Labels must match the group and button texts exactly, or checkBox throws.
			Button until = checkBox(shell, "Start Validity", "Until");
			until.setSelection(false);
			// SWT's setSelection fires no Selection event, so the event is sent by hand to run the
			// control's listener.
			until.notifyListeners(SWT.Selection, null);

			// Only the until bound is cleared; the from bound stays.
			assertNotNull(control.startValidityPeriod.getValidFrom());
			assertNull(control.startValidityPeriod.getValidUntil());
		}
		finally
		{
			toolkit.dispose();
			shell.dispose();
		}
	}

	@Test
	void aPeriodWithoutUntilUnchecksTheUntilBox()
	{
		Shell shell = new Shell(Display.getDefault());
		TabbedPropertySheetWidgetFactory toolkit = new TabbedPropertySheetWidgetFactory();
		try
		{
			ValidityPeriodControl control = new ValidityPeriodControl(toolkit, shell);
			control.completionValidityPeriod = period(true);
			control.setDataToWidgets();
			// The second push, of a period without an until bound, must clear the box the first
			// push checked.
			control.completionValidityPeriod = period(false);
			control.setDataToWidgets();

			assertFalse(checkBox(shell, "Completion Validity", "Until").getSelection());
		}
		finally
		{
			toolkit.dispose();
			shell.dispose();
		}
	}

	/** A period from now, with an until bound a day later if asked for */
	private static ValidityPeriod period(boolean withUntil)
	{
		ValidityPeriod period = ModelViewer.createNew(ValidityPeriod.class);
		CalendarElement from = ModelViewer.createNew(CalendarElement.class);
		from.setTimeInMillis(System.currentTimeMillis());
		period.setValidFrom(from);
		if (withUntil)
		{
			CalendarElement until = ModelViewer.createNew(CalendarElement.class);
			until.setTimeInMillis(from.getTimeInMillis() + 86_400_000L);
			period.setValidUntil(until);
		}
		return period;
	}

	private static Button checkBox(Shell shell, String group, String text)
	{
		// Only groups directly under the shell are searched, and within each group only its direct
		// children.
		for (Control child : shell.getChildren())
		{
			if (child instanceof Group && group.equals(((Group) child).getText()))
			{
				for (Control box : ((Group) child).getChildren())
				{
					if (box instanceof Button && text.equals(((Button) box).getText()))
					{
						return (Button) box;
					}
				}
			}
		}
		// Fails the test with the group and text that were not found.
		throw new AssertionError("no check box " + text + " in " + group);
	}
}
