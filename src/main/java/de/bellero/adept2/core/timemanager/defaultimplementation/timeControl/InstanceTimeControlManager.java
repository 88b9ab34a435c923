package de.bellero.adept2.core.timemanager.defaultimplementation.timeControl;

/**
 * Provides methods to query and manipulate the temporal constraints of an
 * instance.
 */
public interface InstanceTimeControlManager {

    /**
     * Each getter returns the manager for one kind of constraint: update triggers, durations,
     * fixed dates or time lags.
     */
    public UpdateTriggerControlManager getUpdateTriggerControlManager();

    public ActivityDurationControlManager getActivityDurationControlManager();

    public FixedDateControlManager getFixedDateControlManager();

    public TimeLagControlManager getTimeLagControlManager();

}
