package de.bellero.adept2.model.activitymodel;

/**
 * Thrown when a branch of the activity repository can't be released because an element was changed in another revision meanwhile.
 */
public class RevisionConflictException extends Exception
{
	private static final long serialVersionUID = 1L;

	public RevisionConflictException(String message)
	{
		super(message);
	}
}
