/*
 * Checked exception for schedule failures, built from both a message and an underlying cause.
 */
package de.bellero.adept2.core.timemanager;

public class ScheduleResolutionException extends Exception
{

	private static final long serialVersionUID = 8382880644759455224L;

	public ScheduleResolutionException(String message, Throwable reason)
	{
		super(message, reason);
	}

}
