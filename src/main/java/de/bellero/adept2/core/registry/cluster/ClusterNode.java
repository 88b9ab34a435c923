package de.bellero.adept2.core.registry.cluster;

import de.bellero.adept2.base.cluster.ClusterDbService;
import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationPropertyProvider;
import de.bellero.adept2.base.licensing.InvalidLicenceException;
import de.bellero.adept2.base.licensing.LicenceManager;
import de.bellero.adept2.base.service.AbstractAuthenticatedService;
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
import de.bellero.adept2.model.common.LicenceConstants;
import de.bellero.adept2.model.common.LicenceInformation;
import de.bellero.adept2.model.communication.ServiceConnectionException;
import de.bellero.adept2.util.types.Pair;

import java.lang.reflect.UndeclaredThrowableException;
import java.net.URI;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.configuration2.Configuration;

/**
 * The <code>ClusterNode</code> is responsible for managing the failover
 * cluster. It is the heart of the failover cluster and provides its services
 * with the {@link #getClientService(long)}, {@link #getRegistry(long)} and
 * {@link #getRootConfiguration(long)} methods after making sure that this node
 * is <b>allowed</b> to provide these services. Furthermore it implements the
 * methods from the {@link ClusterService} interface, which it exports. The
 * <code>ClusterNode</code> begins working with a node being lost according to
 * the database (if it has been an active server before) and participating in
 * the election.
 *
 */
