// Stand-in for the FILERO document-management data source, which is not available: works on a local folder.
package de.bellero.filero.datasource.ws;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Is told before and after each operation of a FILERO connection. Registered in the data source
 * configuration under <code>de.bellero.filero.datasource.ws.webServiceCallListener</code>.
 */
public interface WebServiceCallListener
{
	void beforeCall(CallDetails callDetails);

	void afterCall(CallDetails callDetails);

	/**
	 * One call: operation, endpoint, user, application context, arguments, duration and failure.
	 */
	public static class CallDetails
	{
		private final WebServiceOperation operation;
		private final String endpoint;
		private final String userName;
		private final Map<String, String> appContext;
		private final String arguments;
		private final long startNanos = System.nanoTime();
		private long durationNanos = -1L;
		private Throwable failure;

		public CallDetails(WebServiceOperation operation, String endpoint, String userName, Map<String, String> appContext, String arguments)
		{
			this.operation = operation;
			this.endpoint = endpoint;
			this.userName = userName;
			this.appContext = Collections.unmodifiableMap(new LinkedHashMap<>(appContext));
			this.arguments = arguments;
		}

		/** Marks the call as finished, with the failure or <code>null</code>. */
		public void finished(Throwable failure)
		{
			this.durationNanos = System.nanoTime() - startNanos;
			this.failure = failure;
		}

		public WebServiceOperation getOperation()
		{
			return operation;
		}

		public String getEndpoint()
		{
			return endpoint;
		}

		public String getUserName()
		{
			return userName;
		}

		public Map<String, String> getAppContext()
		{
			return appContext;
		}

		public String getArguments()
		{
			return arguments;
		}

		/** @return The duration in nanoseconds, -1 before the call has finished. */
		public long getDurationNanos()
		{
			return durationNanos;
		}

		/** @return The failure of the call, or <code>null</code>. */
		public Throwable getFailure()
		{
			return failure;
		}
	}
}
