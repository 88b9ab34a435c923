package de.bellero.adept2.model.runtimeenvironment;

import de.bellero.adept2.base.dbaccess.drivermanager.DriverManager;
import de.bellero.adept2.model.execution.ActivityInstance;

import java.util.logging.Logger;

/**
 * The runtime environment as an executing component sees it: the component reports how it ended, stores its state at savepoints
 * and lets the environment dispatch pending requests.
 */
public interface RuntimeEnvironment
{
	/** @return the state stored at the given savepoint, <code>null</code> if none */
	public byte[] getApplicationState(String savepoint);

	/** @return the last savepoint */
	public String getLastSavepoint();

	/** Sets the state to store at the next savepoint. */
	public void setApplicationState(byte[] applicationState);

	/** Sets a savepoint; with flush the state is stored at once. */
	public void setSavepoint(String savepoint, boolean flush);

	public void applicationSuspended();

	/** The component suspends itself and wants to be resumed after the given time (ms). */
	public void applicationSuspended(long timeToWait);

	public void applicationReset();

	public void applicationResetTo(String savepoint);

	public void applicationResetToPreviousSavepoint();

	public void applicationClosed();

	public void applicationSignalled(int signal);

	public Logger getLogger();

	public DriverManager getDriverManager();

	/** @return the activity instance, localised to the locale of the client */
	public ActivityInstance getLocalisedActivityInstance();

	/**
	 * Handles pending requests to the component.
	 *
	 * @return true if the component is asked to shut down
	 */
	public boolean dispatch();
}
