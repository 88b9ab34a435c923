/*
 * Holds the worklist managers that register with the time manager. For each time model update it
 * calls updateInstance with the instance ID on every manager still registered. The calls run
 * between marking the caller's session active and finished.
 */
package de.bellero.adept2.core.timemanager.defaultimplementation;

import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.timemanager.WorklistInteraction;
import de.bellero.adept2.core.worklistmanager.WorklistNotification2;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class TimeAwareWorklistInteraction extends AbstractSubService implements WorklistInteraction, WorklistAccess{

  /**
   * Worklist managers. Each will be notified whenever a time model is updated.
   */
  protected final Set<WorklistNotification2> worklistManagers = new HashSet<>();
  private DefaultTimeManager timeManager;

  /**
   * @param timeManager
   *          the owning time manager
   */
  public TimeAwareWorklistInteraction(DefaultTimeManager timeManager) {
    super(new String[0], new String[0], timeManager);
    this.timeManager = timeManager;
  }

  @Override
  public void addWorklistManager(SessionToken session, WorklistNotification2 worklistManager) {
    synchronized (worklistManagers) {
      worklistManagers.add(worklistManager);
    }
  }

  @Override
  public void removeWorklistManager(SessionToken session, WorklistNotification2 worklistManager) {
    synchronized (worklistManagers) {
      worklistManagers.remove(worklistManager);
    }
  }

  /**
   * Copying under the lock lets timeModelUpdated call managers while other threads add or remove
   * them.
   */
  protected Set<WorklistNotification2> getWorklistManagers() {
    final Set<WorklistNotification2> lReturn;

    synchronized (worklistManagers) {
      lReturn = new HashSet<>(worklistManagers);
    }
    return Collections.unmodifiableSet(lReturn);
  }

  /*
   * (non-Javadoc)
   * 
   * @see de.bellero.adept2.core.timemanager.WorklistInteraction#
   * timeModelUpdated(de.bellero.adept2.base.sessionmanagement.SessionToken, java.util.UUID)
   */
  @Override
  public void timeModelUpdated(SessionToken session, UUID instanceID) {
    System.out.println("Time Model Updated");
    // Paired with the finally block, so the session is released even when a manager's update
    // throws.
    super.sessionActive(session);
    try {
      final Set<WorklistNotification2> wlManagers = getWorklistManagers();

      for (final WorklistNotification2 worklistManager : wlManagers) {
        boolean worklistManagerPresent;
        synchronized (worklistManagers) {
          // A manager removed while earlier ones are being notified is skipped, though it was in
          // the snapshot.
          worklistManagerPresent = worklistManagers.contains(worklistManager);
        }
        if (worklistManagerPresent) {
          worklistManager.updateInstance(instanceID);
        }
      }
    } finally {
      super.sessionFinished(session);
    }
  }

}
