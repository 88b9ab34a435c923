package de.bellero.adept2.core.registry.cluster;

import de.bellero.adept2.base.cluster.ClusterDbService;
import de.bellero.adept2.model.communication.ServiceConnectionException;
import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationPropertyProvider;
import de.bellero.adept2.base.licensing.InvalidLicenceException;
import de.bellero.adept2.base.licensing.LicenceManager;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.ClientService;
import de.bellero.adept2.core.cluster.ClusterService;
import de.bellero.adept2.core.registry.BelleRoPlatform;
import de.bellero.adept2.core.registry.AuthenticatedInjectedService;
import de.bellero.adept2.model.cluster.ClusterNodeInformation;
import de.bellero.adept2.model.cluster.SimpleClusterNodeInformation;
import de.bellero.adept2.model.cluster.Status;
import de.bellero.adept2.model.common.LicenceInformation;
import de.bellero.adept2.util.types.Pair;

import java.net.URI;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.configuration2.Configuration;

/**
 * A node in a cluster. It runs either as the server of the cluster or as a client connected to the cluster's server.
 */
@Deprecated
public class ClusterNode extends AuthenticatedInjectedService implements ClusterService, ClusterDbPoller, ClusterCommPoller {

    /**
     * Test switch to simulate disabled inter node communication.
     */
    private boolean                                   TEST_DISABLE_COMMUNICATION = false;

    /**
     * The cluster node currently running as the cluster's server as retrieved from the cluster database.<br>
     * Its main use: updating server communication data structures on a client cluster node.
     */
    protected ClusterNodeInformation                  dbServer;

    /**
     * Container for all inter node communication server data.
     */
    protected final ServerData                        commServer;

    /**
     * Container for all node state information like name and status.
     */
    protected final ClusterNodeState                  nodeState;

    /**
     * Control structure for the cluster and the communication heart beating.
     */
    protected final HeartBeatControl                  heartBeatControl;

    /**
     * The actor managing the platform run in the context of this cluster node. Access to the platform is
     * always set up via {@link #controlLock}.
     */
    protected final NodeControl                       nodeControl;

    /**
     * This lock must be acquired for every setting of/access to the platform, node information and inter node communication
     * server data.
     */
    protected final Lock                              controlLock;

    /**
     * The registry used by this cluster node.
     */
    protected Registry                                registry;


    /**
     * Initialise the cluster node with the given server and client configuration. The given logger is used for this node.
     */
    public ClusterNode(Configuration serverConf, Configuration clientConf, Logger logger) {
        this(serverConf, null, clientConf, null, logger);
    }

    /**
     * Initialise the cluster node with the given server and client configuration providers. The given logger is used for
     * this node.
     */
    public ClusterNode(ConfigurationPropertyProvider serverProvider, ConfigurationPropertyProvider clientProvider,
        Logger logger) {
        this(null, serverProvider, null, clientProvider, logger);
    }

    /**
     * Initialise the cluster node with the given server and client configurations and configuration providers. The given
     * logger is used for this node.
     */
    public ClusterNode(Configuration serverConf, ConfigurationPropertyProvider serverProvider, Configuration clientConf,
            ConfigurationPropertyProvider clientProvider, Logger logger) {
        // The names passed here include "LicenceManager", which checkLicence and pollServerDb
        // later look up by that exact name, so these places must change together.
        super(logger, new String[] { "JDBCDataSource", "LicenceManager" }, null, ClusterService.class);

        NodeStartData startData =
                new NodeStartData(serverConf, serverProvider, clientConf, clientProvider, this);
        commServer = new ServerData();
        // The single lock is created before every collaborator so heart beating, node control and
        // node state all guard with the same instance.
        controlLock = new ReentrantLock();
        heartBeatControl = new HeartBeatControl(controlLock, logger);
        nodeControl = new NodeControl(startData, this, commServer, heartBeatControl, controlLock, this, logger);
        // nodeState takes nodeControl as the thread it renames on each status change, so it can
        // only be built after nodeControl.
        nodeState = new ClusterNodeState(controlLock, nodeControl, logger);

        // nodeControl receives the state only now, closing the cycle between the two objects;
        // bootstrap() must not run before this.
        nodeControl.init(nodeState);
    }


