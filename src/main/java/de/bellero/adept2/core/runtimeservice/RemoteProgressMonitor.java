/*
 * Declares a set of ProgressMonitor objects keyed by a session ID string, managed with add, get
 * and remove. Task reporting calls take both a session token and a session ID. get and all task
 * calls declare UnknownSessionException for an ID they cannot resolve.
 */
package de.bellero.adept2.core.runtimeservice;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.communication.ProxyAllow;
import de.bellero.adept2.model.runtimeenvironment.ProgressMonitor;
import de.bellero.adept2.model.runtimeenvironment.TaskState;
import de.bellero.adept2.model.runtimeenvironment.UnknownSessionException;

/**
 * Schnittstelle.
 */
@ProxyAllow
public interface RemoteProgressMonitor {

  void add(String sessionID, ProgressMonitor monitor);

  ProgressMonitor get(String sessionID) throws UnknownSessionException;

  void remove(String sessionID);

  void beginTask(SessionToken token, String sessionID) throws UnknownSessionException;

  void beginTask(SessionToken token, String sessionID, int overallWorkUnits) throws UnknownSessionException;

  void progress(SessionToken token, String sessionID) throws UnknownSessionException;

  void endTask(SessionToken token, String sessionID) throws UnknownSessionException;

  void setTaskState(SessionToken token, String sessionID, TaskState taskState) throws UnknownSessionException;
}
