/*
 * Creates named, non-daemon threads with a fixed group, stack size and priority, and logs any
 * exception that ends one of them. Every constructor leads to the four-argument one, which clamps
 * the priority, scales the stack size and falls back to a class logger. newThread then applies
 * these settings and registers the factory itself as each thread's uncaught exception handler.
 */
package de.bellero.adept2.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Adept2ThreadFactory implements ThreadFactory, Thread.UncaughtExceptionHandler {

	/**
	 * Shared by all factories and advanced on every newThread call, so one factory's threads get
	 * different middle numbers, e.g. worker-1-thread-1 then worker-2-thread-2.
	 */
	protected static final AtomicInteger poolNumber = new AtomicInteger(1);
	protected final ThreadGroup group;
	protected final AtomicInteger threadNumber = new AtomicInteger(1);
	protected final String namePrefix;
	protected final long stackSize;
	protected final int priority;
	protected final Logger logger;

	/**
	 * @deprecated use {@link #Adept2ThreadFactory(String, Logger)}
	 */
	@Deprecated
	public Adept2ThreadFactory(String name) {
		this(name, 0L, null);
	}

	public Adept2ThreadFactory(String name, Logger logger) {
		this(name, 0L, logger);
	}

	/**
	 * @deprecated use {@link #Adept2ThreadFactory(String, long, Logger)}
	 */
	@Deprecated
	public Adept2ThreadFactory(String name, long stackSize) {
		// Priority 4 is the default wherever a constructor omits it.
		this(name, stackSize, 4, null);
	}

	public Adept2ThreadFactory(String name, long stackSize, Logger logger) {
		this(name, stackSize, 4, logger);
	}

	/**
	 * @deprecated use {@link #Adept2ThreadFactory(String, int, Logger)}
	 */
	@Deprecated
	public Adept2ThreadFactory(String name, int priority) {
		this(name, 0, priority, null);
	}

	public Adept2ThreadFactory(String name, int priority, Logger logger) {
		this(name, 0, priority, logger);
	}

	/**
	 * @deprecated use {@link #Adept2ThreadFactory(String, long, int, Logger)}
	 */
	@Deprecated
	public Adept2ThreadFactory(String name, long stackSize, int priority) {
		this(name, stackSize, priority, null);
	}

	public Adept2ThreadFactory(String name, long stackSize, int priority, Logger logger) {
		SecurityManager securityManager = System.getSecurityManager();
		this.group = (securityManager != null) ? securityManager.getThreadGroup() : Thread.currentThread()
				.getThreadGroup();
		this.namePrefix = name;
		// The argument is in kilobytes, so 256 becomes 262144 bytes; 0 stays 0, which Thread
		// ignores.
		this.stackSize = stackSize * 1024;
		// Out-of-range values are clamped, e.g. 15 becomes MAX_PRIORITY, because setPriority would
		// throw on them.
		if (priority < Thread.MIN_PRIORITY) {
			this.priority = Thread.MIN_PRIORITY;
		} else if (priority > Thread.MAX_PRIORITY) {
			this.priority = Thread.MAX_PRIORITY;
		} else {
			this.priority = priority;
		}
		if (logger != null) {
			this.logger = logger;
		} else {
			this.logger = LoggerTools.getLogger(Adept2ThreadFactory.class);
		}
	}

	@Override
	public Thread newThread(Runnable r) {
		String name = String.format("%1$s-%2$s-thread-%3$s", this.namePrefix,
				Integer.valueOf(Adept2ThreadFactory.poolNumber.getAndIncrement()),
				Integer.valueOf(this.threadNumber.getAndIncrement()));
		Thread t = new Thread(this.group, r, name, this.stackSize);
		// A new thread inherits its creator's daemon flag; clearing it lets these threads keep the
		// JVM running.
		if (t.isDaemon()) {
			t.setDaemon(false);
		}
		t.setPriority(this.priority);
		t.setUncaughtExceptionHandler(this);
		return t;
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		String msg = String.format("An uncaught exception occurred in thread '%s'.", t.getName());
		this.logger.log(Level.SEVERE, msg, e);
	}
}
