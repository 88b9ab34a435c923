/*
 * Runs GenericJaxWsExecutionEnvironment through the shared XPath test runner, with service lookup,
 * SOAP headers and port creation overridden, so an operation is invoked on QuotePortStub instead
 * of a remote service. call requires the activity to be closed and returns the data context for
 * the test to read. The last test lets the real getServiceInstance build HostCheckRecordingService
 * for an https URL with AllowUntrusted set. It then checks that the relaxed host name check was
 * seen only on the fetching thread and was gone after the run.
 */
package de.bellero.adept2.extensions.wssupport.environments;

import static de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecksTest.conf;
import static de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecksTest.param;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.extensions.xpathsupport.environments.GenericXPathExecutionEnvironmentTest;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;
import de.bellero.adept2.model.runtimeenvironment.SettableDataContext;
import de.bellero.adept2.util.types.Pair;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.namespace.QName;
import javax.xml.ws.Binding;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.EndpointReference;
import javax.xml.ws.Service;
import javax.xml.ws.WebServiceClient;

import org.junit.jupiter.api.Test;

/**
 * A web service call through the generic SOAP activity, with the stub's port standing in for the remote service: the
 * result of an operation is written to the "result" output and the activity is closed.
 */
class GenericJaxWsExecutionEnvironmentTest
{
	/**
	 * An empty class carrying the WebServiceClient annotation; getServiceClass returns it whatever
	 * class name is configured.
	 */
	@WebServiceClient(name = "QuoteService", targetNamespace = "urn:quotes")
	public static class QuoteService
	{
	}

	public interface QuotePort
	{
		/**
		 * Called for the operation name countQuotes; its long result is what the result output
		 * receives.
		 */
		long countQuotes();

		/**
		 * Returns nothing, for the case of an operation without any output to write.
		 */
		void ping();
	}

	public static class QuotePortStub implements QuotePort, BindingProvider
	{
		/**
		 * Request and response context share one map, since the stub is called directly and never
		 * sends anything.
		 */
		private final Map<String, Object> context = new HashMap<>();

		@Override
		public long countQuotes()
		{
			return 42;
		}

		@Override
		public void ping()
		{
		}

		@Override
		public Map<String, Object> getRequestContext()
		{
			return context;
		}

		@Override
		public Map<String, Object> getResponseContext()
		{
			return context;
		}

		@Override
		public Binding getBinding()
		{
			// The stub has no binding or endpoint reference, so these return null.
			return null;
		}

		@Override
		public EndpointReference getEndpointReference()
		{
			return null;
		}

		@Override
		public <T extends EndpointReference> T getEndpointReference(Class<T> clazz)
		{
			return null;
		}
	}

	/**
	 * A service whose construction, where the WSDL would be fetched, records which host names the default host name
	 * check accepts in this and in another thread, and then stops.
	 */
	public static class HostCheckRecordingService extends Service
	{
		/**
		 * Static and volatile so that values written during construction, one of them from a
		 * second thread, are visible to the test thread after the run.
		 */
		static volatile boolean fetchingThreadAcceptsAnyHost;
		static volatile boolean otherThreadAcceptsAnyHost;

		public HostCheckRecordingService(URL wsdlDocumentLocation, QName serviceName)
		{
			super(record(wsdlDocumentLocation), serviceName);
		}

		private static URL record(URL wsdlDocumentLocation)
		{
			// A true result for this name, with no SSL session at hand, means the current default
			// verifier accepts the host without checking it.
			fetchingThreadAcceptsAnyHost = HttpsURLConnection.getDefaultHostnameVerifier().verify("other.example", null);
			// The same check on a new thread shows whether the relaxation reaches threads other
			// than the one fetching the WSDL.
			Thread other = new Thread(
					() -> otherThreadAcceptsAnyHost = HttpsURLConnection.getDefaultHostnameVerifier().verify("other.example", null));
			other.start();
			try
			{
				// join waits for the other thread's write, so the value is recorded before the
				// exception ends construction.
				other.join();
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
			// Thrown inside the argument to super, so the Service constructor is never entered;
			// the test expects getServiceInstance to report this as
			// ApplicationEnvironmentException.
			throw new IllegalStateException("recorded");
		}
	}

