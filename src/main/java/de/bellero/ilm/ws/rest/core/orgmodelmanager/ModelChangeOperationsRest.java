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
import de.bellero.adept2.model.orgmodel.DataType;
import de.bellero.adept2.model.orgmodel.RelationType;
import de.bellero.ilm.base.security.PasswordPolicyException;
import de.bellero.ilm.core.orgmodelmanager.OmExtMapping;
import de.bellero.ilm.core.orgmodelmanager.OrgModelException;
import de.bellero.ilm.model.orgmodel.Entity;
import de.bellero.ilm.model.orgmodel.EntityType;
import de.bellero.ilm.model.orgmodel.PasswordEstimation;
import de.bellero.ilm.model.orgmodel.TransientEntity;
import de.bellero.ilm.util.DataSourceException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.core.orgmodelmanager.ModelChangeOperationsWebService;
import de.bellero.ilm.ws.rest.base.service.AbstractSubResource;
import de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation;

import io.swagger.v3.oas.annotations.Operation;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response.Status;

/**
 * Allows to create BelleRo REST-based WebService objects from component 'BelleRo Information & Lifecycle Manager'
 * .
 *
 * <p strong="true">API extension notes:</p>
 * <ul>
 * <li>{@link #_createEntityForm(EntityType, TransientEntity)} serves for both JSON and form parameters.</li>
 * <li>{@link #_updateEntity(EntityType, Entity)} serves for both JSON and form parameters.</li>
 * <li>{@link #_addAttribute(EntityType, String, DataType, Integer, Boolean, List)} serves for both
 * addAttribute(...) and addMappedAttribute(...).</li>
 * <li>{@link #_modifyAttribute(EntityType, String, Boolean, List)} serves for both modifyAttribute(...)
 * and modifyMappedAttribute(...).
 * </ul>
 */
@Resource( "ModelChangeOperations" )
@ApiLevel(Level.ADVANCED)
@Produces( MediaType.APPLICATION_JSON )
@Consumes( MediaType.APPLICATION_JSON )
// Set media type for whole resource to application/json but list actual needed media types for each method again.
public class ModelChangeOperationsRest extends AbstractSubResource<ModelChangeOperationsWebService> {

    public ModelChangeOperationsRest( ModelChangeOperationsWebService service, RequestHandler reqHandler, ResponseHandler respHandler,
                                      ExceptionHandler excpHandler, ServiceResourceConfig srConf, Supplier<ObjectMapper> objectMapper,
                                      UnaryOperator<Exception> headerDataExcpAdapter ) {

        // All arguments go unchanged to AbstractSubResource. This class declares no fields of its
        // own, and every method reaches the web service and the handlers through the inherited
        // getters.
        super( service, reqHandler, respHandler, excpHandler, srConf, objectMapper, headerDataExcpAdapter );
    }

    /**
     * <p>Determines the quality of a password.</p>
     * <p>The configured password policy defines valid passwords. A custom blacklist can be provided to get a more
     * precise evaluation. To describe the quality of the password, an appropriate description is returned in the
     * requested language.</p>
     *
     * @param langTag
     *         The requested language for the description string.
     * @param password
     *         The password to test.
     * @param blacklist
     *         Optional blacklist to blacken certain entries. Will be sent in the body of the PUT request, so it can
     *         become larger.
     *
     * @return A PasswordEstimation object from package 'BelleRo Information Manager model'.
     *
     * @throws ParameterException
     *         Caused by invalid header data for deserialising session token.
     */
    @PUT
    @Path("/password-quality")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @SessionHeader
    @OperationResponse( statusCode = 400, value = ParameterException.class, description = "Caused by invalid header data for deserialising session token." )
    @NotNull
    @Valid
    public PasswordEstimation getPasswordQuality( @QueryParam( "langTag" ) String langTag,
                                                  @NotBlank @FormParam( "password" ) String password,
                                                  @FormParam( "blacklist" ) final List<@NotBlank String> blacklist ) {

        // The return value is marked NotNull and Valid, so the PasswordEstimation returned by the
        // service falls under the same bean validation as the parameters.
        try {
            // The web service takes password, blacklist and langTag in a different order than the
            // REST parameters arrive. password and langTag are both Strings, so swapping them
            // would still compile; keep this order when touching the call.
            return getWebService().getPasswordQuality( Transformation.fromRest( getRequestHandler() ), password, blacklist, langTag );
        } catch( ParameterException pe ) {
            // Only ParameterException is mapped here, to 400 after adaptHeaderData. It is the one
            // exception named in this method's OperationResponse annotation, and any other
            // exception from the service is not caught here.
            throw getExceptionHandler().wrapExpectedException( adaptHeaderData( pe ), Status.BAD_REQUEST );
        }
    }

