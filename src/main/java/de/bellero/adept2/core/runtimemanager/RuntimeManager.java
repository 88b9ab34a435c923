package de.bellero.adept2.core.runtimemanager;

import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.communication.ProxyAllow;
import de.bellero.adept2.model.communication.ProxyFollow;
import de.bellero.adept2.model.execution.AgentUnknownException;
import de.bellero.adept2.model.execution.ExecutionContext;
import de.bellero.adept2.model.execution.Vote;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;

import java.util.Map;
import org.apache.commons.configuration2.Configuration;

/**
 * Ein Runtime Manager fuehrt die Aktivitaeten aus, die ihm der Execution Manager uebergibt, und meldet deren Ende
 * ueber die {@link de.bellero.adept2.core.executionmanager.ActivityTermination} zurueck.
 */
@ProxyAllow
public interface RuntimeManager extends ADEPT2Service {

  /**
   * @return <code>true</code>, wenn der Runtime Manager ueber anstehende automatisch zu startende Aktivitaeten
   *         benachrichtigt werden moechte, statt sie direkt gestartet zu bekommen
   */
  boolean preferAutoStartNotification();

  /** Meldet den Client der Sitzung mit seiner Session Factory am Runtime Manager an. */
  void logon(SessionToken session, ClientSessionFactory csf);

  /** Ersetzt die Session Factory des angemeldeten Clients. */
  void updateClientSessionFactory(SessionToken session, ClientSessionFactory csf);

  /**
   * Meldet den Bearbeiter ab und beendet seine laufenden Aktivitaeten.
   *
   * @return den Endzustand je beendeter Aktivitaet
   */
  Map<EBPInstanceReference, NodeState> logoffAndTerminateActivities(SessionToken session, QualifiedAgent agent,
        boolean forceTermination);

  /** Startet die Aktivitaet mit dem gegebenen Ausfuehrungskontext. */
  void startActivity(SessionToken session, EBPInstanceReference activity, ExecutionContext ec)
        throws AgentUnknownException;

  /** Setzt die suspendierte Aktivitaet mit dem gegebenen Ausfuehrungskontext fort. */
  void resumeActivity(SessionToken session, EBPInstanceReference activity, ExecutionContext ec)
        throws AgentUnknownException;

  /** Erste Phase des Commit einer beendeten Aktivitaet. */
  Vote prepareCommit(SessionToken session, EBPInstanceReference activity);

  /** Zweite Phase des Commit einer beendeten Aktivitaet. */
  void commit(SessionToken session, EBPInstanceReference activity);

  /** Nimmt die Ergebnisse einer beendeten Aktivitaet zurueck, wenn ihr Commit scheitert. */
  void rollbackActivity(SessionToken session, EBPInstanceReference activity);

  /** @return die Steuerung der laufenden Aktivitaeten */
  @ProxyFollow
  ExecutionControlManager getExecutionControlManager();

  /** @return das synchrone Starten von Aktivitaeten */
  @ProxyFollow
  SynchronousActivityStarting getSynchronousActivityStarting();

  /** @return die Konfiguration dieses Runtime Managers */
  Configuration getConfiguration(SessionToken session);
}
