/*
 * Marks the selected templates as outdated and not instantiable on the server, after the user
 * confirms. setActivePart keeps the active part only if it is refreshable, and selectionChanged
 * enables the action only when such a part exists and at least one selected template has
 * isOutdated false for both flag values. run lists every selected template in a confirmation
 * dialog and then schedules a background job that locks, rewrites, stores and unlocks each
 * template's status in turn. Lock and state failures are collected per template instead of
 * stopping the job; afterwards the part is refreshed and a single status summarises all failures.
 */
package de.bellero.adept2.app.processtemplateeditor.actions;

import de.bellero.adept2.app.processtemplateeditor.Activator;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.core.processmanager.TemplateManager;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.InvalidTemplateStateException;
import de.bellero.adept2.model.processmodel.TemplateReference;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.ui.extraview.RefreshablePart;
import de.bellero.adept2.util.LockException;

import java.util.Collection;
import java.util.UUID;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.progress.IProgressConstants;

/**
 * Outdate status and instantiable of a template
 * 
 *
 */
public class OutdateTemplateStatusAction implements IObjectActionDelegate {

	/**
	 * Current selected templates
	 */
	private Collection<TemplateReference> templs;

	/**
	 * current part
	 */
	private RefreshablePart part;

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
	 */
	public void run(final IAction action) {
		// The confirmation text gets one line per template in the form 'name' (ID), so the user
		// sees exactly which templates will be changed.
		StringBuilder sb = new StringBuilder("Do you really want to outdate the status(es) of template(s):\n\n");

		for (TemplateReference templ : templs) {
			sb.append('\'').append(templ.getName()).append("' (").append(templ.getID()).append(")\n");
		}

		if (MessageDialog.openConfirm(part.getSite().getShell(), "Outdate Template Status", sb.toString())) {
			// The job receives the collection and part as they are now, so later selection or part
			// changes do not affect the running job.
			OutdateTemplateStatusJob job = new OutdateTemplateStatusJob(templs, part);
			job.schedule();
		}
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction, org.eclipse.jface.viewers.ISelection)
	 */
	public void selectionChanged(final IAction action, final ISelection selection) {
		templs = null;
		if (selection instanceof IStructuredSelection) {
			IStructuredSelection structSelection = (IStructuredSelection) selection;
			templs = structSelection.toList();
		}
		// A part is required because run takes its shell for the dialog and the job refreshes it;
		// templates already outdated for both flags alone do not enable the action.
		action.setEnabled(part != null
				&& templs != null
				&& templs.stream().anyMatch(t -> !t.isOutdated(false) && !t.isOutdated(true)));
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IObjectActionDelegate#setActivePart(org.eclipse.jface.action.IAction, org.eclipse.ui.IWorkbenchPart)
	 */
	public void setActivePart(final IAction action, final IWorkbenchPart targetPart) {
		// A part that is not refreshable clears the field, so the action is disabled on the next
		// selection change.
		if (targetPart instanceof RefreshablePart) {
			part = (RefreshablePart) targetPart;
		}
		else {
			part = null;
		}
	}

	/**
	 * Asynchronous background job to outdate statuses.
	 * 
	 *
	 */
	protected static class OutdateTemplateStatusJob
			extends Job {

		/**
		 * templates
		 */
		protected final Collection<TemplateReference> templs;

		/**
		 * current Refreshable part
		 */
		protected final RefreshablePart part;

		/**
		 * Constructor
		 * 
		 * @param templs
		 * @param part
		 */
		public OutdateTemplateStatusJob(final Collection<TemplateReference> templs, final RefreshablePart part) {
			super("Outdating template status");

			this.templs = templs;
			this.part = part;
		}

		/* (non-Javadoc)
		 * @see org.eclipse.core.runtime.jobs.Job#run(org.eclipse.core.runtime.IProgressMonitor)
		 */
		@Override
		protected IStatus run(final IProgressMonitor monitor) {
			// One unit of work per template; worked is only called after a successful update, so
			// with failures the progress does not reach the total before done.
			monitor.beginTask(getName(), templs.size());

			AdministrationService admService = Activator.getDefault().getAdministrationService();
			TemplateManager tm = admService.getProcessManager().getTemplateManager();
			SessionToken session = admService.getSessionToken();
			StringBuilder lock = new StringBuilder();
			StringBuilder templState = new StringBuilder();

			for (TemplateReference templ : templs) {
				UUID templId = templ.getID();

				try {
					// A LockException or InvalidTemplateStateException from any call in this try
					// records the template ID and message under its own heading, and the loop
					// moves on to the next template.
					TemplateStatus status = tm.getAndLockTemplateStatus(session, templId);

					try {
						// Both variants of the outdated and instantiable flags are set, and
						// top-level and subprocess usage are cleared, so the stored status no
						// longer passes the enablement check in selectionChanged.
						status.setOutdated(true, false, null);
						status.setOutdated(true, true, null);
						status.setInstantiable(false, false, null);
						status.setInstantiable(false, true, null);
						status.setTopLevelUsage(false);
						status.setSubprocessUsage(ProcessConstants.TemplateUsage.NO_SUBPROCESS);

						tm.setTemplateStatus(session, status);
					}
					finally {
						// Unlocking in finally releases the lock even when setting or storing the
						// status throws.
						tm.unlockTemplateStatus(session, templ.getID());
					}

					monitor.worked(1);
				}
				catch (LockException le) {
					lock.append(templId).append(": ").append(le.getMessage()).append('\n');
				}
				catch (InvalidTemplateStateException itse) {
					templState.append(templId).append(": ").append(itse.getMessage()).append('\n');
				}
			}

			// The part is refreshed once after all templates, including when some failed, so it
			// shows the templates that were updated.
			part.refresh();

			IStatus res;

			// For example, two lock failures and one state failure yield one error message with a
			// lock section of two lines followed by a status section of one line.
			if (lock.length() > 0 || templState.length() > 0) {
				StringBuilder res1 = new StringBuilder("Could not outdate the following template(s):\n");

				if (lock.length() > 0) {
					res1.append("\nDue to lock problems:\n").append(lock);
				}

				if (templState.length() > 0) {
					res1.append("\nDue to the wrong template status:\n").append(templState);
				}

				res = new Status(IStatus.ERROR, Activator.getDefault().getPluginID(), res1.toString());
			}
			else {
				res = Status.OK_STATUS;
				// KEEP_PROPERTY keeps the finished job visible in the progress view; it is set
				// only when every template was updated.
				setProperty(IProgressConstants.KEEP_PROPERTY, true);
			}

			monitor.done();
			return res;
		}

	}

}
