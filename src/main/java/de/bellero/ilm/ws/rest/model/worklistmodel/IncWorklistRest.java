/*
 * Generic base for REST resources that page through incremental worklist iterators held by an
 * IncWorklistsWebService obtained from AbstractSubResource. When an iterator is created,
 * initIteratorAndRespStatus converts the service's initial data into the REST response type and
 * marks the response 201 Created if the iterator is still open. getNext, getPrevious and close
 * fill a missing page size from the resource configuration, call the service, and rethrow its
 * expected exceptions through the exception handler with an HTTP status attached. These methods
 * are protected and unannotated for HTTP, so subclasses must override them to publish endpoints.
 */
package de.bellero.ilm.ws.rest.model.worklistmodel;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.communication.rest.ExceptionHandler;
import de.bellero.adept2.base.communication.rest.RequestHandler;
import de.bellero.adept2.base.communication.rest.ResponseHandler;
import de.bellero.adept2.base.communication.rest.ServiceResourceConfig;
import de.bellero.adept2.model.communication.ServiceConnectionException;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.ilm.model.worklistmodel.IncWorklistData;
import de.bellero.ilm.model.worklistmodel.WorklistItem;
import de.bellero.ilm.ws.model.worklistmodel.IncWorklistsWebService;
import de.bellero.ilm.ws.rest.base.service.AbstractSubResource;

import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.validation.constraints.PositiveOrZero;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response.Status;

/**
 * REST-API for incremental worklists
 *
 * @param <WI>
 *     corresponding {@link WorklistItem}-type
 * @param <N>
 *     corresponding {@link IncWorklistData}-type
 * @param <IRD>
 *     {@link InitialIncWorklistData}-type returned by the init-methods of the worklist manager.
 * @param <ID>
 *     {@link de.bellero.ilm.model.worklistmodel.InitialIncWorklistData}-type returned by the init-methods of the worklist manager.
 */
public abstract class IncWorklistRest<WI extends WorklistItem, N extends IncWorklistData<WI>, IRD extends InitialIncWorklistData<WI>, ID extends de.bellero.ilm.model.worklistmodel.InitialIncWorklistData<WI>>
        extends AbstractSubResource<IncWorklistsWebService<?, WI, ?, N>> {

    /**
     * Maps the model initial data (ID) to the REST type (IRD); it is applied on every
     * initIteratorAndRespStatus call, including when the input is null.
     */
    private final Function<ID, ? extends IRD> initDataTransform;

    protected IncWorklistRest(IncWorklistsWebService<?, WI, ?, N> service, RequestHandler reqHandler,
            ResponseHandler respHandler, ExceptionHandler excpHandler, ServiceResourceConfig srConf,
            Supplier<ObjectMapper> objectMapper, UnaryOperator<Exception> headerDataExcpAdapter,
            Function<ID, ? extends IRD> initDataTransform) {
        super(service, reqHandler, respHandler, excpHandler, srConf, objectMapper, headerDataExcpAdapter);
        this.initDataTransform = initDataTransform;
    }

    /**
     * The transform runs first, and the status is changed only afterwards. For a non-null, open
     * input the transform must return non-null, because ret.getClass() is passed as the response
     * type.
     */
    public IRD initIteratorAndRespStatus(ID iiwd) {
        IRD ret = initDataTransform.apply(iiwd);
        // A null or already closed input leaves the current response status untouched; only an
        // open iterator yields 201 Created.
        if (iiwd != null && !iiwd.closed) {
            getResponseHandler().setCurrentStatus(Status.CREATED, ret.getClass());
        }
        return ret;
    }

    @Valid
    protected N getNext(@NotNull @PathParam("incWlId") UUID incWlId,
            @Positive @Default(value = "{iteratorDefaultCount}") @QueryParam("count") Integer count,
            @PositiveOrZero @QueryParam("start") Integer start) {
        try {
            if (count == null) {
                count = getServiceResourceConfig().getIteratorDefaultCount();
            }
            // A null start is forwarded to the service unchanged.
            return getWebService().getNext(incWlId, count, start);
        } catch (IllegalArgumentException iae) {
            // The handler builds the exception to throw, so the throw here ends the method with
            // 400 Bad Request for invalid arguments.
            throw getExceptionHandler().wrapExpectedException(iae, Status.BAD_REQUEST);
        } catch (IllegalStateException | ServiceConnectionException e) {
            // A state problem or a lost service connection is reported as 410 Gone.
            throw getExceptionHandler().wrapExpectedException(e, Status.GONE);
        }
    }

    /**
     * Mirrors getNext without a start position: a null count becomes the configured default before
     * the service call.
     */
    @Valid
    protected N getPrevious(@NotNull @PathParam("incWlId") UUID incWlId,
            @Positive @Default(value = "{iteratorDefaultCount}") @QueryParam("count") Integer count) {
        try {
            if (count == null) {
                count = getServiceResourceConfig().getIteratorDefaultCount();
            }
            return getWebService().getPrevious(incWlId, count);
        } catch (IllegalArgumentException iae) {
            throw getExceptionHandler().wrapExpectedException(iae, Status.BAD_REQUEST);
        } catch (IllegalStateException | ServiceConnectionException e) {
            throw getExceptionHandler().wrapExpectedException(e, Status.GONE);
        }
    }

    /**
     * IllegalArgumentException from the service becomes 404 Not Found and a connection failure
     * becomes 410 Gone. Any other runtime exception, IllegalStateException included, propagates
     * unwrapped.
     */
    protected void close(@NotNull @PathParam("incWlId") UUID incWlId) {
        try {
            getWebService().close(incWlId);
        } catch (IllegalArgumentException e) {
            throw getExceptionHandler().wrapExpectedException(e, Status.NOT_FOUND);
        } catch (ServiceConnectionException e) {
            throw getExceptionHandler().wrapExpectedException(e, Status.GONE);
        }
    }
}
