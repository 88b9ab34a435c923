package de.bellero.adept2.model.runtimeenvironment;

/**
 * The base state is always TERMINATED; the sub state tells which extra fields are set.
 */
public class TerminatedActivityState extends ActivityState
{
  private static final long  serialVersionUID = 1L;
  /**
   * Each constructor sets only the fields of its sub state: timeout for SUSPENDED, signal for
   * SIGNALLED, message, state and code for FAILED. Passing one of those sub states to the enum
   * constructor leaves its fields null.
   */
  private final TerminatedState terminatedState;
  private final Long            suspendTimeout;
  private final String          errorMessage;
  private final String          errorState;
  private final Long            errorCode;


  /**
   * Activity terminated sub states.
   *
   */
  public enum TerminatedState
  {
    /**
     * The activity successfully finished.
     */
    CLOSED,
    /**
     * The activity was suspended.
     */
    SUSPENDED,
    /**
     * The activity was reset.
     */
    RESET,
    /**
     * The activity signalled and is now terminated. The value of the signal can be taken from
     * {@link ActivityState#getLastSignal()}.
     */
    SIGNALLED,
    /**
     * The activity failed. The error message, the error state and the error code are provided.
     */
    FAILED
  }


  /**
   * Constructor
   *
   * @param state
   */
  public TerminatedActivityState(final TerminatedState state)
  {
    super(ActivityState.State.TERMINATED);
    this.terminatedState = state;
    this.suspendTimeout = null;
    this.errorMessage = null;
    this.errorState = null;
    this.errorCode = null;
  }


  /**
   * Set the state to suspended and indicate the timeout for an activity.
   *
   * @param suspendTimeout Timeout of the suspension.
   */
  public TerminatedActivityState(final long suspendTimeout)
  {
    // Overload resolution decides the sub state: an int argument such as 5000 picks the signalled
    // constructor, so a suspend timeout must be given as a long, such as 5000L.
    super(ActivityState.State.TERMINATED);
    this.terminatedState = TerminatedState.SUSPENDED;
    this.suspendTimeout = suspendTimeout;
    this.errorMessage = null;
    this.errorState = null;
    this.errorCode = null;
  }


  /**
   * Set the state to signalled.
   *
   * @param signalledSignal
   */
  public TerminatedActivityState(final int signalledSignal)
  {
    // The signal is kept in the base class and read through getLastSignal.
    super(ActivityState.State.TERMINATED, signalledSignal);
    this.terminatedState = TerminatedState.SIGNALLED;
    this.suspendTimeout = null;
    this.errorMessage = null;
    this.errorState = null;
    this.errorCode = null;
  }


  /**
   * Constructor
   *
   * @param errorMessage
   * @param errorState
   * @param errorCode
   */
  public TerminatedActivityState(final String errorMessage, final String errorState,
                                 final long errorCode)
  {
    super(ActivityState.State.TERMINATED);
    this.terminatedState = TerminatedState.FAILED;
    this.suspendTimeout = null;
    this.errorMessage = errorMessage;
    this.errorState = errorState;
    this.errorCode = errorCode;
  }


  /**
   * @return The sub {@link State#TERMINATED} state.
   */
  public TerminatedState getTerminatedState()
  {
    return terminatedState;
  }


  /**
   * @return Timeout of the suspension or {@code null} if not suspended.
   */
  public Long getSuspendTimeout()
  {
    return suspendTimeout;
  }


  /**
   * @return Error message that has been passed by a failed activity.
   */
  public String getErrorMessage()
  {
    return errorMessage;
  }


  /**
   * @return Error state that has been passed by a failed activity.
   */
  public String getErrorState()
  {
    return errorState;
  }


  /**
   * @return Error code that has been passed by a failed activity.
   */
  public Long getErrorCode()
  {
    return errorCode;
  }
}
