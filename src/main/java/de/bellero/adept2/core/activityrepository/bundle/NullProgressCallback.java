/*
 * Do-nothing ProgressCallback: every notification is dropped and isCancelled always answers false,
 * so it never asks a task to stop.
 */
package de.bellero.adept2.core.activityrepository.bundle;

/**
 * A progress callback that ignores the progress, used when the caller gives none.
 */
class NullProgressCallback implements ProgressCallback {

	@Override
	public void beginTask(String taskName, int totalWorkUnits) {
	}

	@Override
	public void endTask() {
	}

	@Override
	public void subTask(String subTaskName) {
	}

	@Override
	public void updateProgress(int completedWorkUnits) {
	}

	@Override
	public void updateProtocol(String line) {
	}

	@Override
	public boolean isCancelled() {
		return false;
	}
}
