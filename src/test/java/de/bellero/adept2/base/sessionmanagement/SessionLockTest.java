/*
 * Exercises OptimisticObjectLockManager with SessionLock and its two subtree lock counts, keyed by
 * worklist UUID and owned by session tokens. A DefaultSessionFactory builds a session tree of
 * top-level sessions, child sessions and grandchildren. Whether a session holds a lock depends on
 * where it sits relative to the session that took the lock. With the upward count, a lock covers
 * the locker and its descendants only, and any other session waits until the timeout. With the
 * downward count, a lock taken by a main session keeps covering its other children after one child
 * has locked and unlocked again.
 */
package de.bellero.adept2.base.sessionmanagement;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.base.sessionmanagement.defaultimplementation.DefaultSessionFactory;
import de.bellero.adept2.util.LockException;
import de.bellero.adept2.util.SecurityTools;
import de.bellero.adept2.util.locking.ObjectLockManager;
import de.bellero.adept2.util.locking.OptimisticObjectLockManager;

import java.net.URI;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.TimeoutException;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

/**
 * A worklist locked for writing by a session, as the worklist storage locks it: the calls the session makes (its child
 * sessions) hold the lock too, a sibling or another session waits until it is released.
 */
class SessionLockTest
{
	/**
	 * The caller URIs only have to be present when a session is created; locking never looks at
	 * them.
	 */
	static final URI[] CALLER = { URI.create("adept2:/client") };

	@Test
	void lockCoversTheLockersSubtreeOnly() throws Exception
	{
		// Stands in for the security manager's key pair; a 1024-bit key keeps generation fast in a
		// test.
		KeyPairGenerator g = SecurityTools.getRSAKeyPairGenerator();
		g.initialize(1024);
		KeyPair ca = g.generateKeyPair();
		// Every session comes from one factory with one signed agent, so the locks can tell
		// sessions apart only by their place in the session tree.
		SessionFactory sf = new DefaultSessionFactory(new SignedSecurityToken(QualifiedAgent.create(7, "meier", 8, "clerk"),
				Collections.emptyList(), ca.getPrivate()), (RSAPublicKey) ca.getPublic());
		// The lock count class decides how far a lock reaches in the session tree; here the upward
		// variant is used.
		ObjectLockManager<UUID, SessionToken> locks = new OptimisticObjectLockManager<>(SessionLock.UpwardSubtreeLockCount.class,
				SessionLock.class, "worklist storage", Logger.getLogger("test"));
		UUID worklist = UUID.randomUUID();

		// The tree is top → locker → call and top → sibling, while "other" is an unrelated
		// top-level session.
		SessionToken top = sf.getSessionToken(CALLER);
		SessionToken locker = sf.getChildSession(top, CALLER);
		SessionToken sibling = sf.getChildSession(top, CALLER);
		SessionToken call = sf.getChildSession(locker, CALLER);
		SessionToken other = sf.getSessionToken(CALLER);

		// Takes the write lock (true) for the locker with a timeout of 200.
		locks.getLockForObject(true, locker, worklist, 200);
		// "call" is a child of the locker, so it holds the lock without asking for it.
		assertTrue(locks.hasLock(true, call, worklist));
		// "sibling" shares only the parent with the locker, which is not enough.
		assertFalse(locks.hasLock(true, sibling, worklist));
		// the call locks again without waiting
		locks.getLockForObject(true, call, worklist, 200);
		// An unrelated session is blocked by the locker's write lock and gives up with
		// TimeoutException after its timeout of 100.
		assertThrows(TimeoutException.class, () -> locks.getLockForObject(true, other, worklist, 100));
		// Even a non-write request (false) from the sibling waits and times out while the write
		// lock is held.
		assertThrows(TimeoutException.class, () -> locks.getLockForObject(false, sibling, worklist, 100));
		// A session that never locked cannot unlock; it gets a LockException instead of a silent
		// no-op.
		assertThrows(LockException.class, () -> locks.unlockObject(true, other, worklist));

		// Releases only the call's own acquisition; the locker's acquisition is counted separately
		// and still holds.
		locks.unlockObject(true, call, worklist);
		assertTrue(locks.hasLock(true, locker, worklist));
		locks.unlockObject(true, locker, worklist);
		// Once the locker has released, the unrelated session gets the lock within its timeout.
		locks.getLockForObject(true, other, worklist, 200);
		assertTrue(locks.hasLock(true, other, worklist));
		// The new owner's lock does not reach back to the former locker, which is not its
		// descendant.
		assertFalse(locks.hasLock(true, locker, worklist));
	}

	@Test
	void downwardLockCoversTheMainSessionsSubtreeAgainAfterACallUnlocks() throws Exception
	{
		KeyPairGenerator g = SecurityTools.getRSAKeyPairGenerator();
		g.initialize(1024);
		KeyPair ca = g.generateKeyPair();
		SessionFactory sf = new DefaultSessionFactory(new SignedSecurityToken(QualifiedAgent.create(7, "meier", 8, "clerk"),
				Collections.emptyList(), ca.getPrivate()), (RSAPublicKey) ca.getPublic());
		// The downward lock count is used here instead of the upward one.
		ObjectLockManager<UUID, SessionToken> locks = new OptimisticObjectLockManager<>(SessionLock.DownwardSubtreeLockCount.class,
				SessionLock.class, "worklist storage", Logger.getLogger("test"));
		UUID worklist = UUID.randomUUID();

		SessionToken top = sf.getSessionToken(CALLER);
		SessionToken call = sf.getChildSession(top, CALLER);
		SessionToken sibling = sf.getChildSession(top, CALLER);

		// The lock is taken by the top-level session, so every child, including the sibling, is
		// covered.
		locks.getLockForObject(true, top, worklist, 200);
		assertTrue(locks.hasLock(true, sibling, worklist));
		// The call locks and unlocks on its own; its release must not remove the top-level
		// session's acquisition.
		locks.getLockForObject(true, call, worklist, 200);
		locks.unlockObject(true, call, worklist);
		// the main session still holds its lock, so its other calls are covered again
		assertTrue(locks.hasLock(true, top, worklist));
		assertTrue(locks.hasLock(true, sibling, worklist));
	}
}
