package de.bellero.adept2.core.runtimemanager;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import java.net.URI;

/**
 * Schnittstelle.
 */
public interface LocalActivityStateNotifier extends ActivityStateListener {
}
