/*
 * Keeps one ProgressMonitor per execution session ID and forwards remote progress calls to it,
 * each under a per-session lock from SessionSynchronisation. add and remove lock with the flag
 * true, while get and the task methods lock with false, and every unlock repeats the flag used to
 * lock. The task methods lock through lockAndCheckSession, which also receives the caller's
 * session token. Each unlock sits in a finally block, so the lock is released even when the
 * monitor is missing or throws. Interruption while locking and LockException are wrapped in
 * InternalServiceException, while a missing monitor reaches the caller as UnknownSessionException.
 */
package de.bellero.adept2.core.runtimeservice.defaultimplementation;

import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.runtimeservice.RemoteProgressMonitor;
import de.bellero.adept2.model.runtimeenvironment.ProgressMonitor;
import de.bellero.adept2.model.runtimeenvironment.TaskState;
import de.bellero.adept2.model.runtimeenvironment.UnknownSessionException;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.LockException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class is thread-safe.
 */
public class DefaultRemoteProgressMonitor implements RemoteProgressMonitor {

	/** The progress monitors indexed by the session IDs. */
	protected final Map<String, ProgressMonitor> monitors;

	/** Verifier for sessions. */
	protected final SessionSynchronisation sessionChecker;

	/**
	 * Create a DefaultRemoteProgressMonitor.
	 * 
	 * @param sessionChecker
	 *        verifier for sessions
	 */
	protected DefaultRemoteProgressMonitor(SessionSynchronisation sessionChecker) {
		// A concurrent map lets different sessions be read and changed in parallel; the
		// per-session lock orders the calls for one session.
		monitors = new ConcurrentHashMap<>();
		this.sessionChecker = sessionChecker;
	}

	/**
	 * Callers hold the session lock when calling this; a missing entry becomes an
	 * UnknownSessionException carrying the session ID.
	 */
	protected ProgressMonitor getOrThrowUSE(String sessionID) throws UnknownSessionException {
		ProgressMonitor ret = monitors.get(sessionID);
		if (ret == null) {
			String msg = "No progress monitor available for the execution session.";
			throw new UnknownSessionException(sessionID, msg);
		}
		return ret;
	}

	/**
	 * Add a progress monitor to this instance.
	 * 
	 * @param sessionID
	 *        the session ID for which the monitor is added
	 * @param monitor
	 *        the monitor to add
	 */
	public void add(String sessionID, ProgressMonitor monitor) {
		// Null or empty IDs and null monitors are rejected before any lock is taken.
		ArgChecks.notEmpty(sessionID, "sessionID");
		ArgChecks.notNull(monitor, "monitor");

		try {
			// The lock is taken outside the inner try, so the finally block only unlocks a lock
			// that was actually acquired.
			sessionChecker.lockSession(true, sessionID);
			try {
				// A second add for the same session ID replaces the earlier monitor.
				monitors.put(sessionID, monitor);
			} finally {
				sessionChecker.unlockSession(true, sessionID);
			}
		} catch (InterruptedException | LockException e) {
			String msg;
			// Both failure kinds share one catch; only the message text depends on which one
			// occurred.
			if (e instanceof InterruptedException) {
				msg = "Interrupted while waiting to lock for adding a progress monitor for execution session '%1$s.";
			} else {
				msg = "Cannot unlock the progress monitor for execution session '%1$s'.";
				msg += " Apparently the current thread does not have the lock."
						+ " This is a programming error, since the thread acquired the lock recently.";
			}
			msg = String.format(msg, sessionID);
			// Lock failures leave this method unchecked, so add declares no checked exception.
			throw new InternalServiceException(msg, e);
		}
	}

	/**
	 * Returns a progress monitor from this instance.
	 * 
	 * @param sessionID
	 *        the session id for which to return a monitor
	 * @return the progress monitor of the given session
	 * @throws UnknownSessionException
	 *         thrown if there is not progress monitor for the given session
	 */
	public ProgressMonitor get(String sessionID) throws UnknownSessionException {
		try {
			sessionChecker.lockSession(false, sessionID);
			try {
				// The monitor is returned after the finally block has released the lock; an
				// UnknownSessionException is not caught here and passes straight to the caller.
				return getOrThrowUSE(sessionID);
			} finally {
				sessionChecker.unlockSession(false, sessionID);
			}
		} catch (InterruptedException | LockException e) {
			String msg;
			if (e instanceof InterruptedException) {
				msg = "Interrupted while waiting to lock for getting the progress monitor for execution session '%1$s.";
			} else {
				msg = "Cannot unlock the progress monitor for execution session '%1$s'.";
				msg += " Apparently the current thread does not have the lock."
						+ " This is a programming error, since the thread acquired the lock recently.";
			}
			msg = String.format(msg, sessionID);
			throw new InternalServiceException(msg, e);
		}
	}

