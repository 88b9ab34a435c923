/*
 * run starts a Shell whose registry and session factory are proxies, feeds it the given text as
 * input, and returns everything the shell printed once its run loop ends. The tests check that
 * printed text for results, prompts and messages. count tallies how often a substring appears. The
 * last test drives a Shell on a started TestPlatform instead of proxies.
 */
package de.bellero.adept2.core.shell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.model.processmodel.defaultimplementation.DefaultProcessModelFactory;
import de.bellero.adept2.testsupport.TestPlatform;
import de.bellero.adept2.util.ConfigurationTools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.file.Path;

import org.apache.commons.configuration2.Configuration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The shell reads commands line by line and runs them: variables, nested commands in parentheses, ';' between
 * commands, moving into components, unknown commands. The registry only hands out the process model factory; the
 * optional services are missing, as in a shell started without them.
 */
@Timeout(300)
class ShellTest
{
	static String run(String input) throws Exception
	{
		// Only getModelFactory is answered, with a new DefaultProcessModelFactory on each call.
		// Any other registry call throws UnsupportedOperationException, naming the method.
		Registry registry = (Registry) Proxy.newProxyInstance(ShellTest.class.getClassLoader(), new Class<?>[] { Registry.class },
				(proxy, method, args) -> {
					if (method.getName().equals("getModelFactory"))
					{
						return new DefaultProcessModelFactory(null);
					}
					throw new UnsupportedOperationException(method.getName());
				});
		// Every method of this session factory throws, so these tests get through without any
		// session.
		ClientSessionFactory sessionFactory = (ClientSessionFactory) Proxy.newProxyInstance(ShellTest.class.getClassLoader(),
				new Class<?>[] { ClientSessionFactory.class }, (proxy, method, args) -> {
					throw new UnsupportedOperationException(method.getName());
				});
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The default charset is used both to encode the input and to decode the output, so text
		// that goes through the shell comes back unchanged. run() only returns once the shell
		// stops.
		new Shell(registry, sessionFactory, new ByteArrayInputStream(input.getBytes(Charset.defaultCharset())), out).run();
		return out.toString(Charset.defaultCharset());
	}

	static int count(String text, String part)
	{
		int n = 0;
		// The search restarts one character after each hit, so overlapping hits count. For
		// example, count("aaa", "aa") finds matches at 0 and 1 and returns 2.
		for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1))
		{
			n++;
		}
		return n;
	}

	@Test
	void sessionWithVariablesNestedCommandsAndComponents() throws Exception
	{
		// The "hashMap" line after "exit" is never run, which is why the output must end with
		// "Goodbye.". The trailing empty string ends the last line with a newline.
		String out = run(String.join("\n", "m = hashMap", "hashMapPut $m k 5i", "hashMapGet $m k", "hashMapPut $m n (hashMap)",
				"show (hashMapGet $m k)", "foo", "cc xmlexport", "cc ..", "cc nothing", "exit", "hashMap", ""));

		assertTrue(out.contains("(Integer: 5)"), out);
		// the nested command's result is handed to the enclosing one
		assertTrue(out.contains("Integer: 5\n"), out);
		assertTrue(out.contains("Command 'foo' not found."), out);
		assertTrue(out.contains("arflow:/xmlexport/> "), out);
		assertTrue(out.contains("Invalid argument / component not known."), out);
		assertTrue(out.endsWith("Goodbye.\n"), out);
	}

	@Test
	void endOfInputEndsTheShell() throws Exception
	{
		// The input has no exit command, so the shell stops only when it runs out of lines.
		assertTrue(run("m = hashMap").endsWith("no input left - closing\n"));
	}

	@Test
	void commandBeforeSemicolonRunsOnce() throws Exception
	{
		// The first line runs hashMap twice and the second line once, which makes 3. The empty
		// command after the trailing ';' prints no further result.
		String out = run("hashMap; hashMap\nhashMap;\nexit\n");

		assertEquals(3, count(out, "(HashMap: {})"), out);
	}

	@Test
	void bareSlashStringsAndNestedCommandAfterAWord() throws Exception
	{
		String out = run("/\nshow abc\nshow(hashMap)\nexit\n");

		// a bare "/" is an unknown command and the shell goes on
		assertTrue(out.contains("' not found."), out);
		assertTrue(out.contains("String: abc\n"), out);
		// the word before '(' stays the enclosing command
		assertTrue(out.contains("HashMap: {}\n"), out);
		assertTrue(out.endsWith("Goodbye.\n"), out);
	}

	/**
	 * The shell as <code>applications.shell.Shell</code> starts it, on the platform of the shipped configuration behind
	 * the licence check: the user takes a session from the session component, with which the process repository's
	 * component lists the process types and, through its template manager, the templates it stores; the registry
	 * component calls the registry.
	 */
	@Test
	void processRepositoryListsItsTemplates(@TempDir Path dir) throws Exception
	{
		// Starts the platform from the shipped configuration, with no test org given.
		try (TestPlatform platform = TestPlatform.start(dir))
		{
			Configuration configuration = platform.getRootConfiguration();
			// The shell user authenticates with the service account's name, org position id and
			// password, all read from the root configuration.
			ClientSessionFactory sessionFactory = platform.getClientService().getAuthentication().authenticate(
					configuration.getString("ServiceAuthUserName"), configuration.getLong("ServiceAuthOrgPosID"),
					ConfigurationTools.parsePassword(configuration, "ServiceAuthPassword"));
			sessionFactory.setClientURIs(new URI[] { URI.create("local://127.0.0.1:0/Shell") });
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// $s holds the session token that every repository call needs. "cc tm" only works
			// after tm has been assigned and registered with reflect. The last command addresses
			// the registry with an absolute path, from inside tm.
			new Shell(platform.getRegistry(), sessionFactory, new ByteArrayInputStream(String.join("\n", "s = /session/getSessionToken",
					"cc processrep", "getAllProcessTypes $s", "tm = getTemplateManager", "reflect tm $tm", "cc tm", "getAllTemplateProxies $s $none",
					"/registry/getInstanceName", "exit", "").getBytes(Charset.defaultCharset())), out).run();
			String text = out.toString(Charset.defaultCharset());
			// the empty repository of a new data directory
			assertTrue(text.contains("arflow:/processrep/> (LinkedHashSet: [])"), text);
			// Each expected string is a component prompt followed directly by the result of the
			// command typed there.
			assertTrue(text.contains("arflow:/tm/> (HashSet: [])"), text);
			assertTrue(text.contains("arflow:/tm/> (String: " + platform.getRegistry().getInstanceName() + ")"), text);
			assertTrue(text.endsWith("Goodbye.\n"), text);
		}
	}
}