    /**
     * Add new attribute to attribute types of an entity type with configuration referring to the default
     * {@link de.bellero.ilm.core.orgmodelmanager.OmExtMapping} table.
     *
     * @param entType
     *         Entity type to which the attribute type shall be added.
     * @param dataType
     *         The data type of the values for the attribute type - e.g. DataType.STRING.
     * @param sizeHint
     *         Optional size hint for the maximum values of the attribute type. Default is -1.
     * @param readOnly
     *         Optional indicator if the attribute containing the resource ID value shall be flagged as read-only.
     *         Default is false.
     * @param attrName
     *         Attribute type name for the attribute type - e.g. "custom_email_attribute" (must be valid for SQL).
     *
     * @throws ParameterException
     *         Caused by invalid session ID.
     * @throws OrgModelException
     *         Caused by invalid input parameters.
     * @throws DataSourceException
     *         Caused by internal error.
     */
    @PUT
    @Path( "/{entityType}/attribute" )
    @SessionHeader
    @ApiLevel(Level.EXPERT)
    @OperationResponses( {
            // This list of exception classes and status codes must match the catch blocks in
            // _addAttribute. Both addAttribute and addMappedAttribute route there, so their two
            // annotations have to change together.
            @OperationResponse( statusCode = 400, value = { ParameterException.class, OrgModelException.class,
                                                            IllegalArgumentException.class },
                                description = "ParameterException is caused by invalid header data for deserialising session token." ),
            @OperationResponse( statusCode = 500, value = DataSourceException.class ) } )
    public void addAttribute( @NotNull @PathParam( "entityType" ) EntityType entType,
                              @Default( "STRING" ) @QueryParam( "dataType" ) DataType dataType,
                              @Default( "-1" ) @QueryParam( "sizeHint" ) Integer sizeHint,
                              @Default( "false" ) @QueryParam( "readOnly" ) Boolean readOnly, @NotBlank String attrName ) {

        // A null mapping list selects the default OmExtMapping table; addMappedAttribute instead
        // requires a non-empty list. attrName carries no parameter annotation, so it is read from
        // the request body.
        _addAttribute( entType, attrName, dataType, sizeHint, readOnly, null );
    }

