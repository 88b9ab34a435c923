/*
 * Drives SWTDataBindingFormEnvironment in its enquired state through a subclass that needs neither
 * a running activity nor a display. The test checks that the interaction list offers signal 7168,
 * that sending it stores the signal and the reason returned by the failure dialogue, and that
 * signal 28 is refused.
 */
package de.bellero.adept2.extensions.generatedforms2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.extensions.generatedforms2.InteractiveForm.UserInteraction;

import java.lang.reflect.Proxy;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

/**
 * An enquired form offers Fail; choosing it and giving a reason fails the form.
 */
class SWTDataBindingFormEnvironmentTest {

	/** Answers the failure dialogue with a reason instead of showing it. */
	private static final class EnquiredEnvironment extends SWTDataBindingFormEnvironment {
		EnquiredEnvironment() {
			// The activity instance is a dynamic proxy that answers every method with null, so the
			// environment can be built with no process behind it.
			super((ActivityInstance) Proxy.newProxyInstance(ActivityInstance.class.getClassLoader(),
					new Class<?>[] { ActivityInstance.class }, (p, m, a) -> null));
			// The logger and the enquired flag are set straight on the inherited fields; enquired
			// has to be true for the path under test.
			logger = Logger.getLogger("test");
			enquired = true;
		}

		@Override
		protected String showFailureDialogue(String title, String message, String initialValue) {
			return "customer withdrew";
		}
	}

	@Test
	void enquiredFormCanFailWithTheOfferedInteraction() {
		EnquiredEnvironment environment = new EnquiredEnvironment();
		boolean failOffered = false;
		for (UserInteraction interaction : environment.getUserInteractions())
			failOffered |= interaction.signal == 7168;
		assertTrue(failOffered);

		// signal returns true when the signal is taken and records it in the signal field.
		assertTrue(environment.signal(7168));
		assertEquals(7168, environment.signal);
		assertEquals("customer withdrew", environment.failureMessage);
		// closing and resetting stay refused while enquired
		assertFalse(environment.signal(28));
	}
}
