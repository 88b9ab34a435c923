/*
 * Coordinates instance changes between the instance manager's locks, the instance control and the
 * per-instance resume flags in resumeOnUnlock. getInstanceForChanging records whether the instance
 * was running. change moves that record to the new instance ID when storing yields one. unlock
 * removes it and resumes the instance once no agent holds a change lock. Every public method
 * brackets its work with sessionActive/sessionFinished and takes a fresh sub-session from the
 * execution manager for each delegated call.
 */
package de.bellero.adept2.core.executionmanager.defaultimplementation.instancechanging;

import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.RTServiceNotKnownException;
import de.bellero.adept2.base.service.ServiceAccessControlException;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.checks.processmodel.ProcessCheckService;
import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheckRunner;
import de.bellero.adept2.core.executionmanager.InstanceChanging;
import de.bellero.adept2.core.executionmanager.InstanceControl;
import de.bellero.adept2.core.executionmanager.defaultimplementation.DefaultExecutionManager;
import de.bellero.adept2.core.processmanager.InstanceManager;
import de.bellero.adept2.core.processmanager.storage.ProcessManagerStorageTools;
import de.bellero.adept2.model.globals.ProcessConstants.InstanceExecutionStatus;
import de.bellero.adept2.model.globals.ProcessConstants.InstanceMigrationStatus;
import de.bellero.adept2.model.processmodel.ChangeReport;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.model.processmodel.defaultimplementation.DefaultInstance;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.CheckReport.ResultType;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LockException;
import de.bellero.adept2.util.UUIDTools;

import java.net.URI;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

/**
 * Instance changing for the DefaultExecutionManager. An instance is changed in three steps: it is suspended and
 * locked for changes by the agent of the caller ({@link #getInstanceForChanging(SessionToken, UUID)}), the changed
 * instance is checked and stored with a template of its own ({@link #changeInstance(SessionToken, ChangeableInstance,
 * Locale[])}), and at last the lock is released and the instance is resumed if it was running before
 * ({@link #abortInstanceChanging(SessionToken, UUID)}).
 */
public class DefaultInstanceChanging extends AbstractSubService<DefaultExecutionManager> implements InstanceChanging {

	/** The check ID of the report entry that tells whether the change was accepted. */
	public static final String CHANGE_CHECK_ID = "Instance change";

	/** The interval in milliseconds in which the suspension of an instance is polled. */
	private static final long SUSPEND_POLL_INTERVAL = 100;

	/**
	 * Supplies sub-sessions, the process manager, data manager, execution history and the suspend
	 * timeout.
	 */
	protected final DefaultExecutionManager executionManager;
	/**
	 * Used only to suspend and resume instances around a change.
	 */
	protected final InstanceControl instanceControl;

	/**
	 * The instances locked for changing, mapped to whether they were running before and are resumed when the lock is
	 * released.
	 */
	protected final Map<UUID, Boolean> resumeOnUnlock;

	/**
	 * @param executionManager The {@link DefaultExecutionManager} this instance changing belongs to.
	 * @param instanceControl The {@link InstanceControl} used to suspend and resume the changed instances.
	 */
	public DefaultInstanceChanging(DefaultExecutionManager executionManager, InstanceControl instanceControl) {
		// The service declares the process manager, process checks, data manager and log manager
		// as the services it uses, and no others.
		super(new String[0], new String[] { "ProcessManager", "ProcessChecks", "DataManager", "LogManager" },
				executionManager);
		this.executionManager = executionManager;
		this.instanceControl = instanceControl;
		// Concurrent map because locking, changing and unlocking may run in different threads
		// without shared synchronisation.
		this.resumeOnUnlock = new ConcurrentHashMap<>();
	}

