package de.bellero.adept2.app.monitor.actions.instancecontrol.batch;

import de.bellero.adept2.app.monitor.Activator;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.executionmanager.InstanceControl;
import de.bellero.adept2.model.common.DataConsistencyException;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.processmodel.InstanceReference;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.util.LoggerTools;

import java.util.List;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * Abstract job which conducts a change operation on the selected instances in a batch mode.
 * 
 */

public abstract class AbstractInstanceStatusBatchChangeJob extends Job {

	/**
	 * The default logger.
	 */
	protected final Logger	logger	= LoggerTools.getLogger(this);

	/**
	 * Selected instances.
	 */
	private final IStructuredSelection	instanceRefs;

	/**
	 * Message of the combined status returned when at least one instance failed.
	 */
	protected final String				wholeMsg;
	/**
	 * Per-instance failure message with two %s placeholders, for the instance name and ID.
	 */
	protected final String				indMsg;

	/**
	 * Instance control interface.
	 */
	protected final InstanceControl		instanceControl;


	/**
	 * Constructor
	 * 
	 * @param name
	 *            name of the job
	 * @param descr
	 *            Description of action
	 * @param instanceRefs
	 *            selected instances
	 */
	public AbstractInstanceStatusBatchChangeJob(String name, String descr, IStructuredSelection instanceRefs) {
		super(name);
		// Marks the job as user-initiated, so the platform shows its progress to the user.
		setUser(true);

		wholeMsg = String.format("Batch operation %s failed at least for one instance.", descr);
		// The doubled %% survives this first format as %s, leaving the instance name and ID to be
		// filled in for each failure.
		indMsg = String.format("Could not %s instance '%%s' (%%s).", descr);

		this.instanceRefs = instanceRefs;
		instanceControl = Activator.getDefault().getAdministrationService().getInstanceControl();
	}

	@Override
	protected final IStatus run(IProgressMonitor monitor) {
		List<?> list = instanceRefs.toList();
		String jobName = getName();
		monitor.beginTask(jobName, list.size());
		MultiStatus ret = null;
		IStatus current = null;
		// Collects one child status per failed instance and is returned only if any instance
		// failed.
		ret = new MultiStatus(Activator.getDefault().getPluginID(), IStatus.ERROR, wholeMsg, null);
		for (Object obj : list) {
			// Every element must be an InstanceReference; the cast sits outside the try, so any
			// other element ends the whole job.
			InstanceReference instanceReference = (InstanceReference) obj;
			SessionToken st = Activator.getDefault().getAdministrationService().getSessionToken();
			try {
				monitor.subTask(String.format("%s '%s'", jobName, instanceReference.getName()));
				run(st, instanceReference);
			} catch (InvalidInstanceStateException e) {
				String msg = String.format(indMsg, instanceReference.getName(), instanceReference.getID());
				current = new Status(IStatus.ERROR, Activator.getDefault().getPluginID(), msg, e);
				ret.add(current);
			} catch (InvalidActivityStateException e) {
				String msg = String.format(indMsg, instanceReference.getName(), instanceReference.getID());
				current = new Status(IStatus.ERROR, Activator.getDefault().getPluginID(), msg, e);
				ret.add(current);
			} catch (DataConsistencyException e) {
				String msg = String.format(indMsg, instanceReference.getName(), instanceReference.getID());
				current = new Status(IStatus.ERROR, Activator.getDefault().getPluginID(), msg, e);
				ret.add(current);
			} catch (RuntimeException re) {
				String msg = String.format(indMsg, instanceReference.getName(), instanceReference.getID());
				current = new Status(IStatus.ERROR, Activator.getDefault().getPluginID(), msg, re);
				ret.add(current);
			} finally {
				// Progress advances by one unit per instance, failed or not, matching the total
				// given to beginTask.
				monitor.worked(1);
			}
		}
		monitor.done();
		// current stays null only when no instance failed, which includes an empty selection.
		if (current == null) {
			return Status.OK_STATUS;
		} else {
			return ret;
		}
	}

	/**
	 * Runs the operation for a selected instance
	 * 
	 * @param st the session token to perform the actions 
	 * @param instanceReference the respective instance
	 * @throws InvalidInstanceStateException an invalid state for performing the operation
	 * @throws InvalidActivityStateException an invalid state for an activity
	 * @throws DataConsistencyException for data inconsistencies
	 */
	protected abstract void run(SessionToken st, InstanceReference instanceReference)
			throws InvalidInstanceStateException, InvalidActivityStateException, DataConsistencyException;

}
