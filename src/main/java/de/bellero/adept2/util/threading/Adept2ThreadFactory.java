/*
 * Extends the general thread factory of the parent package, which shares its simple name, so that
 * every new thread starts out with the idle name prefix of AFThreadPoolExecutor. The inherited
 * fields namePrefix and logger are exposed so that pools built on this factory can rebuild thread
 * names and log through the same logger.
 */
package de.bellero.adept2.util.threading;

import java.util.logging.Logger;

/**
 * Thread factory for the pools of this package. The names of its threads start with the idle prefix of
 * {@link AFThreadPoolExecutor}, which the pools switch between idle and active while the threads work.
 * It hands its name prefix and logger to the pools using it.
 */
public class Adept2ThreadFactory extends de.bellero.adept2.util.Adept2ThreadFactory {

	public Adept2ThreadFactory(String name, Logger logger) {
		super(name, logger);
	}

	public Adept2ThreadFactory(String name, long stackSize, Logger logger) {
		super(name, stackSize, logger);
	}

	public Adept2ThreadFactory(String name, int priority, Logger logger) {
		super(name, priority, logger);
	}

	public Adept2ThreadFactory(String name, long stackSize, int priority, Logger logger) {
		super(name, stackSize, priority, logger);
	}

	@Override
	public Thread newThread(Runnable r) {
		// The superclass assigns the name and settings first; only then is the idle prefix put in
		// front, so a thread carries that prefix from the moment it is created.
		Thread t = super.newThread(r);
		t.setName(AFThreadPoolExecutor.PREFIX_IDLE + t.getName());
		return t;
	}

	/**
	 * @return the prefix of the names of the created threads (without the idle/active prefix)
	 */
	public String getNamePrefix() {
		return namePrefix;
	}

	/**
	 * @return the logger for uncaught exceptions, also used by the pools of the created threads
	 */
	public Logger getLogger() {
		return logger;
	}
}
