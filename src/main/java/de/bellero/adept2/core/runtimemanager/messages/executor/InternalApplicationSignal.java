/*
 * Base of the state reports that an executed component sends to the runtime manager. Besides the
 * session token, each report carries the session ID of the execution it comes from. The signalling
 * target and the privileging service are transient, so a deserialized report has neither. They
 * stay null until the receiver calls setExecutor, which must happen before the report is passed
 * on.
 */
package de.bellero.adept2.core.runtimemanager.messages.executor;

import de.bellero.adept2.base.service.ServiceThreadHandling;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.runtimemanager.commonimplementation.ApplicationSignalling;
import de.bellero.adept2.core.runtimemanager.messages.SessionMessage;

/**
 * Eine Zustandsmeldung einer ausgefuehrten Komponente an den Runtime Manager. Vor der Verarbeitung setzt der
 * Empfaenger mit {@link #setExecutor(ApplicationSignalling, ServiceThreadHandling)} die Signalisierung, an die die
 * Meldung weitergegeben wird, und den Dienst, dessen Thread-Privilegien waehrend der Weitergabe gelten.
 */
public abstract class InternalApplicationSignal extends SessionMessage {

  private static final long serialVersionUID = 1L;

  /** Die Session-ID der Ausfuehrung, von der die Meldung stammt. */
  protected final String sessionID;

  /** Die Signalisierung, an die die Meldung weitergegeben wird. */
  protected transient ApplicationSignalling runtimeManager;

  /** Privilegiert den verarbeitenden Thread. */
  protected transient ServiceThreadHandling privileger;

  /**
   * The message ID comes second here, the reverse of the SessionMessage constructor, so arguments
   * must be swapped when passing them on.
   */
  public InternalApplicationSignal(SessionToken session, long messageID, String sessionID) {
    super(messageID, session);
    this.sessionID = sessionID;
  }

  /** @return die Session-ID der Ausfuehrung, von der die Meldung stammt */
  public String getSessionId() {
    return this.sessionID;
  }

  /**
   * Setzt die Signalisierung und den privilegierenden Dienst.
   */
  public void setExecutor(ApplicationSignalling runtimeManager, ServiceThreadHandling privileger) {
    this.runtimeManager = runtimeManager;
    this.privileger = privileger;
  }
}
