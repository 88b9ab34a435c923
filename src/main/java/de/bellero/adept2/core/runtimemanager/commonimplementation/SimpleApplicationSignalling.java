/*
 * Turns completion signals from executed components into two effects: a report to the execution
 * manager through PersistingActivityTermination, and a final state recorded in the
 * ActivityManager. Each application* method runs between sessionActive and sessionFinished. It
 * looks the activity up by session ID via terminating, reports unless the activity is view-only,
 * and records the matching TerminatedActivityState in a finally block, so the state is recorded
 * even when reporting fails. Signals and savepoint flushes take shorter paths that do not end the
 * activity. The helper is created in the constructor, initialised in init, started in start and
 * shut down in shutdown.
 */
package de.bellero.adept2.core.runtimemanager.commonimplementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.service.AbstractADEPT2Service;
import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.executionmanager.persistence.PersistingActivityTermination;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.runtimeenvironment.GUIContext;
import de.bellero.adept2.model.runtimeenvironment.TerminatedActivityState;
import de.bellero.adept2.model.runtimeenvironment.TerminatedActivityState.TerminatedState;

import java.util.logging.Level;

/**
 * Leitet die Zustandsmeldungen der ausgefuehrten Komponenten an den Execution Manager weiter: die Aktivitaet wird
 * im {@link ActivityManager} als endend markiert, ihr GUI-Kontext geschlossen, das Ende ueber eine
 * {@link PersistingActivityTermination} (die nicht zustellbare Meldungen im Datenverzeichnis sichert und spaeter
 * nachliefert) gemeldet und danach der Endzustand im Activity Manager eingetragen. Aktivitaeten im Modus
 * {@link ProcessConstants.ExecutionMode#VIEW_ONLY} melden nichts an den Execution Manager.
 */
