package de.bellero.adept2.model.events.sources;

import de.bellero.adept2.model.events.Event;

/**
 * A polling source that polls for several {@link SharingSource}s at once and hands each of them
 * its events.
 */
public interface SharedPollingSource<T extends Event> extends PollingSource<T> {

	/**
	 * @return true if this source can poll for the given sharing source
	 */
	public boolean supportsSharingSource(SharingSource<?> source);

	/**
	 * Polls for the given sharing source from now on.
	 * 
	 * @return true if the source was added
	 */
	public boolean addSharingSource(SharingSource<?> source);

	/**
	 * Stops polling for the given sharing source.
	 * 
	 * @return true if no sharing source is left, so this source is no longer needed
	 */
	public boolean removeSharingSource(SharingSource<?> source);
}
