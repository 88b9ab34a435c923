/*
 * Owns at most one cluster heartbeat and one communication heartbeat, and starts, triggers and
 * terminates them on behalf of the shared controlLock owner. A new thread is spawned only when
 * none is registered, or when the registered thread itself asks, which lets a dying heartbeat
 * replace itself. Test flags stored here are applied to each new thread before it starts.
 */
package de.bellero.adept2.core.registry.cluster;

import java.util.concurrent.locks.Lock;
import java.util.logging.Logger;

public class HeartBeatControl
{
    protected final Logger logger;
	/**
	 * The stored test flags outlive the individual threads, so a respawned heartbeat starts with
	 * the same disabled state.
	 */
	private boolean TEST_NO_CLUSTER_HEARTBEAT = false; // for testing purpose
	private boolean TEST_NO_COMM_HEARTBEAT = false; // for testing purpose
    
    protected final Lock controlLock;
    protected volatile ClusterHeartBeat heartBeat;
    protected volatile CommHeartBeat commHeartBeat;

	HeartBeatControl(Lock controlLock, Logger a2Log)
    {
    	this.logger = a2Log;
    	this.controlLock = controlLock;
    }
    
    protected void spawnHeartBeat(ClusterDbPoller poller, String clusterNodeName, String logName, long period)
    {
    	controlLock.lock();
    	try
    	{
	    	// The equality check lets the current heartbeat thread respawn itself from its own run
	    	// method. Any other caller is ignored while a heartbeat is registered.
	    	if(heartBeat == null || Thread.currentThread().equals(heartBeat))
	    	{
	    		heartBeat = new ClusterHeartBeat(this, poller, clusterNodeName, logName, period, 15, logger);
	    		heartBeat.disableForTest(TEST_NO_CLUSTER_HEARTBEAT);
		    	heartBeat.start();
	    	}
    	}
    	finally
    	{
    		controlLock.unlock();
    	}
    }
    
    protected void spawnCommHeartBeat(ClusterCommPoller poller, String clusterNodeName, String logName, long period)
    {
    	controlLock.lock();
    	try
    	{
	    	if(commHeartBeat == null || Thread.currentThread().equals(commHeartBeat))
	    	{
	    		commHeartBeat = new CommHeartBeat(this, poller, clusterNodeName, logName, period, logger);
	    		// The flag is applied before start. With true, CommHeartBeat.disableForTest
	    		// returns at once because the thread is not alive yet, and run then parks on its
	    		// first pass.
	    		commHeartBeat.disableForTest(TEST_NO_COMM_HEARTBEAT);
	    		commHeartBeat.start();
	    	}
    	}
    	finally
    	{
    		controlLock.unlock();
    	}
    }
    
    /**
     * Triggers do nothing while no heartbeat is registered.
     */
    protected void triggerPoll(ClusterInteractionRequest cir)
    {
    	if(heartBeat != null)
    	{
    		heartBeat.triggerPoll(cir);
    	}
    }
    
    protected void triggerCommPoll()
    {
    	if(commHeartBeat != null)
    	{
    		commHeartBeat.triggerPoll();
    	}
    }
    
    protected void terminateHeartBeat()
    {
    	if(heartBeat != null)
    	{
    		heartBeat.terminate();
    		heartBeat = null;
    	}
    }
    
    protected void terminateCommHeartBeat()
    {
    	controlLock.lock();
    	try
    	{
	    	if(commHeartBeat != null)
	    	{
	    		commHeartBeat.terminate();
	    		// The field is cleared only after terminate has joined the thread, so a later
	    		// spawnCommHeartBeat creates a fresh one.
	    		commHeartBeat = null;
	    	}
    	}
    	finally
    	{
    		controlLock.unlock();
    	}
    }
    
    /**
     * For testing purpose
     * 
     * @param disableClusterHeartbeat whether to disable the cluster heart beat
     * @param disableCommHeartbeat whether to disable the communication heart beat
     */
    void changeHeartBeats(boolean disableClusterHeartbeat, boolean disableCommHeartbeat)
    {
    	TEST_NO_CLUSTER_HEARTBEAT = disableClusterHeartbeat;
    	TEST_NO_COMM_HEARTBEAT = disableCommHeartbeat;
    	if(disableClusterHeartbeat && (heartBeat != null))
    	{
    		heartBeat.disableForTest(true);
    	}
    	if(disableCommHeartbeat && (commHeartBeat != null))
    	{
    		commHeartBeat.disableForTest(true);
    	}
    	if(!disableClusterHeartbeat && (heartBeat != null))
    	{
    		heartBeat.disableForTest(false);
    	}
    	if(!disableCommHeartbeat && (commHeartBeat != null))
    	{
    		commHeartBeat.disableForTest(false);
    	}
    }
}