	static SettableDataContext call(String operation, List<ProcessModelParameter> out)
	{
		AtomicBoolean closed = new AtomicBoolean();
		SettableDataContext dc = GenericXPathExecutionEnvironmentTest.run(ai -> new GenericJaxWsExecutionEnvironment(ai)
		{
			@Override
			protected Class<?> getServiceClass(String className, ClassLoader loader)
			{
				return QuoteService.class;
			}

			@Override
			protected Service getServiceInstance(Class<?> serviceClass, QName name)
			{
				// A null service does no harm here, because setupSoapHeaders and getPort below
				// ignore it.
				return null;
			}

			@Override
			protected void setupSoapHeaders(Service service, String userName, String password)
			{
			}

			@Override
			protected Pair<BindingProvider, Class<?>> getPort(String name, Object service)
			{
				return new Pair<>(new QuotePortStub(), QuotePort.class);
			}
		}, "de.bellero.ws.Quotes", operation, conf("ServiceClassName", QuoteService.class.getName(), "OperationName", operation,
				"WebServiceURL", "http://localhost:8089/quotes", "PortName", "QuotePort"), Map.of(), out, closed);
		assertTrue(closed.get());
		return dc;
	}

	@Test
	void theResultOfAnOperationReturningALongIsWritten() throws Exception
	{
		// The long 42 from countQuotes must arrive in the INTEGER output result, which is
		// configured with position 1.
		SettableDataContext dc = call("countQuotes", List.of(param("result", AdeptDataType.INTEGER, conf("position", "1"))));
		assertEquals(42, dc.storedIntegerParameterValue("result"));
	}

	@Test
	void anOperationWithoutResultCompletes()
	{
		// No outputs at all; call still requires the activity to be closed.
		call("ping", List.of());
	}

	@Test
	void fetchingTheWsdlOfAnUntrustedServiceKeepsTheHostNameCheckOfOtherThreads()
	{
		AtomicBoolean closed = new AtomicBoolean();
		GenericXPathExecutionEnvironmentTest.run(ai -> new GenericJaxWsExecutionEnvironment(ai)
		{
			@Override
			protected Class<?> getServiceClass(String className, ClassLoader loader)
			{
				return QuoteService.class;
			}

			@Override
			protected Service getServiceInstance(Class<?> serviceClass, QName name)
			{
				// super.getServiceInstance is given HostCheckRecordingService in place of
				// QuoteService, so the real instantiation runs, records both checks and fails;
				// that failure must arrive as ApplicationEnvironmentException, and the run then
				// goes on with a null service.
				assertThrows(ApplicationEnvironmentException.class, () -> super.getServiceInstance(HostCheckRecordingService.class, name));
				return null;
			}

			@Override
			protected void setupSoapHeaders(Service service, String userName, String password)
			{
			}

			@Override
			protected Pair<BindingProvider, Class<?>> getPort(String name, Object service)
			{
				return new Pair<>(new QuotePortStub(), QuotePort.class);
			}
		}, "de.bellero.ws.Quotes", "ping", conf("ServiceClassName", QuoteService.class.getName(), "OperationName", "ping",
				"WebServiceURL", "https://localhost:8443/quotes", "PortName", "QuotePort", "AllowUntrusted", "true"), Map.of(),
				List.of(), closed);
		assertTrue(closed.get());
		// The fetching thread saw any host accepted, the other thread did not, and after the run
		// the default verifier rejects the name again, so the relaxation stayed on that thread and
		// within that call.
		assertTrue(HostCheckRecordingService.fetchingThreadAcceptsAnyHost);
		assertFalse(HostCheckRecordingService.otherThreadAcceptsAnyHost);
		assertFalse(HttpsURLConnection.getDefaultHostnameVerifier().verify("other.example", null));
	}
}
