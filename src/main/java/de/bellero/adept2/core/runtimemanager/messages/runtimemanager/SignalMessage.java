/*
 * Passes an integer signal to the component; the value is serialized with the message and read
 * again in apply.
 */
package de.bellero.adept2.core.runtimemanager.messages.runtimemanager;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.runtimeenvironment.ExecutableComponent;

/**
 * Sendet der Komponente ein Signal ({@link ExecutableComponent#signal(int)}); ein Signal beendet die Ausfuehrung
 * nicht.
 */
public class SignalMessage extends ApplicationMessage {

  private static final long serialVersionUID = 1L;

  /** Das zu sendende Signal. */
  protected final int signal;

  public SignalMessage(long messageID, SessionToken session, int signal) {
    super(messageID, session);
    this.signal = signal;
  }

  /** @return das Signal */
  public int getSignal() {
    return this.signal;
  }

  @Override
  protected boolean apply(ExecutableComponent component) {
    return component.signal(this.signal);
  }

  @Override
  protected boolean terminates() {
    // Overriding this with false means process never reports the end of the execution, even when
    // signal returns true; the outcome of signal still goes into the reply.
    return false;
  }
}
