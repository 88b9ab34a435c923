/*
 * Declares, as a JAX-RS interface with no implementation here, the five POST operations a client
 * serves in order to receive notifications about instance states. Every operation gets the
 * x-AF-Accept-Version header as an explicit String parameter and a JSON body, and returns nothing.
 * The path constants are public, so code that addresses these endpoints can use the same strings
 * as the @Path annotations. Each operation declares IlmException as its only error response.
 */
package de.bellero.ilm.ws.rest.core.executionmanager;

import de.bellero.adept2.model.communication.webservice.OperationResponse;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.ilm.util.IlmException;
import de.bellero.ilm.ws.rest.model.execution.AutoStartPendingData;
import de.bellero.ilm.ws.rest.model.execution.InstanceFinishedData;
import de.bellero.ilm.ws.rest.model.execution.InstanceResumedData;

import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * The callback interface a client implements to be notified about the states of the instances it
 * started or resumed, see {@link InstanceStateNotificationRestStub}. The paths are relative to the
 * notification URL the client provided.
 */
@Resource(value = "InstanceStateNotification", explicitHeaderParameters = true)
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public interface InstanceStateNotificationRest {

	public static final String PATH_INSTANCE_FINISH = "instance-finish";

	public static final String PATH_INSTANCE_SUSPENSION = "instance-suspension";

	public static final String PATH_INSTANCE_CONTINUATION = "instance-continuation";

	public static final String PATH_INSTANCE_FAILURE = "instance-failure";

	public static final String PATH_AUTOSTART_PENDING = "autostart-pending";

	/**
	 * The instance has finished; the data may also be an InstanceFailedData for a failed instance.
	 */
	@POST
	@Path("/" + PATH_INSTANCE_FINISH)
	@OperationResponse(statusCode = -51010, allowPlainText = true, value = IlmException.class,
			description = "An unexpected problem occurred.")
	public void instanceFinished(
		@HeaderParam("x-AF-Accept-Version") String apiVersion,
		@NotNull @Valid InstanceFinishedData data);

	@POST
	@Path("/" + PATH_INSTANCE_SUSPENSION)
	@OperationResponse(statusCode = -51010, allowPlainText = true, value = IlmException.class,
			description = "An unexpected problem occurred.")
	public void instanceSuspended(
		@HeaderParam("x-AF-Accept-Version") String apiVersion,
		@NotNull UUID instId);

	/**
	 * Follows the same header and validation scheme as instanceFinished, with an
	 * InstanceResumedData body.
	 */
	@POST
	@Path("/" + PATH_INSTANCE_CONTINUATION)
	@OperationResponse(statusCode = -51010, allowPlainText = true, value = IlmException.class,
			description = "An unexpected problem occurred.")
	public void instanceResumed(
		@HeaderParam("x-AF-Accept-Version") String apiVersion,
		@NotNull @Valid InstanceResumedData data);

	/**
	 * The instance has failed; the data is an InstanceFailedData.
	 */
	@POST
	@Path("/" + PATH_INSTANCE_FAILURE)
	@OperationResponse(statusCode = -51010, allowPlainText = true, value = IlmException.class,
			description = "An unexpected problem occurred.")
	public void instanceFailed(
		@HeaderParam("x-AF-Accept-Version") String apiVersion,
		@NotNull @Valid InstanceFinishedData data);

	/**
	 * Takes an AutoStartPendingData body, which is validated in full like the other data bodies.
	 */
	@POST
	@Path("/" + PATH_AUTOSTART_PENDING)
	@OperationResponse(statusCode = -51010, allowPlainText = true, value = IlmException.class,
			description = "An unexpected problem occurred.")
	public void autoStartPending(
		@HeaderParam("x-AF-Accept-Version") String apiVersion,
		@NotNull @Valid AutoStartPendingData data);
}
