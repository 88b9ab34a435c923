/*
 * Turns exceptions into ExpectedExceptions that carry a response status, and hands out server log
 * IDs for them. wrapExpectedException reuses an exception that is already a
 * StackSuppressingException and wraps any other. It gives the exception a log ID only if it has
 * none, and decides on each request whether its stack is hidden. getServerLogId reads that ID back
 * from either form, and both methods fall back to newServerLogId.
 */
package de.bellero.ilm.ws.rest.base.service;

import de.bellero.adept2.base.communication.rest.ExceptionHandler;
import de.bellero.adept2.base.communication.rest.RequestHandler;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.model.communication.webservice.StackSuppressingException;
import de.bellero.ilm.util.WrappingException;

import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response.StatusType;

/**
 * The {@link ExceptionHandler} of the ARESt resources. Exceptions which are no
 * {@link StackSuppressingException} are wrapped in a {@link WrappingException}. Each response
 * exception gets a server log ID whose upper 64 bits are the time of its creation, and its stack
 * is suppressed if the server configuration says so and the client does not ask to keep it.
 */
public class ExceptionHandling implements ExceptionHandler {

	private final boolean suppressStack;

	private final RequestHandler requestHandler;

	private final Logger logger;

	/**
	 * @param suppressStack whether to suppress the stacks in exceptional responses by default
	 * @param requestHandler gives access to the header data of the current request
	 * @param logService the log service
	 */
	public ExceptionHandling(boolean suppressStack, RequestHandler requestHandler, LogService logService) {
		this.suppressStack = suppressStack;
		this.requestHandler = requestHandler;
		this.logger = logService.getClassSpecificJulLogger(getClass());
	}

	@Override
	public ExpectedException wrapExpectedException(Exception e, StatusType status) {
		StackSuppressingException sse;
		if (e instanceof StackSuppressingException) {
			sse = (StackSuppressingException) e;
		} else {
			sse = new WrappingException(e);
		}
		// An ID that is already present is kept, so wrapping the same exception twice reports the
		// same ID.
		if (null == sse.getLogId()) {
			sse.setLogId(newServerLogId());
		}
		// Recomputed on every call: with suppressStack true and a client asking to keep the stack,
		// the result is false; with suppressStack false the stack is never suppressed.
		sse.setSuppressStack(suppressStack && !requestHandler.keepExceptionStack());

		// The guard skips String.format when FINER is off; the null check on e keeps the message
		// from failing when no exception was passed.
		if (logger.isLoggable(Level.FINER)) {
			String msg = "Wrapped %s with serverLogId '%s' for a response with status %d.";
			logger.finer(String.format(msg, null == e ? null : e.getClass().getName(), sse.getLogId(),
					status.getStatusCode()));
		}
		return new ExpectedException(sse, status, e);
	}

	@Override
	public UUID getServerLogId(Throwable t) {
		if (t instanceof ExpectedException) {
			StackSuppressingException sse = ((ExpectedException) t).getResponseException();
			if (null != sse && null != sse.getLogId()) {
				return sse.getLogId();
			}
		} else if (t instanceof StackSuppressingException) {
			UUID id = ((StackSuppressingException) t).getLogId();
			if (null != id) {
				return id;
			}
		}
		// Reached for any other throwable or when no ID is set, so repeated calls for such a
		// throwable give different IDs.
		return newServerLogId();
	}

	/**
	 * @return a new log ID, the upper 64 bits holding the current time in ms
	 */
	protected static UUID newServerLogId() {
		// The most significant 64 bits equal the millisecond clock and the least significant are
		// random, so IDs created in the same millisecond still differ.
		return new UUID(System.currentTimeMillis(), ThreadLocalRandom.current().nextLong());
	}
}
