/*
 * Tests DefaultInstanceStateUpdateManager in the same way as the activity test, and supplies the
 * helper that both tests use. withoutTimeContexts builds a DefaultInstanceTimeManager whose time
 * context lookup always fails, so neither test needs a storage. The InstanceStarting handler
 * blocks in instanceStarted on a latch that is never released. After the handler signals that it
 * runs, emergencyShutdown is called, and it must have interrupted the handler by the time it
 * returns.
 */
package de.bellero.adept2.core.timemanager.defaultimplementation.processexecution.defaultimplementation;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.timemanager.defaultimplementation.DefaultInstanceTimeManager;
import de.bellero.adept2.core.timemanager.defaultimplementation.DefaultTimeManager;
import de.bellero.adept2.core.timemanager.defaultimplementation.processexecution.InstanceStarting;
import de.bellero.adept2.model.timemodel.UpdateableInstanceTimeContext;
import de.bellero.adept2.util.DataSourceException;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.configuration2.BaseConfiguration;
import org.junit.jupiter.api.Test;

class DefaultInstanceStateUpdateManagerTest
{
	/**
	 * An instance time manager without a storage of time contexts: a state update logs that it cannot store its time,
	 * and its handler still runs
	 */
	static DefaultInstanceTimeManager withoutTimeContexts(DefaultTimeManager timeManager)
	{
		// An anonymous subclass whose only change is the lookup below; its other three constructor
		// arguments are null.
		return new DefaultInstanceTimeManager(timeManager, null, null, null) {
			@Override
			public UpdateableInstanceTimeContext getAndLockInstanceTimeContext(SessionToken session, UUID instanceID)
					throws DataSourceException
			{
				// Thrown on every call, so each state update goes down its path for a time context
				// that cannot be had.
				throw new DataSourceException("no time context storage");
			}
		};
	}

	@Test
	void emergencyShutdownInterruptsARunningHandler() throws Exception
	{
		CountDownLatch running = new CountDownLatch(1);
		CountDownLatch never = new CountDownLatch(1);
		AtomicBoolean interrupted = new AtomicBoolean();
		// Both callbacks are implemented; only instanceStarted blocks, while instanceCreated does
		// nothing.
		InstanceStarting starting = new InstanceStarting() {
			@Override
			public void instanceStarted(SessionToken session, UUID instanceID, long timestamp)
			{
				running.countDown();
				try {
					never.await(60, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					interrupted.set(true);
				}
			}

			@Override
			public void instanceCreated(SessionToken session, UUID instanceID, UUID processModelID, long timestamp)
			{
			}
		};
		DefaultTimeManager timeManager = new DefaultTimeManager(new BaseConfiguration(), null);
		DefaultInstanceTimeManager instanceTimeManager = withoutTimeContexts(timeManager);
		DefaultInstanceStateUpdateManager manager = new DefaultInstanceStateUpdateManager(timeManager, instanceTimeManager,
				starting, null);
		manager.init();
		// Starts the update for a fresh random instance; the handler counts running down once it
		// is entered.
		manager.instanceStarted(null, UUID.randomUUID(), 1L);
		assertTrue(running.await(60, TimeUnit.SECONDS));

		// The flag is checked right after this returns, so the interrupt must have reached the
		// handler's catch block before then.
		manager.emergencyShutdown();

		assertTrue(interrupted.get(), "an emergency shutdown must interrupt the running handler");
	}
}
