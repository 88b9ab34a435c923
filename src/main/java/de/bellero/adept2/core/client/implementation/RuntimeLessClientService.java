/*
 * Acts as a client-side facade that resolves remote services and model factories through the
 * registry for authenticated agents, without running a runtime manager of its own. Agents arrive
 * as client session factories through setAuthenticatedAgents, and one of them is held as the
 * active factory. Most service getters take that factory's session token through
 * getSessionTokenOrException before asking the registry. A read-write lock guards the factory
 * array and the active factory, while agent and GUI selection listeners live in synchronized lists
 * that the notifier runnables copy before calling out. Notifications run either on the calling
 * thread or on executors created in init, so init must come before any agent or selection change,
 * and shutdown logs off and then drains those executors and the shared services.
 */
package de.bellero.adept2.core.client.implementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.licensing.LicenceManager;
import de.bellero.adept2.base.security.Authentication;
import de.bellero.adept2.base.security.AuthenticationException;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.service.AbstractADEPT2Service;
import de.bellero.adept2.base.service.InvalidServiceStateException;
import de.bellero.adept2.base.service.RTServiceNotKnownException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceAccessControlException;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.RichAgent;
import de.bellero.adept2.base.sessionmanagement.SecurityTokenIntegrityException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.ActivityRepository;
import de.bellero.adept2.core.checks.processmodel.ProcessCheckService;
import de.bellero.adept2.core.client.ADEPT2ClientService;
import de.bellero.adept2.core.client.ClientService;
import de.bellero.adept2.core.client.ClientServiceSharedServices;
import de.bellero.adept2.core.client.SelectedGUIElementChangedEvent;
import de.bellero.adept2.core.client.SelectedGUIElementChangedListener;
import de.bellero.adept2.core.executionmanager.ActivityExecutionControl;
import de.bellero.adept2.core.executionmanager.ActivityStarting;
import de.bellero.adept2.core.executionmanager.ExecutionManager;
import de.bellero.adept2.core.executionmanager.InstanceChanging;
import de.bellero.adept2.core.executionmanager.InstanceControl;
import de.bellero.adept2.core.inittab.InitTabManager;
import de.bellero.adept2.core.logmanager.LogManager;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistory;
import de.bellero.adept2.core.orgmodelmanager.OrgModelManager;
import de.bellero.adept2.core.processimagerenderer.ProcessImageRenderer;
import de.bellero.adept2.core.processimagerenderer.SimpleProcessImageRenderer;
import de.bellero.adept2.core.processmanager.ProcessManager;
import de.bellero.adept2.core.processrepository.ProcessRepository;
import de.bellero.adept2.core.resmodelmanager.ResModelExplorer;
import de.bellero.adept2.core.resmodelmanager.ResModelManager;
import de.bellero.adept2.core.runtimemanager.ExecutionControlManager;
import de.bellero.adept2.core.runtimemanager.RuntimeManager;
import de.bellero.adept2.core.runtimemanager.SynchronousActivityStarting;
import de.bellero.adept2.core.runtimemanager.gui.GUIManager;
import de.bellero.adept2.core.runtimemanager.gui.RemoteGUIManager;
import de.bellero.adept2.core.runtimeservice.RuntimeService;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.core.worklistmanager.WorklistManager;
import de.bellero.adept2.model.activitymodel.ActivityModelFactory;
import de.bellero.adept2.model.common.i18n.LocalisationFactory;
import de.bellero.adept2.model.common.systemdata.SystemDataFormatterFactory;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.filter.FilterFactory;
import de.bellero.adept2.model.graphical.GraphicalModelFactory;
import de.bellero.adept2.model.inittab.InitTabFactory;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.resourcemodel.builder.ResourceModelFactory;
import de.bellero.adept2.model.runtimeenvironment.RuntimeEnvironmentFactory;
import de.bellero.adept2.model.worklistmodel.ADEPT2EBPReference;
import de.bellero.adept2.model.worklistmodel.WorklistModelFactory;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.BelleRoExpressionEngine;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.SecurityTools;
import de.bellero.adept2.util.StreamTools;
import de.bellero.adept2.util.threading.ExecutorTools;
import de.bellero.adept2.util.threading.LoggingScheduledThreadPoolExecutor;
import de.bellero.adept2.util.types.Pair;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URI;
import java.nio.charset.Charset;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.configuration2.Configuration;
import org.eclipse.swt.widgets.Display;

/**
 * RuntimeLessClientService extends {@link AbstractADEPT2Service} and provides clients with a single source of service
 * access without an own runtime manager. The client service accesses remote services on behalf of the authenticated
 * agents via their associated client session factories.
 */
@ConfigurationDescription(
		properties = { @Property(
				name = RuntimeLessClientService.CONF_SYNCHRONOUS_AGENT_CHANGED_NOTIFICATION,
				type = Property.Type.BOOLEAN,
				defaultValue = "true",
				description = "Whether active agent changes are notified synchronously by "
						+ "the thread indicating the active agent change. Otherwise a separate executor service "
						+ "will forward the change to registered listeners."),
				@Property(name = RuntimeLessClientService.CONF_SYNCHRONOUS_SELECTION_CHANGED_NOTIFICATION,
					type = Property.Type.BOOLEAN,
					defaultValue = "false",
					description = "Whether selection changes are notified synchronously by "
								+ " the thread indicating the selection change. Otherwise a separate "
								+ "executor service will forward the change to registered listeners."),
				@Property(name = "ExecutorPoolSize",
					type = Property.Type.INT,
					defaultValue = "5",
					description = "The amount of threads used for the shared executor service."),
				@Property(name = "ScheduledExecutorPoolSize",
					type = Property.Type.INT,
					defaultValue = "5",
					description = "The amount of threads used for the shared scheduled executor service."),
				@Property(name = "ServiceAvailabilityPoolSize",
					type = Property.Type.INT,
					defaultValue = "3",
					description = "The amount of threads used  of threads used for checking the availability of "
								+ "services and notifying registered listeners."),
				@Property(name = "ServiceAvailabilityPollRate",
					type = Property.Type.LONG,
					defaultValue = "20000",
					description = "The rate in milliseconds services are polled for whether they are available.")

		})
public class RuntimeLessClientService extends AbstractADEPT2Service implements ADEPT2ClientService {

	/**
	 * Configuration key defining whether {@link ClientService.ActiveAgentChangedListener} should be notified
	 * synchronously by the thread causing the change or by a separate <tt>Thread</tt>.
	 */
	public static final String CONF_SYNCHRONOUS_AGENT_CHANGED_NOTIFICATION = "SynchronousAgentChangedNotification";

	/**
	 * Configuration key defining whether {@link SelectedGUIElementChangedListener SelectedElementChange listeners}
	 * should be notified synchronously by the thread causing the change or by a separate <tt>Thread</tt>.
	 */
	public static final String CONF_SYNCHRONOUS_SELECTION_CHANGED_NOTIFICATION = "SynchronousSelectionChangedNotification";

	/**
	 * Configuration entry prefix for accessing configured remote instantiated runtime managers.
	 */
	public static final String CONF_REMOTE_RUNTIME_MANAGER_INSTANCE_PREFIX = "RemoteRuntimeManagerInstance";

	/**
	 * Configuration value for accessing configured remote instantiated runtime managers by GUI context. If the GUI
	 * context of an activity matches the GUI context configured for remote instantiated runtime managers, those are
	 * preferred when retrieving a {@link SynchronousActivityStarting} for {@link #getRemoteSynchronousActivityStarting(de.bellero.adept2.model.processmodel.EBPInstanceReference)}.
	 */
	public static final String CONF_GUI_CONTEXT_REM_RT_MGR_PREFIX = "GUIContextID";


	/** The current client session factory representing the current agent. */
	protected volatile ClientSessionFactory clientSessionFactory;



	/** Gets informed when a gui element is selected */
	protected final List<SelectedGUIElementChangedListener> selectionChangeListener = new LinkedList<SelectedGUIElementChangedListener>();



	/** Gets informed about changed active agents */
	protected final List<ActiveAgentChangedListener> agentListeners = new LinkedList<ActiveAgentChangedListener>();

	/** Indicates whether GUI selection changes are notified synchronously by the thread causing the change. */
	protected final boolean synchronousGuiNotification;

