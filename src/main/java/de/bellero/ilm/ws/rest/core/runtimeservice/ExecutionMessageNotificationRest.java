/*
 * Declares the HTTP contract that a client exposes when it starts or resumes an activity with a
 * callback URL. The server POSTs one JSON ExecutionMessage to the dispatch path and reads back a
 * reply. The REST stub in the same package builds both its dispatch and notify requests from the
 * path constant below, so that constant is the only link between this contract and the sending
 * side.
 */
package de.bellero.ilm.ws.rest.core.runtimeservice;

import de.bellero.adept2.model.communication.webservice.OperationResponse;
import de.bellero.adept2.model.communication.webservice.OperationResponses;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.ilm.model.runtimeenvironment.messages.execution.BooleanReplyMessage;
import de.bellero.ilm.model.runtimeenvironment.messages.execution.ExecutionMessage;
import de.bellero.ilm.model.runtimeenvironment.messages.execution.NullReplyMessage;
import de.bellero.ilm.model.runtimeenvironment.messages.execution.PrepareCommitMessage;
import de.bellero.ilm.model.runtimeenvironment.messages.execution.ReplyMessage;
import de.bellero.ilm.model.runtimeenvironment.messages.execution.SignalMessage;
import de.bellero.ilm.util.IlmException;
import de.bellero.ilm.ws.rest.model.runtimeenvironment.messages.execution.ConcreteExecutionMessage;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Schema;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Resource(value = "ExecutionMessageNotification", explicitHeaderParameters = true)
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public interface ExecutionMessageNotificationRest {
	
	/**
	 * Relative path of the single operation. The REST stub builds its POST from this constant, so
	 * changing it changes where every execution message is sent.
	 */
	public static final String PATH_DISPATCH = "execution-message";
	
	@POST
	@Path("/" + PATH_DISPATCH)
	@OperationResponses(
		{
			// The default response lists the concrete reply types a receiver may return and
			// replaces the generic default entry. Failures are described separately as an
			// IlmException, which is allowed to arrive as plain text.
			@OperationResponse(
				value = {BooleanReplyMessage.class, SignalMessage.class, NullReplyMessage.class, PrepareCommitMessage.class}, 
				description = "default response", 
				replacesDefault = true),
			@OperationResponse(
				statusCode = -51010,
				allowPlainText = true,
				value = IlmException.class,
				description = "An unexpected problem occurred.")
		})
	@Valid
	public ReplyMessage dispatch(
		@HeaderParam("x-AF-Accept-Version") String apiVersion, 
		@Parameter(schema = @Schema(implementation = ConcreteExecutionMessage.class))
		@NotNull 
		@Valid 
		ExecutionMessage message);
}
