/*
 * Checked exception for org policies that can't be parsed or resolved; checkLogonACL turns it into
 * an AuthenticationException.
 */
package de.bellero.adept2.core.orgmodelmanager;

/**
 * Thrown when a staff assignment rule (org policy) can't be parsed or resolved.
 */
public class PolicyResolutionException extends Exception
{
	private static final long serialVersionUID = 1L;

	public PolicyResolutionException(String message)
	{
		super(message);
	}

	public PolicyResolutionException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
