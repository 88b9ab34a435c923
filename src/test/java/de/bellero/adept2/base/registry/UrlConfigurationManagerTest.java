/*
 * Checks an instance's configuration as read from the root file in the configuration directory.
 * ${arflow:...} variables resolve against "ConfigurationManager.confVar" entries and against the
 * provider's properties. Instance keys override type keys, with the type as fallback. A
 * "ConfigFile" entry sends an instance to its own file. It also covers construction with a
 * LoggerManager and refusal when there is neither a root file nor a provided configuration.
 */
package de.bellero.adept2.base.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.LoggerManager;
import de.bellero.adept2.base.configuration.SystemPropertyProvider;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.configuration2.Configuration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The configuration of a component instance read from the configuration directory: variables, instance over type,
 * instance files.
 */
class UrlConfigurationManagerTest
{
	@TempDir
	Path dir;

	/**
	 * Supplies the configuration, log and data directories but no runtime directory, so these
	 * tests use only getConfiguration.
	 */
	SystemPropertyProvider provider() throws Exception
	{
		Map<String, String> properties = new HashMap<>();
		properties.put("arflow.confdir", dir.toString());
		properties.put("arflow.logdir", dir.resolve("logs").toString());
		properties.put("arflow.datadir", dir.resolve("data").toString());
		return new SystemPropertyProvider(properties);
	}

	@Test
	void instanceConfigurationResolvesVariablesAndFallsBackToItsType() throws Exception
	{
		// "Password" gets its value through a variable declared under the
		// "ConfigurationManager.confVar." prefix, "LogDir" through a provider property, "Own" is
		// set for both instance and type, and "Shared" only for the type.
		Files.write(dir.resolve("ADEPT2.properties"), String.join("\n", "ConfigurationManager.confVar.Pw = secret",
				"Svc.Password = ${arflow:confVar.Pw}", "Svc.LogDir = ${arflow:arflow.logdir}/svc", "Svc.Own = instance",
				"Type.Own = type", "Type.Shared = fromType", "Named.ConfigFile = named.properties").getBytes(StandardCharsets.ISO_8859_1));
		Files.write(dir.resolve("named.properties"), "Key = fromFile\n".getBytes(StandardCharsets.ISO_8859_1));

		UrlConfigurationManager mgr = new UrlConfigurationManager("ADEPT2.properties", null, false, provider(), null);
		// The instance name comes first and the type second; keys missing under "Svc." are looked
		// up under "Type.".
		Configuration svc = mgr.getConfiguration("Svc", "Type");
		assertEquals("secret", svc.getString("Password"));
		// The variable is replaced by the provider's log directory and the literal "/svc" stays
		// appended, e.g. "<tmp>/logs/svc".
		assertEquals(dir.resolve("logs") + "/svc", svc.getString("LogDir"));
		assertEquals("instance", svc.getString("Own"));
		assertEquals("fromType", svc.getString("Shared"));
		// "named.properties" is resolved in the configuration directory, and its keys are read
		// without any instance prefix.
		assertEquals("fromFile", mgr.getConfiguration("Named", "Named").getString("Key"));
	}

	@Test
	void rootFileWithoutLogDirectoryLoadsWithALoggerManager() throws Exception
	{
		Files.write(dir.resolve("ADEPT2.properties"), "Svc.Own = instance\n".getBytes(StandardCharsets.ISO_8859_1));
		// The logger manager is handed to the constructor, which may reconfigure logging while
		// loading the root file.
		LoggerManager loggerManager = new LoggerManager();
		try
		{
			UrlConfigurationManager mgr = new UrlConfigurationManager("ADEPT2.properties", null, false, provider(), loggerManager);
			assertEquals("instance", mgr.getConfiguration("Svc", "Type").getString("Own"));
		}
		finally
		{
			// Resetting in finally undoes any logging setup even when the assertion fails, so
			// later tests are not affected.
			loggerManager.resetLogger();
		}
	}

	@Test
	void noRootFileAndNoProvidedConfigurationIsRefused()
	{
		// A null root file name together with a null provided configuration leaves nothing to
		// read; provider() is called inside the lambda because it declares a checked exception.
		assertThrows(ConfigurationException.class, () -> new UrlConfigurationManager(null, null, false, provider(), null));
	}
}
