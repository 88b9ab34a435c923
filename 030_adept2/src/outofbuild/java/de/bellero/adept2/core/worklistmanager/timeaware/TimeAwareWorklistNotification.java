/*
 * Keeps timing information on worklist items: when an item is added, assigned or has its activity
 * state updated, its instance time model is read and its start, completion and duration bounds are
 * attached as a "TimeContext" plugin. Added items are also indexed by process instance ID in
 * instanceItems and taken out again on removal. When updateInstance is called for an instance,
 * every indexed item of it gets a fresh context and the worklists are notified. The worklist
 * manager must implement TimeAwareWorklistManager, and each item's activity reference must be an
 * EBPInstanceReference, as both are cast without checks.
 */
package de.bellero.adept2.core.worklistmanager.timeaware;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.timemanager.InstanceTimeManager;
import de.bellero.adept2.core.timemanager.TimeManager;
import de.bellero.adept2.core.worklistmanager.defaultimplementation.AbstractWorklistManager;
import de.bellero.adept2.core.worklistmanager.defaultimplementation.DefaultWorklistNotification;
import de.bellero.adept2.model.common.defaultimplementation.DefaultPluginData;
import de.bellero.adept2.model.common.defaultimplementation.DefaultPluginDataContainer;
import de.bellero.adept2.model.common.timedata.CalendarElement;
import de.bellero.adept2.model.common.timedata.TimeDistance;
import de.bellero.adept2.model.common.timedata.WorklistItemTimeContext;
import de.bellero.adept2.model.common.viewer.ModelViewer;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.timemodel.InstanceTimeModel;
import de.bellero.adept2.model.timemodel.Interval;
import de.bellero.adept2.model.timemodel.TimeModelOperations;
import de.bellero.adept2.model.timemodel.TimeModelStatus;
import de.bellero.adept2.model.worklistmodel.InternalWorklistItem;
import de.bellero.adept2.util.DataSourceException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import org.apache.commons.configuration.Configuration;

