/*
 * Creates three executors from the client service configuration and watches services for
 * availability. Calls go in this order: construct, init to create the executors, start to schedule
 * the services registered so far, then shutdown and awaitTermination. addServiceStateListener
 * schedules at once only after init. Each watched service runs as a fixed-delay task on the
 * availability executor, and its listeners are called only when the state changes. Access to the
 * map and the executors is synchronized on this object, and each WatchedService guards its
 * listeners and state with its own lock.
 */
package de.bellero.adept2.core.client;

import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.core.client.ClientService.ServiceStateListener;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.threading.ExecutorTools;
import de.bellero.adept2.util.threading.LoggingScheduledThreadPoolExecutor;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.configuration2.Configuration;

/**
 * The executors a client service shares with its users and the watch over the availability of services: each
 * service with a registered {@link ServiceStateListener} is pinged every <code>ServiceAvailabilityPollRate</code>
 * milliseconds, and its listeners are told when it becomes available or unavailable.
 * <p>
 * Configuration keys (of the client service): <code>ExecutorPoolSize</code>, <code>ScheduledExecutorPoolSize</code>,
 * <code>ServiceAvailabilityPoolSize</code>, <code>ServiceAvailabilityPollRate</code>.
 */
public class ClientServiceSharedServices
{
	protected final Logger logger;

	protected final ClientService clientService;

	protected final int executorPoolSize;

	protected final int scheduledExecutorPoolSize;

	protected final int availabilityPoolSize;

	protected final long availabilityPollRate;

	private ExecutorService executorService;

	private LoggingScheduledThreadPoolExecutor scheduledExecutorService;

	private LoggingScheduledThreadPoolExecutor availabilityExecutor;

	/**
	 * The watched services with their listeners and last known state, in the order of registration.
	 */
	private final Map<ADEPT2Service, WatchedService> watched = new LinkedHashMap<ADEPT2Service, WatchedService>();

	/**
	 * @param clientService
	 *            the client service using these services
	 * @param configuration
	 *            the configuration of the client service
	 */
	public ClientServiceSharedServices(ClientService clientService, Configuration configuration)
	{
		this.logger = LoggerTools.getLogger(ClientServiceSharedServices.class);
		this.clientService = clientService;
		// Defaults are 5 threads for each of the two general executors, 3 for availability checks,
		// and a poll delay of 20000 ms.
		this.executorPoolSize = configuration.getInt("ExecutorPoolSize", 5);
		this.scheduledExecutorPoolSize = configuration.getInt("ScheduledExecutorPoolSize", 5);
		this.availabilityPoolSize = configuration.getInt("ServiceAvailabilityPoolSize", 3);
		this.availabilityPollRate = configuration.getLong("ServiceAvailabilityPollRate", 20000L);
	}

	/**
	 * Creates the executors.
	 */
	public synchronized void init()
	{
		executorService = ExecutorTools.createExecutor(executorPoolSize, "ClientServiceExecutor", logger, false);
		scheduledExecutorService = ExecutorTools.createScheduledExecutor(scheduledExecutorPoolSize, "ClientServiceScheduledExecutor", logger, true);
		availabilityExecutor = ExecutorTools.createScheduledExecutor(availabilityPoolSize, "ServiceAvailabilityChecker", logger, true);
	}

	/**
	 * Starts watching the services registered so far.
	 */
	public synchronized void start()
	{
		for (WatchedService ws : watched.values())
		{
			// Schedules the services registered before init. schedule does nothing for a service
			// already scheduled by addServiceStateListener after init.
			ws.schedule();
		}
	}

	/**
	 * Stops the executors.
	 * 
	 * @param emergency
	 *            whether running tasks are interrupted
	 */
	public synchronized void shutdown(boolean emergency)
	{
		for (WatchedService ws : watched.values())
		{
			ws.cancel();
		}
		// All watches are cancelled and forgotten before the executors stop, so after a restart
		// the listeners must register again.
		watched.clear();

		// In an emergency shutdownNow interrupts running tasks. Otherwise shutdown refuses new
		// tasks and lets running ones finish.
		if (emergency)
		{
			shutdownNow(availabilityExecutor);
			shutdownNow(scheduledExecutorService);
			shutdownNow(executorService);
		}
		else
		{
			shutdown(availabilityExecutor);
			shutdown(scheduledExecutorService);
			shutdown(executorService);
		}
	}

	/**
	 * Both helpers accept null because the executors are null before init.
	 */
	private static void shutdown(ExecutorService executor)
	{
		if (executor != null)
		{
			executor.shutdown();
		}
	}

	private static void shutdownNow(ExecutorService executor)
	{
		if (executor != null)
		{
			executor.shutdownNow();
		}
	}

	/**
	 * Waits for the executors to terminate after {@link #shutdown(boolean)}.
	 */
	public void awaitTermination()
	{
		ExecutorService[] executors;
		synchronized (this)
		{
			// The fields are read under the lock, but waiting happens outside it, so a long wait
			// does not block the synchronized methods.
			executors = new ExecutorService[] { availabilityExecutor, scheduledExecutorService, executorService };
		}
		for (ExecutorService executor : executors)
		{
			if (executor != null)
			{
				ExecutorTools.awaitTermination(executor);
			}
		}
	}

	/**
	 * @return the executor service shared by the users of the client service
	 */
	public synchronized ExecutorService getExecutorService()
	{
		return executorService;
	}

	/**
	 * @return the scheduled executor service shared by the users of the client service
	 */
	public synchronized LoggingScheduledThreadPoolExecutor getScheduledExecutorService()
	{
		return scheduledExecutorService;
	}

