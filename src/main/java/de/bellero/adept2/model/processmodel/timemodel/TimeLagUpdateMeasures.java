package de.bellero.adept2.model.processmodel.timemodel;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.timedata.TimePoint;
import de.bellero.adept2.model.eventmodel.EventDescription;

/**
 * Methods to change {@link TimePoint}s of a {@link TimeLag}.
 */
public interface TimeLagUpdateMeasures {
  /**
   * Updates the minimum lag.
   * 
   * @param sessionToken
   * @param sourceEvent
   * @param destinationEvent
   * @param minimumLag
   * @param override
   */
  boolean updateMinimumTimeLag(
    SessionToken sessionToken, 
    EventDescription sourceEvent, 
    EventDescription destinationEvent, 
    TimePoint minimumLag, 
    boolean override);
  
  
  /**
   * Updates the maximum lag.
   * 
   * @param sessionToken
   * @param sourceEvent
   * @param destinationEvent
   * @param maximumLag
   * @param override
   */
  boolean updateMaximumTimeLag(
    SessionToken sessionToken, 
    EventDescription sourceEvent, 
    EventDescription destinationEvent, 
    TimePoint maximumLag, 
    boolean override);
  
  
  /**
   * Updates the expected lag.
   * 
   * @param sessionToken
   * @param sourceEvent
   * @param destinationEvent
   * @param expectedLag
   */
  boolean updateExpectedTimeLag(
    SessionToken sessionToken, 
    EventDescription sourceEvent, 
    EventDescription destinationEvent, 
    TimePoint expectedLag);
  
  
  /**
   * Adds an update trigger.
   * 
   * @param sessionToken
   * @param sourceEvent
   * @param destinationEvent
   * @param eventOfTimeLagUpdateTrigger
   */
  void addUpdateTrigger(
    SessionToken sessionToken, 
    EventDescription sourceEvent, 
    EventDescription destinationEvent, 
    EventDescription eventOfTimeLagUpdateTrigger);
  
  
  /**
   * Removes an update trigger.
   * 
   * @param sessionToken
   * @param sourceEvent
   * @param destinationEvent
   * @param eventOfTimeLagUpdateTrigger
   */
  void removeUpdateTrigger(
    SessionToken sessionToken, 
    EventDescription sourceEvent, 
    EventDescription destinationEvent, 
    EventDescription eventOfTimeLagUpdateTrigger);
  
  
  /**
   * Clears the update triggers.
   * 
   * @param sessionToken
   * @param sourceEvent
   * @param destinationEvent
   */
  void clearUpdateTriggerList(
    SessionToken sessionToken, 
    EventDescription sourceEvent, 
    EventDescription destinationEvent);
}
