/*
 * Remote face of the runtime environment, working on execution sessions named by a session ID. add
 * enters a session with its execution mode, output parameters, data container, notification
 * listener and localised activity instance, and remove takes it out again. The other per-session
 * calls declare UnknownSessionException for an unknown session. Through them an execution fetches
 * and answers pending messages, stores and restores application state at savepoints, and reports
 * how it ended: suspended, reset, closed or failed.
 */
package de.bellero.adept2.core.runtimeservice;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.runtimeservice.defaultimplementation.ExecutionMessageReceiver;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.communication.ProxyAllow;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.globals.ProcessConstants.ExecutionMode;
import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.model.runtimeenvironment.SerialisableDataContext;
import de.bellero.adept2.model.runtimeenvironment.UnknownSessionException;
import de.bellero.adept2.model.runtimeenvironment.messages.execution.ExecutionMessage;
import de.bellero.adept2.model.runtimeenvironment.messages.execution.ReplyMessage;
import java.util.Collection;
import java.util.List;

/**
 * Schnittstelle.
 */
@ProxyAllow
public interface RemoteRuntimeEnvironment {

  /**
   * Takes no session argument, so it is a single ID source for messages of all sessions.
   */
  long getNextMessageID();

  void add(SessionToken token, String sessionID, ExecutionMode execMode, Collection<? extends Parameter> outputParameters, DataContainer container, ExecutionMessageNotification listener, ActivityInstance localisedActInst);

  void remove(SessionToken token, String sessionID);

  ExecutionMessageReceiver getMessageReceiver(SessionToken token, String sessionID) throws UnknownSessionException;

  ActivityInstance getLocalisedActivityInstance(SessionToken token, String sessionId) throws UnknownSessionException;

  /**
   * Pending requests are fetched by session ID. A reply is matched only by the message ID it
   * carries, which is why replyMessage takes no session ID.
   */
  List<ExecutionMessage> getUnrepliedRequests(SessionToken token, String sessionID) throws UnknownSessionException;

  boolean replyMessage(SessionToken token, ReplyMessage<?> reply) throws UnknownSessionException;

  /**
   * Application state travels as raw bytes: reading selects it by savepoint name, while
   * setApplicationState stores it without one.
   */
  byte[] getApplicationState(SessionToken token, String sessionId, String savepoint) throws UnknownSessionException;

  String getLastSavepoint(SessionToken token, String sessionId) throws UnknownSessionException;

  void setApplicationState(SessionToken token, String sessionId, byte[] applicationState) throws UnknownSessionException;

  void setSavepoint(SessionToken token, String sessionId, String savepoint, boolean flush, SerialisableDataContext context) throws UnknownSessionException;

  void applicationSuspended(SessionToken token, String sessionID, SerialisableDataContext context) throws UnknownSessionException;

  void applicationReset(SessionToken token, String sessionID, SerialisableDataContext context) throws UnknownSessionException;

  void applicationResetTo(SessionToken token, String sessionId, String savepoint, SerialisableDataContext context) throws UnknownSessionException;

  void applicationResetToPreviousSavepoint(SessionToken token, String sessionId, SerialisableDataContext context) throws UnknownSessionException;

  void applicationClosed(SessionToken token, String sessionID, SerialisableDataContext context) throws UnknownSessionException;

  /**
   * Failures can be reported three ways: as a message, a state and a numeric code, or as either of
   * two exception types. Every form also passes the data context.
   */
  void applicationFailed(SessionToken token, String sessionID, String errorMessage, String state, long errorCode, SerialisableDataContext context) throws UnknownSessionException;

  void applicationFailed(SessionToken token, String sessionID, ApplicationFailedException excpt, SerialisableDataContext dataContext) throws UnknownSessionException;

  void applicationFailed(SessionToken token, String sessionID, ApplicationEnvironmentException excpt, SerialisableDataContext dataContext) throws UnknownSessionException;
}
