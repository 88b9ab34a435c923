/*
 * Adds registering and unregistering of InstanceStateNotification listeners to the state listener
 * service, each offered with and without an instance ID.
 */
package de.bellero.adept2.core.executionmanager;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import java.net.URI;
import java.util.UUID;

/**
 * Schnittstelle.
 */
public interface LocalInstanceStateNotifier extends InstanceStateListener {

  /**
   * Registration returns a URI array.
   */
  URI[] registerInstanceStateListener(SessionToken session, UUID instId, InstanceStateNotification listener);

  void unregisterInstanceStateListener(SessionToken session, UUID instId, InstanceStateNotification listener);

  URI[] registerInstanceStateListener(SessionToken session, InstanceStateNotification listener);

  void unregisterInstanceStateListener(SessionToken session, InstanceStateNotification listener);
}
