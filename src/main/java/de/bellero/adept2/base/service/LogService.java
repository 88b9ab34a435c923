package de.bellero.adept2.base.service;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;

import java.util.UUID;
import java.util.logging.Logger;

/**
 * Logging of a service, including the extended CSV logging for debugging and
 * performance measurement.
 */
public interface LogService
{
	/**
	 * @return The logger of the service.
	 */
	Logger getLogger();

	/**
	 * @param cls
	 *            The class that logs.
	 * @return A logger of the service which names the given class.
	 */
	Logger getClassSpecificJulLogger(Class<?> cls);

	/**
	 * @return Whether the extended CSV logging is enabled.
	 */
	boolean csvLoggingEnabled();

	/**
	 * Signals the entry of a method.
	 *
	 * @param contextString
	 *            The new log context.
	 * @param session
	 *            The associated session.
	 * @param msg
	 *            The log message.
	 */
	void logMethodEntry(String contextString, SessionToken session, String msg);

	/**
	 * Signals the entry of a method.
	 *
	 * @param contextString
	 *            The new log context.
	 * @param session
	 *            The associated session.
	 * @param msg
	 *            The log message.
	 * @param templID
	 *            The associated template ID, if applicable.
	 * @param baseTemplID
	 *            The associated base template ID, if applicable.
	 * @param embdTemplID
	 *            The associated embedding template ID, if applicable.
	 * @param instID
	 *            The associated instance ID, if applicable.
	 * @param ebpIR
	 *            The associated EBP instance reference, if applicable.
	 */
	void logMethodEntry(String contextString, SessionToken session, String msg, UUID templID, UUID baseTemplID, UUID embdTemplID, UUID instID, EBPInstanceReference ebpIR);

	/**
	 * Changes the log context.
	 *
	 * @param contextString
	 *            The new log context, <code>null</code> to pause.
	 */
	void changeLogContext(String contextString);

	/**
	 * Changes the EBP instance reference of the log context.
	 *
	 * @param ebpIR
	 *            The associated EBP instance reference.
	 */
	void changeLogContext(EBPInstanceReference ebpIR);

	/**
	 * Changes the log context data; <code>null</code> keeps a value.
	 *
	 * @param contextString
	 *            The new log context.
	 * @param session
	 *            The associated session.
	 * @param templID
	 *            The associated template ID.
	 * @param baseTemplID
	 *            The associated base template ID.
	 * @param embdTemplID
	 *            The associated embedding template ID.
	 * @param instID
	 *            The associated instance ID.
	 * @param ebpIR
	 *            The associated EBP instance reference.
	 */
	void changeLogContext(String contextString, SessionToken session, UUID templID, UUID baseTemplID, UUID embdTemplID, UUID instID, EBPInstanceReference ebpIR);

	/**
	 * Reverts the last change of the log context.
	 */
	void revertLogContextChanges();

	/**
	 * Signals the exit of a method.
	 *
	 * @param msg
	 *            The log message.
	 */
	void logMethodExit(String msg);
}
