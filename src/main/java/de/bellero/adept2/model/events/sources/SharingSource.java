package de.bellero.adept2.model.events.sources;

import de.bellero.adept2.model.events.Event;
import de.bellero.adept2.model.events.handler.EventHandler;
import de.bellero.adept2.model.runtimeenvironment.DataContext;

import org.apache.commons.configuration2.Configuration;

/**
 * An event source that does not poll itself but shares a {@link SharedPollingSource} with other
 * sources. The shared source hands it its events as to a handler, and it forwards them to its own
 * handlers.
 */
public interface SharingSource<T extends Event> extends EventSource<T>, EventHandler {

	/**
	 * @return The configuration of this source, used to create the shared source
	 */
	public Configuration getConfiguration();

	/**
	 * @return The event type of the shared source
	 */
	public String getSharedSourceEventType();

	/**
	 * @return The source type of the shared source
	 */
	public String getSharedSourceType();

	/**
	 * @return The ID of the shared source this source is registered at, null if none
	 */
	public String getSharedSourceId();

	/**
	 * Sets the ID of the shared source this source is registered at.
	 */
	public void setSharedSourceId(String sharedSourceId);

	/**
	 * @return the data context of the activity this source belongs to, null if there is none
	 */
	public DataContext getDataContext();
}
