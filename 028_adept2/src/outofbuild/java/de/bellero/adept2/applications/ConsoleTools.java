package de.bellero.adept2.applications;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.security.AuthenticationException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.base.sessionmanagement.RichAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.ClientService;
import de.bellero.adept2.core.registry.BelleRoPlatform;
import de.bellero.adept2.model.common.LicenceInformation;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.JavaVersion;
import de.bellero.adept2.util.RequiredJavaVersion;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.Version;
import de.bellero.adept2.util.i18n.Utf8ResourceBundleControl;
import de.bellero.adept2.util.types.Pair;

import java.lang.management.ManagementFactory;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.ResourceBundle;

import org.apache.commons.configuration2.Configuration;

/**
 * <p>
 * This class contains methods usable in various applications, mostly for output to the console.
 */
public class ConsoleTools {

  /**
   * Prints the product information to the standard output. The companyName is read from the global resource bundle.
   * 
   * @param productName
   *          The product name to show, including a specification like "(Console)" if wanted.
   * @param bootstrapClass
   *          The base class in which the main method lies. Provides the version information.
   * @return The company name that was read from the global resource bundle.
   * 
   */
  public static String printProductInformation(String productName, Class<?> bootstrapClass) {

    // Java 9 and later read property bundles as UTF-8 by default. Older versions need
    // Utf8ResourceBundleControl, because they would otherwise read the file as ISO-8859-1.
    final String baseName = "GlobalNames";
    ResourceBundle bundle;
    if (JavaVersion.getCurrent().satisfiesMinimumVersion("1.9"))
      bundle = ResourceBundle.getBundle(baseName);
    else
      bundle = ResourceBundle.getBundle(baseName, new Utf8ResourceBundleControl());

    // Throws MissingResourceException if the bundle has no "CompanyName" key.
    String ret = bundle.getString("CompanyName");

    String printName = productName;
    // The company name is prefixed only if the product name lacks it, e.g. "Automatic Client"
    // becomes "<CompanyName> Automatic Client".
    if (!printName.contains(ret))
      printName = String.format("%s %s", ret, productName);

    System.out.println(printName);

    // First holds the release string and second the pre-release flag.
    Pair<String, Boolean> version = Version.getVersionInformation(bootstrapClass);
    System.out.println("Release: " + version.getFirst());
    System.out.println(JavaVersion.getCurrent());

    // The pre-release warning goes to standard error, while the other lines go to standard output.
    if (version.getSecond())
      System.err.println("*****  This is a pre-release.  *****");

    System.out.println();

    return ret;

  }

  /**
   * Compares the system's Java version against the minimum requirement for this product. Exits with code -1 if the
   * product requires a higher version. Prints an according message on both cases.
   * 
   * @param productName
   *          The product name to check, so that a proper "minimum recommended version" can be retrieved. This should be
   *          the same name as used on
   *          {@link #printProductInformation(String, Class) printProductInformation(...)}
   */
  public static void checkJavaAndExit(String productName) {

    // Null means the check passed; only a failed check ends the VM, with status -1.
    Integer check = checkJava(productName);
    if (null != check)
      System.exit(check);

  }

  /**
   * Compares the system's Java version against the minimum requirement for this product. Returns -1 if the product
   * requires a higher version. Prints an according message on both cases.
   * 
   * @param productName
   *          The product name to check, so that a proper "minimum recommended version" can be retrieved. This should be
   *          the same name as used on
   *          {@link #printProductInformation(String, Class) printProductInformation(...)}
   * @return -1 if the product requires a higher Java version, null otherwise.
   */
  public static Integer checkJava(String productName) {

    Integer ret = null;
    Pair<Boolean, String> result = RequiredJavaVersion.checkJavaProduct(productName);
    Boolean fail = result.getFirst();
    String msg = result.getSecond();

    // A failure with a message is printed to standard output and returns -1. A message without a
    // failure is only a warning on standard error. A failure without a message returns null.
    if (Boolean.TRUE.equals(fail) && msg != null) {
      System.out.println(msg);
      ret = -1;
    }
    else if (Boolean.FALSE.equals(fail) && msg != null)
      System.err.println(msg);

    return ret;

  }

