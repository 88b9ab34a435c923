package de.bellero.adept2.applications.automaticclient;

import de.bellero.adept2.applications.ConsoleTools;
import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationConstants;
import de.bellero.adept2.base.configuration.GlobalProperties;
import de.bellero.adept2.base.security.AuthenticationException;
import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.core.registry.BelleRoPlatform;
import de.bellero.adept2.model.common.LicenceInformation;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.DataSourceException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.UndeclaredThrowableException;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.ex.ConfigurationException;

/**
 * Console-based application wrapper around the automatic client. The main method takes care of setting up
 * the BelleRo platform and then lets it run. While the platform is running, the console application waits
 * for user input (i.e., whether to restart or just to shutdown completely) and terminates the platform afterwards.
 *
 */
public class AutomaticClientConsole {

	/**
	 * @param args Optional configuration arguments, each key followed by its value where one is needed
	 * (communication protocol, host, port, no logical host, echoing of the input).
	 */
	public static void main(String[] args) throws AbortServiceException, ConfigurationException {
		//declare the variables to use
		boolean reboot;
		BelleRoPlatform platform;
		AdministrationService service;

		// Declared outside the loop and only ever set to true, so a flag given once stays on after
		// a reboot; the arguments are parsed again on every run anyway.
		boolean noLogicalHost = false;
		boolean echoInput = false;
		do{
			// Reset on every run so that only an explicit reboot command repeats the loop; every
			// error path leaves it false and ends the program.
			reboot = false;
			String cn = ConsoleTools.printProductInformation("Automatic Client", AutomaticClientConsole.class);
			ConsoleTools.checkJavaAndExit("Automatic Client");

			// Taken before the platform is built, so the reported startup time includes
			// configuration and platform construction.
			long start = System.nanoTime();
			//create and configure Arista Flow
			if(args.length > 0) {
				System.out.print("The following configuration arguments will be used: ");
				System.out.println(Arrays.toString(args));
				Configuration conf = ConfigurationTools.newMapConfiguration( null );
				String protocolString = null;
				String host = "127.0.0.1"; // non-blank default value
				String port = "47999"; // non-blank default value

				// Keys must match exactly. The three value keys read the next element as their
				// value, which is not skipped, so it is also compared against the keys on the next
				// pass. NoLogicalHost and echoInputStream take no value.
				for (int i = 0; i < args.length; i++) {
					if (args[i].equals("arflow.conf.MainCommunicationService")) {
						// Yields "ConfigurationManager.confVar.MainCommunicationService".
						String key = String.format("%s.%s.%s", "ConfigurationManager", "confVar", "MainCommunicationService");
						protocolString = args[i+1];
						conf.addProperty(key, protocolString);
					}
					else if (args[i].equals("arflow.conf.Host")) {
						host = args[i+1];
					}
					else if (args[i].equals("arflow.conf.Port")) {
						port = args[i+1];
					}
					else if (args[i].equals("arflow.conf.NoLogicalHost")) {
						noLogicalHost = true;
					}
					else if (args[i].equals("arflow.console.echoInputStream")) {
						echoInput = true;
					}
				}

				String serviceUri = String.format("${%1$s:%2$s.MainCommunicationService}://%3$s:%4$s/%5$s/%5$s", "arflow", "confVar", host, port, "GlobalRegistry");
				String key = String.format("%s.%s", "GlobalRegistry", "ServiceURI");
				conf.addProperty(key, serviceUri);

				// no logical host will be used, if the scheme's configuration property has been set
				if (noLogicalHost) {
					ConfigurationConstants.CommunicationProtocol protocol;
					if (protocolString != null) {
						protocol = ConfigurationConstants.CommunicationProtocol.fromString(protocolString);
					} else {
						// Without a protocol argument the NoLogicalHost key targets the scheme of
						// this protocol, giving "<scheme>.NoLogicalHost".
						protocol = ConfigurationConstants.CommunicationProtocol.COMM_NETTY_ONE_CONN_ONLY;
					}
					key = String.format("%s.%s", protocol.getScheme(), "NoLogicalHost");
					conf.addProperty(key, "true");
				}

				platform = new BelleRoPlatform(conf);
			} else {
				// Without arguments the platform uses its own default configuration, and echo
				// stays off.
				platform = new BelleRoPlatform();
			}

			try {
				//get the service
				service = (AdministrationService)platform.getClientService();

				// set the session factory if there hasn't been one already
				if(service.getAuthenticatedAgents().length <= 0){
					Configuration configuration = platform.getRootConfiguration();
					ClientSessionFactory sessionFactory = service.getAuthentication().authenticate(configuration.getString("ServiceAuthUserName"), configuration.getLong("ServiceAuthOrgPosID"), ConfigurationTools.parsePassword( configuration, "ServiceAuthPassword" ));
					service.setAuthenticatedAgents( sessionFactory );
				}

				// get the current licence information
				LicenceInformation licInf;
				try {
					licInf = service.getLicenceManager().getLicenceInformation();
				} catch ( UndeclaredThrowableException e ){
					// old licence model
					System.out.println("Your licence manager uses the old licence model. Please update the server and the licence.");
					// Fallback for when the parameterless call fails: it passes the session token
					// explicitly.
					SessionToken session = service.getSessionToken();
					licInf = service.getLicenceManager().getLicenceInformation( session );
				}

				// print the licence information
				ConsoleTools.printLicenceInformation( licInf );

				//catch all input while the platform is running in the background
				BufferedReader blockingReader;

				// On Windows input is read with a blocking readLine. Elsewhere nonBlockingReadLine
				// is polled with stopRunning. A null reader also selects the no-echo hint.
				if(GlobalProperties.getOsName().toLowerCase(Locale.ENGLISH).contains("windows")){
					blockingReader = new BufferedReader(new InputStreamReader(System.in, Charset.defaultCharset()));
				} else{
					blockingReader = null;
				}
				AtomicBoolean stopRunning = new AtomicBoolean();

				//tell that we have started BelleRo
				ConsoleTools.printStartInformation(platform.getRegistry(), cn, "Automatic Client", start);

				ConsoleTools.printNoEchoHint(blockingReader == null);

				// The loop only ends through stopRunning. An IOException is reported, and reading
				// starts over.
				while(true){
					if(stopRunning.get()) {
						break;
					}
					String readLine;

					try {
						System.out.print("automaticClient> ");
						//wait for input from user
						if(blockingReader != null) {
							readLine = blockingReader.readLine();
						} else {
							readLine = ConsoleTools.nonBlockingReadLine(stopRunning);
						}

						// At end of input this prints "null".
						if (echoInput) {
							System.out.println(readLine);
						}

						// A null line means end of input and is treated like shutdown. The
						// continue goes back to the stopRunning check, which breaks out.
						if(readLine == null || readLine.equals("shutdown") || readLine.equals("exit")) {
							stopRunning.set(true);
							continue;
						} else if(readLine.equals("reboot") || readLine.equals("restart")){
							reboot = true;
							stopRunning.set(true);
							continue;
						} else{
							System.out.println("type 'shutdown' for exit or 'reboot' for restarting.");
						}

					} catch (IOException ioe){
						String msg = "IOException when reading from console. If this persists, you"
								+ " will have to abort the JVM process (Ctrl + C).";
						System.out.println(msg);
						ioe.printStackTrace();
					}
				}

			} catch (AuthenticationException e) {
				System.out.println("Exception while trying to set the session factory for the automatic client.");
				e.printStackTrace();
			} catch (DataSourceException e) {
				System.out.println("Exception while trying to set the session factory for the automatic client.");
				e.printStackTrace();
			} catch (GeneralSecurityException gse) {
				System.out.println("The password could not be parsed! Maybe it is not set.");
				gse.printStackTrace();
			}
			finally{
				// Runs on every path, including authentication failures. Those leave reboot false,
				// so the do-while ends after termination.
				platform.terminate();
				if(reboot){
					System.out.println("The automatic client is being rebooted.\n\n");
				} else{
					System.out.println("Have a nice day.");
				}
			}
		} while(reboot);
	}
}