	/** The executor to which GUI selection changes are delegated if({@link #synchronousGuiNotification})==false. */
	protected ExecutorService guiNotifier;

	/** Indicates whether active agent changes are notified synchronously by the thread causing the change. */
	protected final boolean synchronousAgentNotification;

	/** The executor to which active agent changes are delegated if({@link #synchronousAgentNotification})==false. */
	protected ExecutorService activeAgentNotifier;

	/** The list of the currently configured client session factories. */
	protected ClientSessionFactory[] clientSessionFactories;

	/** The worklist manager. */
	protected BulkLogoffWorklistManager worklistManager;

	/** The lock that protects for the agent list and the active agent field. */
	protected final ReadWriteLock activeAgentLock;

	/** The remote instantiated runtime managers to prefer when grabbing the synchronous activity starting. */
	protected final Map<String, String> remoteRtMgrs;

	/** Provider for remote runtime managers. */
	protected final RemoteRuntimeManager remoteRtMgr;

	/**
	 * Indicates whether this service has been shut down.
	 */
	protected boolean shutdown;

	/** The shared services, e.g. the shared executor services and the service state listeners. */
	private final ClientServiceSharedServices sharedServices;

	// Cached RSA key for verifying security tokens, built on the first capability check by
	// getGlobalPublicKeySpec and null until then; nothing in this class resets it, so it lives as
	// long as the service.
	private PublicKey globalPublicKeySpec;



	/**
	 *
	 * A task that notifies GUI selection listeners of a changed selection.
	 *
	 */
	protected static class GuiNotifierRunnable implements Runnable {

		/**
		 * The event is handed unchanged to every listener in the snapshot taken by run.
		 */
		private final SelectedGUIElementChangedEvent selectionChangeEvent;
		/**
		 * The live listener list of the service, not a copy, so listeners added after submission
		 * but before run still receive this event.
		 */
		private final List<SelectedGUIElementChangedListener> listeners;

		/**
		 * Only stores references; the listener snapshot is deferred to run, so the set of
		 * listeners notified is the one present when the executor gets to the task.
		 */
		GuiNotifierRunnable(SelectedGUIElementChangedEvent event, List<SelectedGUIElementChangedListener> listeners) {
			this.selectionChangeEvent = event;
			this.listeners = listeners;
		}

		/**
		 * Copies the listeners under the list's own monitor, the same one addGUIListener and
		 * removeGUIListener use, so listeners may register or unregister during a callback without
		 * a ConcurrentModificationException, and the monitor is not held while calling out.
		 */
		public void run() {
			SelectedGUIElementChangedListener[] listenerCopy;
			synchronized (listeners) {
				listenerCopy =
						listeners.toArray(new SelectedGUIElementChangedListener[listeners
								.size()]);
			}

			// No exception handling here, unlike ActiveAgentNotifierRunnable, so a listener that
			// throws ends the loop and the remaining listeners in the snapshot are not called for
			// this event.
			for (SelectedGUIElementChangedListener changeListener : listenerCopy) {
				changeListener.guiSelectionChanged(selectionChangeEvent);
			}
		}
	}



	/**
	 *
	 * A task that notifies active agent listeners of agent changes.
	 *
	 */
	protected static class ActiveAgentNotifierRunnable implements Runnable {

		/**
		 * Factory of the agent that was active before the change; null when no agent was active,
		 * as on the first login.
		 */
		private final ClientSessionFactory prevFactory;
		/**
		 * Factory of the agent that is now active; null when logoff clears the active agent.
		 */
		private final ClientSessionFactory newFactory;
		/**
		 * The service's live agentListeners list, copied at run time under its monitor.
		 */
		private final List<ActiveAgentChangedListener> listeners;
		/**
		 * Logger of the owning service, used for failures raised by individual listeners.
		 */
		private final Logger logger;


		/**
		 * Captures both factories at the moment of the change. Tokens and agents are read from
		 * them only when run executes, possibly later on the notifier thread.
		 */
		ActiveAgentNotifierRunnable(ClientSessionFactory prevFactory, ClientSessionFactory newFactory,
				List<ActiveAgentChangedListener> listeners, Logger logger) {
			this.prevFactory = prevFactory;
			this.newFactory = newFactory;
			this.listeners = listeners;
			this.logger = logger;
		}


		/**
		 * Takes a snapshot of the listeners under the list's monitor, then notifies each one
		 * outside the lock, so listeners can unregister themselves while being called.
		 */
		public void run() {
			ActiveAgentChangedListener[] listenerCopy;
			synchronized (listeners) {
				listenerCopy = listeners.toArray(new ActiveAgentChangedListener[listeners.size()]);
			}

			// Tokens and agents are fetched again for each listener inside the try, so a
			// RuntimeException from a factory or a listener is logged and the next listener is
			// still notified.
			for (ActiveAgentChangedListener listener : listenerCopy) {
				try {
					SessionToken oldSession = null;
					SessionToken newSession = null;
					RichAgent oldAgent = null;
					RichAgent newAgent = null;
					// A null previous factory leaves oldAgent and oldSession null, which lets
					// listeners tell a first login from a switch between agents.
					if (prevFactory != null) {
						oldSession = prevFactory.getSessionToken();
						oldAgent = prevFactory.getAuthenticatedAgent();
					}
					// A null new factory, as passed by logoff, gives listeners null for the new
					// agent and session.
					if (newFactory != null) {
						newSession = newFactory.getSessionToken();
						newAgent = newFactory.getAuthenticatedAgent();
					}
					listener.activeAgentChanged(oldAgent, oldSession, newAgent, newSession);
				} catch (final RuntimeException e) {
					final String message =
							"Caught an exception while informing an active agent listener";
					logger.log(Level.SEVERE, message, e);
				}
			}
		}
	}



	/**
	 * Creates a new {@link RuntimeLessClientService}.
	 *
	 * <p>
	 * Prefer using {@link #RuntimeLessClientService(Configuration, Registry, String[], String[])}, e.g. in order to
	 * avoid manual (protected) constructor calls.
	 * </p>
	 *
	 * @deprecated configuration and registry should be final within the classes using them and used as early as
	 *             possible.
	 */
	@Deprecated
	public RuntimeLessClientService(Configuration configuration, Registry registry)
	{
		// Adds no extra required services of its own; the protected constructor still makes
		// WorklistManager required at startup.
		this(configuration, registry, new String[] {}, new String[] {});
	}


	/**
	 * Creates a new {@link RuntimeLessClientService} additionally requiring the worklist manager at startup.
	 *
	 * @deprecated configuration and registry should be final within the classes using them and used as early as
	 *             possible.
	 */
	@Deprecated
	protected RuntimeLessClientService(Configuration configuration, Registry registry,
									   String[] startupRequiredServices, String[] runtimeRequiredServices)
	{
		// The caller's startup-required names are joined with WorklistManager before being passed
		// up, so every instance declares the worklist manager as needed at startup;
		// ClientService.class is the interface this service is registered under.
		super(configuration, registry,
				ArrayTools.join(new String[][] { startupRequiredServices, { "WorklistManager" } }),
				runtimeRequiredServices,
				ClientService.class);

		// Wrapped unmodifiable because getRemoteSynchronousActivityStarting reads this map without
		// taking a lock.
		remoteRtMgrs = Collections.unmodifiableMap(parseRemoteRtMgr(configuration));
		// Remote runtime managers are looked up through the registry and, through this reference,
		// can be reached from the service.
		remoteRtMgr = new RemoteRuntimeManager(this, registry);
		shutdown = false;
		// Guards clientSessionFactories and the active factory, and serialises the lazy creation
		// of the worklist manager.
		activeAgentLock = new ReentrantReadWriteLock();

		// The shared services are only built here; their executors come alive in init and start
		// and are stopped in shutdown.
		sharedServices = new ClientServiceSharedServices(this, configuration);
		// Both flags are read once, so the choice between caller-thread delivery and executor
		// delivery is fixed for the service's lifetime and only takes effect when init creates the
		// notifiers.
		synchronousAgentNotification = configuration.getBoolean(CONF_SYNCHRONOUS_AGENT_CHANGED_NOTIFICATION);
		synchronousGuiNotification = configuration.getBoolean(CONF_SYNCHRONOUS_SELECTION_CHANGED_NOTIFICATION);
	}


