package de.bellero.adept2.core.worklistmanager;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.communication.ProxyAllow;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.worklistmodel.AdministrativeWorklistItem;
import de.bellero.adept2.model.worklistmodel.IncrementalWorklist;
import de.bellero.adept2.model.worklistmodel.Worklist;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;

/**
 * Provides functionalities for the administration of worklists. This interface is
 * intended for users to be able to perform administrative tasks on worklists in the
 * system.
 */
@ProxyAllow
public interface WorklistAdministration
{
	/**
	 * Get the id of the server side worklist of the given user.
	 *
	 * @param token The session token of the user whose server side worklist id one wants to obtain.
	 * @param agent The qualified agent of the user whose server side worklist id one wants to obtain.
	 * @return The id of the server side worklist of the given user.
	 */
	public UUID getWorklistID( SessionToken token, QualifiedAgent agent );

	/**
	 * Get the internal worklist of a given user, identified by the worklist id.
	 *
	 * @param token     The session token of a logged user.
	 * @param worklistId The id of the internal worklist which shall be returned.
	 * @return A snapshot of the underlying worklist.
	 */
	public Worklist<? extends AdministrativeWorklistItem> getInternalWorklist(
			SessionToken token, UUID worklistId );

	/**
	 * Get an iterator over the internal worklist of a given user, identified by the
	 * worklist id.
	 *
	 * @param token         The session token of a logged user.
	 * @param worklistId     The id of the internal worklist which shall be returned.
	 * @param extendedQuota Indicates whether the extended quota is to be used or not.
	 * @return An iterator over the underlying worklist.
	 */
	public IncrementalWorklist<? extends AdministrativeWorklistItem> getInternalWorklistIncrementally(
			SessionToken token, UUID worklistId, boolean extendedQuota , boolean fetchAll);

	/**
	 * Get a filtered view of a worklist of a given user, identified by the worklist id.
	 * The filtered view can be restricted in order to only retrieve work items
	 * of the corresponding worklist.
	 *
	 * @param token     The session token of a logged user.
	 * @param worklistId The id of the internal worklist which shall be returned.
	 * @param filter    The filter used to restrict the number of returned work items.
	 *
	 * @return A snapshot of the underlying worklist.
	 */
	public Worklist<? extends AdministrativeWorklistItem> getInternalWorklist(
			SessionToken token, UUID worklistId, Filter filter );

	/**
	 * Get a filtered view of a worklist of a given user, identified by the worklist id.
	 * The filtered view can be restricted in order to only retrieve work items
	 * of the corresponding worklist.
	 *
	 * @param token         The session token of a logged user.
	 * @param worklistId     The id of the internal worklist which shall be returned.
	 * @param filter        The filter used to restrict the number of returned work items.
	 * @param extendedQuota Indicates whether the extended quota is to be used or not.
	 * @param customFetch indicates whether the default fetches from a list, or overriding fetch from this class should be called.
	 *
	 * @return An iterator over the underlying worklist.
	 */
	public IncrementalWorklist<? extends AdministrativeWorklistItem> getInternalWorklistIncrementally(
			SessionToken token, UUID worklistId, Filter filter, boolean extendedQuota, boolean customFetch );

	/**
	 * Get the global worklist, which contains all work items across all agents which are currently
	 * not assigned to a specific agent.
	 *
	 * @param token The session token of a logged user.
	 * @return A snapshot of the underlying worklist.
	 */
	public Worklist<? extends AdministrativeWorklistItem> getGlobalWorklist(
			SessionToken token );

	/**
	 * Get the global worklist, which contains all work items across all agents which are currently
	 * not assigned to a specific agent.
	 *
	 * @param token         The session token of a logged user.
	 * @param extendedQuota Indicates whether the extended quota is to be used or not.
	 * @return An iterator over the underlying worklist.
	 */
	public IncrementalWorklist<? extends AdministrativeWorklistItem> getGlobalWorklistIncrementally(
			SessionToken token, boolean extendedQuota, boolean fetchAll );