    /**
     * Add new attribute to attribute types of an entity type with specific configuration referring to a custom
     * {@link de.bellero.ilm.core.orgmodelmanager.OmExtMapping} table.
     *
     * @param entType
     *         Entity type to which the attribute type shall be added.
     * @param attrName
     *         Attribute type name for the attribute type - e.g. "custom_email_attribute" (must be valid for SQL).
     * @param dataType
     *         The data type of the values for the attribute type - e.g. DataType.STRING.
     * @param sizeHint
     *         Optional size hint for the maximum values of the attribute type. Default is -1.
     * @param readOnly
     *         Optional indicator if the attribute containing the resource ID value shall be flagged as read-only.
     *         Default is false.
     * @param omExtMapping
     *         The mapping entries with specific values.
     *
     * @throws ParameterException
     *         Caused by invalid session ID.
     * @throws OrgModelException
     *         Caused by invalid input parameters.
     * @throws DataSourceException
     *         Caused by internal error.
     */
    @POST
    @Path( "/{entityType}/attribute" )
    @SessionHeader
    @ApiLevel(Level.FULL)
    @OperationResponses( {
            // This shares its path with addAttribute but uses POST instead of PUT. The HTTP method
            // alone separates the default-mapping variant from the custom-mapping variant.
            @OperationResponse( statusCode = 400, value = { ParameterException.class, OrgModelException.class,
                                                            IllegalArgumentException.class },
                                description = "ParameterException is caused by invalid header data for deserialising session token." ),
            @OperationResponse( statusCode = 500, value = DataSourceException.class ) } )
    public void addMappedAttribute( @NotNull @PathParam( "entityType" ) EntityType entType, @NotBlank @QueryParam( "attrName" ) String attrName,
                                    @Default( "STRING" ) @QueryParam( "dataType" ) DataType dataType,
                                    @Default( "-1" ) @QueryParam( "sizeHint" ) Integer sizeHint,
                                    @Default( "false" ) @QueryParam( "readOnly" ) Boolean readOnly,
                                    @NotEmpty List<@NotNull @Valid OmExtMapping> omExtMapping ) {

        // attrName arrives as a query parameter here, not in the body as in addAttribute, because
        // the body holds the mapping list.
        _addAttribute( entType, attrName, dataType, sizeHint, readOnly, omExtMapping );
    }

    /**
     * Add new attribute to the attribute types of an entity type as specified by the parameters.
     */
    protected void _addAttribute( EntityType entType, String attrName, DataType dataType, Integer sizeHint, Boolean readOnly,
                                  List<OmExtMapping> omExtMapping ) {
        try {
            getWebService().addAttribute( Transformation.fromRest( getRequestHandler() ), entType, attrName, dataType, sizeHint, readOnly, omExtMapping );
        } catch( ParameterException | OrgModelException | IllegalArgumentException e ) {
            // Input-side failures share one catch and become 400. adaptHeaderData runs on them
            // before wrapping, unlike on the 500 path below.
            throw getExceptionHandler().wrapExpectedException( adaptHeaderData( e ), Status.BAD_REQUEST );
        } catch( DataSourceException e ) {
            // DataSourceException maps to 500 and is wrapped as it is, without adaptHeaderData.
            // The status split in these catches must match the OperationResponses annotations on
            // addAttribute and addMappedAttribute, which document the same codes.
            throw getExceptionHandler().wrapExpectedException( e, Status.INTERNAL_SERVER_ERROR );
        }
    }

    /**
     * Modify attribute existence to attribute types of an entity type with configuration referring to the default
     * {@link de.bellero.ilm.core.orgmodelmanager.OmExtMapping} table.
     * <p>
     * The expected attribute is only added if not already existing. Existing and not registered attributes will only be
     * registered. Otherwise an exception happens.
     * </p>
     *
     * @param entType
     *         Entity type to which the attribute type shall be added.
     * @param readOnly
     *         Optional indicator if the attribute containing the resource ID value shall be flagged as read-only. Only
     *         changed if not null.
     * @param attrName
     *         Attribute type name for the attribute type - e.g. "custom_email_attribute" (must be valid for SQL).
     *
     * @throws ParameterException
     *         Caused by invalid session ID.
     * @throws OrgModelException
     *         Caused by invalid input parameters.
     * @throws DataSourceException
     *         Caused by internal error.
     */
    @PUT
    @Path( "/{entityType}/attribute/change" )
    @SessionHeader
    @ApiLevel(Level.EXPERT)
    @OperationResponses( {
            @OperationResponse( statusCode = 400, value = { ParameterException.class, OrgModelException.class,
                                                            IllegalArgumentException.class },
                                description = "ParameterException is caused by invalid header data for deserialising session token." ),
            @OperationResponse( statusCode = 500, value = DataSourceException.class ) } )
    public void modifyAttribute( @NotNull @PathParam( "entityType" ) EntityType entType, @QueryParam( "readOnly" ) Boolean readOnly,
                                 @NotBlank String attrName ) {

        // A null mapping list means the default OmExtMapping table. readOnly has no Default here,
        // so an absent query parameter reaches the service as null, which by the documented
        // contract leaves the flag unchanged.
        _modifyAttribute( entType, attrName, readOnly, null );
    }

