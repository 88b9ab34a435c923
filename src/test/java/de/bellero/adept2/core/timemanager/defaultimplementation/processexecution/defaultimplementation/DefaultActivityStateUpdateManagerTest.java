/*
 * Checks that an emergency shutdown of DefaultActivityStateUpdateManager interrupts an
 * ActivityStarting handler that is still running. The handler counts down one latch and then
 * blocks on a second latch that nothing releases. The test waits until the first latch shows the
 * handler has been entered, then calls emergencyShutdown. The interrupted flag is read right after
 * that call returns, so the test passes only if the handler's catch of InterruptedException has
 * already run by then.
 */
package de.bellero.adept2.core.timemanager.defaultimplementation.processexecution.defaultimplementation;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.core.timemanager.defaultimplementation.DefaultInstanceTimeManager;
import de.bellero.adept2.core.timemanager.defaultimplementation.DefaultTimeManager;
import de.bellero.adept2.core.timemanager.defaultimplementation.processexecution.ActivityStarting;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.configuration2.BaseConfiguration;
import org.junit.jupiter.api.Test;

class DefaultActivityStateUpdateManagerTest
{
	@Test
	void emergencyShutdownInterruptsARunningHandler() throws Exception
	{
		CountDownLatch running = new CountDownLatch(1);
		// Nothing counts this latch down, so the await ends only through an interrupt or its 60
		// second timeout; a timeout leaves interrupted false and fails the test.
		CountDownLatch never = new CountDownLatch(1);
		AtomicBoolean interrupted = new AtomicBoolean();
		ActivityStarting starting = (session, instanceID, nodeID, iteration, timestamp) -> {
			running.countDown();
			try {
				never.await(60, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				interrupted.set(true);
			}
		};
		DefaultTimeManager timeManager = new DefaultTimeManager(new BaseConfiguration(), null);
		// Reuses the instance test's helper, whose time manager fails every time context lookup,
		// so no storage has to exist.
		DefaultInstanceTimeManager instanceTimeManager = DefaultInstanceStateUpdateManagerTest.withoutTimeContexts(timeManager);
		DefaultActivityStateUpdateManager manager = new DefaultActivityStateUpdateManager(timeManager, instanceTimeManager,
				starting, null);
		manager.init();
		manager.activityStarted(null, UUID.randomUUID(), 1, 0, 1L);
		// Makes sure the shutdown meets the handler while it blocks, not before it has started.
		assertTrue(running.await(60, TimeUnit.SECONDS));

		manager.emergencyShutdown();

		assertTrue(interrupted.get(), "an emergency shutdown must interrupt the running handler");
	}
}