	@Override
	public ChangeableInstance getInstanceForChanging(SessionToken parentSession, UUID instanceID)
			throws InvalidInstanceStateException {
		ArgChecks.notNull(instanceID, "instanceID");

		// Paired with sessionFinished in the finally block, so the session is released on every
		// exit, including the exceptions thrown below.
		super.sessionActive(parentSession);
		try {
			InstanceManager im = getInstanceManager();
			SessionToken subSession = executionManager.subSession(parentSession);
			Instance instance = im.getInstance(subSession, instanceID);
			// The status before any suspension decides whether the instance is resumed later; only
			// IE_RUNNING leads to a resume.
			InstanceExecutionStatus formerStatus = im.getInstanceStatus(subSession, instanceID).getExecutionStatus();

			// the template status tells whether its (top-level or subprocess) instances may be changed; embedded
			// templates (negative IDs) have the status of the template of the instance they are embedded in
			boolean subprocess = null != instance.getParentEBPReference();
			Instance statusOwner = instance;
			// Walks up through parent instances as long as the base template ID is negative,
			// ending at the first instance with a positive base template or at a root instance.
			while (UUIDTools.isNegative(statusOwner.getBaseTemplateID()) && null != statusOwner.getParentEBPReference()) {
				statusOwner = im.getInstance(subSession, statusOwner.getParentEBPReference().getInstanceID());
			}
			subSession = executionManager.subSession(parentSession);
			TemplateStatus templateStatus = executionManager.getProcessManager().getTemplateManager()
					.getTemplateStatus(subSession, statusOwner.getBaseTemplateID());
			// The flag passed is the subprocess state of the changed instance itself, not that of
			// the instance whose template status is read.
			if (!templateStatus.areInstancesChangeable(subprocess)) {
				String msg = "The instances of the template '%s' may not be changed%s.";
				throw new InvalidInstanceStateException(instanceID, formerStatus,
						String.format(msg, statusOwner.getBaseTemplateID(), subprocess ? " as subprocesses" : ""));
			}

			// the instance is changed only while it is (hard) suspended
			boolean wasRunning = InstanceExecutionStatus.IE_RUNNING == formerStatus;
			if (InstanceExecutionStatus.IE_SUSPENDED != formerStatus) {
				subSession = executionManager.subSession(parentSession);
				// suspendInstance returning false means the suspension is not yet complete, so the
				// method polls; only if that also fails is the instance resumed (when it ran
				// before) and the change refused.
				if (!instanceControl.suspendInstance(subSession, instanceID, true) && !awaitSuspension(parentSession, instanceID)) {
					resume(parentSession, instanceID, wasRunning);
					String msg = "The instance '%s' has not been suspended within %s ms. Changing it is aborted.";
					throw new InvalidInstanceStateException(instanceID, InstanceExecutionStatus.IE_SOFTLY_SUSPENDED,
							String.format(msg, instanceID, executionManager.getChangingSuspendTimeout()));
				}
			}

			try {
				subSession = executionManager.subSession(parentSession);
				// The status lock is taken only after the instance is suspended; if another agent
				// holds it, the suspension caused here is undone.
				im.getAndLockInstanceStatus(subSession, instanceID);
			} catch (LockException le) {
				resume(parentSession, instanceID, wasRunning);
				String msg = "The instance '%s' is currently changed by another agent.";
				throw new InvalidInstanceStateException(instanceID, InstanceMigrationStatus.IM_MIGRATING,
						String.format(msg, instanceID));
			}
			// logicalOr keeps an earlier true: a second lock sees the instance already suspended
			// (wasRunning false) but must not cancel the pending resume.
			resumeOnUnlock.merge(instanceID, wasRunning, Boolean::logicalOr);

			try {
				subSession = executionManager.subSession(parentSession);
				// If the changeable copy cannot be obtained, the lock taken above is released
				// again, which may also resume the instance; a lost lock is reported as an
				// internal error.
				return im.getInstanceChangeable(subSession, instanceID);
			} catch (LockException | RuntimeException e) {
				unlock(parentSession, instanceID);
				if (e instanceof RuntimeException) {
					throw (RuntimeException) e;
				}
				throw new InternalServiceException(String.format("The lock for changing the instance '%s' has been lost.",
						instanceID), e);
			}
		} finally {
			super.sessionFinished(parentSession);
		}
	}

	@Override
	public ChangeReport changeInstance(SessionToken session, ChangeableInstance instance, Locale[] locales) {
		return change(session, instance, locales, false);
	}

	@Override
	public ChangeReport changeAndUnlockInstance(SessionToken session, ChangeableInstance instance) {
		return change(session, instance, null, true);
	}

	@Override
	public ChangeReport changeAndUnlockInstance(SessionToken session, ChangeableInstance instance, Locale[] locales) {
		return change(session, instance, locales, true);
	}

	@Override
	public void abortInstanceChanging(SessionToken parentSession, UUID instanceID) {
		ArgChecks.notNull(instanceID, "instanceID");

		super.sessionActive(parentSession);
		try {
			unlock(parentSession, instanceID);
		} finally {
			super.sessionFinished(parentSession);
		}
	}

