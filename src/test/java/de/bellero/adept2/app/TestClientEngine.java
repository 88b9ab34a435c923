/*
 * Boots a platform from the directory given as the first argument, with its runtime manager
 * published. It prints one start line and flushes it, then blocks on standard input until end of
 * stream. Only then does it terminate the platform and exit the JVM.
 */
package de.bellero.adept2.app;

import de.bellero.adept2.testsupport.TestPlatform;

import java.nio.file.Path;
import java.util.Map;

/**
 * The engine of the test client for {@link ProcessTemplateEditorCommandsTest}: the process template editor's test
 * client connection starts the command of its preference <code>TestClientEXE</code> and reads from its output the
 * addresses of the test client's services (the lines its registry prints, <code>Service '...' is available via
 * '...'.</code>) and its cluster (the line its log-in splash prints, <code>... '/CLUSTER/INSTANCE' started in ...</code>),
 * then runs the template on them. The test client here is the server's platform (<code>conf/ADEPT2.properties</code>
 * on free ports, its runtime manager published too, behind the licence check as TestPlatform boots it) in a JVM of its
 * own, which ends when the editor closes its input.
 * <p>
 * Argument: the directory of the platform's configuration, logs and data.
 */
public final class TestClientEngine
{
	private TestClientEngine()
	{
	}

	public static void main(String[] args) throws Exception
	{
		// Taken before the platform boots, so the printed seconds cover the whole start.
		long start = System.nanoTime();
		// its runtime manager published too: the editor resolves each address it reads through the global registry
		TestPlatform platform = TestPlatform.start(Path.of(args[0]), Map.of("RuntimeManager.PublishService", "true"));
		String instance = platform.getRegistry().getInstanceName();
		// Strips one leading slash from the instance name so the path has a single slash: an
		// instance "/x" in cluster "c" prints "'/c/x'". The seconds use grouping and three
		// decimals, so 2.5e9 ns prints "2.500".
		System.out.println(String.format("%s '/%s/%s' started in %,.3f seconds.", "Test Client", platform.getRegistry().getClusterName(),
				instance.startsWith("/") ? instance.substring(1) : instance, (System.nanoTime() - start) / 1000000000f));
		// Flushed so the reader sees the line before this thread blocks on input.
		System.out.flush();
		// read returns -1 only at end of stream, which happens when the reading side closes its
		// end of the pipe.
		while (System.in.read() != -1)
		{
			// until the editor ends
		}
		platform.terminate();
		// Ends the JVM even if threads the platform left running would otherwise keep it alive.
		System.exit(0);
	}
}
