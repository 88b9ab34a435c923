/*
 * Base of the requests that the runtime manager sends to a running component. The receiving side
 * first sets the component with setExecutableComponent and then calls process. process runs the
 * subclass's apply, stores its outcome in result and reports whether the execution ends.
 * generateReplyMessage later turns the stored outcome into a SessionReplyMessage that answers this
 * message's ID.
 */
package de.bellero.adept2.core.runtimemanager.messages.runtimemanager;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.runtimemanager.messages.SessionMessage;
import de.bellero.adept2.core.runtimemanager.messages.SessionReplyMessage;
import de.bellero.adept2.model.runtimeenvironment.ExecutableComponent;

/**
 * Eine Anforderung des Runtime Managers an eine laufende {@link ExecutableComponent}. Der Ausfuehrungsthread der
 * Komponente setzt die Komponente und ruft {@link #process()} auf; <code>true</code> bedeutet, dass die Ausfuehrung
 * damit beendet ist.
 */
public abstract class ApplicationMessage extends SessionMessage {

  private static final long serialVersionUID = 1L;

  /** Die Komponente, an die sich die Anforderung richtet. */
  protected transient ExecutableComponent component;

  /** Das Ergebnis der letzten Verarbeitung. */
  protected boolean result;

  public ApplicationMessage(long messageID, SessionToken session) {
    super(messageID, session);
  }

  /** Setzt die Komponente, an die sich die Anforderung richtet. */
  public void setExecutableComponent(ExecutableComponent component) {
    this.component = component;
  }

  /**
   * Fuehrt die Anforderung an der Komponente aus.
   *
   * @return ob die Komponente die Anforderung angenommen hat
   */
  protected abstract boolean apply(ExecutableComponent component);

  /**
   * @return ob die angenommene Anforderung die Ausfuehrung der Komponente beendet
   */
  protected boolean terminates() {
    return true;
  }

  @Override
  public boolean process() {
    // The component field is transient, so a received message has none until it is set; failing
    // here keeps apply from ever being called with null.
    if (this.component == null) {
      throw new IllegalStateException(String.format("No component set for message %s.", this));
    }
    this.result = this.apply(this.component);
    // Example: a SignalMessage whose apply returns true still yields false, because its terminates
    // is false; a close that the component rejects also yields false.
    return this.result && this.terminates();
  }

  @Override
  public SessionReplyMessage generateReplyMessage(long replyMessageID) {
    // If this is called before process, result still holds its default of false.
    return new SessionReplyMessage(replyMessageID, this.session, this.messageID, this.result);
  }
}