	/**
	 * Checks the changed instance and stores it, if it passed the checks, with a template of its own. A rejected change
	 * leaves the instance locked.
	 * 
	 * @param unlock Whether the lock is released after an accepted change.
	 * @return The report of the change; it holds the new instance if the change was accepted.
	 */
	protected ChangeReport change(SessionToken parentSession, ChangeableInstance instance, Locale[] locales,
			boolean unlock) {
		ArgChecks.notNull(instance, "instance");

		super.sessionActive(parentSession);
		try {
			UUID instanceID = instance.getID();
			Template template = instance.getTemplate();
			// Without locales the report uses Locale.ROOT; otherwise only the first locale is
			// used.
			Locale locale = (null != locales && locales.length > 0) ? locales[0] : Locale.ROOT;
			URI base = ProcessElementIdentifierTools.getInstanceIdentifier(getRegistry().getInstanceName(), instance);
			URI[] affected = { base };
			ChangeReport report = new ChangeReport(base, locale, instanceID);

			// the changed instance has to pass the checks of a template deployed for its execution
			SessionToken subSession = executionManager.subSession(parentSession);
			ProcessTemplateCheckRunner runner = new ProcessTemplateCheckRunner(
					getProcessCheckService(subSession).getExecutionProductionChecks());
			// A failed check returns the report without unlocking, so the caller can correct the
			// instance and call change again, or abort.
			if (!runner.performCheck(template, new NodeRelations(template), report)) {
				String msg = "The changes of the instance '%s' were not accepted, since they did not pass the checks.";
				report.addReportEntry(CHANGE_CHECK_ID, ResultType.FAILURE, String.format(msg, instanceID), affected);
				return report;
			}

			// a changed instance has a template of its own (instance specific templates have negative IDs)
			UUID templateID = instance.isStructurallyModified() ? template.getID() : UUIDTools.createNegativeRandomUUID();
			Template instanceTemplate = ProcessManagerStorageTools.changeTemplateValues(template, templateID, getRegistry());
			if (instance instanceof DefaultInstance) {
				((DefaultInstance) instance).setModified(true);
			}

			InstanceManager im = getInstanceManager();
			SessionToken privSession = executionManager.privilegedSubSession(parentSession);
			UUID newInstanceID;
			try {
				// The execution lock keeps the instance from being executed while it is replaced,
				// and it is held only around the update.
				im.getAndLockInstanceForExecution(privSession, instanceID);
			} catch (LockException le) {
				String msg = "The changes of the instance '%s' were not accepted, since the instance is currently executed.";
				report.addReportEntry(CHANGE_CHECK_ID, ResultType.FAILURE, String.format(msg, instanceID), affected);
				return report;
			}
			try {
				subSession = executionManager.subSession(parentSession);
				newInstanceID = im.updateChangeableInstance(subSession, instance, instanceTemplate);
			} catch (LockException le) {
				String msg = "The changes of the instance '%s' were not accepted, since it is not locked for changing by you.";
				report.addReportEntry(CHANGE_CHECK_ID, ResultType.FAILURE, String.format(msg, instanceID), affected);
				return report;
			} finally {
				try {
					im.unlockExecutableInstance(privSession, instanceID);
				} catch (LockException le) {
					String msg = "change: Cannot unlock the instance '%1$s' for execution. Another method may have unlocked it.";
					logger.log(Level.SEVERE, String.format(msg, instanceID), le);
				}
			}
			// When storing produced a new instance ID, the resume flag moves to it, because later
			// unlocks name the new ID; a missing flag becomes false.
			if (!newInstanceID.equals(instanceID)) {
				Boolean resume = resumeOnUnlock.remove(instanceID);
				resumeOnUnlock.put(newInstanceID, Boolean.TRUE.equals(resume));
			}

			subSession = executionManager.subSession(parentSession);
			Instance newInstance = im.getInstance(subSession, newInstanceID);

			// the data manager takes over the data elements of the changed template
			subSession = executionManager.subSession(parentSession);
			// The data manager is resolved for the new instance ID and learns of the changed
			// instance before the change is logged.
			executionManager.getResolvedDataManager(subSession, newInstanceID).instanceChanged(subSession, newInstance);

			long timestamp = System.currentTimeMillis();
			try {
				subSession = executionManager.subSession(parentSession);
				executionManager.getExecutionHistory(subSession, newInstanceID).getWriteAccess().logInstanceChanged(subSession,
						timestamp, newInstance);
			} catch (DataSourceException dse) {
				String msg = "The change of the instance could not be logged to the execution history! [Timestamp(%s), "
						+ "Instance(%s), NewInstance(%s)]";
				logger.log(Level.SEVERE, String.format(msg, timestamp, instanceID, newInstanceID), dse);
			}

			report.newInstanceID = newInstanceID;
			report.newInstance = newInstance;
			String msg = "The changes of the instance '%s' were accepted; the changed instance has the ID '%s'.";
			report.addReportEntry(CHANGE_CHECK_ID, ResultType.OK, String.format(msg, instanceID, newInstanceID), affected);

			// Unlocking uses the new ID, so the resume flag moved above decides whether the
			// instance runs again.
			if (unlock) {
				unlock(parentSession, newInstanceID);
			}
			return report;
		} finally {
			super.sessionFinished(parentSession);
		}
	}

