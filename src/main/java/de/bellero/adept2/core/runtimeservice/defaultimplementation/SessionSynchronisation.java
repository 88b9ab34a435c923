/*
 * Declares per-session-ID locking: a blocking lock, a lock combined with a token check, and the
 * matching unlock, each selecting write or read mode.
 */
package de.bellero.adept2.core.runtimeservice.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.runtimeenvironment.UnknownSessionException;
import de.bellero.adept2.util.LockException;

/**
 * Defines methods for locking and unlocking sessions.
 */
public interface SessionSynchronisation {

    void lockSession(boolean writeLock, String sessionId)
            throws InterruptedException;

    void lockAndCheckSession(
            SessionToken token,
            boolean writeLock,
            String sessionId)
            throws UnknownSessionException, InterruptedException;

    /**
     * Pairs with either lock method and uses the same writeLock flag.
     */
    void unlockSession(boolean writeLock, String sessionId)
            throws LockException;

}
