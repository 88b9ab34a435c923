/*
 * Validates and forwards control requests for activities: each public operation first asks the
 * ActivityManager for the activity's state, then hands the request to one of the abstract
 * send*Message methods that subclasses implement. State, property and termination queries are
 * passed to the ActivityManager unchanged. Activity lists are copied into remote iterators that
 * use the lifetimes given at construction. Aborting combines a kill request, a bounded wait for
 * termination and, if the activity still has not ended, a forced killActivity. init must supply
 * the session factory before getActivities is used, because that method reads it.
 */
package de.bellero.adept2.core.runtimemanager.commonimplementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.service.AbstractAuthenticatedService;
import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.service.ServiceAccessControlException;
import de.bellero.adept2.base.sessionmanagement.SecurityTokenIntegrityException;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.runtimemanager.ExecutionControlManager;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.collection.MemoryBasedCopyingRemoteIterator;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.runtimeenvironment.ActivityState;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.types.SerialisablePair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * Gemeinsame Grundlage der Execution Control Manager: prueft die Aktivitaeten gegen den {@link ActivityManager},
 * fordert sie ueber die abstrakten <code>send*Message</code>-Methoden zum Suspendieren, Beenden, Zuruecksetzen
 * oder Abbrechen auf und beendet eine Aktivitaet, die auf einen Abbruch nicht reagiert, ueber
 * {@link #killActivity(SessionToken, EBPInstanceReference)}.
 */
public abstract class AbstractExecutionControlManager extends AbstractSubService<AbstractAuthenticatedService>
    implements ExecutionControlManager {

  /** Die Session Factory des Dienstes, gesetzt mit {@link #init(SessionFactory)}. */
  protected SessionFactory sessionFactory;

  /** Verwaltet die laufenden Aktivitaeten und ihre Zustaende. */
  protected final ActivityManager activityManager;

  /** Anfaengliche Lebenszeit entfernter Iteratoren in Millisekunden. */
  protected final long remItInitAliveTime;

  /** Verlaengerung der Lebenszeit entfernter Iteratoren je Zugriff in Millisekunden. */
  protected final long remItAliveTimeExtension;

  /**
   * The activity manager goes through ArgChecks.notNull before it is stored. The two lifetimes are
   * not range-checked and are only used when toRemoteIterator builds iterators.
   */
  public AbstractExecutionControlManager(AbstractAuthenticatedService service, ActivityManager activityManager,
        long remItInitAliveTime, long remItAliveTimeExtension) {
    super(service);
    ArgChecks.notNull(activityManager, "activityManager");
    this.activityManager = activityManager;
    this.remItInitAliveTime = remItInitAliveTime;
    this.remItAliveTimeExtension = remItAliveTimeExtension;
  }

  /**
   * Initialisiert den Execution Control Manager mit der Session Factory des Dienstes.
   */
  public void init(SessionFactory sessionFactory) throws AbortServiceException {
    // The factory is stored before the inherited init runs. getActivities dereferences this field,
    // so calling it before init fails with a NullPointerException.
    ArgChecks.notNull(sessionFactory, "sessionFactory");
    this.sessionFactory = sessionFactory;
    super.init();
  }

  /** Sendet der Aktivitaet die Aufforderung zum Suspendieren. */
  protected abstract void sendSuspendMessage(SessionToken session, EBPInstanceReference activity);

  /** Sendet der Aktivitaet die Aufforderung zum regulaeren Beenden. */
  protected abstract void sendCloseMessage(SessionToken session, EBPInstanceReference activity);

  /** Sendet der Aktivitaet die Aufforderung zum Zuruecksetzen. */
  protected abstract void sendResetMessage(SessionToken session, EBPInstanceReference activity);

  /** Sendet der Aktivitaet die Aufforderung zum Abbrechen. */
  protected abstract void sendKillMessage(SessionToken session, EBPInstanceReference activity);

  /** Sendet der Aktivitaet ein Signal. */
  protected abstract void sendSignalMessage(SessionToken session, EBPInstanceReference activity, int signal);

  /** Beendet die Ausfuehrung einer Aktivitaet, die auf den Abbruch nicht reagiert hat, erzwungen. */
  protected abstract void killActivity(SessionToken parentSession, EBPInstanceReference activity);

  /**
   * @return eine Kindsitzung der gegebenen Sitzung
   */
  protected SessionToken getChildSession(SessionToken parentSession) {
    // This method is protected and not final, so a subclass can replace how child sessions are
    // obtained.
    return this.createChildSession(parentSession);
  }

  /**
   * Prueft, dass die Aktivitaet im Activity Manager registriert ist und laeuft.
   *
   * @throws IllegalArgumentException wenn sie unbekannt ist oder nicht laeuft
   */
  protected void checkRunning(SessionToken session, EBPInstanceReference activity) {
    ArgChecks.notNull(activity, "activity");
    ActivityState state = this.activityManager.getActivityState(session, activity);
    // A missing state and any state other than RUNNING are treated alike. For example, a SUSPENDED
    // activity yields "is not running (state: SUSPENDED)", and an unregistered one reports state
    // null.
    if (state == null || state.getState() != ActivityState.State.RUNNING) {
      String msg = "Activity '%s' is not running (state: %s).";
      throw new IllegalArgumentException(String.format(msg, activity, state == null ? null : state.getState()));
    }
  }

  @Override
  public void suspendActivity(SessionToken session, EBPInstanceReference activity) {
    // Delegates with propagate set to true.
    this.suspendActivity(session, activity, true);
  }

  @Override
  public void suspendActivity(SessionToken session, EBPInstanceReference activity, boolean propagate) {
    // Checking first means a request for an unknown or no longer running activity fails with
    // IllegalArgumentException and nothing is sent; finish, reset and signal below follow the same
    // pattern.
    this.checkRunning(session, activity);
    this.sendSuspendMessage(session, activity);
  }

  @Override
  public void finishActivity(SessionToken session, EBPInstanceReference activity) {
    this.checkRunning(session, activity);
    this.sendCloseMessage(session, activity);
  }

  @Override
  public void resetActivity(SessionToken session, EBPInstanceReference activity) {
    this.checkRunning(session, activity);
    this.sendResetMessage(session, activity);
  }

  @Override
  public void sendSignalToActivity(SessionToken session, EBPInstanceReference activity, int signal) {
    this.checkRunning(session, activity);
    this.sendSignalMessage(session, activity, signal);
  }

  @Override
  public void abortActivity(SessionToken session, EBPInstanceReference activity, long timeout) {
    // Uses propagate true and discards the boolean result, so callers of this overload cannot tell
    // whether the activity ended in time.
    this.abortActivity(session, activity, timeout, true);
  }

  @Override
  public boolean abortActivity(SessionToken session, EBPInstanceReference activity, long timeout, boolean propagate) {
    ArgChecks.notNull(activity, "activity");
    ActivityState state = this.activityManager.getActivityState(session, activity);
    // Unlike checkRunning, an activity in any registered state is accepted here; only an unknown
    // one is rejected.
    if (state == null) {
      throw new IllegalArgumentException(String.format("Activity '%s' is not registered.", activity));
    }
    // The kill request goes only to a running activity. For one in another state the method goes
    // straight on to waiting, so an activity that is already terminating can still be reported as
    // ended.
    if (state.getState() == ActivityState.State.RUNNING) {
      this.sendKillMessage(session, activity);
    }
    // A timeout of zero or less means there is no wait, and the result is false even if a kill
    // request was sent.
    if (timeout <= 0) {
      return false;
    }
    try {
      state = this.activityManager.waitForTermination(session, activity, timeout);
    } catch (InterruptedException ie) {
      // Restores the interrupt flag so callers further up still see the interruption; in this case
      // the activity is neither waited for further nor killed.
      Thread.currentThread().interrupt();
      return false;
    }
    // TERMINATED and TERMINATED_PENDING both count as success. For example, with timeout 5000, if
    // the wait returns RUNNING the message is logged, killActivity forces the end and false is
    // returned; if the wait returns TERMINATED, the result is true.
    if (state != null && state.getState() != ActivityState.State.TERMINATED
          && state.getState() != ActivityState.State.TERMINATED_PENDING) {
      if (this.logger.isLoggable(Level.INFO)) {
        String msg = "Activity '%s' did not terminate within %d ms after the abort request. Killing it.";
        this.logger.info(String.format(msg, activity, timeout));
      }
      this.killActivity(session, activity);
      return false;
    }
    return true;
  }

  @Override
  public boolean isRunning(SessionToken session, EBPInstanceReference activity) {
    ActivityState state = this.activityManager.getActivityState(session, activity);
    // An unknown activity (null state) counts as not running instead of raising an error, unlike
    // checkRunning.
    return state != null && state.getState() == ActivityState.State.RUNNING;
  }

  @Override
  public ActivityState getActivityState(SessionToken session, EBPInstanceReference activity) {
    return this.activityManager.getActivityState(session, activity);
  }

  @Override
  public Map<EBPInstanceReference, ActivityState> getActivities(SessionToken session, ActivityState.State... states) {
    try {
      // Restricts the listing to the session's top-level agent, as resolved and checked by the
      // session factory; getAllActivities instead calls the overload without an agent.
      return this.activityManager.getActivities(session,
            this.sessionFactory.checkAndGetTopLevelAgent(session), states);
    } catch (SecurityTokenIntegrityException stie) {
      // A token that fails the integrity check is reported as an access-control error, with the
      // original exception kept as the cause.
      throw new ServiceAccessControlException("The security token of the session is invalid.", stie);
    }
  }

  @Override
  public Map<EBPInstanceReference, ActivityState> getAllActivities(SessionToken session,
        ActivityState.State... states) {
    return this.activityManager.getActivities(session, states);
  }

  @Override
  public RemoteIterator<List<SerialisablePair<EBPInstanceReference, ActivityState>>> getActivitiesIterator(
        SessionToken session, ActivityState.State... states) {
    // Both iterator variants reuse the map queries above, so they filter and fail in the same way.
    return this.toRemoteIterator(this.getActivities(session, states));
  }

  @Override
  public RemoteIterator<List<SerialisablePair<EBPInstanceReference, ActivityState>>> getAllActivitiesIterator(
        SessionToken session, ActivityState.State... states) {
    return this.toRemoteIterator(this.getAllActivities(session, states));
  }

  /** @return die Aktivitaeten mit ihren Zustaenden als entfernter Iterator mit den Lebenszeiten des Dienstes */
  protected RemoteIterator<List<SerialisablePair<EBPInstanceReference, ActivityState>>> toRemoteIterator(
        Map<EBPInstanceReference, ActivityState> activities) {
    // Copies each entry into a new list sized to the map, so the iterator works on a snapshot in
    // the map's iteration order, and later changes to the map do not affect it.
    List<SerialisablePair<EBPInstanceReference, ActivityState>> ret = new ArrayList<>(activities.size());
    for (Map.Entry<EBPInstanceReference, ActivityState> entry : activities.entrySet()) {
      ret.add(new SerialisablePair<>(entry.getKey(), entry.getValue()));
    }
    // Every iterator created here gets the constructor's lifetimes and this sub service's logger.
    return new MemoryBasedCopyingRemoteIterator<>(ret, this.remItInitAliveTime, this.remItAliveTimeExtension,
          this.logger);
  }

  @Override
  public ExecutionControlProperties getExecutionControlProperties(SessionToken session,
        EBPInstanceReference activity) {
    return this.activityManager.getExecutionControlProperties(session, activity);
  }

  @Override
  public ActivityState waitForTermination(SessionToken session, EBPInstanceReference activity, long maxWaitTime)
        throws InterruptedException {
    return this.activityManager.waitForTermination(session, activity, maxWaitTime);
  }
}
