package de.bellero.adept2.model.runtimeenvironment;

import java.io.Serializable;

/**
 * The {@link ActivityState} describes the current state of an activity together with the last signal it has sent.
 */
public class ActivityState implements Serializable
{
  /**
   * Serialisable so a state can be passed on as a value; a subclass carries its own extra fields.
   */
  private static final long    serialVersionUID = 1L;

  /**
   * Activity states.
   */
  public enum State
  {
    /**
     * The activity is registered.
     */
    REGISTERED,

    /**
     * The activity is initialising.
     */
    INITIALISING,

    /**
     * The activity is running.
     */
    RUNNING,

    /**
     * The activity is terminating.
     */
    TERMINATING,

    /**
     * The activity has been terminated.
     */
    TERMINATED,

    /**
     * The activity has been terminated but there is still something pending.
     */
    TERMINATED_PENDING
  }

  /**
   * Null only when built through the state-only constructor; the signalling constructors always
   * set it.
   */
  private final Integer        signal;
  private final State          state;


  /**
   * Constructor for a state without a signal.
   * 
   * @param state {@link State} to set.
   */
  public ActivityState(final State state)
  {
    this.state = state;
    signal = null;
  }


  /**
   * Constructor for activities that are signalling, the state is {@link State#RUNNING}.
   * 
   * @param signal Signal value that the activity sends.
   */
  public ActivityState(final int signal)
  {
    // A signal given without a state always yields RUNNING.
    this(State.RUNNING, signal);
  }


  /**
   * Constructor for activities that are signalling.
   *
   * @param state {@link State} to set.
   * @param signal Signal value that the activity sends.
   */
  protected ActivityState(final State state, final int signal)
  {
    // Protected so subclasses can pair a signal with a state other than RUNNING, as a terminated,
    // signalled activity does.
    super();
    this.signal = signal;
    this.state = state;
  }


  /**
   * @return The current {@link State} of the associated activity.
   */
  public State getState()
  {
    return state;
  }


  /**
   * @return Last signal the activity has sent or {@code null} if no signal has been sent.
   */
  public Integer getLastSignal()
  {
    return signal;
  }
}