    /**
     * Modify attribute existence to attribute types of an entity type with specific configuration referring to a custom
     * {@link de.bellero.ilm.core.orgmodelmanager.OmExtMapping} table.
     * <p>
     * The expected attribute is only added if not already existing. Existing and not registered attributes will only be
     * registered. Otherwise an exception happens.
     * </p>
     *
     * @param entType
     *         Entity type to which the attribute type shall be added.
     * @param attrName
     *         Attribute type name for the attribute type - e.g. "custom_email_attribute" (must be valid for SQL).
     * @param readOnly
     *         Optional indicator if the attribute containing the resource ID value shall be flagged as read-only. Only
     *         changed if not null.
     * @param omExtMapping
     *         The mapping entries with specific values.
     *
     * @throws ParameterException
     *         Caused by invalid session ID.
     * @throws OrgModelException
     *         Caused by invalid input parameters.
     * @throws DataSourceException
     *         Caused by internal error.
     */
    @PUT
    @Path( "/{entityType}/attribute/{attrName}" )
    @SessionHeader
    @ApiLevel(Level.FULL)
    @OperationResponses( {
            // This shares its path with deleteAttribute; PUT versus DELETE selects the method. The
            // exception list must match the catch blocks in _modifyAttribute.
            @OperationResponse( statusCode = 400, value = { ParameterException.class, OrgModelException.class,
                                                            IllegalArgumentException.class },
                                description = "ParameterException is caused by invalid header data for deserialising session token." ),
            @OperationResponse( statusCode = 500, value = DataSourceException.class ) } )
    public void modifyMappedAttribute( @NotNull @PathParam( "entityType" ) EntityType entType, @NotBlank @PathParam( "attrName" ) String attrName,
                                       @QueryParam( "readOnly" ) Boolean readOnly, List<@NotNull @Valid OmExtMapping> omExtMapping ) {

        // The mapping list carries no NotEmpty constraint, unlike in addMappedAttribute, so an
        // empty list is not rejected by validation here.
        _modifyAttribute( entType, attrName, readOnly, omExtMapping );
    }

    /**
     * Modify attribute of the attribute types of an entity type as specified by the parameters.
     */
    protected void _modifyAttribute( EntityType entType, String attrName, Boolean readOnly, List<OmExtMapping> omExtMapping ) {
        try {
            getWebService().modifyAttribute( Transformation.fromRest( getRequestHandler() ), entType, attrName, readOnly, omExtMapping );
        } catch( ParameterException | OrgModelException | IllegalArgumentException e ) {
            // Same 400 group as in _addAttribute, with adaptHeaderData applied. Both
            // modifyAttribute and modifyMappedAttribute end here, so their annotations must follow
            // this catch list.
            throw getExceptionHandler().wrapExpectedException( adaptHeaderData( e ), Status.BAD_REQUEST );
        } catch( DataSourceException e ) {
            throw getExceptionHandler().wrapExpectedException( e, Status.INTERNAL_SERVER_ERROR );
        }
    }

