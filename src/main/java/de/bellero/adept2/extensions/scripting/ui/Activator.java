/*
 * Bundle activator of the scripting UI plugin. On start it uses the administration session to find
 * the servlet service and deploys a documentation web app under a fixed base path, keeping the
 * returned URL; stop undeploys it. It also builds class loaders for script execution from registry
 * class path overrides plus the plugin's library folder. Per-extension documentation URLs are
 * derived from the base URL, so they need start to have run first.
 */
package de.bellero.adept2.extensions.scripting.ui;

import de.bellero.adept2.AbstractActivator;
import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.servletcontainer.DynamicServlet;
import de.bellero.adept2.base.servletcontainer.ServletDeploymentException;
import de.bellero.adept2.base.servletcontainer.ServletService;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.core.runtimemanager.registry.RuntimeRegistry;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.util.FileTools;
import de.bellero.adept2.util.types.Triple;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;

public class Activator extends AbstractActivator {

  /**
   * Used as the context path both when deploying in start and when undeploying in stop.
   */
  private static final String DOC_BASE_NAME = "/docs/ecs/de.bellero.tools.Scripting";

  /**
   * Filled lazily by getLibDir and reused afterwards.
   */
  private String libDir;
  /**
   * Set in start and used again in stop for the undeploy.
   */
  private ServletService servletService;
  /**
   * Null until start has deployed the doc servlet; getDocExtensionUrl dereferences it.
   */
  private URL docBaseUrl;

  @Override
  public void start(BundleContext context) throws Exception {
    super.start(context);

    ServiceAccess serviceAccess = getFullService();
    AdministrationService clientService = getFullService();
    // The administration session is the one used to look up the servlet service.
    SessionToken initSession = clientService.getSessionToken();
    servletService = serviceAccess.getServiceOfType(initSession, "ServletService",
        ServletService.class);

    try {
      DynamicServlet servlet = new ScriptingDocServlet(logger);
      Map<String, String> initParams = new HashMap<>();
      Map<String, Object> contextAttributes = new HashMap<>();
      String urlMapping = "/*";
      boolean requiresAuth = false;

      docBaseUrl = servletService.deployWebApp(DOC_BASE_NAME, null, servlet, initParams,
          contextAttributes, urlMapping, requiresAuth);
    } catch (ServletDeploymentException ex) {
      String msg = "Failed to prepare the Scripting doc servlet.";
      throw new BundleException(msg, ex);
    }
  }

  @Override
  public void stop(BundleContext context) throws Exception {
    // An undeploy failure is only logged, so super.stop below still runs.
    try {
      servletService.undeployWebApp(DOC_BASE_NAME, DOC_BASE_NAME);
    } catch (ServletDeploymentException ex) {
      String msg = "Failed to undeploy Scripting doc servlet on shutdown.";
      logger.log(Level.SEVERE, msg, ex);
    }

    super.stop(context);
  }

  public static Activator getSpecificDefault() {
    return getActivator(Activator.class);
  }

  /**
   * Unlike getSpecificDefault, this may return a fallback activator and is typed as the base
   * class.
   */
  public static AbstractActivator getDefault() {
    return getActivatorOrFallback(Activator.class);
  }

  /**
   * Class path: the entries of the RuntimeRegistry override for de.bellero.tools.Scripting,
   * then the plugin's own library folder; the parent is this bundle's class loader.
   */
  public ClassLoader createEcClassLoader() {
    // URLs are searched in list order after the parent, so registry override entries win over the
    // plugin's own library folder.
    List<URL> classLoaderUrls = new ArrayList<>();

    // get bundle from RuntimeRegistry to add any custom/optional libraries to the classloader
    try {
      SessionToken session = getDefault().getExecutionClientService().getSessionToken();
      RuntimeRegistry runtimeRegistry = getDefault().getFullService().getServiceOfType(session,
          "RuntimeRegistry", RuntimeRegistry.class);

      ExecutionFactory executionFactory = getDefault().getWorklistClientService()
          .getExecutionFactory();
      // An activity instance carrying the scripting component's name is built so the registry can
      // return its overridden form, whose class path holds the custom libraries.
      ActivityInstance activityInstance = executionFactory.createActivityInstance(UUID.randomUUID(),
          "processTypeName", "processTemplateVersion", "processTemplateName",
          "processInstanceName", "de.bellero.tools.Scripting", "operationName", null, "activityName",
          "name", "description", "implementationName", null, null, null, "guiContextId",
          new ExecutionControlProperties(false, false, false), false, null, null, null,
          new HashSet<>(), new HashSet<>(),
          executionFactory.createEmptyParameterDataContext(), "", "", null,
          null);
      ActivityInstance overridenActivityInstance = runtimeRegistry.getOverridenActivityInstance(
          session, activityInstance, true);

      // A single class path item can expand to several URLs through FileTools.
      for (String classpathItem : overridenActivityInstance.getClassPath()) {
        classLoaderUrls.addAll(
            Arrays.asList(FileTools.getAllEntriesForClassPath(Paths.get(classpathItem), logger)));
      }
    } catch (ServiceNotKnownException ex) {
      // A failed registry lookup is only logged, and the loader still gets the library folder
      // entries below.
      logger.log(Level.SEVERE, "Failed to determine additional classpath entries from RuntimeRegistry.", ex);
    }

    // add plugin's library files to classloader
    Path libDir = Paths.get(getDefault().getLibDir());
    Path ecLibDir = libDir.resolve("de.bellero.tools.Scripting");
    classLoaderUrls.addAll(Arrays.asList(FileTools.getAllEntriesForClassPath(ecLibDir, logger)));

    // Using this bundle's loader as parent keeps the bundle's own classes visible to loaded
    // scripts.
    return new URLClassLoader(classLoaderUrls.toArray(new URL[classLoaderUrls.size()]),
        getClass().getClassLoader());
  }

  public URL getDocBaseUrl() {
    return docBaseUrl;
  }

  /**
   * The trailing slash makes later relative links stay inside the extension folder, e.g. extension
   * "platform" resolves to ".../extensions/platform/". The base URL's path must itself end in "/",
   * otherwise its last segment is replaced during resolution.
   */
  public URL getDocExtensionUrl(String extensionName) {
    try {
      return docBaseUrl.toURI().resolve("extensions/" + extensionName + "/").toURL();
    } catch (MalformedURLException | URISyntaxException ex) {
      // The checked URL errors are rethrown unchecked, naming the extension.
      throw new RuntimeException(
          "Failed to create documentation URL for scripting extension: " + extensionName, ex);
    }
  }

  @Override
  public String getLibDir() {
    // When retrieveGlobalDirs gives null, libDir stays null and the lookup is retried on the next
    // call.
    if (libDir == null) {
      Triple<String, String, String> dirs = retrieveGlobalDirs();

      if (dirs != null) {
        libDir = dirs.getThird();
      }
    }

    return libDir;
  }

}