	/**
	 * Creates a new {@link RuntimeLessClientService}.
	 *
	 * <p>
	 * Prefer using {@link #RuntimeLessClientService(Configuration, Registry, String[], String[])}, e.g. in order to
	 * avoid manual (protected) constructor calls.
	 * </p>
	 *
	 * @param configuration
	 *            the service configuration.
	 * @param multiplexingCS
	 *            the client service if the client is connected with e.g. multiple servers.
	 * @param registry
	 *            ADEPT2 service registry.
	 *
	 * @deprecated configuration and registry should be final within the classes using them and used as early as
	 *             possible.
	 */
	@Deprecated
	public RuntimeLessClientService(Configuration configuration, ADEPT2ClientService multiplexingCS,
			Registry registry)
	{
		// Passes WorklistManager as a startup-required name to the protected constructor, which
		// adds it to the list again through its own join.
		this(configuration, registry, new String[] { "WorklistManager" }, new String[] {});
	}


	/**
	 * Reads the configured remote runtime manager instances, mapping GUI context IDs to instance names.
	 *
	 * @param configuration
	 *            the service configuration.
	 * @return the remote runtime manager instance names keyed by GUI context ID.
	 */
	protected Map<String, String> parseRemoteRtMgr(Configuration configuration) {
		// A fresh mutable map; the constructor wraps it unmodifiable before storing it.
		Map<String, String> ret = new HashMap<String, String>();

		// Builds the two-level prefix, for example RemoteRuntimeManagerInstance.GUIContextID,
		// under which one key per GUI context ID is expected.
		String prefix = String.format("%s.%s", CONF_REMOTE_RUNTIME_MANAGER_INSTANCE_PREFIX, CONF_GUI_CONTEXT_REM_RT_MGR_PREFIX);
		// subset strips the prefix from the keys, so a dotted entry such as
		// RemoteRuntimeManagerInstance.GUIContextID.ctxA = rtmA shows up here as key ctxA with
		// value rtmA; the project expression engine is set on the subset before the keys are read.
		Configuration conf = BelleRoExpressionEngine.setExpressionEngine(configuration.subset(prefix));
		Iterator<String> keys = conf.getKeys();
		while (keys.hasNext()) {
			String guiContextID = keys.next();
			// Each remaining key is taken as a GUI context ID, and its value as the simple
			// instance name handed later to RemoteRuntimeManager.
			String instName = conf.getString(guiContextID);
			ret.put(guiContextID, instName);
		}

		// Empty when nothing is configured under the prefix, in which case no activity is ever
		// sent to a remote runtime manager.
		return ret;
	}


	/* #### SERVICE MANAGEMENT #### */
	/**
	 * {@inheritDoc}
	 *
	 * <p>
	 * Calls the superclass's implementation.
	 * </p>
	 */
	@Override
	public void init(URI[] localExportedUris, URI[] globalExportedUris) throws AbortServiceException {
		// The superclass init runs first, so the base service state is set up before the shared
		// executors are initialised.
		super.init(localExportedUris, globalExportedUris);

		// Initialises the shared executor services and the service-state listener machinery that
		// getExecutorService and addServiceStateListener hand out.
		sharedServices.init();

		// The notifier executors exist only from here on. setAuthenticatedAgents, setActiveAgent,
		// logoff and guiSelectionChanged all dispatch through them, so they require init to have
		// run.
		if (synchronousAgentNotification) {
			// For synchronous agent notification, an executor from createCurrentExecutor is used.
			activeAgentNotifier = ExecutorTools.createCurrentExecutor();
		} else {
			// Asynchronous case: a dedicated executor named ActiveAgentNotifier, created with size
			// argument 1 and this service's logger.
			activeAgentNotifier = ExecutorTools.createExecutor(1, "ActiveAgentNotifier", logger, false);
		}
		if (synchronousGuiNotification) {
			guiNotifier = ExecutorTools.createCurrentExecutor();
		} else {
			// Separate from the agent notifier, so GUI selection events never queue behind agent
			// changes and the other way round.
			guiNotifier = ExecutorTools.createExecutor(1, "GUISelectionNotifier", logger, false);
		}
	}


	@Override
	public void start() throws AbortServiceException {
		// The base service starts first, then the shared services. signalStart comes last, so any
		// state listener told about the start already finds the shared executors running.
		super.start();

		sharedServices.start();

		signalStart();
	}


	@Override
	public void shutdown(boolean emergency) {
		// The flag is set only after all waits complete, so once a shutdown has finished, later
		// calls return immediately.
		if (!shutdown) {
			// The shutdown state is signalled before any resource is released, so state listeners
			// are told first.
			signalShutdown(emergency);
			sharedServices.shutdown(emergency);
			// Logs off while the notifier executors still accept tasks, so the final agent-changed
			// notification, with null as the new agent, is queued before the executors are shut
			// down.
			logoff();

			// A normal shutdown lets queued selection and agent notifications still run; an
			// emergency uses shutdownNow, which discards queued tasks and interrupts the running
			// ones.
			if (!emergency) {
				guiNotifier.shutdown();
				activeAgentNotifier.shutdown();
			} else {
				guiNotifier.shutdownNow();
				activeAgentNotifier.shutdownNow();
			}

			// The base service shuts down only after this class has stopped accepting
			// notifications.
			super.shutdown(emergency);

			// give the display the chance to process pending events
			readAndDispatch();

			// Waiting happens only after the display has dispatched its pending events, so tasks
			// waiting on the UI thread can finish and do not stall these waits.
			sharedServices.awaitTermination();
			ExecutorTools.awaitTermination(guiNotifier);
			ExecutorTools.awaitTermination(activeAgentNotifier);

			// Marks completion only now, so an exception in any earlier step leaves the flag
			// false.
			shutdown = true;
		}
	}


	/**
	 * Checks the current {@link Display} to {@link Display#readAndDispatch()} calls while there are events in the
	 * queue. Multiple calls are made if required.
	 */
	private void readAndDispatch() {
		// Display.getCurrent returns null unless the calling thread is an SWT user-interface
		// thread, so on any other thread this method does nothing.
		Display display = Display.getCurrent();
		while (display != null) {
			try {
				// readAndDispatch returns false once the event queue holds no more work, which
				// ends the inner loop.
				while (display.readAndDispatch()) {
					logger.fine("Called Display.getCurrent().readAndDispatch()");
				}

				// Clearing the local ends the outer loop after a complete drain without errors.
				display = null;
			} catch (Throwable t) {
				logger.log(Level.WARNING,
						"Throwable occurred while Display.readAndDispatch() when shutting down client service.", t);
			}
		}
	}


	@Override
	public Locale[] getAvailableLocales() {
		// A fixed set of five locales, built as a new array on each call, so callers may change
		// the returned array.
		final Locale[] tmp =
				new Locale[] { Locale.GERMANY, Locale.FRANCE, Locale.ITALY, Locale.UK, Locale.US };
		return tmp;
	}


	@Override
	public ExecutorService getExecutorService() {
		// Both executor getters return the instances owned by the shared services, which are
		// stopped in shutdown and not by the caller.
		return sharedServices.getExecutorService();
	}


	@Override
	public LoggingScheduledThreadPoolExecutor getScheduledExecutorService() {
		return sharedServices.getScheduledExecutorService();
	}




	/* #### CONNECTION MANAGEMENT #### */

	/**
	 * {@inheritDoc}
	 *
	 * @return <code>true</code>.
	 */
	@Override
	public boolean isConnected(String serverName) {
		// Always true, whatever the server name, because this service keeps no connection state of
		// its own.
		return true;
	}


