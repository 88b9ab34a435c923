package de.bellero.adept2.model.events.handler;

import de.bellero.adept2.model.runtimeenvironment.SimpleSessionContext;

/**
 * An event handler that executes activities: the event of a source is handled within the activity
 * the source was registered for. The session requests of the runtime environment are addressed to
 * it by session ID.
 */
public interface ActivityEventHandler extends EventHandler {

	/**
	 * Registers the activity of the session context for the events of the given source.
	 */
	public void init(String sourceID, SimpleSessionContext sessionContext);

	/**
	 * Drops the activity registered for the given source.
	 */
	public void remove(String sourceID);

	/**
	 * @return true if the reset of the session was handled
	 */
	public boolean reset(String sessionID);

	/**
	 * @return true if the signal to the session was handled
	 */
	public boolean signal(String sessionID, int signal);

	/**
	 * @return true if the close of the session was handled
	 */
	public boolean close(String sessionID);

	/**
	 * @return true if the suspension of the session was handled
	 */
	public boolean suspend(String sessionID);

	/**
	 * @return true if the kill of the session was handled
	 */
	public boolean kill(String sessionID);
}
