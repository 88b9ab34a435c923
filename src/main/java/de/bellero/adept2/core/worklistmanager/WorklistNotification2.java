/*
 * Worklist notification that can also be told that one process instance, given by UUID, changed.
 */
package de.bellero.adept2.core.worklistmanager;

import java.util.UUID;

public interface WorklistNotification2 extends WorklistNotification {
	void updateInstance(UUID instance);
}
