/*
 * Carries a ServiceNotKnownException through code that cannot declare that checked exception,
 * reusing its message and keeping it as the cause.
 */
package de.bellero.adept2.base.service;

/**
 * Unchecked wrapper of a {@link ServiceNotKnownException} for methods that
 * cannot declare the checked exception.
 */
public class RTServiceNotKnownException extends ADEPT2ServiceException
{
	private static final long serialVersionUID = 1L;

	/**
	 * Creates the exception wrapping a {@link ServiceNotKnownException}.
	 *
	 * @param snke
	 *            The wrapped exception.
	 */
	public RTServiceNotKnownException(ServiceNotKnownException snke)
	{
		super(snke.getMessage(), snke);
	}

	/**
	 * @return The wrapped {@link ServiceNotKnownException}.
	 */
	public ServiceNotKnownException getWrappedException()
	{
		// The cast holds because the only constructor sets the cause to a
		// ServiceNotKnownException.
		return (ServiceNotKnownException) getCause();
	}
}
