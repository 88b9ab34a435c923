package de.bellero.adept2.extensions.openofficesupport;

import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.runtimeenvironment.SessionContext;

/**
 * An extension of the integrator for OpenOffice which can only be executed in a batch process. Therefore this class does not need to provide a graphical user interface.
 *
 */
public class OpenOfficeBatchIntegrator
		extends AbstractOpenOfficeIntegrator {

	/**
	 * The standard parameterised constructor.
	 *
	 * @param activityInstance
	 *            the {@link ActivityInstance} for this integrator
	 */
	public OpenOfficeBatchIntegrator(final ActivityInstance activityInstance) {

		super(activityInstance);

	}

	/**
	 * Does nothing, as this integrator is only to be executed in a batch process.
	 */
	@Override
	protected void initOOGUI() {
		// method is meant to be empty
	}

	/**
	 * Initialises the batch integrator by calling the {@link #initConfiguration()} and the
	 * {@link #initOOApp(ag.ion.bion.officelayer.runtime.IOfficeProgressMonitor)} method, afterwards calling the
	 * {@link #initOOGUI()} method. After these steps the {@link #initEnvironment()} method is called.
	 *
	 * @param sessionContext
	 *            the current {@code SessionContext}
	 */
	@Override
	public void init(final SessionContext sessionContext) {

		// The base init runs first, so the session context used in run() is set.
		super.init(sessionContext);

		// Configuration is checked before the office starts, so a bad path fails without launching
		// anything.
		initConfiguration();
		// No progress monitor is used in batch mode.
		initOOApp(null);
		// This is empty here but keeps the same init order as GUI integrators.
		initOOGUI();
		initEnvironment();

	}

	/**
	 * Initialises the operation and thus actually starts the execution. After its finishing the internal close is called.
	 */
	@Override
	public void run() {

		initAndStartOperation();

		// This follows the operation start because the document exists only once the operation has
		// loaded it.
		initDocument();

		// The close task calls finish() on the operation, writes the data context and shuts the
		// office down.
		internalClose();

		// Closing of the application is reported only after the results have been written.
		this.sessionContext.getRuntimeEnvironment().applicationClosed();

	}

	/**
	 * Closes the document and LibO.
	 *
	 * @return always {@code true}
	 */
	@Override
	public boolean close() {

		// Calling this after run() has already cleaned up does nothing more, since the close task
		// finds no environment.
		internalClose();

		return true;

	}

	/**
	 * Does nothing.
	 *
	 * @return always {@code false} as this method is not implemented
	 */
	@Override
	public boolean reset() {

		return false;

	}

	/**
	 * Does nothing.
	 *
	 * @param signal
	 *            the signal told by ADEPT2 BPMS, not used
	 * @return always {@code false} (not implemented)
	 */
	@Override
	public boolean signal(final int signal) {

		return false;

	}

	/**
	 * Not implemented.
	 *
	 * @return always {@code false}
	 */
	@Override
	public boolean suspend() {

		return false;

	}

	/**
	 * Returns the result of this integrator closing.
	 *
	 * @return the result of {@link #close()}
	 */
	@Override
	public boolean kill() {

		// Kill uses the same shutdown path as close.
		return close();

	}

}
