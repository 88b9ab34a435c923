/*
 * Builds the SQL connection page inside a bare wizard over a configuration for an in-memory H2
 * database. It types a password, ticks the save box and saves, then checks that the configuration
 * holds a value unlike the plain password that ConfigurationTools.parsePassword turns back into
 * it. The shell is disposed in finally, and the display once all tests are done.
 */
package de.bellero.adept2.extensions.sqlsupport.ui;

import static de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecksTest.conf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import de.bellero.adept2.model.common.ChangeableActivityConfiguration;
import de.bellero.adept2.ui.processediting.wizards.pnp.ExecutableComponentWizard;
import de.bellero.adept2.ui.processediting.wizards.pnp.data.ActivityPnPWizardData;
import de.bellero.adept2.util.ConfigurationTools;

import java.lang.reflect.Proxy;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * A password saved on the SQL connection page is stored encrypted, in the form its readers parse. Needs a display
 * (xvfb-run).
 */
class DACConnectionWizardPageTest
{
	/** SWT allows one display at a time, so later tests in this JVM can make their own */
	@AfterAll
	static void disposeTheDisplay()
	{
		// Display.getCurrent returns null on a thread that never created a display, and then there
		// is nothing to dispose.
		Display display = Display.getCurrent();
		if (display != null)
		{
			display.dispose();
		}
	}

	static ExecutableComponentWizard wizard(ChangeableActivityConfiguration conf)
	{
		ExecutableComponentWizard wizard = new ExecutableComponentWizard()
		{
		};
		// The wizard data is a proxy whose getConfiguration returns the given configuration and
		// whose every other method returns null, so the page reads and writes that one
		// configuration object, which the test inspects afterwards.
		wizard.init((ActivityPnPWizardData) Proxy.newProxyInstance(ActivityPnPWizardData.class.getClassLoader(),
				new Class<?>[] { ActivityPnPWizardData.class }, (p, m, a) -> m.getName().equals("getConfiguration") ? conf : null));
		return wizard;
	}

	@Test
	void aSavedPasswordIsStoredEncrypted() throws Exception
	{
		Shell shell = new Shell(Display.getDefault());
		try
		{
			ChangeableActivityConfiguration conf = conf("DB.Driver", "org.h2.Driver", "DB.ConnectionURL", "jdbc:h2:mem:crm");
			DACConnectionWizardPage page = new DACConnectionWizardPage(wizard(conf), "SQL");
			page.createControl(shell);
			page.txtPassword.setText("s3cret");
			page.cbSavePassword.setSelection(true);
			// In SWT, setSelection alone sends no selection event, so the check box's listeners
			// are fired by hand before saving.
			page.cbSavePassword.notifyListeners(SWT.Selection, new Event());
			page.saveData();
			String stored = conf.getString("DB.Password");
			// The stored value must differ from the typed one yet parse back to it: a plain copy
			// fails the first check and an unreadable form fails the second.
			assertNotEquals("s3cret", stored);
			assertEquals("s3cret", ConfigurationTools.parsePassword(stored));
		}
		finally
		{
			shell.dispose();
		}
	}
}
