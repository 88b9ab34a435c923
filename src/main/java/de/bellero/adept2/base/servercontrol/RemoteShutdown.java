package de.bellero.adept2.base.servercontrol;

import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.sessionmanagement.SessionToken;

import java.util.function.Consumer;

/**
 * Service to shut the server down from remote with a key that the server was started with.
 */
public interface RemoteShutdown extends ADEPT2Service {

    /**
     * Shuts the server down after the delay if the key is the one set.
     *
     * @param delay
     *        The delay in milliseconds.
     * @return Whether the key was accepted.
     */
    boolean shutdownRemotely(SessionToken session, String reqKey, long delay);

    /**
     * Sets the key and what is done to shut down.
     *
     * @param shutdown
     *        Receives the key when the shutdown is requested.
     */
    void setViolationShutdown(SessionToken session, String key, Consumer<String> shutdown);
}
