/*
 * Keeps the registry of services offered as web services, while the subclass does the actual
 * deployment through prepareExport, export and the unregisterService hook. Callers must call
 * prepareServiceExport first, which maps the hierarchical instance name to the URI the subclass
 * returns. They then call exportService with that URI, which binds the service object. The state
 * lives in three maps (serviceNames, prepared and exported), and every public method is
 * synchronized on the instance so that the maps change together. Unregistering by URI or by name
 * drops the entry from all three maps and then calls the subclass hook with its data.
 */
package de.bellero.adept2.base.communication.webservice;

import de.bellero.adept2.base.communication.ADEPT2RemoteObjectIdentifierFactory;
import de.bellero.adept2.base.communication.ADEPT2ServiceExport;
import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.base.servletcontainer.ServletService;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.Triple;

import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base of the service exports that provide services as web services. Each service is served by a
 * web service class whose name is derived from the service interface: the prefix, the package of
 * the interface without its first three segments, the simple name of the interface and the suffix.
 * For example, with the prefix "de.bellero.ilm.ws.rest." and the suffix "Rest", the interface
 * de.bellero.adept2.core.orgmodelmanager.OrgModelManager is served by
 * de.bellero.ilm.ws.rest.core.orgmodelmanager.OrgModelManagerRest.
 *
 * @param <R> the data the subclass keeps per exported service
 */
public abstract class AbstractWsServiceExport<R> implements ADEPT2ServiceExport
{
   protected final Logger logger;
   protected final LogService logService;
   protected final Supplier<SessionFactory> sfSupplier;
   protected final URI[] serviceUris;
   protected final ServiceAccess serviceAccess;
   protected final String webAppPrefix;
   protected final ServletService servletService;
   protected final URL javadocServUrl;
   protected final String wsClassPrefix;
   protected final String wsClassSuffix;
   protected final ADEPT2RemoteObjectIdentifierFactory roiFactory;

   /**
    * Hierarchical instance names to the URIs of the services.
    */
   protected final Map<String, URI> serviceNames = new HashMap<>();

   /**
    * URIs of the prepared and exported services to (instance name, data of the subclass).
    */
   protected final Map<URI, Pair<String, R>> prepared = new HashMap<>();

   /**
    * URIs of the exported services to (interface, service, data of the subclass).
    */
   protected final Map<URI, Triple<Class<? extends ADEPT2Service>, ADEPT2Service, R>> exported = new HashMap<>();

   /**
    * @param sfSupplier     Supplier for the session factory.
    * @param serviceUris    The known service URIs.
    * @param serviceAccess  Access to the services, used for the hierarchical instance names.
    * @param webAppPrefix   Prefix for the names of the web apps.
    * @param servletService The servlet service deploying the web apps.
    * @param javadocServUrl Base URL of the Javadoc servlet.
    * @param wsClassPrefix  Prefix (package) of the web service classes.
    * @param wsClassSuffix  Suffix of the web service classes.
    * @param roiFactory     The factory of remote object identifiers.
    * @param logService     The log service.
    */
   protected AbstractWsServiceExport(final Supplier<SessionFactory> sfSupplier, final URI[] serviceUris, final ServiceAccess serviceAccess,
      final String webAppPrefix, final ServletService servletService, final URL javadocServUrl, final String wsClassPrefix,
      final String wsClassSuffix, final ADEPT2RemoteObjectIdentifierFactory roiFactory, final LogService logService)
   {
      this.logger = logService.getClassSpecificJulLogger(getClass());
      this.logService = logService;
      this.sfSupplier = sfSupplier;
      this.serviceUris = serviceUris;
      this.serviceAccess = serviceAccess;
      this.webAppPrefix = webAppPrefix;
      this.servletService = servletService;
      this.javadocServUrl = javadocServUrl;
      this.wsClassPrefix = wsClassPrefix;
      this.wsClassSuffix = wsClassSuffix;
      this.roiFactory = roiFactory;
   }

   /**
    * Prepares the web service of a service, e.g. deploys its web app.
    *
    * @return the URI of the web service and the data kept for the service
    */
   protected abstract Pair<URI, R> prepareExport(String servType, String simpleName, Class<? extends ADEPT2Service> servIface,
      String wsImplName) throws ClassNotFoundException, AbortServiceException;

   /**
    * Exports the service through its prepared web service.
    */
   protected abstract void export(URI serviceUri, Class<? extends ADEPT2Service> serviceInterface, ADEPT2Service service, R data)
      throws AbortServiceException;

   /**
    * Releases the web service of a service.
    */
   protected abstract void unregisterService(R data);

   /**
    * @return the name of the web service class for the service interface
    */
   protected String getWsImplName(final Class<? extends ADEPT2Service> servIface)
   {
      // Skips the first three package segments of the fully qualified name. For a.b.c.d.Foo the
      // dots sit at 1, 3 and 5, so relName is "d.Foo". For a.b.c.Foo it is "Foo".
      final String name = servIface.getName();
      int pos = 0;
      // The pos >= 0 test stops the search once a dot is missing; otherwise pos + 1 would restart
      // the search from index 0.
      for (int i = 0; (i < 3) && (pos >= 0); i++)
      {
         pos = name.indexOf('.', pos + (i == 0 ? 0 : 1));
      }
      // With fewer than three dots, e.g. x.y.Foo where the third search returns -1, the simple
      // name "Foo" is used instead.
      final String relName = (pos < 0) ? servIface.getSimpleName() : name.substring(pos + 1);
      return wsClassPrefix + relName + wsClassSuffix;
   }