public class SimpleApplicationSignalling extends AbstractSubService<AbstractADEPT2Service> implements
    ApplicationSignalling {

  protected final Registry registry;

  protected final ActivityManager activityManager;

  /** Meldet das Ende der Aktivitaeten an den Execution Manager und sichert nicht zustellbare Meldungen. */
  protected final PersistingActivityTermination activityTermination;

  /**
   * @param service der Dienst, zu dem die Signalisierung gehoert
   * @param registry die Registry
   * @param activityManager verwaltet die laufenden Aktivitaeten
   * @param dataDir das Datenverzeichnis fuer nicht zustellbare Meldungen
   * @throws ConfigurationException wenn das Datenverzeichnis nicht verwendbar ist
   */
  public SimpleApplicationSignalling(AbstractADEPT2Service service, Registry registry, ActivityManager activityManager,
        String dataDir) throws ConfigurationException {
    super(service);
    this.registry = registry;
    this.activityManager = activityManager;
    // The helper is owned by this object, and the same instance is handed to the activity manager,
    // so both use one termination helper.
    this.activityTermination = new PersistingActivityTermination(service, registry, dataDir);
    activityManager.setPersistingActivityTermination(this.activityTermination);
  }

  /**
   * Initialisiert die Signalisierung mit der Session Factory des Dienstes.
   */
  public void init(SessionFactory sessionFactory) throws AbortServiceException {
    // The inherited init runs first, then the helper receives the session factory; this must
    // happen before start, which starts the helper.
    super.init();
    this.activityTermination.init(sessionFactory);
  }

  @Override
  public void start() throws AbortServiceException {
    super.start();
    this.activityTermination.start();
  }

  @Override
  public void shutdown(boolean emergency) {
    // The helper is stopped through terminate before the inherited shutdown runs, and a subclass
    // can extend terminate.
    this.terminate(emergency);
    super.shutdown(emergency);
  }

  /**
   * Beendet die Weitergabe der Meldungen.
   *
   * @param emergency ob es sich um eine Notabschaltung handelt
   */
  protected void terminate(boolean emergency) {
    this.activityTermination.shutdown(emergency);
  }

  /**
   * Markiert die Aktivitaet als endend und schliesst ihren GUI-Kontext.
   *
   * @return den Kontext der Aktivitaet oder <code>null</code>, wenn sie nicht (mehr) bekannt ist
   */
  protected ActivityContext terminating(SessionToken session, String sessionID, String what) {
    if (this.logger.isLoggable(Level.INFO)) {
      this.logger.info(String.format("Application %s - SID '%s'.", what, sessionID));
    }
    // activityTerminating both returns the context and marks the activity as ending. An unknown
    // session ID gives null, which is logged as a warning; the caller then returns without
    // reporting or recording anything.
    ActivityContext context = this.activityManager.activityTerminating(session, sessionID);
    if (context == null) {
      this.logger.warning(String.format("No running activity known for SID '%s'. Ignoring '%s'.", sessionID, what));
      return null;
    }
    GUIContext guiContext = context.getGUIContext();
    // The GUI context is closed before anything is reported, for every kind of termination,
    // including failures.
    if (guiContext != null) {
      guiContext.close();
    }
    return context;
  }

  /**
   * @return ob das Ende der Aktivitaet an den Execution Manager gemeldet wird
   */
  protected boolean reportsTermination(ActivityContext context) {
    // A missing execution context counts as reportable; only an explicit VIEW_ONLY mode suppresses
    // the report. For example, mode VIEW_ONLY returns false, so the finally block still records
    // the final state, but the execution manager hears nothing.
    return context.getExecutionContext() == null
          || !ProcessConstants.ExecutionMode.VIEW_ONLY.equals(context.getExecutionContext().getExecutionMode());
  }

  /**
   * Returns null when there is no execution context, so the reporting calls then receive a null
   * data container.
   */
  protected DataContainer getDataContainer(ActivityContext context) {
    return context.getExecutionContext() == null ? null : context.getExecutionContext().getDataContainer();
  }

  /**
   * Logs at SEVERE with the exception attached and lists all execution manager URIs of the
   * activity. The failure is not rethrown, so the caller's finally block still records the state.
   */
  protected void logNotSignalled(EBPInstanceReference activity, String what, InvalidActivityStateException iase) {
    String msg = "Couldn't signal '%s' of activity %s to the execution manager %s.";
    this.logger.log(Level.SEVERE, String.format(msg, what, activity,
          java.util.Arrays.toString(activity.getExecutionManagerURIs())), iase);
  }

  @Override
  public void applicationClosed(SessionToken session, String sessionID) {
    // sessionActive is matched by sessionFinished in the outer finally, which also runs on the
    // early return when terminating finds no context.
    super.sessionActive(session);
    try {
      ActivityContext context = this.terminating(session, sessionID, "closed");
      if (context == null) {
        return;
      }
      EBPInstanceReference activity = context.getActivity();
      try {
        if (this.reportsTermination(context)) {
          // Only InvalidActivityStateException is caught here. Any other exception propagates,
          // after the inner finally has recorded the CLOSED state.
          this.activityTermination.activityFinished(session, activity, this.getDataContainer(context));
        }
      } catch (InvalidActivityStateException iase) {
        this.logNotSignalled(activity, "finished", iase);
      } finally {
        // Recorded in finally, so the ActivityManager gets the final state even when the report
        // fails or is skipped for a view-only activity.
        this.activityManager.activityTerminated(session, sessionID, new TerminatedActivityState(TerminatedState.CLOSED));
      }
    } finally {
      super.sessionFinished(session);
    }
  }

  @Override
  public void applicationSuspended(SessionToken session, String sessionID) {
    super.sessionActive(session);
    try {
      ActivityContext context = this.terminating(session, sessionID, "suspended");
      if (context == null) {
        return;
      }
      EBPInstanceReference activity = context.getActivity();
      try {
        if (this.reportsTermination(context)) {
          // As with closing, suspension hands over the current data container.
          this.activityTermination.activitySuspended(session, activity, this.getDataContainer(context));
        }
      } catch (InvalidActivityStateException iase) {
        this.logNotSignalled(activity, "suspended", iase);
      } finally {
        this.activityManager.activityTerminated(session, sessionID,
              new TerminatedActivityState(TerminatedState.SUSPENDED));
      }
    } finally {
      super.sessionFinished(session);
    }
  }

  @Override
  public void applicationSuspended(SessionToken session, String sessionID, long timeout) {
    super.sessionActive(session);
    try {
      ActivityContext context = this.terminating(session, sessionID, "suspended with timeout");
      if (context == null) {
        return;
      }
      EBPInstanceReference activity = context.getActivity();
      try {
        if (this.reportsTermination(context)) {
          this.activityTermination.activitySuspended(session, activity, this.getDataContainer(context));
        }
      } catch (InvalidActivityStateException iase) {
        this.logNotSignalled(activity, "suspended", iase);
      } finally {
        // Follows the same path as plain suspension, except that the final state is built from the
        // timeout instead of TerminatedState.SUSPENDED.
        this.activityManager.activityTerminated(session, sessionID, new TerminatedActivityState(timeout));
      }
    } finally {
      super.sessionFinished(session);
    }
  }

  @Override
  public void applicationReset(SessionToken session, String sessionID) {
    super.sessionActive(session);
    try {
      ActivityContext context = this.terminating(session, sessionID, "reset");
      if (context == null) {
        return;
      }
      EBPInstanceReference activity = context.getActivity();
      try {
        if (this.reportsTermination(context)) {
          // A reset reports no data container, unlike close, suspend and failure.
          this.activityTermination.activityReset(session, activity);
        }
      } catch (InvalidActivityStateException iase) {
        this.logNotSignalled(activity, "reset", iase);
      } finally {
        this.activityManager.activityTerminated(session, sessionID, new TerminatedActivityState(TerminatedState.RESET));
      }
    } finally {
      super.sessionFinished(session);
    }
  }

  @Override
  public void applicationResetTo(SessionToken session, String sessionID, String savepoint, boolean keepSavepoint) {
    super.sessionActive(session);
    try {
      ActivityContext context = this.terminating(session, sessionID, "reset to savepoint");
      if (context == null) {
        return;
      }
      EBPInstanceReference activity = context.getActivity();
      try {
        if (this.reportsTermination(context)) {
          this.activityTermination.activityResetTo(session, activity, savepoint);
        }
      } catch (InvalidActivityStateException iase) {
        this.logNotSignalled(activity, "reset to savepoint " + savepoint, iase);
      } finally {
        // Records the same RESET state as a plain reset; the savepoint only appears in the report
        // above.
        this.activityManager.activityTerminated(session, sessionID, new TerminatedActivityState(TerminatedState.RESET));
      }
    } finally {
      super.sessionFinished(session);
    }
  }

  @Override
  public void applicationFailed(SessionToken session, String sessionID, String errorMessage, String state,
        long errorCode) {
    super.sessionActive(session);
    try {
      ActivityContext context = this.terminating(session, sessionID, "failed");
      if (context == null) {
        return;
      }
      EBPInstanceReference activity = context.getActivity();
      try {
        if (this.reportsTermination(context)) {
          // The error message, state and code go into the report and, below, into the recorded
          // TerminatedActivityState.
          this.activityTermination.activityFailed(session, activity, this.getDataContainer(context), errorMessage,
                state, errorCode);
        }
      } catch (InvalidActivityStateException iase) {
        this.logNotSignalled(activity, "failed", iase);
      } finally {
        this.activityManager.activityTerminated(session, sessionID,
              new TerminatedActivityState(errorMessage, state, errorCode));
      }
    } finally {
      super.sessionFinished(session);
    }
  }

  @Override
  public void applicationSignaled(SessionToken session, String sessionID, int signal) {
    super.sessionActive(session);
    try {
      // A signal does not end the activity, so there is no terminating step, no GUI close and no
      // report to the execution manager; the signal only goes to the activity manager.
      this.activityManager.activitySignalled(session, sessionID, signal);
    } finally {
      super.sessionFinished(session);
    }
  }

  @Override
  public void flushSavepoint(SessionToken session, String sessionID, String savepoint, DataContainer dc) {
    super.sessionActive(session);
    try {
      // Looks the activity up by session ID without marking it as ending or touching its GUI
      // context; getFirst takes the activity from the returned pair.
      EBPInstanceReference activity = this.activityManager.getExecutionContext(session, sessionID).getFirst();
      try {
        // A null savepoint flushes the plain data container; otherwise the container is stored
        // under the named savepoint. For example, "sp1" calls flushSavepoint with "sp1", while
        // null calls flushDataContainer.
        if (savepoint == null) {
          this.activityTermination.flushDataContainer(session, activity, dc);
        } else {
          this.activityTermination.flushSavepoint(session, activity, dc, savepoint);
        }
      } catch (InvalidActivityStateException iase) {
        // Failures are logged, not rethrown, and no final state is recorded here, because this
        // path does not terminate the activity.
        this.logNotSignalled(activity, "savepoint " + savepoint, iase);
      }
    } finally {
      super.sessionFinished(session);
    }
  }
}
