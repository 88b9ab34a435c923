package de.bellero.adept2.core.runtimemanager.tools;

import de.bellero.adept2.base.service.ServiceAccessControlException;
import de.bellero.adept2.base.service.ServiceThreadHandling;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SecurityTokenIntegrityException;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.runtimemanager.ExecutionControlManager;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.runtimeenvironment.ActivityState;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helper class for terminating activities.
 * 
 */
public class TerminationTools {
	/**
	 * Terminates all running activities for the runtimes given by <code>rtURIs</code> and returns the resulting node states. Each termination is submitted as a {@link TerminationExecutor} in the "activityTermination"
	 * thread pool. This method waits for all of these executions to finish. Interrupts occurring while waiting are swallowed; the interrupted status is restored on exit from this method.
	 * 
	 * @param parentSession
	 *            The enclosing session. Don't start activities at other runtimes in here!
	 * @param sessionFactory
	 *            a session factory
	 * @param rtURIs
	 *            The runtimes for which the running activities are terminated.
	 * @param execContMgr
	 *            The respective execution control manager
	 * @param totalEscalationTime
	 *            The interval spawned total among the three states that an activity has to pass consecutively.
	 * @param forceTermination
	 *            indicates whether a forced termination shall be tried.
	 * @param logger
	 *            for logging
	 * @param activityTermination
	 *            The respective thread pool
	 * @param privileger
	 *            the {@link ServiceThreadHandling}
	 * @return the node states resulting from the terminations; null for an activity whose termination failed.
	 */
	public static Map<EBPInstanceReference, ProcessConstants.NodeState> terminateRunningActivities(
		SessionToken parentSession,
		SessionFactory sessionFactory,
		URI[] rtURIs,
		ExecutionControlManager execContMgr,
		long totalEscalationTime,
		boolean forceTermination,
		Logger logger,
		ExecutorService activityTermination,
		ServiceThreadHandling privileger) {

		// All terminations are submitted before any result is awaited, so they run in parallel in
		// the pool and the total wait is set by the slowest one rather than the sum.
		Map<EBPInstanceReference, Future<ProcessConstants.NodeState>> states =
			TerminationTools.terminateRunningActivitiesAsynchronously(
				parentSession,
				sessionFactory,
				rtURIs,
				execContMgr,
				totalEscalationTime,
				forceTermination,
				logger,
				activityTermination,
				privileger);

		boolean interrupted = false;
		// The result holds exactly one entry per submitted termination, including the null entries
		// for failed ones. It is empty if no activity was running.
		Map<EBPInstanceReference, ProcessConstants.NodeState> ret = new HashMap<EBPInstanceReference, ProcessConstants.NodeState>(states.size());
		for (Map.Entry<EBPInstanceReference, Future<ProcessConstants.NodeState>> state : states.entrySet()) {
			ProcessConstants.NodeState termResult = null;
			boolean done = false;
			try {
				// The separate done flag is needed because a finished termination may yield a null
				// state; without it a null result would make this loop call get() again forever.
				while (termResult == null && !done) {
					try {
						// Clearing the interrupt flag here and remembering it lets get() block
						// again instead of throwing at once in a tight loop. The futures are never
						// cancelled, so every termination still runs to its end.
						if (Thread.interrupted()) {
							interrupted = true;
						}
						termResult = state.getValue().get();
						done = true;
					} catch (InterruptedException ie) {
						// just wait, we have to do this anyway. just don't cancel the future
						interrupted = true;
					}
				}
			} catch (ExecutionException ee) {
				String msg = "An unexpected exception occured when trying to terminate running activity '%s'. Probably it " + "is already terminated. Setting its current state to null.";
				msg = String.format(msg, state.getKey());
				logger.log(Level.WARNING, msg, ee);
			}

			ret.put(state.getKey(), termResult);
		}

		// The interrupt swallowed while waiting is restored only after all futures have been
		// collected, so callers further up still see it.
		if (interrupted) {
			Thread.currentThread().interrupt();
		}

		return ret;
	}

