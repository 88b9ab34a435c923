package de.bellero.adept2.core.activityrepository.bundle;

/**
 * Receives the progress of a long running task, e.g. the import or export of a bundle.
 */
public interface ProgressCallback {

	/**
	 * The task starts.
	 * 
	 * @param taskName The name of the task.
	 * @param totalWorkUnits The number of work units the task will report.
	 */
	void beginTask(String taskName, int totalWorkUnits);

	/** The task has ended. */
	void endTask();

	/**
	 * A part of the task starts.
	 * 
	 * @param subTaskName The name of the part.
	 */
	void subTask(String subTaskName);

	/**
	 * Work units have been completed.
	 * 
	 * @param completedWorkUnits The number of work units completed since the last update.
	 */
	void updateProgress(int completedWorkUnits);

	/**
	 * Adds a line to the protocol of the task.
	 * 
	 * @param line The line.
	 */
	void updateProtocol(String line);

	/** @return Whether the task is to be cancelled. */
	boolean isCancelled();
}
