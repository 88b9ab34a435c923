/*
 * Exposes read access to an organisational model over JSON REST: single entities and agents,
 * attribute metadata, existence and count checks, and remote iterators over entity sets chosen by
 * type, policy, filter or relation. The request-serving methods follow one path: take the session
 * from the request, call the matching method of the wrapped web service, convert core entities to
 * their REST form where the return type needs it, and map the failures they catch to HTTP
 * statuses. Iterator-returning methods hand their first result to one of two nested iterator
 * resources. Both are built in the constructor, kept for the lifetime of this object, and also
 * returned by the locator methods for follow-up requests.
 */
package de.bellero.ilm.ws.rest.core.orgmodelmanager;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.communication.rest.ExceptionHandler;
import de.bellero.adept2.base.communication.rest.RequestHandler;
import de.bellero.adept2.base.communication.rest.ResponseHandler;
import de.bellero.adept2.base.communication.rest.ServiceResourceConfig;
import de.bellero.adept2.model.communication.webservice.ApiLevel;
import de.bellero.adept2.model.communication.webservice.ApiLevel.Level;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.communication.webservice.OperationResponse;
import de.bellero.adept2.model.communication.webservice.OperationResponses;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.adept2.model.communication.webservice.SessionHeader;
import de.bellero.adept2.model.orgmodel.RelationType;
import de.bellero.ilm.base.sessionmanagement.QualifiedAgentIds;
import de.bellero.ilm.base.sessionmanagement.RaInitialRemoteIteratorData;
import de.bellero.ilm.core.orgmodelmanager.AttributeMetaData;
import de.bellero.ilm.core.orgmodelmanager.EntityEnabled;
import de.bellero.ilm.core.orgmodelmanager.OrgModelException;
import de.bellero.ilm.core.orgmodelmanager.PolicyResolutionException;
import de.bellero.ilm.model.common.DataConsistencyException;
import de.bellero.ilm.model.orgmodel.EntityType;
import de.bellero.ilm.util.DataSourceException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.core.orgmodelmanager.ModelExplorerWebService;
import de.bellero.ilm.ws.rest.base.service.AbstractSubResource;
import de.bellero.ilm.ws.rest.base.sessionmanagement.RaRemoteIteratorRest;
import de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation;
import de.bellero.ilm.ws.rest.model.orgmodel.Entity;
import de.bellero.ilm.ws.rest.model.orgmodel.EntityInitialRemoteIteratorData;
import de.bellero.ilm.ws.rest.model.orgmodel.EntityRemoteIteratorRest;
import de.bellero.ilm.ws.rest.model.orgmodel.FilterWithProjection;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Every web-service call below gets its session from the request header via
 * Transformation.fromRest. ParameterException and OrgModelException become 400 after
 * adaptHeaderData, and DataSourceException and DataConsistencyException become 500 unchanged. Only
 * the 400 path runs through adaptHeaderData.
 */
