/*
 * Requests close on the component. process reports the end of the execution exactly when close
 * returns true, because the inherited terminates is true.
 */
package de.bellero.adept2.core.runtimemanager.messages.runtimemanager;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.runtimeenvironment.ExecutableComponent;

/**
 * Fordert die Komponente zum Beenden auf ({@link ExecutableComponent#close()}).
 */
public class CloseMessage extends ApplicationMessage {

  private static final long serialVersionUID = 1L;

  public CloseMessage(long messageID, SessionToken session) {
    super(messageID, session);
  }

  @Override
  protected boolean apply(ExecutableComponent component) {
    return component.close();
  }
}