	/**
	 * Releases the lock for changing the instance and resumes it, if it was running before and no lock is left.
	 */
	protected void unlock(SessionToken parentSession, UUID instanceID) {
		InstanceManager im = getInstanceManager();
		try {
			// Releasing a lock the caller does not hold is reported as an access control failure,
			// and nothing is resumed.
			im.unlockInstanceStatus(executionManager.subSession(parentSession), instanceID);
		} catch (LockException le) {
			String msg = "The instance '%s' is not locked for changing by you.";
			throw new ServiceAccessControlException(String.format(msg, instanceID), le);
		}
		// With a change lock still held by some agent, the flag stays in the map until the last
		// lock is released.
		if (null == im.getChangeLockingAgent(instanceID)) {
			resume(parentSession, instanceID, Boolean.TRUE.equals(resumeOnUnlock.remove(instanceID)));
		}
	}

	/**
	 * Resumes the instance if it was running before; a failure is only logged, the instance then stays suspended.
	 */
	protected void resume(SessionToken parentSession, UUID instanceID, boolean wasRunning) {
		// A failed resume only leaves the instance suspended; callers keep going.
		if (!wasRunning) {
			return;
		}
		try {
			instanceControl.resumeInstance(executionManager.subSession(parentSession), instanceID);
		} catch (InvalidInstanceStateException iise) {
			String msg = "The instance '%s' could not be resumed after changing it. It stays suspended.";
			logger.log(Level.WARNING, String.format(msg, instanceID), iise);
		}
	}

	/**
	 * Waits until the instance is (hard) suspended, at most for the configured time.
	 * 
	 * @return Whether the instance is suspended.
	 */
	protected boolean awaitSuspension(SessionToken parentSession, UUID instanceID) {
		// Example with a 250 ms timeout: status is checked at about 0, 100, 200 and 250 ms, with
		// sleeps capped at the 100 ms interval and at the remaining time.
		long end = System.currentTimeMillis() + executionManager.getChangingSuspendTimeout();
		InstanceManager im = getInstanceManager();
		while (true) {
			InstanceExecutionStatus status = im.getInstanceStatus(executionManager.subSession(parentSession), instanceID)
					.getExecutionStatus();
			long remaining = end - System.currentTimeMillis();
			if (InstanceExecutionStatus.IE_SUSPENDED == status || remaining <= 0) {
				// The status is read once more after the deadline, so a suspension that lands
				// during the last sleep is still reported.
				return InstanceExecutionStatus.IE_SUSPENDED == status;
			}
			try {
				Thread.sleep(Math.min(SUSPEND_POLL_INTERVAL, remaining));
			} catch (InterruptedException ie) {
				// The interrupt flag is restored and the wait counts as failed, which makes the
				// caller refuse the change.
				Thread.currentThread().interrupt();
				return false;
			}
		}
	}

	/**
	 * Looked up on every call instead of being cached in a field.
	 */
	protected InstanceManager getInstanceManager() {
		return executionManager.getProcessManager().getInstanceManager();
	}

	protected ProcessCheckService getProcessCheckService(SessionToken session) {
		try {
			return getRegistry().getServiceOfType(session, "ProcessChecks", ProcessCheckService.class);
		} catch (ServiceNotKnownException snke) {
			// The checked lookup failure is turned into an unchecked exception, since change
			// declares no checked exceptions.
			throw new RTServiceNotKnownException(snke);
		}
	}
}
