/*
 * Tests that a FormGenerator returns EXECUTE when Confirm is pressed before its display thread
 * waits for input. display() runs on a daemon thread inside a FutureTask that wakes the SWT
 * display when it finishes. Meanwhile, the test thread pumps the display's event loop until the
 * task is done or a two minute timer fires. The collaborators are dynamic proxies that each answer
 * one method, and the display is disposed after all tests.
 */
package de.bellero.adept2.extensions.generatedforms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.extensions.testexecutionenvironment.AbstractFormGenerator.CloseAction;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.runtimeenvironment.DataContext;
import de.bellero.adept2.model.runtimeenvironment.RuntimeEnvironment;
import de.bellero.adept2.ui.swtgui.SWTContext;

import java.lang.reflect.Proxy;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.logging.Logger;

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
 * The generated form of an activity, shown by its own thread. Needs a display (xvfb-run).
 */
class FormGeneratorTest
{
	/** SWT allows one display at a time, so later tests in this JVM can make their own */
	@AfterAll
	static void disposeTheDisplay()
	{
		// getCurrent is non-null only when a display was created on this thread, as getDefault
		// does in the test.
		Display display = Display.getCurrent();
		if (display != null)
		{
			display.dispose();
		}
	}

	private static <T> T proxy(Class<T> type, String method, Object result)
	{
		// The named method returns result; any other method with a boolean return answers false,
		// because a null could not be unboxed, and every other method answers null.
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(p, m, a) -> m.getName().equals(method) ? result : m.getReturnType() == boolean.class ? false : null));
	}

	private static void pressConfirm(Control control)
	{
		// A depth-first search of the widget tree: every button labelled Confirm gets a synthetic
		// Selection event, as if it had been clicked.
		if (control instanceof Button && "Confirm".equals(((Button) control).getText()))
		{
			control.notifyListeners(SWT.Selection, new Event());
		}
		else if (control instanceof Composite)
		{
			for (Control child : ((Composite) control).getChildren())
			{
				pressConfirm(child);
			}
		}
	}

	@Test
	void confirmPressedBeforeTheFormWaitsClosesIt() throws Exception
	{
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		try
		{
			// the user presses Confirm as soon as the form is laid out, before its thread waits
			Composite parent = new Composite(shell, SWT.NONE)
			{
				// Left empty so that SWT accepts this subclass of Composite, which its default
				// check rejects.
				@Override
				protected void checkSubclass()
				{
				}

				@Override
				public void layout()
				{
					super.layout();
					// Presses Confirm after every layout, that is, as soon as the generated form's
					// controls exist.
					pressConfirm(this);
				}
			};
			ActivityInstance activity = (ActivityInstance) Proxy.newProxyInstance(ActivityInstance.class.getClassLoader(),
					new Class<?>[] { ActivityInstance.class }, (p, m, a) -> m.getName().equals("getParameters") ? Set.of() : m.getReturnType() == String.class ? "" : null);
			FormGenerator generator = new FormGenerator(activity, proxy(SWTContext.class, "getParentComposite", parent),
					proxy(DataContext.class, "isReadOnly", false), proxy(RuntimeEnvironment.class, "getLogger", Logger.getLogger("form")));
			// done wakes the display, so that the sleeping loop below checks isDone again at once.
			FutureTask<CloseAction> shown = new FutureTask<>(generator::display)
			{
				@Override
				protected void done()
				{
					display.wake();
				}
			};
			Thread thread = new Thread(shown, "form");
			// A daemon thread, so that a form that never closes does not keep the JVM running.
			thread.setDaemon(true);
			thread.start();
			// safety only: without the close the form would wait for ever
			boolean[] late = new boolean[1];
			// After 120 seconds this flag ends the loop even if the form never finishes.
			display.timerExec(120_000, () -> late[0] = true);
			while (!shown.isDone() && !late[0])
			{
				// readAndDispatch runs any pending UI work; when nothing is pending, the thread
				// sleeps until it is woken by done or by the timer.
				if (!display.readAndDispatch())
				{
					display.sleep();
				}
			}
			assertTrue(shown.isDone(), "the form still waits after Confirm was pressed");
			// get does not block here, because isDone was just asserted; any failure of display is
			// rethrown as an ExecutionException.
			assertEquals(CloseAction.EXECUTE, shown.get());
		}
		finally
		{
			// Disposing the shell disposes the parent composite and the form with it, whether or
			// not the assertions passed.
			shell.dispose();
		}
	}
}
