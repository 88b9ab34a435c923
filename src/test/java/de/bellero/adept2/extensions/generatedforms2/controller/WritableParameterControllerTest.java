/*
 * Runs WritableParameterController against a realm whose own thread is a single executor thread,
 * while the test calls from JUnit's thread, where isCurrent is false. Work posted with asyncExec
 * runs only after a 100 ms pause, so anything the controller queues into the realm would not yet
 * have run when the test looks at the result.
 */
package de.bellero.adept2.extensions.generatedforms2.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import org.eclipse.core.databinding.observable.Realm;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The controller is built and restored on a thread other than the realm's own thread, as the form
 * environment does with the display realm.
 */
class WritableParameterControllerTest {

	/** A realm whose own thread runs queued work a moment later. */
	private static final class QueueRealm extends Realm {
		private final ExecutorService executor = Executors.newSingleThreadExecutor();
		/**
		 * Volatile because the executor thread writes it and the test thread reads it in
		 * isCurrent.
		 */
		private volatile Thread thread;

		@Override
		public boolean isCurrent() {
			return Thread.currentThread() == thread;
		}

		@Override
		public void asyncExec(Runnable runnable) {
			executor.execute(() -> {
				// The thread is known only once the first task starts, so before any asyncExec
				// isCurrent is false on every thread.
				thread = Thread.currentThread();
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					// Restores the interrupt flag, which shutdownNow sets on the worker, and then
					// still runs the task.
					Thread.currentThread().interrupt();
				}
				runnable.run();
			});
		}
	}

	private final QueueRealm realm = new QueueRealm();

	@AfterEach
	void stopRealm() {
		// Each test gets a new instance and so a new realm; shutting down its executor stops the
		// thread it leaves behind.
		realm.executor.shutdownNow();
	}

	@Test
	void controllerBuiltOutsideTheRealmIsReadyAtOnce() {
		WritableParameterController controller = new WritableParameterController(null, null, Logger.getLogger("test"), realm);
		// The answer is read straight after construction, well inside the 100 ms delay, so nothing
		// queued to the realm has run by then.
		assertFalse(controller.isConsistent());
	}

	@Test
	void storedValuesAreRestoredOutsideTheRealm() throws Exception {
		WritableParameterController controller = new WritableParameterController(null, null, Logger.getLogger("test"), realm);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		controller.storeCurrentValues(out);
		// With both leading constructor arguments null, storing and then reading back the values
		// gives an empty map.
		assertEquals(Map.of(), controller.retrieveCurrentValues(out.toByteArray(), realm));
	}
}