	/**
	 * Get a filtered view of the global worklist, which contains all work items across all agents
	 * which are currently not assigned to a specific agent.
	 * The filtered view can be restricted in order to only retrieve work items
	 * of the corresponding worklist.
	 *
	 * @param token  The session token of a logged user.
	 * @param filter The filter used to restrict the number of returned work items.
	 *
	 * @return A snapshot of the underlying worklist.
	 */
	public Worklist<? extends AdministrativeWorklistItem> getGlobalWorklist(
			SessionToken token, Filter filter );

	/**
	 * Get a filtered view of the global worklist, which contains all work items across all agents
	 * which are currently not assigned to a specific agent.
	 * The filtered view can be restricted in order to only retrieve work items
	 * of the corresponding worklist.
	 *
	 * @param token         The session token of a logged user.
	 * @param filter        The filter used to restrict the number of returned work items.
	 * @param extendedQuota Indicates whether the extended quota is to be used or not.
	 * @param fetchAll      indicates whether the default fetches from a list, or overriding fetch from this class should be called.
	 * @return An iterator over the underlying worklist.
	 */
	public IncrementalWorklist<? extends AdministrativeWorklistItem> getGlobalWorklistIncrementally(
			SessionToken token, Filter filter, boolean extendedQuota, boolean fetchAll );

	/**
	 * Get all worklists that an execution instance is contained in.
	 *
	 * This list includes internal worklists and also the global worklist.
	 *
	 * @param token       The user session token.
	 * @param execRef The execution instance reference to determine the list for.
	 * @return A map of agents to internal worklist IDs and the key'ed none map
	 * entry if that execution instance is in the global worklist.
	 */
	public Map<QualifiedAgent, UUID> getWorklistsContaining( SessionToken token,
															 EBPInstanceReference execRef );

	/**
	 * Get a single worklist item from the admin based on the given reference.
	 *
	 * @param token       The user session token.
	 * @param execRef The execution instance reference for the requested worklist item.
	 * @return The worklist item.
	 */
	public AdministrativeWorklistItem getWorklistItem( SessionToken token, EBPInstanceReference execRef );

	/**
	 * Whether the item of the given activity is on the worklist of the given agent.
	 *
	 * @param token    The user session token.
	 * @param execRef  The execution instance reference of the item.
	 * @param agent    The agent whose worklist is checked.
	 * @return true if the item is on the agent's worklist.
	 */
	public boolean isOnWorklist( SessionToken token, EBPInstanceReference execRef, QualifiedAgent agent );

	/**
	 * Applies a new assessment (distribution weights) of worklist items.
	 *
	 * @param token        The user session token.
	 * @param reassessment Per worklist item ID the weight per agent.
	 */
	public void reassess( SessionToken token, Map<UUID, Map<QualifiedAgent, Integer>> reassessment );

	/**
	 * Enforce re-distribution of worklist items based on an activity name.
	 *
	 * @param token             The user session token.
	 * @param activityTemplName The name of the activity which needs to be distributed accordingly.
	 */
	public void redistributeItems( SessionToken token, String activityTemplName );

	/**
	 * Enforce re-distribution of worklist items based on a regular expression.
	 *
	 * @param token    The user session token.
	 * @param regExpr The regular expression which is used to match activity names.
	 */
	public void redistributeItemsRegExp( SessionToken token, String regExpr );

	/**
	 * Enforce re-distribution of worklist items based on the given worklist ids.
	 *
	 * @param token     The user session token.
	 * @param worklistIds The list of worklist ids for which the item re-distribution needs to be re-done.
	 */
	public void redistributeItems( SessionToken token, Collection<UUID> worklistIds );

	/**
	 * Removes the worklist with given id.
	 *
	 * @param token     The session token of a logged user.
	 * @param worklistId The id of the worklist the should be removed.
	 *
	 * @return Whether the worklist has been deleted successfully.
	 */
	public boolean removeInternalWorklist( SessionToken token, UUID worklistId );

	/**
	 * Reconnect to the execution manager to reactivate previously deactivated worklist items.
	 *
	 * @param token The session token of a logged user.
	 * @throws ReconnectionFailedException Reconnection to the execution manager has not been possible.
	 */
	public void reconnectToExecutionManager( SessionToken token ) throws ReconnectionFailedException;
}