  /**
   * Retrieves the licence information from the platform and prints them to the standard output.
   * 
   * @param platform
   *          The running platform to retrieve the {@link ClientService} from.
   * @return The retrieved {@link LicenceInformation}
   * @see #retrieveAndPrintLicenceInformation(ClientService, Configuration)
   */
  public static LicenceInformation retrieveAndPrintLicenceInformation(BelleRoPlatform platform) {

    LicenceInformation ret = null;

    try {

      // An AbortServiceException while getting the service or configuration is reported here, and
      // null is returned.
      ret = retrieveAndPrintLicenceInformation(platform.getClientService(), platform.getRootConfiguration());
    }
    catch (AbortServiceException ex) {
      System.out.println("Could not acquire needed services to retrieve licence information.");
      ex.printStackTrace();
    }

    return ret;

  }

  /**
   * Retrieves the licence information from the given service and prints them to the standard output. If the service is
   * not yet authenticated, it will authenticate at it, using the user set in the given {@link Configuration
   * configuration}.
   * 
   * @param service
   *          The client service to retrieve the licence information from.
   * @param configuration
   *          The configuration providing the user data for authentication.
   * @return The retrieved {@link LicenceInformation}
   */
  public static LicenceInformation retrieveAndPrintLicenceInformation(ClientService service,
          Configuration configuration) {

    // we need to print the licence info, but authenticate if possible
    LicenceInformation ret = null;
    // Records whether this method created the authentication, so that the finally block logs off
    // only a session opened here. Agents that already existed stay untouched.
    boolean authenticated = false;

    try {

      // make sure we authenticate first, so that we can also access the Licence manager
      RichAgent[] agents = service.getAuthenticatedAgents();
      // Authenticates only when the service has no agents yet.
      if (null == agents || 0 >= agents.length) {

        ClientSessionFactory sessionFactory = service.getAuthentication().authenticate(
                configuration.getString("ServiceAuthUserName"),
                configuration.getLong("ServiceAuthOrgPosID"),
                ConfigurationTools.parsePassword(configuration, "ServiceAuthPassword"));

        service.setAuthenticatedAgents(sessionFactory);
        authenticated = true;
      }

      SessionToken session = service.getSessionToken();
      ret = service.getLicenceManager().getLicenceInformation(session);
      printLicenceInformation(ret);

    }
    catch (AbortServiceException ex) {
      System.out.println("Could not acquire needed services to retrieve licence information.");
      ex.printStackTrace();
    }
    catch (AuthenticationException ex) {
      System.out.println("Could not authenticate to retrieve licence information.");
      ex.printStackTrace();
    }
    catch (DataSourceException ex) {
      System.out.println("Could not authenticate to retrieve licence information.");
      ex.printStackTrace();
    }
    catch (GeneralSecurityException ex) {
      System.out
              .println("Could not authenticate to retrieve licence information: " +
                      "The password could not be parsed; maybe it is not set.");
      ex.printStackTrace();
    }
    finally {
      // Runs on success and after every caught failure, so a session opened above is never left
      // open.
      if (authenticated)
        service.logoff();
    }

    // Null if any of the caught exceptions occurred.
    return ret;

  }

