package de.bellero.adept2.applications;

/**
 * Some String constants required on multiple places by the console
 * applications.
 */
public class ConsoleConstants {

  /** Argument key for the main communication service. */
  public static final String CONF_MAIN_COMMUNICATION_SERVICE = "arflow.conf.MainCommunicationService";

  /** Argument key for the host. */
  public static final String CONF_HOST = "arflow.conf.Host";

  /** Argument key for the port. */
  public static final String CONF_PORT = "arflow.conf.Port";

  /** Argument flag for echoing the console input. */
  public static final String ECHO_INPUT_STREAM = "arflow.console.echoInputStream";

}
