package de.bellero.adept2.extensions.openofficesupport;

import ag.ion.bion.officelayer.runtime.IOfficeProgressMonitor;

import de.bellero.adept2.util.LoggerTools;

import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A progress monitor class to get feedback for the progress about the OpenOffice initialisation.
 *
 */
public class OOEclipseProgressMonitor
		implements IOfficeProgressMonitor {

	/**
	 * The logger of this monitor.
	 */
	protected final Logger logger;

	/**
	 * The {@link IProgressMonitor} to be injected, obtaining all the information about the progress.
	 */
	private final IProgressMonitor monitor;

	/**
	 * The standard parameterised constructor.
	 *
	 * @param monitor
	 *            the {@link IProgressMonitor} to be injected, obtaining the information about the progress
	 */
	public OOEclipseProgressMonitor(final IProgressMonitor monitor) {

		// Progress values go to the given Eclipse monitor. This logger only records sub tasks.
		this.logger = LoggerTools.getLogger(this);

		this.monitor = monitor;

	}

	/**
	 * Begins the sub task.
	 *
	 * @param subTask
	 *            the information about the next subtask
	 */
	@Override
	public void beginSubTask(final String subTask) {

		// Sub tasks are logged only and not forwarded to the Eclipse monitor.
		this.logger.info("Beginning sub task '" + subTask + "'");

	}

	/**
	 * The begin of a task.
	 *
	 * @param name
	 *            the name of the task
	 * @param totalWork
	 *            the total work to be done
	 */
	@Override
	public void beginTask(final String name, final int totalWork) {

		// The name and total work are passed unchanged. The office reports progress in the same
		// int units through worked().
		this.monitor.beginTask(name, totalWork);

	}

	/**
	 * The task is done.
	 */
	@Override
	public void done() {

		this.monitor.done();

	}

	/**
	 * Details whether the task has been canceled.
	 *
	 * @return the cancellation state of the task
	 */
	@Override
	public boolean isCanceled() {

		return this.monitor.isCanceled();

	}

	/**
	 * Details whether this monitor has to be finalised.
	 *
	 * @return always {@code false}
	 */
	@Override
	public boolean needsDone() {

		// Returns false, so no done() call is requested from this monitor.
		return false;

	}

	/**
	 * Sets the cancellation state of the task.
	 *
	 * @param canceled
	 *            the new state
	 */
	@Override
	public void setCanceled(final boolean canceled) {

		this.monitor.setCanceled(canceled);

	}

	/**
	 * Sets the amount of work considered to be finished in this task.
	 *
	 * @param work
	 *            the work finished
	 */
	@Override
	public void worked(final int work) {

		this.monitor.worked(work);

	}

}
