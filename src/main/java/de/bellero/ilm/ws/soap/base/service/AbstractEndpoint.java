package de.bellero.ilm.ws.soap.base.service;

import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.StringTools;
import de.bellero.ilm.ws.base.service.AbstractRootResourceWebService;

import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.handler.MessageContext;

/**
 * Provides an abstract implementation for our web service endpoints that need
 * to copy basic functionality from the {@link WebServiceContext}'s
 * {@link MessageContext}.
 */
public abstract class AbstractEndpoint<S extends ADEPT2Service, W extends AbstractRootResourceWebService<S>>
{
    /** The logger for this class. */
    final static Logger classLogger = LoggerTools.getLogger(AbstractEndpoint.class);

    /**
     * Injected by the JAX-WS runtime. It is only meaningful during a web service call, because
     * getInstanceName reads the current message context.
     */
    @Resource
    WebServiceContext wsContext;

    /**
     * Retrieves the appropriate web service for this instance. Note that for
     * this the {@link MessageContext} available through {@link #wsContext}
     * and its contained {@link HttpServletRequest} will be inspected for the
     * current real path. The last element in the path should be the service's
     * instance name. This is then used to retrieve the delegate.
     *
     * @return The instance.
     *
     * @throws WebServiceException
     *             If the {@link HttpServletRequest} could not be retrieved or
     *             if there is no delegate registered that matches the instance
     *             name retrieved from the URI. In both cases something is
     *             really wrong in the deployment probably.
     */
    protected W getWebService()
    {
        // Throws WebServiceException if the servlet request is missing or the resolved instance
        // name has no registered delegate.
        return getWebService(getInstanceName());
    }

    /**
     * Retrieves the appropriate web service for the given instance name.
     *
     * @param instanceName
     *            The instance name of the service whose web service should be
     *            retrieved.
     *
     * @return The instance.
     *
     * @throws WebServiceException
     *             If there is no delegate registered that matches the instance
     *             name retrieved from the URI.
     */
    protected abstract W getWebService(
            String instanceName);

    /**
     * Retrieves the logger of the web service for this instance. Note that for
     * this the {@link MessageContext} available through {@link #wsContext}
     * and its contained {@link HttpServletRequest} will be inspected for the
     * current real path. The last element in the path should be the service's
     * instance name. This is then used to retrieve the logger.
     *
     * @return The logger.
     *
     * @throws WebServiceException
     *             If the {@link HttpServletRequest} could not be retrieved or
     *             no instance name could be determined from the request URL.
     */
    protected Logger getLogger()
    {
        return getLogger(getInstanceName());
    }

    /**
     * Retrieves the logger of the web service for the given instance name.
     *
     * @param instanceName
     *            The instance name of the service whose web service's logger to
     *            get.
     *
     * @return The logger.
     */
    protected abstract Logger getLogger(
            String instanceName);

    /**
     * @return The instance name for this service port as decoded from the
     *         request, that is the last element of the request URL's path.
     *
     * @throws WebServiceException
     *             If the {@link HttpServletRequest} could not be retrieved or
     *             the request URL is empty.
     */
    protected String getInstanceName()
    {
        // Works only when the endpoint runs behind a servlet. Other transports leave
        // SERVLET_REQUEST unset, and the call fails below.
        MessageContext mc = wsContext.getMessageContext();
        HttpServletRequest req = (HttpServletRequest)mc.get(MessageContext.SERVLET_REQUEST);
        if(req == null)
        {
            String msg =
                    "Could not retrieve HttpServletRequest from message context '%s'. Please check the servlet container and deployment of the WS servlet.";
            msg = String.format(msg, mc);
            if(classLogger.isLoggable(Level.WARNING))
                classLogger.warning(msg);
            throw new WebServiceException(msg);
        }

        // getRequestURL excludes the query string, so the last path segment is not polluted by
        // request parameters.
        StringBuffer reqUrl = req.getRequestURL();
        String path = StringTools.trim(reqUrl.toString());

        // A blank URL after trimming yields no instance name, so the call is rejected instead of
        // looking up an empty key.
        if(!StringTools.hasValue(path))
        {
            String msg =
                    "Could not instance name from request URL '%s' from message context '%s'. Please check the servlet container and deployment of the WS servlet.";
            msg = String.format(msg, reqUrl, mc);
            if(classLogger.isLoggable(Level.WARNING))
                classLogger.warning(msg);
            throw new WebServiceException(msg);
        }

        // String.split drops trailing empty strings. So ".../ws/LicenceManager/" and
        // ".../ws/LicenceManager" both yield "LicenceManager".
        final String[] splits = path.split(Pattern.quote("/"));
        return splits[splits.length - 1];
    }
}
