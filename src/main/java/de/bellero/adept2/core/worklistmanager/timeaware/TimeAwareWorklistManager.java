/*
 * Worklist manager that also hands out the time manager and instance time manager, for reading
 * instance timing.
 */
package de.bellero.adept2.core.worklistmanager.timeaware;

import de.bellero.adept2.core.timemanager.InstanceTimeManager;
import de.bellero.adept2.core.timemanager.TimeManager;
import de.bellero.adept2.core.worklistmanager.WorklistManager;

interface TimeAwareWorklistManager extends WorklistManager {
	InstanceTimeManager getInstanceTimeManager();

	TimeManager getTimeManager();
}
