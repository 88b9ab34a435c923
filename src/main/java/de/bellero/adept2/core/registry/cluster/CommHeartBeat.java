/*
 * Runs a daemon loop that fetches the server communication URIs from the poller and polls them.
 * Between rounds it waits up to period ms, and a triggerPoll call can wake it early. The volatile
 * request field is the handshake between callers and the loop. Under lock, triggerPoll posts
 * POLL_SERVER and terminate posts SHUTDOWN_HEARTBEAT; the loop clears the request it has handled
 * before it waits. terminate also interrupts the thread and joins it. The TEST_LOCK hooks can park
 * the thread until disableForTest(false) releases it.
 */
package de.bellero.adept2.core.registry.cluster;

import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Heart beat thread responsible for triggering the poll for the communication services.
 */
@Deprecated
class CommHeartBeat extends Thread
{
	private static final String VM_ERROR_OUTPUT = "VirtualMachineError in Communication Heart Beat";
	
	private final Object TEST_LOCK = new Object(); // for testing purpose
	/**
	 * Set to true by run once it is parked in a test wait; disableForTest(true) waits for this
	 * before returning.
	 */
	private volatile boolean TEST_MODE_ACTIVE = false; // for testing purpose
	private volatile boolean TEST_NO_HEARTBEAT = false; // for testing purpose

	protected final HeartBeatControl control;
	protected final ClusterCommPoller poller;
	protected final String clusterNodeName;
	protected final String logName;
	protected final long period;
	protected final Logger logger;
	protected final Lock lock;
	protected final Condition cond;
	/**
	 * null means nothing is pending. Otherwise it is the request the loop has to act on next, and
	 * it is written only while lock is held.
	 */
	protected volatile ClusterCommRequest request;

	protected CommHeartBeat(HeartBeatControl control, ClusterCommPoller poller, String clusterNodeName, String logName, long period, Logger logger)
	{
		super("CommHeartBeat_" + clusterNodeName);
		this.setDaemon(true);
		
		this.control = control;
		this.poller = poller;
		this.clusterNodeName = clusterNodeName;
		this.logName = logName;
		this.period = period;
		this.logger = logger;
		
		this.lock = new ReentrantLock();
		this.cond = lock.newCondition();
	}

	/**
	 * Any test park is released first, so the thread can reach its loop check and see
	 * SHUTDOWN_HEARTBEAT.
	 */
	protected void terminate()
	{
		lock.lock();
		try
		{
			synchronized(TEST_LOCK)
			{
				if(TEST_NO_HEARTBEAT)
				{
					disableForTest(false);
				}
				this.request = ClusterCommRequest.SHUTDOWN_HEARTBEAT;
				cond.signalAll();
				this.interrupt();
			}
		}
		finally
		{
			lock.unlock();
		}
		
		// An interrupt during join does not end the wait. terminate returns only once the thread
		// has died, and then it re-asserts the caller's interrupt flag.
		boolean interrupted = false;
		while(true)
		{
			if(isAlive())
			{
				try
				{
					join();
				}
				catch(InterruptedException e)
				{
					interrupted = true;
				}
			}
			else
			{
				if(interrupted)
				{
					Thread.currentThread().interrupt();
				}
				return;
			}
		}
	}
	
	/**
	 * Turning the hook on from off blocks in 500 ms slices until run has parked or the thread has
	 * died. Turning it off clears TEST_MODE_ACTIVE and wakes the parked thread.
	 */
	void disableForTest(boolean disable) // for testing purpose
	{
		synchronized(TEST_LOCK)
		{
			boolean previous = TEST_NO_HEARTBEAT;
			TEST_NO_HEARTBEAT = disable;
			
			if(disable && !previous)
			{
				try
				{
					while(isAlive() && !TEST_MODE_ACTIVE)
					{
						TEST_LOCK.wait(500);
					}
				}
				catch(InterruptedException e)
				{
					Thread.currentThread().interrupt(); // restore the interrupted status
				}
			}
			else if(!disable)
			{
				TEST_MODE_ACTIVE = false;
				TEST_LOCK.notifyAll();
			}
		}
	}

