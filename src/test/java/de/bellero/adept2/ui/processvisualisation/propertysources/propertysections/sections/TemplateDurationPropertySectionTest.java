/*
 * Checks that validating the expected-duration spinner lowers its value to the flexible maximum. A
 * section is built on a shell, and an anonymous parent section supplies its widget factory. Its
 * template and process duration fields are then set by reflection, 3 days is entered as the
 * maximum and 5 days as the expected duration, and validate is called. The stored process duration
 * must then hold 3 days.
 */
package de.bellero.adept2.ui.processvisualisation.propertysources.propertysections.sections;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.bellero.adept2.model.common.timedata.TimePoint;
import de.bellero.adept2.model.common.viewer.ModelViewer;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.timemodel.ProcessDuration;
import de.bellero.adept2.ui.processvisualisation.propertysources.propertysections.ElementPropertySubSection;
import de.bellero.adept2.ui.processvisualisation.propertysources.propertysections.TemplateTimeConstraintsSection;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * An expected duration above the maximum is lowered to the maximum. Needs a display (xvfb-run).
 */
class TemplateDurationPropertySectionTest
{
	/** SWT allows one display at a time, so later tests in this JVM can make their own */
	@AfterAll
	static void disposeTheDisplay()
	{
		// Display.getCurrent returns null when this thread never created a display, and then there
		// is nothing to dispose.
		Display display = Display.getCurrent();
		if (display != null)
		{
			display.dispose();
		}
	}

	@Test
	void anExpectedDurationAboveTheMaximumIsLoweredToIt() throws Exception
	{
		Shell shell = new Shell(Display.getDefault());
		// The factory is created outside the section so that the finally block can dispose of it
		// together with the shell.
		TabbedPropertySheetWidgetFactory toolkit = new TabbedPropertySheetWidgetFactory();
		try
		{
			TemplateDurationPropertySection section = new TemplateDurationPropertySection(new TemplateTimeConstraintsSection()
			{
				@Override
				public TabbedPropertySheetWidgetFactory getWidgetFactory()
				{
					return toolkit;
				}
			});
			section.createControls(shell);
			// as setInput leaves it for a template without a stored duration
			Field template = ElementPropertySubSection.class.getDeclaredField("template");
			template.setAccessible(true);
			// Every call on this template proxy returns null, so any Template method with a
			// primitive return type would fail with a NullPointerException when the result is
			// unboxed.
			template.set(section, Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Template.class }, (p, m, a) -> null));
			Field duration = TemplateDurationPropertySection.class.getDeclaredField("processDuration");
			duration.setAccessible(true);
			// A new, empty process duration is the object that validate writes the lowered value
			// into.
			duration.set(section, ModelViewer.createNew(ProcessDuration.class));

			section.flexibleMaxSpinner.setTimePoint(days(3));
			section.expectedSpinner.setTimePoint(days(5));
			// Trace: the expected 5 days exceeds the maximum of 3 days, so validate has to lower
			// it, and the assertion reads back 3.
			section.validate(section.expectedSpinner);

			assertEquals(3, ((ProcessDuration) duration.get(section)).getExpectedDuration().getDays());
		}
		finally
		{
			toolkit.dispose();
			shell.dispose();
		}
	}

	private static TimePoint days(long days)
	{
		TimePoint timePoint = ModelViewer.createNew(TimePoint.class);
		timePoint.setDays(days);
		return timePoint;
	}
}
