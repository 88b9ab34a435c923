/*
 * Publishes services over SOAP by deploying one servlet per service. prepareExport loads the web
 * service class, runs its static init once per class, deploys a web app holding a SoapServlet and
 * derives the service URI. export then hands the service object to the class's static
 * exportService, and unregisterService reverses both steps. Every call into a web service class
 * goes through reflection in invokeStatic, so such classes need only matching public static
 * methods. The initialised set is shared by all exports and guarded by its own monitor.
 */
package de.bellero.adept2.base.communication.soap;

import com.sun.xml.ws.api.BindingID;
import com.sun.xml.ws.api.server.WSEndpoint;
import com.sun.xml.ws.binding.BindingImpl;
import com.sun.xml.ws.transport.http.servlet.ServletAdapter;
import com.sun.xml.ws.transport.http.servlet.ServletAdapterList;

import de.bellero.adept2.base.communication.ADEPT2RemoteObjectIdentifierFactory;
import de.bellero.adept2.base.communication.webservice.AbstractWsServiceExport;
import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.base.servletcontainer.DynamicServletWrapper;
import de.bellero.adept2.base.servletcontainer.ServletDeploymentException;
import de.bellero.adept2.base.servletcontainer.ServletService;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.Triple;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;
import java.util.logging.Level;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Exports each service as SOAP web service in its own web app. The web service classes keep their
 * delegates in static registries: each class is prepared once by its static method
 * {@code init(SoapWsInitData)}, a service is added by {@code exportService(String, <service interface>)}
 * and removed by {@code unregisterService(String)}. The export data is the web service class, the
 * simple service name and the web app name.
 */
public class SoapServiceExport extends AbstractWsServiceExport<Triple<Class<?>, String, String>> {

    /**
     * The servlet base URL resolved against the web app prefix, passed to every web service class
     * in its init data.
     */
    protected final URL webAppBaseUrl;

    /**
     * The web service classes already initialised.
     */
    protected final Set<Class<?>> initialised = new HashSet<>();

    /**
     * @param sfSupplier Supplier for the session factory.
     * @param serviceUris The known service URIs.
     * @param serviceAccess Access to the services.
     * @param webAppPrefix Prefix for the web app names.
     * @param servletService The servlet service deploying the web apps.
     * @param javadocServUrl Base URL of the Javadoc servlet.
     * @param wsClassPrefix Prefix of the web service classes.
     * @param roiFactory The factory of remote object identifiers.
     * @param logService The log service.
     */
    public SoapServiceExport(Supplier<SessionFactory> sfSupplier, URI[] serviceUris, ServiceAccess serviceAccess, String webAppPrefix,
            ServletService servletService, URL javadocServUrl, String wsClassPrefix, ADEPT2RemoteObjectIdentifierFactory roiFactory,
            LogService logService) {
        super(sfSupplier, serviceUris, serviceAccess, webAppPrefix, servletService, javadocServUrl, wsClassPrefix, "Soap", roiFactory, logService);
        try {
            this.webAppBaseUrl = new URL(servletService.getBaseURL(), webAppPrefix);
        } catch (MalformedURLException mue) {
            String msg = "Cannot create web app base URL consisting of base URL of servlet '%s' and the prefix for web app '%s'.";
            throw new InternalServiceException(String.format(msg, servletService.getBaseURL(), webAppPrefix), mue);
        }
    }

    @Override
    protected Pair<URI, Triple<Class<?>, String, String>> prepareExport(String servType, String simpleName, Class<? extends ADEPT2Service> servIface,
            String wsImplName) throws ClassNotFoundException, AbortServiceException {
        // Loaded by name; an unknown class ends the preparation with ClassNotFoundException.
        Class<?> wsClass = Class.forName(wsImplName);
        // Holding the set's monitor stops two concurrent exports of the same class from both
        // running init.
        synchronized (this.initialised) {
            if (!this.initialised.contains(wsClass)) {
                invokeStatic(wsClass, "init", new Class<?>[] { SoapWsInitData.class },
                        new SimpleSoapWsInitData(this.sfSupplier, this.logService, this.serviceAccess, this.serviceUris, this.webAppBaseUrl));
                // Added only after init returned, so a failing init throws before this line and is
                // attempted again on the next export of that class.
                this.initialised.add(wsClass);
            }
        }
        // The web app name is the prefix followed directly by the hierarchical instance name, with
        // no separator between them.
        String webAppName = String.format("%s%s", this.webAppPrefix, this.serviceAccess.getHierarchicalInstanceName(servType, simpleName));
        URL servUrl;
        try {
            // the servlet and the adapter answer at the service URI, which the WSDL names as the endpoint's address
            servUrl = this.servletService.deployWebApp(webAppName, null, new DynamicServletWrapper(webAppName, new SoapServlet(wsClass, simpleName)),
                    null, null, "/" + simpleName, false);
        } catch (ServletDeploymentException sde) {
            // A failed deployment becomes an AbortServiceException with the servlet error as
            // cause, so no service URI is produced.
            String msg = "Could not deploy the servlet for the SOAP web service '%s'.";
            throw new AbortServiceException(String.format(msg, wsImplName), sde);
        }
        URI serviceUri;
        try {
            serviceUri = new URL(servUrl, simpleName).toURI();
        } catch (MalformedURLException | URISyntaxException e) {
            String msg = "The URL '%s' of the deployed web service servlet cannot be turned into a URI for the service '%s'.";
            throw new AbortServiceException(String.format(msg, servUrl, simpleName), e);
        }
        if (this.logger.isLoggable(Level.INFO)) {
            String msg = "Deployed SOAP web service servlet for service '/%s/%s', interface '%s' using web service class '%s'. The service URI is '%s'.";
            this.logger.info(String.format(msg, servType, simpleName, servIface.getName(), wsImplName, serviceUri));
        }
        // This triple is what export and unregisterService receive later: the class to call, the
        // simple name passed to its static methods, and the web app name used for undeploying.
        return new Pair<>(serviceUri, new Triple<Class<?>, String, String>(wsClass, simpleName, webAppName));
    }