@Deprecated
public class ClusterNode extends AuthenticatedInjectedService
    implements ClusterService, ClusterDbPoller, ClusterCommPoller {

   /**
    * When true, getNodeInformation and doubtfulStatus throw ServiceConnectionException. Only
    * changeHeartBeats sets it.
    */
   private boolean                       TEST_DISABLE_COMMUNICATION = false;

   /**
    * Last server information read from the cluster DB. It is written only in pollServerDb while
    * holding controlLock, and replaced only when the database reports new information.
    */
   protected ClusterNodeInformation      dbServer;

   protected final ServerData            commServer;
   protected final ClusterNodeState      nodeState;
   protected final HeartBeatControl      heartBeatControl;
   protected final NodeControl           nodeControl;
   /**
    * One lock is shared by heartBeatControl, nodeControl and nodeState, so every status change and
    * poll is serialised through it.
    */
   protected final Lock                  controlLock;
   protected final ServiceStateTracker   serviceStateTracker;

   protected Registry                    registry;

   /**
    * Creates a new ClusterNode.
    *
    * @param serverConf configuration for the server
    * @param clientConf configuration for the client
    * @param servAvailPoolSize the number of services added in which we ensure
    *        that one of them is available
    * @param servAvailPollRate the rate in milliseconds for which the services
    *        added in will be checked
    * @param logger the logger in which anything should be logged
    */
   public ClusterNode(Configuration serverConf, Configuration clientConf, int servAvailPoolSize, long servAvailPollRate, Logger logger) {
      this(serverConf, null, clientConf, null, servAvailPoolSize, servAvailPollRate, logger);
   }

   /**
    * Creates a new ClusterNode.
    *
    * @param serverProvider configuration provider for the server
    * @param clientProvider configuration provider for the client
    * @param servAvailPoolSize the number of services added in which we ensure
    *        that one of them is available
    * @param servAvailPollRate the rate in milliseconds for which the services
    *        added in will be checked
    * @param logger the logger in which anything should be logged
    */
   public ClusterNode(ConfigurationPropertyProvider serverProvider, ConfigurationPropertyProvider clientProvider, int servAvailPoolSize, long servAvailPollRate, Logger logger) {
      this(null, serverProvider, null, clientProvider, servAvailPoolSize, servAvailPollRate, logger);
   }

   /**
    * Creates a new ClusterNode.
    *
    * @param serverConf configuration for the server
    * @param serverProvider configuration provider for the server
    * @param clientConf configuration for the client
    * @param clientProvider configuration provider for the client
    * @param servAvailPoolSize the number of services added in which we ensure
    *        that one of them is available
    * @param servAvailPollRate the rate in milliseconds for which the services
    *        added in will be checked
    * @param logger the logger in which anything should be logged
    */
   public ClusterNode(Configuration serverConf, ConfigurationPropertyProvider serverProvider, Configuration clientConf,
                      ConfigurationPropertyProvider clientProvider, int servAvailPoolSize, long servAvailPollRate, Logger logger) {
      // Declares the JDBCDataSource and LicenceManager dependencies. LicenceManager is looked up
      // in checkLicence and pinged when switching servers.
      super(logger, new String[] {
                                  "JDBCDataSource", "LicenceManager"
      }, null, ClusterService.class);

      // Construction order matters. nodeControl needs the shared lock and heartBeatControl, and
      // nodeState needs nodeControl. nodeControl.init then closes this cycle, and the tracker
      // needs the finished nodeState.
      NodeStartData startData = new NodeStartData(serverConf, serverProvider, clientConf, clientProvider, this);
      this.commServer = new ServerData();
      this.controlLock = new ReentrantLock();
      this.heartBeatControl = new HeartBeatControl(controlLock, logger);
      this.nodeControl = new NodeControl(startData, this, commServer, heartBeatControl, controlLock, this, logger);
      this.nodeState = new ClusterNodeState(controlLock, nodeControl, logger);
      nodeControl.init(nodeState);
      this.serviceStateTracker = new ServiceStateTracker(servAvailPoolSize, servAvailPollRate, nodeState);
   }

   /**
    * Simply bootstraps the failover cluster. Will not do anything if used more
    * than once. Once bootstrapped, it is not possible to stop the cluster
    * again.
    */
   public void bootstrap() {
      nodeControl.start();
   }

   /**
    * Returns the Service State Tracker of this ClusterNode.
    *
    * @return the Service State Tracker for this instance
    */
   public ServiceStateTracker getServiceStateTracker() {
      return serviceStateTracker;
   }

   /**
    * Tries to get the ClientService for this cluster node. Will only work if
    * the cluster node is running/connected as a client using the client
    * service. All other operations are stopped until this one returns or the
    * timeout has run out. If the cluster node stops or starts running as a
    * server within the timeout, the ClientService this causes and will be
    * returned by this method. The ClientService should be released as soon as
    * possible so no other thread can request the ClientService while it is
    * still in use, even if threads may request the ClientService themselves.
    *
    * @param timeout the timeout in milliseconds after which this method aborts.
    *        When 0 or negative, this method will wait until it can return a
    *        ClientService
    * @return a client service to interact with this running cluster node; or
    *         null, if one can not be returned within the timeout
    * @throws AbortServiceException if the inner platform has not
    *         been bootstrapped
    * @throws InterruptedException if this thread has been interrupted while
    *         waiting for the right to create the ClientService
    */
   public ClientService getClientService(long timeout) throws AbortServiceException, InterruptedException {
      BelleRoPlatform pf = null;
      ClientService ret = null;
      long start = System.currentTimeMillis();
      Status stat;

      controlLock.lock();
      try {
         // subtract the time spent waiting for the lock from the timeout
         if (0 < timeout) {
            // Worked example: with a 500 ms timeout and 200 ms spent waiting for the lock,
            // awaitStatus gets 300 ms. The result is clamped at 0.
            timeout = Math.max(timeout - System.currentTimeMillis() + start, 0);
         }

         // A null first element means neither RUNNING_SERVER nor CONNECTED_CLIENT was reached in
         // time. The method then returns null without looking at the platform.
         stat = nodeState.awaitStatus(timeout, Status.RUNNING_SERVER, Status.CONNECTED_CLIENT).getFirst();
         // The platform is read under the same lock as the status, so both describe the same
         // moment. The service itself is fetched after unlocking.
         pf = nodeControl.getPlatform();
      } finally {
         controlLock.unlock();
      }

      if (stat != null) {
         if (pf == null) {
            String msg = "This cluster node has not been bootstrapped. You have to bootstrap before accessing it!";
            throw new AbortServiceException(msg);
         }

         // get the client service while not holding the controlLock
         ret = pf.getClientService();
      }

      return ret;
   }

   /**
    * Tries to get the Registry for this cluster node. Will only work if this
    * cluster node is running at all. All other operations are stopped until
    * this one returns or the timeout has run out. If the cluster node stops or
    * starts running within the timeout, the Registry this causes and will be
    * returned by this method. If the platform is stopped while in this method,
    * it behaves like {@linkplain BelleRoPlatform#getRegistry()}.
    *
    * @param timeout the timeout in milliseconds after which this method aborts.
    *        When 0 or negative, this method will wait until it can return a
    *        Registry.
    * @return a registry for this running cluster node; or null, if it can not
    *         be returned within the timeout
    * @throws AbortServiceException if the inner platform has not
    *         been bootstrapped
    * @throws InterruptedException if this thread has been interrupted while
    *         waiting for the right to get the Registry
    */
   public Registry getRegistry(long timeout) throws AbortServiceException, InterruptedException {
      BelleRoPlatform pf = null;
      Registry ret = null;
      long start = System.currentTimeMillis();
      Status stat;

      controlLock.lock();
      try {
         // subtract the time spent waiting for the lock from the timeout
         if (0 < timeout) {
            timeout = Math.max(timeout - System.currentTimeMillis() + start, 0);
         }

         stat = nodeState.awaitStatus(timeout, Status.RUNNING_SERVER, Status.CONNECTED_CLIENT).getFirst();
         pf = nodeControl.getPlatform();
      } finally {
         controlLock.unlock();
      }

      if (stat != null) {
         if (pf == null) {
            String msg = "This cluster node has not been bootstrapped. You have to bootstrap before accessing it!";
            throw new AbortServiceException(msg);
         }

         // get the registry while not holding the controlLock
         ret = pf.getRegistry();
      }

      return ret;
   }

   /**
    * Tries to get the root Configuration for this cluster node. Will only work
    * if this cluster node is running at all. All other operations are stopped
    * until this one returns or the timeout has run out. If the cluster node
    * stops or starts running within the timeout, the configuration this causes
    * and will be returned by this method. If the platform is stopped while in
    * this method, it behaves like {@linkplain BelleRoPlatform#getRootConfiguration()}.
    *
    * @param timeout the timeout in milliseconds after which this method aborts.
    *        When 0 or negative, this method will wait until it has a root
    *        configuration.
    * @return a root Configuration for this running cluster node; or null, if
    *         one can not be returned within the timeout
    * @throws AbortServiceException if the inner platform has not
    *         been bootstrapped
    * @throws InterruptedException if this thread has been interrupted while
    *         waiting for the right to get the root Configuration
    */
   public Configuration getRootConfiguration(long timeout) throws AbortServiceException, InterruptedException {
      BelleRoPlatform pf = null;
      Configuration ret = null;
      long start = System.currentTimeMillis();
      Status stat;

      controlLock.lock();
      try {
         // subtract the time spent waiting for the lock from the timeout
         if (0 < timeout) {
            timeout = Math.max(timeout - System.currentTimeMillis() + start, 0);
         }

         stat = nodeState.awaitStatus(timeout, Status.RUNNING_SERVER, Status.CONNECTED_CLIENT).getFirst();
         pf = nodeControl.getPlatform();
      } finally {
         controlLock.unlock();
      }

      if (stat != null) {
         if (pf == null) {
            String msg = "This cluster node has not been bootstrapped. You have to bootstrap before accessing it!";
            throw new AbortServiceException(msg);
         }

         // get the root configuration while not holding the controlLock
         ret = pf.getRootConfiguration();
      }

      return ret;
   }

   /**
    * Restarts this cluster node. This method will return only when the cluster
    * node is restarted, it can thus run within the timeout given, but needs at
    * least the time up to its shutdown or the timeout (whichever is larger) to
    * stop running.
    *
    * @param timeout the timeout after which the shutdown will be aborted in
    *        milliseconds. If 0 or negative, there is no timeout. In the first
    *        case, this method only returns when the restart has succeeded.
    * @return the current status, hopefully {@link Status#RUNNING_SERVER}
    * @throws InterruptedException whenever the thread is interrupted
    * @throws AbortServiceException whenever the original cluster node could be
    *         shutdown, but not continue working usefully. This only happens
    *         during the platform startup, when it can not enter a
    *         running state within timeout milliseconds.
    */
   public Status restart(long timeout) throws InterruptedException, AbortServiceException {
      controlLock.lock();
      try {
         // The lock is held for the whole restart, so the getters and the polls wait until it
         // returns.
         return nodeState.restart(timeout);
      } finally {
         controlLock.unlock();
      }
   }

   /**
    * Terminates the cluster node. This method will only return when the cluster
    * node has reached the {@link Status#TERMINATED} state.
    */
   public void terminate() {
      controlLock.lock();
      try {
         nodeState.terminate();
      } finally {
         controlLock.unlock();
      }
   }

   /**
    * Retrieves information about all nodes managed by the cluster.
    *
    * @return information about the cluster nodes;<br>
    *         <code>null</code> if the cluster is not yet started internally
    */
   public Set<ClusterNodeInformation> getAllClusterNodes() {
      Set<ClusterNodeInformation> ret = null;

      // Returns null before the cluster DB exists. Checked database errors are wrapped in
      // InternalServiceException.
      ClusterDbService clusterDb = nodeControl.getClusterDb();
      if (null != clusterDb) {
         try {
            ret = clusterDb.getAllClusterNodes();
         } catch (TimeoutException e) {
            throw new InternalServiceException("Unable to retrieve node information", e);
         } catch (SQLException e) {
            throw new InternalServiceException("Unable to retrieve node information", e);
         }
      }
      return ret;
   }

   /**
    * <b>TESTING ONLY</b> Disables or enables the heart beats of this
    * cluster node. This can be used in tests to simulate one cluster node
    * dropping out.
    *
    * @param disableClusterHeartbeat if true disable cluster heart-beat
    * @param disableCommHeartbeat if true disable communication heart-beat
    * @param disableCommunication if true disable all interactions from outside
    *        of the node
    */
   void changeHeartBeats(boolean disableClusterHeartbeat, boolean disableCommHeartbeat, boolean disableCommunication) {
      this.TEST_DISABLE_COMMUNICATION = disableCommunication;
      heartBeatControl.changeHeartBeats(disableClusterHeartbeat, disableCommHeartbeat);
   }

   /*
    * ClusterDbPoller methods
    */

   /**
    * <b>WARNING:</b> this callback may only be executed within one cluster node
    * thread!
    *
    * Executes a cluster heart beat, which means reporting to the DB that the
    * server is alive or updating data on the DB server, if this is operating as
    * a client. The client will perform its own checks or update.
    *
    * @param timeout the timeout with which resources need to be accessed
    * @param request an interaction request for the heart beat; may be null
    * @return true if the server has crashed or is showing some sign of it
    * @throws InterruptedException if the thread is being interrupted while
    *         waiting for access to the server data
    * @throws TimeoutException if the timeout runs out
    * @throws SQLException if the SQL fails
    */
   @Override
   public boolean pollServerDb(long timeout, ClusterInteractionRequest request)
                                                                               throws InterruptedException, TimeoutException,
                                                                               SQLException {
      boolean ret = false;

      ClusterDbService clusterDb = nodeControl.getClusterDb();
      if (null != clusterDb) {
         // If the lock cannot be taken within the timeout, or no cluster DB exists, the poll does
         // nothing and returns false. A busy lock is never reported as a crashed server.
         if (controlLock.tryLock(timeout, TimeUnit.MILLISECONDS)) {
            try {
               if (nodeState.isServer()) {
                  // the cluster node is currently the server, it should now
                  // check if all token are still set and maybe update them
                  // etc.
                  ret = clusterDb.isAlive(nodeState.getStatusDirectly());
                  // The last status update is stamped only after the database call returns. An
                  // SQLException or TimeoutException leaves the previous timestamp in place.
                  nodeState.setLastStatusUpdate();
               } else if (nodeState.getStatusDirectly() == Status.CONNECTED_CLIENT) {
                  String cluster = null;
                  String node = null;
                  // Without a FORCE_SERVER_LOST request, the cluster and node stay null and the
                  // running-since value is the Integer.MIN_VALUE sentinel. The database query then
                  // names no particular server.
                  long servRunSince = Integer.MIN_VALUE;
                  if (null != request && ClusterInteractionRequest.Operation.FORCE_SERVER_LOST == request.getOperation()) {
                     cluster = request.getClusterName();
                     node = request.getNodeName();
                     servRunSince = request.getRunningSince();
                  }
                  // The pair is read as follows. The first element holds new server information,
                  // or null if nothing new was reported. A null second element means the server is
                  // down. False with new information means the server is up and has changed. Every
                  // other combination, including true or false without new information, falls
                  // through to the final branch and is reported as a crash. The lost connection
                  // count built up by pollServerComm is persisted here.
                  Pair<ClusterNodeInformation, Boolean> pair = clusterDb.getServerInformation(nodeState.getStatusDirectly(), commServer.persistLostConnCount(), cluster, node, servRunSince);
                  nodeState.setLastStatusUpdate();
                  if (pair.getFirst() != null) {
                     // new server information
                     dbServer = pair.getFirst();
                  }

                  // A server reported down wakes the communication heart beat at once instead of
                  // waiting for its next cycle.
                  if (pair.getSecond() == null) {
                     // server is DOWN, need to wake up the communication
                     heartBeatControl.triggerCommPoll();
                     ret = false;
                  } else if (!pair.getSecond() && pair.getFirst() != null) {
                     // server is UP and changed, try to switch over the
                     // registry
                     URI[] globalRegUris = pair.getFirst().getGlobalRegUris();
                     // Null registry URIs mean there is no server or nothing to switch to, so no
                     // restart is reported.
                     if (globalRegUris == null) {
                        // either we have no server or nothing changed
                        ret = false;
                     } else if (commServer.restartRequired(dbServer)) {
                        try {
                           // create a local SessionToken, then inject the new
                           // registry URIs, then check if server is available.
                           SessionToken session = createSession();
                           // Only the first global registry URI is used. An empty array throws
                           // ArrayIndexOutOfBoundsException, which the RuntimeException handler
                           // catches, so it forces a restart just like a failed switch.
                           nodeControl.getPlatform().globalRegistryChanged(session, globalRegUris[0]);

                           // now check if server is available
                           registry.getServiceOfType(session, "LicenceManager", LicenceManager.class).ping();
                           // The new server is recorded only after the registry switch and the
                           // LicenceManager ping both succeed. If either fails, the old server
                           // data stays and true is returned so the node restarts.
                           commServer.setNewServer(pair.getFirst());
                           ret = false;
                        } catch (AbortServiceException e) {
                           logger.log(Level.SEVERE, "Could not dynamically update the Global Registry URIs to the new "
                                       + "server node. Forcing a restart of this cluster node.", e);
                           ret = true;
                        } catch (RuntimeException e) {
                           logger.log(Level.SEVERE, "Could not dynamically update the Global Registry URIs to the new "
                                       + "server node. Forcing a restart of this cluster node.", e);
                           ret = true;
                        }
                     } else {
                        // false, but allow the servers to switch over
                        ret = false;
                     }
                  } else {
                     // current server is supposed to be DOWN according to
                     // itself
                     ret = true;
                  }
               }
            } finally {
               controlLock.unlock();
            }
         }
      }

      return ret;
   }

   /**
    * <b>WARNING:</b> this callback may only be executed within one cluster node
    * thread!
    *
    * Causes this cluster node to shutdown. This method is not supposed to be
    * called from within this class or its HeartBeat.
    */
   @Override
   public void restartInternal() {
      try {
         controlLock.lockInterruptibly();
         try {
            // Skipped if a restart is already under way, so repeated callbacks do not start a
            // second restart.
            if (!nodeState.isRestarting()) {
               nodeState.restartInternal();
            }
         } finally {
            controlLock.unlock();
         }
      } catch (InterruptedException ie) {
         // Restores the interrupt flag, since this callback cannot throw InterruptedException.
         Thread.currentThread().interrupt();
      }
   }

   /*
    * ClusterCommPoller methods
    */

   /**
    * <b>WARNING:</b> this callback may only be executed within one cluster node
    * thread!
    *
    * Returns the server communication service for the client heart beat.
    *
    * @return the communication service to be contacted by the client; can but
    *         should not be <code>null</code>
    */
   @Override
   public URI[] getServerCommService() {
      return commServer.getClusterService();
   }

   /**
    * <b>WARNING:</b> this callback may only be executed within one cluster node
    * thread!
    *
    * Executes a cluster heart beat server check, which means checking with the
    * server over an inter-node communication service, whether another check
    * with the shared database resource (cluster db) is needed.
    * <p>
    * This method will only act, if we really are a client for a server
    * <b>according to the server</b>, meaning we need to up to date status from
    * the server. {@link ClusterNodeState#getStatusDirectly()} can be believed for that
    * in this case (locally, not cluster-wide).
    *
    * @param timeout the timeout in milliseconds for acquiring the control lock
    * @param serverDoubtful indicates that the client currently doubts that the
    *        server is available
    * @throws InterruptedException if the thread is interrupted while waiting
    *         for the control lock
    */
   @Override
   public void pollServerComm(long timeout, boolean serverDoubtful)
                                                                   throws InterruptedException {
      // If the lock is not free within the timeout, this poll is skipped entirely.
      if (controlLock.tryLock(timeout, TimeUnit.MILLISECONDS)) {
         try {
            if (Status.CONNECTED_CLIENT == nodeState.getStatusDirectly()) {
               boolean notify = false;
               SessionToken session = createSession();
               SimpleClusterNodeInformation scni = null;

               // If no server communication URIs are known yet, notify stays false and no database
               // poll is triggered.
               URI[] serverConn = commServer.getClusterService();

               if (serverConn != null) {
                  try {
                     ClusterService clusterComm = registry.getService(session, serverConn, ClusterService.class);
                     if (serverDoubtful) {
                        scni = clusterComm.doubtfulStatus(session, nodeState.getName(), nodeState.getLastStatusUpdate(),
                                                          dbServer.getLastOwnUpdate(), dbServer.getRunningSince());
                     } else {
                        scni = clusterComm.getNodeInformation(session);
                     }

                     // Keep setCommunicatedServerData as the left operand of the ||. It then
                     // always runs and records the server's reported data. If the operands were
                     // swapped, a server in a restarting or later state would short-circuit and
                     // its data would never be stored. The status check relies on status codes
                     // being ordered, with every code at or above RESTARTING_SERVER counted as a
                     // server going away.
                     notify = commServer.setCommunicatedServerData(scni)
                             || scni.getStatus()
                                    .getCode() >= Status.RESTARTING_SERVER.getCode();
                  } catch (ServiceNotKnownException snke) {
                     // An unreachable server raises the lost connection count. pollServerDb later
                     // writes this count to the database and triggers a poll from here.
                     commServer.increaseLostConnCount();
                     notify = true;
                     if (logger.isLoggable(Level.INFO)) {
                        String msg = "Could not reach server with URIs '%s' from '%s'. Maybe the URIs "
                                    + "are wrong. If the server does not change them in the database, "
                                    + "it is probably lost.";
                        msg = String.format(msg, Arrays.toString(serverConn), nodeState.getLogName());
                        logger.log(Level.INFO, msg, snke);
                     }
                  } catch (ServiceConnectionException sce) {
                     commServer.increaseLostConnCount();
                     notify = true;
                     if (logger.isLoggable(Level.INFO)) {
                        String msg = "Could not reach server with URIs '%s' from '%s' due to a connection problem."
                                    + " If this is not temporary, a new server will be elected shortly.";
                        msg = String.format(msg, Arrays.toString(serverConn), nodeState.getLogName());
                        logger.log(Level.INFO, msg, sce);
                     }
                  }
               }

               if (notify) {
                  // If the server reports a restarting or later state, its cluster name, node name
                  // and running-since value go with the poll request. The database check can then
                  // target exactly that server instance.
                  if (scni != null && scni.getStatus().getCode() >= Status.RESTARTING_SERVER.getCode()) {
                     heartBeatControl
                             .triggerPoll(new ClusterInteractionRequest(scni.getClusterName(), scni.getNodeName(), scni
                                     .getRunningSince()));
                  } else {
                     // trigger immediate DB poll, to ensure, that new
                     // data is retrieved
                     heartBeatControl.triggerPoll(null);
                  }
               }
            }

         } finally {
            controlLock.unlock();
         }
      }
   }

   /*
    * Service specific methods
    */

   /**
    * Returns the state of this cluster node.
    *
    * @return <code>nodeState</code>
    */
   public ClusterNodeState getState() {
      return nodeState;
   }

   /*
    * Service methods
    */

   @Override
   public void initPlatform(Configuration conf, Registry reg) throws AbortServiceException {
      super.initPlatform(conf, reg);

      this.registry = reg;
   }

   @Override
   public void init(URI[] localExportedUris, URI[] globalExportedUris) throws AbortServiceException {
      super.init(localExportedUris, globalExportedUris);

      // This relies on registry having been set in initPlatform, which must run before init.
      checkLicence();

      ClusterDbService clusterDb = nodeControl.getClusterDb();
      if (null == clusterDb) {
         String msg = "Cluster DB not available. Cannot initialise ClusterService.";
         throw new AbortServiceException(msg);
      }

      // registration in cluster DB happens only after initialisation of this
      // service

      heartBeatControl.spawnCommHeartBeat(this, nodeState.getClusterNodeName(), nodeState.getLogName(), clusterDb
              .getLockTimeout());
   }

   @Override
   public void start() throws AbortServiceException {
      super.start();

      // The tracker starts only here, after init has checked the licence and the cluster DB. It
      // uses the registry stored in initPlatform.
      serviceStateTracker.start((AbstractAuthenticatedService) adept2Service, registry);
   }

   private void checkLicence() throws AbortServiceException {
      SessionToken session = createSession();
      LicenceManager licMgr = registry.getServiceOfType(session, "LicenceManager", LicenceManager.class);

      LicenceInformation licInf;
      try {
         // try the method without session first, fall back to the one with session
         licInf = licMgr.getLicenceInformation();
      } catch (UndeclaredThrowableException ute) {
         String msg = "Your licence manager uses the old licence model. Please update the server and the licence.";
         if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, msg);
         }

         licInf = licMgr.getLicenceInformation(session);
      }

      // Without the FailoverCluster licence, init aborts before the cluster DB is checked or any
      // heart beat is started.
      if (!LicenceConstants.isLicensed("FailoverCluster", licInf)) {
         String msg = "Your licence does not include failover cluster. Please contact Example Vendor.";
         throw new AbortServiceException(new InvalidLicenceException(msg));
      }
   }

   @Override
   public void shutdown(boolean emergency) {
      // Order of shutdown: the service itself, then the tracker, then the URI cleanup, and the
      // communication heart beat last. A failed URI drop is only logged and does not stop the rest
      // of the shutdown.
      super.shutdown(emergency);

      serviceStateTracker.shutdown();

      // remove the URIs from the database
      ClusterDbService clusterDb = nodeControl.getClusterDb();
      if (null != clusterDb) {
         try {
            clusterDb.dropInterNodeCommUris();
         } catch (SQLException sqle) {
            String msg = "Could not drop the URIs of the inter node communication service. This will "
                        + "either be done when terminating or restarting the cluster node, or it will "
                        + "lead to another SQLException there.";
            logger.log(Level.INFO, msg, sqle);
         }
      } else {
         String msg = "Could not drop the URIs of the inter node communication service due "
                     + "to the cluster DB service being unavailable. This will either be done when "
                     + "terminating or restarting the cluster node.";
         logger.info(msg);
      }

      // terminate the heart beats
      heartBeatControl.terminateCommHeartBeat();
   }

   /*
    * ClusterService methods
    */

   @Override
   public SimpleClusterNodeInformation getNodeInformation(SessionToken session) {
      // Every sessionActive is paired with sessionFinished in finally, including when the test
      // flag throws.
      super.sessionActive(session);

      try {

         // When this test flag is set, remote callers get a ServiceConnectionException. In
         // pollServerComm this counts as a lost connection, which simulates this node dropping
         // out.
         if (TEST_DISABLE_COMMUNICATION) {
            throw new ServiceConnectionException("Communication disabled for communication.");
         }

         String nodeAddress = null;

         ClusterDbService clusterDb = nodeControl.getClusterDb();
         if (null != clusterDb) {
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

         // Goes through getNodeInformation, so the test flag also makes doubtful status requests
         // fail before any poll is triggered.
         SimpleClusterNodeInformation ret = getNodeInformation(session);
         // A matching running-since value means the requester is asking about this very node
         // instance. The poll then names this node, while a mismatch only requests fresh data.
         if (serverRunningSince == nodeState.getRunningSince()) {
            // trigger immediate DB poll with server in question, to
            // ensure server is checked as soon as possible
            heartBeatControl.triggerPoll(new ClusterInteractionRequest(nodeState.getClusterName(), nodeState.getName(),
                nodeState.getRunningSince()));
         } else {
            // trigger immediate DB poll, to ensure, that new data is
            // retrieved
            heartBeatControl.triggerPoll(null);
         }
         return ret;
      } finally {
         super.sessionFinished(session);
      }
   }
}
