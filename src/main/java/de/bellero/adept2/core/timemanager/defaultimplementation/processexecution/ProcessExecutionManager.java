/*
 * Single entry point that takes in a process event by its reference.
 */
package de.bellero.adept2.core.timemanager.defaultimplementation.processexecution;

import de.bellero.adept2.model.eventmodel.EventReference;

public interface ProcessExecutionManager {
	public void processEvent(EventReference eventRef);
}
