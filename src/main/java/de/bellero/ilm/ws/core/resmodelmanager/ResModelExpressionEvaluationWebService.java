/*
 * Evaluates XPath expressions over the resource model through a ResModelExpressionEvaluation,
 * optionally relative to a process node context. Every method converts the ILM session token to
 * the core session. It converts a given ProcessNodeContext to its core form with the
 * ExecutionFactory and ProcessModelFactory taken from the parent's service access, while a null
 * context stays null through ObjectTools.transformNullSafe. It then calls the core evaluator and
 * rewraps the core XPathEvaluationException as the ILM one. Resource and resource-instance results
 * are wrapped in memory-based remote iterators and registered with one of two iterator web
 * services; boolean, number, string and XML results are returned directly.
 */
package de.bellero.ilm.ws.core.resmodelmanager;

import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.core.resmodelmanager.ResModelExpressionEvaluation;
import de.bellero.adept2.model.common.collection.MemoryBasedCopyingRemoteIterator;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.resourcemodel.Resource;
import de.bellero.adept2.model.resourcemodel.ResourceInstance;
import de.bellero.adept2.util.ObjectTools;
import de.bellero.ilm.base.sessionmanagement.SessionToken;
import de.bellero.ilm.base.sessionmanagement.Transformation;
import de.bellero.ilm.core.resmodelmanager.XPathEvaluationException;
import de.bellero.ilm.model.common.DataConsistencyException;
import de.bellero.ilm.model.execution.ProcessNodeContext;
import de.bellero.ilm.model.resourcemodel.ResInitialRemoteIteratorData;
import de.bellero.ilm.model.resourcemodel.ResInstInitialRemoteIteratorData;
import de.bellero.ilm.util.DataSourceException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;
import de.bellero.ilm.ws.model.resourcemodel.ResInstRemoteIteratorWebService;
import de.bellero.ilm.ws.model.resourcemodel.ResRemoteIteratorWebService;

import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;

/**
 * Created by ResModelManagerWebService, which passes itself as parent; the alive times and the
 * service access used for the model factories are taken from that parent.
 */