	/**
	 * Terminates all running activities for the runtimes given by <code>rtURIs</code>. Each termination is submitted as a {@link TerminationExecutor} in the "activityTermination"
	 * thread pool. Those executions are NOT monitored until the respective activities have been terminated.
	 * 
	 * @param parentSession
	 *            The enclosing session. Don't start activities at other runtimes in here!
	 * @param sessionFactory
	 *            a session factory
	 * @param rtURIs
	 *            The runtimes for which the running activities are terminated.
	 * @param execContMgr
	 *            The respective execution control manager
	 * @param totalEscalationTime
	 *            The interval spawned total among the three states that an activity has to pass consecutively.
	 * @param forceTermination
	 *            indicates whether a forced termination shall be tried.
	 * @param logger
	 *            for logging
	 * @param activityTermination
	 *            The respective thread pool
	 * @param privileger
	 *            the {@link ServiceThreadHandling}
	 * @return the {@link Future} s for the execution of the activity terminations.
	 */
	public static Map<EBPInstanceReference, Future<ProcessConstants.NodeState>> terminateRunningActivitiesAsynchronously(
		SessionToken parentSession,
		SessionFactory sessionFactory,
		URI[] rtURIs,
		ExecutionControlManager execContMgr,
		long totalEscalationTime,
		boolean forceTermination,
		Logger logger,
		ExecutorService activityTermination,
		ServiceThreadHandling privileger) {

		String msg;
		QualifiedAgent agent;
		String s;
		try {
			agent = sessionFactory.checkAndGetTopLevelAgent(parentSession);
			// The choice of verb only affects the log text; the forced or non-forced behaviour
			// itself is passed on to each TerminationExecutor.
			s = (forceTermination) ? "Terminating" : "Suspending";
		} catch (SecurityTokenIntegrityException stie) {
			msg = "The designated session token for terminating running activities " + " failed the verification! The user is not authenticated properly at " + "the corresponding security manager.";
			throw new ServiceAccessControlException(msg, stie);
		}

		msg = s;
		msg = String.format("%s running activities of '%s'.", msg, agent);
		logger.fine(msg);

		// One child session for the given runtimes is shared by all termination executors created
		// below.
		SessionToken session = sessionFactory.getChildSession(parentSession, rtURIs);

		ActivityState.State[] terminateStates = new ActivityState.State[] {
			ActivityState.State.RUNNING
		};
		// Only activities in state RUNNING are selected; activities in any other state are left
		// untouched.
		Map<EBPInstanceReference, ActivityState> runActs = execContMgr.getActivities(session, terminateStates);

		Map<EBPInstanceReference, Future<ProcessConstants.NodeState>> ret = new HashMap<EBPInstanceReference, Future<ProcessConstants.NodeState>>(runActs.size());

		msg = "'%s' has %d running activities that may be terminated.";
		msg = String.format(msg, agent, runActs.size());
		logger.finer(msg);

		for (EBPInstanceReference activity : runActs.keySet()) {
			ExecutionControlProperties ecps = execContMgr.getExecutionControlProperties(session, activity);
			TerminationExecutor tExec = new TerminationExecutor(session, sessionFactory, rtURIs, activity, ecps, totalEscalationTime, forceTermination, execContMgr, privileger, logger);
			// The returned futures are keyed by activity. Waiting on them is left entirely to the
			// caller.
			ret.put(activity, activityTermination.submit(tExec));
		}

		return ret;
	}

	/**
	 * Throws an exception if one of the given parameters has no value and is mandatory.
	 * 
	 * @param params
	 *            the output parameters to check
	 * @param dc
	 *            the data container implementing this instance for the given node
	 */
	public static void checkMandatoryOutputParams(Collection<? extends Parameter> params, DataContainer dc) {
		for (Parameter param : params) {
			try {
				// Virtual and optional parameters are skipped. A mandatory parameter fails when
				// the container reports its value as ignored.
				if (!param.isVirtual() && !param.isOptional() && dc.ignoredValue(param.getName())) {
					String msg = "The mandatory output parameter '%s' has no value.";
					msg = String.format(msg, param.getName());
					throw new ApplicationFailedException(msg, "ADEPT2:RuntimeEnvironment:MandatoryParameterNotSet", 1400001L);
				}
			} catch (NoSuchParameterException nspe) {
				String msg = "The mandatory output parameter '%s' is not in the data container.";
				msg = String.format(msg, param.getName());
				throw new ApplicationFailedException(msg, "ADEPT2:RuntimeEnvironment:MandatoryParameterMissing", 1400001L, nspe);
			}
		}
	}
}
