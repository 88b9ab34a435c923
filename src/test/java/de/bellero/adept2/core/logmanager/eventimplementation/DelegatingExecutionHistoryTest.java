/*
 * Starts a DefaultEventLogManager whose configuration names "Archive" as secondary execution
 * history. It then checks that the DelegatingExecutionHistory it builds lists the archive stub
 * among its secondary write accesses. The registry proxy serves the security manager, an instance
 * name and generic stubs for typed service lookups. It hands out the archive only for a plugin
 * request whose declared name is the simple name of the requested interface and whose configured
 * name is "Archive"; any other plugin request throws ServiceNotKnownException.
 */
package de.bellero.adept2.core.logmanager.eventimplementation;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.base.security.SecurityManager;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.logmanager.defaultimplementation.DefaultLogManager;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistoryWriteAccess;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.Arrays;

import org.apache.commons.configuration2.BaseConfiguration;
import org.junit.jupiter.api.Test;

/**
 * The secondary execution histories that the delegating execution history writes to.
 */
class DelegatingExecutionHistoryTest
{
	/**
	 * A proxy whose methods answer with further proxies for interface results and with null otherwise.
	 */
	static Object stub(Class<?> type)
	{
		// hashCode and equals work by identity, so stubs can live in hash-based collections and
		// contains can find the archive. Any method returning an interface gets a fresh stub; all
		// other methods return null.
		return Proxy.newProxyInstance(DelegatingExecutionHistoryTest.class.getClassLoader(), new Class<?>[] { type },
			(p, m, a) -> m.getName().equals("hashCode") ? System.identityHashCode(p)
				: m.getName().equals("equals") ? p == a[0]
				: m.getReturnType().isInterface() ? stub(m.getReturnType()) : null);
	}

	@Test
	void aConfiguredSecondaryHistoryReceivesTheWrites() throws Exception
	{
		ExecutionHistoryWriteAccess archive = (ExecutionHistoryWriteAccess) stub(ExecutionHistoryWriteAccess.class);
		SessionFactory sessions = (SessionFactory) stub(SessionFactory.class);
		// Any method returning SessionFactory yields the shared sessions stub; everything else
		// returns null.
		SecurityManager security = (SecurityManager) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { SecurityManager.class },
			(p, m, a) -> m.getReturnType() == SessionFactory.class ? sessions : null);
		// Plugin types are declared under the simple name of their interface.
		Registry registry = (Registry) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Registry.class },
			(p, m, a) -> switch (m.getName())
			{
				case "getSecurityManager" -> security;
				case "getInstanceName" -> "test";
				// a[2] is the requested type, and a generic stub of it is returned.
				case "getServiceOfType" -> stub((Class<?>) a[2]);
				case "getConfiguredPlugin" -> {
					// a[2] is the declared plugin name, a[3] the requested interface and a[4] the
					// configured name. For example, ExecutionHistoryWriteAccess with declared name
					// "ExecutionHistoryWriteAccess" and configured name "Archive" yields the
					// archive; any other combination is unknown.
					if (!((Class<?>) a[3]).getSimpleName().equals(a[2]) || !"Archive".equals(a[4]))
					{
						throw new ServiceNotKnownException((String) a[2], (String) a[4]);
					}
					yield archive;
				}
				default -> null;
			});
		BaseConfiguration conf = new BaseConfiguration();
		// The management bean is switched off for this manager.
		conf.addProperty(DefaultLogManager.CONF_ENABLE_MX_BEAN, false);
		// A default maximum of 100 execution log entries is supplied.
		conf.addProperty(DefaultLogManager.CONF_EXEC_LOG_MAX_ENTRIES_DEFAULT, 100);
		// This value is what the manager passes on as the configured plugin name, resolved to the
		// archive above.
		conf.addProperty("SecondaryExecutionHistory", "Archive");
		DefaultEventLogManager logManager = new DefaultEventLogManager(conf, registry);
		logManager.init(new URI[] { URI.create("log://test/logmanager") }, null);

		// The cast fails with ClassCastException unless the manager built a delegating history.
		DelegatingExecutionHistory history = (DelegatingExecutionHistory) logManager.getExecutionHistory();

		// contains uses the stub's identity-based equals, so only the archive instance itself
		// matches.
		assertTrue(Arrays.asList(history.getSecondaryExecutionHistoryWriteAccess()).contains(archive));
	}
}
