package de.bellero.adept2.core.runtimemanager.gui;

import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.runtimemanager.ActivityStateNotification;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.runtimeenvironment.GUIContext;
import de.bellero.adept2.model.runtimeenvironment.guicontext.TransferableGUIContext;

import java.net.URI;

/**
 * Ein GUI-Manager fuer Aktivitaeten, die in einer entfernten Laufzeitumgebung ausgefuehrt werden: er stellt zu
 * einem uebertragenen GUI-Kontext den lokalen bereit und erfaehrt ueber {@link ActivityStateNotification} vom Ende
 * der Aktivitaeten, um ihre Kontexte zu schliessen.
 */
public interface RemoteGUIManager extends GUIManager, ActivityStateNotification {

  /**
   * @return den lokalen GUI-Kontext zum uebertragenen Kontext einer entfernt laufenden Aktivitaet
   */
  GUIContext getLocalForRemoteGuiContext(SessionToken session, TransferableGUIContext transferredContext)
        throws GUIContextUnavailableException;

  /**
   * @return die URIs des Zustandsbeobachters, bei dem sich dieser GUI-Manager fuer die Aktivitaet anmeldet
   */
  URI[] getActivityStateListenerURIs(SessionToken session, EBPInstanceReference activity)
        throws ServiceNotKnownException;
}
