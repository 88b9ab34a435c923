package de.bellero.adept2.core.worklistmanager;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.RichAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.communication.DeregisterCallback;
import de.bellero.adept2.model.communication.ProxyAllow;
import de.bellero.adept2.model.communication.RegisterCallback;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.resourcemodel.ResourceInstance;
import de.bellero.adept2.model.worklistmodel.ClientWorklist;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;
import de.bellero.adept2.model.worklistmodel.IncrementalWorklistUpdate;
import de.bellero.adept2.model.worklistmodel.WorklistRevision;
import de.bellero.adept2.model.worklistmodel.WorklistUpdate;
import de.bellero.adept2.model.worklistmodel.WorklistUpdateConfiguration;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Provides functionalities to maintain and access the information inside the
 * server side worklist manager. Most functionalities are intended to support the client
 * in keeping the local worklist up to date and consistent.
 */
@ProxyAllow
public interface WorklistUpdateManager
{
	/**
	 * Creates a client worklist. That is the server side worklist manager returns the
	 * content of the server side worklist with the given id. If not existing, a new one
	 * is created and returned.
	 *
	 * @param token         The session token of a logged agent.
	 * @param id        The id of the server side worklist. This parameter can be null, in this
	 *                      case the user-specific id (related to the qualified agent of the logged
	 *                      user) is used.
	 * @param updateConfig  The information on how the user wants to receive updates.
	 * @param doConfigOnly  If this is true, only work item individual settings will be returned.
	 * @return The created {@link ClientWorklist}.
	 */
	public ClientWorklist createClientWorklist( SessionToken token, UUID id,
			WorklistUpdateConfiguration updateConfig, boolean doConfigOnly );

	/**
 	 * Logs on to server with user-specific worklist and receive a client worklist at the same time.
	 * This method will return a {@link ClientWorklist} <b>bundled with</b> the user-specific worklist
	 * id and the indicated {@link WorklistUpdateConfiguration}.
	 *
	 * @param token         The session token of a logged agent.
	 * @param updateConfig  The information on how the user wants to receive updates.
	 * @param doConfigOnly  If this is true, only work item individual settings will be returned.
	 * @return The created {@link ClientWorklist}.
	 */
	public ClientWorklist logonAndCreateClientWorklist( SessionToken token,
			WorklistUpdateConfiguration updateConfig, boolean doConfigOnly );

	/**
	 * Get the incremental update for the given worklist (update the worklist). This returns
	 * an incremental update with respect to the revision of the given client worklist. If the
	 * revision of the client worklist is too low (i.e., no previous update data is found for
	 * the client worklist), then no incremental update, but rather a full data update
	 * is returned.
	 *
	 * @param token         The session token of the agent who has got the worklist.
	 * @param worklistId        The id of the server side worklist. This parameter can be null, in this
	 *                      case the user-specific id (related to the qualified agent of the logged
	 *                      user) is used.
	 * @param revision      The client worklist for the user, i.e., containing a revision.
	 * @param filter        Filter used for getting only a subset of the complete worklist.
	 * @return The incremental update for the client worklist.
	 */
	public WorklistUpdate getWorklistUpdates( SessionToken token, UUID worklistId,
			WorklistRevision revision, Filter filter );

	/**
	 * Get the incremental update for the given worklist (update the worklist). This returns
	 * an incremental update with respect to the revision of the given client worklist. If the
	 * revision of the client worklist is too low (i.e., no previous update data is found for
	 * the client worklist), then no incremental update, but rather a full data update
	 * is returned.
	 *
	 * @param token         The session token of the agent who has got the worklist.
	 * @param worklistId        The id of the server side worklist. This parameter can be null, in this
	 *                      case the user-specific id (related to the qualified agent of the logged
	 *                      user) is used.
	 * @param revision      The client worklist for the user, i.e., containing a revision.
	 * @param filter        Filter used for getting only a subset of the complete worklist.
	 * @return The incremental update for the client worklist.
	 */
	public IncrementalWorklistUpdate getWorklistUpdatesIncrementally(
			SessionToken token, UUID worklistId, WorklistRevision revision, Filter filter );

	/**
	 * Registers an updatable {@link ClientWorklist} as a callback object for updates.
	 * That is, when 'offering' methods are called after this registration, then the
	 * corresponding call is made directly on the given client worklist.
	 *
	 * @param token     The session token of the agent who has got the worklist.
	 * @param worklist The worklist as a callback object.
	 */
	@RegisterCallback
	public void addUpdateableClientWorklist( SessionToken token, ClientWorklist worklist );

	/**
	 * Removes an updatable {@link ClientWorklist} as a callback object for updates.
	 * Hence, when 'offering' methods are called after this deregistration, then the
	 * corresponding call is not made directly on the given client worklist anymore.
	 *
	 * @param token     The session token of the agent who has the worklist.
	 * @param worklist The worklist to remove from the callback objects.
	 */
	@DeregisterCallback
	public void removeUpdateableClientWorklist( SessionToken token, ClientWorklist worklist );

	/**
	 * Check whether a worklist is already registered on the server as updatable client worklist.
	 *
	 * @param token        The session token of the agent who has the worklist.
	 * @param worklistId       The id of the server side worklist. This parameter can be null, in this
	 *                     case the user-specific id (related to the qualified agent of the logged
	 *                     user) is used.
	 * @param notificationId The notification callback id of the updatable worklist.
	 * @return <code>true</code> if the callback id is already known.
	 */
	public boolean isRegisteredForUpdates( SessionToken token, UUID worklistId,
			long notificationId );

