/*
 * Exposes the incremental administrative worklist as the JAX-RS resource IncAdminWorklists,
 * exchanging JSON. Each method, including the constructor, hands straight to IncWorklistRest, with
 * the type arguments fixed to administrative items and their data. This class adds the paths,
 * operation IDs, API levels and the mapping of exceptions to HTTP statuses. A client pages through
 * a snapshot with next and previous, addressed by incWlId, then frees it with DELETE.
 */
package de.bellero.ilm.ws.rest.model.worklistmodel;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.communication.rest.ExceptionHandler;
import de.bellero.adept2.base.communication.rest.RequestHandler;
import de.bellero.adept2.base.communication.rest.ResponseHandler;
import de.bellero.adept2.base.communication.rest.ServiceResourceConfig;
import de.bellero.adept2.model.communication.ServiceConnectionException;
import de.bellero.adept2.model.communication.webservice.ApiLevel;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.communication.webservice.OperationResponse;
import de.bellero.adept2.model.communication.webservice.OperationResponses;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.ilm.model.worklistmodel.AdministrativeWorklistItem;
import de.bellero.ilm.model.worklistmodel.IncAdminWorklistData;
import de.bellero.ilm.ws.model.worklistmodel.IncWorklistsWebService;

import io.swagger.v3.oas.annotations.Operation;

import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

/**
 * Interface for retrieving samples of {@link AdministrativeWorklistItem} elements according to filter criteria. Each
 * successful invocation of {@link IncWorklistServiceRest#getFirst(InitialIncWorklistData)} returns a snapshot of the
 * state of the administrative worklist at that time. Additionally, a reference is returned which can be used to retrieve
 * samples from that snapshot. The result of the method invocations is stored on the server-side. To avoid memory leaks,
 * remember to free the threads executing the retrieval operations by closing the incremental work-list if there are no
 * further references to it.
 */
@Resource("IncAdminWorklists")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class IncAdminWorklistRest extends
		IncWorklistRest<AdministrativeWorklistItem, IncAdminWorklistData, InitialIncAdminWorklistData, de.bellero.ilm.model.worklistmodel.InitialIncAdminWorklistData> {

	/**
	 * All collaborators go unchanged to the superclass; initDataTransform converts the model's
	 * InitialIncAdminWorklistData into this package's REST type of the same name.
	 */
	public IncAdminWorklistRest(
			IncWorklistsWebService<?, AdministrativeWorklistItem, ?, IncAdminWorklistData> service,
			RequestHandler reqHandler, ResponseHandler respHandler, ExceptionHandler excpHandler,
			ServiceResourceConfig srConf, Supplier<ObjectMapper> objectMapper,
			UnaryOperator<Exception> headerDataExcpAdapter,
			Function<de.bellero.ilm.model.worklistmodel.InitialIncAdminWorklistData, InitialIncAdminWorklistData> initDataTransform) {
		super(service, reqHandler, respHandler, excpHandler, srConf, objectMapper, headerDataExcpAdapter,
				initDataTransform);
	}

	/**
	 * GET /{incWlId}/next at PLUS level: IllegalArgumentException maps to 400, and
	 * IllegalStateException or ServiceConnectionException maps to 410 Gone.
	 */
	@Override
	@GET
	@Path("/{incWlId}/next")
	@Operation(operationId = "incAdminWlGetNext")
	@ApiLevel(ApiLevel.Level.PLUS)
	@OperationResponses({ @OperationResponse(statusCode = HttpServletResponse.SC_BAD_REQUEST, value = IllegalArgumentException.class),
			@OperationResponse(statusCode = HttpServletResponse.SC_GONE, value = { IllegalStateException.class, ServiceConnectionException.class }) })
	public IncAdminWorklistData getNext(@PathParam("incWlId") UUID incWlId,
			@Default("{iteratorDefaultCount}") @QueryParam("count") Integer count,
			@QueryParam("start") Integer start) {
		// When count is omitted it takes the iteratorDefaultCount default from the annotation;
		// start may be null and is passed on unchanged.
		return super.getNext(incWlId, count, start);
	}

	/**
	 * GET /{incWlId}/previous at ADVANCED level maps errors as getNext does, 400 and 410, but
	 * takes no start position.
	 */
	@Override
	@GET
	@Path("/{incWlId}/previous")
	@Operation(operationId = "incAdminWlGetPrevious")
	@ApiLevel(ApiLevel.Level.ADVANCED)
	@OperationResponses({ @OperationResponse(statusCode = HttpServletResponse.SC_BAD_REQUEST, value = IllegalArgumentException.class),
			@OperationResponse(statusCode = HttpServletResponse.SC_GONE, value = { IllegalStateException.class, ServiceConnectionException.class }) })
	public IncAdminWorklistData getPrevious(@PathParam("incWlId") UUID incWlId, @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count) {
		return super.getPrevious(incWlId, count);
	}

	/**
	 * DELETE /{incWlId} at EXPERT level; here an IllegalArgumentException maps to 404 rather than
	 * 400, and a connection failure maps to 410.
	 */
	@Override
	@DELETE
	@Path("/{incWlId}")
	@Operation(operationId = "incAdminWlClose")
	@ApiLevel(ApiLevel.Level.EXPERT)
	@OperationResponses({ @OperationResponse(statusCode = HttpServletResponse.SC_NOT_FOUND, value = IllegalArgumentException.class),
			@OperationResponse(statusCode = HttpServletResponse.SC_GONE, value = ServiceConnectionException.class) })
	public void close(@PathParam("incWlId") UUID incWlId) {
		// The method returns void, so under JAX-RS a successful close answers with an empty 204
		// response.
		super.close(incWlId);
	}
}
