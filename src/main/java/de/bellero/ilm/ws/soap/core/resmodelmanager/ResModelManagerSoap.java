/*
 * Routes ResModelManager SOAP calls to one of several ResModelManagerWebService instances held in
 * a static map keyed by instance name. init must run first and stores the shared ServiceMetaData.
 * exportService then wraps each delegate into a web service, fetches a logger for it and records
 * both under its name, and unregisterService removes the entry. The endpoint instances created by
 * the container all share that map and resolve their entry per request through the getWebService
 * and getLogger overrides. The operations reach the web service through the inherited
 * getWebService(). A request for a name that was never exported fails with WebServiceException.
 */
package de.bellero.ilm.ws.soap.core.resmodelmanager;

import com.sun.xml.ws.developer.SchemaValidation;

import de.bellero.adept2.base.communication.soap.SoapWsInitData;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.ilm.base.service.ServiceInstanceName;
import de.bellero.ilm.base.service.ServiceRelease;
import de.bellero.ilm.base.sessionmanagement.SessionToken;
import de.bellero.ilm.model.resourcemodel.Resource;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.core.resmodelmanager.ResModelManagerWebService;
import de.bellero.ilm.ws.base.service.ServiceMetaData;
import de.bellero.ilm.ws.soap.base.service.AbstractEndpoint;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jws.WebService;
import javax.xml.ws.WebServiceException;

/**
 * The implementation of the SOAP web service for the {@link ResModelManager}
 * service.
 */
@SchemaValidation
@WebService(
    targetNamespace = "http://bellero.de/ilm/ws/soap/core/resmodelmanager",
    serviceName = "ResModelManager",
    portName = "ResModelManagerSOAPPort",
    endpointInterface = "de.bellero.ilm.ws.soap.core.resmodelmanager.ResModelManager")
