/*
 * Wraps one template's status as an editor input that holds the repository lock on that status for
 * as long as the input lives. The constructor locks the status, stores it in the inherited shared
 * templateStatus holder and registers an Unlock task with Cleanup. unlock() and that task release
 * the lock, and doSave writes edits back under a fresh lock. An optional listener hears of lock
 * changes from the constructor and the Unlock task, and of saved changes from doSave, each time
 * with the process type taken from the proxy.
 */
package de.bellero.adept2.ui.processrepositorybrowser;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.processrepository.ProcessRepository;
import de.bellero.adept2.model.processmodel.InvalidTemplateStateException;
import de.bellero.adept2.model.processmodel.TemplateProxy;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.ui.processediting.AbstractTemplateStatusInput;
import de.bellero.adept2.ui.statushandling.StatusTools;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.Cleanup;
import de.bellero.adept2.util.CleanupTask;
import de.bellero.adept2.util.LockException;

import java.util.Arrays;
import java.util.UUID;

import org.apache.commons.lang3.mutable.Mutable;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * TemplateStatusInput backed by a process repository, i.e. via a {@link TemplateManager}.
 *
 */
public class RepositoryTemplateStatusInput extends AbstractTemplateStatusInput {

	/** Used to retrieve data, specifically for the {@link #templateStatus}. */
	private final ProcessRepository repository;
	/**
	 * Process type of the proxy, passed to the listener with every notification.
	 */
	protected final String procType;
	protected final TemplateStatusChangeListener templateStatusChangeListener;

	/**
	 * Handle returned by Cleanup when the Unlock task is added; unlock() runs it explicitly.
	 */
	protected final Cleanup<RuntimeException> unlock;

	/**
	 * @param repository The repository of which the template is a part.
	 * @param proxy The TemplateProxy representing the template to work on.
	 * @throws LockException In case the TemplateStatus cannot be locked.
	 */
	public RepositoryTemplateStatusInput(ProcessRepository repository, TemplateProxy proxy, TemplateStatusChangeListener templateStatusChangeListener) throws LockException {

		ArgChecks.notNull(repository, "repository");
		ArgChecks.notNull(proxy, "proxy");

		this.repository = repository;

		SessionToken st = getToken();
		// Stays false until the cleanup task is registered, so the finally block releases the lock
		// just taken if storing the status or registering fails; once true, releasing the lock
		// becomes the Unlock task's job.
		boolean ok = false;
		procType = proxy.getProcessType();

		TemplateStatus ts = repository.getTemplateManager().getAndLockTemplateStatus(st, proxy.getID());

		try {
			templateStatus.setValue(ts);
			unlock = Cleanup.register(this).addTask(new Unlock(this.templateStatus, repository, procType, templateStatusChangeListener));
			ok = true;
		} finally {
			if (!ok) {
				repository.getTemplateManager().unlockTemplateStatus(st, proxy.getID());
			}
		}

		this.templateStatusChangeListener = templateStatusChangeListener;

		// The listener, which may be null, is told about the new lock only after init has run.
		init(ts, proxy.getName());
		if (templateStatusChangeListener != null) {
			templateStatusChangeListener.templateLockChanged(procType, ts);
		}
	}

	@Override
	public void doSave(IProgressMonitor monitor) throws LockException, InvalidTemplateStateException {

		// The status is locked again around the write and unlocked in finally, so a failing
		// setTemplateStatus still releases that lock; the listener hears of the save only if no
		// exception escaped.
		SessionToken st = getToken();
		TemplateStatus ts = templateStatus.getValue();
		UUID id = ts.getTemplateID();
		repository.getTemplateManager().getAndLockTemplateStatus(st, id);

		try {
			repository.getTemplateManager().setTemplateStatus(st, ts);
		} finally {
			repository.getTemplateManager().unlockTemplateStatus(st, id);
		}
		if (templateStatusChangeListener != null) {
			templateStatusChangeListener.templateStatusChanged(procType, ts);
		}
	}

	private SessionToken getToken() {
		return Activator.getDefault().getAdministrationService().getSessionToken();
	}

	public boolean exists() {
		return false;
	}

	@Override
	public boolean equals(Object obj) {

		// Two inputs are equal when both hold no status, or both hold statuses with the same
		// template ID; the instanceof check also makes null unequal.
		if (!(obj instanceof RepositoryTemplateStatusInput))
			return false;

		RepositoryTemplateStatusInput other = (RepositoryTemplateStatusInput) obj;

		TemplateStatus myTs = templateStatus.getValue();
		TemplateStatus otherTs = other.templateStatus.getValue();

		boolean ret;
		if (myTs == null)
			ret = otherTs == null;
		else
			ret = otherTs != null && myTs.getTemplateID().equals(otherTs.getTemplateID());

		return ret;
	}

	protected boolean sameSource(AbstractTemplateStatusInput other) {

		// Inputs share a source only if both are repository inputs whose repositories report
		// element-wise equal URI arrays.
		boolean ret = other != null && other instanceof RepositoryTemplateStatusInput;
		if (ret) {
			RepositoryTemplateStatusInput otherRepInput = (RepositoryTemplateStatusInput) other;
			ret = Arrays.equals(repository.getURIs(), otherRepInput.repository.getURIs());
		}

		return ret;
	}

	/**
	 * clean() must run before the holder is cleared, because the Unlock task reads the same holder
	 * and does nothing once it is null, so clearing first would skip the unlock; clearing
	 * afterwards makes any later cleanup run a no-op.
	 */
	public void unlock() {
		unlock.clean();
		templateStatus.setValue(null);
	}

	/**
	 * Cleanup task that releases the lock on whatever status the shared holder contains at the
	 * time it runs.
	 */
	protected static final class Unlock extends CleanupTask.AbstractCleanupTask<RuntimeException> {

		protected final Mutable<TemplateStatus> templateStatus;
		private final ProcessRepository repository;
		protected final String procType;
		protected final TemplateStatusChangeListener templateStatusChangeListener;

		protected Unlock(Mutable<TemplateStatus> templateStatus, ProcessRepository repository, String procType, TemplateStatusChangeListener templateStatusChangeListener) {
			super("RepositoryTemplateStatusInputUnlock");
			this.templateStatus = templateStatus;
			this.repository = repository;
			this.procType = procType;
			this.templateStatusChangeListener = templateStatusChangeListener;

		}

		@Override
		public void cleanup(boolean explicit) throws RuntimeException {
			// A null holder means the status was already released through unlock(), so nothing is
			// left to do.
			TemplateStatus ts = templateStatus.getValue();
			if (ts == null)
				return;

			try {
				SessionToken st = Activator.getDefault().getAdministrationService().getSessionToken();
				repository.getTemplateManager().unlockTemplateStatus(st, ts.getTemplateID());
				if (templateStatusChangeListener != null)
					templateStatusChangeListener.templateLockChanged(procType, ts);
			} catch (LockException e) {
				// The LockException is reported through StatusTools instead of being thrown, since
				// the task only declares RuntimeException.
				String message = "LockException while unlocking TemplateStatus!";
				StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), message, e);
			}

		}
	}

	/**
	 * Callback keyed by process type; templateLockChanged fires on locking and unlocking,
	 * templateStatusChanged after a successful save.
	 */
	public interface TemplateStatusChangeListener {
		void templateStatusChanged(String processType, TemplateStatus templateStatus);

		void templateLockChanged(String processType, TemplateStatus templateStatus);
	}
}