  /**
   * Writes the given {@link LicenceInformation} in a multiline format to the standard output.
   * 
   * @param licInfo
   *          The licence information to print.
   */
  public static void printLicenceInformation(LicenceInformation licInfo) {

    StringBuilder sb = new StringBuilder();
    // The block is framed by two lines of 79 '=' characters.
    sb.append(StringTools.repeat("=", 79)).append('\n');
    sb.append(" Licence Information:").append('\n');
    sb.append("  - licensed to:    ").append(licInfo.getLicensee());
    sb.append(" (").append(licInfo.getCustomerID()).append(")\n");
    sb.append("  - distributed by: ").append(licInfo.getDistributorID()).append("\n");
    sb.append("  - licence ID:     ").append(licInfo.getLicenceID()).append('\n');
    sb.append("  - licence type:   ").append(licInfo.getLicenceType()).append('\n');

    // The "valid until" line appears only for licences with a time limit.
    if (licInfo.getTimeLimitEnd() != null) {

      // A local instance is used, since SimpleDateFormat is not thread-safe.
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
      sb.append("  - valid until:    ");
      sb.append(sdf.format(licInfo.getTimeLimitEnd()));
      sb.append('\n');
    }

    sb.append(StringTools.repeat("=", 79));

    System.out.println(sb.toString());

  }

  /**
   * After the platform was started successfully, prints some simple information message, containing the product's
   * names (companyName and productName), the cluster and instance names and the elapsed time since the given start
   * time.
   * 
   * @param registry
   *          The {@link Registry}.
   * @param companyName
   *          The company name to print in front of the product name.
   * @param productName
   *          The pure product name to print. The company name is prepended with a blank in between.
   * @param start
   *          The start time, measured by a earlier call to {@link System#nanoTime()}.
   */
  public static void printStartInformation(Registry registry, String companyName, String productName, long start) {

    final String clustName = registry.getClusterName();
    String instName = registry.getInstanceName();
    // Strips one leading slash, because the message adds its own, e.g. cluster "c" and instance
    // "/node1" print as '/c/node1'.
    if (instName.startsWith("/"))
      instName = instName.substring(1);

    printStartInformation(companyName, productName, clustName, instName, start);

  }

  /**
   * After the platform was started successfully, prints some simple information message, containing the product's
   * names (companyName and productName), the cluster and instance names and the elapsed time since the given start
   * time.
   * 
   * @param companyName
   *          The company name to print in front of the product name.
   * @param productName
   *          The pure product name to print. The company name is prepended with a blank in between.
   * @param clustName
   *          The cluster name. Will be preceded by a slash "/".
   * @param instName
   *          The instance name. Should not be preceded with a slash, as this will be taken care of.
   * @param start
   *          The start time, measured by a earlier call to {@link System#nanoTime()}.
   */
  public static void printStartInformation(String companyName, String productName, String clustName, String instName,
          long start) {

    // The runtime name is commonly "pid@host". Without an '@', the whole name is used.
    String pid = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
    String pidString = "";
    // The PID part is left out when it is empty.
    if (StringTools.hasValue(pid))
      pidString = String.format("(PID: %s) ", pid);

    // Example: "Company Product '/c/i' (PID: 1234) started in 2.345 seconds." %,.3f uses locale
    // grouping, so 1234.5 s prints as "1,234.500".
    String msg = "%s %s '/%s/%s' %sstarted in %,.3f seconds.";
    // Nanoseconds become seconds, e.g. 2,345,000,000 ns gives 2.345.
    msg = String.format(msg, companyName, productName, clustName, instName, pidString,
            (System.nanoTime() - start) / 1000000000.0f);

    System.out.println(msg);

  }

  /**
   * After the platform was started successfully, prints some simple information message, containing the product's
   * names (companyName and productName) and the elapsed time since the given start time.
   * 
   * @param companyName
   *          The company name to print in front of the product name.
   * @param productName
   *          The pure product name to print. The company name is prepended with a blank in between.
   * @param start
   *          The start time, measured by a earlier call to {@link System#nanoTime()}.
   */
  public static void printStartInformation(String companyName, String productName, long start) {

    // Same as above, but without cluster, instance and PID.
    String msg = "%s %s started in %,.3f seconds.";
    msg = String.format(msg, companyName, productName, (System.nanoTime() - start) / 1000000000.0f);

    System.out.println(msg);

  }

}
