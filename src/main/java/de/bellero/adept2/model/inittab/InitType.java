package de.bellero.adept2.model.inittab;

/**
 * When the process of an init tab entry is started.
 */
public enum InitType
{
	/** Started during the start-up of the system. */
	BOOT,
	/** Kept running all the time: started again whenever it has finished. */
	RESPAWN,
	/** Started during the shutdown of the system. */
	SHUTDOWN
}