public class TimeAwareWorklistNotification extends DefaultWorklistNotification
		implements de.bellero.adept2.core.worklistmanager.WorklistNotification2 {

	public TimeAwareWorklistNotification(Configuration configuration, AbstractWorklistManager worklistManager) {
		super(configuration, worklistManager);
	}

	/**
	 * Index from instance ID to that instance's open items, guarded by synchronizing on the map
	 * itself; a key is dropped once its set becomes empty.
	 */
	Map<UUID, Set<InternalWorklistItem>> instanceItems = new HashMap<>();

	protected void postAssignAndUpdateActivityHook(SessionToken session, InternalWorklistItem worklistItem)
			throws DataSourceException {
		EBPInstanceReference ebpInstanceReference = (EBPInstanceReference) worklistItem.getActivityReference();
		injectWorklistItemTimeContext(session, ebpInstanceReference, worklistItem);
	}

	public void postUpdateActivityStateHook(SessionToken session, InternalWorklistItem worklistItem)
			throws DataSourceException {
		EBPInstanceReference ebpInstanceReference = (EBPInstanceReference) worklistItem.getActivityReference();
		injectWorklistItemTimeContext(session, ebpInstanceReference, worklistItem);
	}

	public void postAddActivityHook(SessionToken session, InternalWorklistItem item) throws DataSourceException {
		EBPInstanceReference ebpInstanceReference = (EBPInstanceReference) item.getActivityReference();
		injectWorklistItemTimeContext(session, ebpInstanceReference, item);
		// The assign and state-update hooks only refresh the context; an item enters the index
		// only here, so only added items are reached by updateInstance.
		synchronized (instanceItems) {
			Set<InternalWorklistItem> list = instanceItems.get(ebpInstanceReference.getInstanceID());
			if (list == null) {
				list = new HashSet<>();
				instanceItems.put(ebpInstanceReference.getInstanceID(), list);
			}
			list.add(item);
		}
	}

	protected void postRemoveWorklistItemHook(SessionToken session, InternalWorklistItem worklistItem) {
		EBPInstanceReference ebpInstanceReference = (EBPInstanceReference) worklistItem.getActivityReference();
		synchronized (instanceItems) {
			Set<InternalWorklistItem> list = instanceItems.get(ebpInstanceReference.getInstanceID());
			if (list != null) {
				list.remove(worklistItem);
				// Dropping empty sets keeps the map from growing with finished instances; a remove
				// for an instance not in the index does nothing.
				if (list.isEmpty()) {
					instanceItems.remove(ebpInstanceReference.getInstanceID());
				}
			}
		}
	}

	/**
	 * Used for asynchronous updates, where no caller session is at hand, so a token is derived
	 * from the manager's URIs.
	 */
	private SessionToken getSessionToken() {
		return worklistManager.getSessionFactory().getSessionToken(worklistManager.getURIs());
	}

	protected void injectWorklistItemTimeContext(SessionToken sessionToken,
			EBPInstanceReference ebpInstanceReference, InternalWorklistItem item) throws DataSourceException {
		// Items that cannot hold plugin data are logged and left unchanged; no exception is
		// thrown, so the calling hook carries on.
		if (!(item instanceof DefaultPluginDataContainer)) {
			this.logger.severe(String.format(
					"EBPInstance '%s' does not implement DefaultPluginDataContainer! Unable to inject temporal information!",
					item));
		}
		else {
			DefaultPluginDataContainer pluginDataContainer = (DefaultPluginDataContainer) item;
			Map<String, String> attributes = new HashMap<>();
			// The context is created over the attributes map, which is later wrapped as the plugin
			// data, so the setters below fill that map.
			WorklistItemTimeContext context = ModelViewer.createView(attributes, WorklistItemTimeContext.class);

			InstanceTimeManager instanceTimeManager = getInstanceTimeManager();
			TimeManager timeManager = getWorklistManager().getTimeManager();
			TimeModelOperations operations = timeManager.getTimeModellingService().getTimeModelFactory()
					.getTimeModelOperations();

			instanceTimeManager.getInstanceTimeContext(sessionToken, ebpInstanceReference.getInstanceID());
			InstanceTimeModel timeModel = instanceTimeManager.getInstanceTimeModelReadonly(sessionToken,
					ebpInstanceReference.getInstanceID());
			TimeModelStatus timeModelStatus = instanceTimeManager
					.getTimeModelStatusReadonly(ebpInstanceReference.getInstanceID());

			// Bounds are read only when the instance's time model is VALID; in any other state
			// just that state is recorded, so readers must check the status before using the time
			// fields.
			if (timeModelStatus.getTimeModelStatus() == TimeModelStatus.TimeModelState.VALID) {
				// Node ID and iteration together select the activity instance, so each iteration
				// of a node is given its own bounds.
				Interval<CalendarElement> startTimeframe = timeModel.getActivityInstanceStartTimeframe(
						ebpInstanceReference.getNodeID(), ebpInstanceReference.getNodeIteration());
				Interval<TimeDistance> duration = timeModel.getActivityInstanceDuration(
						ebpInstanceReference.getNodeID(), ebpInstanceReference.getNodeIteration());
				Interval<CalendarElement> completionTimeframe = timeModel.getActivityInstanceCompletionTimeframe(
						ebpInstanceReference.getNodeID(), ebpInstanceReference.getNodeIteration());

				context.setEarliestStartTime(startTimeframe.getMinValue());
				context.setLatestStartTime(startTimeframe.getMaxValue());

				context.setEarliestCompletionTime(completionTimeframe.getMinValue());
				context.setLatestCompletionTime(completionTimeframe.getMaxValue());

				// Durations are distances, not calendar points, so they are converted with the
				// time model operations before being stored.
				context.setMinimumDurationRestriction(operations.convertToTimePoint(duration.getMinValue()));
				context.setMaximumDurationRestriction(operations.convertToTimePoint(duration.getMaxValue()));

				context.setTimeModelStatus(TimeModelStatus.TimeModelState.VALID);

				System.out.println("Injecting temporal data... (" + startTimeframe.getMinValue() + "; "
						+ startTimeframe.getMaxValue() + ")");
			}
			else {
				context.setTimeModelStatus(timeModelStatus.getTimeModelStatus());

				System.out.println(
						"No temporal data available to be injected... (" + timeModelStatus.getTimeModelStatus() + ")");
			}

			// Each injection adds plugin data under the same fixed "TimeContext" key, in both the
			// valid and the non-valid case.
			DefaultPluginData pluginData = new DefaultPluginData("TimeContext", attributes);
			pluginDataContainer.addSupportedPlugin("TimeContext", "TimeContext", pluginData);
		}
	}

	public InstanceTimeManager getInstanceTimeManager() {
		return getWorklistManager().getInstanceTimeManager();
	}

	private TimeAwareWorklistManager getWorklistManager() {
		// The cast holds for both time-aware managers in this document, which pass themselves in
		// as the worklist manager.
		return (TimeAwareWorklistManager) this.worklistManager;
	}

	@Override
	public void updateInstance(UUID instance) {

		System.out.println("Asynchronously updating Items for (" + instance + ") to ");

		List<InternalWorklistItem> items;
		// The set is copied under the lock and processed outside it, so injection and notification
		// do not block the add and remove hooks, which may change the live set meanwhile.
		synchronized (instanceItems) {
			Set<InternalWorklistItem> set = instanceItems.get(instance);
			if (set != null) {
				items = new ArrayList<>(set);
			}
			else {
				// An instance with no indexed items gives an empty loop and no notifications.
				items = Collections.emptyList();
			}
		}

		SessionToken sessionToken = getSessionToken();
		for (InternalWorklistItem item : items) {
			EBPInstanceReference ebpInstanceReference = (EBPInstanceReference) item.getActivityReference();
			try {
				injectWorklistItemTimeContext(sessionToken, ebpInstanceReference, item);
				worklistManager.notifyWorklistsAboutUpdate(item);
			}
			catch (DataSourceException e) {
				// A failure on one item is logged and the loop moves on to the remaining items.
				logger.log(Level.SEVERE, "DataSourceException occurred!", e);
			}
		}
	}
}
