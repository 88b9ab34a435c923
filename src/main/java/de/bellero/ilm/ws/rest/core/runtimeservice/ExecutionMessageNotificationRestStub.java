/*
 * Sends execution messages to a callback URL supplied by the client, by POSTing them as JSON to
 * the path declared in ExecutionMessageNotificationRest. dispatch and notify build the request the
 * same way: they serialise the message into the body and register server-error responses as
 * IlmException. They differ only in whether they read a ReplyMessage from a 200 response or read
 * no reply at all. Every failure, whether in serialisation or on the remote side, leaves as an
 * InternalServiceException whose text names the request.
 */
package de.bellero.ilm.ws.rest.core.runtimeservice;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.LogService;
import de.bellero.ilm.core.runtimeservice.ExecutionMessageRespondingCallback;
import de.bellero.ilm.model.runtimeenvironment.messages.execution.ExecutionMessage;
import de.bellero.ilm.model.runtimeenvironment.messages.execution.ReplyMessage;
import de.bellero.ilm.util.IlmException;
import de.bellero.ilm.ws.rest.base.service.AbstractRestStub;

import java.io.IOException;
import java.net.URL;
import java.util.function.Supplier;

import javax.ws.rs.core.Response;

public class ExecutionMessageNotificationRestStub
	extends AbstractRestStub
	implements ExecutionMessageRespondingCallback {

	public ExecutionMessageNotificationRestStub(URL url, Supplier<ObjectMapper> om, LogService logService) {
		// The fixed version string is passed to the base stub together with the callback URL. Both
		// stay the same for every message sent through this instance.
		super(url, "5.0.0", om, logService);
	}
	
	/**
	 * @see ExecutionMessageRespondingCallback#dispatch(ExecutionMessage)
	 */
	@Override
	public ReplyMessage<?> dispatch(ExecutionMessage message) {
		Request req = post(ExecutionMessageNotificationRest.PATH_DISPATCH);
		
		try {
			req.setBody(getJsonFor(ExecutionMessage.class, message));
		}
		catch(IOException ioe) {
			// If the message cannot be turned into JSON, nothing is sent. The session and message
			// IDs go into the text so that the lost message can be traced.
			String msg = "Creating the JSON string failed for execution message (session ID: '%s', message ID: %d) "
				+ "to be sent as body via '%s'.";
			msg = String.format(msg, message.sessionId, message.messageId, req);
			throw new InternalServiceException(msg, ioe);
		}
		
		// This registration must happen before the response is read. It makes a 5xx reply surface
		// as the IlmException caught below instead of as an ordinary result.
		req.addExceptionalResponse(Response.Status.Family.SERVER_ERROR, true, IlmException.class);
		
		try {
			// Only status 200 counts as success, and the body is read as the ReplyMessage base
			// type.
			return req.getResponse(Response.Status.OK, ReplyMessage.class);
		}
		catch(IlmException ie) {
			String msg = "An unexpected exception occurred when retrieving the response of the '%s'.";
			msg = String.format(msg, req);
			throw new InternalServiceException(msg, ie);
		}
	}
	
	/**
	 * @see ExecutionMessageRespondingCallback#notify(ExecutionMessage)
	 */
	@Override
	public void notify(ExecutionMessage message) {
		Request req = post(ExecutionMessageNotificationRest.PATH_DISPATCH);
		
		try {
			req.setBody(getJsonFor(ExecutionMessage.class, message));
		}
		catch(IOException ioe) {
			String msg = "Creating the JSON string failed for execution message (session ID: '%s', message ID: %d) "
				+ "to be sent as body via '%s'.";
			msg = String.format(msg, message.sessionId, message.messageId, req);
			throw new InternalServiceException(msg, ioe);
		}
		
		req.addExceptionalResponse(Response.Status.Family.SERVER_ERROR, true, IlmException.class);
		
		try {
			// The request is the same as in dispatch, but no reply body is read, so whatever the
			// receiver answers is not passed back to the caller.
			req.getVoidResponse();
		}
		catch(IlmException ie) {
			String msg = "An unexpected exception occurred when retrieving the response of the '%s'.";
			msg = String.format(msg, req);
			throw new InternalServiceException(msg, ie);
		}
	}
}
