/*
 * Task lifecycle values stored by SimpleProgressMonitor and shown first by its toString.
 */
package de.bellero.adept2.model.runtimeenvironment;

/**
 * The state of the task of an executing activity, as reported through its {@link ProgressMonitor}.
 */
public enum TaskState
{
	OPEN, ASSIGNED, CALCULATING, FINISHED
}
