package de.bellero.adept2.base.cluster;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.globalregistry.GlobalRegistry;
import de.bellero.adept2.base.globalregistry.GlobalRegistryProvider;
import de.bellero.adept2.base.service.AbstractADEPT2Service;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.threading.ExecutorTools;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;

/**
 * The default implementation of the registry provider that uses the configured global registry URIs and asks those for
 * the most recent registry URIs.
 * 
 *
 */
@ConfigurationDescription(properties = {
		@Property(name = RegistryProviderConf.CONF_GLOBAL_REGISTRY_URIS, type = Property.Type.STRING, isRequired = true,
				description = "A list of URIs that refer to global registries running on the available cluster nodes. At most one of the URIs will be valid at a time."),
		@Property(name = RegistryProviderConf.CONF_TIMEOUT, type = Property.Type.LONG, defaultValue = "120000",
				description = "The time (in milliseconds) to wait for the service requests.")
})
public class RegistryProviderConf extends AbstractADEPT2Service implements GlobalRegistryProvider {

	/**
	 * A list of URIs that refer to cluster synchronising global registries.
	 */
	public static final String CONF_GLOBAL_REGISTRY_URIS = "GlobalRegistryUris";

	/**
	 * The time (in milliseconds) to wait for the service requests.
	 */
	public static final String CONF_TIMEOUT = "Timeout";

	/**
	 * The global registry URIs obtained from this provider's configuration.
	 */
	protected final List<URI> globRegUris;

	/**
	 * The thread pool to use for global-registry-request service calls.
	 */
	protected final ExecutorService requests;

	/**
	 * The executor to use for global-registry-request service calls while the registry is not yet active.
	 */
	protected final ExecutorService earlyRequests;

	/**
	 * The time (in milliseconds) to wait for the requests.
	 */
	protected final long timeout;

	/**
	 * A global registry request task encapsulating the service call to a global registry.
	 */
	static class GlobalRegistryRequest implements Callable<URI[]> {

		/**
		 * The session used for the requests.
		 */
		protected final SessionToken session;

		/**
		 * The global registry URI that this request targets on.
		 */
		protected final URI globRegUri;

		/**
		 * The registry to call services on.
		 */
		protected final Registry registry;

		/**
		 * Creates a new request task.
		 * 
		 * @param session The session for the service request.
		 * @param globRegUri The global registry URI that this request targets on.
		 * @param registry The registry to call services on.
		 */
		protected GlobalRegistryRequest(SessionToken session, URI globRegUri, Registry registry) {
			this.session = session;
			this.globRegUri = globRegUri;
			this.registry = registry;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.util.concurrent.Callable#call()
		 */
		@Override
		public URI[] call() throws Exception {
			// Each request looks up the global registry at its own single URI only.
			GlobalRegistry ret = this.registry.getService(this.session, new URI[] {this.globRegUri},
					GlobalRegistry.class);
			return ret.getURIs();
		}
	}

	/**
	 * @see de.bellero.adept2.base.service.AbstractADEPT2Service#AbstractADEPT2Service(org.apache.commons.configuration2.Configuration,
	 *      de.bellero.adept2.base.service.Registry, java.lang.Class)
	 */
	public RegistryProviderConf(Configuration conf, Registry registry) throws AbortServiceException {
		super(conf, registry, GlobalRegistryProvider.class);

		// An empty list aborts construction.
		List<String> confUris = ConfigurationTools.getList(conf, CONF_GLOBAL_REGISTRY_URIS);
		if (confUris.isEmpty()) {
			String msg = "The global registry provider needs a list of global registry URIs in its configuration.";
			throw new ConfigurationException(msg);
		}
		this.globRegUris = new ArrayList<>(confUris.size());
		try {
			for (String confUri : confUris) {
				// A single invalid URI aborts construction for the whole list.
				this.globRegUris.add(new URI(confUri));
			}
		}
		catch (URISyntaxException urise) {
			String msg = "The configured list of global registry URIs contains invalid URIs: %s";
			msg = String.format(msg, confUris);
			throw new AbortServiceException(msg, urise);
		}

		this.timeout = conf.getLong(CONF_TIMEOUT);

		// One thread for each global registry URI plus one additional thread.
		this.requests = ExecutorTools.createExecutor(this.globRegUris.size() + 1, "GlobRegRequester", this.logger, true);
		this.earlyRequests = ExecutorTools.createCurrentExecutor();
	}

