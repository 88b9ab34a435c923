package de.bellero.adept2.model.runtimeenvironment;

/**
 * Thrown when a method that must run in the executor thread of a component (e.g. the GUI thread) is called from another thread.
 */
public class InvalidExecutorThreadException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public InvalidExecutorThreadException()
	{
		super("The method was called from a thread other than the executor thread.");
	}
}