	/**
	 * Removes the progress monitor linked to a certain sessionID.
	 * 
	 * @param sessionID
	 *        the session ID for which the monitor should be removed.
	 */
	public void remove(String sessionID) {
		try {
			sessionChecker.lockSession(true, sessionID);
			try {
				// Removing an ID that has no monitor changes nothing and raises no error.
				monitors.remove(sessionID);
			} finally {
				sessionChecker.unlockSession(true, sessionID);
			}
		} catch (InterruptedException | LockException e) {
			String msg;
			if (e instanceof InterruptedException) {
				msg = "Interrupted while waiting to lock for removing the progress monitor for execution session '%1$s.";
			} else {
				msg = "Cannot unlock the progress monitor for execution session '%1$s'.";
				msg += " Apparently the current thread does not have the lock."
						+ " This is a programming error, since the thread acquired the lock recently.";
			}
			msg = String.format(msg, sessionID);
			throw new InternalServiceException(msg, e);
		}
	}

	@Override
	public void beginTask(SessionToken token, String sessionID) throws UnknownSessionException {
		try {
			// Unlike add, get and remove, the task calls pass the caller's token into the lock
			// step together with the session ID.
			sessionChecker.lockAndCheckSession(token, false, sessionID);
			try {
				getOrThrowUSE(sessionID).beginTask();
			} finally {
				sessionChecker.unlockSession(false, sessionID);
			}
		} catch (InterruptedException | LockException e) {
			String msg;
			if (e instanceof InterruptedException) {
				msg = "Interrupted while waiting to lock for beginning task in progress monitor for execution session '%1$s.";
			} else {
				msg = "Cannot unlock the progress monitor for execution session '%1$s'.";
				msg += " Apparently the current thread does not have the lock."
						+ " This is a programming error, since the thread acquired the lock recently.";
			}
			msg = String.format(msg, sessionID);
			throw new InternalServiceException(msg, e);
		}
	}

	@Override
	public void beginTask(SessionToken token, String sessionID, int overallWorkUnits)
		throws UnknownSessionException {
		try {
			sessionChecker.lockAndCheckSession(token, false, sessionID);
			try {
				// The work-unit count is passed to the monitor unchanged; any range rule is left
				// to the monitor.
				getOrThrowUSE(sessionID).beginTask(overallWorkUnits);
			} finally {
				sessionChecker.unlockSession(false, sessionID);
			}
		} catch (InterruptedException | LockException e) {
			String msg;
			if (e instanceof InterruptedException) {
				msg = "Interrupted while waiting to lock for beginning task in progress monitor for execution session '%1$s.";
			} else {
				msg = "Cannot unlock the progress monitor for execution session '%1$s'.";
				msg += " Apparently the current thread does not have the lock."
						+ " This is a programming error, since the thread acquired the lock recently.";
			}
			msg = String.format(msg, sessionID);
			throw new InternalServiceException(msg, e);
		}
	}

	@Override
	public void progress(SessionToken token, String sessionID) throws UnknownSessionException {
		try {
			sessionChecker.lockAndCheckSession(token, false, sessionID);
			try {
				// Each progress call goes to the monitor registered for this session; without one,
				// UnknownSessionException is thrown while the lock is still released in finally.
				getOrThrowUSE(sessionID).progress();
			} finally {
				sessionChecker.unlockSession(false, sessionID);
			}
		} catch (InterruptedException | LockException e) {
			String msg;
			if (e instanceof InterruptedException) {
				msg = "Interrupted while waiting to lock for progressing progress monitor for execution session '%1$s.";
			} else {
				msg = "Cannot unlock the progress monitor for execution session '%1$s'.";
				msg += " Apparently the current thread does not have the lock."
						+ " This is a programming error, since the thread acquired the lock recently.";
			}
			msg = String.format(msg, sessionID);
			throw new InternalServiceException(msg, e);
		}
	}

	@Override
	public void endTask(SessionToken token, String sessionID) throws UnknownSessionException {
		try {
			sessionChecker.lockAndCheckSession(token, false, sessionID);
			try {
				getOrThrowUSE(sessionID).endTask();
			} finally {
				sessionChecker.unlockSession(false, sessionID);
			}
		} catch (InterruptedException | LockException e) {
			String msg;
			if (e instanceof InterruptedException) {
				msg = "Interrupted while waiting to lock for ending task in progress monitor for execution session '%1$s.";
			} else {
				msg = "Cannot unlock the progress monitor for execution session '%1$s'.";
				msg += " Apparently the current thread does not have the lock."
						+ " This is a programming error, since the thread acquired the lock recently.";
			}
			msg = String.format(msg, sessionID);
			throw new InternalServiceException(msg, e);
		}
	}

	@Override
	public void setTaskState(SessionToken token, String sessionID, TaskState taskState)
		throws UnknownSessionException {
		try {
			sessionChecker.lockAndCheckSession(token, false, sessionID);
			try {
				// The task state is forwarded as given, with the same lock, lookup and error
				// handling as the other task methods.
				getOrThrowUSE(sessionID).setTaskState(taskState);
			} finally {
				sessionChecker.unlockSession(false, sessionID);
			}
		} catch (InterruptedException | LockException e) {
			String msg;
			if (e instanceof InterruptedException) {
				msg = "Interrupted while waiting to lock for setting task state in progress monitor for execution session '%1$s.";
			} else {
				msg = "Cannot unlock the progress monitor for execution session '%1$s'.";
				msg += " Apparently the current thread does not have the lock."
						+ " This is a programming error, since the thread acquired the lock recently.";
			}
			msg = String.format(msg, sessionID);
			throw new InternalServiceException(msg, e);
		}
	}

}
