/*
 * Holds a reflective call prepared in advance and performs it in run. Because the receiver passed
 * to invoke is null, the method must be static, and the argument array must fit its parameters.
 */
package de.bellero.adept2.core.runtimemanager.registry;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Informs a non-shared executable component that its class is unloaded: runs after the component has terminated and
 * calls the static termination notification method of its class (<code>unloadingClass(UnloadingClassEvent)</code>).
 * Failures are logged and not passed on.
 */
public class ExecCompTerminationNotifier implements Runnable {

	private final String name;

	private final Method notification;

	private final Object[] arguments;

	private final Logger logger;

	/**
	 * @param name The name of the activity of the component.
	 * @param notification The static method to call.
	 * @param arguments The arguments of the call.
	 * @param logger The logger for failures.
	 */
	public ExecCompTerminationNotifier(String name, Method notification, Object[] arguments, Logger logger) {
		this.name = name;
		this.notification = notification;
		this.arguments = arguments;
		this.logger = logger;
	}

	@Override
	public void run() {
		try {
			// An exception thrown inside the notification method arrives wrapped in
			// InvocationTargetException and is therefore logged as well.
			this.notification.invoke(null, this.arguments);
		} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			String msg = "Could not call the termination notification method '%s' of the component of '%s'.";
			// The warning names the method and the activity and carries the exception, so the
			// cause stays in the log.
			this.logger.log(Level.WARNING, String.format(msg, this.notification.getName(), this.name), e);
		}
	}
}
