/*
 * Routes exceptions that escape the UI event loop to the StatusManager as error statuses, with the
 * flags to show and log them. A flag set at the end of postStartup chooses the message: before it
 * is set, the failure is reported as a start-up failure, and afterwards as a failed action.
 * Subclasses supply the plug-in ID stored in each status.
 */
package de.bellero.adept2.ui.statushandling;

import de.bellero.adept2.util.LoggerTools;

import java.util.logging.Logger;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.statushandlers.StatusManager;

public abstract class ADEPT2WorkbenchAdvisor extends WorkbenchAdvisor {

	protected final Logger logger = LoggerTools.getLogger(this);

	/**
	 * Used to distinguish the type of exception that occurred.
	 */
	private boolean isWorkbenchStarted = false;

	/**
	 * @return the ID of the plug-in this advisor is located in
	 */
	protected abstract String getPluginID();

	@Override
	public void postStartup() {
		super.postStartup();

		PlatformUI.getWorkbench().getProgressService();

		// Set only after super.postStartup returns, so exceptions raised earlier still get the
		// start-up message.
		isWorkbenchStarted = true;
	}

	/**
	 * {@inheritDoc}
	 */
	public void eventLoopException(Throwable exception) {
		final String msg;

		if (isWorkbenchStarted) {
			msg = "The action could not be successfully completed. See the log for more detailed information.";
		} else {
			msg = "The application could not be successfully started. See the log for more detailed information.";
		}

		// The dedicated status code marks the status as coming from the event loop.
		IStatus status = new org.eclipse.core.runtime.Status(IStatus.ERROR, getPluginID(),
		        ADEPT2StatusHandler.STATUS_CODE_EVENT_LOOP_EXCEPTION, msg, exception);
		StatusManager.getManager().handle(status, StatusManager.SHOW | StatusManager.LOG);
	}
}
