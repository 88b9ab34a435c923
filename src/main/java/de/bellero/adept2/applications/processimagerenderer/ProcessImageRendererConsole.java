/*
 * Runs an interactive console that renders process templates or instances to JPEG files in a
 * configured directory. Each pass of the outer loop builds a platform, authenticates if no agent
 * is set, registers a state listener and prints the licence, then reads commands until shutdown,
 * exit, end of input or reboot. A reboot ends the inner loop, the finally block terminates that
 * platform, and the outer loop starts a fresh one. Setup failures from authentication, the data
 * source or password parsing are printed and end the program, because reboot is still false.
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
import de.bellero.adept2.core.processimagerenderer.ProcessImageRenderer;
import de.bellero.adept2.core.registry.BelleRoPlatform;
import de.bellero.adept2.model.common.LicenceInformation;
import de.bellero.adept2.model.graphical.ProcessImageData;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.DataSourceException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.UndeclaredThrowableException;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.configuration2.Configuration;

/**
 * This console/headless application may run as a standard Java application.
 * 
 */
public class ProcessImageRendererConsole {

	/**
	 * This parameter refers to the path where the exported process image should be saved. Note that the image's name is its process/schema ID
	 * followed by ".jpg". Note that this property must be set in order to be able to export images via console.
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
			// Reset on every pass, so only a reboot command entered during this pass can start
			// another one.
			reboot = false;

			String productName = ConsoleTools.printProductInformation("Process Image Renderer", ProcessImageRendererConsole.class);
			ConsoleTools.checkJavaAndExit("Process Image Renderer");

			long start = System.nanoTime();
			BelleRoPlatform platform = new BelleRoPlatform();

			try {
				try {
					AdministrationService service = (AdministrationService) platform.getClientService();
					Configuration conf = platform.getRootConfiguration();

					// Authenticates with the ServiceAuth* settings only when the service has no
					// agent yet. An existing agent is kept as is.
					if (service.getAuthenticatedAgents().length <= 0) {
						ClientSessionFactory sessionFactory = service.getAuthentication().authenticate(conf.getString("ServiceAuthUserName"),
								conf.getLong("ServiceAuthOrgPosID"), ConfigurationTools.parsePassword(conf, "ServiceAuthPassword"));
						service.setAuthenticatedAgents(new ClientSessionFactory[] { sessionFactory });
					}

					String dataDir = conf.getString(CONF_DATA_DIRECTORY);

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
						// Only Windows reads System.in with a blocking reader. On other systems
						// blockingReader stays null, which selects the non-blocking read below and
						// the echo hint.
						blockingReader = new BufferedReader(new InputStreamReader(System.in, Charset.defaultCharset()));
					}

					// Ends the command loop. The non-blocking reader is given the same flag.
					AtomicBoolean stopRunning = new AtomicBoolean();

					ProcessImageRenderer renderer = service.getProcessImageRenderer();

					ConsoleTools.printStartInformation(platform.getRegistry(), productName, "ProcessImageRenderer Client", start);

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

							// A null line means end of input and stops the loop like shutdown or
							// exit. All checks except the render prefix compare the whole line
							// exactly, so surrounding spaces make them fail.
							if (readLine != null && !readLine.equals("shutdown") && !readLine.equals("exit")) {
								if (readLine.equals("reboot") || readLine.equals("restart")) {
									// On Linux a reboot is refused and the loop keeps running.
									// Elsewhere reboot is set before the loop stops, so the
									// finally block and the outer while both see it.
									if (GlobalProperties.getOsName().toLowerCase(Locale.ENGLISH).contains("linux")) {
										System.out.println("GTK resources are not properly disposed when restarting the platform only. "
												+ "Please restart the JVM (using 'shutdown').");
									} else {
										reboot = true;
										stopRunning.set(true);
									}
								} else if (readLine.trim().startsWith("render")) {// текст начинается с "render"
									String notExisting = null;

									try {
										// Splits on single spaces, so "render template <UUID>"
										// gives three parts. Extra spaces produce empty parts and
										// shift the UUID out of index 2.
										String[] arg = readLine.trim().split(" ");

										// Any word other than "instance" (case ignored) is treated
										// as a template request.
										boolean instance = arg[1].equalsIgnoreCase("instance");

										// A missing part throws ArrayIndexOutOfBoundsException and
										// a malformed UUID throws IllegalArgumentException.
										// notExisting is still null in both cases, so the usage
										// hint is shown.
										UUID id = UUID.fromString(arg[2]);

										SessionToken session = service.getSessionToken();

										try {
											ProcessImageData image;

											if (instance) {
												image = renderer.getInstance(session, id, null);
											} else {
												image = renderer.getTemplate(session, id, null);
											}
											// The file is named after the UUID inside the
											// configured DataDirectory, for example
											// <dataDir>/<UUID>.jpg.
											String fileName = String.format("%s/%s.jpg", dataDir, id);
											File file = new File(fileName);

											try (OutputStream fos = new FileOutputStream(file)) {
												fos.write(image.getImage());
												fos.flush();
											}

											System.out.println("Exported to " + file.getAbsolutePath());
										} catch (IllegalArgumentException iae) {
											notExisting = instance ? "Instance" : "Template";
											notExisting = String.format("%s of ID %s", notExisting, id);
											throw iae;
										}
									} catch (RuntimeException e) {
										if (notExisting != null) {
											System.out.println(String.format("%s not existing.", notExisting));
										} else {
											System.out.println("Usage: render (instance|template) <UUID>");
										}
									}

								} else {
									System.out.println("type 'render (instance|template) <UUID>' for rendering an image\nor 'shutdown' for exit.");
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
				}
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
