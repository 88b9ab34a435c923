package de.bellero.adept2.core.executionmanager;

import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.model.communication.ProxyAllow;
import de.bellero.adept2.model.communication.ProxyFollow;

/**
 * Dienst, dem der Execution Manager die Zustandsaenderungen von Subprozessinstanzen meldet (z.B. der Subprocess
 * Manager, der die uebergeordnete Aktivitaet fortschreibt).
 */
@ProxyAllow
public interface SubInstanceStateListener extends ADEPT2Service {

  /**
   * @return die Benachrichtigungsschnittstelle fuer die Zustaende der Subprozessinstanzen
   */
  @ProxyFollow
  SubInstanceStateNotification getSubInstanceStateNotification();
}
