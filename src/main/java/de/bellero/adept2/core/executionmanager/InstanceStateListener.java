package de.bellero.adept2.core.executionmanager;

import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.model.communication.ProxyAllow;
import de.bellero.adept2.model.communication.ProxyFollow;

/**
 * Dienst, ueber den die Zustandsaenderungen von Prozessinstanzen (beendet, suspendiert, fortgesetzt, fehlgeschlagen)
 * an den Registrierten gemeldet werden.
 */
@ProxyAllow
public interface InstanceStateListener extends ADEPT2Service {

  /**
   * @return die Benachrichtigungsschnittstelle, ueber die Instanzzustaende gemeldet werden
   */
  @ProxyFollow
  InstanceStateNotification getInstanceStateNotification();
}