	/**
	 * @see de.bellero.adept2.base.service.AbstractADEPT2Service#shutdown(boolean)
	 */
	@Override
	public void shutdown(boolean emergency) {
		// A normal shutdown lets submitted requests finish, while an emergency shutdown interrupts
		// them.
		if (!emergency) {
			this.requests.shutdown();
			this.earlyRequests.shutdown();
		}
		else {
			this.requests.shutdownNow();
			this.earlyRequests.shutdownNow();
		}
		super.shutdown(emergency);
		// Waits for both executors only after the service itself has been shut down.
		ExecutorTools.awaitTermination(this.requests);
		ExecutorTools.awaitTermination(this.earlyRequests);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * de.bellero.adept2.base.globalregistry.GlobalRegistryProvider#getGlobalRegistry(de.bellero.adept2.base.sessionmanagement
	 * .SessionToken)
	 */
	@Override
	public URI[] getGlobalRegistry(SessionToken session) throws ServiceNotKnownException {
		// Request the global registry URIs
		List<Future<URI[]>> results = new ArrayList<>(this.globRegUris.size());
		// Requests go to earlyRequests instead of the pool as long as the registry is not active
		// yet.
		ExecutorService executor = this.registry.registryActive() ? this.requests : this.earlyRequests;
		for (URI globRegUri : this.globRegUris) {
			Callable<URI[]> request = new GlobalRegistryRequest(session, globRegUri, this.registry);
			results.add(executor.submit(request));
		}

		URI[] ret = null;
		long rem = this.timeout; // Remaining amount of milliseconds to wait for results.
		Throwable last = null; // Last failure cause.

		for (int i = 0; results.size() > i; i++) {
			Future<URI[]> result = results.get(i);
			long start = System.currentTimeMillis();
			try {
				// The first successful answer wins. All later futures are cancelled with
				// interruption and are not waited for.
				if (ret != null) {
					// The global registry has been obtained previously: Cancel all remaining results
					result.cancel(true);
					continue;
				}
				// When rem is 0, get only succeeds if the request has already finished, and throws
				// TimeoutException otherwise.
				ret = result.get(rem, TimeUnit.MILLISECONDS);
			}
			catch (Exception e) {
				// Unwraps failures of the request itself. Timeouts and interruptions are kept as
				// they are.
				if (e instanceof ExecutionException) {
					last = e.getCause();
				}
				else {
					last = e;
				}
				// Exception in getting the global registry; log only at level INFO since other sources
				// may still provide a valid global registry result.
				if (this.logger.isLoggable(Level.INFO)) {
					String msg = "Could not retrieve global registry for configured URI '%s'. ";
					msg = String.format(msg, this.globRegUris.get(i));
					// Only the last URI says that the exception will be forwarded.
					if (results.size() - 1 > i) {
						msg += "Trying next configured URI.";
					}
					else {
						msg += "No global registry retrieved, forwarding exception.";
					}
					this.logger.log(Level.INFO, msg, last);
				}
			}
			// rem is the timeout minus the time spent on this one result, not a shared budget.
			// With 120000 and a first get taking 30000, the second may wait up to 90000. If that
			// one took 10000, the third may wait up to 110000.
			rem = Math.max(0, this.timeout + start - System.currentTimeMillis());
		}

		// last holds the cause from the most recent failing URI, or null if no URI was tried.
		if (ret == null) {
			// No response received.
			throw new ServiceNotKnownException("GlobalRegistry", last);
		}

		return ret;
	}
}
