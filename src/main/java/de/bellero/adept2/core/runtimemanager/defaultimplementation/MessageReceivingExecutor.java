/*
 * Abstract thread that runs a component and takes the runtime manager's requests to it as
 * ApplicationMessages. Subclasses decide how a message is handled, what counts as running and what
 * cleanup releases. The two-argument constructor places the thread in the given group under the
 * given name; the no-argument one leaves the group and name to Thread's defaults.
 */
package de.bellero.adept2.core.runtimemanager.defaultimplementation;

import de.bellero.adept2.core.runtimemanager.messages.runtimemanager.ApplicationMessage;

/**
 * Der Thread, der eine Komponente ausfuehrt und die Anforderungen des Runtime Managers an sie
 * ({@link ApplicationMessage}s) entgegennimmt. Der {@link RTMgrActivityManager} haelt ihn je Session-ID; reagiert
 * die Komponente nicht, wird der Thread vom {@link DefaultExecutionControlManager} angehalten.
 */
public abstract class MessageReceivingExecutor extends Thread {

  protected MessageReceivingExecutor() {
  }

  /**
   * @param group die Thread-Gruppe des Threads oder <code>null</code>
   * @param name der Name des Threads
   */
  protected MessageReceivingExecutor(ThreadGroup group, String name) {
    super(group, name);
  }

  /**
   * Nimmt eine Anforderung an die ausgefuehrte Komponente entgegen.
   *
   * @param message die Anforderung
   */
  public abstract void receiveMessage(ApplicationMessage message);

  /**
   * @return ob die Komponente gerade ausgefuehrt wird
   */
  public abstract boolean isRunning();

  /**
   * Gibt die Ressourcen der beendeten Ausfuehrung frei.
   */
  public abstract void cleanup();
}
