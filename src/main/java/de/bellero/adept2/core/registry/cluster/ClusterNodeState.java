package de.bellero.adept2.core.registry.cluster;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.registry.LocalServiceRegistry;
import de.bellero.adept2.model.cluster.ClusterNodeInformation;
import de.bellero.adept2.model.cluster.Status;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.StackTraceTools;
import de.bellero.adept2.util.types.Triple;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * State of one cluster node shared between the node control thread and callers. All conditions
 * come from controlLock, so any method that signals or awaits them needs controlLock held by the
 * caller.
 */
public class ClusterNodeState
{
	final Logger logger;
	
	protected final String					name;
	protected String						clusterName;

	protected volatile boolean				isServer;
	protected volatile boolean				shutdown;
	protected volatile boolean				restartRequested;
	protected volatile boolean				restarting;
	protected volatile Status				status;
	protected volatile long					lastStatusUpdate;
	protected volatile long					runningSince;
	protected AbortServiceException			aseBlocker;
	protected Error							errBlocker;

	protected final Thread					nodeControl;
	protected final Lock					controlLock;
	protected final Condition				controlSignal;
	protected final Condition				statusChange;
	/**
	 * Threads waiting for the next status change. Threads enter here before they await and leave
	 * in awaitStatusChange.
	 */
	protected volatile Set<Thread>			nextStatusChangeWaiters;
	/**
	 * Threads woken by the status change being published. Null when no change is waiting for its
	 * readers.
	 */
	protected volatile Set<Thread>			currentStatusChangeWaiters;
	protected final Condition				statusChangeWaitersLeft;

	ClusterNodeState(Lock controlLock, Thread nodeControl, Logger logger)
	{
		this.logger = ArgChecks.notNull(logger, "logger");
		
		this.isServer = false;
		this.name = LocalServiceRegistry.determineNodeName(logger);
		this.shutdown = false;
		this.restartRequested = false;
		this.restarting = false;
		this.status = null;
		this.lastStatusUpdate = System.currentTimeMillis();
		this.nodeControl = nodeControl;
		this.nodeControl.setName(this.name);

		this.controlLock = controlLock;
		this.controlSignal = controlLock.newCondition();
		this.statusChange = controlLock.newCondition();
		this.statusChangeWaitersLeft = controlLock.newCondition();
		this.nextStatusChangeWaiters = new HashSet<Thread>();
	}

	/**
	 * True only while the node has not reached its target state: as server not RUNNING_SERVER, as
	 * client not CONNECTED_CLIENT or without a server of the same cluster name. Before the first
	 * successful bootstrap, retries stop at 15. Shutdown or interrupt also ends retrying.
	 */
	boolean retryBootstrap(ClusterNodeInformation server, boolean bootstrappedOnce, int retries)
	{
		if(!((isServer && status != Status.RUNNING_SERVER) || (!isServer && (server == null || !server.getClusterName().equals(this.clusterName)))
				|| (!isServer && status != Status.CONNECTED_CLIENT)) || (!bootstrappedOnce && retries >= 15) || shutdown
				|| Thread.currentThread().isInterrupted())
		{
			return false;
		}

		return true;
	}

	/**
	 * Sets restart flag to true and signals loop thread.
	 */
	void restartInternal()
	{
		// Set restart flag.
		setRestartRequested(true);

		// Notify loop thread.
		controlSignal.signalAll();
	}

	/**
	 * Sets restart flag to true and signals loop thread. Awaits that the requested restart took place. Therefor,
	 * awaitStatus is used.
	 * 
	 * @param timeout the maximum time to wait in milliseconds; a negative value waits without limit
	 * @return the Status found when the call returned or null if timeout was reached before any of the awaited
	 *         Status values appeared.
	 */
	Status restart(long timeout) throws InterruptedException, AbortServiceException
	{
		Status ret = null;
		long start = System.currentTimeMillis();

		// Set restart flag to true - if not yet set.
		if(!isRestarting())
		{
			setRestartRequested(true);
		}
		
		// Read before signalling so an update made by the control thread right after the signal is
		// still seen as new.
		long lastUpdate = getLastStatusUpdate(); // last status update BEFORE signaling the control signal
		if(getStatusDirectly() == Status.TERMINATED)
		{
			// do not wait for the awaited status when already terminated
			timeout = 0;
		}

		// Notify loop thread.
		controlSignal.signalAll();
		
		// await that the cluster node reaches a new state
		if(timeout < 0)
		{
			// A negative timeout means no limit. MAX_VALUE also makes the remaining-time
			// computation below be skipped.
			timeout = Long.MAX_VALUE;
		}
		// Waits for at least one status update newer than the signal. Each wait uses only the
		// time remaining of the timeout.
		while(lastUpdate >= getLastStatusUpdate() // compare last status update BEFORE signaling the control signal with the actual last status update
				&& (timeout == Long.MAX_VALUE || System.currentTimeMillis() - start < timeout))
		{
			awaitStatusChange(timeout == Long.MAX_VALUE ? timeout : Math.max(timeout - (System.currentTimeMillis() - start), 0));
		}
		
		// prepare time out computation
		if(timeout != Long.MAX_VALUE)
		{
			// Remaining time, e.g. timeout 5000 with 1200 ms spent leaves 3800. At zero or below,
			// awaitStatus is skipped and null is returned. This is also the case for TERMINATED,
			// where timeout was set to 0.
			timeout = timeout - System.currentTimeMillis() + start;
		}

		// Await status and check new state.
		if(0 < timeout)
		{
			ret = awaitStatus(timeout, Status.RUNNING_SERVER, Status.CONNECTED_CLIENT, Status.TERMINATED).getFirst();
		}

		return ret;
	}

