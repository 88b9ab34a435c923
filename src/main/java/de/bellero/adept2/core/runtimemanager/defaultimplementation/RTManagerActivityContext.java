/*
 * The execution details of one activity together with the thread that runs its component, so
 * whoever holds the context can pass messages to that thread.
 */
package de.bellero.adept2.core.runtimemanager.defaultimplementation;

import de.bellero.adept2.core.runtimemanager.commonimplementation.ActivityContext;

/**
 * Die Ausfuehrungsdetails einer Aktivitaet im Runtime Manager: zusaetzlich zum {@link ActivityContext} der Thread,
 * der die Komponente ausfuehrt und ihre Nachrichten entgegennimmt.
 */
public class RTManagerActivityContext extends ActivityContext {

  protected final MessageReceivingExecutor componentThread;

  /**
   * @param context die Ausfuehrungsdetails der Aktivitaet
   * @param componentThread der ausfuehrende Thread der Komponente
   */
  public RTManagerActivityContext(ActivityContext context, MessageReceivingExecutor componentThread) {
    // Copies session ID, activity, execution context and GUI context from the given context; the
    // thread reference is kept final.
    super(context.getSessionID(), context.getActivity(), context.getExecutionContext(), context.getGUIContext());
    this.componentThread = componentThread;
  }

  /** @return den ausfuehrenden Thread der Komponente */
  public MessageReceivingExecutor getComponentThread() {
    return this.componentThread;
  }
}
