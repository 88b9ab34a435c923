package de.bellero.adept2.ui.statushandling;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.ui.statushandlers.IStatusAdapterConstants;
import org.eclipse.ui.statushandlers.StatusAdapter;
import org.eclipse.ui.statushandlers.StatusManager;

/**
 * Builds error StatusAdapters and hands them to the StatusManager. The title goes into the
 * adapter's title property, not into the status.
 */
public final class StatusTools {

	/**
	 * The default style to handle/show statuses.
	 */
	private static final int DEFAULT_STYLE = StatusManager.SHOW | StatusManager.LOG | StatusManager.BLOCK;

	/**
	 * Signals a new error status.
	 * 
	 * @param pluginID
	 *            The ID of the plug-in the error is located in
	 * @param message
	 *            The error message
	 * @param exception
	 *            The occurred exception (optional)
	 */
	public static void handleErrorStatus(String pluginID, String message, Throwable exception) {
		StatusAdapter status = createErrorStatus(pluginID, message, exception);
		StatusManager.getManager().handle(status, DEFAULT_STYLE);
	}

	/**
	 * Signals a new error status.
	 * 
	 * @param pluginID
	 *            The ID of the plug-in the error is located in
	 * @param code
	 *            The error code for the error
	 * @param message
	 *            The error message
	 * @param exception
	 *            The occurred exception (optional)
	 */
	public static void handleErrorStatus(String pluginID, int code, String message, Throwable exception) {
		StatusAdapter status = createErrorStatus(pluginID, code, message, exception);
		StatusManager.getManager().handle(status, DEFAULT_STYLE);
	}

	/**
	 * Signals a new error status.
	 * 
	 * @param pluginID
	 *            The ID of the plug-in the error is located in
	 * @param title
	 *            The title of the error
	 * @param message
	 *            The error message
	 * @param exception
	 *            The occurred exception (optional)
	 */
	public static void handleErrorStatus(String pluginID, String title, String message, Throwable exception) {
		StatusAdapter status = createErrorStatus(pluginID, title, message, exception);
		StatusManager.getManager().handle(status, DEFAULT_STYLE);
	}

	/**
	 * Signals a new error status.
	 * 
	 * @param pluginID
	 *            The ID of the plug-in the error is located in
	 * @param code
	 *            The error code for the error
	 * @param title
	 *            The title of the error
	 * @param message
	 *            The error message
	 * @param exception
	 *            The occurred exception (optional)
	 */
	public static void handleErrorStatus(String pluginID, int code, String title, String message, Throwable exception) {
		StatusAdapter status = createErrorStatus(pluginID, code, title, message, exception);
		StatusManager.getManager().handle(status, DEFAULT_STYLE);
	}

	/**
	 * Creates a new error status.
	 * 
	 * @param pluginID
	 *            The ID of the plug-in the error is located in
	 * @param message
	 *            The error message
	 * @param exception
	 *            The occurred exception (optional)
	 * @return The new status
	 */
	public static StatusAdapter createErrorStatus(String pluginID, String message, Throwable exception) {
		// A null title lets the handler fall back to a default title.
		return createErrorStatus(pluginID, null, message, exception);
	}

	/**
	 * Creates a new error status.
	 * 
	 * @param pluginID
	 *            The ID of the plug-in the error is located in
	 * @param code
	 *            The error code for the error
	 * @param message
	 *            The error message
	 * @param exception
	 *            The occurred exception (optional)
	 * @return The new status
	 */
	public static StatusAdapter createErrorStatus(String pluginID, int code, String message, Throwable exception) {
		return createErrorStatus(pluginID, code, null, message, exception);
	}

	/**
	 * Creates a new error status.
	 * 
	 * @param pluginID
	 *            The ID of the plug-in the error is located in
	 * @param title
	 *            The title of the error
	 * @param message
	 *            The error message
	 * @param exception
	 *            The occurred exception (optional)
	 * @return The new status
	 */
	public static StatusAdapter createErrorStatus(String pluginID, String title, String message, Throwable exception) {
		// The code defaults to 0 when none is given.
		return createErrorStatus(pluginID, 0, title, message, exception);
	}

	/**
	 * Creates a new error status.
	 * 
	 * @param pluginID
	 *            The ID of the plug-in the error is located in
	 * @param code
	 *            The error code for the error
	 * @param title
	 *            The title of the error
	 * @param message
	 *            The error message
	 * @param exception
	 *            The occurred exception (optional)
	 * @return The new status
	 */
	public static StatusAdapter createErrorStatus(String pluginID, int code, String title, String message,
	        Throwable exception) {
		IStatus status = new org.eclipse.core.runtime.Status(IStatus.ERROR, pluginID, code, message, exception);
		StatusAdapter sa = new StatusAdapter(status);
		// The property is set even when the title is null, and the handler treats null as no
		// title. Because the status here is a plain Eclipse status, this property is the only
		// source of a title.
		sa.setProperty(IStatusAdapterConstants.TITLE_PROPERTY, title);
		// Stores the creation time in milliseconds since the epoch.
		sa.setProperty(IStatusAdapterConstants.TIMESTAMP_PROPERTY, System.currentTimeMillis());
		return sa;
	}

	/**
	 * Private constructor.
	 */
	private StatusTools() {
	}
}
