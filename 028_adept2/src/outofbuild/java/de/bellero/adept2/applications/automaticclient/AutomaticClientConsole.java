/*
 * Runs the automatic client from the console in a loop. Each pass prints product information,
 * exits through the Java version check if Java is too old, and builds a platform from command-line
 * pairs or from the default configuration. It then authenticates when no agents are present,
 * prints the licence and reads commands from standard input. Shutdown, exit or end of input end
 * the loop; reboot or restart set the flag, so the finally block terminates the platform and the
 * outer do-while starts a new pass.
 */
package de.bellero.adept2.applications.automaticclient;

import de.bellero.adept2.applications.ConsoleConstants;
import de.bellero.adept2.applications.ConsoleTools;
import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.security.AuthenticationException;
import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.base.sessionmanagement.RichAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.core.registry.BelleRoPlatform;
import de.bellero.adept2.model.common.LicenceInformation;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.DataSourceException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.ex.ConfigurationException;

/**
 * The console starter of the AutomaticClient. A very simple text user interface allows shutting down or rebooting
 * the client.
 */
public class AutomaticClientConsole {

  /**
   * Starts the automatic client and reads console commands until it is shut down; restarts it on request.
   * 
   * @param args
   *          Optional configuration arguments; may be empty.
   * @throws AbortServiceException
   * @throws ConfigurationException
   */
  public static void main(String[] args) throws AbortServiceException, ConfigurationException {

    // Declared outside the loop, so once the echo argument has set it, it stays set for every
    // later pass.
    boolean echoInput = false;
    // Reset at the top of each pass; only the reboot or restart command sets it, so a pass ended
    // by a caught exception does not repeat.
    boolean reboot;
    do {
      reboot = false;

      // -------------------------------------------------------------------
      // --- print information about the product ---
      String companyName = ConsoleTools.printProductInformation("Automatic Client", AutomaticClientConsole.class);

      // --- check the Java version: exit if it's too old ---
      ConsoleTools.checkJavaAndExit("Automatic Client");

      // -------------------------------------------------------------------

      // time the start
      long start = System.nanoTime();

      BelleRoPlatform platform;
      if (args.length > 0) {
        System.out.print("The following configuration arguments will be used: ");
        System.out.println(Arrays.toString(args));
        // set the given parameters in a configuration
        Configuration conf = ConfigurationTools.newMapConfiguration(null);
        // Defaults used for the registry URI unless the host or port argument overrides them.
        String host = "127.0.0.1";
        String port = "47999";
        // Each recognised key takes the next array element as its value.
        for (int i = 0; i < args.length; i++) {
          if (args[i].equals(ConsoleConstants.CONF_MAIN_COMMUNICATION_SERVICE)) {
            // Gives the key "ConfigurationManager.confVar.MainCommunicationService", which the
            // placeholder in the service URI below refers to.
            String key = String.format("%s.%s.MainCommunicationService",
                    "ConfigurationManager", "confVar");
            conf.addProperty(key, args[i + 1]);
          }
          else if (args[i].equals(ConsoleConstants.CONF_HOST))
            host = args[i + 1];
          else if (args[i].equals(ConsoleConstants.CONF_PORT))
            port = args[i + 1];
          else if (args[i].equals(ConsoleConstants.ECHO_INPUT_STREAM))
            echoInput = true;
        }
        // add RegistryService URI
        String serviceUri = String.format("${%1$s:%2$s.MainCommunicationService}://%3$s:%4$s/%5$s/%5$s",
                "arflow", "confVar", host, port,
                "GlobalRegistry");
        String key = String.format("%s.%s", "GlobalRegistry",
                "ServiceURI");
        conf.addProperty(key, serviceUri);

        // create platform with the given configuration
        platform = new BelleRoPlatform(conf);
      }
      else {
        // create platform with the default configuration
        platform = new BelleRoPlatform();
      }

      try {

        // The cast requires the platform's client service to be an AdministrationService,
        // otherwise a ClassCastException ends the pass.
        AdministrationService service = (AdministrationService) platform.getClientService();

        // make sure we authenticate first, so that we can also access the Licence manager
        RichAgent[] agents = service.getAuthenticatedAgents();
        // Authenticates only when no agent is present, with user name, organisation position ID
        // and the parsed password from the root configuration; no logoff is made before
        // termination.
        if (0 >= agents.length) {

          Configuration configuration = platform.getRootConfiguration();
          ClientSessionFactory sessionFactory = service.getAuthentication()
                  .authenticate(configuration.getString("ServiceAuthUserName"),
                          configuration.getLong("ServiceAuthOrgPosID"),
                          ConfigurationTools.parsePassword(configuration,
                                  "ServiceAuthPassword"));

          service.setAuthenticatedAgents(sessionFactory);
        }

        SessionToken session = service.getSessionToken();
        // The licence manager is reached through the authenticated session.
        LicenceInformation licInf = service.getLicenceManager().getLicenceInformation(session);
        ConsoleTools.printLicenceInformation(licInf);

        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, Charset.defaultCharset()));
        boolean running = true;

        // Elapsed time counts from before the platform was built, so it includes startup,
        // authentication and licence retrieval.
        ConsoleTools.printStartInformation(platform.getRegistry(), companyName, "Automatic Client", start);

        while (running) {
          // read input
          try {

            System.out.print("automaticClient> ");
            // At end of input readLine returns null, which is handled like a shutdown command.
            String line = reader.readLine();
            // When the echo flag was given, the read line is printed after the prompt; at end of
            // input this prints "null".
            if (echoInput)
              System.out.println(line);

            // process input

            if (line == null || line.equals("shutdown") || line.equals("exit")) {

              running = false;
            }
            else if (line.equals("reboot") || line.equals("restart")) {

              // Setting the flag before leaving the inner loop makes the finally block report a
              // reboot and the outer loop start again.
              reboot = true;
              running = false;
            }
            else {

              // Any other input, including an empty line, only shows the hint and prompts again.
              System.out.println("type 'shutdown' for exit or 'reboot' for restarting.");
            }
          }
          catch (IOException e) {
            // Catch it here, so that we will anyway terminate below.
          }
        }

      }
      catch (AuthenticationException e) {

        // An authentication failure ends the pass with reboot still false, so the program finishes
        // after the platform is terminated.
        System.out.println("Exception while trying to set the session factory for the automatic client.");
        e.printStackTrace();

      }
      catch (DataSourceException e) {

        System.out.println("Exception while trying to set the session factory for the automatic client.");
        e.printStackTrace();

      }
      catch (GeneralSecurityException gse) {
        System.out.println("The password could not be parsed! Maybe it is not set.");
        gse.printStackTrace();
      }
      finally {
        // -------------------------------------------------------------------
        // --- shut down all services and exit ---

        platform.terminate();

        // The farewell text depends only on whether a reboot was requested.
        if (reboot) {
          System.out.println("The automatic client is being rebooted.\n\n");
        }
        else {
          System.out.println("Have a nice day.");
        }

        // -------------------------------------------------------------------
      }

    } while (reboot);

  }
}
