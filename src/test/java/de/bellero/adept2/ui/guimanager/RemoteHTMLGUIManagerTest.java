/*
 * Checks how RemoteHTMLGUIManager.getGUIContext turns an activity's GUI context ID into a context,
 * using dynamic proxies in place of a running system. activity builds an ActivityInstance that
 * answers only getGUIContextID. manager builds a Registry that answers only the HTTP service
 * lookup, plus a configuration holding just a termination timeout. Every other call on either
 * proxy throws UnsupportedOperationException, so the test also fails if the manager asks them for
 * more. All cases run one after another on one manager, with the test thread passed as the
 * executor thread.
 */
package de.bellero.adept2.ui.guimanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.core.runtimemanager.gui.AbstractGUIManager;
import de.bellero.adept2.core.runtimemanager.gui.GUIContextUnavailableException;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.runtimeenvironment.GUIContext;
import de.bellero.adept2.ui.htmlgui.RemoteHTMLContext;
import de.bellero.adept2.ui.htmlgui.httpservice.BelleRoHTTPService;
import de.bellero.adept2.ui.nullgui.NullGUIContext;

import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.UUID;

import org.apache.commons.configuration2.BaseConfiguration;
import org.junit.jupiter.api.Test;

/**
 * The client's GUI manager picks the GUI context an activity asks for: an HTML page is registered at
 * the HTTP service under a reply URL of its own, a null context stands in for none, any other type
 * and a missing HTTP service are refused.
 */
class RemoteHTMLGUIManagerTest {

	/**
	 * Proxy that returns the given ID, which may be null, from getGUIContextID and throws on any
	 * other method.
	 */
	private static ActivityInstance activity(String guiContextID) {
		return (ActivityInstance) Proxy.newProxyInstance(ActivityInstance.class.getClassLoader(), new Class<?>[] { ActivityInstance.class },
				(p, m, a) -> {
					if (m.getName().equals("getGUIContextID"))
						return guiContextID;
					throw new UnsupportedOperationException(m.getName());
				});
	}

	private static RemoteHTMLGUIManager manager(BelleRoHTTPService httpService) {
		Registry registry = (Registry) Proxy.newProxyInstance(Registry.class.getClassLoader(), new Class<?>[] { Registry.class }, (p, m, a) -> {
			// a[1] is the second argument of getServiceOfType, and only a lookup passing
			// "HTTPService" there is answered.
			if (m.getName().equals("getServiceOfType") && "HTTPService".equals(a[1])) {
				// A null service stands for an unregistered HTTP service: the proxy throws
				// ServiceNotKnownException, which the last assertion expects as the cause of
				// GUIContextUnavailableException.
				if (httpService == null)
					throw new ServiceNotKnownException("HTTPService", "HTTPService");
				return httpService;
			}
			throw new UnsupportedOperationException(m.getName());
		});
		BaseConfiguration conf = new BaseConfiguration();
		// The timeout is set as a long value of 1000 and is the only property the manager gets.
		conf.setProperty(AbstractGUIManager.CONF_TERMINATION_TIMEOUT, 1000L);
		return new RemoteHTMLGUIManager(conf, registry);
	}

	@Test
	void contextIsChosenByTheActivitysType() throws Exception {
		BelleRoHTTPService httpService = new BelleRoHTTPService();
		// Base URL under which the HTML context's reply URL must lie.
		httpService.setURL(new URL("http://localhost/BelleRoHTTPService/"));
		RemoteHTMLGUIManager manager = manager(httpService);
		// Passed as the executor thread in every getGUIContext call below.
		Thread me = Thread.currentThread();

		GUIContext html = manager.getGUIContext(null, activity("HTMLContext"), null, "s-1", null, null, me);
		RemoteHTMLContext ctx = assertInstanceOf(RemoteHTMLContext.class, html);
		String url = ctx.getURL().toString();
		assertTrue(url.startsWith("http://localhost/BelleRoHTTPService/"), url);
		// UUID.fromString throws IllegalArgumentException, failing the test, unless the last path
		// segment of the reply URL is a UUID, so each page gets a URL of its own.
		UUID.fromString(url.substring(url.lastIndexOf('/') + 1));

		assertInstanceOf(NullGUIContext.class, manager.getGUIContext(null, activity("NullContext"), null, "s-2", null, null, me));
		// A null context ID is answered like "NullContext".
		assertInstanceOf(NullGUIContext.class, manager.getGUIContext(null, activity(null), null, "s-3", null, null, me));
		// Any other ID, here "SWTContext", is refused.
		assertThrows(GUIContextUnavailableException.class, () -> manager.getGUIContext(null, activity("SWTContext"), null, "s-4", null, null, me));

		GUIContextUnavailableException noService = assertThrows(GUIContextUnavailableException.class,
				() -> manager(null).getGUIContext(null, activity("HTMLContext"), null, "s-5", null, null, me));
		// The exact class is compared rather than instanceof, so the lookup failure must arrive
		// unwrapped as the cause.
		assertEquals(ServiceNotKnownException.class, noService.getCause().getClass());
	}
}
