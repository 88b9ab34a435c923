/*
 * Starts the server in two ways and expects both starts to stop at the licence. The first goes
 * through the console's main, using the shipped conf directory and captured streams. The second
 * constructs BelleRoPlatform with a test configuration that names no licence manager
 * implementation. The first test sets three directory properties, feeds commands on standard
 * input, and puts back every global it changed in finally.
 */
package de.bellero.adept2.applications.server;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.SystemPropertyProvider;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.core.registry.BelleRoPlatform;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The start of the server: it ends at the licence check, with the shipped configuration as with one that names no
 * licence manager implementation.
 */
class ADEPT2ServerConsoleTest
{
	@TempDir
	Path tempDir;

	@Test
	void startWithShippedConfigurationEndsAtTheLicenceCheck() throws Exception
	{
		String[] keys = { "arflow.confdir", "arflow.logdir", "arflow.datadir" };
		String[] values = { Paths.get("conf").toAbsolutePath().toString(), tempDir.resolve("logs").toString(),
				tempDir.resolve("data").toString() };
		Map<String, String> old = new HashMap<>();
		InputStream in = System.in;
		PrintStream out = System.out;
		PrintStream err = System.err;
		ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
		ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
		try
		{
			for (int i = 0; i < keys.length; i++)
			{
				// The old value is kept even when it is null, so the restore below can clear a
				// property that was unset before instead of leaving the test's value behind.
				old.put(keys[i], System.getProperty(keys[i]));
				System.setProperty(keys[i], values[i]);
			}
			// Commands are ready on input in case a console loop starts; the assertion below
			// expects that no prompt is ever printed.
			System.setIn(new ByteArrayInputStream("state\nshutdown\n".getBytes(StandardCharsets.UTF_8)));
			System.setOut(new PrintStream(outBytes, true, StandardCharsets.UTF_8));
			System.setErr(new PrintStream(errBytes, true, StandardCharsets.UTF_8));

			ADEPT2ServerConsole.main(new String[0]);
		}
		finally
		{
			System.setIn(in);
			System.setOut(out);
			System.setErr(err);
			old.forEach((k, v) -> {
				if (v == null)
				{
					System.clearProperty(k);
				}
				else
				{
					System.setProperty(k, v);
				}
			});
		}

		String printed = outBytes.toString(StandardCharsets.UTF_8);
		// The licence message is expected on standard error; standard output is only attached as
		// the failure message.
		assertTrue(errBytes.toString(StandardCharsets.UTF_8).contains("An important class for loading the licence could not be verified."),
				printed);
		// no command is read without a licence
		assertFalse(printed.contains("arflow> "), printed);
	}

	@Test
	void startWithoutLicenceManagerImplementationNeedsTheClusterLicenceManager() throws Exception
	{
		Map<String, String> properties = new HashMap<>();
		// The conf directory is the folder of a test resource next to this class, so it is found
		// on the test class path.
		properties.put("arflow.confdir", Paths.get(getClass().getResource("conf/ADEPT2.properties").toURI()).getParent().toString());
		properties.put("arflow.logdir", tempDir.resolve("logs").toString());
		properties.put("arflow.datadir", tempDir.resolve("data").toString());

		AbortServiceException ase = assertThrows(AbortServiceException.class,
				() -> new BelleRoPlatform(new SystemPropertyProvider(properties)).terminate());

		// the licence manager is looked up as a public remote service, and there is none
		Throwable cause = ase;
		// The ServiceNotKnownException may be nested at any depth, so the cause chain is walked
		// until it is found or ends.
		while (cause != null && !(cause instanceof ServiceNotKnownException))
		{
			cause = cause.getCause();
		}
		assertTrue(cause != null && cause.getMessage().contains("LicenceManager"), String.valueOf(ase));
	}
}