    /**
     * Bootstraps this cluster node by starting the node control.
     * <p>
     * Note this method is <strong>asynchronous</strong> and will return after starting the node control. Call
     * {@link #getClientService(long)} to wait for the node to be running.
     */
    public void bootstrap() {
        // Starts the node control thread and returns at once; status changes happen in that
        // thread.
        nodeControl.start();
    }

    /**
     * Returns the client service of this cluster node once it runs as server or connected client.
     * 
     * @param timeout
     *            The time in milliseconds to wait for the node to run as server or connected client. To wait forever use a
     *            negative value.
     * @return The client service or {@code null} if the node did not reach the required status in time.
     * @throws AbortServiceException
     *             If the node has not been bootstrapped or a problem occurred during startup.
     */
    public ClientService getClientService(long timeout) throws AbortServiceException, InterruptedException {
        BelleRoPlatform pf = null;
        ClientService ret = null;

        long start = System.currentTimeMillis();

        Status stat = null;

        controlLock.lock();
        try {
            // Time spent waiting for the lock counts against the timeout: 5000 ms requested with
            // 1200 ms spent acquiring the lock leaves 3800 ms. If the lock took longer, 0 makes
            // awaitStatus only check the current status. Negative (wait forever) and zero pass
            // unchanged.
            if (0 < timeout) {
                timeout = Math.max(timeout - System.currentTimeMillis() + start, 0);
            }
            // awaitStatus takes the same reentrant lock again and releases it while waiting on its
            // condition, so the status can change meanwhile; it also throws a stored startup
            // error.
            stat = nodeState.awaitStatus(timeout, Status.RUNNING_SERVER, Status.CONNECTED_CLIENT);
            // The platform is read under the same lock as the status so both belong to the same
            // moment.
            pf = nodeControl.getPlatform();
        } finally {
            controlLock.unlock();
        }

        // A timeout yields null; a reached status without a platform is reported as a node that
        // was never bootstrapped.
        if (stat != null) {
            if (pf == null) {
                String msg = "This cluster node has not been bootstrapped. "
                        + "You have to bootstrap before accessing it!";
                throw new AbortServiceException(msg);
            }
            // The platform is queried after controlLock has been released.
            ret = pf.getClientService();
        }

        return ret;
    }

    /**
     * Returns the registry of this cluster node once it runs as server or connected client.
     * 
     * @param timeout
     *            The time in milliseconds to wait for the node to run as server or connected client. To wait forever use a
     *            negative value.
     * @return The registry or {@code null} if the node did not reach the required status in time.
     * @throws AbortServiceException
     *             If the node has not been bootstrapped or a problem occurred during startup.
     */
    public Registry getRegistry(long timeout) throws AbortServiceException, InterruptedException {
        BelleRoPlatform pf = null;
        Registry ret = null;

        long start = System.currentTimeMillis();

        Status stat = null;

        controlLock.lock();
        try {
            if (0 < timeout) {
                timeout = Math.max(timeout - System.currentTimeMillis() + start, 0);
            }
            // Same wait-and-check as getClientService; only the value taken from the platform
            // differs.
            stat = nodeState.awaitStatus(timeout, Status.RUNNING_SERVER, Status.CONNECTED_CLIENT);
            pf = nodeControl.getPlatform();
        } finally {
            controlLock.unlock();
        }

        if (stat != null) {
            if (pf == null) {
                String msg = "This cluster node has not been bootstrapped. "
                        + "You have to bootstrap before accessing it!";
                throw new AbortServiceException(msg);
            }
            ret = pf.getRegistry();
        }

        return ret;
    }

    /**
     * Returns the root configuration of this cluster node once it runs as server or connected client.
     * 
     * @param timeout
     *            The time in milliseconds to wait for the node to run as server or connected client. To wait forever use a
     *            negative value.
     * @return The root configuration or {@code null} if the node did not reach the required status in time.
     * @throws AbortServiceException
     *             If the node has not been bootstrapped or a problem occurred during startup.
     */
    public Configuration getRootConfiguration(long timeout) throws AbortServiceException, InterruptedException {
        BelleRoPlatform pf = null;
        Configuration ret = null;

        long start = System.currentTimeMillis();

        Status stat = null;

        controlLock.lock();
        try {
            if (0 < timeout) {
                timeout = Math.max(timeout - System.currentTimeMillis() + start, 0);
            }
            // Same wait-and-check as getClientService.
            stat = nodeState.awaitStatus(timeout, Status.RUNNING_SERVER, Status.CONNECTED_CLIENT);
            pf = nodeControl.getPlatform();
        } finally {
            controlLock.unlock();
        }

        if (stat != null) {
            if (pf == null) {
                String msg = "This cluster node has not been bootstrapped. "
                        + "You have to bootstrap before accessing it!";
                throw new AbortServiceException(msg);
            }
            ret = pf.getRootConfiguration();
        }

        return ret;
    }

