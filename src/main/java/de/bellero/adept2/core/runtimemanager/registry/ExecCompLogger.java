/*
 * Each activity gets its own wrapper around one shared logger. log rewrites a record and hands it
 * to the shared logger, and the handler queries and handler removal are delegated, so the wrapper
 * has no handlers of its own.
 */
package de.bellero.adept2.core.runtimemanager.registry;

import de.bellero.adept2.model.processmodel.EBPInstanceReference;

import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * The logger handed to one executing activity: it passes its records on to the logger shared by all activities of the
 * executable component, marking each message with the reference of the activity. It stands for the shared logger when
 * the runtime registry counts and unregisters the users of it, so it is equal to it and uses its handlers.
 */
public class ExecCompLogger extends Logger {

	private final Logger logger;

	private final EBPInstanceReference ebpIR;

	private final boolean csv;

	/**
	 * @param logger The logger shared by the activities of the executable component.
	 * @param ebpIR The reference of the activity.
	 * @param csv Whether the shared logger writes semicolon separated values.
	 */
	public ExecCompLogger(Logger logger, EBPInstanceReference ebpIR, boolean csv) {
		super(logger.getName(), logger.getResourceBundleName());
		this.logger = logger;
		this.ebpIR = ebpIR;
		this.csv = csv;
		// the level of the shared logger applies
		setParent(logger);
		setUseParentHandlers(false);
	}

	@Override
	public void log(LogRecord record) {
		if (this.ebpIR != null) {
			// the separator of the CSV lines must not be used inside the message
			String prefix = this.csv ? String.format("%s: ", this.ebpIR) : String.format("[%s] ", this.ebpIR);
			// A null message becomes just the prefix. The record is changed in place before it is
			// passed on.
			record.setMessage(prefix + (record.getMessage() == null ? "" : record.getMessage()));
		}
		// The record reports the shared logger's name, so every activity of the component logs
		// under one name.
		record.setLoggerName(this.logger.getName());
		this.logger.log(record);
	}

	@Override
	public Handler[] getHandlers() {
		return this.logger.getHandlers();
	}

	@Override
	public void removeHandler(Handler handler) {
		this.logger.removeHandler(handler);
	}

	@Override
	public boolean equals(Object obj) {
		// Equality is one-sided: the wrapper equals the shared logger, but the shared logger's own
		// equals decides the reverse. hashCode matches the shared logger's so the two land
		// together in hash collections.
		return obj == this || this.logger.equals(obj);
	}

	@Override
	public int hashCode() {
		return this.logger.hashCode();
	}
}
