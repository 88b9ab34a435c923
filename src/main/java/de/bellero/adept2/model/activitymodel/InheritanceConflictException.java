/*
 * Checked exception that carries only a message, so callers must declare it or catch it. The
 * serialVersionUID is fixed at 1.
 */
package de.bellero.adept2.model.activitymodel;

/**
 * Thrown when a branch of the activity repository can't be released because an element conflicts with what it inherits.
 */
public class InheritanceConflictException extends Exception
{
	private static final long serialVersionUID = 1L;

	public InheritanceConflictException(String message)
	{
		super(message);
	}
}
