package de.bellero.adept2.app.activityrepositoryeditor.actions;

import de.bellero.adept2.core.activityrepository.bundle.ProgressCallback;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Adapter between the {@link ProgressCallback} and the {@link IProgressMonitor} of the Eclipse workbench.
 *
 */
public class ProgressMonitorAdapter implements ProgressCallback {

	/**
	 * Forwards ProgressCallback calls to the workbench monitor and clips reported work to the
	 * total announced in beginTask.
	 */
	private final IProgressMonitor progressMonitor;
	/**
	 * Set by beginTask. It caps the running sum in updateProgress.
	 */
	private int totalWorkUnits;
	/**
	 * Running sum of units forwarded so far. It never exceeds totalWorkUnits.
	 */
	private int totalCompletedWorkUnits;


	/**
	 * Creates a new instance with the given {@link IProgressMonitor}
	 * 
	 * @param progressMonitor
	 *            the monitor to adapt
	 */
	public ProgressMonitorAdapter(IProgressMonitor progressMonitor)
	{
		this.progressMonitor = progressMonitor;
	}

	/**
	 * Calls the beginTask of the {@link IProgressMonitor} and remember the total work units.
	 * 
	 * @param taskName
	 *            the task name
	 * @param totalWorkUnits
	 *            the number of work units
	 */
	@Override
	public void beginTask(String taskName, int totalWorkUnits)
	{
		this.totalWorkUnits = totalWorkUnits;
		progressMonitor.beginTask(taskName, totalWorkUnits);
	}

	/**
	 * Calls the done of the {@link IProgressMonitor}. This method is called when the task is finished.
	 */
	@Override
	public void endTask()
	{
		progressMonitor.done();
	}

	/**
	 * Calls the subTask of the {@link IProgressMonitor}
	 * 
	 * @param subTaskName
	 *            the name of the subtask which is going on right now
	 */
	@Override
	public void subTask(String subTaskName)
	{
		progressMonitor.subTask(subTaskName);
	}

	/**
	 * Calls the worked method of the {@link IProgressMonitor} by the given number of units.
	 * 
	 * @param completedWorkUnits
	 *            the number of units which has done since the last call.
	 */
	@Override
	public void updateProgress(int completedWorkUnits)
	{
		// Example: total 10, already 8, update of 5 gives worked(2) and a sum of 10. Every later
		// update then gives worked(0).
		if (this.totalCompletedWorkUnits + completedWorkUnits > totalWorkUnits)
		{
			// never report more work units to the monitor than announced in beginTask
			progressMonitor.worked(totalWorkUnits - totalCompletedWorkUnits);
			this.totalCompletedWorkUnits = totalWorkUnits;
		}
		else
		{
			// Within the total the increment is passed through unchanged.
			progressMonitor.worked(completedWorkUnits);
			this.totalCompletedWorkUnits += completedWorkUnits;
		}
	}

	/**
	 * Does nothing; protocol messages are not displayed.
	 * 
	 * @param line
	 *            the message to add to the protocol
	 */
	@Override
	public void updateProtocol(String line)
	{
		// not supported
	}

	/**
	 * Asks the workbench progress monitor if the work was canceled.
	 * 
	 * @return true if the user canceled the work in the workbench
	 */
	@Override
	public boolean isCancelled()
	{
		// Only reads the monitor's flag; cancelling the work itself is left to the caller.
		return progressMonitor.isCanceled();
	}
}
