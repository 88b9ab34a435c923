/*
 * Provides the InstanceTimeControlManager of a DefaultTimeManager as one of its sub-services. The
 * constructor passes the parent time manager to AbstractSubService, gets a logger for this object
 * and keeps the parent in a field. The getters for the activity duration, fixed date, update
 * trigger and time lag control managers all return null and hold no state of their own.
 */
package de.bellero.adept2.core.timemanager.defaultimplementation.timeControl.defaultimplementation;

import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.core.timemanager.defaultimplementation.DefaultTimeManager;
import de.bellero.adept2.core.timemanager.defaultimplementation.timeControl.ActivityDurationControlManager;
import de.bellero.adept2.core.timemanager.defaultimplementation.timeControl.FixedDateControlManager;
import de.bellero.adept2.core.timemanager.defaultimplementation.timeControl.InstanceTimeControlManager;
import de.bellero.adept2.core.timemanager.defaultimplementation.timeControl.TimeLagControlManager;
import de.bellero.adept2.core.timemanager.defaultimplementation.timeControl.UpdateTriggerControlManager;
import de.bellero.adept2.util.LoggerTools;

import java.util.logging.Logger;

public class DefaultInstanceTimeControlManager extends AbstractSubService
        implements InstanceTimeControlManager {
    /** Logger. */
    protected Logger logger;
    @SuppressWarnings("unused")
    private final DefaultTimeManager timeManager;

    /**
     * Creates a new instance time control manager that is part of the given time
     * manager.
     * 
     * @param timeManager
     *        the time manager that will be the parent of the new instance time
     *        control manager
     */
    public DefaultInstanceTimeControlManager(DefaultTimeManager timeManager) {
        super(timeManager);
        this.logger = LoggerTools.getLogger(this);
        this.timeManager = timeManager;
    }

    /**
     * Each of the four getters returns null, so any caller must check for null before using the
     * returned sub-manager.
     */
    @Override
    public ActivityDurationControlManager getActivityDurationControlManager() {
        return null;
    }

    @Override
    public FixedDateControlManager getFixedDateControlManager() {
        return null;
    }

    @Override
    public UpdateTriggerControlManager getUpdateTriggerControlManager() {
        return null;
    }

    @Override
    public TimeLagControlManager getTimeLagControlManager() {
        return null;
    }

}