   @Override
   public synchronized URI prepareServiceExport(final String serviceType, final String simpleServiceName,
      final Class<? extends ADEPT2Service> serviceInterface) throws AbortServiceException
   {
      // A name that was prepared but not yet exported is returned unchanged, so preparing twice is
      // harmless. A name whose URI is already exported aborts.
      final String hierName = serviceAccess.getHierarchicalInstanceName(serviceType, simpleServiceName);
      final URI known = serviceNames.get(hierName);
      if (known != null)
      {
         if (exported.containsKey(known))
         {
            String msg = "Service '%s/%s' has already been exported with '%s'. Aborting preparation.";
            throw new AbortServiceException(String.format(msg, serviceType, simpleServiceName, hierName));
         }
         return known;
      }
      final String wsImplName = getWsImplName(serviceInterface);
      final Pair<URI, R> pair;
      try
      {
         // The maps are filled only after the subclass succeeds, so a failed preparation leaves no
         // trace and can be retried.
         pair = prepareExport(serviceType, simpleServiceName, serviceInterface, wsImplName);
      }
      catch (final ClassNotFoundException cnfe)
      {
         String msg = "There is no web service class '%s' for the service '%s' ('%s').";
         msg = String.format(msg, wsImplName, hierName, serviceInterface.getName());
         throw new AbortServiceException(msg, cnfe);
      }
      serviceNames.put(hierName, pair.getFirst());
      prepared.put(pair.getFirst(), new Pair<>(hierName, pair.getSecond()));
      return pair.getFirst();
   }

   @Override
   public synchronized boolean exportService(final URI serviceURI, final Class<? extends ADEPT2Service> serviceInterface,
      final ADEPT2Service service) throws AbortServiceException
   {
      // Requires a prior prepareServiceExport for this URI, and refuses to bind a second service
      // to it.
      final Pair<String, R> pair = prepared.get(serviceURI);
      if (pair == null)
      {
         String msg = "The service export of service '%s' of type '%s' has not been prepared!";
         throw new AbortServiceException(String.format(msg, serviceURI, serviceInterface));
      }
      if (exported.containsKey(serviceURI))
      {
         String msg = "There is already a service of type '%s' associated with the serviceURI '%s'!";
         throw new AbortServiceException(String.format(msg, serviceInterface, serviceURI));
      }
      // The subclass export runs before the service is recorded. If it throws, the URI stays
      // prepared but not exported, and exportService can be called again.
      export(serviceURI, serviceInterface, service, pair.getSecond());
      exported.put(serviceURI, new Triple<>(serviceInterface, service, pair.getSecond()));
      if (logger.isLoggable(Level.FINE))
      {
         String msg = "Exported service '%s' of type '%s' as web service '%s'.";
         logger.fine(String.format(msg, pair.getFirst(), serviceInterface.getName(), serviceURI));
      }
      return true;
   }

   @Override
   public synchronized void unregisterService(final URI serviceURI)
   {
      // Removing the prepared entry decides whether anything happens: an unknown URI is a no-op
      // and the hook is not called. The hook gets the subclass data even when the service was only
      // prepared, never exported.
      final Pair<String, R> pair = prepared.remove(serviceURI);
      if (pair != null)
      {
         serviceNames.remove(pair.getFirst());
         exported.remove(serviceURI);
         unregisterService(pair.getSecond());
      }
   }

   @Override
   public synchronized void unregisterService(final String serviceName)
   {
      // Looks up the hierarchical instance name used at preparation. The nested call to the URI
      // overload re-enters the same monitor, which Java allows.
      final URI uri = serviceNames.get(serviceName);
      if (uri != null)
      {
         unregisterService(uri);
      }
   }

   @Override
   public synchronized Pair<Class<?>, ADEPT2Service> getService(final URI remoteIdentifier)
   {
      final Triple<Class<? extends ADEPT2Service>, ADEPT2Service, R> t = exported.get(remoteIdentifier);
      // Returns a new pair without the subclass data; null if nothing is exported under the URI.
      return (t == null) ? null : new Pair<Class<?>, ADEPT2Service>(t.getFirst(), t.getSecond());
   }

   @Override
   public synchronized boolean isExportPrepared(final URI remoteIdentifier)
   {
      // True only in the window between preparation and export.
      return prepared.containsKey(remoteIdentifier) && !exported.containsKey(remoteIdentifier);
   }

   @Override
   public synchronized boolean isRegisteredService(final URI serviceUri)
   {
      return exported.containsKey(serviceUri);
   }

   @Override
   public synchronized URI getServiceUri(final ADEPT2Service service)
   {
      // Linear scan comparing by identity (==), not equals, so only the exact exported instance is
      // found; null if it is not exported.
      for (final Map.Entry<URI, Triple<Class<? extends ADEPT2Service>, ADEPT2Service, R>> e : exported.entrySet())
      {
         if (e.getValue().getSecond() == service)
         {
            return e.getKey();
         }
      }
      return null;
   }
}