    /**
     * Delete the provided attribute from the entity type as well as the additional data in the
     * {@link de.bellero.ilm.core.orgmodelmanager.OmExtMapping} table - if it was added by a call of
     * {@link #addMappedAttribute}.
     *
     * @param entType
     *         Entity type from which the attribute type shall be removed.
     * @param attrName
     *         Attribute type name to be removed.
     *
     * @throws ParameterException
     *         Caused by invalid session ID.
     * @throws OrgModelException
     *         Caused by invalid input parameters.
     * @throws DataSourceException
     *         Caused by internal error.
     */
    @DELETE
    @Path( "/{entityType}/attribute/{attrName}" )
    @SessionHeader
    @ApiLevel(Level.EXPERT)
    @OperationResponses( {
            // These codes must match the catch blocks in deleteAttribute. The OmExtMapping data is
            // removed only for attributes added through addMappedAttribute, as described above.
            @OperationResponse( statusCode = 400, value = { ParameterException.class, OrgModelException.class,
                                                            IllegalArgumentException.class },
                                description = "ParameterException is caused by invalid header data for deserialising session token." ),
            @OperationResponse( statusCode = 500, value = DataSourceException.class ) } )
    public void deleteAttribute( @NotNull @PathParam( "entityType" ) EntityType entType, @NotBlank @PathParam( "attrName" ) String attrName ) {
        try {
            getWebService().deleteAttribute( Transformation.fromRest( getRequestHandler() ), entType, attrName );
        } catch( ParameterException | OrgModelException | IllegalArgumentException e ) {
            throw getExceptionHandler().wrapExpectedException( adaptHeaderData( e ), Status.BAD_REQUEST );
        } catch( DataSourceException e ) {
            throw getExceptionHandler().wrapExpectedException( e, Status.INTERNAL_SERVER_ERROR );
        }
    }

    /**
     * Create an entity of the given entity type and set the given set of attributes.
     * <p>
     * <strong>Supported patterns</strong> vary with the method variant used:
     * <ul>
     * <li><code>createEntityJson</code> gets called when the HTTP POST request contains an <code>application/json</code> body.
     * <li><code>createEntityForm</code> gets called when the HTTP POST request contains an <code>application/x-www-form-urlencoded</code> body.
     * </ul>
     *
     * @param entType
     *         - Entity type of the object which is to be created.
     * @param attrs
     *         - A key/value pairs that holds the attribute names and values for the new object. The key must be the
     *         attribute name as string value and the value must be a correctly serialised JSON value. The value can be
     *         <code>String</code>, <code>Integer</code>, <code>Float</code> and <code>Boolean</code>.
     *
     * @return The ID of the new entity.
     *
     * @throws ParameterException
     *         Caused by invalid session ID.
     * @throws OrgModelException
     *         Caused by invalid input parameters.
     * @throws PasswordPolicyException
     *         Caused by an invalid password input.
     * @throws DataSourceException
     *         Caused by internal error.
     * @throws IllegalArgumentException
     *         transientEntity does not have an type set, type does not match entityType itself, attribute does not exist
     *         or failed data type conversion.
     */
    @POST
    @Path( "/{entityType}" )
    @SessionHeader
    @OperationResponses( {
            // createEntityJson and createEntityForm share the same path and POST. JAX-RS picks
            // between them by the request's Content-Type. This method falls back to the
            // class-level application/json, while the form variant declares
            // application/x-www-form-urlencoded.
            @OperationResponse( statusCode = 400, value = { ParameterException.class, OrgModelException.class, PasswordPolicyException.class,
                                                            IllegalArgumentException.class },
                                description = "ParameterException is caused by invalid header data for deserialising session token." ),
            @OperationResponse( statusCode = 500, value = DataSourceException.class ) } )
    @Operation( description = "This operation has an explicit JSON parameter which is respected by Swagger when generating stubs. "
                              + "It is also legal to send the map contents via form as body (application/x-www-form-urlencoded)." )
    public @NotNull Long createEntityJson( @NotNull @PathParam( "entityType" ) EntityType entType,
                                           @NotEmpty Map<@NotBlank String, Object> attrs ) {

        // The fully qualified Transformation is the org-model one, which turns the attribute map
        // into a TransientEntity. The imported Transformation of the same simple name is the
        // session one, which builds the session argument from the request handler. Java cannot
        // import both under one name, so one of them must stay qualified.
        return _createEntityForm(
                                 entType,
                                 de.bellero.ilm.ws.rest.model.orgmodel.Transformation.fromRest( entType, attrs ) );
    }

