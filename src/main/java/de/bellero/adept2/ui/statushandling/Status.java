package de.bellero.adept2.ui.statushandling;

/**
 * An Eclipse status with an optional title. ADEPT2StatusHandler uses that title when the adapter
 * has no title property.
 */
public class Status extends org.eclipse.core.runtime.Status {

	/**
	 * The title associated with the status.
	 */
	protected final String title;

	/**
	 * Constructs a new instance.
	 * 
	 * @param severity
	 *            The status severity (e.g. {@link IStatus#ERROR})
	 * @param pluginId
	 *            <em>(Optional)</em> The id of the plug-in that signaled the status.
	 * @param title
	 *            <em>(Optional)</em> The title associated with the status.
	 * @param code
	 *            <em>(Optional)</em> The error code
	 * @param message
	 *            <em>(Optional)</em> The status message.
	 * @param exception
	 *            <em>(Optional)</em> The exception associated with the status.
	 */
	public Status(int severity, String pluginId, String title, int code, String message, Throwable exception) {
		super(severity, pluginId, code, message, exception);
		this.title = title;
	}

	/**
	 * Constructs a new instance.
	 * 
	 * @param severity
	 *            The status severity (e.g. {@link IStatus#ERROR})
	 * @param pluginId
	 *            <em>(Optional)</em> The id of the plug-in that signaled the status.
	 * @param title
	 *            <em>(Optional)</em> The title associated with the status.
	 * @param message
	 *            <em>(Optional)</em> The status message.
	 * @param exception
	 *            <em>(Optional)</em> The exception associated with the status.
	 */
	public Status(int severity, String pluginId, String title, String message, Throwable exception) {
		// No code is passed here, so the code is whatever the Eclipse constructor defaults to.
		super(severity, pluginId, message, exception);
		this.title = title;

	}

	/**
	 * Constructs a new instance.
	 * 
	 * @param severity
	 *            The status severity (e.g. {@link IStatus#ERROR})
	 * @param pluginId
	 *            <em>(Optional)</em> The id of the plug-in that signaled the status.
	 * @param title
	 *            <em>(Optional)</em> The title associated with the status.
	 * @param message
	 *            <em>(Optional)</em> The status message.
	 */
	public Status(int severity, String pluginId, String title, String message) {
		super(severity, pluginId, message);
		this.title = title;

	}

	/**
	 * @return the title associated with the status.
	 */
	public String getTitle() {
		// May be null when no title was given.
		return this.title;
	}
}
