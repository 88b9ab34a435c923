/*
 * Time lag update handler identified by its fully qualified class name. UpdateHandlerRegistry
 * stores it under that ID and creates instances reflectively, which relies on the implicit public
 * no-argument constructor.
 */
package de.bellero.adept2.model.processmodel.timemodel.updatehandlers;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.eventmodel.EventDescription;
import de.bellero.adept2.model.eventmodel.EventReference;
import de.bellero.adept2.model.processmodel.timemodel.TimeLagUpdateHandler;
import de.bellero.adept2.model.processmodel.timemodel.TimeLagUpdateMeasures;
import de.bellero.adept2.model.processmodel.timemodel.TimeLagUpdateProcedureData;

/**
 * Time Lag Update Handler using data element
 * 
 * 
 */
public class DataElementTimeLagUpdateHandler implements TimeLagUpdateHandler
{
    /**
     * The same value is used as the registry key, so getID and the registry lookup agree on one
     * name.
     */
    public static final String ID = DataElementTimeLagUpdateHandler.class.getName();

    @Override
    public String getID()
    {
        return ID;
    }

    @Override
    public void updateTimeLag(EventDescription start, EventDescription end, TimeLagUpdateProcedureData configuration, EventReference trigger,
            TimeLagUpdateMeasures measures, SessionToken session)
    {
    }
}
