/*
 * Runs the cluster node as a Java Service Wrapper application: main hands an instance to
 * WrapperManager, which then calls start, stop and controlEvent. start bootstraps the node, stores
 * it in the shared field and returns null on success or a negative code on failure. stop
 * terminates the stored node and waits for the TERMINATED status. controlEvent turns console
 * control events into a wrapper stop when no native wrapper is in control.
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
import de.bellero.adept2.model.cluster.Status;

import java.util.logging.Logger;

import org.tanukisoftware.wrapper.WrapperListener;
import org.tanukisoftware.wrapper.WrapperManager;

@Deprecated
public class ClusterNodeService implements WrapperListener {

	/**
	 * start sets this field and stop reads it. It stays null when the Java check fails, and stop
	 * then skips termination.
	 */
	private ClusterNode node;

	private ClusterNodeService() {
	}

	public static void main(String[] args) {
		WrapperManager.start(new ClusterNodeService(), args);
	}

	@Override
	public Integer start(String[] args) {

		String cn = ConsoleTools.printProductInformation("Cluster Node", ClusterNodeService.class);
		// A null result means the Java check passed, and any other value is returned unchanged as
		// the start result.
		Integer ret = ConsoleTools.checkJava("Cluster Node");

		try {
			if (null == ret) {

				ConfigurationPropertyProvider serverCpp = new ClusterNodePropertyProvider(true);
				ConfigurationPropertyProvider clientCpp = new ClusterNodePropertyProvider(false);
				long start = System.nanoTime();

				Logger logger =
						ClusterTools.setupClusterLogger(System.getProperty("arflow.logging.clusterbootstrap.level"),
								ClusterNodeService.class, ClusterDbService.class);

				// Unlike the console entry point, no argument-derived configuration is passed
				// here.
				node = new ClusterNode(serverCpp, clientCpp, logger);

				ClientService cs = null;
				try {
					node.bootstrap();

					cs = node.getClientService(600000L);
					ConsoleTools.retrieveAndPrintLicenceInformation(cs, node.getRootConfiguration(600000L));
					ConsoleTools.printStartInformation(cn, "ClusterNode", start);
				}
				finally {
					// This also runs when bootstrap throws before cs is set: the node is
					// terminated and ret becomes -8. The outer catch may then replace that with
					// -2, -4 or -6.
					if (cs == null) {
						String msg =
								"Could not boostrap cluster node '%s/%s' in time. Please check the log and/or "
										+ "the configuration. Terminating.";
						msg = String.format(msg, node.getState().getClusterName(), node.getState().getName());
						System.out.println(msg);

						node.terminate();
						node.getState().awaitStatus(300000, Status.TERMINATED);
						ret = -8;
					}
				}
			}
		}
		catch (RuntimeException re) {
			// Start failures use even codes: -2 for runtime errors, -4 for an aborted service, -6
			// for interruption and -8 for a bootstrap timeout.
			ret = -2;
			re.printStackTrace();
		}
		catch (AbortServiceException ase) {
			ret = -4;
			ase.printStackTrace();
		}
		catch (InterruptedException ie) {
			ret = -6;
			ie.printStackTrace();
		}
		return ret;
	}

	@Override
	public int stop(int exitCode) {
		int ret = exitCode;
		if (node != null) {
			try {
				System.out.println("shutting down...");
				node.terminate();
				// The wrapper is given 300000 ms for stopping, which covers the 120000 ms wait
				// that follows.
				WrapperManager.signalStopping(300000);
				if (Status.TERMINATED != node.getState().awaitStatus(120000, Status.TERMINATED)) {
					System.out.println("The cluster node did not terminate in time. "
							+ "You may need to kill the JVM. Have a nice day anyway.");
				}
				else
					System.out.println("Have a nice day.");
			}
			catch (RuntimeException re) {
				// Stop failures use odd codes, -3, -5 and -7, to mirror the even codes used in
				// start.
				ret = Integer.valueOf(-3);
				re.printStackTrace();
			}
			catch (AbortServiceException ase) {
				ret = Integer.valueOf(-5);
				ase.printStackTrace();
			}
			catch (InterruptedException ie) {
				ret = Integer.valueOf(-7);
				ie.printStackTrace();
			}
		}
		return ret;
	}

	@Override
	public void controlEvent(int event) {
		// Only Ctrl-C, close and shutdown events lead to WrapperManager.stop(0).
		if (!WrapperManager.isControlledByNativeWrapper()) {
			if ((event == WrapperManager.WRAPPER_CTRL_C_EVENT) || (event == WrapperManager.WRAPPER_CTRL_CLOSE_EVENT) ||
					(event == WrapperManager.WRAPPER_CTRL_SHUTDOWN_EVENT)) {
				WrapperManager.stop(0);
			}
		}
	}
}
