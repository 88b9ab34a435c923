/*
 * Drives three ConsoleTools helpers with the standard streams swapped. nonBlockingReadLine reads
 * from a byte stream put in place of System.in, and the print helpers write into a buffer that
 * printed puts in place of System.out. Each test restores the stream it replaced in a finally
 * block, so a failing assertion leaves the JVM's streams as they were.
 */
package de.bellero.adept2.applications;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.service.Registry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.nio.charset.Charset;
import java.util.concurrent.atomic.AtomicBoolean;

import org.h2.mvstore.MVStoreException;
import org.junit.jupiter.api.Test;

/**
 * The console helpers of the launchers: the command line reader of the console loops, the start message and the hint
 * for an H2 database that still has the old file format.
 */
class ConsoleToolsTest
{
	static String printed(Runnable r)
	{
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Autoflush is on, and the same charset is used for writing and for decoding below, so the
		// captured text matches what was printed.
		System.setOut(new PrintStream(bytes, true, Charset.defaultCharset()));
		try
		{
			r.run();
		}
		finally
		{
			System.setOut(out);
		}
		return bytes.toString(Charset.defaultCharset());
	}

	@Test
	void consoleLoopReadsEveryLineOfItsInput() throws Exception
	{
		String sep = System.lineSeparator();
		InputStream in = System.in;
		AtomicBoolean shutdown = new AtomicBoolean();
		// ends the reading if a line is never found
		Thread stopper = new Thread(() -> {
			try
			{
				// The wait is far longer than the reading should take; if the test ends first, the
				// interrupt in finally lands here and the thread returns without setting the flag.
				Thread.sleep(60000);
			}
			catch (InterruptedException e)
			{
				return;
			}
			shutdown.set(true);
		});
		try
		{
			System.setIn(new ByteArrayInputStream(("state" + sep + "shutdown" + sep).getBytes(Charset.defaultCharset())));
			stopper.start();

			// Both calls read from one stream, so the second line must still be available after
			// the first has been read.
			assertEquals("state", ConsoleTools.nonBlockingReadLine(shutdown));
			assertEquals("shutdown", ConsoleTools.nonBlockingReadLine(shutdown));
		}
		finally
		{
			stopper.interrupt();
			System.setIn(in);
		}
	}

	@Test
	void startMessageNamesClusterAndInstanceOnce()
	{
		// Every Registry method answers /node1 except getClusterName, which answers c1; the
		// message joins the two as /c1/node1.
		Registry registry = (Registry) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Registry.class },
				(proxy, method, args) -> method.getName().equals("getClusterName") ? "c1" : "/node1");

		String out = printed(() -> ConsoleTools.printStartInformation(registry, "Company", "Server", System.nanoTime()));

		assertTrue(out.startsWith("Company Server '/c1/node1' (PID: "), out);
		assertTrue(out.contains(") started in "), out);
	}

	@Test
	void h2HintOnlyForTheOldFileFormat()
	{
		// The MVStoreException sits two causes below the thrown exception, so the hint has to walk
		// the cause chain; both cases share the error code and differ only in the message.
		Throwable old = new AbortServiceException("start",
				new IllegalStateException(new MVStoreException(90048, "The write format 1 is smaller than the supported format 2")));
		assertTrue(printed(() -> ConsoleTools.printH2UpdateHint(old)).contains("Use 'bin/migrateH2To2m."));

		Throwable other = new AbortServiceException("start", new MVStoreException(90048, "The write format 3 is larger than the supported format 2"));
		assertEquals("", printed(() -> ConsoleTools.printH2UpdateHint(other)));
	}
}