	/**
	 * Sets shutdown flag to true and signals loop thread.
	 */
	void terminate()
	{
		// Set shutdown flag to true.
		setShutdown();

		// Notify loop thread.
		controlSignal.signalAll();
	}

	/**
	 * Awaits the controlSignal.
	 */
	void awaitNodeControlSignal() throws InterruptedException
	{
		controlSignal.await();
	}
	
	/**
	 * Caller holds controlLock. The thread is renamed to "<name>-<status>". The call blocks until
	 * every thread that waited for this change has woken.
	 */
	void setStatusInternal(Status newStatus)
	{
		this.status = newStatus;
		this.lastStatusUpdate = System.currentTimeMillis();
		this.nodeControl.setName(this.name + "-" + this.status);
		signalStatusChangeCond();
	}
	
	/**
	 * Once set, getStatus and awaitStatus throw this blocker on every call.
	 */
	void setStatusInternal(AbortServiceException ase, Error err)
	{
		this.aseBlocker = ase;
		this.errBlocker = err;
		this.lastStatusUpdate = System.currentTimeMillis();
		signalStatusChangeCond();
	}
	
	/**
	 * Hands the change to the threads registered before it. The setter waits until each has
	 * removed itself, so a following change cannot replace this status before they read it.
	 * awaitUninterruptibly releases controlLock meanwhile. Returns at once when nobody waits.
	 */
	private void signalStatusChangeCond()
	{
		// signal those waiters that have requested a status change before this change and await them
		if(1 <= nextStatusChangeWaiters.size()) // some threads are still waiting for status requests
		{
			statusChange.signalAll();
			this.currentStatusChangeWaiters = this.nextStatusChangeWaiters;
			// Local reference, because the last leaving waiter sets the field to null.
			Set<Thread> localCurrentChangeWaiters = this.currentStatusChangeWaiters;
			// Threads that start waiting from now on belong to the next change.
			this.nextStatusChangeWaiters = new HashSet<>();
			while(!localCurrentChangeWaiters.isEmpty()) // someone is still working with the current status request
			{
				statusChangeWaitersLeft.awaitUninterruptibly();
			}
		}
	}
	
	void setClusterName(ClusterPlatform platform)
	{
		if(platform != null)
		{
			this.clusterName = platform.getClusterName();
		}
		else
		{
			this.clusterName = null;
		}
	}

	boolean isServer()
	{
		return isServer;
	}
	
	void setServer(boolean isServer)
	{
		this.isServer = isServer;
	}
	
	boolean isRestartRequested()
	{
		return restartRequested;
	}
	
	void setRestartRequested(boolean restartRequested)
	{
		this.restartRequested = restartRequested;
	}

	boolean isRestarting()
	{
		return restarting;
	}
	
	void setRestarting(boolean restarting)
	{
		this.restarting = restarting;
	}

	boolean isShutdown()
	{
		return shutdown;
	}
	
	void setShutdown()
	{
		// The stack trace records who triggered the shutdown. It is built only when FINER is
		// enabled.
		if(logger.isLoggable(Level.FINER))
		{
			String msg = "Shutdown has been signalled in ClusterNodeState of '%1$s' at %2$tY-%2$tm-%2$td %2$tH:%2$tM:%2$tS,%2$tL (%2$,d) caused by:\n%3$s";
			msg = String.format(msg, name, System.currentTimeMillis(), StackTraceTools.stackTraceToString(new Throwable()));
			logger.finer(msg);
		}

		this.shutdown = true;
	}

	Status getStatusDirectly()
	{
		return status;
	}
	
	long getLastStatusUpdate()
	{
		return lastStatusUpdate;
	}
	
