package de.bellero.adept2.model.communication.webservice;

import java.util.UUID;

/**
 * An exception returned by a web service that carries the id of its server log entry and whose
 * stack trace can be suppressed from the response.
 */
public interface StackSuppressingException
{
	/**
	 * @return The id of the server log entry for this exception, may be {@code null}.
	 */
	public UUID getLogId();

	/**
	 * @param serverLogId
	 *          The id of the server log entry for this exception.
	 */
	public void setLogId(UUID serverLogId);

	/**
	 * @param suppressStack
	 *          Whether the stack trace is suppressed from the response.
	 */
	public void setSuppressStack(boolean suppressStack);
}