	/**
	 * {@inheritDoc}
	 *
	 * @return <code>true</code>.
	 */
	@Override
	public boolean connectAll() {
		// Always true; there is no connection step for this service to perform.
		return true;
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public void disconnectAll() {
		// A read lock is enough because this method only reads the factory array and the worklist
		// wrapper; it still keeps logoff and setAuthenticatedAgents from swapping them during the
		// bulk logoff.
		activeAgentLock.readLock().lock();
		try {
			// Before any login, or before getWorklistManager has created the wrapper, there is
			// nothing to log off, and only the remote runtime managers are disconnected.
			if (worklistManager != null && clientSessionFactories != null) {
				worklistManager.logoffAll(clientSessionFactories);
			}
			// Remote runtime managers are disconnected whether or not the worklist logoff ran.
			remoteRtMgr.disconnectAll();
		} finally {
			activeAgentLock.readLock().unlock();
		}
	}


	@Override
	public boolean addServiceStateListener(ADEPT2Service service, ServiceStateListener listener) {
		return sharedServices.addServiceStateListener(service, listener);
	}


	@Override
	public void removeServiceStateListener(ADEPT2Service service, ServiceStateListener listener) {
		sharedServices.removeServiceStateListener(service, listener);
	}




	/* #### AUTHENTICATION #### */

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void logoff() {
		// Runs before the write lock is taken, since disconnectAll takes the read lock itself.
		disconnectAll();
		activeAgentLock.writeLock().lock();
		try {
			// Without an active agent, logoff only disconnects, which is also why repeated calls
			// to logoff do nothing more.
			if (clientSessionFactory != null) {
				// The notification is issued before the fields are cleared. With synchronous
				// delivery, listeners run on this thread under the write lock, may use the
				// read-locked getters because a holder of the write lock can also take the read
				// lock, and still see the old agent as active.
				changeActiveAgent(clientSessionFactory, null);
				// Clearing the array is what allows setAuthenticatedAgents to accept a new set of
				// agents afterwards.
				clientSessionFactories = null;
				clientSessionFactory = null;
			}
		} finally {
			activeAgentLock.writeLock().unlock();
		}
	}


	/**
	 * @return the session token of the active agent or <code>null</code> if no agent is currently logged on.
	 */
	@Override
	public SessionToken getSessionToken() {
		// The cast selects the Map overload, because a bare null would be ambiguous with
		// getSessionToken(QualifiedAgent).
		return getSessionToken((Map<String, String>) null);
	}


	/**
	 * @return the session token of the active agent or <code>null</code> if no agent is currently logged on.
	 */
	@Override
	public SessionToken getSessionToken(Map<String, String> additionalAttributes) {
		// Stays null when no agent is logged on; it is not turned into an exception here, unlike
		// getSessionTokenOrException.
		SessionToken ret = null;
		activeAgentLock.readLock().lock();
		try {
			if (clientSessionFactory != null) {
				// The additional attributes are handed to the active factory unchanged, so null
				// means that no extra attributes are sent.
				ret = clientSessionFactory.getSessionToken(additionalAttributes);
			}
		} finally {
			activeAgentLock.readLock().unlock();
		}
		return ret;
	}


	@Override
	public SessionToken getSessionToken(QualifiedAgent agent) {
		return getSessionToken(agent, null);
	}


	@Override
	public SessionToken getSessionToken(QualifiedAgent agent, Map<String, String> additionalAttributes) {
		// Unlike the active-agent getters, this looks the agent up among all authenticated
		// factories, so a token can be made for an agent that is logged on but not active.
		ArgChecks.notNull(agent, "agent");
		activeAgentLock.readLock().lock();
		try {
			// A linear scan by qualified agent; the first matching factory makes the token, and
			// the lock is released by finally even on that early return.
			for (ClientSessionFactory factory : clientSessionFactories) {
				if (factory.getAuthenticatedAgent().getQualifiedAgent().equals(agent)) {
					return factory.getSessionToken(additionalAttributes);
				}
			}
		} finally {
			activeAgentLock.readLock().unlock();
		}
		// Reached when no factory matches, and raised only after the read lock has been released.
		String message = new StringBuilder("The agent ").append(agent).append(" is not one of the authenticated agents").toString();
		throw new IllegalArgumentException(message);
	}




	/* #### MODEL FACTORIES #### */
	@Override
	public FilterFactory getFilterFactory() {
		// All model-factory getters follow this pattern: they ask the registry without a session
		// token, so they work before any login, and they wrap the checked ServiceNotKnownException
		// in the unchecked RTServiceNotKnownException.
		try {
			return registry.<FilterFactory>getModelFactory("FilterFactory",
					FilterFactory.class);
		} catch (final ServiceNotKnownException snke) {
			throw new RTServiceNotKnownException(snke);
		}
	}

	@Override
	public LocalisationFactory getLocalisationFactory() {
		try {
			return registry.<LocalisationFactory>getModelFactory("LocalisationFactory",
					LocalisationFactory.class);
		} catch (final ServiceNotKnownException snke) {
			throw new RTServiceNotKnownException(snke);
		}
	}

	@Override
	public SystemDataFormatterFactory getFormatterFactory() {
		try {
			return registry.<SystemDataFormatterFactory>getModelFactory("SystemDataFormatterFactory", SystemDataFormatterFactory.class);
		} catch (final ServiceNotKnownException snke) {
			throw new RTServiceNotKnownException(snke);
		}
	}

	@Override
	public GraphicalModelFactory getGraphicalModelFactory() {
		try {
			return registry.<GraphicalModelFactory>getModelFactory(
					"GraphicalModelFactory", GraphicalModelFactory.class);
		} catch (ServiceNotKnownException snke) {
			throw new RTServiceNotKnownException(snke);
		}
	}

	@Override
	public InitTabFactory getInitTabFactory() {
		try {
			return registry.<InitTabFactory>getModelFactory(
					"InitTabFactory", InitTabFactory.class);
		} catch (ServiceNotKnownException snke) {
			throw new RTServiceNotKnownException(snke);
		}
	}


	/* #### AUTHENTICATION #### */
	/**
	 * {@inheritDoc}
	 *
	 * @throws ServiceAccessControlException
	 *             if the authenticated agents have already been set.
	 */
	@Override
	public void setAuthenticatedAgents(ClientSessionFactory... csf) {
		// Rejects null entries before locking, so a bad array never gets stored.
		ArgChecks.noNulls(csf, "clientSessionFactories");
		activeAgentLock.writeLock().lock();
		try {
			// Agents can be set only once per login; logoff clears the array and makes this call
			// possible again.
			if (this.clientSessionFactories != null) {
				throw new ServiceAccessControlException(
						"The authenticated agents have already been set.");
			}

			// A shallow copy of the array, so the caller replacing elements of its own array later
			// does not change the stored set; the factory objects themselves are shared.
			this.clientSessionFactories = csf.clone();

			for (ClientSessionFactory factory : csf) {
				// Every factory is given this service's URIs.
				factory.setClientURIs(getURIs());
			}

			// The first factory's agent becomes active, so csf must hold at least one element;
			// with csf = {a, b}, a is active and b is only authenticated.
			final QualifiedAgent activeAgent =
					csf[0].getAuthenticatedAgent().getQualifiedAgent();
			// setActiveAgent takes the write lock again on this thread, which the reentrant lock
			// allows, and sends the first agent-changed notification, with null as the previous
			// factory.
			setActiveAgent(activeAgent);
		} finally {
			activeAgentLock.writeLock().unlock();
		}
	}


	@Override
	public RichAgent[] agentsChanged(QualifiedAgent... agents) {
		// Null entries are rejected before any lock is taken.
		ArgChecks.noNulls(agents, "agents");
		List<RichAgent> ret = new ArrayList<RichAgent>(agents.length);
		activeAgentLock.writeLock().lock();
		try {
			// With no agents logged on, nothing is refreshed and an empty array is returned.
			if (clientSessionFactories != null) {
				// Remembers which qualified agent was active, so the active pointer can be moved
				// to the replacement factory below.
				QualifiedAgent active = getActiveAgent() != null ? getActiveAgent().getQualifiedAgent() : null;
				QualifiedAgent newActive = null;


				// For each given agent, every stored factory is compared, and each slot whose
				// qualified agent is equal to it is refreshed.
				for (QualifiedAgent agent : agents) {
					for (int j = 0 ; clientSessionFactories.length > j ; ++j) {
						QualifiedAgent current = clientSessionFactories[j].getAuthenticatedAgent().getQualifiedAgent();
						if (agent.equals(current)) {
							try {
								// re-authenticate a serialised copy to obtain up-to-date agent data
								byte[] serialised = StreamTools.toByteArray(clientSessionFactories[j]);
								ClientSessionFactory newCsf = getAuthentication().authenticateCombined("SerialisedClientSessionFactory", serialised, null)[0];
								newCsf.setClientURIs(getURIs());
								// The slot is replaced in place. The clientSessionFactory field
								// still points to the old object until setActiveAgent runs below.
								clientSessionFactories[j] = newCsf;
								ret.add(newCsf.getAuthenticatedAgent());
								// Compared with the qualified agent from before the refresh,
								// because the active pointer still refers to the old factory.
								if (active != null && active.equals(current)) {
									newActive = newCsf.getAuthenticatedAgent().getQualifiedAgent();
								}
							} catch (IOException ioe) {
								if (logger.isLoggable(Level.WARNING)) {
									final String msg = "Deserialisation of client session factory for agent '%s' failed."
											+ " Could not update client session factory. Continuing with stale agent data.";
									final String fnlMsg = String.format(msg, agent);
									logger.log(Level.WARNING, fnlMsg, ioe);
								}
							} catch (AuthenticationException ae) {
								if (logger.isLoggable(Level.WARNING)) {
									final String msg = "Reauthentication of client session factory for agent '%s' failed."
											+ " Could not update client session factory. Continuing with stale agent data.";
									final String fnlMsg = String.format(msg, agent);
									logger.log(Level.WARNING, fnlMsg, ae);
								}
							}
						}
					}
				}

				// Moves the active pointer to the refreshed factory and notifies listeners; this
				// only happens when the active agent was one of those refreshed successfully.
				if (newActive != null) {
					setActiveAgent(newActive);
				}
			}
		} finally {
			activeAgentLock.writeLock().unlock();
		}

		// Holds only the agents that were refreshed, in the order of the given array.
		return ret.toArray(new RichAgent[ret.size()]);
	}



	@Override
	public RichAgent[] getAuthenticatedAgents() {
		activeAgentLock.readLock().lock();
		try {
			// Returns a new array in factory order each call, or an empty array when nobody is
			// logged on, never null.
			if (clientSessionFactories != null) {
				final RichAgent[] ret =  new RichAgent[clientSessionFactories.length];
				for (int i = 0; i < clientSessionFactories.length; i++) {
					ret[i] = clientSessionFactories[i].getAuthenticatedAgent();
				}
				return ret;
			}
		} finally {
			activeAgentLock.readLock().unlock();
		}
		return new RichAgent[0];
	}


	@Override
	public RichAgent getActiveAgent() {
		RichAgent ret = null;
		activeAgentLock.readLock().lock();
		try {
			// Null while nobody is logged on; the agent is read from the factory under the read
			// lock, so it cannot change halfway through a switch.
			if (clientSessionFactory != null) {
				ret = clientSessionFactory.getAuthenticatedAgent();
			}
		} finally {
			activeAgentLock.readLock().unlock();
		}
		return ret;
	}



	@Override
	public ClientSessionFactory getActiveClientSessionFactory() {
		ClientSessionFactory ret = null;
		activeAgentLock.readLock().lock();
		try {
			// Reading under the read lock means a caller never sees a factory during a switch that
			// setActiveAgent or logoff has not finished yet.
			ret = clientSessionFactory;
		} finally {
			activeAgentLock.readLock().unlock();
		}
		return ret;
	}



	@Override
	public void setActiveAgent(QualifiedAgent activeAgent) {
		// Null is rejected before the lock is taken. The agent must match one of the factories set
		// by setAuthenticatedAgents or refreshed by agentsChanged.
		ArgChecks.notNull(activeAgent, "activeAgent");
		activeAgentLock.writeLock().lock();
		try {
			// The first factory whose qualified agent equals the argument becomes active, even if
			// it is already the active one, and listeners are notified in that case too.
			for (ClientSessionFactory factory : clientSessionFactories) {
				if (factory.getAuthenticatedAgent().getQualifiedAgent().equals(activeAgent)) {
					final ClientSessionFactory oldFactory = clientSessionFactory;
					clientSessionFactory = factory;
					// Sent while still holding the write lock. With synchronous delivery, other
					// threads needing the lock wait until every listener has returned; with
					// asynchronous delivery, the task is only queued here.
					changeActiveAgent(oldFactory, factory);
					return;
				}
			}
		} finally {
			activeAgentLock.writeLock().unlock();
		}

		// Reached only without a match, with nothing changed; unlike
		// getSessionToken(QualifiedAgent), this throws ServiceAccessControlException.
		String message = new StringBuilder("The agent ").append(activeAgent)
				.append(" is not one of the authenticated agents").toString();
		throw new ServiceAccessControlException(message);
	}


	/**
	 * Notifies all registered listeners about a changed active agent.
	 *
	 * @param prevFactory
	 *            The previous {@link ClientSessionFactory} or <code>null</code>.
	 * @param newFactory
	 *            The {@link ClientSessionFactory} of the new active agent or <code>null</code>.
	 */
	private void changeActiveAgent(ClientSessionFactory prevFactory,
			ClientSessionFactory newFactory) {
		// The live listener list is passed, and the runnable copies it when it runs, not now.
		final Runnable notification = new ActiveAgentNotifierRunnable(prevFactory, newFactory,
				agentListeners, logger);
		// Depending on the configuration, the runnable either runs on this thread or is queued on
		// the ActiveAgentNotifier executor; before init this executor does not yet exist.
		activeAgentNotifier.execute(notification);
	}


	@Override
	public void addActiveAgentListener(ActiveAgentChangedListener listener) {
		// No duplicate check, unlike addGUIListener: a listener added twice is notified twice, and
		// one remove takes away only the first of its entries.
		synchronized (agentListeners) {
			agentListeners.add(listener);
		}
	}


	@Override
	public void removeActiveAgentListener(ActiveAgentChangedListener listener) {
		synchronized (agentListeners) {
			agentListeners.remove(listener);
		}
	}


	@Override
	public boolean hasOneCapability(SessionToken sessionToken, String... capabilities) throws SecurityTokenIntegrityException {
		// Capability checks verify the session's security token with the global public key; the
		// TopLevel variants use the top-level token, and hasOne and hasAll decide whether any one
		// or every one of the capabilities is needed.
		PublicKey key = getGlobalPublicKeySpec();
		return sessionToken.getSecurityToken().hasOneCapability(key, capabilities);
	}


	@Override
	public boolean hasOneTopLevelCapability(SessionToken sessionToken, String... capabilities) throws SecurityTokenIntegrityException {
		PublicKey key = getGlobalPublicKeySpec();
		return sessionToken.getTopLevelSecurityToken().hasOneCapability(key, capabilities);
	}



	@Override
	public boolean hasAllCapabilities(SessionToken sessionToken, String... capabilities) throws SecurityTokenIntegrityException {
		PublicKey key = getGlobalPublicKeySpec();
		return sessionToken.getSecurityToken().hasAllCapabilities(key, capabilities);
	}


	@Override
	public boolean hasAllTopLevelCapabilities(SessionToken sessionToken, String... capabilities) throws SecurityTokenIntegrityException {
		PublicKey key = getGlobalPublicKeySpec();
		return sessionToken.getTopLevelSecurityToken().hasAllCapabilities(key, capabilities);
	}


	/** Lazily retrieves and caches the global public key for checking security tokens. */
	protected PublicKey getGlobalPublicKeySpec() {
		// The field is read once into a local, so the null check and the return use the same
		// value.
		PublicKey ret = globalPublicKeySpec;
		if (ret == null) {
			// Resolving the OrgModelManager needs a logged-on agent, so the first capability check
			// fails with InvalidServiceStateException before any login.
			Pair<BigInteger, BigInteger> pair = getOrgModelManager().getGlobalSecurityManager().getGlobalPublicKeySpec();
			// RSAPublicKeySpec takes the modulus first and the public exponent second, so the pair
			// must come in that order.
			KeySpec keySpec = new RSAPublicKeySpec(pair.getFirst(), pair.getSecond());
			try {
				ret = SecurityTools.getRSAKeyFactoryInstance().generatePublic(keySpec);
			} catch (InvalidKeySpecException | NoSuchAlgorithmException e) {
				// Checked key-factory failures are turned into an unchecked exception. The cache
				// stays null, so the next call tries again.
				throw new IllegalStateException("Invalid key or missing algorithm for checking security tokens", e);
			}
			// Stored only after a key was built successfully; later calls skip the org model
			// lookup.
			globalPublicKeySpec = ret;
		}
		return ret;
	}



	/* #### GUI Stuff #### */

	@Override
	public void guiSelectionChanged(SelectedGUIElementChangedEvent selectionChangeEvent) {
		// The runnable takes the live listener list and the event; with asynchronous delivery this
		// returns before any listener has been called.
		final Runnable notification = new GuiNotifierRunnable(selectionChangeEvent, selectionChangeListener);
		guiNotifier.execute(notification);
	}


	@Override
	public void addGUIListener(SelectedGUIElementChangedListener selectedElementChangedListener) {
		synchronized (selectionChangeListener) {
			// Uses equals to skip a listener that is already registered, so each listener gets
			// each selection event at most once.
			if (!selectionChangeListener.contains(selectedElementChangedListener)) {
				selectionChangeListener.add(selectedElementChangedListener);
			}
		}
	}


	@Override
	public void removeGUIListener(SelectedGUIElementChangedListener selectedElementChangedListener) {
		synchronized(selectionChangeListener) {
			// Removes the first entry that equals the argument; since adding rejects duplicates,
			// this unregisters the listener entirely.
			selectionChangeListener.remove(selectedElementChangedListener);
		}
	}



	/* #### INTERNAL - SERVICE REFERENCES */

	@Override
	public UpdateManager getUpdateManager() {
		// Like every getter that goes through getServiceOfType, this throws
		// InvalidServiceStateException while nobody is logged on, and RTServiceNotKnownException
		// when the registry knows no such service.
		return getServiceOfType("UpdateManager", UpdateManager.class);
	}

	@Override
	public Authentication getAuthentication() {
		// Taken straight from the registry without a session, so it is available before login,
		// which agentsChanged relies on to re-authenticate.
		return registry.getSecurityManager();
	}

	@Override
	public LicenceManager getLicenceManager() throws ServiceNotKnownException {
		// Calls the registry directly, so here ServiceNotKnownException stays checked, unlike the
		// getters that wrap it.
		SessionToken session = getSessionTokenOrException();
		return registry.getServiceOfType(session, "LicenceManager", LicenceManager.class);
	}

	@Override
	public String getClusterName() {
		// A direct registry lookup that needs no session.
		return registry.getClusterName();
	}

	@Override
	public ActivityModelFactory getActivityModelFactory() {
		try {
			return registry.<ActivityModelFactory>getModelFactory(
					"ActivityModelFactory", ActivityModelFactory.class);
		} catch (ServiceNotKnownException snke) {
			throw new RTServiceNotKnownException(snke);
		}
	}


	@Override
	public ProcessModelFactory getProcessModelFactory() {
		try {
			return registry.<ProcessModelFactory>getModelFactory(
					"ProcessModelFactory", ProcessModelFactory.class);
		} catch (ServiceNotKnownException snke) {
			throw new RTServiceNotKnownException(snke);
		}
	}

	@Override
	public ExecutionFactory getExecutionFactory() {
		try {
			return registry.<ExecutionFactory>getModelFactory(
					"ExecutionFactory", ExecutionFactory.class);
		} catch (ServiceNotKnownException snke) {
			throw new RTServiceNotKnownException(snke);
		}
	}

	@Override
	public WorklistModelFactory getWorklistModelFactory() {
		try {
			return registry.<WorklistModelFactory>getModelFactory(
					"WorklistModelFactory", WorklistModelFactory.class);
		} catch (ServiceNotKnownException snke) {
			throw new RTServiceNotKnownException(snke);
		}
	}

	@Override
	public ProcessCheckService getProcessChecks() {
		// Looked up under the type name ProcessChecks.
		return getServiceOfType("ProcessChecks", ProcessCheckService.class);
	}

	@Override
	public ResourceModelFactory getResourceModelFactory() {
		try {
			return registry.<ResourceModelFactory>getModelFactory(
					"ResourceModelFactory", ResourceModelFactory.class);
		} catch (ServiceNotKnownException snke) {
			throw new RTServiceNotKnownException(snke);
		}
	}

	@Override
	public ActivityRepository getActivityRepository() {
		return getServiceOfType("ActivityRepository", ActivityRepository.class);
	}

	@Override
	public ProcessManager getProcessManager() {
		return getServiceOfType("ProcessManager", ProcessManager.class);
	}

	@Override
	public ProcessManager getProcessManager(UUID instanceID) {
		// Finds the process manager in two steps: an ExecutionManager resolved by type name
		// reports the process manager URIs for the instance, and those URIs are then resolved with
		// the same session.
		SessionToken session = getSessionTokenOrException();
		try {
			ExecutionManager em = registry.getServiceOfType(session,
					"ExecutionManager",
					ExecutionManager.class);
			URI[] pmURIs = em.getProcessManager(session, instanceID);
			return getService(session, pmURIs, ProcessManager.class);
		} catch (ServiceNotKnownException snke) {
			throw new RTServiceNotKnownException(snke);
		}
	}

	@Override
	public SimpleProcessImageRenderer getSimpleProcessImageRenderer() {
		return getServiceOfType("SimpleProcessImageRenderer",
				SimpleProcessImageRenderer.class);
	}

	@Override
	public ProcessImageRenderer getProcessImageRenderer() {
		return getServiceOfType("ProcessImageRenderer",
				ProcessImageRenderer.class);
	}

	@Override
	public ProcessRepository getProcessRepository() {
		return getServiceOfType("ProcessRepository", ProcessRepository.class);
	}

	@Override
	public OrgModelManager getOrgModelManager() {
		return getServiceOfType("OrgModelManager", OrgModelManager.class);
	}

	@Override
	public ResModelManager getResModelManager() {
		return getServiceOfType("ResModelManager", ResModelManager.class);
	}

	@Override
	public ExecutionManager getExecutionManager() {
		return getServiceOfType("ExecutionManager", ExecutionManager.class);
	}

	@Override
	public ExecutionManager getExecutionManagerForActivity(EBPInstanceReference ebpInstanceReference) {
		SessionToken session = getSessionTokenOrException();
		try {
			// The execution manager is reached at the URIs the reference carries, not by its type
			// name.
			URI[] emURIs = ebpInstanceReference.getExecutionManagerURIs();
			return getService(session, emURIs, ExecutionManager.class);
		} catch (ServiceNotKnownException snke) {
			throw new RTServiceNotKnownException(snke);
		}
	}

	@Override
	public ProcessManager getProcessManagerForInstanceId(UUID instId) {
		SessionToken session = getSessionTokenOrException();
		try {
			ProcessManager ret = null;
			// getExecutionManager throws RTServiceNotKnownException itself, which passes through
			// this method's catch unchanged; the catch only wraps the exception from resolving the
			// process manager URIs.
			ExecutionManager em = getExecutionManager();
			if (em != null) {
				URI[] pmUris = em.getProcessManager(session, instId);
				ret = getService(session, pmUris, ProcessManager.class);
			}
			return ret;
		} catch (ServiceNotKnownException snke) {
			throw new RTServiceNotKnownException(snke);
		}
	}

	@Override
	public ProcessManager getProcessManagerForInstanceId(URI[] emUris, UUID instId) {
		SessionToken session = getSessionTokenOrException();
		try {
			ProcessManager ret = null;
			// The execution manager is resolved from the URIs the caller gives, not by its type
			// name.
			ExecutionManager em = getService(session, emUris, ExecutionManager.class);
			if (em != null) {
				URI[] pmUris = em.getProcessManager(session, instId);
				ret = getService(session, pmUris, ProcessManager.class);
			}
			return ret;
		} catch (ServiceNotKnownException snke) {
			throw new RTServiceNotKnownException(snke);
		}
	}

	@Override
	public ProcessManager getProcessManagerForInstanceLogId(URI[] emUris, UUID instLogId) {
		SessionToken session = getSessionTokenOrException();
		try {
			ProcessManager ret = null;
			ExecutionManager em = getService(session, emUris, ExecutionManager.class);
			if (em != null) {
				// Same two-step lookup as above, but the execution manager is asked with the
				// instance's log ID.
				URI[] pmUris = em.getProcessManagerLogId(session, instLogId);
				ret = getService(session, pmUris, ProcessManager.class);
			}
			return ret;
		} catch (ServiceNotKnownException snke) {
			throw new RTServiceNotKnownException(snke);
		}
	}

	@Override
	public InstanceControl getInstanceControl() {
		// Instance control comes from the execution manager resolved by type with the active
		// agent's session.
		return getExecutionManager().getInstanceControl();
	}

	@Override
	public ActivityExecutionControl getActivityExecutionControl(EBPInstanceReference activity) {
		SessionToken session = getSessionTokenOrException();
		try {
			// Goes to the execution manager at the activity's own URIs, so instances run by
			// different execution managers are handled by the right one.
			return registry.getService(session, activity.getExecutionManagerURIs(), ExecutionManager.class).getActivityExecutionControl();
		} catch (ServiceNotKnownException snke) {
			throw new RTServiceNotKnownException(snke);
		}
	}

	@Override
	public ActivityStarting getActivityStarting(EBPInstanceReference activity) {
		SessionToken session = getSessionTokenOrException();
		try {
			// Same URI-based lookup as getActivityExecutionControl, returning the asynchronous
			// starting interface.
			return registry.getService(session, activity.getExecutionManagerURIs(), ExecutionManager.class).getActivityStarting();
		} catch (ServiceNotKnownException snke) {
			throw new RTServiceNotKnownException(snke);
		}
	}


	@Override
	public SynchronousActivityStarting getSynchronousActivityStarting(EBPInstanceReference activity) {
		// Always throws. Without a local runtime manager, synchronous starting is only possible
		// through the remote runtime managers used by getRemoteSynchronousActivityStarting.
		String msg = "This client service does not have a runtime manager and therefore does not support SynchronousActivityStarting." +
				" Use another client service by adapting your configuration appropriately.";
		throw new UnsupportedOperationException(msg);
	}


	@Override
	public RemoteGUIManager getRemoteGUIManager() throws ServiceNotKnownException {
		try {
			// A GUI manager that is not a RemoteGUIManager ends as a checked
			// ServiceNotKnownException; a GUI manager the registry does not know still ends as the
			// unchecked RTServiceNotKnownException.
			return (RemoteGUIManager) getGUIManager();
		} catch (ClassCastException cce) {
			throw new ServiceNotKnownException("RemoteGUIManager", cce);
		}
	}


	@Override
	public Pair<SynchronousActivityStarting, Boolean> getRemoteSynchronousActivityStarting(
			EBPInstanceReference activity) throws ServiceNotKnownException {

		// Stays null unless a configured remote runtime manager supplies it.
		SynchronousActivityStarting syncStarting = null;
		// Only ADEPT2EBPReference carries a GUI context ID, so any other reference can never be
		// sent to a remote runtime manager.
		boolean remote = activity instanceof ADEPT2EBPReference;
		if (remote) {
			String guiContextID = ((ADEPT2EBPReference) activity).getGUIContextID();
			// True only when the GUI context ID is one of the keys read by parseRemoteRtMgr.
			remote = remoteRtMgrs.containsKey(guiContextID);
		}

		if (remote && activity instanceof ADEPT2EBPReference) {
			// The active agent's factory is needed for logging on to the remote runtime manager,
			// so this throws InvalidServiceStateException when nobody is logged on.
			ClientSessionFactory csf = getClientSessionFactoryOrException();
			String guiContextID = ((ADEPT2EBPReference) activity).getGUIContextID();

			if (remoteRtMgrs.containsKey(guiContextID)) {
				String simpleName = remoteRtMgrs.get(guiContextID);
				// Gets the remote runtime manager by its configured simple name, logged on with
				// the active agent's factory.
				RuntimeManager rtMgr = remoteRtMgr.getLoggedOnRemoteRuntimeManager(simpleName, csf);
				syncStarting = rtMgr.getSynchronousActivityStarting();
			}
		}

		// The fallback always throws UnsupportedOperationException, so an unmapped GUI context, or
		// a remote manager that returns null, ends in that exception and never in a pair holding
		// null; with ctxA mapped to rtmA, an activity in ctxA yields rtmA's starting and true,
		// while one in ctxB throws.
		if (syncStarting == null) {
			syncStarting = getSynchronousActivityStarting(activity);
		}

		// The Boolean tells the caller whether the starting came from a remote runtime manager.
		return new Pair<SynchronousActivityStarting, Boolean>(syncStarting, remote);
	}


	@Override
	public InstanceChanging getInstanceChanging() {
		return getExecutionManager().getInstanceChanging();
	}

	@Override
	public ExecutionHistory getExecutionHistory() {
		// The execution history is taken from the service registered under the LogManager type.
		return getServiceOfType("LogManager", LogManager.class).getExecutionHistory();
	}

	@Override
	public InitTabManager getInitTabManager() {
		// Looked up under the type name InitTab.
		return getServiceOfType("InitTab", InitTabManager.class);
	}

	@Override
	public ResModelExplorer getResModelExplorer() {
		// Just delegate to ResModelManager
		return getServiceOfType("ResModelManager", ResModelManager.class).getResModelExplorer();
	}

	@Override
	public WorklistManager getWorklistManager() {
		// The write lock makes sure only one wrapper is ever created when several threads call at
		// once, and it serialises creation with disconnectAll, which reads the field under the
		// read lock.
		activeAgentLock.writeLock().lock();
		try {
			if (worklistManager == null) {
				// Only the first call needs a logged-on agent; after that, the cached wrapper is
				// returned without any session check.
				final SessionToken session = getSessionTokenOrException();
				try {
					final WorklistManager wlm =
							registry.getServiceOfType(session,
									"WorklistManager", WorklistManager.class);
					// The wrapper is the object disconnectAll uses to log off all authenticated
					// factories at once. logoff does not clear it, so the same wrapper is kept
					// across later logins.
					worklistManager = new BulkLogoffWorklistManager(wlm, this);
				} catch (final ServiceNotKnownException snke) {
					throw new RTServiceNotKnownException(snke);
				}
			}
			return worklistManager;
		} finally {
			activeAgentLock.writeLock().unlock();
		}
	}

	@Override
	public RuntimeEnvironmentFactory getRuntimeEnvironmentFactory() {
		try {
			return registry.<RuntimeEnvironmentFactory>getModelFactory(
					"RuntimeEnvironmentFactory", RuntimeEnvironmentFactory.class);
		} catch (ServiceNotKnownException snke) {
			throw new RTServiceNotKnownException(snke);
		}
	}

	@Override
	public RuntimeService getRuntimeService() {
		return getServiceOfType("RuntimeService", RuntimeService.class);
	}

	@Override
	public RuntimeManager getRuntimeManager() {
		return getServiceOfType("RuntimeManager", RuntimeManager.class);
	}

	@Override
	public URI[] getAutoStartRuntimeManager() {
		// Resolves the runtime manager by type with the active agent's session and returns its
		// URIs.
		return getRuntimeManager().getURIs();
	}

	@Override
	public ExecutionControlManager getExecutionControlManager(
			EBPInstanceReference activity) {
		SessionToken session = getSessionTokenOrException();
		try {
			// The runtime manager is reached at the URIs carried by the activity.
			return getService(session, activity.getRuntimeManagerURIs(), RuntimeManager.class).getExecutionControlManager();
		} catch (ServiceNotKnownException snke) {
			throw new RTServiceNotKnownException(snke);
		}
	}

	@Override
	public GUIManager getGUIManager() {
		// Resolved by type name; getRemoteGUIManager casts this result.
		return getServiceOfType("GUIManager", GUIManager.class);
	}




	/* #### CONFIGURATION RELATED #### */
	@Override
	public Class<?> getModelViewerClass(String pluginID) {
		// The configuration methods from here on pass straight to the registry, using the session
		// the caller gives rather than the active agent's, and leave checked exceptions unwrapped.
		return registry.getModelViewerClass(pluginID);
	}

	@Override
	public <T> T getModelFactory(String modelFactoryName,
			Class<T> modelFactoryType) throws ServiceNotKnownException {
		return registry.<T>getModelFactory(modelFactoryName, modelFactoryType);
	}

	@Override
	public Map<String, Class<?>> getConfiguredPluginTypes(SessionToken session) {
		return registry.getConfiguredPluginTypes(session);
	}

	@Override
	public <T extends ADEPT2Service> T getServiceOfType(SessionToken session, String typeName,
			Class<T> serviceType) throws ServiceNotKnownException {
		return registry.getServiceOfType(session, typeName, serviceType);
	}

	@Override
	public <T> T getConfiguredPlugin(SessionToken session, Object usingInstance,
			String pluginTypeName, Class<T> pluginType) throws ServiceNotKnownException
	{
		return registry.getConfiguredPlugin(session, usingInstance, pluginTypeName, pluginType);
	}

	@Override
	public <T> Map<String, T> getConfiguredPlugins(SessionToken session, Object usingInstance,
			String pluginTypeName, Class<T> pluginType) throws ServiceNotKnownException
	{
		return registry.getConfiguredPlugins(session, usingInstance, pluginTypeName, pluginType);
	}


	@Override
	public <T> T getConfiguredPlugin(SessionToken session, Object usingInstance,
			String pluginTypeName, Class<T> pluginType, String pluginInstanceName)
					throws ServiceNotKnownException
	{
		return registry.getConfiguredPlugin(session, usingInstance, pluginTypeName, pluginType, pluginInstanceName);
	}


	@Override
	public <T extends ADEPT2Service> T getService(SessionToken session, String serviceName,
			Class<T> serviceType) throws ServiceNotKnownException {
		return registry.getService(session, serviceName, serviceType);
	}


	@Override
	public <T extends ADEPT2Service> T getService(SessionToken session, URI[] serviceURIs,
			Class<T> serviceType) throws ServiceNotKnownException {
		return registry.getService(session, serviceURIs, serviceType);
	}


	@Override
	public String getHierarchicalInstanceName(String componentType, String simpleName) {
		return registry.getHierarchicalInstanceName(componentType, simpleName);
	}

	@Override
	public String getSimpleInstanceName(String instanceName) {
		return registry.getSimpleInstanceName(instanceName);
	}

	@Override
	public String getComponentType(String instanceName) {
		return registry.getComponentType(instanceName);
	}

	@Override
	public Pair<String, String> getNames(String instanceName) {
		return registry.getNames(instanceName);
	}

	@Override
	public String getFormattedSignature(Class<?>[] parameterTypes) {
		return registry.getFormattedSignature(parameterTypes);
	}

	@Override
	public Class<?> getInterfaceForComponentType(String componentType)
			throws ConfigurationException {
		return registry.getInterfaceForComponentType(componentType);
	}


	/**
	 * Request a {@link ADEPT2Service} instance of the given type using the session of the active agent. If no
	 * matching {@link ADEPT2Service} can be found, a {@link RTServiceNotKnownException} is thrown.
	 *
	 * @param <T>
	 *            the target type.
	 * @param serviceTypeName
	 *            the name of the service type to request.
	 * @param serviceType
	 *            the required type of the service to be requested.
	 * @return a valid and accessible {@link ADEPT2Service} instance of the given type if available.
	 * @throws RTServiceNotKnownException
	 *             if no matching service could be found.
	 */
	protected <T extends ADEPT2Service> T getServiceOfType(String serviceTypeName,
			Class<T> serviceType)
	{
		// Throws InvalidServiceStateException before the registry is asked when nobody is logged
		// on, and wraps a missing service as RTServiceNotKnownException, so callers need not
		// declare anything.
		SessionToken session = getSessionTokenOrException();
		try {
			return registry.getServiceOfType(session, serviceTypeName, serviceType);
		} catch (ServiceNotKnownException snke) {
			throw new RTServiceNotKnownException(snke);
		}
	}



	/* #### INTERNAL - SYSTEM INFORMATION #### */

	@Override
	public String getOperatingSystemName() {
		// These four getters read the standard JVM system properties of the local client machine,
		// not those of any server.
		return System.getProperty("os.name");
	}

	@Override
	public String getOperatingSystemVersion() {
		return System.getProperty("os.version");
	}

	@Override
	public String getOperatingSystemArchitecture() {
		return System.getProperty("os.arch");
	}

	@Override
	public String getJavaVersion() {
		return System.getProperty("java.version");
	}


	/**
	 * {@inheritDoc}
	 *
	 * @see Locale#getDefault() returned in case of no saved user locale
	 */
	@Override
	public Locale getUsedLocale(RichAgent agent) {
		// Null is rejected; the lookup then compares whole RichAgent objects with equals, unlike
		// the qualified-agent comparisons used elsewhere in this class.
		ArgChecks.notNull(agent, "agent");
		Locale ret = null;
		activeAgentLock.readLock().lock();
		try {
			// Only the first matching factory is used, because break ends the loop after it.
			for (ClientSessionFactory factory : clientSessionFactories) {
				if (factory.getAuthenticatedAgent().equals(agent)) {
					SessionToken session = factory.getSessionToken();
					try {
						// The org model manager is resolved with the active agent's session, while
						// the preferred locale is queried with the session of the matching agent.
						ret = getOrgModelManager().getClientAdministration().getPreferredLocale(session);
					} catch (DataSourceException dse) {
						String msg = String.format("Could not determine preferred locale of agent %s.", agent);
						logger.log(Level.INFO, msg, dse);
					}
					break;
				}
			}
		} finally {
			activeAgentLock.readLock().unlock();
		}

		// Falls back to the JVM default when the agent is not among the factories, when the lookup
		// failed, or when no locale is stored for the agent.
		if (ret == null) {
			ret = Locale.getDefault();
		}
		return ret;
	}


	@Override
	public Locale getDefaultLocale() {
		return Locale.getDefault();
	}


	@Override
	public String getDefaultCharset()
	{
		// Reports the name of the JVM's default charset on this client.
		return Charset.defaultCharset().name();
	}


	@Override
	public RichAgent[] getLoggedOnAgents() {
		activeAgentLock.readLock().lock();
		try {
			// Builds a new array in factory order, with index i holding factory i's authenticated
			// agent.
			final RichAgent[] ret = new RichAgent[clientSessionFactories.length];
			for (int i = 0; i < clientSessionFactories.length; i++) {
				ret[i] = clientSessionFactories[i].getAuthenticatedAgent();
			}
			return ret;
		} finally {
			activeAgentLock.readLock().unlock();
		}
	}


	@Override
	public Map<RichAgent, URI[]> getRuntimeManagerURIs() {
		activeAgentLock.readLock().lock();
		try {
			final Map<RichAgent, URI[]> ret =
					new HashMap<RichAgent, URI[]>(clientSessionFactories.length);
			// Resolved once with the active agent's session. Every agent is mapped to this same
			// URI array instance, so with two agents logged on, both entries share the one array.
			final URI[] rtMgr = getRuntimeManager().getURIs();
			for (int i = 0; i < clientSessionFactories.length; i++) {
				ret.put(clientSessionFactories[i].getAuthenticatedAgent(), rtMgr);
			}
			return ret;
		} finally {
			activeAgentLock.readLock().unlock();
		}
	}


	// Server shutdown and return events are ignored, because this service tracks no server
	// connections.
	@Override
	public void serverShutdown(String serverName, URI[] serverURIs, long shutdownTime, long estimatedDowntime) {
		// nothing to do
	}

	@Override
	public void serverReturned(String serverName, URI[] serverURIs) {
		// nothing to do
	}


	/** Convenience method returning a valid session token from an existing client session factory. */
	protected SessionToken getSessionTokenOrException() {
		// The token comes from the active factory at the moment of the call.
		return getClientSessionFactoryOrException().getSessionToken();
	}


	/** Convenience method returning a  client session factory if any agent is currently logged on. */
	protected ClientSessionFactory getClientSessionFactoryOrException() {
		// A single read of the volatile field into a local, so a concurrent logoff cannot null it
		// between the check and the return; no lock is taken here.
		ClientSessionFactory csf = clientSessionFactory;
		if (csf == null) {
			String msg = "Currently no agent is logged on. Therefore no service can be retrieved.";
			throw new InvalidServiceStateException(msg);
		}
		return csf;
	}
}
