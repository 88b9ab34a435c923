/*
 * Manages, per activity instance reference, the events registered as update triggers. Single
 * entries can be added or removed, or all of them cleared at once; each call takes a SessionToken
 * and returns nothing.
 */
package de.bellero.adept2.core.timemanager.defaultimplementation.timeControl;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.eventmodel.EventDescription;
import de.bellero.adept2.model.processmodel.timemodel.ActivityInstanceReference;

public interface UpdateTriggerControlManager {

    public void removeUpdateTrigger(SessionToken st, ActivityInstanceReference ref, EventDescription updatedEvent);

    public void addUpdateTrigger(SessionToken st, ActivityInstanceReference ref, EventDescription updatedEvent);

    public void clearUpdateTriggerList(SessionToken st, ActivityInstanceReference ref);

}
