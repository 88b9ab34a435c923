/*
 * Exposes a ResModelExplorer as web service methods that look up resources, resource instances and
 * UDT values. Each method first turns the ILM session token into the core session with
 * Transformation.fromIlm, then calls the explorer. Collection results are loaded in full and
 * wrapped in a MemoryBasedCopyingRemoteIterator, using the alive times copied from the parent
 * ResModelManagerWebService. That iterator is registered with one of two iterator web services,
 * whose init call builds the returned data. Single results are converted to ILM model types, some
 * with a logger specific to the core class, and both iterator services are shut down with this
 * service.
 */
package de.bellero.ilm.ws.core.resmodelmanager;

import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.core.resmodelmanager.ResModelExplorer;
import de.bellero.adept2.model.common.collection.MemoryBasedCopyingRemoteIterator;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.resourcemodel.IdentifiedUdtValue;
import de.bellero.adept2.model.resourcemodel.Resource;
import de.bellero.ilm.base.sessionmanagement.SessionToken;
import de.bellero.ilm.base.sessionmanagement.Transformation;
import de.bellero.ilm.core.resmodelmanager.XPathEvaluationException;
import de.bellero.ilm.model.common.DataConsistencyException;
import de.bellero.ilm.model.resourcemodel.IdUdtInitialRemoteIteratorData;
import de.bellero.ilm.model.resourcemodel.ResInitialRemoteIteratorData;
import de.bellero.ilm.model.resourcemodel.ResourceInstance;
import de.bellero.ilm.util.DataSourceException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;
import de.bellero.ilm.ws.model.resourcemodel.IdUdtRemoteIteratorWebService;
import de.bellero.ilm.ws.model.resourcemodel.ResRemoteIteratorWebService;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;

/**
 * The provided REST-API to the {@link ResModelExplorer}
 */
