/*
 * Lock failure that also carries the SessionToken of the accessing session; the locked object and
 * lock type go to LockException, and getAccessingSession returns the token unchanged.
 */
package de.bellero.adept2.core.worklistmanager.storage.abstractstorage;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.util.LockException;

public class IllegalLockStateException extends LockException
{
	/**
	 * Automatically generated serial version UID. 
	 */
	private static final long	serialVersionUID	= 8893860889695782720L;

	private final SessionToken	accessingSession;

	public IllegalLockStateException(SessionToken accessingSession, Object obj, String lockType)
	{
		super(obj, lockType);
		this.accessingSession = accessingSession;
	}

	public SessionToken getAccessingSession()
	{
		return accessingSession;
	}

}
