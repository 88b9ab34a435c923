/*
 * A service that ties ActivityStateNotification callbacks to single activities. Register and
 * unregister both take the activity reference plus the callback, and getActivityStateNotification
 * hands out a callback object marked @ProxyFollow.
 */
package de.bellero.adept2.core.runtimemanager;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.model.communication.ProxyAllow;
import de.bellero.adept2.model.communication.ProxyFollow;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import java.net.URI;

/**
 * Schnittstelle.
 */
@ProxyAllow
public interface ActivityStateListener extends ADEPT2Service {

  @ProxyFollow
  ActivityStateNotification getActivityStateNotification();

  /**
   * This returns a URI array, the same type
   * SynchronousActivityStarting.unregisterActivityStateListener accepts.
   */
  URI[] registerActivityStateListener(SessionToken session, EBPInstanceReference activity, ActivityStateNotification listener);

  void unregisterActivityStateListener(SessionToken session, EBPInstanceReference activity, ActivityStateNotification listener);
}