public class ResModelExplorerWebService
    extends AbstractSubResourceWebService<ResModelExplorer>
{
    /*
     * Inherit the related configuration parameters from the enclosing ResModelManagerWebService
     */
    protected final long REM_IT_INIT_ALIVE_TIME;
    /**
     * Both alive times are copied once from the parent in the constructor, so they stay fixed for
     * this object's lifetime; the parent falls back to the initial alive time when no extension is
     * configured.
     */
    protected final long REM_IT_ALIVE_TIME_EXTENSION;

    /**
     * The web service for the iterators of &lt;code>Iterable&lt;Resource&gt;&lt;/code>-results.
     */
    protected final ResRemoteIteratorWebService rriws;

    /**
     * The web service for the iterators of &lt;code>Iterable&lt;IdentifiedUdtValue&gt;&lt;/code>-results.
     */
    protected final IdUdtRemoteIteratorWebService uriws;

    public ResModelExplorerWebService(ResModelExplorer service, ResModelManagerWebService parent)
            throws ServiceNotKnownException
    {
        super(service, parent);
        // Reading the parent's fields here is valid because ResModelManagerWebService assigns both
        // alive times before it constructs its sub-services.
        REM_IT_INIT_ALIVE_TIME = parent.REM_IT_INIT_ALIVE_TIME;
        REM_IT_ALIVE_TIME_EXTENSION = parent.REM_IT_ALIVE_TIME_EXTENSION;
        // Each iterator web service is created once and bound to this sub-service, so the getters
        // below always hand out the same instances.
        this.rriws = new ResRemoteIteratorWebService(this);
        this.uriws = new IdUdtRemoteIteratorWebService(this);
    }

    @Override
    public void shutdown()
    {
        // The inherited state is shut down first, then the two iterator services created in the
        // constructor.
        super.shutdown();
        rriws.shutdown();
        uriws.shutdown();
    }

    /**
     * The provided REST-API to {@link RemoteIterator}s containing {@link Resource}s. May be used, if the method
     * {@link #getAllResources(SessionToken, Integer)} or the method {@link #getResources(SessionToken, String, Boolean, Integer)} returns a
     * {@link ResInitialRemoteIteratorData}. <br>
     * <br>
     * The returned web service is the same every time. Hence, it is not necessary to cache its returned value.
     * 
     * @return The provided REST-API to {@link RemoteIterator}s containing {@link Resource}s. May be used, if the method
     *         {@link #getAllResources(SessionToken, Integer)} or the method
     *         {@link #getResources(SessionToken, String, Boolean, Integer)} returns a {@link ResInitialRemoteIteratorData}.
     */
    public ResRemoteIteratorWebService getResRemoteIteratorWebService()
    {
        return rriws;
    }

    /**
     * The provided REST-API to {@link RemoteIterator}s containing {@link IdentifiedUdtValue}s. May be used, if the method
     * {@link #getAllUdts(SessionToken, Integer)} returns an {@link IdUdtInitialRemoteIteratorData}.
     * 
     * @return The provided REST-API to {@link RemoteIterator}s containing {@link IdentifiedUdtValue}s. May be used, if the method
     *         {@link #getAllUdts(SessionToken, Integer)} returns an {@link IdUdtInitialRemoteIteratorData}.
     */
    public IdUdtRemoteIteratorWebService getUdtRemoteIteratorWebService()
    {
        return uriws;
    }

    @Valid
    public ResInitialRemoteIteratorData getAllResources(@NotNull @Valid SessionToken session, @Positive Integer count)
            throws ParameterException, DataSourceException, DataConsistencyException
    {
        // The explorer's whole result is fetched eagerly, so the remote iterator only pages
        // through data already held in memory.
        Collection<Resource> ret = getService().getAllResources(Transformation.fromIlm(getSessionFactory(), session));
        // The iterator starts with REM_IT_INIT_ALIVE_TIME and uses REM_IT_ALIVE_TIME_EXTENSION as
        // its extension, logging through this service's logger.
        RemoteIterator<List<Resource>> remIt = new MemoryBasedCopyingRemoteIterator<>(ret, REM_IT_INIT_ALIVE_TIME, REM_IT_ALIVE_TIME_EXTENSION,
                getLogger());
        return rriws.init(remIt, count);
    }

    /**
     * Follows the same pattern as getAllResources, but registers the iterator with uriws, so
     * paging continues through getUdtRemoteIteratorWebService().
     */
    @Valid
    public IdUdtInitialRemoteIteratorData getAllUdts(@NotNull @Valid SessionToken session, @Positive Integer count)
            throws ParameterException, DataSourceException, DataConsistencyException
    {
        Collection<IdentifiedUdtValue> ret = getService().getAllUdts(Transformation.fromIlm(getSessionFactory(), session));
        RemoteIterator<List<IdentifiedUdtValue>> remIt = new MemoryBasedCopyingRemoteIterator<>(ret, REM_IT_INIT_ALIVE_TIME,
                REM_IT_ALIVE_TIME_EXTENSION, getLogger());
        return uriws.init(remIt, count);
    }

    @Valid
    public ResInitialRemoteIteratorData getResources(@NotNull @Valid SessionToken session, @NotBlank String xpath, @Default("false") Boolean includeParents, @Positive Integer count)
            throws ParameterException, XPathEvaluationException, DataSourceException, DataConsistencyException
    {
        // A missing includeParents is treated as false, the same value the @Default annotation
        // declares.
        if (includeParents == null)
        {
            includeParents = false;
        }
        Collection<Resource> ret;
        try
        {
            ret = getService().getResources(Transformation.fromIlm(getSessionFactory(), session), xpath, includeParents);
        }
        catch(de.bellero.adept2.core.resmodelmanager.XPathEvaluationException xee)
        {
            // The core XPathEvaluationException shares its simple name with the ILM one, so it is
            // wrapped to match the type this method declares in its throws clause.
            throw new XPathEvaluationException(xee);
        }
        RemoteIterator<List<Resource>> remIt = new MemoryBasedCopyingRemoteIterator<>(ret, REM_IT_INIT_ALIVE_TIME, REM_IT_ALIVE_TIME_EXTENSION,
                getLogger());
        return rriws.init(remIt, count);
    }

    /**
     * Looks the resource up by ID rather than by XPath, so no XPath exception can arise here. The
     * core Resource is converted to the ILM Resource using a logger specific to the core Resource
     * class.
     */
    @Valid
    public de.bellero.ilm.model.resourcemodel.Resource getResourceForId(@NotNull @Valid SessionToken session, @NotEmpty String resId,
            @Default("false") Boolean includeParents)
            throws ParameterException
    {
        if (includeParents == null)
        {
            includeParents = false;
        }
        Logger lgr = getLogService().getClassSpecificJulLogger(Resource.class);
        return de.bellero.ilm.model.resourcemodel.Transformation.toIlm(
                getService().getResourceForId(Transformation.fromIlm(getSessionFactory(), session), resId, includeParents), lgr);
    }

    @Valid
    public de.bellero.ilm.model.resourcemodel.IdentifiedUdtValue getUdtForId(@NotNull @Valid SessionToken session, @NotEmpty String udtId)
            throws ParameterException
    {
        // udtName stays empty unless a value was found, so the error message only names the UDT
        // when it is known.
        String udtName = "";
        // IdentifiedUdtValue is closed by try-with-resources after the conversion, so an
        // IOException may come from the lookup, the conversion or the close.
        try (IdentifiedUdtValue udt = getService().getUdtForId(Transformation.fromIlm(getSessionFactory(), session), udtId))
        {
            if (udt != null)
            {
                // For example, if getUserDefinedType() yields X, the message reads "Retrieving
                // value of UDT 'X' (of IdentifiedUdtValue) with ID ...".
                udtName = String.format(" '%1$s'", udt.getUserDefinedType());
            }
            return de.bellero.ilm.model.resourcemodel.Transformation.toIlm(udt);
        }
        catch(IOException ioe)
        {
            String msg = "Retrieving value of UDT%1$s (of IdentifiedUdtValue) with ID '%2$s' or Base64-encoding it for IdentifiedUdtValue ILM failed.";
            msg = String.format(msg, udtName, udtId);
            // The IOException is rethrown unchecked because the method declares only
            // ParameterException.
            throw new UncheckedIOException(msg, ioe);
        }
    }

    /**
     * Selects a single resource instance by XPath; includeChildren defaults to false when null,
     * and a core XPath failure is rewrapped as the ILM exception.
     */
    @Valid
    public ResourceInstance getResourceInst(@NotNull @Valid SessionToken session, @NotEmpty String xpath, @Default("false") Boolean includeChildren)
            throws ParameterException, XPathEvaluationException
    {
        if (includeChildren == null)
        {
            includeChildren = false;
        }
        de.bellero.adept2.model.resourcemodel.ResourceInstance ret;
        try
        {
            ret = getService().getResourceInst(Transformation.fromIlm(getSessionFactory(), session), xpath, includeChildren);
        }
        catch(de.bellero.adept2.core.resmodelmanager.XPathEvaluationException xee)
        {
            throw new XPathEvaluationException(xee);
        }
        // The logger used for the conversion is the one for the core ResourceInstance class, the
        // type being converted.
        Logger lgr = getLogService().getClassSpecificJulLogger(de.bellero.adept2.model.resourcemodel.ResourceInstance.class);
        return de.bellero.ilm.model.resourcemodel.Transformation.toIlm(ret, lgr);
    }

    /**
     * Works like getResourceInst but looks the instance up by resource ID, so only
     * ParameterException is declared.
     */
    @Valid
    public ResourceInstance getResourceInstForId(@NotNull @Valid SessionToken session, @NotEmpty String resId, @Default("false") Boolean includeChildren)
            throws ParameterException
    {
        if (includeChildren == null)
        {
            includeChildren = false;
        }
        Logger lgr = getLogService().getClassSpecificJulLogger(de.bellero.adept2.model.resourcemodel.ResourceInstance.class);
        return de.bellero.ilm.model.resourcemodel.Transformation.toIlm(
                getService().getResourceInstForId(Transformation.fromIlm(getSessionFactory(), session), resId, includeChildren), lgr);
    }
}
