/*
 * Keeps a set of worklist managers registered and removed by callers. When a process instance's
 * time model changes, it passes that instance's ID to every manager still registered, inside the
 * caller's session.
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

public class DefaultWorklistInteraction extends AbstractSubService implements WorklistInteraction, WorklistAccess{

  /**
   * Worklist managers. Each will be notified whenever a time model is updated.
   */
  protected final Set<WorklistNotification2> worklistManagers = new HashSet<>();
  private DefaultTimeManager timeManager;

  /**
   * @param timeManager
   *          the owning time manager
   */
  public DefaultWorklistInteraction(DefaultTimeManager timeManager) {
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
   * The copy is taken under the lock, so callers can iterate it and call out to managers without
   * holding the lock.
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
    // The session is marked active before any manager is called, and the finally block ends it
    // even if a manager throws.
    super.sessionActive(session);
    try {
      final Set<WorklistNotification2> wlManagers = getWorklistManagers();

      for (final WorklistNotification2 worklistManager : wlManagers) {
        boolean worklistManagerPresent;
        synchronized (worklistManagers) {
          // Checked again under the lock, so a manager removed after the snapshot was taken is not
          // notified.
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
