package de.bellero.adept2.core.executionmanager.defaultimplementation.activityexecution;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;

/**
 * Aktiviert Aktivitaeten einer Instanz: bietet sie in den Arbeitslisten an bzw. startet sie automatisch.
 */
public interface ActivityActivation {

  /**
   * Aktiviert die Aktivitaet der Instanz.
   *
   * @param parentSession die Sitzung des Aufrufers
   * @param instance die Instanz
   * @param activity die zu aktivierende Aktivitaet
   */
  void activateActivity(SessionToken parentSession, ExecutableInstance instance, EBPInstanceReference activity)
        throws InvalidActivityStateException, InvalidInstanceStateException;
}
