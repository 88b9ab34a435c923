/*
 * Runs the server from a console in a loop: each pass prints product information, checks the Java
 * runtime, builds a platform, and authenticates with the service credentials from the root
 * configuration. It then prints licence information and reads console commands until one ends the
 * pass. A "reboot" or "restart" command terminates the platform and starts the next pass with a
 * fresh platform. "shutdown", "exit" or end of input terminate the platform and leave the loop,
 * and so does a start-up failure.
 */
package de.bellero.adept2.applications.server;

import de.bellero.adept2.applications.ConsoleTools;
import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.GlobalProperties;
import de.bellero.adept2.base.configuration.SystemPropertyProvider;
import de.bellero.adept2.base.licensing.LicenceManager;
import de.bellero.adept2.base.security.AuthenticationException;
import de.bellero.adept2.base.security.SecurityManager;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.registry.BelleRoPlatform;
import de.bellero.adept2.model.common.LicenceInformation;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.DataSourceException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.ex.ConfigurationException;

/**
 * <i>Console application for the Minimal Server</i><br>
 * Start and stop the ADEPT2 server from console.
 *
 */
public class MinimalServerConsole
{

	/**
	 * The main application method for starting the server. A loop is used to repeatedly reboot the server.
	 * 
	 * @param args
	 *            <b>Ignored</b> command line arguments.
	 * @throws ConfigurationException
	 *             Property file must be valid
	 */
	public static void main(String[] args) throws ConfigurationException
	{
		// Reboot loop (for variable 'reboot') : the console input tells us whether to stop or reboot.
		while (true)
		{
			// Reset on each pass so that an earlier reboot request does not carry over; the
			// finally block and the loop test below both read it.
			boolean reboot = false;
			boolean echoInput = false;
			
			String productName = ConsoleTools.printProductInformation("Server", MinimalServerConsole.class);
			
			// Create the platform handling all services
			BelleRoPlatform platform;
			try
			{
				ConsoleTools.checkJavaAndExit("Server");
			      	      
				// Taken before the platform is built, so the start-up time printed by
				// printStartInformation includes platform creation.
				long start = System.nanoTime();
				
				platform = new BelleRoPlatform(new SystemPropertyProvider(true, true));
	
				try
				{
					Registry reg = platform.getRegistry();
					SecurityManager secMgr = reg.getSecurityManager();
					
					Configuration configuration = platform.getRootConfiguration();
					
					// The resulting session token is used for the licence manager lookup. A
					// password that cannot be parsed surfaces as GeneralSecurityException and is
					// reported below. Any of the caught failures ends this pass with reboot still
					// false, so the application stops.
					ClientSessionFactory csf = secMgr.authenticate(
						configuration.getString("ServiceAuthUserName"),
						configuration.getLong("ServiceAuthOrgPosID"),
						ConfigurationTools.parsePassword(configuration, "ServiceAuthPassword"));
					csf.setClientURIs(new URI[] {URI.create("local://minimalServer")});
					SessionToken session = csf.getSessionToken();
					
					LicenceManager lm = reg.getServiceOfType(session, "LicenceManager", LicenceManager.class);
					LicenceInformation licInf = lm.getLicenceInformation(session);
					ConsoleTools.printLicenceInformation(licInf);	
					
					// Create BufferedReader for command line interface if possible
					BufferedReader blockingReader = null;
					// Only on Windows is a BufferedReader created; elsewhere blockingReader stays
					// null and input goes through nonBlockingReadLine, which is handed
					// stopRunning.
					if (GlobalProperties.getOsName().toLowerCase(Locale.ENGLISH).contains("windows")) {
						// No needed on Unix where System.in is NOT blocking 

						// Blocking but supports line editing
						blockingReader = new BufferedReader(new InputStreamReader(System.in, Charset.defaultCharset()));
					}
					
					// Ends the command loop and is also passed to the non-blocking reader.
					AtomicBoolean stopRunning = new AtomicBoolean();
					String readLine;
					ConsoleTools.printStartInformation(platform.getRegistry(), productName, "MinimalServer", start);
					ConsoleTools.printNoEchoHint(blockingReader==null);
					
					while (!stopRunning.get())
					{
						try
						{
							System.out.print("arflow> ");			

							if (blockingReader!=null) {
								// Blocking read
								readLine = blockingReader.readLine();
							} else {
								// Non-blocking read
								readLine = ConsoleTools.nonBlockingReadLine(stopRunning);
							}
							if (echoInput) System.out.println(readLine);

							// A null line means the end of input was reached, which is treated
							// like shutdown so the loop does not keep prompting on a closed
							// stream.
							if (readLine == null || readLine.equals("shutdown") || readLine.equals("exit"))
								stopRunning.set(true);
							else if (readLine.equals("reboot") || readLine.equals("restart"))
							{
								// Set before stopRunning so that the finally block and the outer
								// loop test see the reboot request.
								reboot = true;
								stopRunning.set(true);
							}
							else
							{
								String msg = "type\n'shutdown' for exit\n'reboot' for restarting.";
								System.out.println(msg);
							}
						}
						catch (IOException e)
						{
							// The loop keeps running after an IOException and prompts again, so a
							// persistent read failure repeats this message.
							String msg = "IOException when reading from console. If this persists, you will have to abort the JVM process (Ctrl + C).";
							System.out.println(msg);
							e.printStackTrace();
						}
					}
				}
				catch (AuthenticationException e)
				{
					System.out.println("Exception while trying to set the session factory for the ADEPT2ServerConsole.");
					e.printStackTrace();
				}
				catch (DataSourceException e)
				{
					System.out.println("Exception while trying to set the session factory for the ADEPT2ServerConsole.");
					e.printStackTrace();
				}
				catch (GeneralSecurityException gse) {
					System.out.println("The password could not be parsed! Maybe it is not set.");
					gse.printStackTrace();
				}
				finally
				{
					// Runs on every exit from the inner try, including the caught exceptions, so
					// each pass releases its platform before the next one is built.
					platform.terminate();
					
					if (reboot)
						System.out.println("The server is being rebooted.\n\n");
					else
						System.out.println("Have a nice day.");
				}
			}
			catch (AbortServiceException ase)
			{
				// Start up failed, stop application
				ase.printStackTrace();
				// Forces the check below to leave the loop even if a reboot had been requested.
				reboot = false;
			}

			if (!reboot) break; // break out of loop
		}
	}
}
