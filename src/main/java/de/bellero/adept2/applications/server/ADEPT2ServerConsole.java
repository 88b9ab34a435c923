/*
 * Runs the server inside this JVM as an interactive console that can restart itself. Each pass of
 * the outer loop builds a BelleRoPlatform, either from system-property configuration alone or with
 * overrides taken from the arguments. It then signs in a technical user if no agents are
 * authenticated yet, prints licence details and reads commands until shutdown, exit, end of input
 * or a remote stop. The finally block terminates the platform on every pass that built one, and
 * the reboot flag set by the command loop makes the do-while start a fresh pass with the same
 * arguments and the same console reader. printServiceDetails formats the service found by the
 * locateUri command.
 */
package de.bellero.adept2.applications.server;

import de.bellero.adept2.applications.ConsoleTools;
import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationConstants;
import de.bellero.adept2.base.configuration.ConfigurationPropertyProvider;
import de.bellero.adept2.base.configuration.GlobalProperties;
import de.bellero.adept2.base.configuration.SystemPropertyProvider;
import de.bellero.adept2.base.security.AuthenticationException;
import de.bellero.adept2.base.servercontrol.RemoteShutdown;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.core.executionmanager.ExecutionManager;
import de.bellero.adept2.core.processmanager.InstanceManager;
import de.bellero.adept2.core.processmanager.TemplateManager;
import de.bellero.adept2.core.registry.BelleRoPlatform;
import de.bellero.adept2.model.common.DataConsistencyException;
import de.bellero.adept2.model.common.LicenceInformation;
import de.bellero.adept2.model.datamanagement.InvalidDataContainerException;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.model.processmodel.InvalidTemplateStateException;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.Triple;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.URI;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.ex.ConfigurationException;

/**
 * @objective Start the ADEPT2 server as a stand-alone JVM application and just perform some basic status queries
 *            via the console. Terminate it via the 'shutdown' command.
 * 
 *            Main-Class de.bellero.adept2.applications.server.ADEPT2ServerConsole
 * 
 *            Startup-Arguments arflow.conf.MainCommunicationService, arflow.conf.Host, arflow.conf.Port,
 *            arflow.conf.NoLogicalHost, arflow.console.echoInputStream, arflow.servercontrol.shutdownkey
 * 
 */
