package de.bellero.adept2.extensions.scripting.common;

import java.io.Serializable;

/**
 * {@link ExecutionControlAdapter} variant to be used in test mode.
 */
public class TestExecutionControlAdapter extends ExecutionControlAdapter {

  private Serializable state;

  /**
   * In test mode the resumed flag and the state are supplied directly. getState always returns the
   * state passed here.
   */
  public TestExecutionControlAdapter(boolean resumed, Serializable state) {
    super(resumed);
    this.state = state;
  }

  @Override
  public Serializable getState() {
    return state;
  }

}