    /**
     * Create an entity of the given entity type from form parameters.
     */
    @POST
    @Path( "/{entityType}" )
    @Consumes( MediaType.APPLICATION_FORM_URLENCODED )
    @SessionHeader
    @OperationResponses( {
            @OperationResponse( statusCode = 400, value = { ParameterException.class, OrgModelException.class, PasswordPolicyException.class,
                                                            IllegalArgumentException.class },
                                description = "ParameterException is caused by invalid header data for deserialising session token." ),
            @OperationResponse( statusCode = 500, value = DataSourceException.class ) } )
    @Operation( description = "This operation allows to send the entity content directly via application/x-www-form-urlencoded. "
                              + "It is also legal to send the map contents in the body as application/json." )
    public @NotNull Long createEntityForm( @NotNull @PathParam( "entityType" ) EntityType entType,
                                           @NotEmpty MultivaluedMap<@NotBlank String, String> attrs ) {

        // The form variant hands a MultivaluedMap of Strings to the converter, whereas the JSON
        // variant passes deserialised values typed as Object. Both end in _createEntityForm, so
        // the exception mapping for creation lives in one place.
        return _createEntityForm(
                                 entType,
                                 de.bellero.ilm.ws.rest.model.orgmodel.Transformation.fromRest( entType, attrs ) );
    }

    /**
     * Create an entity of the given entity type and set the given set of attributes
     */
    protected Long _createEntityForm( EntityType entType, TransientEntity transientEntity ) {
        try {
            // Returns the ID of the created entity. The public create methods declare this value
            // NotNull.
            return getWebService().createEntity( Transformation.fromRest( getRequestHandler() ), transientEntity );

        } catch( ParameterException | OrgModelException | PasswordPolicyException | IllegalArgumentException e ) {
            // PasswordPolicyException joins the 400 group here and in _updateEntity only. The
            // attribute, delete and relation operations do not catch it.
            throw getExceptionHandler().wrapExpectedException( adaptHeaderData( e ), Status.BAD_REQUEST );
        } catch( DataSourceException e ) {
            throw getExceptionHandler().wrapExpectedException( e, Status.INTERNAL_SERVER_ERROR );
        }
    }

    /**
     * Update the entity attributes of the entity as referred to by the entity object.
     * <p>
     * The entity <b>type</b> and the corresponding entity <b>ID</b> are mandatory inputs. These values identify the
     * entity, which is updated. The <code>attrs</code> map contains all entity attribute values that will be
     * updated.
     * </p>
     * <p>
     * <strong>Supported patterns</strong> vary with the method variant used:
     * <ul>
     * <li><code>updateEntityJson</code> gets called when the HTTP PUT request contains an <code>application/json</code> body.
     * <li><code>updateEntityForm</code> gets called when the HTTP PUT request contains an <code>application/x-www-form-urlencoded</code> body.
     * </ul>
     *
     * @param entType
     *         - Entity type of the entity to update.
     * @param id
     *         - ID of entity to update.
     * @param attrs
     *         - A map using attribute names as keys and using the related attribute values as the map's values. The value
     *         must be a correctly serialised JSON value. The value can be <code>String</code>, <code>Integer</code>,
     *         <code>Float</code> and <code>Boolean</code>.
     *
     * @throws ParameterException
     *         Caused by invalid session ID.
     * @throws OrgModelException
     *         Caused by invalid input parameters.
     * @throws PasswordPolicyException
     *         Caused by an invalid password input.
     * @throws DataSourceException
     *         Caused by internal error.
     * @throws IllegalArgumentException
     *         transientEntity does not have an type set, type does not match entityType itself, attribute does not exist
     *         or failed data type conversion.
     */
    @PUT
    @Path( "/{entityType}/{id}" )
    @Consumes( MediaType.APPLICATION_JSON )
    @SessionHeader
    @OperationResponses( {
            // Consumes repeats the class-level media type on purpose. Together with the form
            // variant's Consumes, it keeps the two PUT methods on this path distinguishable by
            // Content-Type.
            @OperationResponse( statusCode = 400, value = { ParameterException.class, OrgModelException.class, PasswordPolicyException.class,
                                                            IllegalArgumentException.class },
                                description = "ParameterException is caused by invalid header data for deserialising session token." ),
            @OperationResponse( statusCode = 500, value = DataSourceException.class ) } )
    @Operation( description = "This operation has an explicit JSON parameter which is respected by Swagger when generating stubs. "
                              + "It is also legal to send the map contents via form as body (application/x-www-form-urlencoded)." )
    public void updateEntityJson( @NotNull @PathParam( "entityType" ) EntityType entType, @NotNull @PathParam( "id" ) Long id,
                                  @NotEmpty Map<@NotBlank String, Object> attrs ) {

        // id comes from the path and is passed to the converter together with the map. The entity
        // to update is therefore identified by the URL, not by the body.
        _updateEntity(
                      entType,
                      de.bellero.ilm.ws.rest.model.orgmodel.Transformation.fromRest( id, entType, attrs ) );
    }

