package de.bellero.adept2.core.runtimemanager.gui;

import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.runtimemanager.ExecutionControlManager;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.execution.ExecutionContext;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.runtimeenvironment.GUIContext;

/**
 * Stellt den Komponenten einer Aktivitaet den GUI-Kontext bereit, in dem sie angezeigt werden (z.B. SWT oder
 * HTML).
 */
public interface GUIManager extends ADEPT2Service {

  /**
   * Liefert einen GUI-Kontext fuer die Ausfuehrung der Aktivitaet.
   *
   * @param session die Sitzung des Aufrufers
   * @param activityInstance die Aktivitaet, deren {@link ActivityInstance#getGUIContextID() GUI-Kontext-Typ}
   *        angefordert wird
   * @param ebpInstance die Referenz auf die Aktivitaet
   * @param sessionID die Session-ID der Ausfuehrung
   * @param executionContext der Ausfuehrungskontext
   * @param ecm die Steuerung der laufenden Aktivitaeten
   * @param thread der Thread, der die Komponente ausfuehrt
   * @return den GUI-Kontext
   * @throws GUIContextUnavailableException wenn der Kontext nicht unterstuetzt wird oder nicht verfuegbar ist
   */
  GUIContext getGUIContext(SessionToken session, ActivityInstance activityInstance, EBPInstanceReference ebpInstance,
        String sessionID, ExecutionContext executionContext, ExecutionControlManager ecm, Thread thread)
        throws GUIContextUnavailableException;
}
