/*
 * A ReentrantLock whose owners are threads, with three ways to build it. The default builds
 * separate read and write counting. The boolean constructor creates the counting instances
 * directly. The third takes any LockCountManager class, which is the form
 * OptimisticObjectLockManager requires.
 */
package de.bellero.adept2.util.locking;

import de.bellero.adept2.util.LoggerTools;

import java.lang.reflect.InvocationTargetException;
import java.util.logging.Logger;

/**
 * {@link ReentrantLock} held by threads; the locks of a thread are counted by an {@link ObjectEqualityLockCount}.
 */
public class ThreadLock extends ReentrantLock<Thread> {

	/**
	 * Creates a lock with separate read and write locks.
	 */
	public ThreadLock(Logger logger) throws NoSuchMethodException, InstantiationException, IllegalAccessException,
			InvocationTargetException {
		// Chains to the reflective constructor in non-exclusive mode.
		this(ObjectEqualityLockCount.class, false, logger);
	}

	/**
	 * @param exclusive whether read locks behave exactly as write locks
	 */
	@SuppressWarnings("deprecation")
	public ThreadLock(boolean exclusive) throws InstantiationException, IllegalAccessException {
		// In exclusive mode no second count manager is created and null is passed in its place;
		// otherwise a separate one is made. The third argument is null, and the logger is this
		// class's own.
		super(ObjectEqualityLockCount.class.newInstance(), exclusive ? null : ObjectEqualityLockCount.class.newInstance(), null,
				LoggerTools.getLogger(ThreadLock.class));
	}

	/**
	 * @param lockCountManager the class of the objects to count the locks
	 * @param exclusive whether read locks behave exactly as write locks
	 */
	public ThreadLock(Class<? extends LockCountManager<? super Thread>> lockCountManager, boolean exclusive, Logger logger)
			throws NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
		// This (Class, boolean, Logger) signature is the one OptimisticObjectLockManager looks up
		// by reflection.
		super(lockCountManager, exclusive, logger);
	}
}
