/*
 * Runs a cluster node interactively from the console. Optional command-line arguments are merged
 * into two fresh map configurations, one for the server side and one for the client side, which
 * override the communication settings. A ClusterNode is then built and bootstrapped, logged in
 * with the service credentials of its root configuration if needed, and its licence information is
 * printed. A command loop then accepts shutdown/exit, reboot/restart, status and localstatus.
 * Whatever happens after construction, the finally block terminates the node and waits for
 * TERMINATED before joining the node's state tracker thread.
 */
package de.bellero.adept2.applications.cluster;

import de.bellero.adept2.applications.ConsoleTools;
import de.bellero.adept2.base.cluster.ClusterDbService;
import de.bellero.adept2.base.cluster.ClusterNodePropertyProvider;
import de.bellero.adept2.base.cluster.ClusterTools;
import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationConstants;
import de.bellero.adept2.base.configuration.ConfigurationPropertyProvider;
import de.bellero.adept2.base.configuration.GlobalProperties;
import de.bellero.adept2.base.security.AuthenticationException;
import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.core.registry.cluster.ClusterNode;
import de.bellero.adept2.core.registry.cluster.ServiceStateTracker;
import de.bellero.adept2.model.cluster.ClusterNodeInformation;
import de.bellero.adept2.model.cluster.Status;
import de.bellero.adept2.model.common.LicenceInformation;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.types.Pair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.UndeclaredThrowableException;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.ex.ConfigurationException;

/**
 * Standalone application for executing a cluster node.
 */
public class ClusterNodeConsole {

