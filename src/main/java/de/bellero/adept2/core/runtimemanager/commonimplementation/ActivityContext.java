/*
 * Immutable holder that pairs a session ID with the activity run under it and that run's execution
 * and GUI contexts.
 */
package de.bellero.adept2.core.runtimemanager.commonimplementation;

import de.bellero.adept2.model.execution.ExecutionContext;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.runtimeenvironment.GUIContext;

/**
 * Die Ausfuehrungsdetails einer initialisierten Aktivitaet, die der {@link ActivityManager} unter ihrer Session-ID
 * haelt: die Aktivitaet selbst, ihr {@link ExecutionContext} und ihr {@link GUIContext}.
 */
public class ActivityContext {

  protected final String sessionID;

  protected final EBPInstanceReference activity;

  /**
   * May be null. SimpleApplicationSignalling then still reports the termination, but passes a null
   * data container.
   */
  protected final ExecutionContext executionContext;

  /**
   * May be null. SimpleApplicationSignalling closes it only when it is present, while the activity
   * is terminating.
   */
  protected final GUIContext guiContext;

  /**
   * Values are stored as given, without null checks.
   */
  public ActivityContext(String sessionID, EBPInstanceReference activity, ExecutionContext executionContext,
        GUIContext guiContext) {
    this.sessionID = sessionID;
    this.activity = activity;
    this.executionContext = executionContext;
    this.guiContext = guiContext;
  }

  /** @return die Session-ID der Ausfuehrung */
  public String getSessionID() {
    return this.sessionID;
  }

  /** @return die ausgefuehrte Aktivitaet */
  public EBPInstanceReference getActivity() {
    return this.activity;
  }

  /** @return den Ausfuehrungskontext der Aktivitaet */
  public ExecutionContext getExecutionContext() {
    return this.executionContext;
  }

  /** @return den GUI-Kontext der Aktivitaet */
  public GUIContext getGUIContext() {
    return this.guiContext;
  }
}
