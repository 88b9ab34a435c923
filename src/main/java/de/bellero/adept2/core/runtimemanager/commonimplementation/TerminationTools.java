package de.bellero.adept2.core.runtimemanager.commonimplementation;

import de.bellero.adept2.base.service.ServiceAccessControlException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SecurityTokenIntegrityException;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.runtimeenvironment.ActivityState;
import de.bellero.adept2.model.runtimeenvironment.ActivityState.State;
import de.bellero.adept2.util.Adept2ThreadFactory;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Tools for terminating activities, either commonly or in batch.
 *
 */
public class TerminationTools
{

    /**
     * Terminates all running activities of the agent of the given session.
     * Each termination is done in a separate thread; the calling thread waits
     * for all of them. Each termination waits up to <code>escalationTime</code>
     * for a reaction of the activity before escalating.
     *
     * @param parentSession
     *            session token of the executing thread
     * @param sessionFactory
     *            session factory for getting
     *            {@link SessionToken delegations} and performing secure logging
     *            of activity terminations
     * @param rtURIs
     *            URIs for which delegation tokens may be requested; may be null
     * @param activityManager
     *            activity manager referenced to getting respective control
     *            properties for each activity
     * @param execContMgr
     *            manager serving the access to the activities in question by
     *            their executing engine
     * @param escalationTime
     *            time to wait for a reaction of each activity on a termination
     *            request
     * @param forceTermination
     *            whether to suspend the running activities or to really try to
     *            terminate them
     * @param logger
     *            logger to use for errors and status messages
     * @return a map of the resulting state of each activity; an accompanying
     *         <code>null</code> state indicates that the activity is already
     *         terminated or terminating, but has not been terminated by this
     *         invocation, or that its termination failed unexpectedly
     */
    public static Map<EBPInstanceReference, NodeState> terminateRunningActivities(SessionToken parentSession,
                                                                                  SessionFactory sessionFactory,
                                                                                  URI[] rtURIs,
                                                                                  ActivityManager activityManager,
                                                                                  AbstractExecutionControlManager execContMgr,
                                                                                  long escalationTime,
                                                                                  boolean forceTermination,
                                                                                  Logger logger)
    {

        // Obtain session information
        QualifiedAgent agent;
        String s;
        try
        {
            // Verifying the token first makes a forged or tampered session fail before any
            // activity is touched. The failure is turned into a ServiceAccessControlException.
            agent = sessionFactory.checkAndGetTopLevelAgent(parentSession);
            // Only picks the verb for the log message below.
            s = forceTermination ? "Terminating" : "Suspending";
        }
        catch (SecurityTokenIntegrityException stie)
        {
            String msg = "The designated session token '%s' for terminating running activities failed the verification!";
            throw new ServiceAccessControlException(String.format(msg, parentSession), stie);
        }

        // Setup terminations
        String msg = s;
        msg = String.format("%s running activities of '%s'.", msg, agent);
        logger.fine(msg);

        // Get session token
        SessionToken session = sessionFactory.getChildSession(parentSession, rtURIs);

        // Retrieve running activities
        ActivityState.State[] terminateStates = { State.RUNNING };
        // Only RUNNING activities are collected. Activities already suspended or terminating are
        // left out and do not appear in the result map.
        Map<EBPInstanceReference, ActivityState> runActs = execContMgr.getActivities(session, terminateStates);
        Map<EBPInstanceReference, Future<NodeState>> states = new HashMap<EBPInstanceReference, Future<NodeState>>(
                runActs.size());
        String threadName = String.format("Runtime-Logoff-Thread (%s)", agent);
        ExecutorService logoffTerminations;
        // A cached pool gives every activity its own thread, so all terminations escalate in
        // parallel. Example: with escalationTime of 10 s, an executor that goes through suspend,
        // close and reset waits up to 30 s plus the abort. With 5 activities the caller waits
        // about that long in total, not 5 times as long.
        logoffTerminations = Executors.newCachedThreadPool(new Adept2ThreadFactory(threadName, logger));

        msg = String.format("'%s' has %d running activities that may be terminated.", agent, runActs.size());
        logger.finer(msg);

        for (EBPInstanceReference activity : runActs.keySet())
        {
            // The control properties are fetched in the calling thread. An exception here ends the
            // whole method before the later activities are submitted.
            ExecutionControlProperties ecps = activityManager.getExecutionControlProperties(session, activity);
            TerminationExecutor tExec = new TerminationExecutor(session, sessionFactory, rtURIs, activity, ecps,
                                                                escalationTime, forceTermination, execContMgr);
            states.put(activity, logoffTerminations.submit(tExec));
        }
        // Shutdown only refuses new tasks. The submitted terminations still run, and the pool
        // threads end once they finish.
        logoffTerminations.shutdown();

        boolean interrupted = false;

        // Wait for terminations
        HashMap<EBPInstanceReference, NodeState> ret = new HashMap<EBPInstanceReference, NodeState>(runActs.size());
        for (Entry<EBPInstanceReference, Future<NodeState>> state : states.entrySet())
        {
            NodeState termResult = null;
            boolean done = false;
            try
            {
                // get() is retried after an interrupt so that every result is still collected. The
                // loop always ends through done, also when an executor returned null.
                while (termResult == null && !done)
                {
                    try
                    {
                        // Collects and clears a pending interrupt before blocking, so get() is not
                        // woken by it again. The interrupt is remembered for later.
                        interrupted |= Thread.interrupted();
                        termResult = state.getValue().get();
                        done = true;
                    }
                    catch (InterruptedException e)
                    {
                        interrupted = true;
                    }
                }
            }
            catch (ExecutionException ee)
            {
                // A failed executor leaves termResult null, so the activity still appears in the
                // result, with a null state.
                msg = "An unexpected exception occured when trying to terminate running activity '%s'. "
                        + "Setting its current state to null.";
                msg = String.format(msg, state.getKey());
                logger.log(Level.WARNING, msg, ee);
            }
            ret.put(state.getKey(), termResult);
        }

        if (interrupted)
        {
            // The interrupt status is restored only after all terminations have been awaited, so
            // the caller still sees the interrupt.
            Thread.currentThread().interrupt();
        }

        return ret;
    }
}
