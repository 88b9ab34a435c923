package de.bellero.ilm.ws.rest.core.processmanager;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.communication.rest.ExceptionHandler;
import de.bellero.adept2.base.communication.rest.RequestHandler;
import de.bellero.adept2.base.communication.rest.ResponseHandler;
import de.bellero.adept2.base.communication.rest.ServiceResourceConfig;
import de.bellero.adept2.model.communication.webservice.ApiLevel;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.communication.webservice.OperationResponse;
import de.bellero.adept2.model.communication.webservice.OperationResponses;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.adept2.model.communication.webservice.SessionHeader;
import de.bellero.ilm.model.common.DataConsistencyException;
import de.bellero.ilm.model.processmodel.InstIdInitialRemoteIteratorData;
import de.bellero.ilm.model.processmodel.InstInitialRemoteIteratorData;
import de.bellero.ilm.model.processmodel.InstRefInitialRemoteIteratorData;
import de.bellero.ilm.model.processmodel.InstStatusInitialRemoteIteratorData;
import de.bellero.ilm.model.processmodel.InstanceFilter;
import de.bellero.ilm.model.processmodel.InstanceStatus;
import de.bellero.ilm.model.processmodel.InstanceStatusFilter;
import de.bellero.ilm.util.DataSourceException;
import de.bellero.ilm.util.LockException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.core.processmanager.InstanceManagerWebService;
import de.bellero.ilm.ws.rest.base.service.AbstractSubResource;
import de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation;
import de.bellero.ilm.ws.rest.model.processmodel.InstIdRemoteIteratorRest;
import de.bellero.ilm.ws.rest.model.processmodel.InstRefRemoteIteratorRest;
import de.bellero.ilm.ws.rest.model.processmodel.InstStatusRemoteIteratorRest;
import de.bellero.ilm.ws.rest.model.processmodel.InstanceFilterData;
import de.bellero.ilm.ws.rest.model.processmodel.InstanceRemoteIteratorRest;

import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import javax.validation.Valid;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.validation.constraints.Size;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

/**
 * This JAX-RS resource provides dedicated methods of
 * {@link #irir iterators over runtime process instances} and methods for
 * {@link #irrir iterators over process instance references},
 * {@link #iirir iterators over process instance identifiers}, and
 * {@link #isrir iterators over runtime process instance status data}.
 */
