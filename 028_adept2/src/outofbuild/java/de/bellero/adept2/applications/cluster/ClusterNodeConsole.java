/*
 * Starts one cluster node from the command line and then serves a small interactive console until
 * the user ends it. Argument pairs become a server configuration, and the node bootstraps. The
 * code then waits for the node's AdministrationService, authenticates agents if none are set, and
 * prints licence information. A read loop on standard input handles shutdown, reboot and status
 * commands. Whatever happens, the finally block terminates the node and waits for the TERMINATED
 * status before main returns or rethrows.
 */
package de.bellero.adept2.applications.cluster;

import de.bellero.adept2.applications.ConsoleTools;
import de.bellero.adept2.base.cluster.ClusterDbService;
import de.bellero.adept2.base.cluster.ClusterNodePropertyProvider;
import de.bellero.adept2.base.cluster.ClusterTools;
import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationConstants.CommunicationProtocol;
import de.bellero.adept2.base.configuration.ConfigurationPropertyProvider;
import de.bellero.adept2.base.security.AuthenticationException;
import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.core.registry.cluster.ClusterNode;
import de.bellero.adept2.model.cluster.ClusterNodeInformation;
import de.bellero.adept2.model.cluster.Status;
import de.bellero.adept2.model.common.LicenceInformation;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.DataSourceException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Set;
import java.util.logging.Logger;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.ex.ConfigurationException;

public class ClusterNodeConsole {

