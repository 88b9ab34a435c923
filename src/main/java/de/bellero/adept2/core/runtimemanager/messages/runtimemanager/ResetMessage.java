/*
 * Requests reset on the component. The outcome becomes the reply's result, and because terminates
 * keeps its default of true, an accepted reset also makes process return true.
 */
package de.bellero.adept2.core.runtimemanager.messages.runtimemanager;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.runtimeenvironment.ExecutableComponent;

/**
 * Fordert die Komponente zum Zuruecksetzen auf ({@link ExecutableComponent#reset()}).
 */
public class ResetMessage extends ApplicationMessage {

  private static final long serialVersionUID = 1L;

  public ResetMessage(long messageID, SessionToken session) {
    super(messageID, session);
  }

  @Override
  protected boolean apply(ExecutableComponent component) {
    return component.reset();
  }
}