    /**
     * Update the attributes of an entity from form parameters.
     */
    @PUT
    @Path( "/{entityType}/{id}" )
    @Consumes( MediaType.APPLICATION_FORM_URLENCODED )
    @SessionHeader
    @OperationResponses( {
            @OperationResponse( statusCode = 400, value = { ParameterException.class, OrgModelException.class, PasswordPolicyException.class,
                                                            IllegalArgumentException.class },
                                description = "ParameterException is caused by invalid header data for deserialising session token." ),
            @OperationResponse( statusCode = 500, value = DataSourceException.class ) } )
    @Operation( description = "This operation allows to send the entity content directly via application/x-www-form-urlencoded. "
                              + "It is also legal to send the map contents in the body as application/json." )
    public void updateEntityForm( @NotNull @PathParam( "entityType" ) EntityType entType, @NotNull @PathParam( "id" ) Long id,
                                  @NotEmpty MultivaluedMap<@NotBlank String, String> attrs ) {

        // Same path and method as updateEntityJson; only the form Content-Type routes a request
        // here. Values arrive as Strings and are converted against the entity type.
        _updateEntity(
                      entType,
                      de.bellero.ilm.ws.rest.model.orgmodel.Transformation.fromRest( id, entType, attrs ) );
    }

    /**
     * Update the entity attributes of the entity as referred to by the entity object.
     */
    protected void _updateEntity( EntityType entType, Entity entity ) {
        try {
            getWebService().updateEntity( Transformation.fromRest( getRequestHandler() ), entity );

        } catch( ParameterException | OrgModelException | PasswordPolicyException | IllegalArgumentException e ) {
            // Same 400 group as creation, including PasswordPolicyException. Both update variants
            // end here, so their annotations must follow this list.
            throw getExceptionHandler().wrapExpectedException( adaptHeaderData( e ), Status.BAD_REQUEST );
        } catch( DataSourceException e ) {
            throw getExceptionHandler().wrapExpectedException( e, Status.INTERNAL_SERVER_ERROR );
        }
    }

