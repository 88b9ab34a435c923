package de.bellero.adept2.model.events.sources;

import de.bellero.adept2.model.events.Event;

/**
 * An event source that is run at a fixed rate.
 */
public interface PollingSource<T extends Event> extends EventSource<T> {

	/**
	 * Called once before the source is scheduled.
	 */
	public void init();

	/**
	 * @return The time between two runs in ms; 0 or less for a source that is not scheduled
	 */
	public long getPollTime();

	/**
	 * @return The point in time (ms) the runs are aligned to, negative for none
	 */
	public long getStartTime();

	/**
	 * Stops the source and releases its resources.
	 */
	public void terminate();
}
