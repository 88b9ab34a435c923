/*
 * Forwards each termination call for an activity (finished, suspended, reset, reset-to, failed,
 * flush) to the execution manager found through the registry. When forwarding fails for a reason
 * judged temporary and a data directory exists, the call is written as a schema-validated XML file
 * and replayed later. Replay runs on a single-thread executor: at start and after each
 * successfully forwarded call, checkPersistedCalls reads every XML file in the directory and
 * submits an UnpersistCall, which replays each entry under a substitute session token and then
 * deletes its file. The persistedActs monitor guards file writes, the unpersistor field and
 * rewrittenFiles, so at most one replay run is pending at a time and a file rewritten during a run
 * is kept. init must run before start or any termination call, because it sets the session factory
 * and the executor.
 */
package de.bellero.adept2.core.executionmanager.persistence;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.service.AbstractADEPT2Service;
import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.InvalidServiceStateException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SecurityTokenIntegrityException;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.executionmanager.ActivityTermination;
import de.bellero.adept2.core.executionmanager.ExecutionManager;
import de.bellero.adept2.core.executionmanager.persistence.xml.PersActTermXMLConstants;
import de.bellero.adept2.core.executionmanager.persistence.xml.PersActTermXMLConstants.ActTerminationPersistence;
import de.bellero.adept2.core.executionmanager.persistence.xml.PersActTermXMLExport;
import de.bellero.adept2.core.executionmanager.persistence.xml.PersActTermXMLImport;
import de.bellero.adept2.model.communication.ServiceConnectionException;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.util.FileSuffixFilter;
import de.bellero.adept2.util.LockException;
import de.bellero.adept2.util.io.IoTools;
import de.bellero.adept2.util.threading.CleanupRunnable;
import de.bellero.adept2.util.threading.ExecutorTools;
import de.bellero.adept2.util.xml.XMLFormatException;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.validation.Schema;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class PersistingActivityTermination extends AbstractSubService<AbstractADEPT2Service> implements ActivityTermination {

	/**
	 * Type codes stored in each persisted file; UnpersistCall switches on them to choose the call
	 * to replay, so files already on disk keep whatever code they were written with.
	 */
	private static final byte FINISHED = 0x0;
	private static final byte SUSPENDED = 0x1;
	private static final byte RESET = 0x2;
	private static final byte FAILED = 0x3;
	private static final byte RESET_TO = 0x5;
	private static final byte FLUSH = 0x6;

	protected final Registry registry;
	/**
	 * Set by init; UnpersistCall uses it to build the caller token and the substitute token for
	 * each replayed entry.
	 */
	protected SessionFactory sessionFactory;

	/**
	 * Null when no data directory is configured; then nothing is persisted, persistedActs is null,
	 * and a failed manager lookup throws instead of being logged.
	 */
	protected final File dir;

	/**
	 * Created in init with one worker, so replay runs execute one after another on that thread,
	 * never on the caller's.
	 */
	protected ExecutorService terminator;

	/**
	 * Activities that currently have a persisted call file; null exactly when dir is null. Its
	 * monitor also guards unpersistor, rewrittenFiles and each file write.
	 */
	protected final Set<EBPInstanceReference> persistedActs;

	/**
	 * The pending or running replay task, or null when there is none; set under the persistedActs
	 * monitor in checkPersistedCalls and cleared in UnpersistCall's finally block.
	 */
	protected Runnable unpersistor;

	/**
	 * Names of files written while a replay run is scheduled or running. Guarded by the
	 * persistedActs monitor and cleared when that run ends.
	 */
	private final Set<String> rewrittenFiles = new HashSet<>();

	/**
	 * Written into every persisted file; replay skips files that carry a different non-null
	 * cluster name.
	 */
	private final String clusterName;

	/**
	 * getDir may throw ConfigurationException when the persistence subdirectory cannot be created,
	 * so construction fails instead of running without storage.
	 */
	public PersistingActivityTermination(AbstractADEPT2Service service, Registry registry, String dataDir) throws ConfigurationException {
		super(service);
		this.registry = registry;
		if (dataDir != null) {
			this.dir = getDir(dataDir);
			this.persistedActs = Collections.synchronizedSet(new HashSet<EBPInstanceReference>());
		} else {
			this.dir = null;
			this.persistedActs = null;
		}
		this.unpersistor = null;
		this.clusterName = registry.getClusterName();
	}

	public void init(SessionFactory sFactory) {
		this.sessionFactory = sFactory;
		this.terminator = ExecutorTools.createExecutor(1, "PersistedActivityTerminator", this.logger, false);
	}

	@Override
	public void start() throws AbortServiceException {
		// fillActSet true loads the activities of files already on disk into persistedActs,
		// because the set starts out empty after construction.
		if (this.dir != null) {
			this.checkPersistedCalls(true);
		}
	}

	@Override
	public void shutdown(boolean emergency) {
		if (emergency) {
			// shutdownNow interrupts a running replay run; in both branches the call then waits
			// for the executor to finish.
			this.terminator.shutdownNow();
		} else {
			this.terminator.shutdown();
		}
		ExecutorTools.awaitTermination(this.terminator);
	}

	/**
	 * Returns the subdirectory "ClientPersistence" of dataDir, creating it and any missing
	 * parents; a failed mkdirs or a SecurityException is turned into a ConfigurationException.
	 */
	protected File getDir(String dataDir) throws ConfigurationException {
		File ret = new File(dataDir, "ClientPersistence");
		try {
			if (!ret.exists()) {
				boolean success = ret.mkdirs();
				if (!success) {
					String msg = "The client persistence directory '%s' could not be created and does not exist yet either!";
					throw new ConfigurationException(String.format(msg, ret));
				}
			}
		} catch (SecurityException e) {
			String msg = "The client persistence directory '%s' could not be accessed and  does not exist yet either!";
			throw new ConfigurationException(String.format(msg, ret));
		}
		return ret;
	}

	/**
	 * Looks up the ExecutionManager at the activity's URIs and returns its ActivityTermination, or
	 * null when the lookup fails. For a live call without a data directory the failure becomes an
	 * InternalServiceException, since the call could not be stored; with a directory it is logged
	 * at INFO and the caller persists the call. During replay (persisted true) the failure is
	 * silent and the entry keeps its file.
	 */
	protected ActivityTermination getActivityTermination(SessionToken session, EBPInstanceReference activity, boolean persisted) {
		ActivityTermination ret = null;
		try {
			ret = this.registry.getService(session, activity.getExecutionManagerURIs(), ExecutionManager.class).getActivityTermination();
		} catch (ServiceNotKnownException | RuntimeException ex) {
			if (!persisted) {
				String msg = "Could not signal the termination of activity '%s' since the corresponding execution manager could not be retrieved, possibly due to a misconfiguration.";
				msg = String.format(msg, activity);
				if (this.dir == null) {
					throw new InternalServiceException(msg, ex);
				}
				this.logger.log(Level.INFO, msg, ex);
			}
		}
		return ret;
	}

	@Override
	public void activityFinished(SessionToken session, EBPInstanceReference activity, DataContainer dataContainer) throws InvalidActivityStateException {
		boolean successful = false;
		ActivityTermination at = getActivityTermination(session, activity, false);
		if (at == null) {
			String msg = "Could not retrieve activity termination.";
			this.persistCallIfAppropriate(FINISHED, session, activity, dataContainer, null, null, Long.MIN_VALUE, System.currentTimeMillis(), null, msg);
		} else {
			try {
				at.activityFinished(session, activity, dataContainer);
				successful = true;
			} catch (ServiceConnectionException sce) {
				String msg = "Could not signal activity '%s' finished since no connection could be established to the corresponding execution manager '%s'.";
				this.persistCallIfAppropriate(FINISHED, session, activity, dataContainer, null, null, Long.MIN_VALUE, System.currentTimeMillis(), sce, msg, activity, Arrays.toString(activity.getExecutionManagerURIs()));
			} catch (InvalidServiceStateException isse) {
				String msg = "Could not signal activity '%s' finished since the execution manager '%s' is shutting down.";
				this.persistCallIfAppropriate(FINISHED, session, activity, dataContainer, null, null, Long.MIN_VALUE, System.currentTimeMillis(), isse, msg, activity, Arrays.toString(activity.getExecutionManagerURIs()));
			} catch (RuntimeException re) {
				String msg = "Could not signal activity '%s' finished due to unexpected problems in the execution manager '%s'.";
				this.persistCallIfAppropriate(FINISHED, session, activity, dataContainer, null, null, Long.MIN_VALUE, System.currentTimeMillis(), re, msg, activity, Arrays.toString(activity.getExecutionManagerURIs()));
			}
		}
		// Only after a successful forward: a reachable manager makes this a good moment to replay
		// older persisted calls. fillActSet is false because persistedActs is already kept current
		// by persistCallIfAppropriate.
		if (successful && this.dir != null) {
			this.checkPersistedCalls(false);
		}
	}

	@Override
	public void activitySuspended(SessionToken session, EBPInstanceReference activity, DataContainer dataContainer) throws InvalidActivityStateException {
		// Delegates with a null savepoint, which is stored in the arbMsg slot of the file.
		this.activitySuspended(session, activity, dataContainer, null);
	}

	@Override
	public void activitySuspended(SessionToken session, EBPInstanceReference activity, DataContainer dataContainer, String savepoint) throws InvalidActivityStateException {
		boolean successful = false;
		ActivityTermination at = getActivityTermination(session, activity, false);
		if (at == null) {
			String msg = "Could not retrieve activity termination.";
			this.persistCallIfAppropriate(SUSPENDED, session, activity, dataContainer, savepoint, null, Long.MIN_VALUE, System.currentTimeMillis(), null, msg);
		} else {
			try {
				at.activitySuspended(session, activity, dataContainer, savepoint);
				successful = true;
			} catch (ServiceConnectionException sce) {
				String msg = "Could not signal activity '%s' suspended since no connection could be established to the corresponding execution manager '%s'.";
				this.persistCallIfAppropriate(SUSPENDED, session, activity, dataContainer, savepoint, null, Long.MIN_VALUE, System.currentTimeMillis(), sce, msg, activity, Arrays.toString(activity.getExecutionManagerURIs()));
			} catch (InvalidServiceStateException isse) {
				String msg = "Could not signal activity '%s' suspended since the execution manager '%s' is shutting down.";
				this.persistCallIfAppropriate(SUSPENDED, session, activity, dataContainer, savepoint, null, Long.MIN_VALUE, System.currentTimeMillis(), isse, msg, activity, Arrays.toString(activity.getExecutionManagerURIs()));
			} catch (RuntimeException re) {
				String msg = "Could not signal activity '%s' suspended due to unexpected problems in the execution manager '%s'.";
				this.persistCallIfAppropriate(SUSPENDED, session, activity, dataContainer, savepoint, null, Long.MIN_VALUE, System.currentTimeMillis(), re, msg, activity, Arrays.toString(activity.getExecutionManagerURIs()));
			}
		}
		if (successful && this.dir != null) {
			this.checkPersistedCalls(false);
		}
	}

	@Override
	public void activityReset(SessionToken session, EBPInstanceReference activity) throws InvalidActivityStateException {
		boolean successful = false;
		ActivityTermination at = getActivityTermination(session, activity, false);
		if (at == null) {
			String msg = "Could not retrieve activity termination.";
			this.persistCallIfAppropriate(RESET, session, activity, null, null, null, Long.MIN_VALUE, System.currentTimeMillis(), null, msg);
		} else {
			try {
				at.activityReset(session, activity);
				successful = true;
			} catch (ServiceConnectionException sce) {
				String msg = "Could not signal activity '%s' reset since no connection could be established to the corresponding execution manager '%s'.";
				this.persistCallIfAppropriate(RESET, session, activity, null, null, null, Long.MIN_VALUE, System.currentTimeMillis(), sce, msg, activity, Arrays.toString(activity.getExecutionManagerURIs()));
			} catch (InvalidServiceStateException isse) {
				String msg = "Could not signal activity '%s' reset since the execution manager '%s' is shutting down.";
				this.persistCallIfAppropriate(RESET, session, activity, null, null, null, Long.MIN_VALUE, System.currentTimeMillis(), isse, msg, activity, Arrays.toString(activity.getExecutionManagerURIs()));
			} catch (RuntimeException re) {
				String msg = "Could not signal activity '%s' reset due to unexpected problems in the execution manager '%s'.";
				this.persistCallIfAppropriate(RESET, session, activity, null, null, null, Long.MIN_VALUE, System.currentTimeMillis(), re, msg, activity, Arrays.toString(activity.getExecutionManagerURIs()));
			}
		}
		if (successful && this.dir != null) {
			this.checkPersistedCalls(false);
		}
	}

	@Override
	public void activityResetTo(SessionToken session, EBPInstanceReference activity, String savepoint) throws InvalidActivityStateException {
		boolean successful = false;
		ActivityTermination at = getActivityTermination(session, activity, false);
		if (at == null) {
			String msg = "Could not retrieve activity termination.";
			this.persistCallIfAppropriate(RESET_TO, session, activity, null, savepoint, null, Long.MIN_VALUE, System.currentTimeMillis(), null, msg);
		} else {
			try {
				at.activityResetTo(session, activity, savepoint);
				successful = true;
			} catch (ServiceConnectionException sce) {
				String msg = "Could not signal activity '%s' reset to '%s' since no connection could be established to the corresponding execution manager '%s'.";
				this.persistCallIfAppropriate(RESET_TO, session, activity, null, savepoint, null, Long.MIN_VALUE, System.currentTimeMillis(), sce, msg, activity, savepoint, Arrays.toString(activity.getExecutionManagerURIs()));
			} catch (InvalidServiceStateException isse) {
				String msg = "Could not signal activity '%s' reset to '%s' since the execution manager '%s' is shutting down.";
				this.persistCallIfAppropriate(RESET_TO, session, activity, null, savepoint, null, Long.MIN_VALUE, System.currentTimeMillis(), isse, msg, activity, savepoint, Arrays.toString(activity.getExecutionManagerURIs()));
			} catch (RuntimeException re) {
				String msg = "Could not signal activity '%s' reset to '%s' due to unexpected problems in the execution manager '%s'.";
				this.persistCallIfAppropriate(RESET_TO, session, activity, null, savepoint, null, Long.MIN_VALUE, System.currentTimeMillis(), re, msg, activity, savepoint, Arrays.toString(activity.getExecutionManagerURIs()));
			}
		}
		if (successful && this.dir != null) {
			this.checkPersistedCalls(false);
		}
	}

	@Override
	public void activityFailed(SessionToken session, EBPInstanceReference activity, DataContainer dataContainer, String errorMessage, String state, long errorCode) throws InvalidActivityStateException {
		boolean successful = false;
		ActivityTermination at = getActivityTermination(session, activity, false);
		if (at == null) {
			String msg = "Could not retrieve activity termination.";
			this.persistCallIfAppropriate(FAILED, session, activity, dataContainer, errorMessage, state, errorCode, System.currentTimeMillis(), null, msg);
		} else {
			try {
				at.activityFailed(session, activity, dataContainer, errorMessage, state, errorCode);
				successful = true;
			} catch (ServiceConnectionException sce) {
				String msg = "Could not signal activity '%s' failed since no connection could be established to the corresponding execution manager '%s'.";
				this.persistCallIfAppropriate(FAILED, session, activity, dataContainer, errorMessage, state, errorCode, System.currentTimeMillis(), sce, msg, activity, Arrays.toString(activity.getExecutionManagerURIs()));
			} catch (InvalidServiceStateException isse) {
				String msg = "Could not signal activity '%s' failed since the execution manager '%s' is shutting down.";
				this.persistCallIfAppropriate(FAILED, session, activity, dataContainer, errorMessage, state, errorCode, System.currentTimeMillis(), isse, msg, activity, Arrays.toString(activity.getExecutionManagerURIs()));
			} catch (RuntimeException re) {
				String msg = "Could not signal activity '%s' failed due to unexpected problems in the execution manager '%s'.";
				this.persistCallIfAppropriate(FAILED, session, activity, dataContainer, errorMessage, state, errorCode, System.currentTimeMillis(), re, msg, activity, Arrays.toString(activity.getExecutionManagerURIs()));
			}
		}
		if (successful && this.dir != null) {
			this.checkPersistedCalls(false);
		}
	}

	@Override
	public void flushSavepoint(SessionToken session, EBPInstanceReference activity, DataContainer dataContainer, String savepoint) throws InvalidActivityStateException {
		boolean successful = false;
		ActivityTermination at = getActivityTermination(session, activity, false);
		if (at == null) {
			String msg = "Could not retrieve activity termination.";
			this.persistCallIfAppropriate(FLUSH, session, activity, dataContainer, savepoint, null, Long.MIN_VALUE, System.currentTimeMillis(), null, msg);
		} else {
			try {
				at.flushSavepoint(session, activity, dataContainer, savepoint);
				successful = true;
			} catch (ServiceConnectionException sce) {
				String msg = "Could not flush savepoint '%s' of data container for activity '%s' since no connection could be established to the corresponding execution manager '%s'.";
				this.persistCallIfAppropriate(FLUSH, session, activity, dataContainer, savepoint, null, Long.MIN_VALUE, System.currentTimeMillis(), sce, msg, savepoint, activity, Arrays.toString(activity.getExecutionManagerURIs()));
			} catch (InvalidServiceStateException isse) {
				String msg = "Could not flush savepoint '%s' of data container for activity '%s' since the execution manager '%s' is shutting down.";
				this.persistCallIfAppropriate(FLUSH, session, activity, dataContainer, savepoint, null, Long.MIN_VALUE, System.currentTimeMillis(), isse, msg, savepoint, activity, Arrays.toString(activity.getExecutionManagerURIs()));
			} catch (RuntimeException re) {
				String msg = "Could not flush savepoint '%s' of data container for activity '%s' due to unexpected problems in the execution manager '%s'.";
				this.persistCallIfAppropriate(FLUSH, session, activity, dataContainer, savepoint, null, Long.MIN_VALUE, System.currentTimeMillis(), re, msg, savepoint, activity, Arrays.toString(activity.getExecutionManagerURIs()));
			}
		}
		if (successful && this.dir != null) {
			this.checkPersistedCalls(false);
		}
	}

	@Override
	public void flushDataContainer(SessionToken session, EBPInstanceReference activity, DataContainer dataContainer) throws InvalidActivityStateException {
		boolean successful = false;
		ActivityTermination at = getActivityTermination(session, activity, false);
		if (at == null) {
			String msg = "Could not retrieve activity termination.";
			this.persistCallIfAppropriate(FLUSH, session, activity, dataContainer, null, null, Long.MIN_VALUE, System.currentTimeMillis(), null, msg);
		} else {
			try {
				at.flushDataContainer(session, activity, dataContainer);
				successful = true;
			} catch (ServiceConnectionException sce) {
				String msg = "Could not flush data container for activity '%s' since no connection could be established to the corresponding execution manager '%s'.";
				this.persistCallIfAppropriate(FLUSH, session, activity, dataContainer, null, null, Long.MIN_VALUE, System.currentTimeMillis(), sce, msg, activity, Arrays.toString(activity.getExecutionManagerURIs()));
			} catch (InvalidServiceStateException isse) {
				String msg = "Could not flush data container for activity '%s' since the execution manager '%s' is shutting down.";
				this.persistCallIfAppropriate(FLUSH, session, activity, dataContainer, null, null, Long.MIN_VALUE, System.currentTimeMillis(), isse, msg, activity, Arrays.toString(activity.getExecutionManagerURIs()));
			} catch (RuntimeException re) {
				String msg = "Could not flush data container for activity '%s' due to unexpected problems in the execution manager '%s'.";
				this.persistCallIfAppropriate(FLUSH, session, activity, dataContainer, null, null, Long.MIN_VALUE, System.currentTimeMillis(), re, msg, activity, Arrays.toString(activity.getExecutionManagerURIs()));
			}
		}
		if (successful && this.dir != null) {
			this.checkPersistedCalls(false);
		}
	}

	/**
	 * @return an unmodifiable view of the activities having a persisted termination call
	 */
	public Collection<EBPInstanceReference> getPersistedActivities() {
		// Without a data directory an empty set is returned. Otherwise the result is a read-only
		// view backed by the live set, so it reflects later additions and removals.
		Collection<EBPInstanceReference> ret;
		if (this.persistedActs == null) {
			ret = Collections.emptySet();
		} else {
			ret = Collections.unmodifiableCollection(this.persistedActs);
		}
		return ret;
	}

	/**
	 * A null cause (no manager found) and connection or service-state exceptions count as
	 * temporary. An InternalServiceException counts only when its direct cause is an SQLException
	 * or a LockException. For example, one wrapping an IOException yields false, and the call is
	 * rethrown instead of persisted.
	 */
	protected boolean isTemporary(Throwable cause) {
		boolean ret = cause == null;
		ret = ret || cause instanceof ServiceConnectionException;
		ret = ret || cause instanceof InvalidServiceStateException;
		if (!ret && cause instanceof InternalServiceException) {
			Throwable innerCause = cause.getCause();
			ret = (innerCause != null) && (innerCause instanceof SQLException || innerCause instanceof LockException);
		}
		return ret;
	}

	/**
	 * args are formatted into logMsg. arbMsg holds the savepoint or the error message, depending
	 * on type.
	 */
	protected void persistCallIfAppropriate(byte type, SessionToken session, EBPInstanceReference activity,
			DataContainer dataContainer, String arbMsg, String state, long errorCode, long terminationTime, RuntimeException cause, String logMsg, Object... args) {
		boolean persist = true;
		Level level = Level.INFO;
		String persistMsg;
		if (this.dir == null) {
			persistMsg = "Cannot persist call to activity termination, no data directory!";
			persist = false;
			level = Level.WARNING;
		} else if (!isTemporary(cause)) {
			persistMsg = "Not persisting call to activity termination, cause is permanent!";
			persist = false;
			level = Level.WARNING;
		} else {
			persistMsg = "Persisting call to activity termination to retry it later.";
		}
		// The message is formatted only when it will be logged, so nothing is formatted at a
		// disabled level.
		if (this.logger.isLoggable(level)) {
			String msg = String.format(logMsg, args);
			msg = String.format("%s\n%s", persistMsg, msg);
			this.logger.log(level, msg, cause);
		}
		// When not persisting, the original runtime exception is rethrown so the caller still sees
		// the failure; with no cause the call is dropped after the warning.
		if (!persist) {
			if (cause != null) {
				throw cause;
			} else {
				return;
			}
		}
		// The file name is instanceID_nodeID_iteration.xml; for example instance "i7", node 3,
		// iteration 2 gives "i7_3_2.xml". There is one file per activity iteration, so a newer
		// persisted call for the same iteration overwrites the older one.
		StringBuilder builder = new StringBuilder();
		builder.append(activity.getInstanceID());
		builder.append("_");
		builder.append(activity.getNodeID());
		builder.append("_");
		builder.append(activity.getNodeIteration());
		builder.append(".xml");
		String filename = builder.toString();
		try {
			// The DataContainer-specific logger is handed to the XML export together with the
			// call's data.
			Logger lgr = this.service.getClassSpecificJulLogger(DataContainer.class);
			Document doc = PersActTermXMLExport.getDocumentForActTerminationPersistence(type, session, activity, this.clusterName,
					dataContainer, arbMsg, state, errorCode, terminationTime, lgr);
			Schema schema = PersActTermXMLConstants.getActTerminationPersistenceSchema();
			// Writing the file, recording the activity and marking the rewrite happen under one
			// monitor, so a replay run cannot delete the file between these steps. A pending or
			// running replay run read its files before unpersistor was set, so a name written now
			// is marked and that run will not delete this newer content.
			synchronized (this.persistedActs) {
				XMLHelperTools.writeDocumentToFile(doc, new File(this.dir, filename), schema);
				this.persistedActs.add(activity);
				if (this.unpersistor != null) {
					this.rewrittenFiles.add(filename);
				}
			}
		} catch (IOException ioe) {
			String msg = "An IOException occurred while trying to persist an activity termination call for activity '%s'!";
			msg = String.format(msg, activity);
			throw new InternalServiceException(msg, ioe);
		} catch (SAXException saxe) {
			String msg = "A SAXException occurred while trying to persist an activity termination call for activity '%s'!";
			msg = String.format(msg, activity);
			throw new InternalServiceException(msg, saxe);
		} catch (XMLFormatException xfe) {
			String msg = "An XMLFormatException occurred while trying to persist an activity termination call for activity '%s'!";
			msg = String.format(msg, activity);
			throw new InternalServiceException(msg, xfe);
		}
	}

	/**
	 * Under the monitor and only when no run is pending, reads every file on the calling thread,
	 * optionally fills persistedActs, and submits an UnpersistCall. The lambda given to
	 * CleanupRunnable closes every read entry through IoTools.closeLogged. Calls made while a run
	 * is pending do nothing, and their files are picked up by the next run.
	 */
	protected void checkPersistedCalls(boolean fillActSet) {
		synchronized (this.persistedActs) {
			if (this.unpersistor == null) {
				Map<ActTerminationPersistence, File> acts = readTerminatedActivties();
				if (fillActSet) {
					for (ActTerminationPersistence act : acts.keySet()) {
						this.persistedActs.add(act.getActivity());
					}
				}
				this.unpersistor = new CleanupRunnable(new UnpersistCall(acts), () -> IoTools.closeLogged(logger, acts.keySet()), logger);
				this.terminator.submit(this.unpersistor);
			}
		}
	}

	/**
	 * Lists the .xml files in dir; listFiles returns null on an I/O error or when dir is not a
	 * directory, and that gives an empty map. Each file is parsed and validated against the
	 * schema. A file that cannot be read or decoded is logged and skipped but stays on disk, so
	 * later runs try it again.
	 */
	protected Map<ActTerminationPersistence, File> readTerminatedActivties() {
		File[] files = this.dir.listFiles(new FileSuffixFilter(".xml"));
		Map<ActTerminationPersistence, File> ret;
		if (files != null) {
			ret = new HashMap<>(files.length);
			for (File f : files) {
				Document doc;
				try {
					Schema schema = PersActTermXMLConstants.getActTerminationPersistenceSchema();
					doc = XMLHelperTools.getDocumentFromFile(f, schema, null);
				} catch (FileNotFoundException fnfe) {
					String msg = "Cannot retrieve file '%s' containing a persisted termination. Retrying later.";
					this.logger.log(Level.INFO, String.format(msg, f), fnfe);
					continue;
				} catch (XMLFormatException xmlfe) {
					String msg;
					Level level;
					// A SAXParseException as cause is logged at WARNING; other format errors are
					// logged at INFO.
					if (xmlfe.getCause() instanceof SAXParseException) {
						msg = "Cannot read the file '%s' containing a persisted termination. Ignoring file and retrying later."
								+ " Maybe the file has been created by a version before 2.0.0. In this case please contact Example Vendor Ltd.";
						level = Level.WARNING;
					} else {
						msg = "Cannot read the file '%s' containing a persisted termination. Ignoring file and retrying later.";
						level = Level.INFO;
					}
					this.logger.log(level, String.format(msg, f), xmlfe);
					continue;
				} catch (IOException ioe) {
					String msg = "Cannot read the file '%s' containing a persisted termination. Ignoring file and retrying later.";
					this.logger.log(Level.INFO, String.format(msg, f), ioe);
					continue;
				} catch (SAXException saxe) {
					String msg = "Cannot parse the file '%s' containing a persisted termination. Ignoring file and retrying later.";
					this.logger.log(Level.INFO, String.format(msg, f), saxe);
					continue;
				}
				ProcessModelFactory factory;
				try {
					// The factory is looked up again for each file, after that file has parsed.
					factory = this.registry.getModelFactory("ProcessModelFactory", ProcessModelFactory.class);
				} catch (ServiceNotKnownException snke) {
					String msg = "Cannot retrieve the process model factory for unpersisting the activity termination call in file '%s'. Retrying later.";
					this.logger.log(Level.INFO, String.format(msg, f), snke);
					// Ends the scan with the entries read so far; the remaining files wait for a
					// later run.
					return ret;
				}
				try {
					Logger lgr = this.service.getClassSpecificJulLogger(DataContainer.class);
					// The key is the imported call and the value is its file, kept for deletion
					// after replay. HashMap gives no defined iteration order, so files are
					// replayed in no particular order.
					ret.put(PersActTermXMLImport.getActTerminationPersistenceFromDocument(doc, factory, lgr), f);
				} catch (ClassNotFoundException | IOException e) {
					String msg = "Cannot get persisted termination from XML file '%s'. Decoding binary data from Base64 failed. Ignoring file and retrying later.";
					this.logger.log(Level.INFO, String.format(msg, f), e);
				}
			}
		} else {
			ret = Collections.emptyMap();
		}
		return ret;
	}

	/**
	 * Replays each read entry on the terminator thread and deletes the file of each replayed
	 * entry.
	 */
	protected class UnpersistCall implements Runnable {
		protected final Map<ActTerminationPersistence, File> acts;

		protected UnpersistCall(Map<ActTerminationPersistence, File> acts) {
			this.acts = acts;
		}

		@Override
		public void run() {
			try {
				for (Entry<ActTerminationPersistence, File> entry : acts.entrySet()) {
					// A fresh caller token for this service's URIs is built for each entry.
					SessionToken callerSession = PersistingActivityTermination.this.sessionFactory.getSessionToken(getURIs());
					EBPInstanceReference activity = entry.getKey().getActivity();
					DataContainer dataContainer = entry.getKey().getDataContainer();
					SessionToken session;
					try {
						Map<String, String> attributes = new HashMap<>();
						// The delay is the time from termination to now, clamped to 0 when the
						// clock reads earlier; for example, terminated at 1000 and now 4500 gives
						// "3500". It is passed as an attribute of the substitute token built from
						// the stored token.
						long delay = 0;
						long currentTime = System.currentTimeMillis();
						if (currentTime > entry.getKey().getTerminationTime()) {
							delay = currentTime - entry.getKey().getTerminationTime();
						}
						attributes.put("TerminationSignalDelay", Long.toString(delay));
						session = PersistingActivityTermination.this.sessionFactory.getSubstituteSessionToken(callerSession, entry.getKey().getToken(), attributes);
					} catch (SecurityTokenIntegrityException stie) {
						String msg = "Cannot retrieve a substitute session token for processing persisted termination of activity '%s'. Retrying later.";
						PersistingActivityTermination.this.logger.log(Level.INFO, String.format(msg, activity), stie);
						// Skips only this entry; its file stays for the next run.
						continue;
					}
					// Skipped only when both cluster names are non-null and differ. The file and
					// the persistedActs entry stay, so the entry is skipped again on every later
					// run.
					if (registry.getClusterName() != null && entry.getKey().getClusterName() != null && !registry.getClusterName().equals(entry.getKey().getClusterName())) {
						// termination is meant for some other cluster
						String msg = "Found persisted termination for activity '%s' terminated in cluster '%s'. "
								+ "The current cluster is '%s' therefore I do not forward the activity termination but keep it persisted.";
						msg = String.format(msg, activity, entry.getKey().getClusterName(), registry.getClusterName());
						PersistingActivityTermination.this.logger.info(msg);
						continue;
					}

					// persisted true keeps lookup failures silent; a null result skips the entry
					// and leaves its file for the next run.
					ActivityTermination at = getActivityTermination(session, activity, true);
					if (at != null) {
						try {
							// The type byte from the file is matched against the constants, which
							// are compile-time constants and so valid case labels.
							switch (entry.getKey().getType()) {
							case FINISHED:
								at.activityFinished(session, activity, dataContainer);
								break;
							case SUSPENDED:
								at.activitySuspended(session, activity, dataContainer, entry.getKey().getArbMessage());
								break;
							case RESET:
								at.activityReset(session, activity);
								break;
							case FAILED:
								at.activityFailed(session, activity, dataContainer, entry.getKey().getArbMessage(), entry.getKey().getState(), entry.getKey().getErrorCode());
								break;
							case RESET_TO:
								at.activityResetTo(session, activity, entry.getKey().getArbMessage());
								break;
							case FLUSH:
								String savepoint = entry.getKey().getArbMessage();
								// A null arbMsg marks a call that came from flushDataContainer.
								if (savepoint == null) {
									at.flushDataContainer(session, activity, dataContainer);
								} else {
									at.flushSavepoint(session, activity, dataContainer, savepoint);
								}
								break;
							// An unknown type is only logged; execution continues below, so its
							// file is deleted.
							default:
								String msg = "The activity '%s' has the unknown activity termination type '%s'. Deleting persisted data.";
								msg = String.format(msg, activity, entry.getKey().getType());
								PersistingActivityTermination.this.logger.warning(msg);
								break;
							}
						} catch (InvalidActivityStateException iase) {
							String msg = "An InvalidActivityStateException occurred while trying to retry the persisted activity termination call for activity %s."
									+ " Probably the activity has been reset or executed otherwise.";
							msg = String.format(msg, activity);
							PersistingActivityTermination.this.logger.log(Level.INFO, msg, iase);
						}
						synchronized (PersistingActivityTermination.this.persistedActs) {
							// A name marked during this run means a newer call for the same
							// activity iteration was written over the replayed file, so both the
							// file and the persistedActs entry stay; remove also clears the mark.
							if (PersistingActivityTermination.this.rewrittenFiles.remove(entry.getValue().getName())) {
								continue;
							}
							PersistingActivityTermination.this.persistedActs.remove(activity);
							// A failed delete is only logged; the file is read and replayed again
							// on the next run.
							boolean deleted = entry.getValue().delete();
							if (!deleted) {
								String msg = "The client persistence file '%s' for activity '%s' could not be deleted!"
										+ " The activity termination call may be processed again, probably failing with an InvalidActivityStateException.";
								msg = String.format(msg, entry.getValue(), activity);
								PersistingActivityTermination.this.logger.severe(msg);
							}
						}
					}
				}
			} finally {
				// Runs in every case, so the next checkPersistedCalls can schedule a new run. The
				// marks only concern this run, and any rewritten file is read again by the next
				// one.
				synchronized (PersistingActivityTermination.this.persistedActs) {
					PersistingActivityTermination.this.unpersistor = null;
					PersistingActivityTermination.this.rewrittenFiles.clear();
				}
			}
		}
	}
}
