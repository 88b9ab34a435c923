package de.bellero.adept2.model.execution;

/**
 * An executable instance that tracks which of its properties changed since it was created or last stored.
 */
public interface ExecutableInstancePropertyTracker
{
	/**
	 * Forgets the tracked changes, e.g. after the instance was stored.
	 */
	public void clearChangedProperties();
}