	public static void main(String[] args) throws AbortServiceException, InterruptedException, ConfigurationException {

		// The boolean separates the server-side provider from the client-side one, and both go to
		// the ClusterNode constructor.
		ConfigurationPropertyProvider serverCpp = new ClusterNodePropertyProvider(true);
		ConfigurationPropertyProvider clientCpp = new ClusterNodePropertyProvider(false);
		boolean echoInput = false;

		String cn = ConsoleTools.printProductInformation("Cluster Node", ClusterNodeConsole.class);
		ConsoleTools.checkJavaAndExit("Cluster Node");

		// This start time feeds the startup-duration message, and the reboot command resets it.
		long start = System.nanoTime();
		// The configuration stays null when there are no arguments, and ClusterNode then receives
		// null.
		Configuration serverConf = null;
		if (args.length > 0) {
			System.out.print("The following configuration arguments will be used for the server mode: ");
			System.out.println(Arrays.toString(args));
			serverConf = ConfigurationTools.newMapConfiguration(null);

			// Each recognised key takes the next argument as its value, and anything unrecognised
			// is skipped. For example, {"arflow.conf.Port", "9000"} writes 9000 under
			// "<scheme>.Port" for each of the eight MINA schemes.
			for (int i = 0; i < args.length; ++i) {
				if (args[i].equals("arflow.conf.MainCommunicationService")) {
					// The key resolves to "ConfigurationManager.confVar.MainCommunicationService".
					String key = String.format("%s.%s.MainCommunicationService",
							"ConfigurationManager", "confVar");
					serverConf.addProperty(key, args[i + 1]);
				}
				else if (args[i].equals("arflow.conf.Host")) {
					// One host value is copied under every MINA protocol scheme, plain or SSL,
					// client-only or XStream, so each of these communication variants gets the
					// same host.
					String key = "%s.Host";
					serverConf.addProperty(String.format(key, CommunicationProtocol.COMM_MINA.getScheme()), args[i + 1]);
					serverConf.addProperty(String.format(key, CommunicationProtocol.COMM_MINA_SSL.getScheme()), args[i + 1]);
					serverConf.addProperty(String.format(key, CommunicationProtocol.COMM_MINA_CLIENT_ONLY.getScheme()),
							args[i + 1]);
					serverConf.addProperty(String.format(key, CommunicationProtocol.COMM_MINA_CLIENT_ONLY_SSL.getScheme()),
							args[i + 1]);
					serverConf.addProperty(String.format(key, CommunicationProtocol.COMM_MINA_XSTREAM.getScheme()),
							args[i + 1]);
					serverConf.addProperty(String.format(key, CommunicationProtocol.COMM_MINA_SSL_XSTREAM.getScheme()),
							args[i + 1]);
					serverConf.addProperty(String.format(key, CommunicationProtocol.COMM_MINA_CLIENT_ONLY_XSTREAM.getScheme()),
							args[i + 1]);
					serverConf.addProperty(
							String.format(key, CommunicationProtocol.COMM_MINA_CLIENT_ONLY_SSL_XSTREAM.getScheme()), args[i + 1]);
				}
				else if (args[i].equals("arflow.conf.Port")) {
					String key = "%s.Port";
					serverConf.addProperty(String.format(key, CommunicationProtocol.COMM_MINA.getScheme()), args[i + 1]);
					serverConf.addProperty(String.format(key, CommunicationProtocol.COMM_MINA_SSL.getScheme()), args[i + 1]);
					serverConf.addProperty(String.format(key, CommunicationProtocol.COMM_MINA_CLIENT_ONLY.getScheme()),
							args[i + 1]);
					serverConf.addProperty(String.format(key, CommunicationProtocol.COMM_MINA_CLIENT_ONLY_SSL.getScheme()),
							args[i + 1]);
					serverConf.addProperty(String.format(key, CommunicationProtocol.COMM_MINA_XSTREAM.getScheme()),
							args[i + 1]);
					serverConf.addProperty(String.format(key, CommunicationProtocol.COMM_MINA_SSL_XSTREAM.getScheme()),
							args[i + 1]);
					serverConf.addProperty(String.format(key, CommunicationProtocol.COMM_MINA_CLIENT_ONLY_XSTREAM.getScheme()),
							args[i + 1]);
					serverConf.addProperty(
							String.format(key, CommunicationProtocol.COMM_MINA_CLIENT_ONLY_SSL_XSTREAM.getScheme()), args[i + 1]);
				}
				else if (args[i].equals("arflow.console.echoInputStream")) {
					// With this flag set, the loop prints each line it reads back out.
					echoInput = true;
				}
			}
		}

		// The log level comes from a system property and may be null when that property is unset.
		Logger logger = ClusterTools.setupClusterLogger(System.getProperty("arflow.logging.clusterbootstrap.level"),
				ClusterNodeConsole.class, ClusterDbService.class);
		ClusterNode node = new ClusterNode(serverConf, serverCpp, null, clientCpp, logger);

		try {
			node.bootstrap();

			// The call waits up to 600000 ms (ten minutes) for the client service, and a null
			// result means it was not ready in time.
			AdministrationService service = (AdministrationService) node.getClientService(600000L);
			String instName = node.getState().getName();
			String clustName = node.getState().getClusterName();

			if (service == null) {
				String msg = "Could not boostrap cluster node '%s/%s' in time. Please check the log and/or "
						+ "the configuration. Terminating.";
				System.out.println(String.format(msg, clustName, instName));
			}
			else {
				// Agents are authenticated only when none exist yet, using credentials from the
				// root configuration. A password that cannot be parsed raises
				// GeneralSecurityException, which is handled below.
				if (service.getAuthenticatedAgents().length <= 0) {
					Configuration conf = node.getRootConfiguration(600000L);

					ClientSessionFactory sessionFactory = service.getAuthentication().authenticate(
							conf.getString("ServiceAuthUserName"),
							conf.getLong("ServiceAuthOrgPosID"),
							ConfigurationTools.parsePassword(conf, "ServiceAuthPassword"));

					service.setAuthenticatedAgents(sessionFactory);
				}

				// The session token is needed to query the licence manager.
				SessionToken session = service.getSessionToken();
				LicenceInformation licInf = service.getLicenceManager().getLicenceInformation(session);

				ConsoleTools.printLicenceInformation(licInf);

				BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, Charset.defaultCharset()));
				boolean running = true;

				ConsoleTools.printStartInformation(cn, "Cluster Node", clustName, instName, start);

				while (running) {
					try {
						// The status is read again on every prompt, so it reflects restarts and
						// state changes.
						System.out.print(String.format("clusterNode %s, %s > ", instName, node.getState().getStatus()));
						String readLine = reader.readLine();

						if (echoInput)
							System.out.println(readLine);

						// A null line means standard input has ended, which stops the loop just
						// like "shutdown" or "exit".
						if (readLine == null || readLine.equals("shutdown") || readLine.equals("exit")) {
							running = false;
						}
						else if (readLine.equals("reboot") || readLine.equals("restart")) {
							start = System.nanoTime();

							// The node gets up to 300000 ms to restart. The nanosecond difference
							// is divided by 1e9 for the message, so 2500000000 ns prints as
							// "2.500".
							node.restart(300000);

							String msg = "%s Cluster Node '/%s/%s' started in %,.3f seconds.";
							msg = String.format(msg, cn, clustName, instName, (System.nanoTime() - start) / 1000000000f);
							System.out.println(msg);
						}
						else if (readLine.equals("status")) {
							try {
								Set<ClusterNodeInformation> nodes = node.getAllClusterNodes();
								String msg = "Node Name\t\t\tStatus\t\tLast Update\tAddress\t\t\tStart Date\t\tGlobal "
										+ "Registry URIs";
								System.out.println(msg);
								for (ClusterNodeInformation cni : nodes) {
									// %5$ reuses the fifth argument, the running-since value, for
									// every date and time field down to milliseconds. The
									// last-update value is divided by 1000 for seconds, so 1530
									// prints "1.53 sec ago".
									msg =
											"%-30s\t%s\t%.2f sec ago\t%s\t%5$tY-%5$tm-%5$td %5$tH:%5$tM:%5$tS.%5$tL %6$s";
									msg =
											String.format(msg, cni.getNodeName(), cni.getStatus(),
													cni.getSinceLastOwnUpdate() / 1000d, cni.getNodeAddress(),
													cni.getRunningSince(), Arrays.toString(cni.getGlobalRegUris()));
									System.out.println(msg);
								}
							}
							catch (RuntimeException e) {
								// Runtime failures while listing nodes are only printed, so the
								// console keeps running.
								e.printStackTrace();
							}
						}
						else {
							// print usage
							String msg = "type 'shutdown' for exit or 'reboot' for restarting.";
							System.out.println(msg);
						}
					}
					catch (IOException e) {
						// ignore
					}
				}
			}
		}
		catch (AuthenticationException e) {
			// Authentication and data-source failures end the console. The finally block still
			// shuts the node down, and the same holds for exceptions rethrown from main.
			System.out.println("Exception while trying to set the session factory for the cluster node.");
			e.printStackTrace();
		}
		catch (DataSourceException e) {
			System.out.println("Exception while trying to set the session factory for the cluster node.");
			e.printStackTrace();
		}
		catch (GeneralSecurityException gse) {
			System.out.println("The password could not be parsed! Maybe it is not set.");
			gse.printStackTrace();
		}
		finally {
			// This runs on every path, including a null service, and allows up to 600000 ms for
			// the TERMINATED status.
			node.terminate();
			if (Status.TERMINATED != node.getState().awaitStatus(600000, Status.TERMINATED)) {
				System.out.println("The cluster node did not terminate in time. "
						+ "You may need to kill the JVM. Have a nice day anyway.");
			}
			else
				System.out.println("Have a nice day.");
		}
	}

}
