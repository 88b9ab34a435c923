/*
 * Loads configurations from files written into a fresh temporary directory per test with
 * UrlConfigurationManager, and hands the directories over through a SystemPropertyProvider map
 * instead of real system properties. eager writes the root file and builds the manager with true
 * as third argument. The variable test builds its own with false. The tests then check the keys
 * the root configuration ends up with and the values replaceVariables writes into a class path
 * list.
 */
package de.bellero.adept2.base.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.SystemPropertyProvider;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration2.Configuration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Eager loading: files referenced by "&lt;prefix&gt;.ConfigFile" are read into the root configuration under their
 * prefix, also when they reference further files. Variables ${arflow:...}: a variable given to the platform wins over
 * the root file's confVar, and class path entries get the values literally.
 */
class UrlConfigurationManagerIncludeTest
{
	/**
	 * An instance field, so every test gets its own empty directory.
	 */
	@TempDir
	Path dir;

	UrlConfigurationManager eager(String root) throws Exception
	{
		// ISO-8859-1 is the encoding java.util.Properties uses for byte streams, so the files are
		// written in it.
		Files.write(dir.resolve("ADEPT2.properties"), root.getBytes(StandardCharsets.ISO_8859_1));
		Map<String, String> properties = new HashMap<>();
		properties.put("arflow.confdir", dir.toString());
		properties.put("arflow.logdir", dir.resolve("logs").toString());
		properties.put("arflow.datadir", dir.resolve("data").toString());
		return new UrlConfigurationManager("ADEPT2.properties", null, true, new SystemPropertyProvider(properties), null);
	}

	@Test
	void nestedReferencedFilesLandUnderTheirPrefix() throws Exception
	{
		// inner.properties is named inside wl.properties, so its key has to carry both prefixes:
		// Worklist.Inner.depth.
		Files.write(dir.resolve("wl.properties"), "port = 8080\nInner.ConfigFile = inner.properties\n".getBytes(StandardCharsets.ISO_8859_1));
		Files.write(dir.resolve("inner.properties"), "depth = 2\n".getBytes(StandardCharsets.ISO_8859_1));
		Configuration root = eager("Worklist.ConfigFile = wl.properties\n").getRootConfiguration();
		assertEquals("8080", root.getString("Worklist.port"));
		assertEquals("2", root.getString("Worklist.Inner.depth"));
		// The reference key itself does not remain in the root configuration after its file was
		// read in.
		assertFalse(root.containsKey("Worklist.ConfigFile"));
	}

	@Test
	void missingReferencedFileIsRefused()
	{
		// The manager's constructor already fails, so nothing is returned.
		assertThrows(ConfigurationException.class, () -> eager("Worklist.ConfigFile = absent.properties\n"));
	}

	@Test
	void providedVariableWinsAndClassPathEntriesAreReplacedLiterally() throws Exception
	{
		// In the Java literal "\\\\" is two backslashes in the file, which the properties parser
		// turns into one, so the value is C:\x\$y.
		Files.write(dir.resolve("ADEPT2.properties"), String.join("\n", "ConfigurationManager.confVar.lib = fromFile",
				"ConfigurationManager.confVar.win = C:\\\\x\\\\$y", "Svc.Lib = ${arflow:confVar.lib}/a.jar").getBytes(StandardCharsets.ISO_8859_1));
		Map<String, String> properties = new HashMap<>();
		properties.put("arflow.confdir", dir.toString());
		properties.put("arflow.logdir", dir.resolve("logs").toString());
		properties.put("arflow.datadir", dir.resolve("data").toString());
		// A confVar given to the platform; it has to win over the file's confVar.lib value
		// "fromFile".
		properties.put("arflow.confVar.lib", "/opt/lib");
		UrlConfigurationManager mgr = new UrlConfigurationManager("ADEPT2.properties", null, false, new SystemPropertyProvider(properties), null);

		assertEquals("/opt/lib/a.jar", mgr.getRootConfiguration().getString("Svc.Lib"));
		List<String> classPath = new ArrayList<>(Arrays.asList("${arflow:confVar.lib}/b.jar", "${arflow:confVar.win}/c.jar", "${arflow:none}"));
		// The list is changed in place: entries with known variables are replaced, and the unknown
		// ${arflow:none} is left as it is.
		mgr.replaceVariables(classPath);
		// The backslashes and the '$' of the Windows-style value arrive unchanged in the replaced
		// entry.
		assertEquals(Arrays.asList("/opt/lib/b.jar", "C:\\x\\$y/c.jar", "${arflow:none}"), classPath);
	}
}
