package de.bellero.adept2.core.runtimeservice.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.runtimeenvironment.UnknownSessionException;

/**
 * Defines the interface of the runtime service related to
 * {@link SessionToken session tokens}.
 */
@Deprecated(
        since = "15.0.0",
        forRemoval = true)
public interface SessionChecker {

    /**
     * Throws UnknownSessionException for an unknown session ID. A token that does not match the
     * one that started the execution session is rejected.
     */
    @Deprecated(
            since = "15.0.0",
            forRemoval = true)
    void checkSessions(SessionToken token, String sessionID)
            throws UnknownSessionException;

}