@Resource("InstanceManager")
@Produces("application/json")
@Consumes("application/json")
public class InstanceManagerRest
		extends
			AbstractSubResource<InstanceManagerWebService> {

	/**
	 * JAX-RS resource which provides operations of remote iterators over
	 * process instance identifiers.
	 */
	protected final InstIdRemoteIteratorRest iirir;

	/**
	 * JAX-RS resource which provides operations of remote iterators over
	 * process instance references.
	 */
	protected final InstRefRemoteIteratorRest irrir;

	/**
	 * JAX-RS resource which provides operations of remote iterators with
	 * process instances.
	 */
	protected final InstanceRemoteIteratorRest irir;

	/**
	 * JAX-RS resource which provides operations of remote iterators with
	 * process instance status data.
	 */
	protected final InstStatusRemoteIteratorRest isrir;

	/**
	 * Creates a REST interface resource to a given remote process instance
	 * manager web service, including the resources of creating remote
	 * iterators.
	 * 
	 * @param service
	 *          the service response will be created for, must not be
	 *          <code>null</code>
	 * @param reqHandler
	 *          the handler which processes the REST requests and possible
	 *          authentication, must not be <code>null</code>
	 * @param respHandler
	 *          the handler which processes the service method call results and
	 *          building the REST responses, must not be <code>null</code>
	 * @param excpHandler
	 *          the handler which processes the exception creating corresponding
	 *          REST exceptions, must not be <code>null</code>
	 * @param srConf
	 *          the configuration of this REST service resource and the service
	 *          instance, must not be <code>null</code>
	 * @param objectMapper
	 *          the supplier for an internal object mapper used for processing the
	 *          incoming or outgoing messages, must not be <code>null</code>
	 * @param adaptHeaderDataEx
	 *          the function to adapting parameter exceptions when the header data
	 *          for session data are invalid, must not be <code>null</code>
	 */
	public InstanceManagerRest(InstanceManagerWebService service,
			RequestHandler reqHandler, ResponseHandler respHandler,
			ExceptionHandler excpHandler, ServiceResourceConfig srConf,
			Supplier<ObjectMapper> objectMapper,
			UnaryOperator<Exception> adaptHeaderDataEx) {
		// The base constructor has to run first. The iterator resources below are built from the
		// base class getters rather than from the parameters, so they share whatever the base
		// class keeps for this resource.
		super(service, reqHandler, respHandler, excpHandler, srConf, objectMapper,
				adaptHeaderDataEx);
		// Each iterator resource is created once here and kept in a final field. So the object
		// whose initIteratorAndRespStatus the create operations call is the same object the
		// sub-resource locators hand out for follow-up requests. The object mapper and header
		// adaptation are passed as method references bound to this resource. The iterator
		// resources therefore reach this resource's getObjectMapper and adaptHeaderData each time
		// they use them, rather than a value taken at construction time.
		this.iirir = new InstIdRemoteIteratorRest(getWebService().getInstIdRemoteIteratorWebService(),
				getRequestHandler(), getResponseHandler(), getExceptionHandler(),
				getServiceResourceConfig(), this::getObjectMapper, this::adaptHeaderData);
		this.irrir = new InstRefRemoteIteratorRest(
				getWebService().getInstRefRemoteIteratorWebService(), getRequestHandler(),
				getResponseHandler(), getExceptionHandler(), getServiceResourceConfig(),
				this::getObjectMapper, this::adaptHeaderData);
		this.irir = new InstanceRemoteIteratorRest(getWebService().getInstRemoteIteratorWebService(),
				getRequestHandler(), getResponseHandler(), getExceptionHandler(),
				getServiceResourceConfig(), this::getObjectMapper, this::adaptHeaderData);
		this.isrir = new InstStatusRemoteIteratorRest(
				getWebService().getInstStatusRemoteIteratorWebService(), getRequestHandler(),
				getResponseHandler(), getExceptionHandler(), getServiceResourceConfig(),
				this::getObjectMapper, this::adaptHeaderData);	}

	/**
	 * Retrieves identifiers from the backing process engine, specified by the
	 * given logical instance identifiers.
	 * <p>
	 * This operation is not nested. That means it must not be called from
	 * already obtained instances of a remote iterator.
	 * 
	 * @param count
	 *          the number of instance identifiers to be contained in the remote
	 *          iterator data, or <code>null</code> to get default result size
	 * @param aliveTime
	 *          the period of time till this remote iterator will be held
	 *          server-side- since last usage, in milliseconds, or
	 *          <code>null</code> to get default alive time
	 * @param instLogIds
	 *          the logical instance identifiers to retrieve the identifiers for,
	 *          must not be empty
	 * @return the iterator data, containing {@link UUID} instance identifiers,
	 *         in a wrapped status representation of service invocation, never
	 *         <code>null</code>
	 */
	@PUT
	@Path("/InstanceIdIterator/logical-instance-id")
	@SessionHeader
	@ApiLevel(ApiLevel.Level.ADVANCED)
	@OperationResponses(value = {
			@OperationResponse(statusCode = 201,
					value = OperationResponse.DefaultResponsePlaceholder.class,
					description = "If the returned remote iterator has more data, it will remain on server-side until closed."
							+ " If the iterator has no more,"
							+ " it  will be closed on server-side and the default code HTTP_OK (200) will be returned."),
			@OperationResponse(statusCode = 400,
					description = "ParameterException caused by invalid header data for deserialising session token.",
					value = {
							ParameterException.class, IllegalArgumentException.class
					}),
			@OperationResponse(statusCode = 500,
					value = {
							DataSourceException.class, DataConsistencyException.class, IOException.class
					})
	})
	@Valid
	public InstIdInitialRemoteIteratorData getLogicalInstanceIds(
			@Positive @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count,
			@Positive @QueryParam("aliveTime") Long aliveTime,
			@NotEmpty List<UUID> instLogIds) {
		InstIdInitialRemoteIteratorData remoteIter;
		// A null count is replaced with the configured iterator count, the same value the
		// {iteratorDefaultCount} placeholder names, so the web service never receives a null
		// count. aliveTime is not defaulted here. A null aliveTime is passed on and stands for the
		// default alive time.
		if (null == count) {
			count = getServiceResourceConfig().getIteratorDefaultCount();
		}

		try {
			// The session is taken from the request's header data (@SessionHeader). Header data
			// that cannot be deserialised surfaces as ParameterException and ends in the 400
			// branch below.
			remoteIter = getWebService().getLogicalInstanceIds(
					Transformation.fromRest(getRequestHandler()), instLogIds, count);
			// The first chunk and aliveTime are handed to the identifier iterator resource. Per
			// the declared responses, an iterator that still has data stays on the server and is
			// answered with 201. One that has no more data is closed and answered with 200. For
			// example, with count 50 and 120 matching identifiers, 50 come back and the iterator
			// is kept. With 30 matching identifiers, all 30 come back and nothing is kept.
			return iirir.initIteratorAndRespStatus(remoteIter, aliveTime);
		} catch (ParameterException | IllegalArgumentException e) {
			// Every 400 case first goes through adaptHeaderData, the function handed to the
			// constructor. That way a ParameterException raised while deserialising the session
			// header is adapted before it is wrapped. wrapExpectedException returns the exception,
			// and the explicit throw is what ends the method on this path.
			throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e),
					Response.Status.BAD_REQUEST);
		} catch (DataSourceException | DataConsistencyException e) {
			// Data source and consistency failures are wrapped as 500 and, unlike the 400 branch,
			// are not passed through header adaptation.
			throw getExceptionHandler().wrapExpectedException(e,
					Response.Status.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Gets the REST interface to the nested remote iterator for browsing the
	 * instance identifier collections, i.e., for browsing results from calling
	 * {@link InstanceManagerWebService#getLogicalInstanceIds getLogicalInstanceIds(...)}.
	 * <p>
	 * This operation is not nested. That means it must not be called from
	 * already obtained instances of a remote iterator.
	 * 
	 * @return the REST interface of the nested remote iterator for browsing the
	 *         instances, never <code>null</code>
	 */
	@Path("/InstanceIdIterator")
	@ApiLevel(ApiLevel.Level.ADVANCED)
	@NotNull
	public InstIdRemoteIteratorRest getInstanceIdIterator() {
		// This is a sub-resource locator. It carries no HTTP method annotation, so JAX-RS matches
		// the rest of a path under /InstanceIdIterator against the returned object. The same
		// instance is returned on every call.
		return this.iirir;
	}

	/**
	 * Retrieves the references to the instances with the given instance
	 * identifiers.
	 * <p>
	 * This operation is not nested. That means it must not be called from
	 * already obtained instances of a remote iterator.
	 * 
	 * 
	 * @param count
	 *          the number of instance references to be contained in the remote
	 *          iterator data, or <code>null</code> to get default result size
	 * @param aliveTime
	 *          the period of time till this remote iterator will be held
	 *          server-side- since last usage, in milliseconds, or
	 *          <code>null</code> to get default alive time
	 * @param instIds
	 *          the instance identifiers to retrieve references to, must not be
	 *          empty
	 * @return the iterator data, containing references to instances, in a
	 *         wrapped status representation of service invocation, never
	 *         <code>null</code>
	 */
	@PUT
	@Path("/InstanceRefIterator/instance-reference")
	@SessionHeader
	@OperationResponses(value = {
			@OperationResponse(statusCode = 201,
					value = OperationResponse.DefaultResponsePlaceholder.class,
					description = "If the returned remote iterator has more data, it will remain on server-side until closed."
							+ " If the iterator has no more,"
							+ " it will be closed on server-side and the default code HTTP_OK (200) will be returned."),
			@OperationResponse(statusCode = 400,
					description = "ParameterException caused by invalid header data for deserialising session token.",
					value = {
							ParameterException.class, IllegalArgumentException.class
					}),
			@OperationResponse(statusCode = 500,
					value = {
							DataSourceException.class, DataConsistencyException.class, IOException.class
					})
	})
	@Valid
	public InstRefInitialRemoteIteratorData getInstanceRefs(
			@Positive @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count,
			@Positive @QueryParam("aliveTime") Long aliveTime,
			@NotEmpty List<UUID> instIds) {
		InstRefInitialRemoteIteratorData remoteIter;
		if (null == count) {
			count = getServiceResourceConfig().getIteratorDefaultCount();
		}

		try {
			// Only instance identifiers and count are passed. There is no recursion flag or
			// filter, unlike _getInstanceRefsOf.
			remoteIter = getWebService().getInstanceRefs(
					Transformation.fromRest(getRequestHandler()), instIds, count);
			// The reference iterator resource decides whether the iterator is kept (201) or closed
			// at once (200). A null aliveTime means the default alive time.
			return irrir.initIteratorAndRespStatus(remoteIter, aliveTime);
		} catch (ParameterException | IllegalArgumentException e) {
			throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e),
					Response.Status.BAD_REQUEST);
		} catch (DataSourceException | DataConsistencyException e) {
			throw getExceptionHandler().wrapExpectedException(e,
					Response.Status.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Retrieves the instance references without restricting them to specific
	 * templates or filters. <tt>recursively</tt> is passed on to the service.
	 * <p>
	 * This operation is not nested. That means it must not be called from
	 * already obtained instances of a remote iterator.
	 * 
	 * @param recursively
	 *          the determination, whether all instances from all sub-templates
	 *          will be fetched as well (if <code>true</code>) or if only
	 *          directly referenced sub-templates will be fetched ( if
	 *          <code>false</code>)
	 * @param count
	 *          the count
	 * @param aliveTime
	 *          the period of time till this remote iterator will be held
	 *          server-side since last usage, in milliseconds, or
	 *          <code>null</code> to get default alive time
	 * @return the initial remote iterator data wrapper which contains the remote
	 *         iterator identifier and the first set of data, never
	 *         <code>null</code>
	 *         <p>
	 *         In case of no remaining result data, the remote iterator has been
	 *         closed on the server and <i>not</i> kept, as this is already the
	 *         end of the iterator. Hence, the client stub will just receive this
	 *         snapshot of result data, however, with no remote iterator
	 *         instance.
	 */
	@GET
	@Path("/InstanceRefIterator/instance-of-reference")
	@SessionHeader
	@OperationResponses(value = {
			@OperationResponse(statusCode = 201,
					value = OperationResponse.DefaultResponsePlaceholder.class,
					description = "If the returned remote iterator has more data, it will remain on server-side until dropped."
							+ " If the iterator has no more,"
							+ " it will be dropped on server-side and the default code HTTP_OK (200) will be returned."),
			@OperationResponse(statusCode = 400,
					description = "ParameterException caused by invalid header data for deserialising session token.",
					value = {
							ParameterException.class, IllegalArgumentException.class
					}),
			@OperationResponse(statusCode = 500,
					value = {
							DataSourceException.class, DataConsistencyException.class
					})
	})
	@Valid
	public InstRefInitialRemoteIteratorData getAllInstanceRefs(
			@Default("false") @QueryParam("recursively") Boolean recursively,
			@Positive @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count,
			@Positive @QueryParam("aliveTime") Long aliveTime) {
		// Passing null template identifiers and null filters is what makes this the unrestricted
		// variant. The recursively flag is still passed on to the service.
		return _getInstanceRefsOf(recursively, count, aliveTime, null, null, null);
	}

	/**
	 * Retrieves the instance references of the non-deleted runtime process
	 * instances whose templates match the given template identifiers directly or
	 * which are the given template identifiers, respectively.
	 * <p>
	 * This operation is not nested. That means it must not be called from
	 * already obtained instances of a remote iterator.
	 * 
	 * @param recursively
	 *          the determination, whether all instances from all sub-templates
	 *          will be fetched as well (if <code>true</code>) or if only
	 *          directly referenced sub-templates will be fetched ( if
	 *          <code>false</code>)
	 * @param count
	 *          the count
	 * @param aliveTime
	 *          the period of time till this remote iterator will be held
	 *          server-side since last usage, in milliseconds, or
	 *          <code>null</code> to get default alive time
	 * @param templIds
	 *          the template identifiers to retrieve references to, must not be
	 *          <code>null</code>
	 * @return the initial remote iterator data wrapper which contains the remote
	 *         iterator identifier and the first set of data, never
	 *         <code>null</code>
	 *         <p>
	 *         In case of no remaining result data, the remote iterator has been
	 *         closed on the server and <i>not</i> kept, as this is already the
	 *         end of the iterator. Hence, the client stub will just receive this
	 *         snapshot of result data, however, with no remote iterator
	 *         instance.
	 */
	@PUT
	@Path("/InstanceRefIterator/instance-of-reference")
	@SessionHeader
	@OperationResponses(value = {
			@OperationResponse(statusCode = 201,
					value = OperationResponse.DefaultResponsePlaceholder.class,
					description = "If the returned remote iterator has more data, it will remain on server-side until closed."
							+ " If the iterator has no more,"
							+ " it will be closed on server-side and the default code HTTP_OK (200) will be returned."),
			@OperationResponse(statusCode = 400,
					description = "ParameterException caused by invalid header data for deserialising session token.",
					value = {
							ParameterException.class, IllegalArgumentException.class
					}),
			@OperationResponse(statusCode = 500,
					value = {
							DataSourceException.class, DataConsistencyException.class, IOException.class
					})
	})
	@Valid
	public InstRefInitialRemoteIteratorData getInstanceRefsOf(
			@Default("false") @QueryParam("recursively") Boolean recursively,
			@Positive @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count,
			@Positive @QueryParam("aliveTime") Long aliveTime,
			@NotNull @Size(min = 1) List<UUID> templIds) {
		// @NotNull together with @Size(min = 1) means at least one template identifier reaches the
		// service. No instance filter and no status filter is applied.
		return _getInstanceRefsOf(recursively, count, aliveTime, templIds, null, null);
	}

	/**
	 * Retrieves the instance references of the non-deleted runtime process
	 * instances whose templates match the given template identifiers directly or
	 * which are the given template identifiers, respectively.
	 * <p>
	 * This operation is not nested. That means it must not be called from
	 * already obtained instances of a remote iterator.
	 * <p>
	 * This retrieval method provides a more sophisticated filter mechanism.
	 * 
	 * @param recursively
	 *          the determination, whether all instances from all sub-templates
	 *          will be fetched as well (if <code>true</code>) or if only
	 *          directly referenced sub-templates will be fetched ( if
	 *          <code>false</code>)
	 * @param count
	 *          the count
	 * @param aliveTime
	 *          the period of time till this remote iterator will be held
	 *          server-side since last usage, in milliseconds, or
	 *          <code>null</code> to get default alive time
	 * @param instFilterData
	 *          additional instance filter condition; must not be
	 *          <code>null</code>
	 * @return the initial remote iterator data wrapper which contains the remote
	 *         iterator identifier and the first set of data, never
	 *         <code>null</code>
	 *         <p>
	 *         In case of no remaining result data, the remote iterator has been
	 *         closed on the server and <i>not</i> kept, as this is already the
	 *         end of the iterator. Hence, the client stub will just receive this
	 *         snapshot of result data, however, with no remote iterator
	 *         instance.
	 */
	@PUT
	@Path("/InstanceRefIterator/filtered-instance-reference")
	@SessionHeader
	@ApiLevel(ApiLevel.Level.PLUS)
	@OperationResponses(value = {
			@OperationResponse(statusCode = 201,
					value = OperationResponse.DefaultResponsePlaceholder.class,
					description = "If the returned remote iterator has more data, it will remain on server-side until closed."
							+ " If the iterator has no more,"
							+ " it will be closed on server-side and the default code HTTP_OK (200) will be returned."),
			@OperationResponse(statusCode = 400,
					description = "ParameterException caused by invalid header data for deserialising session token.",
					value = {
							ParameterException.class, IllegalArgumentException.class
					}),
			@OperationResponse(statusCode = 500,
					value = {
							DataSourceException.class, DataConsistencyException.class, IOException.class
					})
	})
	@Valid
	public InstRefInitialRemoteIteratorData getInstanceRefsFiltered(
			@Default("false") @QueryParam("recursively") Boolean recursively,
			@Positive @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count,
			@QueryParam("aliveTime") Long aliveTime,
			@NotNull @Valid InstanceFilterData instFilterData) {
		// @NotNull on instFilterData keeps these field reads from failing on a missing body. Each
		// field may itself be null and is passed on unchanged, so a filter without template
		// identifiers leaves the templates unrestricted, as getAllInstanceRefs does.
		return _getInstanceRefsOf(recursively, count, aliveTime, instFilterData.templIds,
				instFilterData.instFilter, instFilterData.instStatusFilter);
	}

	/**
	 * This operation provides the common implementation for the method providers
	 * {@link #getAllInstanceRefs(Boolean, Integer, Long)},
	 * {@link #getInstanceRefsOf(Boolean, Integer, Long, List)} and
	 * {@link #getInstanceRefsFiltered(Boolean, Integer, Long, InstanceFilterData)}.
	 * <p>
	 * This operation is not nested. That means it must not be called from
	 * already obtained instances of a remote iterator.
	 * 
	 * @param recursively
	 *          the determination, whether all instances from all sub-templates
	 *          will be fetched as well (if <code>true</code>) or if only
	 *          directly referenced sub-templates will be fetched ( if
	 *          <code>false</code>)
	 * @param count
	 *          the count
	 * @param aliveTime
	 *          the period of time till this remote iterator will be held
	 *          server-side since last usage, in milliseconds, or
	 *          <code>null</code> to use the default alive time set on service
	 *          configuration level
	 * @param templIds
	 *          the template identifiers to retrieve references to, may be
	 *          <code>null</code>
	 * @param instFilter
	 *          the filter for process instances to retrieve their status for,
	 *          may be <code>null</code>
	 * @param instStatusFilter
	 *          the filter for process instances' status to retrieve their status
	 *          for, may be <code>null</code>
	 * @return the initial remote iterator data wrapper which contains the remote
	 *         iterator, never <code>null</code>. If the iterator has no data, it
	 *         has been closed on the server and <i>not</i> kept. The client
	 *         stub will just receive this snapshot of result data.
	 */
	protected InstRefInitialRemoteIteratorData _getInstanceRefsOf(Boolean recursively,
			Integer count, Long aliveTime, List<UUID> templIds,
			InstanceFilter instFilter, InstanceStatusFilter instStatusFilter) {
		InstRefInitialRemoteIteratorData remoteIter;
		// This is the shared defaulting for the three public variants. count can still arrive null
		// here although each caller declares a default.
		if (null == count) {
			count = getServiceResourceConfig().getIteratorDefaultCount();
		}
		try {
			// Template identifiers, the recursion flag and both filters go to the service
			// unchanged. Only count has been defaulted.
			remoteIter = getWebService().getInstanceRefsOf(
					Transformation.fromRest(getRequestHandler()), templIds, recursively,
					instFilter, instStatusFilter, count);
			// References from this call and from getInstanceRefs are both handed to irrir, so both
			// kinds of result are browsed under /InstanceRefIterator.
			return irrir.initIteratorAndRespStatus(remoteIter, aliveTime);
		} catch (ParameterException | IllegalArgumentException e) {
			throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e),
					Response.Status.BAD_REQUEST);
		} catch (DataSourceException | DataConsistencyException e) {
			throw getExceptionHandler().wrapExpectedException(e,
					Response.Status.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Gets the REST interface to the nested remote iterator for browsing the
	 * runtime process instance references, i.e., for browsing results from
	 * calling {@link InstanceManagerWebService#getInstanceRefsOf getInstanceRefsOf(...)}, {@link InstanceManagerWebService#getInstanceRefs getInstanceRefs(...)}.
	 * <p>
	 * This operation is not nested. That means it must not be called from
	 * already obtained instances of a remote iterator.
	 * 
	 * @return the REST interface of the nested remote iterator for browsing the
	 *         process instance references, never <code>null</code>
	 */
	@Path("/InstanceRefIterator")
	@NotNull
	public InstRefRemoteIteratorRest getInstanceReferenceIterator() {
		// This is a sub-resource locator for /InstanceRefIterator. It returns the same instance
		// that getInstanceRefs and _getInstanceRefsOf initialise iterators on.
		return this.irrir;
	}

	/**
	 * Retrieves the instances for the given instance identifiers.
	 * <p>
	 * This operation is not nested. That means it must not be called from
	 * already obtained instances of a remote iterator.
	 * 
	 * @param count
	 *          the number of instances to be contained in the remote iterator
	 *          data, or <code>null</code> to get default result size
	 * @param aliveTime
	 *          the period of time till this remote iterator will be held
	 *          server-side- since last usage, in milliseconds, or
	 *          <code>null</code> to get default alive time
	 * @param instIds
	 *          the instance identifiers to retrieve instances for
	 * @return the iterator data, containing instances, in a wrapped status
	 *         representation of service invocation, never <code>null</code>
	 */
	@PUT
	@Path("/InstanceIterator/instance")
	@SessionHeader
	@OperationResponses(value = {
			@OperationResponse(statusCode = 201,
					value = OperationResponse.DefaultResponsePlaceholder.class,
					description = "If the returned remote iterator has more data, it will remain on server-side until closed."
							+ " If the iterator has no more,"
							+ " it will be closed on server-side and the default code HTTP_OK (200) will be returned."),
			@OperationResponse(statusCode = 400,
					description = "ParameterException caused by invalid header data for deserialising session token.",
					value = {
							ParameterException.class, IllegalArgumentException.class
					}),
			@OperationResponse(statusCode = 500,
					value = {
							DataSourceException.class, DataConsistencyException.class, IOException.class
					})
	})
	@Valid
	public InstInitialRemoteIteratorData getInstances(
			@Positive @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count,
			@Positive @QueryParam("aliveTime") Long aliveTime,
			@NotEmpty List<UUID> instIds) {
		InstInitialRemoteIteratorData remoteIter;
		if (null == count) {
			count = getServiceResourceConfig().getIteratorDefaultCount();
		}
		try {
			remoteIter = getWebService().getInstances(
					Transformation.fromRest(getRequestHandler()), instIds, count);
			// IOException is caught here together with the data errors and reported as 500.
			return irir.initIteratorAndRespStatus(remoteIter, aliveTime);
		} catch (ParameterException | IllegalArgumentException e) {
			throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e),
					Response.Status.BAD_REQUEST);
		} catch (DataSourceException | DataConsistencyException | IOException e) {
			// Server-side failures, including IOException, are wrapped without header adaptation.
			throw getExceptionHandler().wrapExpectedException(e,
					Response.Status.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Gets the REST interface to the nested remote iterator for browsing the
	 * runtime process instances contained in obtained instances of a remote
	 * iterator, i.e., for browsing results from calling
	 * {@link InstanceManagerWebService#getInstances getInstances(...)}.
	 * <p>
	 * This operation is not nested. That means it must not be called from
	 * already obtained instances of a remote iterator.
	 * 
	 * @return the REST interface of the nested remote iterator for browsing the
	 *         process instances, never <code>null</code>
	 */
	@Path("/InstanceIterator")
	@NotNull
	public InstanceRemoteIteratorRest getInstanceIterator() {
		// This is a sub-resource locator for /InstanceIterator. It returns the same instance
		// getInstances hands its first chunk to.
		return this.irir;
	}

	/**
	 * Retrieves the status data of instances for the given instance identifiers.
	 * <p>
	 * This operation is not nested. That means it must not be called from
	 * already obtained instances of a remote iterator.
	 * 
	 * @param count
	 *          the number of instances to be contained in the remote iterator
	 *          data, or <code>null</code> to get default result size
	 * @param aliveTime
	 *          the period of time till this remote iterator will be held
	 *          server-side- since last usage, in milliseconds, or
	 *          <code>null</code> to get default alive time
	 * @param instIds
	 *          the instance identifiers to retrieve status data for
	 * @return the status representation, in a wrapped status representation of
	 *         service invocation, never <code>null</code>
	 */
	@PUT
	@Path("/InstanceStatusIterator/instance-status")
	@SessionHeader
	@ApiLevel(ApiLevel.Level.ADVANCED)
	@OperationResponses(value = {
			@OperationResponse(statusCode = 201,
					value = OperationResponse.DefaultResponsePlaceholder.class,
					description = "If the returned remote iterator has more data, it will remain on server-side until closed."
							+ " If the iterator has no more,"
							+ " it will be closed on server-side and the default code HTTP_OK (200) will be returned."),
			@OperationResponse(statusCode = 400,
					description = "ParameterException caused by invalid header data for deserialising session token.",
					value = {
							ParameterException.class, IllegalArgumentException.class
					}),
			@OperationResponse(statusCode = 500,
					value = {
							DataSourceException.class, DataConsistencyException.class, IOException.class
					})
	})
	@Valid
	public InstStatusInitialRemoteIteratorData getInstanceStatuses(
			@Positive @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count,
			@Positive @QueryParam("aliveTime") Long aliveTime,
			@NotEmpty List<UUID> instIds) {
		InstStatusInitialRemoteIteratorData remoteIter;
		if (null == count) {
			count = getServiceResourceConfig().getIteratorDefaultCount();
		}
		try {
			remoteIter = getWebService().getInstanceStatuses(
					Transformation.fromRest(getRequestHandler()), instIds, count);
			// The status iterator resource receives the first chunk. A null aliveTime means the
			// default alive time.
			return isrir.initIteratorAndRespStatus(remoteIter, aliveTime);
		} catch (ParameterException pe) {
			throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe),
					Response.Status.BAD_REQUEST);
		} catch (DataSourceException | DataConsistencyException e) {
			throw getExceptionHandler().wrapExpectedException(e,
					Response.Status.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Gets the REST interface to the nested remote iterator for browsing the
	 * process instance status data contained in obtained instances of a remote
	 * iterator, i.e., for browsing results from calling
	 * {@link InstanceManagerWebService#getInstanceStatuses getInstanceStatuses(...)}.
	 * <p>
	 * This operation is not nested. That means it must not be called from
	 * already obtained instances of a remote iterator.
	 * 
	 * @return the REST interface of the nested remote iterator for browsing the
	 *         process instance status collections, never <code>null</code>
	 */
	@Path("/InstanceStatusIterator")
	@ApiLevel(ApiLevel.Level.ADVANCED)
	@NotNull
	public InstStatusRemoteIteratorRest getInstanceStatusIterator() {
		// This is a sub-resource locator for /InstanceStatusIterator. It returns the same instance
		// getInstanceStatuses uses.
		return this.isrir;
	}

	/**
	 * Retrieves and locks the instance status data of the given instance
	 * identifier.
	 * 
	 * @param instId
	 *          the instance identifier of the instance to retrieve the status
	 *          for
	 * @return the instance status for given identifier
	 */
	@GET
	@Path("/instance-status/{instId}")
	@SessionHeader
	@ApiLevel(ApiLevel.Level.FULL)
	@OperationResponse(statusCode = 400,
			description = "ParameterException caused by invalid header data for deserialising session token.",
			value = {
					ParameterException.class, LockException.class,
					IllegalArgumentException.class
			})
	@Valid
	public InstanceStatus getAndLockInstanceStatus(
			@NotNull @PathParam("instId") UUID instId) {
		// The lock taken here belongs to the calling session. It is released by
		// unlockInstanceStatus, the DELETE on the same path. LockException is reported as 400
		// together with parameter errors, and it also goes through adaptHeaderData.
		try {
			return getWebService().getAndLockInstanceStatus(
					Transformation.fromRest(getRequestHandler()), instId);
		} catch (ParameterException | LockException | IllegalArgumentException e) {
			throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e),
					Response.Status.BAD_REQUEST);
		}

	}

	/**
	 * Updates the status data of the given instance. The given status object
	 * must not be <code>null</code>.
	 * 
	 * @param instStatus
	 *          the updated status data representation to be set, must not be
	 *          <code>null</code>
	 */
	@PUT
	@Path("/instance-status")
	@SessionHeader
	@ApiLevel(ApiLevel.Level.FULL)
	@OperationResponse(statusCode = 400,
			description = "ParameterException caused by invalid header data for deserialising session token.",
			value = {
					ParameterException.class, LockException.class
			})
	public void setInstanceStatus(
			@NotNull @Valid InstanceStatus instStatus) {
		// A void resource method gives an empty response on success, which is 204 No Content in
		// JAX-RS. LockException from the service is mapped to 400 like an invalid parameter.
		try {
			getWebService().setInstanceStatus(Transformation.fromRest(getRequestHandler()),
					instStatus);
		} catch (ParameterException | LockException e) {
			throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e),
					Response.Status.BAD_REQUEST);
		}
	}

	/**
	 * Unlocks the instance status data object locked by the calling session for
	 * the given instance to be unlocked.
	 * 
	 * @param instId
	 *          the instance identifier of the instance status to be unlocked
	 */
	@DELETE
	@Path("/instance-status/{instId}")
	@SessionHeader
	@ApiLevel(ApiLevel.Level.FULL)
	@OperationResponse(statusCode = 400,
			description = "ParameterException caused by invalid header data for deserialising session token.",
			value = {
					ParameterException.class, LockException.class
			})
	public void unlockInstanceStatus(
			@NotNull @PathParam("instId") UUID instId) {
		// This shares the path template /instance-status/{instId} with getAndLockInstanceStatus,
		// so a GET on an instance's URI locks the status and a DELETE on that same URI unlocks it.
		try {
			getWebService().unlockInstanceStatus(Transformation.fromRest(getRequestHandler()),
					instId);
		} catch (ParameterException | LockException e) {
			throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e),
					Response.Status.BAD_REQUEST);
		}
	}
}
