package de.bellero.adept2.core.runtimemanager.gui;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.runtimemanager.ExecutionControlManager;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.execution.ExecutionContext;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.runtimeenvironment.GUIContext;

/**
 * This interface has to be implemented to support several customizer types. Please note, this is only for experienced
 * developers and only supposed to be used if you really know what to do. This interface extends the GUIManager by a
 * method providing a GUI context for a specific customizer type.
 */
public interface GUIManager2 extends GUIManager
{
	/**
	 * Reads in the process data from the database and prepares it for the GUI.
	 * 
	 * @param session
	 *            identifies the acting client and his/her context
	 * @param activityInstance
	 *            the activity instance to get the data for
	 * @param ebpInstance
	 *            reference on the instance or <code>null</code> if it is unknown
	 * @param agent
	 *            the agent for which the GUI is to be returned
	 * @param ec
	 *            the execution context of the instance
	 * @param readonly
	 *            only fill the GUIContext with information needed for readonly access. If this is set to
	 *            <code>true</code>, implementations must ensure that none of the
	 *            {@link #storeGUIContext(SessionToken, ActivityInstance, EBPInstanceReference, String, GUIContext, int)}
	 *            and
	 *            {@link #finishGUIContextExecution(SessionToken, ActivityInstance, EBPInstanceReference, String, int)}
	 *            must be invoked on this {@link GUIContext}!!
	 * @param customizerTypeId
	 *            The type of the customizer to instantiate
	 * @param executionControlManager
	 * 				the execution control manager which can be used to pause specific tasks during execution
	 * @param resultPusher
	 * 				possibility to push asynchronous results back to the client
	 * 
	 * @return filled GUIContext
	 * 
	 * @throws IllegalStateException
	 *             if fetching of data is not possible in the current state of the calling transaction
	 * @throws IllegalArgumentException
	 *             if the ActivityInstance or the Agent are not known
	 * 
	 * @throws GUIContextUnavailableException
	 *             if the GUIContext is not available, possibly because it has been locked by another client
	 */
	public GUIContext getGUIContext( SessionToken session, ActivityInstance activityInstance,
			EBPInstanceReference ebpInstance, String agent, ExecutionContext ec, boolean readonly, int customizerTypeId, ExecutionControlManager executionControlManager, Thread resultPusher )
			throws GUIContextUnavailableException;
	
}
