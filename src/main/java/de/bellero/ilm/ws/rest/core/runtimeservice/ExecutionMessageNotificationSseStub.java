/*
 * Delivers an execution message over an already registered server-sent-events connection,
 * identified by the UUID given at construction, instead of calling a URL. notify labels the event,
 * obtains an event builder, fills it with the message as JSON and sends it. It then blocks for up
 * to one minute until the send completes. A closed connection, a timeout, an interruption or a
 * checked send failure all end as ServiceConnectionException. Unchecked exceptions and errors,
 * including those that caused a failed send, are rethrown unchanged.
 */
package de.bellero.ilm.ws.rest.core.runtimeservice;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.communication.rest.SseHandler;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.model.communication.ServiceConnectionException;
import de.bellero.ilm.core.runtimeservice.ExecutionMessageCallback;
import de.bellero.ilm.model.runtimeenvironment.messages.execution.ExecutionMessage;
import de.bellero.ilm.ws.rest.base.service.AbstractSseStub;

import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;
import java.util.logging.Level;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.sse.OutboundSseEvent;

public class ExecutionMessageNotificationSseStub
	extends AbstractSseStub
	implements ExecutionMessageCallback {

	public ExecutionMessageNotificationSseStub(
		UUID sseConn, 
		SseHandler sseHandler,
		Supplier<ObjectMapper> om, 
		LogService logService) {
		
		super(sseConn, sseHandler, om, logService);
	}
	
	/**
	 * @see ExecutionMessageCallback#notify(ExecutionMessage)
	 */
	@Override
	public void notify(ExecutionMessage message) {
		String event = "%s for execution message (session ID: '%s', message ID: %d)";
		// The label is used only in log and exception text, for example "execution-message for
		// execution message (session ID: 'abc', message ID: 7)".
		event = String.format(event, RemoteActivityStartingRest.SSE_NAME_EXECUTION_MESSAGE, message.sessionId, message.messageId);
		
		// Checking the level first avoids building the string when FINER logging is off.
		if(logger.isLoggable(Level.FINER)) {
			String msg = "About to send a %s via SSE.";
			msg = String.format(msg, event);
			logger.finer(msg);
		}
		
		// null if the client has closed the connection
		OutboundSseEvent.Builder builder = getNewSseEventBuilder();
		// A missing builder means the client left before anything was sent. Throwing instead of
		// returning lets the sender learn that the message was not delivered.
		if(builder == null) {
			String msg = "Sending the %s SSE failed. "
				+ "The client has closed the connection. "
				+ "The execution message will not get through, the sender will get a ServiceConnectionException.";
			msg = String.format(msg, event);
			
			if(logger.isLoggable(Level.INFO)) {
				logger.info(msg);
			}
			
			throw new ServiceConnectionException(msg);
		}
		
		// The event name set here is the one clients filter on and the one the SSE operations
		// quote in their descriptions. The JSON media type controls how the message data is
		// written.
		builder
    		.mediaType(MediaType.APPLICATION_JSON_TYPE)
    		.name(RemoteActivityStartingRest.SSE_NAME_EXECUTION_MESSAGE)
    		.data(ExecutionMessage.class, message);
		
		// null if the client has closed the connection
		Future<?> res = sendEvent(builder);
		// The connection can also close between getting the builder and sending, so a null future
		// is handled exactly like a null builder.
		if(res == null) {
			String msg = "Sending the %s SSE failed. "
				+ "The client has closed the connection. "
				+ "The execution message will not get through, the sender will get a ServiceConnectionException.";
			msg = String.format(msg, event);
			
			if(logger.isLoggable(Level.INFO)) {
				logger.info(msg);
			}
			
			throw new ServiceConnectionException(msg);
		}
		
		// wait until the event is sent to its recipient
		try {
			// we wait for max. 1 minute
			res.get(1, TimeUnit.MINUTES);
			
			if(logger.isLoggable(Level.FINE)) {
				String msg = "Sent a %s via SSE.";
				msg = String.format(msg, event);
				logger.fine(msg);
			}
		}
		catch(RuntimeException re) {
			// These two catches come before the multi-catch so that unchecked failures leave as
			// they are; only the three checked exceptions below are translated.
			throw re; // forwarding exception
		}
		catch(Error err) {
			throw err; // forwarding error
		}
		catch(InterruptedException | ExecutionException | TimeoutException e) {
			// get the cause of a failed execution
			Throwable t;
			// An ExecutionException only wraps the real failure of the send, so its cause is
			// unwrapped. For example, an IllegalStateException raised while sending is rethrown as
			// that same IllegalStateException.
			if(e instanceof ExecutionException) {
				t = e.getCause();
			}
			else {
				t = e;
			}
			
			if(t instanceof RuntimeException) {
				throw (RuntimeException)t; // forwarding exception
			}
			if(t instanceof Error) {
				throw (Error)t; // forwarding error
			}
			
			String msg;
			// The text tells which of the three cases happened. The interrupt or timeout itself,
			// or the checked cause of a failed send, is kept as the cause of the new exception.
			if(e instanceof InterruptedException) {
				msg = "Interrupted while waiting for sending the asynchronous %s. Forwarding a ServiceConnectionException.";
			}
			else if(e instanceof TimeoutException) {
				msg = "Sending the %s asynchronously did not succeed within one minute. Forwarding a ServiceConnectionException.";
			}
			else {
				msg = "Sending the %s failed with an unexpected exception."
					+ " Wrapping ìt in a ServiceConnectionException.";
			}
			msg = String.format(msg, event);
			throw new ServiceConnectionException(msg, t);
		}
	}
}
