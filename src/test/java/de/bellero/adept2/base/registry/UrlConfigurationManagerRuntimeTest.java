/*
 * Checks how the configuration manager finds a component's runtime configuration. An explicit
 * per-instance file entry is resolved below the runtime directory. Without an entry, the file
 * named after the instance in that directory is used. Without a runtime directory, the first
 * configuration URL is used. A JDBC data source entry cannot be served without a registry. Each
 * test writes properties files into a JUnit temporary directory and passes the directory locations
 * through a SystemPropertyProvider map instead of real system properties. A child manager sees
 * only its instance's part of a provided configuration.
 */
package de.bellero.adept2.base.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.SystemPropertyProvider;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.configuration2.BaseConfiguration;
import org.apache.commons.configuration2.Configuration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runtime configurations (per-instance file, default file, data source without registry) and children.
 */
class UrlConfigurationManagerRuntimeTest
{
	/**
	 * JUnit creates a fresh directory for every test, so files written by one test are never seen
	 * by another.
	 */
	@TempDir
	Path dir;

	/**
	 * Builds a manager whose root file holds the given lines, one per line, with the temporary
	 * directory as configuration directory and its "rt" subdirectory as runtime directory;
	 * "rt/sub" is created first so tests can write files there.
	 */
	UrlConfigurationManager manager(String... rootLines) throws Exception
	{
		Files.createDirectories(dir.resolve("rt/sub"));
		// ISO-8859-1 is the encoding Java properties files are traditionally read in, so the files
		// written here contain only characters that survive it.
		Files.write(dir.resolve("ADEPT2.properties"), String.join("\n", rootLines).getBytes(StandardCharsets.ISO_8859_1));
		Map<String, String> properties = new HashMap<>();
		properties.put("arflow.confdir", dir.toString());
		properties.put("arflow.confdir.runtime", dir.resolve("rt").toString());
		properties.put("arflow.logdir", dir.resolve("logs").toString());
		properties.put("arflow.datadir", dir.resolve("data").toString());
		// A null second argument means there is no provided configuration, so every entry comes
		// from the root file written above.
		return new UrlConfigurationManager("ADEPT2.properties", null, false, new SystemPropertyProvider(properties), null);
	}

	@Test
	void relativeRuntimeFileIsResolvedBelowTheRuntimeDirectory() throws Exception
	{
		// The manager exists before the runtime files are written, so the assertion also shows
		// that runtime files are read when requested, not at construction.
		UrlConfigurationManager mgr = manager("Foo.RuntimeConfiguration.File = sub/a.properties");
		Files.write(dir.resolve("rt/sub/a.properties"), "k = fromSub\n".getBytes(StandardCharsets.ISO_8859_1));
		// The instance's default file is present too, so reading "fromSub" proves the explicit
		// entry wins over "Foo.properties".
		Files.write(dir.resolve("rt/Foo.properties"), "k = fromDefault\n".getBytes(StandardCharsets.ISO_8859_1));
		assertEquals("fromSub", mgr.getRuntimeConfiguration("Foo").getString("k"));
	}

	@Test
	void withoutEntryTheInstanceFileInTheRuntimeDirectoryIsUsed() throws Exception
	{
		// The only entry belongs to another instance, so "Bar" has no runtime entry and must fall
		// back to "rt/Bar.properties".
		UrlConfigurationManager mgr = manager("Other.Key = x");
		Files.write(dir.resolve("rt/Bar.properties"), "k = bar\n".getBytes(StandardCharsets.ISO_8859_1));
		assertEquals("bar", mgr.getRuntimeConfiguration("Bar").getString("k"));
	}

	@Test
	void withoutRuntimeDirectoryTheFirstConfigurationUrlIsUsedEvenWithASpaceInItsPath() throws Exception
	{
		// The space is percent-encoded in the directory's URI ("my%20conf"), so the manager has to
		// decode the URL before it can open "Bar.properties" next to the root file.
		Path conf = Files.createDirectories(dir.resolve("my conf"));
		Files.write(conf.resolve("ADEPT2.properties"), "Other.Key = x\n".getBytes(StandardCharsets.ISO_8859_1));
		Files.write(conf.resolve("Bar.properties"), "k = bar\n".getBytes(StandardCharsets.ISO_8859_1));
		Map<String, String> properties = new HashMap<>();
		// Only a configuration URL is given here: no configuration directory and no runtime
		// directory.
		properties.put("arflow.confurl", conf.toUri().toString());
		properties.put("arflow.logdir", dir.resolve("logs").toString());
		properties.put("arflow.datadir", dir.resolve("data").toString());
		UrlConfigurationManager mgr = new UrlConfigurationManager("ADEPT2.properties", null, false,
				new SystemPropertyProvider(properties), null);
		assertEquals("bar", mgr.getRuntimeConfiguration("Bar").getString("k"));
	}

	@Test
	void perInstanceDataSourceNeedsTheRegistry() throws Exception
	{
		UrlConfigurationManager mgr = manager("Foo.RuntimeConfiguration.JDBCDataSource = Db");
		// The data source name can be read from the root file alone.
		assertEquals("Db", mgr.getRuntimeConfigDataSourceName("Foo"));
		// Loading the configuration itself fails, because the manager has no registry to obtain
		// the data source from.
		assertThrows(ConfigurationException.class, () -> mgr.getRuntimeConfiguration("Foo"));
	}

	@Test
	void childSeesOnlyItsPartOfTheProvidedConfiguration() throws Exception
	{
		Files.write(dir.resolve("ADEPT2.properties"), "Svc.Own = fromFile\n".getBytes(StandardCharsets.ISO_8859_1));
		Map<String, String> properties = new HashMap<>();
		properties.put("arflow.confdir", dir.toString());
		properties.put("arflow.logdir", dir.resolve("logs").toString());
		properties.put("arflow.datadir", dir.resolve("data").toString());
		// The provided configuration holds keys for two instances; the child must pick only the
		// "Svc." ones.
		Configuration provided = new BaseConfiguration();
		provided.setProperty("Svc.x", "1");
		provided.setProperty("Other.x", "2");
		UrlConfigurationManager mgr = new UrlConfigurationManager("ADEPT2.properties", provided, false,
				new SystemPropertyProvider(properties), null);
		UrlConfigurationManager child = mgr.createChild("Svc", "Type");
		// The "Svc." prefix is stripped, so "Svc.x" is read as "x" and "Other.x" cannot appear
		// under that name.
		assertEquals("1", child.getRootConfiguration().getString("x"));
		// Entries from the root file are stripped of the instance prefix in the same way and stay
		// visible next to the provided ones.
		assertEquals("fromFile", child.getRootConfiguration().getString("Own"));
	}
}
