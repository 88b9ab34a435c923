package de.bellero.adept2.model.processmodel.timemodel;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.eventmodel.EventDescription;
import de.bellero.adept2.model.eventmodel.EventReference;

/**
 * Handles the update configuration of a {@link TimeLag}.
 */
public interface TimeLagUpdateHandler {

  /**
   * Updates the time lag.
   * 
   * @param srcEvent The source event
   * @param dstEvent The destination event
   * @param timeLagUpdateData The {@link TimeLagUpdateProcedureData}
   * @param updateTrigger The {@link EventReference} of the event which triggered the update
   * @param actions The actual time lag update related actions (e.g., updating the minimum time lag) to be called
   * @param sessionToken The {@link SessionToken}
   */
  void updateTimeLag(EventDescription srcEvent, EventDescription dstEvent, TimeLagUpdateProcedureData timeLagUpdateData,
      EventReference updateTrigger, TimeLagUpdateMeasures actions, SessionToken sessionToken);


  /**
   * Returns an id.
   * 
   * @return An id
   */
  public String getID();
}
