package de.bellero.adept2.base.service;

/**
 * Handling of the threads privileged to access a service before it is started
 * or while it shuts down.
 */
public interface ServiceThreadHandling
{
	/**
	 * Privileges the current thread to access the service while it is not
	 * started or already shut down.
	 *
	 * @return <code>true</code> if the thread has been privileged by this call.
	 */
	boolean privilegeThread();

	/**
	 * Withdraws the privilege of the current thread.
	 */
	void unprivilegeThread();

	/**
	 * Signals that the service has been started: threads waiting for the start may continue.
	 */
	void signalStart();

	/**
	 * Signals that the service is shut down.
	 *
	 * @param emergency
	 *            Whether it is an emergency shutdown.
	 */
	void signalShutdown(boolean emergency);
}
