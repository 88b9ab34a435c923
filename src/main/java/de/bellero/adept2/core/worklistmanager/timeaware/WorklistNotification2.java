/*
 * Worklist notification that can additionally be asked to update everything for one process
 * instance, given by its UUID.
 */
package de.bellero.adept2.core.worklistmanager.timeaware;

import de.bellero.adept2.core.worklistmanager.WorklistNotification;

import java.util.UUID;

public interface WorklistNotification2 extends WorklistNotification {
	void updateInstance(UUID instance);
}