	/**
	 * Returns true when a poll is pending after the call. It returns false when SHUTDOWN_HEARTBEAT
	 * is pending, because a pending request is never overwritten.
	 */
	protected boolean triggerPoll()
	{
		lock.lock();
		try
		{
			if(request == null)
			{
				this.request = ClusterCommRequest.POLL_SERVER;
				cond.signalAll();
			}
			return ClusterCommRequest.POLL_SERVER == request;
		}
		finally
		{
			lock.unlock();
		}
	}

	@Override
	public void run()
	{
		try // if polled thread dies, start a new heart beat
		{
			synchronized(TEST_LOCK) // for testing purpose
			{
				if(TEST_NO_HEARTBEAT)
				{
					try
					{
						TEST_MODE_ACTIVE = true;
						while(TEST_MODE_ACTIVE)
						{
							TEST_LOCK.wait();
						}
					}
					catch(InterruptedException e)
					{
						Thread.currentThread().interrupt(); // restore the interrupted status
					}
				}
			}
			
			// main loop
			ClusterCommRequest req = this.request;
			while((req == null || ClusterCommRequest.SHUTDOWN_HEARTBEAT != req) && !Thread.currentThread().isInterrupted())
			{
				URI[] serverComm = this.poller.getServerCommService();
				try
				{
					if(serverComm != null)
					{
						// activation is true when the round was caused by a request rather than by
						// the period timeout. For example, a triggerPoll during the wait leaves
						// POLL_SERVER in req.
						boolean activation = (req != null);
						// The poll may take half the period, for example 5000 ms for a 10000 ms
						// period, which leaves time before the next round.
						poller.pollServerComm(period / 2, activation);
					}
				}
				catch(InterruptedException e)
				{
					Thread.currentThread().interrupt(); // restore the interrupted status
				}
				catch(RuntimeException re)
				{
					if(logger.isLoggable(Level.INFO))
					{
						String msg = "A runtime exception occurred when polling '%s' via communication from '%s'.";
						msg = String.format(msg, Arrays.toString(serverComm), this.logName);
						logger.log(Level.INFO, msg, re);
					}
				}
				catch(VirtualMachineError vme)
				{
					LoggerTools.logVirtualMachineErrorSafely(vme, VM_ERROR_OUTPUT);
				}

				try
				{
					synchronized(TEST_LOCK) // for testing purpose
					{
						if(TEST_NO_HEARTBEAT)
						{
							try
							{
								TEST_MODE_ACTIVE = TEST_NO_HEARTBEAT;
								TEST_LOCK.wait();
							}
							catch(InterruptedException e)
							{
								Thread.currentThread().interrupt(); // restore the interrupted status
							}
						}
					}
					
					lock.lockInterruptibly();
					try
					{
						// The request is cleared only if it is the one just handled. If
						// triggerPoll posted a new request while polling was under way, the wait
						// is skipped and the loop polls again at once with that request.
						if(request == req)
						{
							request = null;
							cond.await(period, TimeUnit.MILLISECONDS);
						}
						req = this.request;
					}
					finally
					{
						lock.unlock();
					}
				}
				catch(InterruptedException e)
				{
					Thread.currentThread().interrupt(); // restore the interrupted status
				}
			}
		}
		catch(ThreadDeath death)
		{
			// The replacement is accepted by HeartBeatControl.spawnCommHeartBeat because it is
			// called from the thread registered as commHeartBeat.
			logger.log(Level.SEVERE, "Someone tried to stop the cluster heartbeat!" + "Spawning a new one!");
			control.spawnCommHeartBeat(poller, clusterNodeName, logName, period);
		}
	}
}
