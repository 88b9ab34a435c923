/*
 * Extending IllegalArgumentException makes it unchecked, so callers need not declare it; it keeps
 * the URIs the reference asked for and those of the manager that was called.
 */
package de.bellero.adept2.model.execution;

import java.net.URI;
import java.util.Arrays;

/**
 * Thrown when an instance is addressed at an execution manager that doesn't manage it.
 */
public class WrongExecutionManagerException extends IllegalArgumentException
{
	private static final long serialVersionUID = 1L;

	/** The execution manager URIs of the reference. */
	private final URI[] requestedURIs;

	/** The URIs of the execution manager that was called. */
	private final URI[] executionManagerURIs;

	public WrongExecutionManagerException(URI[] requestedURIs, URI[] executionManagerURIs)
	{
		// Arrays.toString lists each array's URIs and prints null for a null array.
		super("The instance is managed by the execution manager " + Arrays.toString(requestedURIs)
			+ ", not by the execution manager " + Arrays.toString(executionManagerURIs) + ".");
		// Both arrays are stored as passed, without copying.
		this.requestedURIs = requestedURIs;
		this.executionManagerURIs = executionManagerURIs;
	}

	/** @return the execution manager URIs of the reference */
	public URI[] getRequestedURIs()
	{
		return requestedURIs;
	}

	/** @return the URIs of the execution manager that was called */
	public URI[] getExecutionManagerURIs()
	{
		return executionManagerURIs;
	}
}