@Resource("ModelExplorer")
@ApiLevel(Level.PLUS)
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class ModelExplorerRest extends AbstractSubResource<ModelExplorerWebService> {

    /**
     * Each of these nested resources is created once per ModelExplorerRest instance. Every request
     * that reaches it through the locator methods below is served by that same instance.
     */
    protected final RaRemoteIteratorRest rarir;
    /**
     * erir receives the iterator data of the type, policy, filter and related-entity queries,
     * while rarir receives only that of getRichAgents, so a change to entity iterator handling
     * concerns erir alone.
     */
    protected final EntityRemoteIteratorRest erir;

    public ModelExplorerRest(ModelExplorerWebService webService, RequestHandler reqHandler,
                    ResponseHandler respHandler, ExceptionHandler excpHandler, ServiceResourceConfig srConf,
                    Supplier<ObjectMapper> objectMapper, UnaryOperator<Exception> headerDataExcpAdapter) {
        // Every constructor argument is forwarded here unchanged; nothing else in this class
        // touches the constructor parameters directly, only the getters that read them back.
        super(webService, reqHandler, respHandler, excpHandler, srConf, objectMapper, headerDataExcpAdapter);

        // The method references this::getObjectMapper and this::adaptHeaderData are bound to this
        // resource and run only when a nested iterator calls them. Both iterators therefore always
        // use this resource's mapper and header adaptation. They are built after super(...)
        // because getWebService() and the handler getters read state that the superclass
        // constructor sets.
        rarir = new RaRemoteIteratorRest(getWebService().getRaRemoteIteratorWebService(), getRequestHandler(),
                getResponseHandler(), getExceptionHandler(), getServiceResourceConfig(), this::getObjectMapper,
                this::adaptHeaderData);
        // Like rarir, this field is assigned with new inside the constructor, so getEntityIterator
        // cannot return null and keeps its @NotNull promise.
        erir = new EntityRemoteIteratorRest(getWebService().getEntityRemoteIteratorWebService(), getRequestHandler(),
                getResponseHandler(), getExceptionHandler(), getServiceResourceConfig(), this::getObjectMapper,
                this::adaptHeaderData);
    }

    /**
     * PUT is used because the agents to look up arrive in the JSON request body; the constraints
     * declare a positive count and aliveTime and a non-empty agents collection whose elements are
     * each validated.
     */
    @SessionHeader
    @PUT
    @Path("/RichAgentIterator/rich-agent")
    @OperationResponses({
                        @OperationResponse(statusCode = 201
                                , value = OperationResponse.DefaultResponsePlaceholder.class
                                , description = "If the returned remote iterator has more data, it will remain on server-side " +
                                                "until closed. If the iterator has no more, it will be closed on server-side " +
                                                "and the default code HTTP_OK (200) will be returned.")
                        , @OperationResponse(statusCode = 400
                                , value = ParameterException.class
                                , description = "Caused by invalid header data for deserialising session token.")
                        , @OperationResponse(statusCode = 500
                                , value = {
                                          DataSourceException.class
                                        , DataConsistencyException.class
                                        , IOException.class
                                })
            })
    @Valid
    public RaInitialRemoteIteratorData getRichAgents(
            @Positive @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count,
            @Positive @QueryParam("aliveTime") Long aliveTime,
            @NotEmpty Collection<@Valid QualifiedAgentIds> agents) {
        // Only the checked failures named in the catch clauses are mapped here; any other
        // exception leaves the method as it was thrown.
        try {
            // When no count arrives, the configured iterator default is used, so the web service
            // always gets a concrete page size. aliveTime, by contrast, may still be null when it
            // is handed to the iterator.
            if (null == count) {
                // Example: a request with count=25 skips this branch and 25 is passed on; when
                // count is still null here, for instance on a direct Java call where @Default was
                // not applied, the value of getIteratorDefaultCount is used instead.
                count = getServiceResourceConfig().getIteratorDefaultCount();
            }

            // The raw result is handed to rarir unchanged. The entity iterators below, in
            // contrast, first convert the model result to its REST form.
            RaInitialRemoteIteratorData ret = getWebService().getRichAgents(
                    Transformation.fromRest(getRequestHandler()), agents, count);

            // The iterator helper decides the response status. According to the 201 description,
            // an iterator with more data stays open on the server, while an exhausted one is
            // closed and yields 200.
            return rarir.initIteratorAndRespStatus(ret, aliveTime);
        } catch (ParameterException pe) {
            // adaptHeaderData runs only on 400 errors. These are the ones documented as coming
            // from invalid session header data.
            throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Response.Status.BAD_REQUEST);
        } catch (DataSourceException | DataConsistencyException e) {
            // wrapExpectedException returns the exception to throw, and throwing it ends the
            // branch for the compiler; since the method declares no checked exceptions, that
            // result must be unchecked. These server-side failures are not the header-data errors
            // that adaptHeaderData is applied to.
            throw getExceptionHandler().wrapExpectedException(e, Response.Status.INTERNAL_SERVER_ERROR);
        }
    }


    /**
     * There is no HTTP method annotation here, so JAX-RS treats this as a sub-resource locator.
     * Requests under /RichAgentIterator that match no method of this class are handed to rarir.
     * The explicit PUT /RichAgentIterator/rich-agent above is still served here.
     */
    @NotNull
    @Path("/RichAgentIterator")
    public RaRemoteIteratorRest getRichAgentIterator() {
        // Returning the field rather than a new object means follow-up requests on
        // /RichAgentIterator reach the same object that getRichAgents handed its iterator data to.
        return rarir;
    }


    /**
     * The method-level ApiLevel ADVANCED replaces the class-level PLUS for this operation; entType
     * is converted from the path segment by the framework before the method runs.
     */
    @SessionHeader
    @GET
    @Path("/{entityType}/attribute-meta-data")
    @ApiLevel(Level.ADVANCED)
    @OperationResponses({
                        @OperationResponse(statusCode = 400
                                , value = ParameterException.class
                                , description = "Caused by invalid header data for deserialising session token.")
                        , @OperationResponse(statusCode = 500
                                , value = DataSourceException.class
                        )
            })
    @NotEmpty
    public List<@NotNull @Valid AttributeMetaData> getAttributeMetaData(
            @NotNull @PathParam("entityType") EntityType entType) {
        // Transformation.fromRest is evaluated as an argument, so it runs before the web-service
        // method; a failure there ends the call before any lookup takes place.
        try {
            // The list is returned as is, with no REST conversion, because AttributeMetaData is
            // already the type this endpoint returns; the @NotEmpty on the return declares that an
            // empty list is not a valid answer.
            return getWebService().getAttributeMetaData(Transformation.fromRest(getRequestHandler()), entType);
        } catch (ParameterException pe) {
            throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Response.Status.BAD_REQUEST);
        } catch (DataSourceException dse) {
            // DataSourceException is the only server-side failure mapped here; no
            // DataConsistencyException is caught on this route.
            throw getExceptionHandler().wrapExpectedException(dse, Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * The literal segment "agent" makes this path more specific than /{entityType}/{id}, so JAX-RS
     * picks it for /agent/... requests.
     */
    @SessionHeader
    @GET
    @Path("/agent/{userName}")
    @ApiLevel(Level.ADVANCED)
    @OperationResponses({
                        @OperationResponse(statusCode = 400
                                , value = {
                                          ParameterException.class, OrgModelException.class
                                        }
                                , description = "ParameterException is caused by invalid header data for deserialising session token.")
                        , @OperationResponse(statusCode = 500
                                , value = DataSourceException.class
                        )
            })
    @NotNull
    @Valid
    public Entity getAgentForUserName(
            @NotNull @PathParam("userName") String agentUserName) {
        try {
            // The fully qualified Transformation is the orgmodel variant that converts entities to
            // their REST form. The imported Transformation is only used to extract the session
            // from the request.
            return de.bellero.ilm.ws.rest.model.orgmodel.Transformation.toRest(
                    getWebService().getAgentForUserName(Transformation.fromRest(getRequestHandler()), agentUserName));
        } catch (ParameterException | OrgModelException e) {
            // OrgModelException shares this branch, so it too is passed through adaptHeaderData
            // before it is wrapped as 400.
            throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Response.Status.BAD_REQUEST);
        } catch (DataSourceException dse) {
            throw getExceptionHandler().wrapExpectedException(dse, Response.Status.INTERNAL_SERVER_ERROR);
        }
    }



    /**
     * Uses ApiLevel FULL. Because id is bound as Long, a path segment that cannot be converted to
     * a number does not reach this method.
     */
    @SessionHeader
    @GET
    @Path("/{entityType}/{id}/exists")
    @ApiLevel(Level.FULL)
    @OperationResponses({
                        @OperationResponse(statusCode = 400
                                , value = ParameterException.class
                                , description = "Caused by invalid header data for deserialising session token.")
                        , @OperationResponse(statusCode = 500
                                , value = DataSourceException.class
                        )
            })
    @NotNull
    @Valid
    public EntityEnabled entityExistsEnabled(
            @NotNull @PathParam("entityType") EntityType entType
            , @NotNull @PathParam("id") Long id) {
        try {
            // The EntityEnabled result is returned without conversion; the type and the id are
            // passed in the order they appear in the path.
            return getWebService().entityExistsEnabled(Transformation.fromRest(getRequestHandler()), entType, id);
        } catch (ParameterException pe) {
            throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Response.Status.BAD_REQUEST);
        } catch (DataSourceException dse) {
            throw getExceptionHandler().wrapExpectedException(dse, Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * No try block is needed here because _getEntity does the exception mapping for both entity
     * reads.
     */
    @SessionHeader
    @GET
    @Path("/{entityType}/{id}")
    @ApiLevel(Level.ADVANCED)
    @OperationResponses({
                        @OperationResponse(statusCode = 400
                                , value = {
                                          ParameterException.class, OrgModelException.class
                                        }
                                , description = "ParameterException is caused by invalid header data for deserialising session token.")
                        , @OperationResponse(statusCode = 500
                                , value = DataSourceException.class
                        )
            })
    @NotNull
    @Valid
    public Entity getEntityAllAttrs(
            @NotNull @PathParam("entityType") EntityType entType
            , @NotNull @PathParam("id") Long id) {
        // Passes null as the attribute list. This GET differs from the PUT /{entityType}/{id}
        // variant only in this argument, since a GET carries no body for attribute names.
        return _getEntity(entType, id, null);
    }

    @SessionHeader
    @PUT
    @Path("/{entityType}/{id}")
    @ApiLevel(Level.ADVANCED)
    @OperationResponses({
                        @OperationResponse(statusCode = 400
                                , value = {
                                          ParameterException.class, OrgModelException.class
                                        }
                                , description = "ParameterException is caused by invalid header data for deserialising session token.")
                        , @OperationResponse(statusCode = 500
                                , value = DataSourceException.class
                        )
            })
    @NotNull
    @Valid
    public Entity getEntity(
            @NotNull @PathParam("entityType") EntityType entType
            ,@NotNull @PathParam("id") Long id
            ,@NotNull List<@NotBlank String> attributeNames) {
        // Example: a body of ["name"] gives _getEntity a one-element list, which it forwards
        // unchanged to the web service.
        return _getEntity(entType, id, attributeNames);
    }

    /**
     * This is shared by the GET and PUT entity reads. A null attributeNames is forwarded to the
     * web service as is.
     */
    protected Entity _getEntity(EntityType entType, Long id, List<String> attributeNames) {
        // The web-service call and toRest sit in one try, so a failure from either is caught by
        // the same clauses.
        try {
            return de.bellero.ilm.ws.rest.model.orgmodel.Transformation.toRest(
                    getWebService().getEntity(Transformation.fromRest(getRequestHandler()), entType, id, attributeNames)
            );
        } catch (ParameterException | OrgModelException e) {
            throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Response.Status.BAD_REQUEST);
        } catch (DataSourceException dse) {
            throw getExceptionHandler().wrapExpectedException(dse, Response.Status.INTERNAL_SERVER_ERROR);
        }
    }


    /**
     * excludeDisabled is declared with a default of true, so true is passed on unless the query
     * sets excludeDisabled=false.
     */
    @SessionHeader
    @GET
    @Path("/EntityIterator/{entityType}")
    @ApiLevel(Level.ADVANCED)
    @OperationResponses({
                        @OperationResponse(statusCode = 400
                                , value = {
                                          ParameterException.class, OrgModelException.class
                                        }
                                , description = "ParameterException is caused by invalid header data for deserialising session token.")
                        , @OperationResponse(statusCode = 500
                                , value = {
                                        DataSourceException.class
                                        , DataConsistencyException.class
                                      }
                        )
            })
    @Valid
    public EntityInitialRemoteIteratorData getEntitiesForTypeAllAttrs(
            @NotNull @PathParam("entityType") EntityType entType,
            @Default("true") @QueryParam("excludeDisabled") Boolean excludeDisabled,
            @Positive @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count,
            @Positive @QueryParam("aliveTime") Long aliveTime) {
        // Passes null for attributeNames, just as getEntityAllAttrs does for a single entity.
        return _getEntitiesForType(entType, excludeDisabled, count, aliveTime, null);
    }

    /**
     * This PUT carries the attribute names in the body and requires them to be non-null, so null
     * reaches _getEntitiesForType only from the GET route.
     */
    @SessionHeader
    @PUT
    @Path("/EntityIterator/{entityType}")
    @ApiLevel(Level.ADVANCED)
    @OperationResponses({
                        @OperationResponse(statusCode = 400
                                , value = {
                                          ParameterException.class, OrgModelException.class
                                        }
                                , description = "ParameterException is caused by invalid header data for deserialising session token.")
                        , @OperationResponse(statusCode = 500
                                , value = {
                                        DataSourceException.class
                                        , DataConsistencyException.class
                                        , IOException.class
                                      }
                        )
            })
    @Valid
    public EntityInitialRemoteIteratorData getEntitiesForType(
            @NotNull @PathParam("entityType") EntityType entType,
            @Default("true") @QueryParam("excludeDisabled") Boolean excludeDisabled,
            @Positive @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count,
            @Positive @QueryParam("aliveTime") Long aliveTime,
            @NotNull List<@NotBlank String> attributeNames) {
        return _getEntitiesForType(entType, excludeDisabled, count, aliveTime, attributeNames);
    }

    /**
     * This is shared by the GET and PUT entity-type iterators. It resolves the default count,
     * calls the web service, converts the model result to its REST form and registers the iterator
     * with erir.
     */
    protected EntityInitialRemoteIteratorData _getEntitiesForType(
            EntityType entType, Boolean excludeDisabled, Integer count, Long aliveTime, List<String> attributeNames) {

        try {
            // This repeats the count fallback of getRichAgents so that callers of this protected
            // method cannot pass null through.
            if (null == count) {
                count = getServiceResourceConfig().getIteratorDefaultCount();
            }

            // ret is declared with the fully qualified model class because the simple name
            // EntityInitialRemoteIteratorData is already imported as the REST type this method
            // returns. The web service takes the session, type, excludeDisabled and attribute
            // names, with count last.
            de.bellero.ilm.model.orgmodel.EntityInitialRemoteIteratorData ret =
                    getWebService().getEntitiesForType(
                            Transformation.fromRest(getRequestHandler()), entType, excludeDisabled, attributeNames,
                            count);

            // The conversion must happen before initIteratorAndRespStatus, because erir works with
            // the REST iterator data type, not the model one.
            return erir.initIteratorAndRespStatus(de.bellero.ilm.ws.rest.model.orgmodel.Transformation.toRest(ret),
                    aliveTime);
        } catch (ParameterException | OrgModelException e) {
            throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Response.Status.BAD_REQUEST);
        } catch (DataSourceException | DataConsistencyException e) {
            // Because toRest and the erir registration also sit inside the try, their failures of
            // these two types are mapped to 500 as well.
            throw getExceptionHandler().wrapExpectedException(e, Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * This is a sub-resource locator for /EntityIterator. Paths under /EntityIterator that are
     * declared in this class are served by the methods here, and all other paths go to erir.
     */
    @NotNull
    @Path("/EntityIterator")
    @ApiLevel(Level.ADVANCED)
    public EntityRemoteIteratorRest getEntityIterator() {
        // Returning the field is what lets a follow-up request find the iterator that
        // _getEntitiesForType, getEntitiesForPolicy, getEntitiesFiltered or _getRelatedEntities
        // handed to erir.
        return erir;
    }

    /**
     * The literal segment "policy" outranks the {entityType} template under JAX-RS matching rules.
     * PUT /EntityIterator/policy therefore reaches this method rather than getEntitiesForType.
     */
    @SessionHeader
    @PUT
    @Path("/EntityIterator/policy")
    @ApiLevel(Level.EXPERT)
    @OperationResponses({
            // PolicyResolutionException joins the 400 group here; this is the only method in the
            // class that catches it.
            @OperationResponse(statusCode = 400
                    , value = {
                    ParameterException.class, OrgModelException.class, PolicyResolutionException.class
                    }
                    , description = "ParameterException is caused by invalid header data for deserialising session token.")
            , @OperationResponse(statusCode = 500
            , value = {
            DataSourceException.class
            , DataConsistencyException.class
            , IOException.class
            }
    )
    })
    @Valid
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public EntityInitialRemoteIteratorData getEntitiesForPolicy(
            @NotBlank @FormParam("orgPolicy") String orgPolicy
            ,@Default("true") @QueryParam("excludeDisabled") Boolean excludeDisabled
            ,@Positive @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count
            ,@Positive @QueryParam("aliveTime") Long aliveTime
            ,@FormParam("attrNames") List<@NotBlank String> attributeNames) {
        // The method-level form encoding replaces the class-level JSON consumption, so orgPolicy
        // and attrNames come from form fields, while excludeDisabled, count and aliveTime stay in
        // the query string.
        try {
            // The policy route does not go through _getEntitiesForType, so it repeats the same
            // count fallback itself.
            if (null == count) {
                count = getServiceResourceConfig().getIteratorDefaultCount();
            }

            // attributeNames carries no @NotNull here, unlike the body-based PUT variants, so
            // whatever the framework binds for the attrNames form field is passed on as given,
            // along with the raw policy string.
            de.bellero.ilm.model.orgmodel.EntityInitialRemoteIteratorData ret =
                    getWebService().getEntitiesForPolicy(
                            Transformation.fromRest(getRequestHandler()), orgPolicy, excludeDisabled, attributeNames,
                            count);

            // Conversion comes before registration, as in the other entity iterators, and
            // aliveTime may still be null when it is passed to erir.
            return erir.initIteratorAndRespStatus(de.bellero.ilm.ws.rest.model.orgmodel.Transformation.toRest(ret),
                    aliveTime);
        } catch (ParameterException | OrgModelException | PolicyResolutionException e) {
            // All three 400 exceptions pass through adaptHeaderData before they are wrapped.
            throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Response.Status.BAD_REQUEST);
        } catch (DataSourceException | DataConsistencyException e) {
            throw getExceptionHandler().wrapExpectedException(e, Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Three segments keep this route apart from the four-segment
     * /EntityIterator/{relationType}/{leftToRight}/{id}.
     */
    @SessionHeader
    @PUT
    @Path("/EntityIterator/{entityType}/filter")
    @ApiLevel(Level.FULL)
    @OperationResponses({
                        @OperationResponse(statusCode = 400
                                , value = {
                                          ParameterException.class, OrgModelException.class
                            , IllegalArgumentException.class
                                        }
                                , description = "ParameterException is caused by invalid header data for deserialising session token." +
                    " IllegalArgumentException for a filter with unsupported properties (see exception message for details).")
                        , @OperationResponse(statusCode = 500
                                , value = {
                                        DataSourceException.class
                                        , DataConsistencyException.class
                                        , IOException.class
                                      }
                        )
            })
    @Valid
    public EntityInitialRemoteIteratorData getEntitiesFiltered(
            @NotNull @PathParam("entityType") EntityType entType
            ,@Default("true") @QueryParam("excludeDisabled") Boolean excludeDisabled
            ,@Positive @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count
            , @Positive @QueryParam("aliveTime") Long aliveTime
            ,@NotNull FilterWithProjection filterProj) {

        // The filter and the projection arrive together in one body object, so this route takes
        // both through a single JSON payload.
        try {
            if (null == count) {
                // Example: PUT /EntityIterator/{entityType}/filter?count=5 passes 5 to
                // getEntitiesFiltered; without a count the configured default is used instead.
                count = getServiceResourceConfig().getIteratorDefaultCount();
            }

            // filterProj is non-null by validation. Its filter and attributeNames fields are read
            // directly and passed on as given.
            de.bellero.ilm.model.orgmodel.EntityInitialRemoteIteratorData ret =
                getWebService().getEntitiesFiltered(
                    Transformation.fromRest(getRequestHandler()), entType, filterProj.filter, excludeDisabled,
                    filterProj.attributeNames, count);

            // Conversion and then registration, the same two steps as in _getEntitiesForType, so
            // erir receives the REST form.
            return erir.initIteratorAndRespStatus(de.bellero.ilm.ws.rest.model.orgmodel.Transformation.toRest(ret),
                aliveTime);
        } catch (ParameterException | OrgModelException | IllegalArgumentException e) {
            // IllegalArgumentException is unchecked, so this clause catches one thrown anywhere in
            // the try, including from toRest or erir, and maps it to 400.
            throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Response.Status.BAD_REQUEST);
        } catch (DataSourceException | DataConsistencyException e) {
            throw getExceptionHandler().wrapExpectedException(e, Response.Status.INTERNAL_SERVER_ERROR);
        }
    }


    /**
     * The literal segment "count" outranks the {id} template, so GET /{entityType}/count is not
     * taken as an entity id.
     */
    @GET
    @Path("/{entityType}/count")
    @ApiLevel(Level.EXPERT)
    @SessionHeader
    @OperationResponses({
                        @OperationResponse(statusCode = 400
                                , value = ParameterException.class
                                , description = "Caused by invalid header data for deserialising session token.")
                        , @OperationResponse(statusCode = 500
                                , value = DataSourceException.class
                        )
            })
    @NotNull
    public Integer getEntityCount(
            @NotNull @PathParam("entityType") EntityType entType
            , @Default("true") @QueryParam("excludeDisabled") Boolean excludeDisabled) {
        try {
            // The count comes back unconverted; excludeDisabled is forwarded as the Boolean it was
            // bound to, true by the declared default.
            return getWebService().getEntityCount(Transformation.fromRest(getRequestHandler()), entType,
                    excludeDisabled);
        } catch (ParameterException pe) {
            throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Response.Status.BAD_REQUEST);
        } catch (DataSourceException dse) {
            throw getExceptionHandler().wrapExpectedException(dse, Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * This path has four segments, which keeps it apart from the three-segment
     * /{entityType}/{id}/exists.
     */
    @SessionHeader
    @GET
    @Path("/{relationType}/{id1}/{id2}/exists")
    @ApiLevel(Level.EXPERT)
    @OperationResponses({
                        @OperationResponse(statusCode = 400
                                , value = {
                                          ParameterException.class, OrgModelException.class
                                        }
                                , description = "ParameterException is caused by invalid header data for deserialising session token.")
                        , @OperationResponse(statusCode = 500
                                , value = DataSourceException.class
                        )
            })
    @NotNull
    public Boolean relationExists(
            @NotNull @PathParam("relationType") RelationType relType
            , @NotNull @PathParam("id1") Long id1
            , @NotNull @PathParam("id2") Long id2
            , @Default("true") @QueryParam("excludeDisabled") Boolean excludeDisabled) {
        // The relation type comes first, followed by both ids in path order, id1 then id2.
        try {
            // The Boolean from the web service is returned as is.
            return getWebService().relationExists(Transformation.fromRest(getRequestHandler()), relType, id1, id2,
                    excludeDisabled);
        } catch (ParameterException | OrgModelException e) {
            // OrgModelException maps to 400 alongside ParameterException and also goes through
            // adaptHeaderData.
            throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Response.Status.BAD_REQUEST);
        } catch (DataSourceException dse) {
            throw getExceptionHandler().wrapExpectedException(dse, Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * The order of the Java parameters differs from the path: id comes first in the signature but
     * last in the URL.
     */
    @SessionHeader
    @GET
    @Path("/EntityIterator/{relationType}/{leftToRight}/{id}")
    @ApiLevel(Level.ADVANCED)
    @OperationResponses({
                        @OperationResponse(statusCode = 400
                                , value = {
                                          ParameterException.class, OrgModelException.class
                                        }
                                , description = "ParameterException is caused by invalid header data for deserialising session token.")
                        , @OperationResponse(statusCode = 500
                                , value = {
                                        DataSourceException.class
                                        , DataConsistencyException.class
                                      }
                        )
            })
    @Valid
    public EntityInitialRemoteIteratorData getRelatedEntitiesAllAttrs(
            @NotNull @PathParam("id") Long id
            ,@NotNull @PathParam("relationType") RelationType relType
            ,@PathParam("leftToRight") Boolean leftToRight
            ,@Default("true") @QueryParam("excludeDisabled") Boolean excludeDisabled
            ,@Positive @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count
            ,@Positive @QueryParam("aliveTime") Long aliveTime) {
        // leftToRight has no @NotNull, so a value the framework leaves null is forwarded as null;
        // attributeNames is null as in the other GET iterators.
        return _getRelatedEntities(id, relType, leftToRight, excludeDisabled, count, aliveTime, null);
    }

    /**
     * This route differs from the GET route above only by the non-null list of attribute names in
     * the body.
     */
    @SessionHeader
    @PUT
    @Path("/EntityIterator/{relationType}/{leftToRight}/{id}")
    @ApiLevel(Level.ADVANCED)
    @OperationResponses({
                        @OperationResponse(statusCode = 400
                                , value = {
                                          ParameterException.class, OrgModelException.class
                                        }
                                , description = "ParameterException is caused by invalid header data for deserialising session token.")
                        , @OperationResponse(statusCode = 500
                                , value = {
                                        DataSourceException.class
                                        , DataConsistencyException.class
                                        , IOException.class
                                      }
                        )
            })
    @Valid
    public EntityInitialRemoteIteratorData getRelatedEntities(
            @NotNull @PathParam("id") Long id
            ,@NotNull @PathParam("relationType") RelationType relType
            ,@PathParam("leftToRight") Boolean leftToRight
            ,@Default("true") @QueryParam("excludeDisabled") Boolean excludeDisabled
            ,@Positive @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count
            ,@Positive @QueryParam("aliveTime") Long aliveTime
            ,@NotNull List<@NotBlank String> attributeNames) {
        return _getRelatedEntities(id, relType, leftToRight, excludeDisabled, count, aliveTime, attributeNames);
    }

    /**
     * This is shared by the GET and PUT related-entity iterators. It follows the same order as
     * _getEntitiesForType: default count, web-service call, REST conversion, then iterator
     * registration.
     */
    protected EntityInitialRemoteIteratorData _getRelatedEntities(
            Long id, RelationType relType, Boolean leftToRight, Boolean excludeDisabled, Integer count,
            Long aliveTime, List<String> attributeNames) {

        // The parameters keep the public methods' order, id first, so both callers pass their
        // arguments straight through.
        try {
            if (null == count) {
                // Example: getRelatedEntitiesAllAttrs with count=3 never reads the config; with
                // count null it gets the configured value here.
                count = getServiceResourceConfig().getIteratorDefaultCount();
            }

            // Unlike getEntitiesForType, this web-service call takes id and relType before
            // leftToRight and excludeDisabled, with attribute names and count last.
            de.bellero.ilm.model.orgmodel.EntityInitialRemoteIteratorData ret =
                    getWebService().getRelatedEntities(Transformation.fromRest(getRequestHandler()), id, relType,
                            leftToRight, excludeDisabled, attributeNames, count);

            // aliveTime is handed to erir unchanged, so the iterator registration decides what a
            // null value means.
            return erir.initIteratorAndRespStatus(de.bellero.ilm.ws.rest.model.orgmodel.Transformation.toRest(ret),
                    aliveTime);
        } catch (ParameterException | OrgModelException e) {
            throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Response.Status.BAD_REQUEST);
        } catch (DataSourceException | DataConsistencyException e) {
            // Both server-side failures share the 500 branch and skip adaptHeaderData, as in the
            // other iterator methods.
            throw getExceptionHandler().wrapExpectedException(e, Response.Status.INTERNAL_SERVER_ERROR);
        }
    }
}
