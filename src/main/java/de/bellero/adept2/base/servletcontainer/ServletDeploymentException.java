/*
 * Checked exception for a failed deployment or undeployment, carrying a message, a cause, or both
 * through the standard Exception constructors.
 */
package de.bellero.adept2.base.servletcontainer;

/**
 * Thrown when a servlet cannot be deployed or undeployed.
 */
public class ServletDeploymentException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ServletDeploymentException(String message)
	{
		super(message);
	}

	public ServletDeploymentException(Throwable cause)
	{
		super(cause);
	}

	public ServletDeploymentException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