    /**
     * Requests a restart of this cluster node and waits for it to reach the {@code RUNNING_SERVER}, the
     * {@code CONNECTED_CLIENT} or the {@code TERMINATED} status.
     * 
     * @param timeout
     *            The time in milliseconds to wait for one of those statuses. To wait until one of the statuses is reached
     *            use a negative value.
     * @return The status of the cluster node after the restart or {@code null} if the waiting timed out.
     * @throws InterruptedException
     * @throws AbortServiceException
     */
    public Status restart(long timeout) throws InterruptedException, AbortServiceException {
        controlLock.lock();
        try {
            // nodeState.restart waits on conditions of controlLock, which requires the caller to
            // hold this lock.
            return nodeState.restart(timeout);
        } finally {
            controlLock.unlock();
        }
    }

    /**
     * Terminates this node by signalling the node control to shut down.
     * <p>
     * Note this method is <strong>asynchronous</strong> and will return after sending the shutdown signal. To wait for the
     * {@link Status#TERMINATED TERMINATED} status, use {@link ClusterNodeState#awaitStatus(long, Status...)}.
     */
    public void terminate() {
        controlLock.lock();
        try {
            // Signalling the node control condition requires holding controlLock; this returns
            // without waiting for TERMINATED.
            nodeState.terminate();
        } finally {
            controlLock.unlock();
        }
    }

    /**
     * Returns the information of all nodes in the cluster as stored in the cluster database.
     * 
     * @return The information of all nodes in the cluster or {@code null} if the cluster database is not available.
     * @throws InternalServiceException
     *             If the node information could not be retrieved.
     */
    public Set<ClusterNodeInformation> getAllClusterNodes() {
        Set<ClusterNodeInformation> ret = null;

        // Without a cluster database the result is null rather than an exception; callers must
        // handle null.
        ClusterDbService clusterDb = nodeControl.getClusterDb();
        if (null != clusterDb) {
            try {
                ret = clusterDb.getAllClusterNodes();
            } catch (TimeoutException e) {
                // Both checked failures are wrapped into the unchecked InternalServiceException
                // with the same message.
                throw new InternalServiceException("Unable to retrieve node information", e);
            } catch (SQLException e) {
                throw new InternalServiceException("Unable to retrieve node information", e);
            }
        }

        return ret;
    }

    /**
     * Switches heart beating and inter node communication on or off for testing.
     */
    void changeHeartBeats(boolean disableClusterHeartbeat, boolean disableCommHeartbeat, boolean disableCommunication) {
        // Only getNodeInformation reads this flag; when set, it answers every caller with a
        // connection exception.
        TEST_DISABLE_COMMUNICATION = disableCommunication;
        heartBeatControl.changeHeartBeats(disableClusterHeartbeat, disableCommHeartbeat);
    }


    // * * * * * * * * * * * * * * * * * * * * * * * * * *
    // implementation of heartbeat interfaces


