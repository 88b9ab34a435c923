package de.bellero.adept2.app.processtemplateeditor;

import de.bellero.adept2.AbstractActivator;
import de.bellero.adept2.app.processtemplateeditor.testclientconnection.TestClientConnection;
import de.bellero.adept2.app.processtemplateeditor.testclientconnection.TestClientInstanceListener;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.core.client.ADEPT2ClientService;
import de.bellero.adept2.core.executionmanager.InstanceStateListener;
import de.bellero.adept2.util.FileTools;

import java.io.File;
import java.net.URI;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * The activator class controls the plug-in life cycle
 * 
 */
public class Activator extends AbstractActivator {

  /**
   * Stays null until the first call to getTestClientConnection, which creates it and then reuses
   * it.
   */
  private TestClientConnection tcConnection;

  /*
   * (non-Javadoc)
   * 
   * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
   */
  @Override
  public void start(BundleContext context) throws Exception {
    super.start(context);
    // Only a found executable becomes the default for "TestClientEXE". A value already stored in
    // the preference store still takes precedence over this default.
    String exePath = tryToFindExecutable();
    if (exePath != null) {
      getDefault().getPreferenceStore().setDefault("TestClientEXE", exePath);
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
   */
  @Override
  public void stop(BundleContext context) throws Exception {
    super.stop(context);
  }

  /**
   * Returns the shared instance
   *
   * @return the shared instance
   */
  public static Activator getSpecificDefault() {
    // Typed as Activator. getDefault below goes through getActivatorOrFallback and is only typed
    // as AbstractActivator.
    return getActivator(Activator.class);
  }

  /**
   * Returns the shared instance
   * 
   * @return the shared instance
   */
  public static AbstractActivator getDefault() {
    return getActivatorOrFallback(Activator.class);
  }

  /**
   * Retrieves the default TestClientInstanceListener instance.
   * 
   * @return The default TestClientInstanceListener instance.
   */
  public TestClientInstanceListener getTestClientInstanceListener() {
    // Looks up the client service through the bundle context of getDefault(), not through this
    // instance's own fields.
    BundleContext bc = getDefault().getBundle().getBundleContext();
    ServiceReference<?> sr = bc.getServiceReference(ADEPT2ClientService.class.getName());
    ADEPT2ClientService cs = (ADEPT2ClientService) bc.getService(sr);
    try {
      // The service registered as "InstanceStateListener" must be a TestClientInstanceListener, or
      // this cast throws ClassCastException.
      return (TestClientInstanceListener) cs.getServiceOfType(cs.getSessionToken(),
          "InstanceStateListener", InstanceStateListener.class);
    } catch (ServiceNotKnownException snue) {
      // Rethrown unchecked, so callers need no handling for a missing listener. The app cannot
      // work without it.
      throw new RuntimeException(
          "Test Client Instance Listener not found, the product is not properly configured!",
          snue);
    }
  }

  /**
   * Retrieves a service of the designated type from the client service.
   * 
   * @param serviceURIs The URIs of the service.
   * @param typeName The type of the service.
   * @return The requested service.
   * @throws ServiceNotKnownException If the service is not known.
   */
  public <T extends ADEPT2Service> T getService(URI[] serviceURIs, Class<T> typeName)
      throws ServiceNotKnownException {
    BundleContext bc = getDefault().getBundle().getBundleContext();
    ServiceReference<?> sr = bc.getServiceReference(ADEPT2ClientService.class.getName());
    ADEPT2ClientService cs = (ADEPT2ClientService) bc.getService(sr);
    // The client service is looked up again on every call and nothing is cached. The session token
    // comes from that same service.
    return cs.getService(cs.getSessionToken(), serviceURIs, typeName);
  }

  /**
   * Returns the test client connection, creating it lazily.
   * 
   * @return The test client connection.
   */
  public TestClientConnection getTestClientConnection() {
    // Created on the first request and reused afterwards.
    if (tcConnection == null) {
      tcConnection = new TestClientConnection();
    }
    return tcConnection;
  }

  /*************************************************************************************************
   * Test Client path lookup
   ************************************************************************************************/

  /**
   * Location of the executable, relative to the base location of the client.
   */
  private static final String[] relativePaths = { //
      File.separator + "bellero-testclient" + File.separator + "TestClient.exe",
      File.separator + "bellero-testclient" + File.separator + "TestClient",
      File.separator + "TestClient" + File.separator + "TestClient.exe", };

  /**
   * Absolute paths to be tested.
   * <p>
   * Make sure to use {@link File#separator} instead of hardcoded path separators!
   */
  private static final String[] absolutePaths = new String[0];

  /**
   * Attempts to find the executable for the TestClient.
   * 
   * @return The full path of the executable, or {@code null}.
   */
  private String tryToFindExecutable() {
    // absolutePaths is empty, so it adds no candidates. Returns null when no candidate exists, and
    // start() then leaves the default untouched.
    return FileTools.findFileAtDefaultLocation(relativePaths, absolutePaths);
  }
}
