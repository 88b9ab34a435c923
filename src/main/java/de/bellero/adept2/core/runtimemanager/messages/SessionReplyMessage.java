/*
 * Carries the answer to a session message: requestID names the request it answers and result holds
 * that request's outcome. It marks itself as a reply, and processing it does nothing, so process
 * always returns false.
 */
package de.bellero.adept2.core.runtimemanager.messages;

import de.bellero.adept2.base.sessionmanagement.SessionToken;

/**
 * Die Antwort auf eine {@link SessionMessage}; sie nennt die ID der beantworteten Anfrage.
 */
public class SessionReplyMessage extends SessionMessage {

  private static final long serialVersionUID = 1L;

  /** Die ID der beantworteten Nachricht. */
  protected final long requestID;

  /** Das Ergebnis der Verarbeitung der Anfrage. */
  protected final boolean result;

  /**
   * The session goes to the base, so the reply is tied to the same session token as the request it
   * answers.
   */
  public SessionReplyMessage(long messageID, SessionToken session, long requestID, boolean result) {
    super(messageID, session);
    this.requestID = requestID;
    this.result = result;
  }

  /** @return die ID der beantworteten Nachricht */
  public long getRequestID() {
    return this.requestID;
  }

  /** @return das Ergebnis der Verarbeitung der Anfrage */
  public boolean getResult() {
    return this.result;
  }

  @Override
  public boolean isReplyMessage() {
    return true;
  }

  @Override
  public boolean process() {
    return false;
  }
}
