/*
 * Builds a web service communication service on a registry assembled from dynamic proxies, starts
 * it, and checks that a remote object URI the service creates passes the service's own URI check.
 * Each collaborator proxy answers only the calls it matches by method name or return type, and
 * null for all others. The registry hands out the security manager, which hands out the session
 * factory, which hands out the session; the servlet services are handed out the same way. The
 * service is initialised with one URI before it is started, and it is started before remote object
 * IDs are requested.
 */
package de.bellero.adept2.base.communication.communicationservices;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

import de.bellero.adept2.base.communication.ADEPT2ServiceExport;
import de.bellero.adept2.base.security.SecurityManager;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.servlet.ServingServletService;
import de.bellero.adept2.base.servletcontainer.ServletService;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.URL;

import org.apache.commons.configuration2.BaseConfiguration;
import org.junit.jupiter.api.Test;

/**
 * The URIs of the remote objects of a web service communication service.
 */
class AbstractWebServiceCommunicationServiceTest
{
	/**
	 * Every interface call on the result goes to the handler. If the handler answers null to a
	 * method with a primitive return type, the proxy throws a NullPointerException, so a stubbed
	 * interface may only receive such calls if its handler answers them with a value.
	 */
	static <T> T proxy(Class<T> type, InvocationHandler handler)
	{
		return type.cast(Proxy.newProxyInstance(AbstractWebServiceCommunicationServiceTest.class.getClassLoader(),
			new Class<?>[] { type }, handler));
	}

	@Test
	void aRemoteObjectUriOfTheServiceItselfPassesItsCheck() throws Exception
	{
		URL baseUrl = new URL("http://localhost:8080/");
		SessionToken session = proxy(SessionToken.class, (p, m, a) -> null);
		SessionFactory sessions = proxy(SessionFactory.class, (p, m, a) -> m.getReturnType() == SessionToken.class ? session : null);
		SecurityManager security = proxy(SecurityManager.class, (p, m, a) -> m.getReturnType() == SessionFactory.class ? sessions : null);
		ServletService servlets = proxy(ServletService.class, (p, m, a) -> m.getName().equals("getBaseURL") ? baseUrl : null);
		ServingServletService javadoc = proxy(ServingServletService.class,
			(p, m, a) -> m.getName().equals("getServletBaseUrl") ? baseUrl : null);
		// getHierarchicalInstanceName joins its first two arguments, so ("a", "b") gives "/a/b".
		// getServiceOfType returns the servlet service when its second argument is
		// "ServletService" and the javadoc serving service for any other type name.
		Registry registry = proxy(Registry.class, (p, m, a) -> switch(m.getName())
		{
			case "getSecurityManager" -> security;
			case "getInstanceName" -> "/CommunicationService/Rest";
			case "getSimpleInstanceName" -> "Rest";
			case "getHierarchicalInstanceName" -> "/" + a[0] + "/" + a[1];
			case "getServiceOfType" -> "ServletService".equals(a[1]) ? servlets : javadoc;
			default -> null;
		});
		BaseConfiguration conf = new BaseConfiguration();
		conf.addProperty(AbstractWebServiceCommunicationService.CONF_WEB_APP_NAME_PREFIX, "BelleRoREST");
		conf.addProperty(AbstractWebServiceCommunicationService.CONF_WS_DIRECTORY_NAME, "de/bellero/ilm/ws/rest/");
		AbstractWebServiceCommunicationService service = new AbstractWebServiceCommunicationService(conf, registry)
		{
			@Override
			protected ADEPT2ServiceExport createServiceExport(ServletService servletService, URL javadocBaseUrl, String wsClassPrefix)
			{
				return null;
			}
		};
		service.init(new URI[] { URI.create("Rest://localhost/CommunicationService/Rest") }, null);
		service.start();

		// The IDs are created for the Worklist object of the WorklistManager service, and only the
		// first URI is used. The check below receives that URI unchanged.
		URI uri = service.createRemoteObjectIds("WorklistManager", "Worklist").getFirst();

		assertDoesNotThrow(() -> service.checkServiceURI(uri));
	}
}
