/*
 * Runs a thread that drives one cluster node through its life. It bootstraps the node as server or
 * client against a shared cluster database, waits while the node runs, restarts it on request or
 * failure with exponential backoff, and tears it down on shutdown. The thread holds the shared
 * control lock for its whole run, and init must supply the node state before start because run
 * reads it at once. Each bootstrap attempt builds a ClusterPlatform from the server settings and
 * lets the database decide whether this node becomes the server. A client then rebuilds its
 * platform from the client settings plus the server's registry URI. Platform, database service,
 * heartbeat and published server are torn down in nested finally blocks, so later steps still run
 * when earlier ones fail.
 */
package de.bellero.adept2.core.registry.cluster;

import de.bellero.adept2.base.cluster.ClusterDbService;
import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.ConfigurationPropertyProvider;
import de.bellero.adept2.base.globalregistry.GlobalRegistry;
import de.bellero.adept2.base.licensing.InvalidLicenceException;
import de.bellero.adept2.core.cluster.ClusterService;
import de.bellero.adept2.model.cluster.ClusterNodeInformation;
import de.bellero.adept2.model.cluster.Status;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.types.Pair;

import java.sql.SQLException;
import java.util.Collection;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Lock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.configuration2.Configuration;

@Deprecated
class NodeControl extends Thread
{
	private static final String				VM_ERROR_OUTPUT							= "VirtualMachineError in Cluster Node Control";

	/**
	 * Number of bootstrap attempts before a node that has never started gives up. It also sets the
	 * log throttle, since warnings are logged on the first attempt and on every 15th.
	 */
	protected static final int				MAX_BOOTSTRAP_RETRIES					= 15;

	/**
	 * Upper bound in milliseconds (2.5 minutes) for the exponential backoff between attempts.
	 */
	protected static final long				MAX_WAIT_TIME							= 150000L;

	/**
	 * When true, the backoff in run is a fixed TEST_MAX_WAIT_TIME, and in bootstrapInternal it is
	 * capped by TEST_MAX_WAIT_TIME instead of MAX_WAIT_TIME.
	 */
	boolean									TEST_WAIT_TIME							= false;
	static final long						TEST_MAX_WAIT_TIME						= 30000L;

	protected final Logger					logger;

	protected final NodeStartData			startData;

	protected final ServerData				commServer;

	protected ClusterNodeState				nodeState;

	protected ClusterPlatform				platform;

	/**
	 * Volatile because each bootstrap replaces the instance, and getClusterDb may be read from
	 * another thread.
	 */
	protected volatile ClusterDbService		clusterDb;

	protected final HeartBeatControl		heartBeatControl;

	protected final ClusterService			clusterService;

	protected final ClusterDbPoller			dbPoller;
	
	/**
	 * Held by run for the whole life of the thread, and handed to waitForServer while a client
	 * waits.
	 */
	protected final Lock controlLock;


	NodeControl(NodeStartData startData, ClusterService clusterService, ServerData commServer, HeartBeatControl heartBeatControl, Lock controlLock, ClusterDbPoller dbPoller,
			Logger logger)
	{
		this.logger = logger;
		this.startData = startData;
		this.commServer = commServer;
		this.heartBeatControl = heartBeatControl;
		this.controlLock = controlLock;
		this.clusterService = clusterService;
		this.dbPoller = dbPoller;
	}


	/**
	 * Must be called before start, because run dereferences the node state on its first step.
	 */
	void init(ClusterNodeState nodeState)
	{
		this.nodeState = nodeState;
	}


	ClusterDbService getClusterDb()
	{
		return this.clusterDb;
	}


	ClusterPlatform getPlatform()
	{
		return this.platform;
	}


