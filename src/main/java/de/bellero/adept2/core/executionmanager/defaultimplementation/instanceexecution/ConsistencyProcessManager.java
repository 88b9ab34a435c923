/*
 * Restores a consistent state for the instances left active, by checking each instance the status
 * filter selects. Every other ProcessManager call is passed straight to the wrapped process
 * manager. The check of one instance runs in a fixed order: lock it for execution, repair it,
 * store it only if it changed, and always unlock it. Running instances are repaired through
 * InstanceExecution.fixInconsistency. All other selected instances have their execution status
 * adapted by DefaultActivityTermination. Failures of one instance are logged and never stop the
 * check of the rest.
 */
package de.bellero.adept2.core.executionmanager.defaultimplementation.instanceexecution;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.executionmanager.defaultimplementation.activityexecution.DefaultActivityTermination;
import de.bellero.adept2.core.processmanager.InstanceManager;
import de.bellero.adept2.core.processmanager.ProcessManager;
import de.bellero.adept2.core.processmanager.TemplateManager;
import de.bellero.adept2.model.common.DataConsistencyException;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.globals.ProcessConstants.InstanceExecutionStatus;
import de.bellero.adept2.util.LockException;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.SerialisablePair;
import de.bellero.adept2.util.types.SerialisableTriple;

import org.apache.commons.configuration2.Configuration;

import java.net.URI;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The process manager as seen by the execution manager: it passes every call on to the actual process manager and, when
 * initialised, brings the instances that were left active into a consistent state. Running instances are checked and
 * rescheduled if needed, softly suspended or aborted instances without running nodes get their final status.
 */
public class ConsistencyProcessManager implements ProcessManager {

	/**
	 * The wrapped process manager; every ProcessManager method below delegates to it, and init
	 * uses its instance manager for the checks.
	 */
	protected final ProcessManager processManager;

	protected final InstanceExecution instanceExecution;

	protected final DefaultActivityTermination activityTermination;

	protected final Logger logger;

	public ConsistencyProcessManager(ProcessManager processManager, InstanceExecution instanceExecution,
			DefaultActivityTermination activityTermination, Logger logger) {
		this.processManager = processManager;
		this.instanceExecution = instanceExecution;
		this.activityTermination = activityTermination;
		this.logger = logger;
	}

	/**
	 * Checks all instances whose status matches the filter and repairs them where necessary.
	 *
	 * @param session The session for this call.
	 * @param instStatusFilter The filter selecting the instances left active, e.g. running or suspended ones.
	 */
	public void init(SessionToken session, Filter instStatusFilter) {
		InstanceManager im = getInstanceManager();
		// The result groups the instance IDs in sets under a UUID key; only the values are used
		// here, and every ID in every set is checked once.
		Map<UUID, Set<UUID>> instances = im.findInstanceIDsOf(session, null, true, null, instStatusFilter);
		// Counters for the summary log line; e.g. 10 selected instances of which 3 changed gives
		// "Checked … 10 … 3 of them have been repaired."
		int checked = 0;
		int repaired = 0;
		for (Set<UUID> instanceIDs : instances.values()) {
			for (UUID instanceID : instanceIDs) {
				checked++;
				if (checkInstance(session, im, instanceID)) {
					repaired++;
				}
			}
		}
		logger.info(String.format("Checked the consistency of %d active instances, %d of them have been repaired.", checked,
				repaired));
	}