    /**
     * Called by cluster heart beating to poll the cluster database.
     * <p>
     * Implements {@link ClusterDbPoller}.
     * 
     * @return Whether this cluster node needs to be restarted.
     */
    @Override
    public boolean pollServerDb(long timeout, ClusterInteractionRequest request) throws InterruptedException,
            TimeoutException, SQLException {
        // false means no restart; it is also the result when there is no cluster DB or the lock is
        // not acquired within the timeout.
        boolean ret = false;

        /*
         * MT:
         * 
         * This method must acquire the same lock as restart() to make sure the database does not become unavailable
         * while it is accessed in this thread.
         */

        ClusterDbService clusterDb = nodeControl.getClusterDb();
        // Without the lock in time the poll is skipped entirely and reported as needing no
        // restart.
        if (null != clusterDb && controlLock.tryLock(timeout, TimeUnit.MILLISECONDS)) {
            try {
                if (nodeState.isServer()) {
                    // On a server, the database's isAlive answer is returned directly as the
                    // restart flag.
                    ret = clusterDb.isAlive(nodeState.getStatusDirectly());
                    // Every completed poll advances the last status update even without a status
                    // change; ClusterNodeState.restart counts such an advance as progress.
                    nodeState.setLastStatusUpdate();
                }
                /*
                 * only clients poll for the server
                 */
                else if (nodeState.getStatusDirectly() == Status.CONNECTED_CLIENT) {
                    String cluster = null;
                    String node = null;
                    // Cluster, node and run-since keep these defaults unless the request is a
                    // FORCE_SERVER_LOST one; other requests are ignored here.
                    long servRunSince = Integer.MIN_VALUE;
                    if (null != request
                            && ClusterInteractionRequest.Operation.FORCE_SERVER_LOST == request.getOperation()) {
                        cluster = request.getClusterName();
                        node = request.getNodeName();
                        servRunSince = request.getRunningSince();
                    }

                    // The lost connection count gathered by communication polls is handed to the
                    // database on each client poll.
                    Pair<ClusterNodeInformation, Boolean> pair =
                            clusterDb.getServerInformation(nodeState.getStatusDirectly(),
                                    commServer.persistLostConnCount(), cluster, node, servRunSince);
                    nodeState.setLastStatusUpdate();

                    // A null server keeps the last known dbServer, which pollServerComm still
                    // reads.
                    if (pair.getFirst() != null) {
                        dbServer = pair.getFirst();
                    }
                    /*
                     * no server information at all? go for communication poll
                     */
                    if (pair.getSecond() == null) {
                        heartBeatControl.triggerCommPoll();
                        ret = false;
                    }
                    /*
                     * server info changed? try to switch to the new server dynamically, restart if that fails
                     */
                    else if (!pair.getSecond().booleanValue() && pair.getFirst() != null) {
                        // Reached only when the flag is false and a server is known; a true flag,
                        // or false without a server, falls through to a restart.
                        URI[] globalRegUris = pair.getFirst().getGlobalRegUris();

                        // Without global registry URIs the change is ignored and no restart is
                        // requested.
                        if (globalRegUris != null) {
                            // dbServer was just replaced with the server from this poll, so this
                            // compares the new database view with the server currently used for
                            // communication.
                            if (commServer.restartRequired(dbServer)) {
                                try {
                                    // dense error handling to not leave the platform
                                    // in an inconsistent state because of the
                                    // potentially forced restart
                                    SessionToken session = createSession();
                                    // Only the first URI is used; an empty array throws an
                                    // ArrayIndexOutOfBoundsException, which the RuntimeException
                                    // handler turns into a restart.
                                    nodeControl.getPlatform().globalRegistryChanged(session, globalRegUris[0]);
                                    // The licence manager ping exercises the registry after the
                                    // switch; if it fails, the switch counts as failed and a
                                    // restart is forced.
                                    registry.getServiceOfType(session, "LicenceManager", LicenceManager.class).ping();

                                    // The communication server is only moved after both steps
                                    // succeeded, so on failure it stays on the old server until
                                    // the restart.
                                    commServer.setNewServer(pair.getFirst());
                                    ret = false;
                                } catch (AbortServiceException e) {
                                    logger.log(Level.SEVERE, "Could not dynamically update the Global Registry URIs to the "
                                            + "new server node. Forcing a restart of this cluster node.", e);

                                    ret = true;
                                } catch (RuntimeException e) {
                                    logger.log(Level.SEVERE, "Could not dynamically update the Global Registry URIs to the "
                                            + "new server node. Forcing a restart of this cluster node.", e);

                                    ret = true;
                                }
                            } else {
                                ret = false;
                            }
                        } else {
                            ret = false;
                        }
                    }
                    /*
                     * otherwise request a restart
                     */
                    else {
                        ret = true;
                    }
                }
            } finally {
                controlLock.unlock();
            }
        }

        return ret;
    }