public class ResModelExpressionEvaluationWebService
    extends AbstractSubResourceWebService<ResModelExpressionEvaluation>
{
    /*
     * Inherit the related configuration parameters from the enclosing ResModelManagerWebService
     */
    protected final long REM_IT_INIT_ALIVE_TIME;
    /**
     * Copied from the parent in the constructor, which by then has already read them from its
     * configuration.
     */
    protected final long REM_IT_ALIVE_TIME_EXTENSION;

    /**
     * The web service for the iterators of &lt;code>Iterable&lt;Resource&gt;&lt;/code>-results.
     */
    protected final ResRemoteIteratorWebService rriws;

    /**
     * The web service for the iterators of &lt;code>Iterable&lt;ResourceInstance&gt;&lt;/code>-results.
     */
    protected final ResInstRemoteIteratorWebService ririws;

    /**
     * The {@link ExecutionFactory} used by this web service
     */
    protected final ExecutionFactory ef;

    /**
     * The {@link ProcessModelFactory} used by this web service
     */
    protected final ProcessModelFactory pmf;

    public ResModelExpressionEvaluationWebService(ResModelExpressionEvaluation service,
            ResModelManagerWebService parent)
            throws ServiceNotKnownException
    {
        super(service, parent);
        REM_IT_INIT_ALIVE_TIME = parent.REM_IT_INIT_ALIVE_TIME;
        REM_IT_ALIVE_TIME_EXTENSION = parent.REM_IT_ALIVE_TIME_EXTENSION;
        this.rriws = new ResRemoteIteratorWebService(this);
        // Both iterator services are bound to this sub-service, so the getters below return the
        // same instances on every call.
        this.ririws = new ResInstRemoteIteratorWebService(this);

        // Both model factories are looked up once, by name, and kept for the context conversion in
        // every evaluation method.
        ServiceAccess serviceAccess = parent.getServiceMetaData().getServiceAccess();
        this.ef = serviceAccess.getModelFactory("ExecutionFactory", ExecutionFactory.class);
        this.pmf = serviceAccess.getModelFactory("ProcessModelFactory", ProcessModelFactory.class);
    }

    @Override
    public void shutdown()
    {
        // After the base shutdown, the iterator services are shut down in the reverse order of
        // their creation.
        super.shutdown();
        ririws.shutdown();
        rriws.shutdown();
    }

    /**
     * The provided REST-API to {@link RemoteIterator}s containing {@link Resource}s. May be used, if the method
     * {@link #evaluateResources(SessionToken, String, ProcessNodeContext, Boolean, Integer)} returns a {@link ResInitialRemoteIteratorData}. <br>
     * <br>
     * The returned web service is the same every time. Hence, it is not necessary to cache its returned value.
     * 
     * @return The provided REST-API to {@link RemoteIterator}s containing {@link Resource}s.
     */
    public ResRemoteIteratorWebService getResRemoteIteratorWebService()
    {
        return rriws;
    }

    /**
     * The provided REST-API to {@link RemoteIterator}s containing {@link ResourceInstance}s. May be used, if the method
     * {@link #evaluateResourceInsts(SessionToken, String, ProcessNodeContext, Boolean, Integer)} returns a
     * {@link ResInstInitialRemoteIteratorData}. <br>
     * <br>
     * The returned web service is the same every time. Hence, it is not necessary to cache its returned value.
     * 
     * @return The provided REST-API to {@link RemoteIterator}s containing {@link ResourceInstance}s.
     */
    public ResInstRemoteIteratorWebService getResInstRemoteIteratorWebService()
    {
        return ririws;
    }

    @Valid
    public ResInitialRemoteIteratorData evaluateResources(@NotNull @Valid SessionToken session, @NotBlank String xpath, @Valid ProcessNodeContext pnc,
            @Default("false") Boolean includeParents, @Positive Integer count)
            throws ParameterException, XPathEvaluationException, DataSourceException, DataConsistencyException
    {
        if (includeParents == null)
        {
            includeParents = false;
        }
        // The logger is fetched before the try because the conversion lambda captures it, which
        // requires an effectively final local variable.
        Logger lgr = getLogService().getClassSpecificJulLogger(Resource.class);
        Collection<Resource> ret;
        try
        {
            // The session and context conversions both run inside the try, but only the core
            // XPathEvaluationException is caught and rewrapped.
            ret = getService().evaluateResources(Transformation.fromIlm(getSessionFactory(), session), xpath,
                    ObjectTools.transformNullSafe(pnc, p -> de.bellero.ilm.model.execution.Transformation.fromIlm(ef, pmf, p, lgr)),
                    includeParents);
        }
        catch(de.bellero.adept2.core.resmodelmanager.XPathEvaluationException xpee)
        {
            throw new XPathEvaluationException(xpee);
        }
        // The evaluated collection is held in memory by the iterator, which lives for
        // REM_IT_INIT_ALIVE_TIME and is extended by REM_IT_ALIVE_TIME_EXTENSION.
        RemoteIterator<List<Resource>> remIt = new MemoryBasedCopyingRemoteIterator<>(ret, REM_IT_INIT_ALIVE_TIME, REM_IT_ALIVE_TIME_EXTENSION,
                getLogger());
        return rriws.init(remIt, count);
    }

    /**
     * Mirrors evaluateResources for resource instances, defaulting a null includeChildren to false
     * and registering the iterator with ririws.
     */
    @Valid
    public ResInstInitialRemoteIteratorData evaluateResourceInsts(@NotNull @Valid SessionToken session, @NotBlank String xpath,
            @Valid ProcessNodeContext pnc, @Default("false") Boolean includeChildren, @Positive Integer count)
            throws ParameterException, XPathEvaluationException, DataSourceException, DataConsistencyException
    {
        if (includeChildren == null)
        {
            includeChildren = false;
        }
        // Here the context conversion logs through the ResourceInstance class logger, the result
        // type, as evaluateResources does with Resource.
        Logger lgr = getLogService().getClassSpecificJulLogger(ResourceInstance.class);
        Collection<ResourceInstance> ret;
        try
        {
            ret = getService().evaluateResourceInsts(Transformation.fromIlm(getSessionFactory(), session), xpath,
                    ObjectTools.transformNullSafe(pnc, p -> de.bellero.ilm.model.execution.Transformation.fromIlm(ef, pmf, p, lgr)),
                    includeChildren);
        }
        catch(de.bellero.adept2.core.resmodelmanager.XPathEvaluationException xpee)
        {
            throw new XPathEvaluationException(xpee);
        }
        RemoteIterator<List<ResourceInstance>> remIt = new MemoryBasedCopyingRemoteIterator<>(ret, REM_IT_INIT_ALIVE_TIME,
                REM_IT_ALIVE_TIME_EXTENSION, getLogger());
        return ririws.init(remIt, count);
    }

    @NotNull
    public Boolean evaluateBoolean(@NotNull @Valid SessionToken session, @NotBlank String xpath, @Valid ProcessNodeContext pnc)
            throws ParameterException, XPathEvaluationException
    {
        Logger lgr = getLogService().getClassSpecificJulLogger(ParameterDataContext.class);
        try
        {
            Boolean ret = getService().evaluateBoolean(Transformation.fromIlm(getSessionFactory(), session), xpath,
                    ObjectTools.transformNullSafe(pnc, p -> de.bellero.ilm.model.execution.Transformation.fromIlm(ef, pmf, p, lgr)));
            return ret;
        }
        catch(de.bellero.adept2.core.resmodelmanager.XPathEvaluationException xpee)
        {
            throw new XPathEvaluationException(xpee);
        }
    }

    /**
     * The integer result is returned as a Long, exactly as the core evaluator yields it.
     */
    @NotNull
    public Long evaluateInteger(@NotNull @Valid SessionToken session, @NotBlank String xpath, @Valid ProcessNodeContext pnc)
            throws ParameterException, XPathEvaluationException
    {
        Logger lgr = getLogService().getClassSpecificJulLogger(ParameterDataContext.class);
        try
        {
            Long ret = getService().evaluateInteger(Transformation.fromIlm(getSessionFactory(), session), xpath,
                    ObjectTools.transformNullSafe(pnc, p -> de.bellero.ilm.model.execution.Transformation.fromIlm(ef, pmf, p, lgr)));
            return ret;
        }
        catch(de.bellero.adept2.core.resmodelmanager.XPathEvaluationException xpee)
        {
            throw new XPathEvaluationException(xpee);
        }
    }

    /**
     * The floating-point result is returned as a Double, exactly as the core evaluator yields it.
     */
    @NotNull
    public Double evaluateFloat(@NotNull @Valid SessionToken session, @NotBlank String xpath, @Valid ProcessNodeContext pnc)
            throws ParameterException, XPathEvaluationException
    {
        Logger lgr = getLogService().getClassSpecificJulLogger(ParameterDataContext.class);
        try
        {
            Double ret = getService().evaluateFloat(Transformation.fromIlm(getSessionFactory(), session), xpath,
                    ObjectTools.transformNullSafe(pnc, p -> de.bellero.ilm.model.execution.Transformation.fromIlm(ef, pmf, p, lgr)));
            return ret;
        }
        catch(de.bellero.adept2.core.resmodelmanager.XPathEvaluationException xpee)
        {
            throw new XPathEvaluationException(xpee);
        }
    }

    public String evaluateString(@NotNull @Valid SessionToken session, @NotBlank String xpath, @Valid ProcessNodeContext pnc)
            throws ParameterException, XPathEvaluationException
    {
        Logger lgr = getLogService().getClassSpecificJulLogger(ParameterDataContext.class);
        try
        {
            String ret = getService().evaluateString(Transformation.fromIlm(getSessionFactory(), session), xpath,
                    ObjectTools.transformNullSafe(pnc, p -> de.bellero.ilm.model.execution.Transformation.fromIlm(ef, pmf, p, lgr)));
            return ret;
        }
        catch(de.bellero.adept2.core.resmodelmanager.XPathEvaluationException xpee)
        {
            throw new XPathEvaluationException(xpee);
        }
    }

    public String evaluateXml(@NotNull @Valid SessionToken session, @NotBlank String xpath, @Valid ProcessNodeContext pnc)
            throws ParameterException, XPathEvaluationException
    {
        Logger lgr = getLogService().getClassSpecificJulLogger(ParameterDataContext.class);
        try
        {
            String ret = getService().evaluateXml(Transformation.fromIlm(getSessionFactory(), session), xpath,
                    ObjectTools.transformNullSafe(pnc, p -> de.bellero.ilm.model.execution.Transformation.fromIlm(ef, pmf, p, lgr)));
            return ret;
        }
        catch(de.bellero.adept2.core.resmodelmanager.XPathEvaluationException xpee)
        {
            throw new XPathEvaluationException(xpee);
        }
    }
}
