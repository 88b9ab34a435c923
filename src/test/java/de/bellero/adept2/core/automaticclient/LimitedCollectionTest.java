/*
 * Fills a LimitedCollection with a limit of 2 on the test thread while further add calls run on
 * other threads. Short sleeps confirm that an add blocks while the collection is full. A remove or
 * a shutdown is what must end that wait.
 */
package de.bellero.adept2.core.automaticclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.base.service.LogService;

import java.lang.reflect.Proxy;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

/**
 * The automatic client runs at most its limit of activities at once: starting one more waits until a running one
 * ends, and on shutdown a waiting start gives up.
 */
class LimitedCollectionTest
{
	/**
	 * A dynamic proxy of LogService: a method whose return type is Logger gets a logger named
	 * test, and every other method returns null.
	 */
	static final LogService LOG = (LogService) Proxy.newProxyInstance(LogService.class.getClassLoader(), new Class<?>[] { LogService.class },
			(proxy, method, args) -> method.getReturnType() == Logger.class ? Logger.getLogger("test") : null);

	@Test
	void startWaitsForAFreePlaceAndGivesUpOnShutdown() throws Exception
	{
		LimitedCollection<String> running = new LimitedCollection<>(2, LOG);
		assertTrue(running.add("a"));
		assertTrue(running.add("b"));

		CompletableFuture<Boolean> third = CompletableFuture.supplyAsync(() -> running.add("c"));
		// The 200 ms pause gives the third add time to reach its wait; still not being done
		// afterwards is taken as showing it is blocked.
		Thread.sleep(200);
		assertFalse(third.isDone());
		assertTrue(running.remove("a"));
		// Removing a frees one place, so the waiting add of c completes with true and the size is
		// back at the limit of 2.
		assertTrue(third.get(60, TimeUnit.SECONDS));
		assertEquals(2, running.size());
		assertTrue(running.contains("c"));

		CompletableFuture<Boolean> fourth = CompletableFuture.supplyAsync(() -> running.add("d"));
		Thread.sleep(200);
		assertFalse(fourth.isDone());
		running.closeAndInterruptWaiters();
		// Closing interrupts the blocked add of d, which then returns false without inserting.
		assertFalse(fourth.get(60, TimeUnit.SECONDS));
		assertFalse(running.contains("d"));
	}
}
