/*
 * Lets worklist managers register and deregister as WorklistNotification2 callbacks; the
 * RegisterCallback and DeregisterCallback markers pair the two methods as the add and remove sides
 * of one callback registration.
 */
package de.bellero.adept2.core.timemanager;

import de.bellero.adept2.model.communication.DeregisterCallback;
import de.bellero.adept2.model.communication.ProxyAllow;
import de.bellero.adept2.model.communication.RegisterCallback;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.worklistmanager.WorklistNotification2;

@ProxyAllow
public interface WorklistInteraction
{
	@RegisterCallback
	public void addWorklistManager(SessionToken session, WorklistNotification2 worklistManager);

	@DeregisterCallback
	public void removeWorklistManager(SessionToken session, WorklistNotification2 worklistNotification);
}
