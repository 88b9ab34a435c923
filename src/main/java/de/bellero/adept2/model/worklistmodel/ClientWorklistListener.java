package de.bellero.adept2.model.worklistmodel;

import java.util.EventListener;

/**
 * Is told about the updates of a client worklist.
 */
public interface ClientWorklistListener extends EventListener
{
	/**
	 * @param worklist the updated worklist
	 * @param update the update that was applied
	 */
	public void worklistUpdated(ClientWorklist worklist, WorklistUpdate update);
}
