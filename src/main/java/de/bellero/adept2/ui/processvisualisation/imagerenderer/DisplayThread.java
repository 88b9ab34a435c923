package de.bellero.adept2.ui.processvisualisation.imagerenderer;

import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.widgets.Display;

/**
 * This class encapsulates the logic to create a SWT display and to dispatch its events to its corresponding lightweight components.
 * For each SWT display an instance of this class can be used, the instance manages its display including all SWT technicalities and
 * is the interface to the corresponding light weight components.
 * 
 * Furthermore, in this class we take care of the quirks of SWT, e.g., the situation that a display already exists or that the
 * running SWT version does not support creating a separate display. In these cases SWT throws an SWTException or an SWTError.
 * 
 */
public class DisplayThread extends Thread
{
	/**
	 * The corresponding logger.
	 */
	protected final Logger logger;

	/**
	 * A guard to indicate that we have terminated and shall leave the event loop.
	 */
	protected volatile boolean terminated;

	/**
	 * This display is set if we have created our own or use the current one. Otherwise this attribute is
	 * <code>null</code>, i.e., another display is used.
	 */
	protected Display ourDisplay;

	/**
	 * This is the display used throughout the module.
	 */
	protected Display usedDisplay;

	/**
	 * Counted down as soon as the creation or retrieval of the display has been tried.
	 */
	protected final CountDownLatch displaySet;

	/**
	 * Whether the display has been created by this thread and therefore must be disposed by it.
	 */
	protected boolean displayCreated;

	/**
	 * Construct a new instance with the given thread name. The SWT display is created or retrieved when the thread runs.
	 * 
	 * @param name
	 *            the name of the thread
	 * 
	 * @param usedLogger
	 *            the logger to use
	 */
	public DisplayThread(String name, Logger usedLogger)
	{
		super(name);

		logger = usedLogger;
		terminated = false;

		// A count of one: the single countDown in run releases every caller of getDisplay,
		// including callers that started waiting before the thread ran.
		displaySet = new CountDownLatch(1);
	}

	/**
	 * Create a local display. This can lead to an {@link SWTException} or an {@link SWTError}.
	 */
	protected void createDisplay()
	{
		try
		{
			// Try to create a new SWT display which shall run in our thread.
			ourDisplay = new Display();

			// This display is used for the whole module.
			usedDisplay = ourDisplay;

			// Set only on the path that constructed the display. run disposes only when this is
			// true, so a reused or default display is never disposed here.
			displayCreated = true;
		}
		catch (SWTException swtex)
		{
			// If there has been an unhandled problem then we propagate the exception.
			if (!handleSWTError(swtex.code))
			{
				// Rethrown only when handleSWTError returned false. run still counts down the
				// latch in its finally block, so waiters get a null display instead of blocking.
				throw swtex;
			}
		}
		catch (SWTError swterr)
		{
			// If there has been an unhandled problem then we propagate the error.
			if (!handleSWTError(swterr.code))
			{
				throw swterr;
			}
		}
	}

	/**
	 * Handle the SWT error or exception by trying to get an alternative display to the local one. If this is possible we return
	 * <code>true</code>, otherwise we return <code>false</code>, which means that we cannot handle the error and caller must
	 * (re)throw the exception or error.
	 * 
	 * @param errorCode
	 *            the SWT error code which shall be mapped
	 * 
	 * @return <code>true</code> if we know how to proceed, <code>false</code> if the caller must deal with that situation by itself
	 */
	protected boolean handleSWTError(int errorCode)
	{
		switch (errorCode)
		{
			case SWT.ERROR_NOT_IMPLEMENTED:

				/*
				 * Creating a separate display is not supported. Use the default display instead. However, operations must be
				 * called in the according thread.
				 */
				ourDisplay = null;
				// ourDisplay stays null, so run skips its event loop and terminate posts nothing.
				// Work on usedDisplay then depends on the thread that runs the default display.
				usedDisplay = Display.getDefault();

				// Claim that we have no display to be disposed.
				displayCreated = false;

				return (true);

			case SWT.ERROR_THREAD_INVALID_ACCESS:

				/*
				 * A display already exists. Reuse the display of the current thread.
				 */
				ourDisplay = Display.getCurrent();

				// Both fields refer to the same display, so run drives its event loop. Because
				// displayCreated is false, run leaves that display undisposed.
				usedDisplay = ourDisplay;

				// Claim that we have no display to be disposed.
				displayCreated = false;

				return (true);

			default:

				// We cannot handle that SWT problem -> return false
				return (false);
		}
	}

	@Override
	public void run()
	{
		try
		{
			// This must finish before the countDown. A successful await sees every write made
			// before countDown, so getDisplay reads the usedDisplay assigned here.
			createDisplay();
		}
		finally
		{
			// Whether or not a usable Display has been created, count down the latch to avoid hanging threads.
			displaySet.countDown();
		}

		// Run the event loop only if we have a display of our own.

		if (ourDisplay != null)
		{
			// Enter the blocking event loop...
			while (!terminated)
			{
				try
				{
					// Execute all SWT side effect operations until there is no more work to do ...
					if (!ourDisplay.readAndDispatch())
					{
						// ...then wait until the program returns to work on the display.
						ourDisplay.sleep();
					}
				}
				catch (Throwable t)
				{
					// Do not die from other throwables!
					String msg = "A throwable occurred in the display event loop. Logging and continuing.";
					logger.log(Level.WARNING, msg, t);

					// A disposed display cannot dispatch again, and continuing would repeat the
					// same failure. Any other throwable leaves the loop running.
					if (ourDisplay.isDisposed())
					{
						// If we cannot recover by continuing let us finish.
						terminated = true;
					}
				}
			}

			// Disposal happens on this thread, which is the thread that created the display.
			if (displayCreated)
			{
				// Terminate the display.
				ourDisplay.dispose();
			}

			// The latch stays open, so any later getDisplay returns null at once.
			ourDisplay = null;
			usedDisplay = null;
		}
	}

	/**
	 * This method blocks until a Display as assigned to the module has been set, which can either be an own one or an already
	 * existing one outside of the module.
	 * 
	 * @return the assigned display to this module or <code>null</code> if for some reason no such display can be assigned or
	 *         possibly if the module will be terminated before a display has been assigned.
	 * 
	 * @throws InterruptedException
	 *             if the current thread waiting for the display has been interrupted
	 */
	public Display getDisplay() throws InterruptedException
	{
		// Wait until the display creation latch has been set.
		displaySet.await();

		// Then return the used display.
		return (usedDisplay);

	}

	/**
	 * Try to terminate the running SWT event loop in order to be able to shutdown this plug-in cleanly. This does not block, we return
	 * after a termination has been requested from the called <code>Display</code> instance.
	 */
	public void terminate()
	{
		// Signal that the SWT event loop shall terminate.
		terminated = true;

		// Without a posted runnable, a loop blocked in sleep would not check terminated again
		// until some other event arrived.
		if (ourDisplay != null)
		{
			/*
			 * Post a runnable to wake up the sleeping display so that the event loop notices that it has to terminate.
			 */
			ourDisplay.asyncExec(new Runnable()
			{
				@Override
				public void run()
				{
					// Do at least some work to wake up the display thread.
					Thread.yield();
				}
			});
		}
	}
}
