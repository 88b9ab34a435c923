package de.bellero.adept2.core.executionmanager;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.worklistmanager.WorklistNotification;
import de.bellero.adept2.model.communication.ProxyAllow;

/**
 * Verbindung des Execution Managers zu den Worklist Managern: an- und abmelden der Worklist Manager, denen Aktivitaeten angeboten werden.
 */
@ProxyAllow
public interface WorklistInteraction {

  void addWorklistManager(SessionToken parentSession, WorklistNotification worklistManager);

  void removeWorklistManager(SessionToken session, WorklistNotification worklistManager);
}
