/*
 * Runs a cluster node under the Java Service Wrapper. main hands an instance to
 * WrapperManager.start, which calls start to build, bootstrap and announce the node, stop to
 * terminate it, and controlEvent for console signals. start and stop share the node field. start
 * returns null on success, the checkJava result if Java is rejected, -8 when no client service
 * arrived, or -2/-4/-6 for exceptions; stop returns the given exit code or -3/-5/-7.
 */
package de.bellero.adept2.applications.cluster;

import de.bellero.adept2.applications.ConsoleTools;
import de.bellero.adept2.base.cluster.ClusterDbService;
import de.bellero.adept2.base.cluster.ClusterNodePropertyProvider;
import de.bellero.adept2.base.cluster.ClusterTools;
import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationPropertyProvider;
import de.bellero.adept2.core.client.ClientService;
import de.bellero.adept2.core.registry.cluster.ClusterNode;
import de.bellero.adept2.core.registry.cluster.ClusterNodeState;
import de.bellero.adept2.core.registry.cluster.ServiceStateTracker;
import de.bellero.adept2.model.cluster.Status;
import de.bellero.adept2.util.types.Pair;

import java.util.logging.Logger;

import org.tanukisoftware.wrapper.WrapperListener;
import org.tanukisoftware.wrapper.WrapperManager;

/**
 * Application for executing a cluster node as a service.
 */
@Deprecated
public class ClusterNodeService implements WrapperListener {

    /**
     * Set in start and read by stop; it stays null when the Java check fails or an exception comes
     * before construction, and stop then does nothing.
     */
    private ClusterNode node;

    /**
     * Private, so the only instance is the one main gives to the wrapper.
     */
    private ClusterNodeService() {
        ;
    }

    public static void main(String[] args) {
        // Start the service.
        WrapperManager.start(new ClusterNodeService(), args);
    }

    @Override
    public Integer start(String[] args) {
        String cn = ConsoleTools.printProductInformation("Cluster Node", ClusterNodeService.class);
        // A null result means Java is acceptable; any other value skips startup and is returned as
        // the wrapper's exit code.
        Integer ret = ConsoleTools.checkJava("Cluster Node");
        try {
            if (null == ret) {
                ConfigurationPropertyProvider serverCpp = new ClusterNodePropertyProvider(true);
                ConfigurationPropertyProvider clientCpp = new ClusterNodePropertyProvider(false);

                long start = System.nanoTime();

                // Set up the general logger.
                Logger logger = ClusterTools.setupClusterLogger(ClusterNodeService.class, ClusterDbService.class, ServiceStateTracker.class);

                // Create the cluster node.
                Pair<Integer, Long> pair = ClusterTools.getServiceAvailConfiguration();
                // Unlike the console variant, no command-line configurations are passed, only the
                // property providers.
                node = new ClusterNode(serverCpp, clientCpp, pair.getFirst(), pair.getSecond(), logger);
                ClientService cs = null;
                try {
                    // Bootstrap the cluster node.
                    node.bootstrap();
                    // Waits up to 600000 ms (10 minutes) for the client service.
                    cs = node.getClientService(600000L);

                    // Retrieve licence information.
                    ConsoleTools.retrieveAndPrintLicenceInformation(cs, node.getRootConfiguration(600000L));

                    ClusterNodeState cns = node.getState();
                    ConsoleTools.printStartInformation(cn, "ClusterNode", cns.getClusterName(), cns.getName(), Status.RUNNING_SERVER == cns.getStatus().getFirst(), start);
                    // Calls the shorter overload as well, so the banner is printed twice in two
                    // forms.
                    ConsoleTools.printStartInformation(cn, "ClusterNode", start);
                } finally {
                    // cs stays null when getClientService returned null or bootstrap or
                    // getClientService threw; when one of them threw, -8 is set here and then
                    // overwritten by the matching catch below.
                    if (null == cs) {
                        String msg = "Could not boostrap cluster node '%s/%s' in time."
                                + " Please check the log and/or the configuration."
                                + " Terminating.";
                        msg = String.format(msg, node.getState().getClusterName(), node.getState().getName());
                        System.out.println(msg);
                        node.terminate();
                        // Waits up to 300000 ms; the status reached is not checked.
                        node.getState().awaitStatus(300000L, Status.TERMINATED);
                        ret = -8;
                    }
                }
            }
        } catch (RuntimeException re) {
            ret = -2;
            re.printStackTrace();
        } catch (AbortServiceException ase) {
            ret = -4;
            ase.printStackTrace();
        } catch (InterruptedException ie) {
            ret = -6;
            ie.printStackTrace();
        }
        return ret;
    }

    @Override
    public int stop(int exitCode) {
        int ret = exitCode;
        if (null != node) {
            try {
                System.out.println("shutting down...");
                // Terminate this cluster node.
                node.terminate();
                // Asks the wrapper for 300000 ms of grace, which covers the 120000 ms wait that
                // follows.
                WrapperManager.signalStopping(300000);
                if (Status.TERMINATED != node.getState().awaitStatus(120000L, Status.TERMINATED).getFirst()) {
                    System.out.println("The cluster node did not terminate in time. You may need to kill the JVM. Have a nice day anyway.");
                } else {
                    try {
                        node.getServiceStateTracker().join();
                    } catch (InterruptedException e) {
                        // ignore
                    }
                    System.out.println("Have a nice day.");
                }
            } catch (RuntimeException re) {
                ret = -3;
                re.printStackTrace();
            } catch (AbortServiceException ase) {
                ret = -5;
                ase.printStackTrace();
            } catch (InterruptedException ie) {
                ret = -7;
                ie.printStackTrace();
            }
        }
        return ret;
    }

    @Override
    public void controlEvent(int event) {
        // Only when no native wrapper is in control, Ctrl+C, close and shutdown events call
        // WrapperManager.stop(0), which ends in this listener's stop.
        if (!WrapperManager.isControlledByNativeWrapper() && ((WrapperManager.WRAPPER_CTRL_C_EVENT == event) || (WrapperManager.WRAPPER_CTRL_CLOSE_EVENT == event) || (WrapperManager.WRAPPER_CTRL_SHUTDOWN_EVENT == event))) {
            WrapperManager.stop(0);
        }
    }

}