	void setLastStatusUpdate()
	{
		this.lastStatusUpdate = System.currentTimeMillis();
	}

	long getRunningSince()
	{
		return runningSince;
	}
	
	void setRunningSince(long runningSince)
	{
		this.runningSince = runningSince;
	}

	public String getName()
	{
		return name;
	}
	
	public String getClusterName()
	{
		return this.clusterName;
	}
	
	/**
	 * "<cluster>/<name>", or just the name when no cluster name is set.
	 */
	public String getClusterNodeName()
	{
		StringBuilder ret = new StringBuilder();
		
		String clustName = getClusterName();
		if(clustName != null)
		{
			ret.append(clustName).append('/');
		}
		
		ret.append(getName());

		return ret.toString();
	}

	protected String getLogName()
	{
		StringBuilder sb = new StringBuilder();
		if(isServer())
		{
			sb.append("server");
		}
		else
		{
			sb.append("client");
		}
		sb.append(" cluster node '");
		if(getClusterName() != null)
		{
			sb.append(getClusterName());
			sb.append('/');
		}
		sb.append(getName());
		sb.append('\'');

		return sb.toString();
	}

	/**
	 * Status, time of last update and running-since, all in ms. A stored blocker is thrown
	 * instead.
	 */
	public Triple<Status, Long, Long> getStatus() throws AbortServiceException
	{
		controlLock.lock();
		try
		{
			if(aseBlocker != null)
			{
				throw aseBlocker;
			}
			if(errBlocker != null)
			{
				throw errBlocker;
			}
			return new Triple<>(status, lastStatusUpdate, runningSince);
		}
		finally
		{
			controlLock.unlock();
		}
	}

	/**
	 * A positive timeout limits the wait in ms. Zero checks once without waiting, and a negative
	 * timeout waits without limit. The status is null when none of the requested ones appeared.
	 */
	public Triple<Status, Long, Long> awaitStatus(long timeout, Status ... statuses) throws InterruptedException, AbortServiceException
	{
		long start = System.currentTimeMillis();
		long remTimeout = timeout;
		
		controlLock.lock();
		try
		{
			// A terminated node checks only once and never waits.
			if(status == Status.TERMINATED)
			{
				// avoid waiting when already terminated
				remTimeout = 0;
			}
			
			if(aseBlocker != null)
			{
				throw aseBlocker;
			}
			if(errBlocker != null)
			{
				throw errBlocker;
			}
			for(Status req : statuses)
			{
				if(req == status)
				{
					return new Triple<>(req, lastStatusUpdate, runningSince);
				}
			}
			do
			{
				if(remTimeout > 0)
				{
					// Clamped remaining time, e.g. timeout 1000 with 400 ms spent waits at most
					// 600. At 0 the loop ends after a last check.
					remTimeout = Math.max(timeout - System.currentTimeMillis() + start, 0);
					awaitStatusChange(remTimeout);
				}
				else if(remTimeout < 0)
				{
					awaitStatusChange(remTimeout);
				}

				if(aseBlocker != null)
				{
					throw aseBlocker;
				}
				if(errBlocker != null)
				{
					throw errBlocker;
				}
				for(Status req : statuses)
				{
					if(req == status)
					{
						return new Triple<>(req, lastStatusUpdate, runningSince);
					}
				}
			}
			while(0 != remTimeout && aseBlocker == null && errBlocker == null);
		}
		finally
		{
			controlLock.unlock();
		}
		
		return new Triple<>(null, lastStatusUpdate, runningSince);
	}
	
	/**
	 * Caller holds controlLock. The thread registers before awaiting so the next setter waits for
	 * it to read the new status.
	 */
	void awaitStatusChange(long timeout) throws InterruptedException
	{
		// ensure that we are considered in the next signal event
		boolean added = nextStatusChangeWaiters.add(Thread.currentThread());
		try
		{
			if(0 <= timeout)
			{
				statusChange.await(timeout, TimeUnit.MILLISECONDS);
			}
			else
			{
				statusChange.await();
			}
		}
		finally
		{
			// add returns false when the thread was already registered. Only the registering call
			// removes it.
			if(added)
			{
				// remove from next
				nextStatusChangeWaiters.remove(Thread.currentThread());
				
				// give the current event a chance to read the status as newest value
				if(null != currentStatusChangeWaiters)
				{
					currentStatusChangeWaiters.remove(Thread.currentThread());
					// The last reader of the current change wakes the blocked setter.
					if(currentStatusChangeWaiters.isEmpty())
					{
						statusChangeWaitersLeft.signalAll();
						currentStatusChangeWaiters = null;
					}
				}
			}
		}
	}
}
