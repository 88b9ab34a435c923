package de.bellero.adept2.ui.statushandling;

import de.bellero.adept2.util.LoggerTools;

import java.util.logging.Level;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.statushandlers.AbstractStatusHandler;
import org.eclipse.ui.statushandlers.IStatusAdapterConstants;
import org.eclipse.ui.statushandlers.StatusAdapter;
import org.eclipse.ui.statushandlers.StatusManager;

/**
 * Logs every status and opens an error dialogue only when the SHOW bit is set in the style.
 */
public class ADEPT2StatusHandler extends AbstractStatusHandler {

	/**
	 * The status code for events caught in the event loop.
	 */
	public static final int STATUS_CODE_EVENT_LOOP_EXCEPTION = Integer.MIN_VALUE;

	public void handle(StatusAdapter statusAdapter, int style) {
		IStatus status = statusAdapter.getStatus();

		// Write to the log...
		{
			// The status is logged whatever the style is, even if the LOG bit is not set.
			Level level = convertSeverity(status.getSeverity());
			LoggerTools.getLogger(this).log(level, status.getMessage(), status.getException());
		}

		// Prefer the adapter's title property, fall back to the title of our own status type
		String title = (String) statusAdapter.getProperty(IStatusAdapterConstants.TITLE_PROPERTY);
		// The title can stay null when neither source gives one, in which case ErrorDialogue puts
		// in its default title.
		if ((title == null) || (title.length() <= 0)) {
			if (status instanceof Status) {
				title = ((Status) status).getTitle();
			}
		}

		final String finalTitle = title;
		boolean styleShow = ((style & StatusManager.SHOW) != 0);
		if (styleShow) {

			Shell shell = null;
			// No active window means the dialogue may open without a parent shell.
			if (PlatformUI.getWorkbench().getActiveWorkbenchWindow() != null) {
				shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
			}
			final Shell finalShell = shell;
			// Runs the dialogue on the UI thread and blocks the caller until the runnable returns.
			Display.getDefault().syncExec(new Runnable() {

				@Override
				public void run() {
					if (finalShell != null)
						WhiteErrorDialogue.openError(finalShell, finalTitle, status);
					else
						ErrorDialogue.openError(finalShell, finalTitle, status);
				}

			});
		}
	}

	/**
	 * Converts an Eclipse severity value to the corresponding logging {@code Level} instance.
	 * 
	 * @param severity
	 *            the Eclipse severity value
	 * @return the corresponding {@code Level} instance
	 */
	private static final Level convertSeverity(int severity) {
		// CANCEL and any unknown severity fall through to WARNING.
		switch (severity) {
		case IStatus.ERROR:
			return Level.SEVERE;
		case IStatus.INFO:
		case IStatus.OK:
			return Level.INFO;
		case IStatus.WARNING:
			return Level.WARNING;
		default:
			return Level.WARNING;
		}
	}
}