public class ADEPT2ServerConsole
{
	/**
	 * Ignite the platform!
	 * 
	 * @param args
	 * @throws ConfigurationException
	 */
	public static void main(String[] args) throws ConfigurationException
	{
		// Declared outside the restart loop and only ever set to true, so values parsed from the
		// arguments carry into later passes; since args never change, each pass parses them to the
		// same result.
		boolean noLogicalHost = false;
		boolean echoInput = false;

		String shutdownKey = null;
		// Set to true only by the reboot/restart command; the finally block reads it to choose the
		// farewell text, and the do-while condition reads it to decide whether to start another
		// pass.
		boolean reboot;
		// Shared by all passes, so lines it has already read ahead are not lost on a reboot.
		final BufferedReader consoleReader = new BufferedReader(new InputStreamReader(System.in, Charset.defaultCharset()));

		do
		{
			// Cleared at the top of each pass, so a pass ending by shutdown, end of input or a
			// startup failure does not loop again.
			reboot = false;
			String cn = ConsoleTools.printProductInformation("Server", ADEPT2ServerConsole.class);
			ConsoleTools.checkJavaAndExit("Server");

			// Start time taken before the platform is built and handed to printStartInformation
			// once the console is ready to accept commands.
			long start = System.nanoTime();

			try
			{
				// this will search all system properties to find out from which
				// 'toplevel' file we have
				// to read the configuration parameters for this JVM.
				ConfigurationPropertyProvider provider = new SystemPropertyProvider(true, true);

				// Now parse arg[] and use Commons Configuration
				BelleRoPlatform platform;
				// With no arguments, the platform is configured only from the system-property
				// provider and none of the argument flags below apply.
				if (args.length > 0)
				{
					System.out.print("The following configuration arguments will be used: ");
					System.out.println(Arrays.toString(args));
					Configuration conf = ConfigurationTools.newMapConfiguration(null);
					String protocolString = "nettyc";
					String host = null;
					String port = null;
					// Arguments are matched as keys; a key that takes a value reads it from the
					// following argument, and the loop does not skip that value, so it is tested
					// as a key too.
					for (int i = 0; i < args.length; i++)
					{
						if (args[i].equals("arflow.conf.MainCommunicationService"))
						{
							// Builds the key
							// "ConfigurationManager.confVar.MainCommunicationService", which is
							// set right away because it does not depend on the chosen protocol.
							String key = String.format("%s.%s.MainCommunicationService", "ConfigurationManager",
									"confVar");
							// Replaces the default "nettyc"; the chosen protocol later decides the
							// scheme prefix of the Host, Port and NoLogicalHost keys.
							protocolString = args[i + 1];
							conf.addProperty(key, protocolString);
						}
						else if (args[i].equals("arflow.conf.Host"))
						{
							host = args[i + 1];
						}
						else if (args[i].equals("arflow.conf.Port"))
						{
							port = args[i + 1];
						}
						else if (args[i].equals("arflow.conf.NoLogicalHost"))
						{
							noLogicalHost = true;
						}
						else if (args[i].equals("arflow.console.echoInputStream"))
						{
							echoInput = true;
						}
						else if (args[i].equals("arflow.servercontrol.shutdownkey"))
						{
							shutdownKey = args[i + 1];
							// A blank key such as "   " is treated as not given, so the
							// remote-shutdown service is not started for it.
							if (shutdownKey != null && shutdownKey.trim().length() <= 0)
							{
								shutdownKey = null;
							}
						}
					}

					// Host, Port and NoLogicalHost are written only after the scan because their
					// prefix depends on the protocol, which may come later in args; with
					// "arflow.conf.Host h arflow.conf.MainCommunicationService X", the host still
					// lands under X's scheme as "<scheme>.Host".
					ConfigurationConstants.CommunicationProtocol protocol = ConfigurationConstants.CommunicationProtocol.fromString(protocolString);
					if (host != null)
					{
						conf.addProperty(String.format("%s.Host", protocol.getScheme()), host);
					}
					if (port != null)
					{
						conf.addProperty(String.format("%s.Port", protocol.getScheme()), port);
					}
					if (noLogicalHost)
					{
						// in this case, be name-stateless
						String key = String.format("%s.NoLogicalHost", protocol.getScheme());
						conf.addProperty(key, "true");
					}

					platform = new BelleRoPlatform(conf, provider);
				}
				else
				{
					platform = new BelleRoPlatform(provider);
				}

				try
				{
					// Everything the console does after startup goes through this client service:
					// authentication, licence, process, execution and service lookup.
					AdministrationService service = (AdministrationService) platform.getClientService();

					// Authentication happens only when no agent is signed in yet, using
					// ServiceAuthUserName, ServiceAuthOrgPosID and ServiceAuthPassword from the
					// root configuration.
					if (service.getAuthenticatedAgents().length <= 0)
					{
						Configuration configuration = platform.getRootConfiguration();

						// authenticating as the technical user from properties
						ClientSessionFactory sessionFactory = service.getAuthentication().authenticate(
								configuration.getString("ServiceAuthUserName"),
								configuration.getLong("ServiceAuthOrgPosID"),
								ConfigurationTools.parsePassword(configuration, "ServiceAuthPassword"));

						service.setAuthenticatedAgents(sessionFactory);
					}

					// This first token serves the licence lookup and the remote-shutdown setup;
					// the command loop fetches a new one before each command.
					SessionToken session = service.getSessionToken();

					// print licence information
					LicenceInformation licInf;
					try
					{
						// A dynamic proxy wraps checked exceptions the interface does not declare
						// in UndeclaredThrowableException; here that is taken as the older licence
						// model, and the call is retried through the overload that takes the
						// session.
						licInf = service.getLicenceManager().getLicenceInformation();
					}
					catch (UndeclaredThrowableException e)
					{
						String msg = "Your licence manager uses the old licence model."
								+ " Please update the server and the licence.";
						System.out.println(msg);

						// now access licence manager via the session
						licInf = service.getLicenceManager().getLicenceInformation(session);
					}

					ConsoleTools.printLicenceInformation(licInf);

					// only use a blocking reader on Windows
					boolean useBlockingReader = GlobalProperties.getOsName().toLowerCase(Locale.ENGLISH).contains("windows");

					// Shared by the command loop and the remote-shutdown callback; either can set
					// it, and the loop stops at its next check.
					AtomicBoolean stopRunning = new AtomicBoolean();
					if (shutdownKey != null)
					{
						// start remote-shutdown service in case the shutdown-key was set via the arguments
						try
						{
							RemoteShutdown rs = ((ServiceAccess) service).getServiceOfType(session, "RemoteShutdown", RemoteShutdown.class);
							// The callback only flags the stop and prints a note; the platform is
							// still terminated by the finally block below.
							rs.setViolationShutdown(session, shutdownKey, s -> {
								stopRunning.set(true);
								System.out.println("Remote shutdown requested.");
							});
							// A remote stop must be seen while no input arrives, so a blocking
							// readLine, which would wait for a line, is given up in favour of the
							// non-blocking read.
							useBlockingReader = false;
						}
						catch (ServiceNotKnownException snke)
						{
							String msg = "Cannot retrieve remote shutdown service. Is it configured properly?" + " Remote shutdown will be disabled.";
							System.out.println(msg);
							// On failure, remote shutdown stays off and the reader choice made
							// from the OS name is kept.
							snke.printStackTrace();
						}
					}

					// if we cannot use a blocking reader,
					// we're going to read from System.in in a non-blocking way
					BufferedReader blockingReader;
					if (useBlockingReader)
					{
						blockingReader = consoleReader;
					}
					else
					{
						blockingReader = null;
					}

					TemplateManager templateManager = service.getProcessManager().getTemplateManager();
					InstanceManager instanceManager = service.getProcessManager().getInstanceManager();

					ConsoleTools.printStartInformation(platform.getRegistry(), cn, "Server", start);
					// The hint is told whether the non-blocking reader is in use, which is the
					// case whenever blockingReader is null.
					ConsoleTools.printNoEchoHint(blockingReader == null);

					String msg;
					String readLine;
					String unparsedID;
					while (!stopRunning.get())
					{
						try
						{
							System.out.print("arflow> ");

							if (blockingReader != null)
							{
								readLine = blockingReader.readLine();
							}
							else
							{
								// stopRunning is passed in so a remote stop can end the wait for
								// input.
								readLine = ConsoleTools.nonBlockingReadLine(stopRunning);
							}

							if (echoInput)
							{
								// Echoes the raw line; on end of input readLine is null and
								// println prints "null".
								System.out.println(readLine);
							}

							// A fresh token is fetched before each command, so every command runs
							// with the service's current session.
							session = service.getSessionToken();

							// A null line means end of input and ends the loop like shutdown,
							// without setting reboot.
							if (readLine == null || readLine.equals("shutdown") || readLine.equals("exit"))
							{
								// break on EOF, 'shutdown' or 'exit'
								stopRunning.set(true);
							}
							else
							{
								// Only flags the reboot; the finally block terminates this
								// platform and the outer loop then builds a new one.
								if (readLine.equals("reboot") || readLine.equals("restart"))
								{
									reboot = true;
									stopRunning.set(true);
								}
								else if (readLine.equals("state") || readLine.equals("status"))
								{
									System.out.println("  ==================================================");
									System.out.println("  |                Known  templates                |");
									System.out.println("  ==================================================");
									// Each template and each instance is fetched one at a time to
									// get its name, so the cost of the listing grows with the
									// number of templates and instances.
									for (UUID templateID : templateManager.getAllTemplateIDs(session))
									{
										String tName = templateManager.getTemplate(session, templateID).getName();
										System.out.println("  Template (" + templateID + "): " + tName);

										Set<UUID> allInstanceIDs = instanceManager.getAllInstanceIDsOf(session, templateID, true);
										if (allInstanceIDs.size() > 0)
										{
											for (UUID instanceID : allInstanceIDs)
											{
												String iName = instanceManager.getInstance(session, instanceID).getName();
												System.out.println("   - Instance (" + instanceID + "): " + iName);
											}
										}
										System.out.println("  --------------------------------------------------");
									}
								}
								else if (readLine.startsWith("locateUri"))
								{
									try
									{
										// Takes everything after the command word, trimmed; since
										// the match is by prefix, "locateUri svc" and
										// "locateUrisvc" both yield "svc".
										unparsedID = readLine.substring("locateUri".length()).trim();

										try
										{
											// URI.create throws IllegalArgumentException on
											// malformed text, which lands in the RuntimeException
											// handler below with the unparsed text in the message.
											URI serviceUri = URI.create(unparsedID);
											ADEPT2Service retrService = ((ServiceAccess) service).getService(session, new URI[] { serviceUri },
													ADEPT2Service.class);
											// the service location could be reconstructed from plain uri
											printServiceDetails(retrService);
										}
										catch (ServiceNotKnownException snke)
										{
											// the service has not been known with respect to the passed uri
											msg = "The service with URI '%s' is not known.";
											msg = String.format(msg, unparsedID);
											System.out.println(msg);
											snke.printStackTrace();
										}
										catch (RuntimeException re)
										{
											msg = "There was an unexpected exception when trying to parse the URI '%s' to locate a service.";
											msg = String.format(msg, unparsedID);
											System.out.println(msg);
											re.printStackTrace();
										}
									}
									catch (RuntimeException re)
									{
										// unexpected runtime exception
										msg = "There was an unexpected exception when parsing the input for the locate command: %s";
										msg = String.format(msg, readLine);
										System.out.println(msg);
										re.printStackTrace();
									}
								}
								else if (readLine.startsWith("instantiate"))
								{
									try
									{
										// Same prefix handling as locateUri: "instantiate  <uuid>
										// " yields the bare UUID text.
										unparsedID = readLine.substring("instantiate".length()).trim();

										try
										{
											// A malformed UUID makes fromString throw
											// IllegalArgumentException, reported by the outer
											// RuntimeException handler with the unparsed text.
											UUID templateID = UUID.fromString(unparsedID);

											try
											{
												ExecutionManager execMgr = service.getExecutionManager();
												// The cast gives the null argument the URI[] type,
												// and no input data is supplied, which is why
												// templates with mandatory inputs fail here.
												execMgr.getInstanceControl().createAndStartInstance(session, templateID, (URI[]) null);
											}
											catch (InvalidTemplateStateException itse)
											{
												// invalid template state
												msg = "The status of template '%s' does not allow to instantiate it.";
												msg = String.format(msg, templateID);
												System.out.println(msg);
												itse.printStackTrace();
											}
											catch (InvalidDataContainerException idce)
											{
												// template has mandatory
												// input
												// parameters so we
												// cannot
												// instantiate it
												// from command line
												msg = "Template '%s' has mandatory input parameters and therefore cannot be started from command line.";
												msg = String.format(msg, templateID);
												System.out.println(msg);
												idce.printStackTrace();
											}
											catch (RuntimeException re)
											{
												// unexpected runtime
												// exception
												msg = "There was an unexpected exception when trying to start an instance of template '%s'.";
												msg = String.format(msg, templateID);
												System.out.println(msg);
												re.printStackTrace();
											}
										}
										catch (RuntimeException re)
										{
											// unexpected runtime exception
											msg = "There was an unexpected exception when trying to parse the UUID '%s' to instante a template.";
											msg = String.format(msg, unparsedID);
											System.out.println(msg);
											re.printStackTrace();
										}
									}
									catch (RuntimeException re)
									{
										// unexpected runtime exception
										msg = "There was an unexpected exception when parsing the input for the instantiation command: %s";
										msg = String.format(msg, readLine);
										System.out.println(msg);
										re.printStackTrace();
									}
								}
								else if (readLine.startsWith("archive"))
								{
									// Unlike instantiate, parsing and archiving share one try, so
									// a bad UUID is reported by the IllegalArgumentException
									// handler before the generic RuntimeException handler.
									unparsedID = readLine.substring("archive".length()).trim();
									// Starts as null so the generic handler can format it, and it
									// stays null only if parsing failed.
									UUID templateID = null;

									try
									{
										templateID = UUID.fromString(unparsedID);
										ExecutionManager execMgr = service.getExecutionManager();
										execMgr.archiveTemplate(session, templateID);
									}
									catch (IllegalArgumentException iae)
									{
										// invalid UUID
										System.out.println("Invalid UUID specified. Please enter a valid UUID.");
										iae.printStackTrace();
									}
									catch (DataConsistencyException dce)
									{
										// the template was not archived since deleting it would lead to inconsistencies
										System.out.println("Cannot archive template since deleting the template would lead to inconsistencies.");
										dce.printStackTrace();
									}
									catch (InvalidInstanceStateException iise)
									{
										// if not all child instances of the template are completed or aborted, the template
										// cannot be archived
										System.out.println("Cannot archive template since not all of its child instances are completed or aborted.");
										iise.printStackTrace();
									}
									catch (InvalidTemplateStateException itse)
									{
										// if not all child templates of the template are instantiable or not outdated yet, the
										// template cannot be archived
										System.out.println("Cannot archive template since not all of its child templates are instantiable or not outdated yet.");
										itse.printStackTrace();
									}
									catch (RuntimeException re)
									{
										// unexpected runtime exception
										msg = "There was an unexpected exception when trying archive template '%s'.";
										msg = String.format(msg, templateID);
										System.out.println(msg);
										re.printStackTrace();
									}
								}
								else
								{
									// Any unmatched line, including an empty one, prints this help
									// text.
									msg = "type\n" + "'shutdown' for exit\n"
											+ "'reboot' for restarting\n"
											+ "'state' for a list of known templates and running instances\n"
											+ "'instantiate <UUID>' to create and start an instance"
											+ " of the designated template (which must not have mandatory input parameters)\n"
											+ "'archive <UUID>' to archive the template with the designated ID.";
									System.out.println(msg);
								}
							}
						}
						catch (IOException ioe)
						{
							// The loop keeps running after a read failure, so the prompt is
							// printed again at once.
							msg = "IOException when reading from console." + " If this persists, you will have to abort the JVM process (Ctrl + C).";
							System.out.println(msg);
							ioe.printStackTrace();
						}
					}
				}
				catch (AuthenticationException e)
				{
					// Authentication, data-source and password failures skip the command loop; the
					// finally block still terminates the platform, and no reboot follows because
					// reboot is still false.
					System.out.println("Exception while trying to set the session factory for the ADEPT2ServerConsole.");
					e.printStackTrace();
				}
				catch (DataSourceException e)
				{
					System.out.println("Exception while trying to set the session factory for the ADEPT2ServerConsole.");
					e.printStackTrace();
				}
				catch (GeneralSecurityException gse)
				{
					System.out.println("The password could not be parsed! Maybe it is not set.");
					gse.printStackTrace();
				}
				finally
				{
					// Runs whether the command loop ended normally or by one of the caught
					// exceptions, so each built platform is terminated before a reboot builds the
					// next.
					platform.terminate();

					if (reboot)
					{
						System.out.println("The server is being rebooted.\n\n");
					}
					else
					{
						System.out.println("Have a nice day.");
					}
				}
			}
			catch (AbortServiceException ase)
			{
				// Reached when startup or shutdown throws AbortServiceException; the do-while then
				// repeats only if reboot was already set.
				ase.printStackTrace();
				ConsoleTools.printH2UpdateHint(ase);
			}
		}
		while (reboot);
	}

	/**
	 * Prints the name, release and URIs of the designated service.
	 * 
	 * @param service
	 */
	protected static void printServiceDetails(ADEPT2Service service)
	{
		// From the message layout: the third element is the service name, the first the cluster
		// and the second the node.
		Triple<String, String, String> servName = service.getServiceInstanceName();
		// Release text, shown first, followed by the second element in parentheses.
		Pair<String, String> release = service.getRelease();
		StringBuilder sb = new StringBuilder();
		sb.append("Found service '").append(servName.getThird());
		sb.append("' running in cluster '").append(servName.getFirst());
		sb.append("' on node '").append(servName.getSecond()).append("'. ");
		sb.append("It is release '").append(release.getFirst()).append("' ");
		sb.append("('").append(release.getSecond()).append("').\n");
		// Lists the URIs the service reports, then the local URIs they map to, each formatted with
		// Arrays.toString.
		sb.append("It is reachable via: ").append(Arrays.toString(service.getURIs())).append('\n');
		sb.append("This maps to the local URIs: ").append(Arrays.toString(service.getLocalUris()));
		sb.append('\n');
		System.out.println(sb.toString());
	}

}
