package de.bellero.adept2.core.runtimemanager.commonimplementation;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.runtimemanager.defaultimplementation.InternalApplicationSignalling;
import de.bellero.adept2.model.datamanagement.DataContainer;

/**
 * Nimmt die Zustandsmeldungen der ausgefuehrten Komponenten (beendet, suspendiert, zurueckgesetzt, fehlgeschlagen,
 * Sicherungspunkte) entgegen und leitet sie an den Activity Manager und den Execution Manager weiter.
 */
public interface ApplicationSignalling extends InternalApplicationSignalling {

  /**
   * Die Komponente wurde auf den gegebenen Sicherungspunkt zurueckgesetzt.
   *
   * @param keepSavepoint ob der Sicherungspunkt erhalten bleibt
   */
  void applicationResetTo(SessionToken session, String sessionID, String savepoint, boolean keepSavepoint);

  /** Schreibt den Datencontainer des Sicherungspunkts dauerhaft fort. */
  void flushSavepoint(SessionToken session, String sessionID, String savepoint, DataContainer dc);
}
