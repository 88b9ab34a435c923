package de.bellero.adept2.core.runtimemanager;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.communication.ProxyAllow;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.runtimeenvironment.ActivityState;
import de.bellero.adept2.util.types.SerialisablePair;

import java.util.List;
import java.util.Map;

/**
 * Steuert die in einem Runtime Manager laufenden Aktivitaeten: suspendieren, beenden, zuruecksetzen, abbrechen,
 * Signale senden und Zustaende abfragen. Ist eine Aktivitaet nicht (mehr) registriert, wird eine
 * {@link IllegalArgumentException} geworfen.
 */
@ProxyAllow
public interface ExecutionControlManager {

  /** Fordert die Aktivitaet zum Suspendieren auf. */
  void suspendActivity(SessionToken session, EBPInstanceReference activity);

  /**
   * Fordert die Aktivitaet zum Suspendieren auf.
   *
   * @param propagate ob das Ende der Aktivitaet an die Zustandsbeobachter weitergemeldet wird
   */
  void suspendActivity(SessionToken session, EBPInstanceReference activity, boolean propagate);

  /** Fordert die Aktivitaet zum regulaeren Beenden auf. */
  void finishActivity(SessionToken session, EBPInstanceReference activity);

  /** Fordert die Aktivitaet zum Zuruecksetzen auf. */
  void resetActivity(SessionToken session, EBPInstanceReference activity);

  /** Sendet der Aktivitaet ein Signal. */
  void sendSignalToActivity(SessionToken session, EBPInstanceReference activity, int signal);

  /**
   * Bricht die Aktivitaet ab. Reagiert sie nicht innerhalb von <code>timeout</code> Millisekunden, wird ihre
   * Ausfuehrung erzwungen beendet; bei 0 wird nur der Abbruch angefordert.
   */
  void abortActivity(SessionToken session, EBPInstanceReference activity, long timeout);

  /**
   * Bricht die Aktivitaet ab, siehe {@link #abortActivity(SessionToken, EBPInstanceReference, long)}.
   *
   * @param propagate ob das Ende der Aktivitaet an die Zustandsbeobachter weitergemeldet wird
   * @return ob die Aktivitaet innerhalb von <code>timeout</code> Millisekunden beendet wurde
   */
  boolean abortActivity(SessionToken session, EBPInstanceReference activity, long timeout, boolean propagate);

  /** @return ob die Aktivitaet registriert ist und laeuft */
  boolean isRunning(SessionToken session, EBPInstanceReference activity);

  /** @return den aktuellen Zustand der Aktivitaet oder <code>null</code>, wenn sie unbekannt ist */
  ActivityState getActivityState(SessionToken session, EBPInstanceReference activity);

  /** @return die Aktivitaeten des Bearbeiters der Sitzung in den gegebenen Zustaenden */
  Map<EBPInstanceReference, ActivityState> getActivities(SessionToken session, ActivityState.State... states);

  /** @return alle Aktivitaeten (aller Bearbeiter) in den gegebenen Zustaenden */
  Map<EBPInstanceReference, ActivityState> getAllActivities(SessionToken session, ActivityState.State... states);

  /** @return die Aktivitaeten des Bearbeiters der Sitzung in den gegebenen Zustaenden als entfernter Iterator */
  RemoteIterator<List<SerialisablePair<EBPInstanceReference, ActivityState>>> getActivitiesIterator(SessionToken session,
        ActivityState.State... states);

  /** @return alle Aktivitaeten (aller Bearbeiter) in den gegebenen Zustaenden als entfernter Iterator */
  RemoteIterator<List<SerialisablePair<EBPInstanceReference, ActivityState>>> getAllActivitiesIterator(
        SessionToken session, ActivityState.State... states);

  /** @return die Ausfuehrungssteuerungseigenschaften der Aktivitaet */
  ExecutionControlProperties getExecutionControlProperties(SessionToken session, EBPInstanceReference activity);

  /**
   * Wartet hoechstens <code>maxWaitTime</code> Millisekunden auf das Ende der Aktivitaet.
   *
   * @return den Endzustand bzw. den aktuellen Zustand nach Ablauf der Zeit, <code>null</code> wenn unbekannt
   */
  ActivityState waitForTermination(SessionToken session, EBPInstanceReference activity, long maxWaitTime)
        throws InterruptedException;
}
