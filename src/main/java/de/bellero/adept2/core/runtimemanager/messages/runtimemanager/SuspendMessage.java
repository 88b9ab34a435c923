/*
 * Requests suspend on the component. An accepted suspend makes process return true through the
 * inherited terminates, which marks the execution as ended.
 */
package de.bellero.adept2.core.runtimemanager.messages.runtimemanager;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.runtimeenvironment.ExecutableComponent;

/**
 * Fordert die Komponente zum Suspendieren auf ({@link ExecutableComponent#suspend()}).
 */
public class SuspendMessage extends ApplicationMessage {

  private static final long serialVersionUID = 1L;

  public SuspendMessage(long messageID, SessionToken session) {
    super(messageID, session);
  }

  @Override
  protected boolean apply(ExecutableComponent component) {
    return component.suspend();
  }
}
