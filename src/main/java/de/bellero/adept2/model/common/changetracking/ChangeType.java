package de.bellero.adept2.model.common.changetracking;

/**
 * The kind of change of a tracked element.
 */
public enum ChangeType
{
	/** Not changed. */
	NONE,
	/** Added. */
	ADDED,
	/** Changed. */
	CHANGED,
	/** Removed. */
	REMOVED
}
