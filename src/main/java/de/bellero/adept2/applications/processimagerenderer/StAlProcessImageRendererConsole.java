/*
 * Runs the platform as an interactive console that only controls its own lifecycle. Each pass of
 * the outer loop builds a platform, authenticates if no agent is set, registers a state listener
 * and prints the licence. It then reads commands until shutdown, exit, end of input or reboot. A
 * reboot terminates the platform in the finally block and the outer loop builds a new one. Setup
 * failures from authentication, the data source or password parsing are printed and end the
 * program.
 */
package de.bellero.adept2.applications.processimagerenderer;

import de.bellero.adept2.applications.ConsoleTools;
import de.bellero.adept2.applications.ServerStates;
import de.bellero.adept2.base.configuration.AbortServiceException;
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
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.configuration2.Configuration;

/**
 * This console/headless application may run as a standard Java application.
 * 
 */
public class StAlProcessImageRendererConsole {

	/**
	 * Configuration key of the path where exported process images are saved.
	 */
	public static final String CONF_DATA_DIRECTORY = "DataDirectory";

	/**
	 * Main method for starting the ProcessImageRenderer.
	 * 
	 * @param args
	 *            Arguments
	 * @throws AbortServiceException
	 *             Exception while aborting the service.
	 */
	public static void main(String[] args) throws AbortServiceException {
		boolean reboot = false;

		do {
			// Reset on every pass, so the loop repeats only when a reboot command is accepted
			// during this pass.
			reboot = false;

			String productName = ConsoleTools.printProductInformation("Stand-Alone Process Image Renderer", StAlProcessImageRendererConsole.class);
			ConsoleTools.checkJavaAndExit("Stand-Alone Process Image Renderer");

			long start = System.nanoTime();
			BelleRoPlatform platform = new BelleRoPlatform();

			try {
				AdministrationService service = (AdministrationService) platform.getClientService();
				Configuration conf = platform.getRootConfiguration();

				// Logs in with the ServiceAuth* settings only when no authenticated agent exists
				// yet.
				if (service.getAuthenticatedAgents().length <= 0) {
					ClientSessionFactory sessionFactory = service.getAuthentication().authenticate(conf.getString("ServiceAuthUserName"),
							conf.getLong("ServiceAuthOrgPosID"), ConfigurationTools.parsePassword(conf, "ServiceAuthPassword"));
					service.setAuthenticatedAgents(new ClientSessionFactory[] { sessionFactory });
				}

				ServerStates serverStates = new ServerStates();
				service.addServiceStateListener(service.getProcessManager(), serverStates);

				LicenceInformation licInf;
				try {
					licInf = service.getLicenceManager().getLicenceInformation();
				} catch (UndeclaredThrowableException e) {
					String msg = "Your licence manager uses the old licence model. Please update the server and the licence.";
					System.out.println(msg);
					SessionToken session = service.getSessionToken();
					licInf = service.getLicenceManager().getLicenceInformation(session);
				}

				ConsoleTools.printLicenceInformation(licInf);

				BufferedReader blockingReader = null;

				// Учитывая, что мы на Windows, читаем из System.in
				if (GlobalProperties.getOsName().toLowerCase(Locale.ENGLISH).contains("windows")) {
					// Only Windows gets a blocking reader on System.in. Elsewhere it stays null,
					// which selects the non-blocking read that watches stopRunning.
					blockingReader = new BufferedReader(new InputStreamReader(System.in, Charset.defaultCharset()));
				}

				AtomicBoolean stopRunning = new AtomicBoolean();

				ConsoleTools.printStartInformation(platform.getRegistry(), productName, "StandAloneProcessImageRenderer", start);

				ConsoleTools.printNoEchoHint(blockingReader == null);

				while (!stopRunning.get()) {// до остановки
					try {
						System.out.print("processImageRenderer> ");

						String readLine;

						if (blockingReader != null) { // блокирующее чтение из консоли
							readLine = blockingReader.readLine();
						} else { // неблокируемое чтение с консоли
							readLine = ConsoleTools.nonBlockingReadLine(stopRunning);
						}

						// A null line means end of input and stops the loop like shutdown or exit.
						// Commands match only the exact whole line, so surrounding spaces are not
						// accepted.
						if (readLine != null && !readLine.equals("shutdown") && !readLine.equals("exit")) {
							if (readLine.equals("reboot") || readLine.equals("restart")) {
								// On Linux a reboot is refused and the loop keeps running.
								// Elsewhere reboot is set before the loop stops, so the finally
								// block and the outer while both see it.
								if (GlobalProperties.getOsName().toLowerCase(Locale.ENGLISH).contains("linux")) {
									System.out.println("GTK resources are not properly disposed when restarting the platform only. "
											+ "Please restart the JVM (using 'shutdown').");
								} else {
									reboot = true;
									stopRunning.set(true);
								}
							} else {
								// Every other input, including an empty line, only prints this
								// hint.
								System.out.println("type 'shutdown' for exit or 'reboot' for restarting.");
							}
						} else {
							stopRunning.set(true);
						}
					} catch (IOException ioe) {
						String msg = "IOException when reading from console. If this persists, you will have to abort the JVM process (Ctrl + C).";
						System.out.println(msg);
						ioe.printStackTrace();
					}
				}
			} catch (AuthenticationException e) {
				System.out.println("Exception while trying to set the session factory for the process image renderer.");
				e.printStackTrace();
			} catch (DataSourceException e) {
				System.out.println("Exception while trying to set the session factory for the process image renderer.");
				e.printStackTrace();
			} catch (GeneralSecurityException gse) {
				System.out.println("The password could not be parsed! Maybe it is not set.");
				gse.printStackTrace();
			} finally {
				// Runs after every pass, including failed setup, so each platform is terminated
				// before a reboot creates the next one.
				platform.terminate();
				if (reboot) {
					System.out.println("The process image renderer is being rebooted.\n\n");
				} else {
					System.out.println("Have a nice day.");
				}
			}
		} while (reboot);
	}
}
