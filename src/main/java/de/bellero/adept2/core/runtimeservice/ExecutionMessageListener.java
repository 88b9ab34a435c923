package de.bellero.adept2.core.runtimeservice;

import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.model.communication.ProxyAllow;
import de.bellero.adept2.model.communication.ProxyFollow;

/**
 * Dienst, der die Ausfuehrungsnachrichten der Laufzeitumgebung entgegennimmt und an die fuer die jeweilige Sitzung
 * registrierte {@link ExecutionMessageNotification} weiterreicht.
 */
@ProxyAllow
public interface ExecutionMessageListener extends ADEPT2Service {

  /**
   * @return die Benachrichtigungsschnittstelle, an die Ausfuehrungsnachrichten geschickt werden
   */
  @ProxyFollow
  ExecutionMessageNotification getExecutionMessageNotification();
}
