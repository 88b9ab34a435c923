/*
 * Tests that the scripting wizard's script page keeps a parameter that was added while no engine
 * is chosen, without renaming it. The test creates the Wizard subclass without running any
 * constructor and gives it a data proxy. It then sets the private engineProvider field to a
 * provider over an empty temporary library directory, and sends the page a parameter-added
 * notification.
 */
package de.bellero.adept2.extensions.scripting.ui.wizard;

import static de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecksTest.conf;
import static de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecksTest.param;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.extensions.scripting.engines.EngineProvider;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.ui.processediting.wizards.pnp.data.ActivityPnPWizardData;
import de.bellero.adept2.ui.processediting.wizards.pnp.data.PnPWizardChangeListener.PnPWizardChangeType;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.Locale;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The script page of the scripting wizard.
 */
class ScriptPageTest
{
	/** The wizard without its constructor, which needs the running plug-in; its engines come from the test's class path */
	static class Wizard extends ScriptingComponentWizard
	{
		/**
		 * Set directly by the test, because the wizard is created without a constructor.
		 */
		ActivityPnPWizardData data;

		@Override
		public ActivityPnPWizardData getData()
		{
			// Overridden so that the page reads the data the test has put into this field.
			return data;
		}

		@Override
		protected Locale getLocale()
		{
			return Locale.ENGLISH;
		}
	}

	@Test
	void aParameterAddedBeforeAnEngineIsChosenIsKept(@TempDir Path libDir) throws Exception
	{
		Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		unsafeField.setAccessible(true);
		Object unsafe = unsafeField.get(null);
		// allocateInstance creates a Wizard without running any constructor, the inherited ones
		// included, so every field keeps its default value.
		Wizard wizard = (Wizard) unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, Wizard.class);
		// Only getConfiguration answers, with an empty configuration; every other data method
		// answers null.
		wizard.data = (ActivityPnPWizardData) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ActivityPnPWizardData.class },
				(p, m, a) -> m.getName().equals("getConfiguration") ? conf() : null);
		// The provider reads engines from the empty library directory and is closed when the test
		// ends.
		try (EngineProvider engines = new EngineProvider(libDir.toString(), Logger.getLogger(getClass().getName())))
		{
			// The field is private to ScriptingComponentWizard, so it is set by reflection.
			Field engineProvider = ScriptingComponentWizard.class.getDeclaredField("engineProvider");
			engineProvider.setAccessible(true);
			engineProvider.set(wizard, engines);

			ScriptPage page = new ScriptPage(wizard);
			// no engine chosen yet, so no wizard support checks the name
			page.changeNotify(PnPWizardChangeType.READ_PARAMETER_ADDED, param("order id", AdeptDataType.STRING, null));
			// The name "order id" contains a blank, and the page still left it as it is, so no
			// rename was recorded.
			assertTrue(page.renamedParams.isEmpty());
		}
	}
}