public class ResModelManagerSoap
    extends AbstractEndpoint<de.bellero.adept2.core.resmodelmanager.ResModelManager, ResModelManagerWebService>
    implements ResModelManager
{

    /** The logger for this class. */
    final static Logger classLogger = LoggerTools.getLogger(ResModelManagerSoap.class);

    /**
     * We keep delegates here distinguished by the simple service name. The
     * delegates give us access to both, the delegate itself and to the logger
     * we registered for that service.
     */
    final static Map<String, Pair<ResModelManagerWebService, Logger>> delegates;

    /**
     * Shared by every endpoint instance the container creates. Synchronized because export,
     * unregister and per-request lookups may run on different threads.
     */
    static
    {
        // Each get, put and remove below is a single call on this wrapper and is therefore atomic
        // on its own.
        delegates = Collections.synchronizedMap(new HashMap<String, Pair<ResModelManagerWebService, Logger>>());
    }

    /**
     * Set only by init. It must run before any exportService, since that call reads the metadata
     * to build the web service and fetch its logger.
     */
    static ServiceMetaData serviceMetaData;

    /**
     * Prepares the recording of instances of this class.
     *
     * @param initData
     *            The initialisation data.
     */
    static public void init(
            SoapWsInitData initData)
    {

        // Each call replaces the metadata that later exportService calls build their web services
        // and loggers from.
        serviceMetaData = new ServiceMetaData(initData.getLogService(), initData, initData.getServiceUris(),
                initData.getBaseUrl(), initData.getServiceAccess());

    }

    /**
     * Exports the given delegate service instance by creating and registering
     * an instance of the {@link AbstractRootResourceWebService} for this
     * service.
     *
     * @param delegate
     *            The delegate.
     * @param simpleServiceName
     *            The simple name of the service, which is the same as in the
     *            request paths ending your URIs typically.
     * @throws ServiceNotKnownException
     *             if a model factory of the web service is not known
     */
    static public void exportService(
            String simpleServiceName,
            de.bellero.adept2.core.resmodelmanager.ResModelManager delegate)
        throws ServiceNotKnownException
    {
        // The export name is the key that getInstanceName later takes from the last segment of the
        // request URL. For example, a request ending in "/ResModelManager" finds the delegate
        // exported as "ResModelManager".
        final ResModelManagerWebService ws = new ResModelManagerWebService(delegate, serviceMetaData);

        // The logger comes from the metadata and is stored next to the web service, so getLogger
        // can hand out this per-instance logger instead of the class logger.
        Logger logger = serviceMetaData.getLogger(ResModelManagerSoap.class);
        // Exporting again under the same name replaces the earlier delegate and logger, so the
        // last export wins.
        delegates.put(simpleServiceName, Pair.pair(ws, logger));

        // Format only if either logger wants FINE, then write the message to both.
        if(logger.isLoggable(Level.FINE) || classLogger.isLoggable(Level.FINE))
        {
            // The message names the service and the delegate class object, which is formatted
            // through its toString.
            String msg = "Created and registered SOAP web service '%s' for '%s'.";
            msg = String.format(msg, simpleServiceName, de.bellero.adept2.core.resmodelmanager.ResModelManager.class);
            logger.fine(msg);
            classLogger.fine(msg);
        }
    }

    /**
     * After removal, requests for that name fail in getWebService, and getLogger falls back to the
     * class logger.
     */
    static public void unregisterService(
            String simpleServiceName)
    {
        // Unregistering a name that was never exported is a no-op, apart from the optional
        // class-level log line.
        Pair<?, Logger> pair = delegates.remove(simpleServiceName);
        // && binds tighter than ||. The class logger alone can trigger the message even when pair
        // is null, which is why pair is checked again.
        if(pair != null && pair.getSecond().isLoggable(Level.FINE) || classLogger.isLoggable(Level.FINE))
        {
            String msg = "Unregistered SOAP web service '%s' for '%s'.";
            msg = String.format(msg, simpleServiceName, de.bellero.adept2.core.resmodelmanager.ResModelManager.class);
            // The instance logger only gets the message when an entry was removed. For example,
            // with no entry and the class logger at FINE, only the class logger writes it.
            if(pair != null)
                pair.getSecond().fine(msg);
            classLogger.fine(msg);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see de.bellero.ilm.ws.soap.base.service.AbstractEndpoint#getWebService(
     * java.lang.String)
     */
    @Override
    protected ResModelManagerWebService getWebService(
            String instName)
    {
        // An unknown instance name is a deployment error. It is logged at INFO and reported to the
        // caller as a WebServiceException.
        Pair<ResModelManagerWebService, ?> pair = delegates.get(instName);
        if(pair == null)
        {
            String msg =
                    "Could not retrieve SOAP web service for instance '%s' of '%s'. Make sure to export the corresponding service.";
            msg = String.format(msg, instName, de.bellero.adept2.core.resmodelmanager.ResModelManager.class);

            if(classLogger.isLoggable(Level.INFO))
                classLogger.info(msg);

            throw new WebServiceException(msg);
        }
        // Returns the web service half of the pair; getLogger reads the logger half.
        return pair.getFirst();
    }

    /*
     * (non-Javadoc)
     * 
     * @see de.bellero.ilm.ws.soap.base.service.AbstractEndpoint#getLogger(
     * java .lang.String)
     */
    @Override
    protected Logger getLogger(
            String instName)
    {
        // Unlike getWebService, this never throws for an unknown name. It falls back to the class
        // logger so that logging still works.
        Logger ret = classLogger;
        // This is the same map lookup as in getWebService, so one name exported once serves both
        // the web service and its logger.
        Pair<?, Logger> pair = delegates.get(instName);
        if(pair == null)
        {
            String msg =
                    "Could not retrieve logger for SOAP web service for instance '%s' of '%s'. Make sure to export the corresponding service properly. Using this class logger instead.";
            msg = String.format(msg, instName, de.bellero.adept2.core.resmodelmanager.ResModelManager.class);

            // The fallback is reported at INFO on every lookup of an unknown name, not just the
            // first.
            if(classLogger.isLoggable(Level.INFO))
                classLogger.info(msg);
        }
        else
            ret = pair.getSecond();

        return ret;
    }

    @Override
    public Long ping()
    {
        // Each operation resolves its delegate from the current request's URL, so one endpoint
        // class can serve several exported instances.
        return getWebService().ping();
    }

    /**
     * Like ping, these service operations forward to the web service for the current request
     * without change.
     */
    @Override
    public ServiceRelease getRelease()
    {
        return getWebService().getRelease();
    }

    @Override
    public ServiceInstanceName getServiceInstanceName()
    {
        return getWebService().getServiceInstanceName();
    }

    @Override
    public List<URI> getUris()
    {
        return getWebService().getUris();
    }

    @Override
    public Resource getResourceForId(
            SessionToken session,
            String resId,
            Boolean includeParents)
        throws ParameterException
    {
        // The session token and arguments, including a possibly null includeParents, go unchanged
        // to the resource model explorer of the web service. A ParameterException from it reaches
        // the SOAP caller as declared.
        return getWebService().getResModelExplorer().getResourceForId(session, resId, includeParents);
    }

}