    /**
     * Delete entity of the given entity type.
     *
     * @param entType
     *         - Entity type of the object which is to be deleted
     * @param id
     *         - ID of object which is to be deleted
     * @param recursive
     *         - If true deletes all child entities that refer to the to-be-deleted entity as a parent.
     */
    @DELETE
    @Path( "/{entityType}/{id}" )
    @SessionHeader
    @OperationResponses( {
            // Unlike create and update, this list omits IllegalArgumentException and
            // PasswordPolicyException, matching the narrower catch in deleteEntity. Extend both
            // together if the set of mapped exceptions changes.
            @OperationResponse( statusCode = 400, value = { ParameterException.class, OrgModelException.class },
                                description = "ParameterException is caused by invalid header data for deserialising session token." ),
            @OperationResponse( statusCode = 500, value = DataSourceException.class ) } )
    public void deleteEntity( @NotNull @PathParam( "entityType" ) EntityType entType, @NotNull @PathParam( "id" ) Long id,
                              @Default( "false" ) @QueryParam( "recursive" ) Boolean recursive ) {

        try {
            // recursive defaults to false, so without the query parameter only the named entity is
            // targeted. Child entities that refer to it as a parent are not deleted.
            getWebService().deleteEntity( Transformation.fromRest( getRequestHandler() ), entType, id, recursive );
        } catch( ParameterException | OrgModelException e ) {
            throw getExceptionHandler().wrapExpectedException( adaptHeaderData( e ), Status.BAD_REQUEST );
        } catch( DataSourceException e ) {
            throw getExceptionHandler().wrapExpectedException( e, Status.INTERNAL_SERVER_ERROR );
        }
    }

    /**
     * Add a new relationship of the provided type between the two entities.
     *
     * @param relType
     *         - Type of the relation we want to add.
     * @param src
     *         - ID of the source object of the relation.
     * @param target
     *         - ID of the target object of the relation.
     */
    @POST
    @Path( "/relation/{relationType}/{id}" )
    @SessionHeader
    @OperationResponses( {
            // src is taken from the path segment named id, and target from the request body.
            // deleteRelation, in contrast, takes both IDs from the path.
            @OperationResponse( statusCode = 400, value = { ParameterException.class, OrgModelException.class },
                                description = "ParameterException is caused by invalid header data for deserialising session token." ),
            @OperationResponse( statusCode = 500, value = DataSourceException.class ) } )
    public void addRelation( @NotNull @PathParam( "relationType" ) RelationType relType, @NotNull @PathParam( "id" ) Long src,
                             @NotNull Long target ) {

        try {
            getWebService().addRelation( Transformation.fromRest( getRequestHandler() ), relType, src, target );
        } catch( ParameterException | OrgModelException e ) {
            // Only ParameterException and OrgModelException become 400 here. This matches the
            // annotation above; other runtime exceptions from the service are not caught.
            throw getExceptionHandler().wrapExpectedException( adaptHeaderData( e ), Status.BAD_REQUEST );
        } catch( DataSourceException e ) {
            throw getExceptionHandler().wrapExpectedException( e, Status.INTERNAL_SERVER_ERROR );
        }
    }

    /**
     * Deletes the provided relationship type between the two entities.
     *
     * @param relType
     *         - Type of the relation we want to delete.
     * @param src
     *         - ID of the source object of the relation.
     * @param target
     *         - ID of the target object of the relation.
     */
    @DELETE
    @Path( "/relation/{relationType}/{src}/{target}" )
    @SessionHeader
    @OperationResponses( {
            @OperationResponse( statusCode = 400, value = { ParameterException.class, OrgModelException.class },
                                description = "ParameterException is caused by invalid header data for deserialising session token." ),
            @OperationResponse( statusCode = 500, value = DataSourceException.class ) } )
    public void deleteRelation( @NotNull @PathParam( "relationType" ) RelationType relType, @NotNull @PathParam( "src" ) Long src,
                                @NotNull @PathParam( "target" ) Long target ) {

        try {
            // The relation type and both IDs come from the path, so this DELETE needs no request
            // body.
            getWebService().deleteRelation( Transformation.fromRest( getRequestHandler() ), relType, src, target );
        } catch( ParameterException | OrgModelException e ) {
            // Same two-exception 400 group as addRelation. Keep it aligned with this method's
            // OperationResponses annotation.
            throw getExceptionHandler().wrapExpectedException( adaptHeaderData( e ), Status.BAD_REQUEST );
        } catch( DataSourceException e ) {
            throw getExceptionHandler().wrapExpectedException( e, Status.INTERNAL_SERVER_ERROR );
        }
    }
}