	@Override
	public void run()
	{
		// Taken before any try block, so the outermost finally only unlocks a lock that was
		// actually acquired.
		this.controlLock.lock();
		try
		{
			try
			{
				try
				{
					// retries is never reset in this loop. Once a healthy pass resets waitTime to
					// 0, the next failure sleeps 0 and then jumps straight to the 150000 ms cap if
					// enough passes have gone by.
					boolean bootstrappedOnce = false;
					long waitTime = 0;
					int retries = 0;

					while (!this.nodeState.isShutdown() && !Thread.currentThread().isInterrupted())
					{
						retries++;

						Status status = this.nodeState.getStatusDirectly();

						// A null, terminated or restarting status means no platform is up, so a
						// bootstrap is needed. Only the first bootstrap passes false, which lets
						// bootstrapInternal give up after MAX_BOOTSTRAP_RETRIES.
						if (status == null || status == Status.TERMINATED || status == Status.RESTARTING_SERVER || status == Status.RESTARTING_CLIENT)
						{
							this.nodeState.setRestarting(true);

							this.bootstrapInternal(bootstrappedOnce);
							bootstrappedOnce = true;

							this.nodeState.setRestarting(false);
						}

						try
						{
							status = this.nodeState.getStatusDirectly();

							// Server and client each have exactly one healthy status. Any other
							// status after bootstrapping requests a restart, which
							// terminateForRestart carries out further down.
							if (this.nodeState.isServer() && status != Status.RUNNING_SERVER
									|| !this.nodeState.isServer() && status != Status.CONNECTED_CLIENT)
							{
								// Restart the same name cluster node.
								String msg = "After bootstrapping %s has status %s but it should have status %s. Trying to restart.";
								msg = String.format(msg, this.nodeState.getLogName(), status == null ? "'null'" : status.name(), this.nodeState.isServer() ? Status.RUNNING_SERVER.name() : Status.CONNECTED_CLIENT.name());
								this.logger.log(Level.INFO, msg);

								this.nodeState.setRestarting(true);
								this.nodeState.setRestartRequested(true);
								// Sleeps the backoff chosen on the previous failed pass, so the
								// first failure sleeps 0.
								Thread.sleep(waitTime);

								if (waitTime < MAX_WAIT_TIME)
								{
									// Exponential backoff.
									if (!this.TEST_WAIT_TIME)
									{
										// Example: retries 3 gives 2^2 * 1000 = 4000 ms, and
										// retries 9 gives 256000, capped to 150000. Once waitTime
										// reaches the cap it is no longer recomputed.
										waitTime = (long) Math.min(Math.pow(2, retries - 1) * 1000d, MAX_WAIT_TIME);
										waitTime = Math.min(waitTime, MAX_WAIT_TIME);
									}
									else
										waitTime = TEST_MAX_WAIT_TIME;
								}
							}
							else
							{
								waitTime = 0;
							}

							// Only a healthy node with no pending restart request blocks here,
							// until the node state signals this thread.
							if (!this.nodeState.isShutdown() && !this.nodeState.isRestartRequested()
									&& (status == Status.RUNNING_SERVER || status == Status.CONNECTED_CLIENT))
							{
								try
								{
									this.nodeState.awaitNodeControlSignal();
								}
								catch (InterruptedException e)
								{
									// Restores the flag so the loop condition and the outer
									// finally block see the interruption.
									Thread.currentThread().interrupt();
								}
							}

							if (this.nodeState.isRestartRequested() && !this.nodeState.isShutdown() && !Thread.currentThread().isInterrupted())
							{
								try
								{
									this.nodeState.setRestarting(true);
									// terminateForRestart leaves the status at RESTARTING_SERVER
									// or RESTARTING_CLIENT, so the next pass bootstraps again.
									// Because that status is set in a finally block, the restart
									// still happens when the database update throws; its timeout
									// and SQL failures are only logged here.
									this.terminateForRestart();
								}
								catch (TimeoutException te)
								{
									String msg = "A timeout exception occurred when trying to restart %s. Retrying.";
									msg = String.format(msg, this.nodeState.getLogName());
									this.logger.log(Level.INFO, msg, te);
								}
								catch (SQLException sqle)
								{
									String msg = "An SQL exception occurred when trying to restart %s. Retrying for %,d times.";
									msg = String.format(msg, this.nodeState.getLogName(), Integer.valueOf(MAX_BOOTSTRAP_RETRIES));
									this.logger.log(Level.INFO, msg, sqle);
								}
							}
						}
						catch (RuntimeException re)
						{
							// These per-pass catches keep the loop alive. Any other exception or
							// error leaves the loop through the outer catches and the teardown.
							String msg = "Caught runtime exception in the cluster node control of %s. Ignoring it.";
							msg = String.format(msg, this.nodeState.getLogName());
							this.logger.log(Level.WARNING, msg, re);
						}
						catch (VirtualMachineError vme)
						{
							LoggerTools.logVirtualMachineErrorSafely(vme, VM_ERROR_OUTPUT);
						}
					}
				}
				catch (AbortServiceException ase)
				{
					// bootstrapInternal gave up; the exception is recorded as the node's status
					// before the finally block tears the node down.
					this.nodeState.setStatusInternal(ase, null);
					String msg = "Cannot start the %s finally. Please check the configuration, the database and the setup. Terminating cluster node control.";
					msg = String.format(msg, this.nodeState.getLogName());
					this.logger.log(Level.SEVERE, msg, ase);
				}
				catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
				}
				catch (InvalidLicenceException ile)
				{
					String msg = "Your licence does not include failover cluster for starting '%s' as cluster node. Please contact BelleRo.";
					msg = String.format(msg, this.nodeState.getLogName());

					// Wrapped so the licence failure is recorded in the status the same way as
					// other fatal start failures.
					AbortServiceException ase = new AbortServiceException(msg, ile);
					this.nodeState.setStatusInternal(ase, null);

					this.logger.log(Level.SEVERE, msg, ile);
				}
				catch (ThreadDeath td)
				{
					this.nodeState.setStatusInternal(null, td);
					String msg = "The cluster node control died. The %s is in an inconsistent state now.";
					msg = String.format(msg, this.nodeState.getLogName());
					this.logger.log(Level.SEVERE, msg, td);
				}
				finally
				{
					try
					{
						// Thread.interrupted clears the flag as well as testing it, so the
						// teardown below runs with the flag cleared.
						if (Thread.interrupted())
						{
							String msg = "Cluster control thread of %s has been interrupted. Shutting down.";
							msg = String.format(msg, this.nodeState.getLogName());
							this.nodeState.setStatusInternal(new AbortServiceException(msg), null);
							this.logger.severe(msg);
						}

						// terminateInternal does nothing when the status is already TERMINATED or
						// null.
						this.terminateInternal();
					}
					catch (Throwable t)
					{
						String msg = "Terminating the %s failed. It is in an inconsistent state now.";
						msg = String.format(msg, this.nodeState.getLogName());
						this.logger.log(Level.SEVERE, msg, t);
					}

					// Runs even if terminateInternal threw before it stopped the heartbeat.
					this.heartBeatControl.terminateHeartBeat();
				}
			}
			finally
			{
				// Sets the final status even when an Error escapes the catches above.
				this.nodeState.setStatusInternal(Status.TERMINATED);
			}
		}
		finally
		{
			this.controlLock.unlock();
		}

	}


	/**
	 * Repeats bootstrap attempts with backoff until the node runs, retrying is refused, or the
	 * limit is reached. It returns normally on success or when retrying stops within the limits.
	 * It throws AbortServiceException when it gives up, and InvalidLicenceException as soon as a
	 * licence failure appears.
	 */
	private void bootstrapInternal(boolean bootstrappedOnce) throws AbortServiceException, InterruptedException, InvalidLicenceException
	{
		int retries = 0;
		long waitTime = 0;
		Exception last = null;
		boolean configurationProblem = false;

		while (true)
		{
			retries++;

			// Reset on every attempt. server is the node a waiting client found, and
			// foreignCluster is set when that server belongs to another cluster.
			ClusterNodeInformation server = null;
			Pair<String, String> foreignCluster = null;
			boolean bootClient = false;
			long waitedForServer = 0;

			try
			{
				// A fresh platform is built from the server settings on every attempt.
				this.platform = this.createPlatform(this.startData.serverConf, this.startData.serverProvider);
				this.nodeState.setClusterName(this.platform);

				Configuration conf = this.platform.getRootConfiguration();

				Collection<String> foreignClusters = ConfigurationTools.getList(conf, "This.ForeignClusters");
				Long foreignClustersLastUpdateSeconds = conf.getLong("This.ForeignClustersLastUpdateSeconds", null);

				String clustName = conf.getString("This.ClusterName");

				// Paranoia check.
				if (foreignClusters.contains(clustName))
				{
					if (this.logger.isLoggable(Level.WARNING))
					{
						String msg = "The list of foreign clusters contains the current cluster '%s': %s. This will not be treated as foreign cluster but please adapt the configuration appropriately.";
						msg = String.format(msg, clustName, foreignClusters);
						this.logger.warning(msg);
					}

					// Removing the own name here keeps it out of the foreign list passed to
					// ClusterDbService.
					foreignClusters.remove(clustName);
				}

				// XOR is true when exactly one of list and timestamp is given, for example two
				// foreign clusters with no timestamp. Both empty or both set pass the check.
				if (foreignClusters.isEmpty() ^ foreignClustersLastUpdateSeconds == null)
				{
					this.nodeState.setClusterName(null);
					this.commServer.resetServer();
					this.platform.terminate();
					// The flag makes the code after the catch blocks skip the backoff and throw
					// the configuration message instead of retrying.
					configurationProblem = true;

					String msg = "If foreignClusters (%s) or foreignClustersLastUpdateSeconds (%s) is set, also the other must be set.";
					msg = String.format(msg, foreignClusters, foreignClustersLastUpdateSeconds);

					throw new ConfigurationException(msg);
				}

				// Only this server-settings path passes the foreign clusters and their update
				// interval; bootstrapClient builds the service without them.
				this.clusterDb = new ClusterDbService(this.platform.startBootstrap(), this.platform.getClusterName(), this.nodeState.getName(),
						foreignClustersLastUpdateSeconds, foreignClusters);

				try
				{
					// startingNode decides through the database whether this node becomes the
					// server.
					this.nodeState.setServer(this.clusterDb.startingNode());
					// The heartbeat timeout is the database lock timeout plus 10%, so 10000 ms
					// becomes 11000 ms.
					this.heartBeatControl.spawnHeartBeat(this.dbPoller, this.nodeState.getClusterNodeName(), this.nodeState.getLogName(), (long) (this.clusterDb.getLockTimeout() * 1.10));

					if (this.nodeState.isServer())
					{
						this.nodeState.setStatusInternal(Status.STARTING_SERVER);

						GlobalRegistry gr = this.platform.continueBootstrap();

						// Stores both the registry URIs and the cluster service URIs in the
						// database; the returned time becomes the node's running-since value.
						this.nodeState.setRunningSince(this.clusterDb.startedServer(gr.getURIs(), this.clusterService.getURIs()));

						this.nodeState.setStatusInternal(Status.RUNNING_SERVER);

						// Publish the new server.
						this.commServer.setNewServer(this.nodeState, this.clusterDb.getNodeAddress());
					}
					else
					{
						// Start as client and wait for the server.
						this.nodeState.setStatusInternal(Status.STARTING_CLIENT);
						long startTime = System.currentTimeMillis();
						// The elapsed wait is subtracted from the backoff later, so a long wait
						// for a server counts as time already waited.
						server = this.clusterDb.waitForServer(this.controlLock);
						waitedForServer = System.currentTimeMillis() - startTime;
					}
				}
				catch (InterruptedException e)
				{
					// The flag is restored so the cleanup condition below treats the attempt as
					// interrupted and cleans up completely.
					Thread.currentThread().interrupt();
				}
				finally
				{
					// Every outcome except a running server comes through here. That includes a
					// client that found its server, which is booted afterwards on a new platform.
					if (this.nodeState.getStatusDirectly() != Status.RUNNING_SERVER)
					{
						try
						{
							if (this.nodeState.isServer())
								this.nodeState.setStatusInternal(Status.TERMINATING_SERVER);
							this.platform.terminateToInitialService();
						}
						finally
						{
							Level level = Level.INFO;
							if (this.isLogImportant(retries))
								level = Level.WARNING;

							try
							{
								// Full cleanup happens for a failed server, for a first bootstrap
								// that found no server by the attempt limit, and on shutdown or
								// interruption. Otherwise clusterDb.terminated is not signalled
								// before the next attempt.
								if (this.nodeState.isServer() || server == null && !bootstrappedOnce && retries >= MAX_BOOTSTRAP_RETRIES || this.nodeState.isShutdown() || Thread.currentThread().isInterrupted())
								{
									// Clean up completely.
									try
									{
										this.clusterDb.terminated();
									}
									finally
									{
										this.nodeState.setStatusInternal(Status.TERMINATED);
										this.heartBeatControl.terminateHeartBeat();
									}
								}

								// A server in another cluster points to a misconfigured cluster
								// name and stops the retries.
								if (server != null && !this.nodeState.getClusterName().equals(server.getClusterName()))
									foreignCluster = Pair.pair(server.getClusterName(), this.nodeState.getClusterName());

								bootClient = server != null && this.nodeState.getClusterName().equals(server.getClusterName());

								// The heartbeat of this attempt is stopped in every case, since
								// bootstrapClient spawns its own.
								this.heartBeatControl.terminateHeartBeat();
							}
							catch (TimeoutException te)
							{
								String msg = "Cannot lock the table for signalling termination of %s. This is a serious problem since the node could not start to another exception. Its node state in the corresponding table is probably be wrong.";
								this.logger.log(level, String.format(msg, this.nodeState.getLogName()), te);
							}
							catch (SQLException sqle)
							{
								String msg = "Cannot signal the termination of %s. This is a serious problem since the node could not start to another exception. Its node state in the corresponding table is probably be wrong.";
								this.logger.log(level, String.format(msg, this.nodeState.getLogName()), sqle);
							}
							finally
							{
								// Same condition as the retry decision below, apart from
								// configurationProblem and the running node check. The platform is fully terminated only when
								// another attempt may follow.
								if (bootstrappedOnce || (retries < MAX_BOOTSTRAP_RETRIES && foreignCluster == null))
								{
									this.nodeState.setClusterName(null);
									this.commServer.resetServer();
									this.platform.terminate();
								}
							}
						}
					}
				}

				// bootClient is false when no server was found or when the server is in another
				// cluster.
				if (bootClient)
				{
					// Failures from bootstrapClient arrive as AbortServiceException and are
					// retried like the others below. Licence failures are the exception and end
					// the method.
					this.bootstrapClient(server);
				}
			}
			catch (TimeoutException te)
			{
				last = te;

				if (this.isLogImportant(retries))
				{
					String msg = "A timeout exception occurred while trying to start the server causing a retry for the %,dth time. Continuing trying to start the server.";
					this.logger.log(Level.WARNING, String.format(msg, retries), te);
				}
			}
			catch (SQLException sqle)
			{
				last = sqle;

				if (this.isLogImportant(retries))
				{
					String msg = "An SQL exception occurred while trying to start %s causing a retry for the %,dth time. Continuing trying to start the cluster node.";
					this.logger.log(Level.WARNING, String.format(msg, this.nodeState.getLogName(), retries), sqle);
				}
			}
			catch (AbortServiceException ase)
			{
				Throwable cause = ase.getCause();

				// A licence failure is never retried.
				if (cause instanceof InvalidLicenceException)
				{
					// This is fatal.
					throw (InvalidLicenceException) cause;
				}

				if (this.isLogImportant(retries))
				{
					String msg = "An AbortServiceException occurred while trying to start %s causing a retry for the %,dth time. Continuing trying to start the cluster node.";
					this.logger.log(Level.WARNING, String.format(msg, this.nodeState.getLogName(), retries), ase);
				}

				last = ase;
			}

			if (!configurationProblem && foreignCluster == null)
			{
				// retryBootstrap in the node state decides whether another attempt follows, and
				// only then is there a backoff.
				if (this.nodeState.retryBootstrap(server, bootstrappedOnce, retries))
				{
					if (waitTime < MAX_WAIT_TIME)
					{
						// Same doubling as in run: 1000, 2000, 4000 ms and so on, capped at
						// 150000, or at 30000 in test mode.
						waitTime = (long) Math.min(Math.pow(2, retries - 1) * 1000d, MAX_WAIT_TIME);

						if (!this.TEST_WAIT_TIME)
							waitTime = Math.min(waitTime, MAX_WAIT_TIME);
						else
							waitTime = Math.min(waitTime, TEST_MAX_WAIT_TIME);
					}

					// Example: retries 4 gives 8000 ms. After a 3000 ms wait for a server the
					// sleep is 5000 ms; after a 9000 ms wait it is 0.
					waitTime = waitedForServer >= waitTime ? 0 : (waitTime - waitedForServer);

					if (waitTime > 0)
						Thread.sleep(waitTime);
				}
			}

			// Retrying is allowed if the node has bootstrapped before, is under the limit with no
			// foreign cluster, or is already running. Within that, the method loops only if
			// retryBootstrap agrees and no foreign cluster was seen; otherwise it returns without
			// error. The abort below needs a configuration problem, or a first bootstrap that hit
			// the limit or found a foreign cluster.
			if (!configurationProblem && (bootstrappedOnce || (retries < MAX_BOOTSTRAP_RETRIES && foreignCluster == null)
					|| this.nodeState.getStatusDirectly() == Status.RUNNING_SERVER || this.nodeState.getStatusDirectly() == Status.CONNECTED_CLIENT))
			{
				if (foreignCluster == null && this.nodeState.retryBootstrap(server, bootstrappedOnce, retries))
					continue;

				return;
			}

			String msg;

			if (foreignCluster != null)
			{
				// The cluster name is not configured correctly, so it's probably no use to retry.
				msg = "Aborted bootstrapping %s. There is a server in cluster '%s' but we are in cluster '%s'. Please check the configuration concering the cluster name and foreign clusters.";
				msg = String.format(msg, nodeState.getLogName(), foreignCluster.getFirst(), foreignCluster.getSecond());
			}
			else if (configurationProblem)
			{
				msg = "Aborted bootstrapping %s due to a problem in the configuration. Tried %,d times to bootstrap it but each time failed. Please check the cluster node configuration.";
				msg = String.format(msg, nodeState.getLogName(), retries);
			}
			else
			{
				msg = "Aborted bootstrapping %s. Tried %,d times to bootstrap it but each time failed. Please check the server configuration.";
				msg = String.format(msg, nodeState.getLogName(), retries);
			}

			// last carries the most recent timeout, SQL or abort failure as the cause, if there
			// was one.
			if (last != null)
				throw new AbortServiceException(msg, last);
			else
				throw new AbortServiceException(msg);
		}
	}


	/**
	 * True on the first attempt and on every 15th (1, 15, 30, 45, ...), so repeated failures are
	 * logged sparingly.
	 */
	private boolean isLogImportant(int retries)
	{
		if (retries == 1 || retries > 0 && retries % MAX_BOOTSTRAP_RETRIES == 0)
			return true;

		return false;
	}


	/**
	 * Chooses the ClusterPlatform constructor by which of configuration and property provider are
	 * non-null; with neither, it uses the no-argument constructor.
	 */
	private ClusterPlatform createPlatform(Configuration conf, ConfigurationPropertyProvider provider) throws AbortServiceException
	{
		ClusterPlatform ret;

		if (provider != null)
		{
			if (conf != null)
				ret = new ClusterPlatform(conf, provider);
			else
				ret = new ClusterPlatform(provider);
		}
		else if (conf != null)
		{
			ret = new ClusterPlatform(conf);
		}
		else
		{
			ret = new ClusterPlatform();
		}

		return ret;
	}


	/**
	 * Boots this node as a client of the given server. It publishes the server and copies its
	 * global registry URI into the client settings under GlobalRegistry.ServiceURI. It then builds
	 * a new platform and database service from those settings and registers the client connection.
	 * Licence failures surface as InvalidLicenceException, while timeout, SQL and runtime failures
	 * are wrapped in AbortServiceException. Unless the node ends CONNECTED_CLIENT, everything is
	 * torn down before the method returns or throws.
	 */
	private void bootstrapClient(ClusterNodeInformation server) throws AbortServiceException, InvalidLicenceException
	{
		String key = String.format("%s.%s", "GlobalRegistry", "ServiceURI");

		this.commServer.setNewServer(server);

		// A null registry means the server's URIs could not be read, and the client cannot
		// configure itself without them.
		if (this.commServer.getGlobalRegistry() == null)
		{
			String msg = "Cannot retrieve the global registry URIs for the client node '%s' from the server node '%s' ('%s'). Probably the URIs have not been written properly to the database. Try to restart the server node.";
			msg = String.format(msg, this.nodeState.getName(), server.getNodeName(), server.getNodeAddress());

			throw new AbortServiceException(msg);
		}

		// Must happen before createPlatform so the new platform reads the server's registry URI.
		this.startData.clientConf.setProperty(key, this.commServer.getGrString());

		this.platform = this.createPlatform(this.startData.clientConf, this.startData.clientProvider);
		this.nodeState.setClusterName(this.platform);

		this.clusterDb = new ClusterDbService(this.platform.startBootstrap(), this.platform.getClusterName(), this.nodeState.getName());

		try
		{
			this.heartBeatControl.spawnHeartBeat(this.dbPoller, this.nodeState.getClusterNodeName(), this.nodeState.getLogName(), (long) (this.clusterDb.getLockTimeout() * 1.10));

			// On shutdown or interruption the bootstrap is skipped. The finally below then tears
			// down, and the method returns normally with status TERMINATED.
			if (!this.nodeState.isShutdown() && !Thread.currentThread().isInterrupted())
			{
				this.platform.continueBootstrap();

				try
				{
					this.nodeState.setRunningSince(this.clusterDb.connectedClient(this.clusterService.getURIs()));
					this.nodeState.setStatusInternal(Status.CONNECTED_CLIENT);
				}
				finally
				{
					// Partial reset when registering the client fails; the outer finally completes
					// the teardown.
					if (this.nodeState.getStatusDirectly() != Status.CONNECTED_CLIENT)
					{
						this.commServer.resetServer();
						this.platform.terminateToInitialService();
					}
				}
			}
		}
		catch (AbortServiceException ase)
		{
			Throwable cause = ase.getCause();

			if (cause instanceof InvalidLicenceException)
			{
				// This is fatal.
				throw (InvalidLicenceException) cause;
			}

			throw ase;
		}
		catch (TimeoutException | SQLException | RuntimeException e)
		{
			String msg = "Bootstrapping client cluster node '%s' failed. Please check its configuration and the server node '%s'.";
			msg = String.format(msg, this.nodeState.getName(), this.commServer.getGrString());

			throw new AbortServiceException(msg, e);
		}
		finally
		{
			// The nested finally blocks carry out the status, heartbeat and platform teardown even
			// when signalling termination to the database fails.
			if (this.nodeState.getStatusDirectly() != Status.CONNECTED_CLIENT)
			{
				try
				{
					try
					{
						this.clusterDb.terminated();
					}
					catch (TimeoutException te)
					{
						String msg = "Cannot lock the table for signalling termination of client cluster node '%s'. This is a serious problem since the node could not start to another exception. Its node state in the corresponding table is probably be wrong.";
						this.logger.log(Level.WARNING, String.format(msg, this.nodeState.getName()), te);
					}
					catch (Throwable t)
					{
						String msg = "Cannot signal the termination client cluster node '%s'. This is a serious problem since the node could not start to another exception. Its node state in the corresponding table is probably be wrong.";
						this.logger.log(Level.WARNING, String.format(msg, this.nodeState.getName()), t);
					}
					finally
					{
						this.nodeState.setStatusInternal(Status.TERMINATED);
						this.heartBeatControl.terminateHeartBeat();
					}
				}
				finally
				{
					this.nodeState.setClusterName(null);
					this.commServer.resetServer();
					this.platform.terminate();
				}
			}
		}
	}


	/**
	 * Takes a running node down to a restartable state. It records RESTARTING_SERVER or
	 * RESTARTING_CLIENT in the database and locally, stops platform, heartbeat and published
	 * server, and clears the restart request. Each step sits in a finally of the one before, so
	 * all steps run even if the database update fails; that failure then goes on to run.
	 */
	private void terminateForRestart() throws TimeoutException, SQLException
	{
		Status newStatus = this.nodeState.isServer() ? Status.RESTARTING_SERVER : Status.RESTARTING_CLIENT;

		try
		{
			try
			{
				try
				{
					try
					{
						this.clusterDb.updateStatus(newStatus);
					}
					finally
					{
						this.nodeState.setStatusInternal(newStatus);
					}
				}
				finally
				{
					this.platform.terminateToInitialService();
				}
			}
			finally
			{
				this.heartBeatControl.terminateHeartBeat();
			}
		}
		finally
		{
			this.nodeState.setClusterName(null);
			this.commServer.resetServer();
			this.platform.terminate();

			// Cleared last so run does not restart again on its next pass.
			this.nodeState.setRestartRequested(false);
		}
	}


	/**
	 * Shuts the node down for good unless its status is null or already TERMINATED. It sets the
	 * database status to TERMINATING_SERVER or TERMINATING_CLIENT, then signals termination, with
	 * every local teardown step placed in a finally. Timeout and SQL failures are kept rather than
	 * thrown, and only the last one is logged, once at the end. It is logged at SEVERE when it
	 * came from signalling termination. Other exceptions propagate to run.
	 */
	private void terminateInternal()
	{
		Status newStatus = this.nodeState.isServer() ? Status.TERMINATING_SERVER : Status.TERMINATING_CLIENT;
		String msg = null;
		Level level = Level.INFO;
		Exception e = null;

		Status status = this.nodeState.getStatusDirectly();

		if (status != null && status != Status.TERMINATED)
		{

			try
			{
				try
				{
					try
					{
						try
						{
							this.clusterDb.updateStatus(newStatus);
						}
						catch (TimeoutException te)
						{
							msg = "Cannot lock the table for cluster synchronisation for updating status of %s to %s. Another cluster node may have the lock and may deadlock. Please check lock contention.";
							msg = String.format(msg, this.nodeState.getLogName(), newStatus.name());

							e = te;
						}
						catch (SQLException sqle)
						{
							msg = "Cannot access the table for cluster synchronisation for %s. Please check the configuration of the JDBC data source.";
							msg = String.format(msg, this.nodeState.getLogName());

							e = sqle;
						}
						finally
						{
							// Set locally even when the database update failed.
							this.nodeState.setStatusInternal(newStatus);
						}
					}
					finally
					{
						this.platform.terminateToInitialService();
					}
				}
				finally
				{
					try
					{
						this.clusterDb.terminated();
					}
					catch (TimeoutException te)
					{
						msg = "Cannot lock the table for signalling termination of %s. Its node state in the corresponding table is probably wrong.";
						msg = String.format(msg, this.nodeState.getLogName());

						level = Level.SEVERE;
						e = te;
					}
					catch (SQLException sqle)
					{
						msg = "Cannot signal the termination of %s. Its node state in the corresponding table is probably wrong.";
						msg = String.format(msg, this.nodeState.getLogName());

						level = Level.SEVERE;
						e = sqle;
					}
					finally
					{
						this.nodeState.setStatusInternal(Status.TERMINATED);
						this.heartBeatControl.terminateHeartBeat();
					}
				}
			}
			finally
			{
				this.nodeState.setClusterName(null);
				this.commServer.resetServer();
				this.platform.terminate();
			}

			if (e != null)
				this.logger.log(level, msg, e);
		}
	}


}
