/*
 * Checks what happens when terminate is called on a reconnect while it is recreating the client
 * worklist. The running thread must see an interrupt during that call, and the interrupt must be
 * cleared once isAvailable returns. The provider is allocated without running a constructor, and
 * the worklist manager and update manager are proxies. The update manager's createClientWorklist
 * calls terminate, records the interrupt flag and then returns a fresh worklist.
 */
package de.bellero.adept2.ui.worklistview.provider.tableWidgetProvider;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.base.sessionmanagement.RichAgent;
import de.bellero.adept2.core.worklistmanager.WorklistManager;
import de.bellero.adept2.core.worklistmanager.WorklistUpdateManager;
import de.bellero.adept2.model.worklistmodel.ClientWorklist;
import de.bellero.adept2.model.worklistmodel.WorklistUpdateConfiguration;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Locale;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * A reconnect that terminate() stops part way leaves the thread that ran it not interrupted.
 */
class WLMReconnectTest
{
	/**
	 * The provider and the reconnect share this agent, so both refer to the same qualified agent.
	 */
	static final RichAgent AGENT = new RichAgent(1, "jdoe", 2, "clerk", null, null, null, Locale.ENGLISH, null);

	/** A provider showing the agent's worklist, made without the services its constructor needs. */
	static class ShownWorklist extends WorklistTableWidgetProvider
	{
		ClientWorklist shown;

		@Override
		public ClientWorklist getWorklist()
		{
			return shown;
		}

		@Override
		public RichAgent getCurrentAgent()
		{
			return AGENT;
		}

		@Override
		protected WorklistUpdateConfiguration getUpdateConfiguration()
		{
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	static <T> T proxy(Class<T> type, InvocationHandler handler)
	{
		return (T) Proxy.newProxyInstance(WLMReconnectTest.class.getClassLoader(), new Class<?>[] { type }, handler);
	}

	static ClientWorklist worklist()
	{
		UUID id = UUID.randomUUID();
		// Each worklist gets its own random ID. Methods returning long answer 0 so that unboxing
		// does not fail on null, and every other method returns null.
		return proxy(ClientWorklist.class, (p, m, a) -> m.getName().equals("getID") ? id : m.getReturnType() == long.class ? 0L : null);
	}

	@Test
	void aReconnectTerminatedWhileRunningLeavesItsThreadNotInterrupted() throws Exception
	{
		Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		unsafeField.setAccessible(true);
		Object unsafe = unsafeField.get(null);
		// allocateInstance creates the provider without running any constructor and leaves every
		// field at its default, so the overrides above have to supply the worklist, the agent and
		// the configuration.
		ShownWorklist provider = (ShownWorklist) unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, ShownWorklist.class);
		provider.shown = worklist();

		WLMReconnect[] reconnect = new WLMReconnect[1];
		// These one-element arrays let the lambdas store values that the test reads afterwards.
		boolean[] terminatedWhileRunning = new boolean[1];
		// the server no longer knows the client worklist; the view is closed while it is created anew
		WorklistUpdateManager wum = proxy(WorklistUpdateManager.class, (p, m, a) -> {
			if (m.getName().equals("createClientWorklist"))
			{
				reconnect[0].terminate();
				terminatedWhileRunning[0] = Thread.currentThread().isInterrupted();
				return worklist();
			}
			// Boolean methods answer false and all other methods return null, so
			// createClientWorklist is the only call here that does any work.
			return m.getReturnType() == boolean.class ? false : null;
		});
		WorklistManager wlm = proxy(WorklistManager.class, (p, m, a) -> m.getName().equals("getWorklistUpdateManager") ? wum : null);
		reconnect[0] = new WLMReconnect(wlm, provider, null, AGENT.getQualifiedAgent());

		reconnect[0].isAvailable(WorklistManager.class, null, wlm, 0L);

		assertTrue(terminatedWhileRunning[0]);
		// Thread.interrupted reads the flag and also clears it, so the flag is left cleared for
		// the tests that run after this one.
		assertFalse(Thread.interrupted());
	}
}
