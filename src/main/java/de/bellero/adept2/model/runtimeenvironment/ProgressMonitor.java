package de.bellero.adept2.model.runtimeenvironment;

/**
 * Receives the progress of the task of an executing activity.
 */
public interface ProgressMonitor
{
	/** Begins a task of unknown size. */
	public void beginTask();

	/** Begins a task of the given number of work units; -1 stands for an unknown size. */
	public void beginTask(int overallWorkUnits);

	/** Reports one more work unit done. */
	public void progress();

	public void endTask();

	public void setTaskState(TaskState taskState);
}