    /**
     * Requests a restart of this cluster node unless it is already restarting.
     */
    @Override
    public void restartInternal() {
        // The volatile flag is read before locking so a node already restarting is not signalled
        // again; the request itself needs the lock for signalling.
        if (!nodeState.isRestarting()) {
            controlLock.lock();
            try {
                nodeState.restartInternal();
            } finally {
                controlLock.unlock();
            }
        }
    }

    /**
     * @see ClusterCommPoller
     */
    @Override
    public URI[] getServerCommService() {
        return commServer.getClusterService();
    }

    /**
     * @see ClusterCommPoller
     */
    @Override
    public void pollServerComm(long timeout, boolean serverDoubtful) throws InterruptedException {
        // If the lock is not free within the timeout this poll does nothing, not even counting a
        // lost connection.
        if (controlLock.tryLock(timeout, TimeUnit.MILLISECONDS)) {
            try {
                boolean notify = false;
                SessionToken session = createSession();

                SimpleClusterNodeInformation scni = null;
                URI[] serverConn = commServer.getClusterService();

                // With no known server URIs nothing is contacted and no database poll is
                // triggered.
                if (serverConn != null) {
                    try {
                        ClusterService clusterComm = registry.getService(session, serverConn, ClusterService.class);
                        if (serverDoubtful) {
                            // The server receives the database view of its own last update and
                            // run-since; dbServer must have been set by an earlier database poll.
                            scni =
                                    clusterComm.doubtfulStatus(session, nodeState.getName(), nodeState.getLastStatusUpdate(),
                                            dbServer.getLastOwnUpdate(), dbServer.getRunningSince());
                        } else {
                            scni = clusterComm.getNodeInformation(session);
                        }

                        // A change in the communicated server data, or a server reporting a status
                        // code at or above RESTARTING_SERVER, triggers a database poll below.
                        notify = commServer.setCommunicatedServerData(scni)
                                || scni.getStatus().getCode() >= Status.RESTARTING_SERVER.getCode();
                    } catch (ServiceNotKnownException snke) {
                        // Unknown service and connection failures are both counted as lost
                        // connections; the count reaches the database with the next client poll.
                        commServer.increaseLostConnCount();
                        notify = true;

                        if (logger.isLoggable(Level.INFO)) {
                            String msg =
                                    "Could not reach server with URIs '%s' from '%s'. Maybe the URIs are wrong. "
                                            + "If the server does not change them in the database, it is probably lost.";
                            msg = String.format(msg, Arrays.toString(serverConn), nodeState.getLogName());

                            logger.log(Level.INFO, msg, snke);
                        }
                    } catch (ServiceConnectionException sce) {
                        commServer.increaseLostConnCount();
                        notify = true;

                        if (logger.isLoggable(Level.INFO)) {
                            String msg =
                                    "Could not reach server with URIs '%s' from '%s' due to a connection problem. "
                                            + "If this is not temporary, a new server will be elected shortly.";
                            msg = String.format(msg, Arrays.toString(serverConn), nodeState.getLogName());

                            logger.log(Level.INFO, msg, sce);
                        }
                    }
                }

                if (notify) {
                    // call database service poll for faster election of a new server
                    if (scni != null && scni.getStatus().getCode() >= Status.RESTARTING_SERVER.getCode()) {
                        heartBeatControl.triggerPoll(new ClusterInteractionRequest(scni.getClusterName(), scni.getNodeName(),
                                scni.getRunningSince()));
                    } else {
                        heartBeatControl.triggerPoll(null);
                    }
                }
            } finally {
                controlLock.unlock();
            }
        }
    }


    // * * * * * * * * * * * * * * * * * * * * * * * * * *
    // convenience methods for management clients


    public ClusterNodeState getState() {
        return nodeState;
    }


    // * * * * * * * * * * * * * * * * * * * * * * * * * *
    // overwritten abstract service methods


    @Override
    public void initPlatform(Configuration conf, Registry reg) throws AbortServiceException {
        super.initPlatform(conf, reg);
        // registry is only set here, so initPlatform must run before init, which uses it in
        // checkLicence.
        registry = reg;
    }

