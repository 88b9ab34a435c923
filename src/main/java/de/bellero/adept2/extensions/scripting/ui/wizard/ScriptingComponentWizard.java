/*
 * Assembles a four-page scripting component wizard (script, script configuration, extensions and
 * test execution) and holds the shared services the pages reach through package-private getters.
 * One class loader from the activator backs both the engine provider, built in the constructor,
 * and the extension loader, built in init. The engine provider logs to the test execution page's
 * logger and is closed through a cleanup registered on that page. The data_ accessors read the
 * engine name and the script text from the activity configuration.
 */
package de.bellero.adept2.extensions.scripting.ui.wizard;

import de.bellero.adept2.extensions.scripting.common.ScriptEngineAdapter;
import de.bellero.adept2.extensions.scripting.common.ScriptWizardSupport;
import de.bellero.adept2.extensions.scripting.engines.EngineProvider;
import de.bellero.adept2.extensions.scripting.ext.ExtensionLoader;
import de.bellero.adept2.extensions.scripting.ui.Activator;
import de.bellero.adept2.extensions.scripting.ui.SyntaxColouringProvider;
import de.bellero.adept2.ui.processediting.wizards.pnp.ExecutableComponentWizard;
import de.bellero.adept2.ui.processediting.wizards.pnp.data.ActivityPnPWizardData;
import de.bellero.adept2.ui.util.jface.ResourceManager;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.io.IoTools;

import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ScriptingComponentWizard extends ExecutableComponentWizard {

	/**
	 * Created once per wizard and handed to both loaders, so engines and extensions resolve
	 * classes through the same loader.
	 */
	private final ClassLoader classLoader = Activator.getSpecificDefault().createEcClassLoader();
	private final EngineProvider engineProvider;
	private final SyntaxColouringProvider colouringProvider = new SyntaxColouringProvider();
	private ExtensionLoader extLoader;
	private final ScriptPage scriptPage;
	private final ScriptConfigurationPage scriptConfigurationPage;
	private final ExtensionsPage extensionsPage;
	private final TestExecutionPage testExecutionPage;
	private ResourceManager resourceManager;

	public ScriptingComponentWizard() {
		scriptPage = new ScriptPage(this);
		addPage(scriptPage);
		scriptConfigurationPage = new ScriptConfigurationPage(this);
		addPage(scriptConfigurationPage);
		extensionsPage = new ExtensionsPage(this);
		addPage(extensionsPage);
		testExecutionPage = new TestExecutionPage(this);
		addPage(testExecutionPage);

		// The engine provider is built only after the pages exist, because it needs the test
		// page's logger.
		Logger logger = testExecutionPage.getTestExecutionLogger();
		engineProvider = new EngineProvider(Activator.getSpecificDefault().getLibDir(), classLoader, logger);
		// Closing the engine provider is left to the test execution page's cleanup, using that
		// same logger.
		testExecutionPage.addCleanup(() -> IoTools.closeLogged(logger, engineProvider));
	}

	@Override
	public void init(ActivityPnPWizardData data) {
		super.init(data);
		// If loading fails, extLoader stays null, so getExtensionLoader can return null and
		// callers must handle it.
		try {
			extLoader = new ExtensionLoader(classLoader,
					Activator.getSpecificDefault().getLibDir(), getLogger());
		} catch (IOException ioe) {
			String msg = "Cannot load the script extensions. Ignoring them for now.";
			getLogger().log(Level.INFO, msg, ioe);
		}
	}

	ScriptPage getScriptPage() {
		return scriptPage;
	}

	ScriptConfigurationPage getScriptConfigurationPage() {
		return scriptConfigurationPage;
	}

	ExtensionsPage getExtensionsPage() {
		return extensionsPage;
	}

	TestExecutionPage getTestExecutionPage() {
		return testExecutionPage;
	}

	String data_getScriptEngine() {
		// A missing "ScriptEngine" entry is turned into empty text instead of null, and
		// data_getScript treats "Script" the same way.
		return StringTools.nullToEmpty(getData().getConfiguration()
				.getString("ScriptEngine"));
	}

	String data_getScript() {
		return StringTools.nullToEmpty(getData().getConfiguration()
				.getString("Script"));
	}

	ScriptEngineAdapter getScriptEngineAdapter(String scriptEngine) {
		return engineProvider.getScriptEngineAdapter(scriptEngine);
	}

	Map<String, ScriptEngineAdapter> getScriptEngineAdapters() {
		return engineProvider.getScriptEngineAdapters();
	}

	ScriptWizardSupport getScriptWizardSupport(String scriptEngine) {
		return engineProvider.getScriptWizardSupport(scriptEngine);
	}

	Map<String, ScriptWizardSupport> getScriptWizardSupport() {
		return engineProvider.getScriptWizardSupport();
	}

	void setResourceManager(ResourceManager resourceManager) {
		// The resource manager stays null until a caller sets it here, since the wizard never
		// creates one itself.
		this.resourceManager = resourceManager;
	}

	ResourceManager getResourceManager() {
		return resourceManager;
	}

	ExtensionLoader getExtensionLoader() {
		return extLoader;
	}

	SyntaxColouringProvider getSyntaxColouringProvider() {
		return colouringProvider;
	}

}
