/*
 * Declares, as a JAX-RS interface, the two POST operations that a worklist client must serve so
 * that the server can push changes to it. ClientWorklistRestStub builds its requests from the path
 * constants defined here. Each call carries the client worklist id as a required query parameter,
 * a validated JSON body, and an x-AF-Accept-Version header value.
 */
package de.bellero.ilm.ws.rest.core.worklistmanager;

import de.bellero.adept2.model.communication.webservice.OperationResponse;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.ilm.model.worklistmodel.WorklistUpdate;
import de.bellero.ilm.model.worklistmodel.WorklistUpdateNotification;
import de.bellero.ilm.util.IlmException;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

/**
 * The callback interface a client implements to receive the updates of a client worklist it
 * registered via WorklistUpdateManager/client-worklist-subscription/callback, see
 * {@link ClientWorklistRestStub}. The paths are relative to the callback URL the client provided.
 */
@Resource(value = "ClientWorklist", explicitHeaderParameters = true)
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public interface ClientWorklistRest {

	/**
	 * Shared with the stub's notify call, so changing it alters both the path a client must serve
	 * and the path the server posts to.
	 */
	public static final String PATH_UPDATE = "client-worklist-update";

	/**
	 * Plays the same role as PATH_UPDATE, but for the notify-only case.
	 */
	public static final String PATH_UPDATE_NOTIFICATION = "client-worklist-update-notification";

	/**
	 * The update of the client worklist, sent if its configuration is not notifyOnly.
	 */
	@POST
	@Path("/" + PATH_UPDATE)
	@OperationResponse(statusCode = -51010, allowPlainText = true, value = IlmException.class,
			description = "An unexpected problem occurred.")
	public void updateWorklist(
		@HeaderParam("x-AF-Accept-Version") String apiVersion,
		@NotNull @QueryParam("clientWorklistId") Long clientWorklistId,
		@NotNull @Valid WorklistUpdate update);

	/**
	 * The notification that an update of the client worklist is available, sent if its
	 * configuration is notifyOnly.
	 */
	@POST
	@Path("/" + PATH_UPDATE_NOTIFICATION)
	@OperationResponse(statusCode = -51010, allowPlainText = true, value = IlmException.class,
			description = "An unexpected problem occurred.")
	public void updateAvailable(
		@HeaderParam("x-AF-Accept-Version") String apiVersion,
		@NotNull @QueryParam("clientWorklistId") Long clientWorklistId,
		@NotNull @Valid WorklistUpdateNotification notification);
}