	/**
	 * Checks and repairs one instance.
	 *
	 * @return true iff the instance has been changed.
	 */
	private boolean checkInstance(SessionToken session, InstanceManager im, UUID instanceID) {
		ExecutableInstance instance;
		try {
			// An instance locked elsewhere is skipped and counted as checked but not repaired. No
			// unlock happens in that case, since this call never got the lock.
			instance = im.getAndLockInstanceForExecution(session, instanceID);
		} catch (LockException le) {
			logger.log(Level.WARNING, String.format("Cannot check instance '%s' since it is locked.", instanceID), le);
			return false;
		}
		boolean changed = false;
		try {
			// The status comes from the instance manager, not from the locked instance object.
			// Running instances go through the full repair; non-running ones only need their
			// execution status finished.
			if (InstanceExecutionStatus.IE_RUNNING == im.getInstanceStatus(session, instanceID).getExecutionStatus()) {
				changed = instanceExecution.fixInconsistency(session, instance, false, false);
			} else {
				Pair<InstanceExecutionStatus, InstanceExecutionStatus> pair = activityTermination.adaptInstExecStatus(session,
						instance);
				// adaptInstExecStatus returns a pair of statuses, and the instance counts as
				// changed only when the two differ. The comparison by identity is sufficient
				// because both are enum constants.
				changed = pair.getFirst() != pair.getSecond();
			}
			// Unchanged instances are not written back, so a check that finds nothing leaves the
			// stored instance untouched.
			if (changed) {
				im.setExecutableInstance(session, instance);
			}
		} catch (DataConsistencyException dce) {
			String msg = "Instance '%s' is inconsistent and cannot be repaired automatically.";
			logger.log(Level.SEVERE, String.format(msg, instanceID), dce);
		} catch (LockException le) {
			logger.log(Level.SEVERE, String.format("Cannot store instance '%s' after checking it.", instanceID), le);
		} catch (RuntimeException re) {
			// Runtime failures are caught as well, so that one broken instance cannot abort the
			// loop in init over the remaining instances.
			logger.log(Level.SEVERE, String.format("Checking instance '%s' failed.", instanceID), re);
		} finally {
			// The unlock runs on every path after the lock was obtained, including the failure
			// paths above. Without it, a failed check would leave the instance locked for
			// execution.
			try {
				im.unlockExecutableInstance(session, instanceID);
			} catch (LockException le) {
				logger.log(Level.SEVERE, String.format("Cannot unlock instance '%s' after checking it.", instanceID), le);
			}
		}
		return changed;
	}

	/**
	 * This and the following overrides forward their call and arguments unchanged to the wrapped
	 * process manager and return its result.
	 */
	@Override
	public TemplateManager getTemplateManager() {
		return processManager.getTemplateManager();
	}

	@Override
	public InstanceManager getInstanceManager() {
		return processManager.getInstanceManager();
	}

	@Override
	public URI[] getExecutionLogManager(SessionToken session) {
		return processManager.getExecutionLogManager(session);
	}

	@Override
	public Configuration getConfiguration(SessionToken session) {
		return processManager.getConfiguration(session);
	}

	@Override
	public String[] getStartupRequiredServices() {
		return processManager.getStartupRequiredServices();
	}

	@Override
	public String[] getRuntimeRequiredServices() {
		return processManager.getRuntimeRequiredServices();
	}

	@Override
	public URI[] getLocalUris() {
		return processManager.getLocalUris();
	}

	@Override
	public URI[] getURIs() {
		return processManager.getURIs();
	}

	@Override
	public void init(URI[] localExportedUris, URI[] globalExportedUris) throws AbortServiceException {
		processManager.init(localExportedUris, globalExportedUris);
	}

	@Override
	public void start() throws AbortServiceException {
		processManager.start();
	}

	@Override
	public void signalStart() {
		processManager.signalStart();
	}

	@Override
	public void preShutdown(boolean emergency) {
		processManager.preShutdown(emergency);
	}

	@Override
	public void signalShutdown(boolean emergency) {
		processManager.signalShutdown(emergency);
	}

	@Override
	public void shutdown(boolean emergency) {
		processManager.shutdown(emergency);
	}

	@Override
	public long ping() {
		return processManager.ping();
	}

	@Override
	public SerialisablePair<String, String> getRelease() {
		return processManager.getRelease();
	}

	@Override
	public SerialisableTriple<String, String, String> getServiceInstanceName() {
		return processManager.getServiceInstanceName();
	}
}
