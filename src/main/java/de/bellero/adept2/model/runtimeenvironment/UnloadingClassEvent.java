/*
 * Carries one flag to the static unloadingClass hook of a component class, so the hook can tell a
 * shared class, which outlives single components, from one unloaded with its component.
 */
package de.bellero.adept2.model.runtimeenvironment;

/**
 * Handed to the static method <code>unloadingClass(UnloadingClassEvent)</code> of an executable component class before the
 * class is unloaded, so the class can free its static resources.
 */
public class UnloadingClassEvent
{
	/** Whether the class is shared among components (and unloaded only at shutdown). */
	private final boolean shared;

	public UnloadingClassEvent(boolean shared)
	{
		this.shared = shared;
	}

	/** @return whether the class is shared among components */
	public boolean isShared()
	{
		return shared;
	}
}
