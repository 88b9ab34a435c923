package de.bellero.adept2.core.timemanager.defaultimplementation;

public interface TriggerManager {

  /**
   * Triggers serve as lookup keys for cancellation, so implementations must define equals and
   * hashCode consistently.
   */
  public interface Trigger {

    @Override
    public abstract boolean equals(Object other);

    @Override
    public abstract int hashCode();

    /**
     * @return the time when this trigger is invoked as absolute timestamp
     */
    public long getTriggerTime();

    /**
     * @return the runnable that will be executed when the trigger time arrives
     */
    public Runnable getRunnable();

    /**
     * @return if this trigger should be interrupted if a cancel event occurs
     */
    public boolean interruptOnCancel();
  }

  /**
   * Sets the specified trigger.
   * 
   * @param trigger
   *          the trigger to set
   * 
   * @throws NullPointerException
   *           if trigger is <code>null</code>
   */
  public void setTrigger(final Trigger trigger);

  /**
   * Cancels the specified trigger, if already set.
   * 
   * @param trigger
   *          the trigger to cancel
   */
  public void cancelTrigger(final Trigger trigger);

  public void shutdown();
}