    @Override
    protected void export(URI serviceUri, Class<? extends ADEPT2Service> serviceInterface, ADEPT2Service service, Triple<Class<?>, String, String> data)
            throws AbortServiceException {
        // getMethod matches the declared parameter types exactly, so the class must declare
        // exportService with this very service interface, not a supertype of it.
        invokeStatic(data.getFirst(), "exportService", new Class<?>[] { String.class, serviceInterface }, data.getSecond(), service);
    }

    @Override
    protected void unregisterService(Triple<Class<?>, String, String> data) {
        // Each step catches and logs its own failure, so the web app is still undeployed when the
        // static removal failed.
        try {
            invokeStatic(data.getFirst(), "unregisterService", new Class<?>[] { String.class }, data.getSecond());
        } catch (AbortServiceException ase) {
            this.logger.log(Level.WARNING, ase.getMessage(), ase.getCause());
        }
        try {
            this.servletService.undeployWebApp(data.getThird(), data.getThird());
        } catch (ServletDeploymentException sde) {
            String msg = "Problems undeploying SOAP web service servlet '%s'.";
            this.logger.log(Level.WARNING, String.format(msg, data.getThird()), sde);
        }
    }

    /**
     * Invokes with a null target, so the named method must be public and static; getMethod also
     * finds public methods inherited from superclasses.
     */
    protected void invokeStatic(Class<?> wsClass, String name, Class<?>[] types, Object... args) throws AbortServiceException {
        try {
            wsClass.getMethod(name, types).invoke(null, args);
        } catch (NoSuchMethodException | IllegalAccessException e) {
            String msg = "The web service class '%s' has no accessible static method '%s'.";
            throw new AbortServiceException(String.format(msg, wsClass.getName(), name), e);
        } catch (InvocationTargetException ite) {
            String msg = "The method '%s' of the web service class '%s' failed.";
            // The exception thrown inside the invoked method, not its reflective wrapper, becomes
            // the cause.
            throw new AbortServiceException(String.format(msg, name, wsClass.getName()), ite.getCause());
        }
    }

    /**
     * Serves the SOAP requests of one web service class with the JAX-WS runtime.
     */
    protected class SoapServlet extends HttpServlet {

        private static final long serialVersionUID = 1L;

        protected final Class<?> wsClass;

        protected final String name;

        /**
         * Built in init rather than in the constructor because it needs the servlet context;
         * transient, so serialising the servlet leaves it out.
         */
        protected transient ServletAdapter adapter;

        /**
         * As an inner class, the servlet also holds a reference to the enclosing export.
         */
        protected SoapServlet(Class<?> wsClass, String name) {
            this.wsClass = wsClass;
            this.name = name;
        }

        @Override
        public void init() throws ServletException {
            try {
                // The binding is derived from the web service class itself, and the endpoint is
                // created from that class alone.
                WSEndpoint<?> endpoint = WSEndpoint.create(this.wsClass, true, null, null, null, null, BindingImpl.create(BindingID.parse(this.wsClass)),
                        null, null, (org.xml.sax.EntityResolver) null, true);
                // Registers the adapter under the simple name with pattern /name, the same path
                // the web app was deployed with in prepareExport.
                this.adapter = new ServletAdapterList(getServletContext()).createAdapter(this.name, "/" + this.name, endpoint);
            } catch (RuntimeException re) {
                String msg = "Cannot create the SOAP endpoint for the web service class '%s'.";
                // Throwing from init makes the servlet container keep this servlet out of service.
                throw new ServletException(String.format(msg, this.wsClass.getName()), re);
            }
        }

        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
            // Overriding service sends every HTTP method, GET as well as POST, to the adapter.
            this.adapter.handle(getServletContext(), req, resp);
        }

        @Override
        public void destroy() {
            // Null when init failed, in which case no endpoint exists to dispose.
            if (this.adapter != null) {
                this.adapter.getEndpoint().dispose();
            }
        }
    }
}