    @Override
    public void init(URI[] localExportedUris, URI[] globalExportedUris) throws AbortServiceException {
        super.init(localExportedUris, globalExportedUris);

        // The licence is checked before the communication heart beat is spawned, so an unlicensed
        // node never starts one.
        checkLicence();

        ClusterDbService clusterDb = nodeControl.getClusterDb();
        if (null == clusterDb) {
            String msg = "Cluster DB not available. Cannot initialise ClusterService.";
            throw new AbortServiceException(msg);
        }

        // The communication heart beat is given the database's lock timeout.
        heartBeatControl.spawnCommHeartBeat(this, nodeState.getClusterNodeName(), nodeState.getLogName(),
                clusterDb.getLockTimeout());
    }

    private void checkLicence() throws AbortServiceException {
        SessionToken session = createSession();
        LicenceManager licMgr = this.registry.getServiceOfType(session, "LicenceManager", LicenceManager.class);
        LicenceInformation licInf = licMgr.getLicenceInformation(session);
        Map<String, Boolean> products = licInf.getProducts();

        // The product entry must exist and be true; a missing entry or false aborts with an
        // InvalidLicenceException as cause.
        if (!products.containsKey("Failover Cluster") || products.get("Failover Cluster").booleanValue() != true) {
            String msg = "Your licence does not include failover cluster. Please contact your vendor.";
            throw new AbortServiceException(new InvalidLicenceException(msg));
        }
    }

    @Override
    public void shutdown(boolean emergency) {
        // Failing to drop the URIs below is only logged, so the communication heart beat is
        // terminated in every case.
        super.shutdown(emergency);

        ClusterDbService clusterDb = nodeControl.getClusterDb();
        if (null != clusterDb) {
            try {
                clusterDb.dropInterNodeCommUris();
            } catch (SQLException sqle) {
                String msg =
                        "Could not drop the URIs of the inter node communication service. "
                                + "This will either be done when terminating or restarting the cluster node, or it "
                                + "will lead to another SQLException there.";
                logger.log(Level.INFO, msg, sqle);
            }
        } else {
            String msg =
                    "Could not drop the URIs of the inter node communication service due to the cluster DB "
                            + "service being unavailable. This will either be done when terminating or "
                            + "restarting the cluster node.";
            logger.info(msg);
        }
        heartBeatControl.terminateCommHeartBeat();
    }


    // * * * * * * * * * * * * * * * * * * * * * * * * * *
    // implementation of the ClusterService interface


    @Override
    public SimpleClusterNodeInformation getNodeInformation(SessionToken session) {
        // Balanced by sessionFinished in the finally block, also when the test switch throws.
        super.sessionActive(session);

        try {
            if (TEST_DISABLE_COMMUNICATION) {
                // The test switch raises the same exception a real connection problem would, so
                // callers take their lost-connection path.
                throw new ServiceConnectionException("Communication disabled for communication.");
            }

            String nodeAddress = null;

            ClusterDbService clusterDb = nodeControl.getClusterDb();
            if (null != clusterDb) {
                // Without a cluster DB the address is reported as null.
                nodeAddress = clusterDb.getNodeAddress();
            }

            return new SimpleClusterNodeInformation(nodeState.getClusterName(), nodeState.getName(), nodeAddress,
                    nodeState.getStatusDirectly(), nodeState.getLastStatusUpdate(), nodeState.getRunningSince());
        } finally {
            super.sessionFinished(session);
        }
    }

    @Override
    public SimpleClusterNodeInformation doubtfulStatus(SessionToken session, String requestingNode,
        long lastRequesterUpdate, long lastServerUpdate, long serverRunningSince) {
        super.sessionActive(session);

        try {
            // Nested call on the same session; it is marked active and finished again inside.
            SimpleClusterNodeInformation ret = getNodeInformation(session);

            // A matching run-since means the requester doubts this very run, so the database poll
            // is asked about it specifically.
            if (serverRunningSince == nodeState.getRunningSince()) {
                // the request aims at this node run => poll the database with a request for this node
                heartBeatControl.triggerPoll(new ClusterInteractionRequest(nodeState.getClusterName(), nodeState.getName(),
                        nodeState.getRunningSince()));
            } else {
                // the request aims at another node run => just poll the database
                heartBeatControl.triggerPoll(null);
            }

            return ret;
        } finally {
            super.sessionFinished(session);
        }
    }

}
