package de.bellero.adept2.extensions.scripting.common;

import java.io.Serializable;

/**
 * The ExecutionControlAdapter can be used to suspend the script which throws this Exception.
 */
public class SuspendException extends Exception {

  private final long duration;
  private final Serializable state;

  /**
   * Carries the suspend duration and a Serializable state. No message or cause is set on the
   * exception.
   */
  public SuspendException(long duration, Serializable state) {
    this.duration = duration;
    this.state = state;
  }

  public long getDuration() {
    return duration;
  }

  public Serializable getState() {
    return state;
  }

}
