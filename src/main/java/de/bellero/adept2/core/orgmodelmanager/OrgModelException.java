/*
 * Unchecked exception for failures inside the org model, with a message and optionally a cause.
 * Because it extends RuntimeException, DefaultGlobalSecurityManager catches it explicitly where
 * reading a rich agent may fail.
 */
package de.bellero.adept2.core.orgmodelmanager;

/**
 * Thrown when an access to or a change of the organisational model fails, e.g. because an
 * entity does not exist, an attribute does not fit its type or the agent lacks the right.
 * Unchecked: the org model code throws it from methods that don't declare it.
 */
public class OrgModelException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public OrgModelException(String message)
	{
		super(message);
	}

	public OrgModelException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