	/**
	 * Registers a listener for the availability of a service.
	 * 
	 * @param service
	 *            the watched service
	 * @param listener
	 *            the listener
	 * @return <code>true</code> if the listener was added, <code>false</code> if it was already registered for
	 *         the service
	 */
	public synchronized boolean addServiceStateListener(ADEPT2Service service, ServiceStateListener listener)
	{
		WatchedService ws = watched.get(service);
		if (ws == null)
		{
			ws = new WatchedService(service);
			watched.put(service, ws);
			// Before init the executor is null, so the watch is only stored and start schedules it
			// later.
			if (availabilityExecutor != null)
			{
				ws.schedule();
			}
		}
		// Returns false for a listener already registered for this service. The watch stays in
		// place either way.
		return ws.addListener(listener);
	}

	/**
	 * Removes a listener for the availability of a service. The service is not watched any longer when its last
	 * listener is removed.
	 * 
	 * @param service
	 *            the watched service
	 * @param listener
	 *            the listener
	 */
	public synchronized void removeServiceStateListener(ADEPT2Service service, ServiceStateListener listener)
	{
		WatchedService ws = watched.get(service);
		// The watch ends only when its listener list becomes empty. Removing an unknown listener
		// from a service that still has listeners changes nothing.
		if (ws != null && ws.removeListener(listener))
		{
			ws.cancel();
			watched.remove(service);
		}
	}

	/**
	 * @return the service interface the service is known by: the first interface of its class (or superclasses)
	 *         extending {@link ADEPT2Service}.
	 */
	@SuppressWarnings("unchecked")
	protected static Class<? extends ADEPT2Service> getServiceInterface(ADEPT2Service service)
	{
		// Walks from the concrete class up through its superclasses and looks only at the
		// interfaces each class declares directly. The first interface assignable to ADEPT2Service
		// wins, and ADEPT2Service itself is the fallback.
		for (Class<?> cls = service.getClass(); cls != null; cls = cls.getSuperclass())
		{
			for (Class<?> iface : cls.getInterfaces())
			{
				if (ADEPT2Service.class.isAssignableFrom(iface))
				{
					return (Class<? extends ADEPT2Service>) iface;
				}
			}
		}
		return ADEPT2Service.class;
	}

	/**
	 * A watched service with its listeners and last known availability.
	 */
	private class WatchedService implements Runnable
	{
		private final ADEPT2Service service;

		private final Class<? extends ADEPT2Service> api;

		private final List<ServiceStateListener> listeners = new ArrayList<ServiceStateListener>(2);

		/**
		 * <code>null</code> while unknown.
		 */
		private Boolean available;

		/**
		 * Set by schedule and cleared by cancel, both called under the outer lock. A non-null
		 * value keeps schedule from scheduling the same service twice.
		 */
		private ScheduledFuture<?> future;

		WatchedService(ADEPT2Service service)
		{
			this.service = service;
			this.api = getServiceInterface(service);
		}

		synchronized boolean addListener(ServiceStateListener listener)
		{
			if (listeners.contains(listener))
			{
				return false;
			}
			return listeners.add(listener);
		}

		/**
		 * @return whether no listener is left
		 */
		synchronized boolean removeListener(ServiceStateListener listener)
		{
			listeners.remove(listener);
			return listeners.isEmpty();
		}

		void schedule()
		{
			if (future == null)
			{
				// The initial delay is 0, so the first ping runs at once. Each later run starts
				// availabilityPollRate ms after the previous one ends, 20000 ms by default.
				future = availabilityExecutor.scheduleWithFixedDelay(this, 0L, availabilityPollRate, TimeUnit.MILLISECONDS);
			}
		}

		void cancel()
		{
			if (future != null)
			{
				// false means a ping already running is not interrupted and may still notify the
				// listeners once.
				future.cancel(false);
				future = null;
			}
		}

		@Override
		public void run()
		{
			boolean nowAvailable;
			URI[] uris = null;
			try
			{
				// A RuntimeException from ping or getURIs counts as unavailable. uris then stays
				// null and is passed to the listeners as null.
				service.ping();
				uris = service.getURIs();
				nowAvailable = true;
			}
			catch (RuntimeException re)
			{
				if (logger.isLoggable(Level.FINE))
				{
					logger.log(Level.FINE, String.format("Service '%s' is not available.", api.getName()), re);
				}
				nowAvailable = false;
			}

			ServiceStateListener[] toNotify;
			synchronized (this)
			{
				// The first result always notifies because the state starts as null. After that,
				// only a change notifies. Example: results true, true, false notify on the first
				// and third runs.
				if (available != null && available.booleanValue() == nowAvailable)
				{
					return;
				}
				available = Boolean.valueOf(nowAvailable);
				// Listeners are copied under the lock and called outside it, so a listener can add
				// or remove listeners without blocking and without concurrent modification.
				toNotify = listeners.toArray(new ServiceStateListener[listeners.size()]);
			}

			long timeStamp = System.currentTimeMillis();
			for (ServiceStateListener listener : toNotify)
			{
				try
				{
					if (nowAvailable)
					{
						listener.isAvailable(api, uris, service, timeStamp);
					}
					else
					{
						listener.isUnavailable(api, uris, service, timeStamp);
					}
				}
				catch (RuntimeException re)
				{
					// A failing listener is logged and the others are still notified.
					logger.log(Level.WARNING, "A service state listener failed.", re);
				}
			}
		}
	}
}