    /**
     * The entry point for this console application.
     *
     * @param args
     *          Configuration arguments for switching to server mode. Supported arguments are:
     *          <pre>
     *          arflow.conf.MainCommunicationService arflow.conf.Host arflow.conf.Port arflow.conf.NoLogicalHost
     *          arflow.console.echoInputStream
     *          </pre>
     */
    public static void main(String[] args) throws AbortServiceException, InterruptedException, ConfigurationException {
        // The flag separates the server-side provider from the client-side one; each is passed to
        // the ClusterNode next to the configuration of the same side.
        ConfigurationPropertyProvider serverCpp = new ClusterNodePropertyProvider(true);
        ConfigurationPropertyProvider clientCpp = new ClusterNodePropertyProvider(false);
        boolean noLogicalHost = false;
        boolean echoInput = false;

        // The returned product string is reused by every printStartInformation call, including the
        // one after a reboot.
        String cn = ConsoleTools.printProductInformation("Cluster Node", ClusterNodeConsole.class);
        ConsoleTools.checkJavaAndExit("Cluster Node");

        // Start time in nanoseconds, handed to printStartInformation; it is reset on each reboot
        // so the restart is timed on its own.
        long start = System.nanoTime();

        // Merge the command line arguments into the property file configuration for communication only.
        Configuration serverConf;
        Configuration clientConf;
        // Without arguments both configurations stay null, so nothing is overridden from the
        // command line.
        if (args.length > 0) {
            System.out.print("The following configuration arguments will be used for the server mode: ");
            System.out.println(Arrays.toString(args));

            serverConf = ConfigurationTools.newMapConfiguration(null);
            clientConf = ConfigurationTools.newMapConfiguration(null);

            String protocolString = null;
            String host = null;
            String port = null;

            // Parse the arguments and decide how to configure the communication.
            for (int i = 0; i < args.length; i++) {
                // For the three valued keywords the value is the following element, e.g.
                // "arflow.conf.Port 9000" sets port to "9000"; the loop does not skip that value,
                // so it is visited again as an ordinary argument on the next pass.
                if (args[i].equals("arflow.conf.MainCommunicationService")) {
                    // The key evaluates to "ConfigurationManager.confVar.MainCommunicationService"
                    // and goes into both configurations, so server and client use the same
                    // protocol.
                    String key = String.format("%s.%s.MainCommunicationService", "ConfigurationManager", "confVar");
                    protocolString = args[i + 1];
                    serverConf.addProperty(key, protocolString);
                    clientConf.addProperty(key, protocolString);
                } else if (args[i].equals("arflow.conf.Host")) {
                    host = args[i + 1];
                } else if (args[i].equals("arflow.conf.Port")) {
                    port = args[i + 1];
                } else if (args[i].equals("arflow.conf.NoLogicalHost")) {
                    noLogicalHost = true;
                } else if (args[i].equals("arflow.console.echoInputStream")) {
                    echoInput = true;
                }
            }

            ConfigurationConstants.CommunicationProtocol protocol;
            // Host and port are keyed by the protocol's scheme, so they are applied only when a
            // protocol was given; otherwise they are read but dropped.
            if (protocolString != null) {
                protocol = ConfigurationConstants.CommunicationProtocol.fromString(protocolString);
                if (host != null) {
                    serverConf.addProperty(String.format("%s.Host", protocol.getScheme()), host);
                    clientConf.addProperty(String.format("%s.Host", protocol.getScheme()), host);
                }
                if (port != null) {
                    serverConf.addProperty(String.format("%s.Port", protocol.getScheme()), port);
                    clientConf.addProperty(String.format("%s.Port", protocol.getScheme()), port);
                }
            } else {
                // The default protocol only supplies the scheme prefix for the NoLogicalHost key
                // below.
                protocol = ConfigurationConstants.CommunicationProtocol.COMM_NETTY_ONE_CONN_ONLY;
            }

            if (noLogicalHost) {
                String key = String.format("%s.NoLogicalHost", protocol.getScheme());
                serverConf.addProperty(key, "true");
                clientConf.addProperty(key, "true");
            }
        } else {
            serverConf = null;
            clientConf = null;
        }

        // Set up the general logger.
        Logger logger = ClusterTools.setupClusterLogger(ClusterNodeConsole.class, ClusterDbService.class, ServiceStateTracker.class);

        // Create the cluster node.
        Pair<Integer, Long> pair = ClusterTools.getServiceAvailConfiguration();
        // Both values of the service availability pair are handed to the node unchanged.
        ClusterNode node = new ClusterNode(serverConf, serverCpp, clientConf, clientCpp, pair.getFirst(), pair.getSecond(), logger);

        try {
            // Bootstrap the cluster node.
            node.bootstrap();

            // Waits up to 600000 ms (10 minutes); a null result is treated by the else branch
            // below as a failed bootstrap.
            AdministrationService service = (AdministrationService) node.getClientService(600000L);

            String instName = node.getState().getName();
            String clustName = node.getState().getClusterName();

            if (null != service) {
                // Ensure logged in.
                if (service.getAuthenticatedAgents().length <= 0) {
                    Configuration conf = node.getRootConfiguration(600000L);

                    // Log in with the service authentication data of the root configuration.
                    ClientSessionFactory sessionFactory = service.getAuthentication().authenticate(
                            conf.getString("ServiceAuthUserName"),
                            conf.getLong("ServiceAuthOrgPosID"),
                            ConfigurationTools.parsePassword(conf, "ServiceAuthPassword"));
                    service.setAuthenticatedAgents(sessionFactory);
                }

                LicenceInformation licInf;
                // If the plain call fails with an UndeclaredThrowableException, the lookup is
                // repeated with the current session token.
                try {
                    // Retrieve licence information.
                    licInf = service.getLicenceManager().getLicenceInformation();
                } catch (UndeclaredThrowableException une) {
                    // Old licence manager: retrieve the licence information via the session token.
                    String msg = "Your licence manager uses the old licence model. Please update the server and the licence.";
                    System.out.println(msg);
                    SessionToken session = service.getSessionToken();
                    licInf = service.getLicenceManager().getLicenceInformation(session);
                }
                ConsoleTools.printLicenceInformation(licInf);

                BufferedReader blockingReader;
                // Windows gets a blocking reader; elsewhere the reader stays null, and that null
                // selects the non-blocking path in the loop.
                if (GlobalProperties.getOsName().toLowerCase(Locale.ENGLISH).contains("windows")) {
                    // Use a blocking reader on Windows.
                    blockingReader = new BufferedReader(new InputStreamReader(System.in, Charset.defaultCharset()));
                } else {
                    // Non-blocking reads elsewhere.
                    blockingReader = null;
                }

                // Shared with nonBlockingReadLine so that a pending read can see the stop request.
                AtomicBoolean stopRunning = new AtomicBoolean();
                ConsoleTools.printStartInformation(cn, "Cluster Node", clustName, instName,
                        Status.RUNNING_SERVER == node.getState().getStatus().getFirst(), start);
                // True when non-blocking reads are in use.
                ConsoleTools.printNoEchoHint(blockingReader == null);

                while (!stopRunning.get()) {
                    try {
                        System.out.print(String.format("clusterNode %s, %s > ", instName, node.getState().getStatus().getFirst()));
                        String command;
                        if (null != blockingReader) {
                            // readLine returns null at end of input, which the branch below treats
                            // like "shutdown".
                            command = blockingReader.readLine();
                        } else {
                            command = ConsoleTools.nonBlockingReadLine(stopRunning);
                        }

                        if (echoInput) {
                            System.out.println(command);
                        }

                        // A null command ends the loop like an explicit shutdown, so a closed
                        // input stream stops the node.
                        if (null == command || command.equals("shutdown") || command.equals("exit")) {
                            stopRunning.set(true);
                        } else if (command.equals("reboot") || command.equals("restart")) {
                            start = System.nanoTime();
                            // Restarts the node with a 300000 ms (5 minute) limit, then reprints
                            // the start banner with the new start time.
                            node.restart(300000L);
                            ConsoleTools.printStartInformation(cn, "Cluster Node", clustName, instName,
                                    Status.RUNNING_SERVER == node.getState().getStatus().getFirst(), start);
                        } else if (command.equals("status")) {
                            try {
                                Set<ClusterNodeInformation> nodes = node.getAllClusterNodes();
                                String msg = "Node Name\t\t\tStatus\t\tLast Update\tAddress\t\t\tStart Date\t\tGlobal Registry URIs";
                                System.out.println(msg);
                                for (ClusterNodeInformation cni : nodes) {
                                    // Arguments 5 and 6 are indexed explicitly: the running-since
                                    // value is printed as a full timestamp, then the URI list;
                                    // dividing by 1000.0 shows milliseconds as seconds, e.g. 1530
                                    // gives "1.53 sec ago".
                                    msg = "%-30s\t%s\t%.2f sec ago\t%s\t%5$tY-%5$tm-%5$td %5$tH:%5$tM:%5$tS.%5$tL %6$s";
                                    msg = String.format(msg, cni.getNodeName(), cni.getStatus(), cni.getSinceLastOwnUpdate() / 1000.0d,
                                            cni.getNodeAddress(), cni.getRunningSince(), Arrays.toString(cni.getGlobalRegUris()));
                                    System.out.println(msg);
                                }
                            } catch (RuntimeException re) {
                                // A failure while listing nodes is only printed, and the loop
                                // keeps running.
                                re.printStackTrace();
                            }
                        } else if (command.equals("localstatus")) {
                            System.out.println(String.format("clusterNode %s, %s", instName, node.getState().getStatus().getFirst()));
                        } else {
                            // Any other input, the empty line included, only prints this hint.
                            String msg = "type 'shutdown' for exit or 'reboot' for restarting.";
                            System.out.println(msg);
                        }
                    } catch (IOException ioe) {
                        // The loop continues after an IOException, so a broken console keeps
                        // prompting and failing.
                        String msg = "IOException when reading from console. "
                                + "If this persists, you will have to abort the JVM process (Ctrl + C).";
                        System.out.println(msg);
                        ioe.printStackTrace();
                    }
                }
            }
            else {
                // Reached when no client service arrived in time; %3$t formats the current
                // milliseconds as a timestamp.
                String msg = "Could not boostrap cluster node '%1$s/%2$s' in time."
                        + " Please check the log and/or the configuration."
                        + " Terminating at %3$tY-%3$tm-%3$td %3$tH:%3$tM:%3$tS,%3$tL.";
                System.out.println(String.format(msg, clustName, instName, System.currentTimeMillis()));
            }
        } catch (AuthenticationException ae) {
            System.out.println("Exception while trying to set the session factory for the cluster node.");
            ae.printStackTrace();
        } catch (DataSourceException dse) {
            System.out.println("Exception while trying to set the session factory for the cluster node.");
            dse.printStackTrace();
        } catch (GeneralSecurityException gse) {
            // Maps a GeneralSecurityException to the password message.
            System.out.println("The password could not be parsed! Maybe it is not set.");
            gse.printStackTrace();
        } finally {
            // Terminate node.
            node.terminate();
            // awaitStatus returns a pair whose first element is the status reached within the
            // 600000 ms limit.
            if (Status.TERMINATED != node.getState().awaitStatus(600000L, Status.TERMINATED).getFirst()) {
                System.out.println("The cluster node did not terminate in time. You may need to kill the JVM. Have a nice day anyway.");
            } else {
                try {
                    // Joins the state tracker so the process exits only after it has finished; an
                    // interrupt skips the wait but still prints the farewell.
                    node.getServiceStateTracker().join();
                } catch (InterruptedException e) {
                    // ignore
                }
                System.out.println("Have a nice day.");
            }
        }
    }

}
