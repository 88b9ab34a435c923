/*
 * Base of the runtime manager messages that act for a session. The constructor passes the message
 * ID to Message and keeps the session token, which subclasses read directly or through getSession.
 */
package de.bellero.adept2.core.runtimemanager.messages;

import de.bellero.adept2.base.communication.Message;
import de.bellero.adept2.base.sessionmanagement.SessionToken;

/**
 * Eine Nachricht zwischen Runtime Manager und Komponentenausfuehrung, die im Namen einer Sitzung gesendet wird.
 */
public abstract class SessionMessage extends Message {

  private static final long serialVersionUID = 1L;

  /** Die Sitzung, in deren Namen die Nachricht gesendet wird. */
  protected final SessionToken session;

  /**
   * Unlike InternalApplicationSignal, this constructor takes the message ID first and the session
   * second.
   */
  public SessionMessage(long messageID, SessionToken session) {
    super(messageID);
    this.session = session;
  }

  /** @return die Sitzung der Nachricht */
  public SessionToken getSession() {
    return this.session;
  }
}