	/**
	 * Reject a particular worklist item.
	 *
	 * @param token The session token of a logged agent.
	 * @param itemId  The id of the work item to reject.
	 */
	public void rejectWorklistItem( SessionToken token, UUID worklistId, UUID itemId );

	/**
	 * Update the individual work item settings of a given work item.
	 *
	 * @param token The session token of a logged user.
	 * @param item      The item to update.
	 *
	 * @return <code>true</code> If the item could be updated successfully.
	 */
	public boolean updateIndividualSettings( SessionToken token, ClientWorklistItem item );

	/**
	 * Get all parameter data which is attached to the worklist of the given user.
	 *
	 * @param token The session token of a logged user.
	 * @param worklistId The id of the worklist whose data shall be obtained.
	 * @return The {@link ParameterDataContext} which holds the attached parameter data.
	 */
	public ParameterDataContext getAttachedDataContext( SessionToken token, UUID worklistId );

	/**
	 * Get the resource instances which are attached to the given work item.
	 *
	 * @param token The session token of a logged user.
	 * @param itemId The id of the work item whose resources shall be obtained.
	 * @return The attached resource instances.
	 */
	public Collection<ResourceInstance> getAttachedResources( SessionToken token, UUID itemId );

	/**
	 * Turn the mail notification on or off for the given agent.
	 *
	 * @param token  The session token of a logged user.
	 * @param agent  The logged user agent for which mail notification shall be turned on or off.
	 * @param enable When <code>true</code> then mail notification for the given agent will be turned on,
	 *               other off.
	 * @param config The {@link WorklistUpdateConfiguration} which holds the configuration for the
	 *               mail notification.
	 */
	public void setMailNotification( SessionToken token, RichAgent agent, boolean enable,
			WorklistUpdateConfiguration config );

	/**
	 * Returns current {@link WorklistUpdateConfiguration} of user for the mail notification service.
	 *
	 * @param token     The session token of the logged in user.
	 * @param agent The agent for which the information is needed.
	 *
	 * @return null if no configuration information could be retrieved.
	 */
	public WorklistUpdateConfiguration getMailNotificationInformation( SessionToken token,
			QualifiedAgent agent );

	/**
	 * Get the set of potential absentees that can be used from the {@link WorklistUpdateManager} to
	 * establish (and save) the update information. If there have not been saved any users before,
	 * this set might be empty.
	 *
	 * @param token The session token of a logged agent.
	 * @return The set of possible absentees.
	 */
	public Set<QualifiedAgent> getPossibleAbsentees( SessionToken token );

	/**
	 * Get a {@link RemoteIterator} over the set of potential absentees that can be used from the
	 * {@link WorklistUpdateManager} to establish (and save) the update information. If there have
	 * not been saved any users before, this set might be empty.
	 * The iterator can be moved to the next and previous 'pages' of absentees.
	 * <p>
	 * Once not needed anymore, the iterator should be {@link RemoteIterator#drop() dropped}, so
	 * that the used resources can be allocated again.
	 * </p>
	 *
	 * @param token The session token of a logged agent.
	 * @return The remote iterator over the set of possible absentees.
	 */
	public RemoteIterator<List<QualifiedAgent>> getPossibleAbsenteesIterator(
			SessionToken token );

	/**
	 * Stores update information about the given absentee.
	 *
	 * @param token        The session token of a logged user.
	 * @param absentee     The qualified agent of the user who is not present.
	 * @param fromTime     The timestamp indicating when the absentee is not present any more.
	 * @param toTime       The timestamp indicating from when on the absentee is present again.
	 * @param fallbackRule The individual substitution rule for handling the substitution.
	 */
	public void setAbsent( SessionToken token, QualifiedAgent absentee, long fromTime,
			long toTime, String fallbackRule );

	/**
	 * Drops all absence information for the given user.
	 *
	 * @param token    The session token of a logged user.
	 * @param absentee The qualified agent of the user who is (now) present.
	 */
	public void dropAbsence( SessionToken token, QualifiedAgent absentee );

	/**
	 * Get the general absence information that has been set for that absentee.
	 *
	 * @param token    The session token of a logged user.
	 * @param absentee The qualified agent of the user who is (still) not present.
	 *
	 * @return The general absence information for the given user.
	 */
	public AbsenceInformation getAbsenceInformation( SessionToken token, QualifiedAgent absentee );

	/**
	 * Sets the absentee to present again, that is, his/her substitutions have to be
	 * reset.
	 *
	 * @param token    The session token of a logged user.
	 * @param absentee The qualified agent of the present user.
	 */
	public void setPresent( SessionToken token, QualifiedAgent absentee );

	/**
	 * Interface for retrieving general information about an absentee.
	 */
	interface AbsenceInformation
	{
		/**
		 * Get the time from which the absentee is not present any more.
		 *
		 * @return The time stamp indicating when the absentee is not present any more.
		 */
		public long getFromDate();

		/**
		 * Get the time from which on the absentee is present again.
		 *
		 * @return The time stamp indicating from when on the absentee is present again.
		 */
		public long getToDate();

		/**
		 * Get the qualified agent of the absent agent.
		 *
		 * @return The qualifed agent of the absent agent.
		 */
		public QualifiedAgent getAbsentee();

		/**
		 * Get the general substitution rule which is intended to be used for that absentee.
		 *
		 * @return The general substitution rule.
		 */
		public String getSubstitutionRule();
	}
}
