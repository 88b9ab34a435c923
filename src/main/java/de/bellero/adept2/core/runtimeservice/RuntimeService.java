/*
 * Runtime manager service that can be reached through a proxy. It covers session logon and logoff,
 * starting and resuming activities, a two-step prepareCommit and commit, and getters for the
 * control, starting, environment and progress services.
 */
package de.bellero.adept2.core.runtimeservice;

import de.bellero.adept2.core.runtimemanager.RuntimeManager;
import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.runtimemanager.SynchronousActivityStarting;
import de.bellero.adept2.model.communication.ProxyAllow;
import de.bellero.adept2.model.execution.AgentUnknownException;
import de.bellero.adept2.model.execution.ExecutionContext;
import de.bellero.adept2.model.execution.Vote;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.runtimeenvironment.ProgressMonitor;
import de.bellero.adept2.model.runtimeenvironment.UnknownSessionException;
import java.util.Map;

/**
 * Schnittstelle.
 */
@ProxyAllow
public interface RuntimeService extends RuntimeManager {

  boolean preferAutoStartNotification();

  void logon(SessionToken token, ClientSessionFactory csf);

  void updateClientSessionFactory(SessionToken token, ClientSessionFactory csf);

  /**
   * Logoff answers with the node state of each affected activity, keyed by its reference;
   * forceTermination is passed on with the call.
   */
  Map<EBPInstanceReference, NodeState> logoffAndTerminateActivities( SessionToken token, QualifiedAgent agent, boolean forceTermination);

  void startActivity(SessionToken session, EBPInstanceReference ri, ExecutionContext ec) throws AgentUnknownException;

  void resumeActivity(SessionToken session, EBPInstanceReference ri, ExecutionContext ec) throws AgentUnknownException;

  /**
   * Two-step commit: prepareCommit answers with a Vote, and commit takes the same session and
   * activity reference.
   */
  Vote prepareCommit(SessionToken session, EBPInstanceReference ri);

  void commit(SessionToken session, EBPInstanceReference ri);

  RemoteExecutionControlManager getExecutionControlManager();

  SynchronousActivityStarting getSynchronousActivityStarting();

  RemoteActivityStarting getRemoteActivityStarting();

  RemoteRuntimeEnvironment getRuntimeEnvironment();

  RemoteProgressMonitor getProgressMonitor();

  /**
   * Overload of the getter above: instead of the remote monitor service, it returns the
   * ProgressMonitor of one session and declares UnknownSessionException.
   */
  ProgressMonitor getProgressMonitor(SessionToken token, String sessionId) throws UnknownSessionException;

  String getConfigurationValue(SessionToken session, String key);
}
