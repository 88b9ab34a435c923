package de.bellero.adept2.ui.worklistview.newActions;

import de.bellero.adept2.model.worklistmodel.ActivityGroupReference;
import de.bellero.adept2.model.worklistmodel.ClientWorklist;

/**
 * Callback for starting all activities of one activity group within a given worklist.
 */
public interface BatchActivityStarter {

	/**
	 * Starts the activities of the given activity group.
	 * 
	 * @param activityGroup
	 *            to be started
	 * @param worklist
	 *            the worklist the activity group belongs to
	 */
	public void start(ActivityGroupReference activityGroup, ClientWorklist worklist);

}
