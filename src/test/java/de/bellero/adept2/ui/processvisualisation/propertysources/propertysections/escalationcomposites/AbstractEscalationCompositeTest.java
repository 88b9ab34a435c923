package de.bellero.adept2.ui.processvisualisation.propertysources.propertysections.escalationcomposites;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.eclipse.jface.resource.ColorDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.IFormColors;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * An escalation composite releases the colours its form toolkit took from the display's shared resources when it
 * is disposed. Needs a display
 * (xvfb-run).
 */
class AbstractEscalationCompositeTest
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
	void disposingTheCompositeReleasesItsToolkitColours()
	{
		Shell shell = new Shell(Display.getDefault());
		try
		{
			ResourceManager shared = JFaceResources.getResources(shell.getDisplay());
			AbstractEscalationComposite composite = new AbortProcessStepComposite(shell, SWT.NONE);
			ColorDescriptor title = ColorDescriptor.createFrom(composite.toolkit.getColors().getColor(IFormColors.TITLE).getRGB());
			assertNotNull(shared.find(title));

			composite.dispose();

			assertNull(shared.find(title));
		}
		finally
		{
			shell.dispose();
		}
	}
}
