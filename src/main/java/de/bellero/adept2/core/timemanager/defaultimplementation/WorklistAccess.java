package de.bellero.adept2.core.timemanager.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.SessionToken;

import java.util.UUID;

/**
 * Declaration of functions, which should only be accessible from the Worklist
 */
public interface WorklistAccess {

  /**
   * Notifies the registered worklist managers that the time model of the designated process
   * instance has been updated.
   *
   * @param session
   *          a SessionToken instance representing the session actually executing this service call
   * @param instanceID
   *          the process instance, which is updated
   */
  public void timeModelUpdated(SessionToken session, UUID instanceID);

}
