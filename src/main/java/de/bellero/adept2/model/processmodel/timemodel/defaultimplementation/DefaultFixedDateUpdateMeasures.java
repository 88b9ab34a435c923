/*
 * Applies fixed-date updates for one process instance to an updateable instance time model. The
 * constructor stores the services, the instance, the time model and the reference point. The
 * reference point then decides, for the object's whole life, whether the two update methods act on
 * start or on completion dates. Each update method first checks the new bound against the opposite
 * bound of the current timeframe, and only then calls the matching time model setter.
 * resolveParameterString reaches the node's input data through the execution manager, the registry
 * and the data manager.
 */
package de.bellero.adept2.model.processmodel.timemodel.defaultimplementation;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.datamanager.DataManager;
import de.bellero.adept2.core.datamanager.ProcessAwareAccess;
import de.bellero.adept2.core.executionmanager.ExecutionManager;
import de.bellero.adept2.core.executionmanager.defaultimplementation.ParameterRefResolver;
import de.bellero.adept2.model.common.plugindata.LongDateSystemDataFormatter;
import de.bellero.adept2.model.common.timedata.CalendarElement;
import de.bellero.adept2.model.datamanagement.InputDataContainer;
import de.bellero.adept2.model.eventmodel.EventDescription;
import de.bellero.adept2.model.globals.TimeModelConstants;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.timemodel.FixedDate;
import de.bellero.adept2.model.processmodel.timemodel.FixedDateUpdateMeasures;
import de.bellero.adept2.model.timemodel.Interval;
import de.bellero.adept2.model.timemodel.UpdateableInstanceTimeModel;

import java.net.URI;

public class DefaultFixedDateUpdateMeasures implements FixedDateUpdateMeasures {
	
	/**
	 * Used with the session token to look up the instance's DataManager in resolveParameterString.
	 */
	private Registry registry;
	private Instance instance;
	private ExecutionManager executionManager;
	/** The time model to be modified. */
	private UpdateableInstanceTimeModel timeModel;
	/** The <code>FixedDate</code> that caused this update */
	private FixedDate fixedDate;
	/** The <code>ReferencePoint</code> of the fixed date */
	private TimeModelConstants.ReferencePoint referencePoint;
	/** The ID of the activity node to update */
	private int targetNodeID;
	/** The iteration of the activity node to update */
	private int nodeIteration;
	
	
	/**
	 * Only stores the arguments; nothing is validated or computed here.
	 */
	public DefaultFixedDateUpdateMeasures(Registry registry, ExecutionManager executionManager, Instance instance, UpdateableInstanceTimeModel timeModel, int targetNodeID, int nodeIteration, FixedDate fixedDate, TimeModelConstants.ReferencePoint referencePoint) {
		this.registry = registry;
		this.executionManager = executionManager;
		this.instance = instance;
		this.timeModel = timeModel;
		this.targetNodeID = targetNodeID;
		this.nodeIteration = nodeIteration;
		this.fixedDate = fixedDate;
		this.referencePoint = referencePoint;
	}

	@Override
	public boolean updateEarliestDate(SessionToken sessionToken, int nodeID,
			int iteration, CalendarElement date, boolean ignoreInconsistency) {
		// A new earliest date must lie strictly before the current maximum. With the maximum at
		// 1000 ms and a date at 1500 ms, compare gives -1 and false is returned. An equal date
		// gives 0 and is also refused, unless ignoreInconsistency is set.
		switch(referencePoint) {
		case START:
            Interval<CalendarElement> startTimeframe = timeModel.getActivityInstanceStartTimeframe(nodeID, iteration);
            if (compare(startTimeframe.getMaxValue(), date) <= 0 && !ignoreInconsistency) {
                return false;                
            }
            timeModel.setEarliestStartDate(sessionToken, nodeID, iteration, date);
            return true;
		case COMPLETION:
            Interval<CalendarElement> completionTimeframe = timeModel.getActivityInstanceCompletionTimeframe(nodeID, iteration);
            if (compare(completionTimeframe.getMaxValue(), date) <= 0 && !ignoreInconsistency) {
                return false;                
            }
            timeModel.setEarliestCompletionDate(sessionToken, nodeID, iteration, date);
            return true;
		// Any other reference point leaves the time model untouched and reports failure.
		default: return false;
		}
	}

	@Override
	public boolean updateLatestDate(SessionToken sessionToken, int nodeID,
			int iteration, CalendarElement date, boolean ignoreInconsistency) {
		// A new latest date must lie strictly after the current minimum. With the minimum at 1500
		// ms and a date at 1000 ms, compare gives 1 and false is returned.
		switch(referencePoint) {
		case START:
            Interval<CalendarElement> startTimeframe = timeModel.getActivityInstanceStartTimeframe(nodeID, iteration);
            if (compare(startTimeframe.getMinValue(), date) >= 0 && !ignoreInconsistency) {
                return false;                
            }
            timeModel.setLatestStartDate(sessionToken, nodeID, iteration, date);
            return true;
		case COMPLETION:
            Interval<CalendarElement> completionTimeframe = timeModel.getActivityInstanceCompletionTimeframe(nodeID, iteration);
            if (compare(completionTimeframe.getMinValue(), date) >= 0 && !ignoreInconsistency) {
                return false;                
            }
            timeModel.setLatestCompletionDate(sessionToken, nodeID, iteration, date);
            return true;
		default: return false;
		}
	}

	/**
	 * The trigger methods accept their arguments and do nothing with them.
	 */
	@Override
	public void addUpdateTrigger(SessionToken sessionToken,
			EventDescription activity, EventDescription trigger) {
	}

	@Override
	public void removeUpdateTrigger(SessionToken sessionToken,
			EventDescription activity, EventDescription trigger) {
	}

	@Override
	public void clearUpdateTriggerList(SessionToken sessionToken,
			EventDescription activity) {
	}

	@Override
	public String resolveParameterString(SessionToken sessionToken, int nodeID,
			String param) {
		// The execution manager names the data manager URIs for this instance, and the registry
		// resolves them to a DataManager. Its process-aware access yields nodeID's input data
		// container, and the references in param are replaced against it using long-date
		// formatting.
		try {
			URI[] dataManagerURI = executionManager.getDataManager(sessionToken, instance.getID());
			DataManager dataManager = registry.getService(sessionToken, dataManagerURI, DataManager.class);
			ProcessAwareAccess paa = dataManager.getProcessAwareAccess();
			InputDataContainer nodeDataContainer = paa.getNodeDataContainer(sessionToken, instance, nodeID);
			return ParameterRefResolver.getFormattedReplacedString(sessionToken, nodeDataContainer, new LongDateSystemDataFormatter(), param);
		} catch (ServiceNotKnownException e) {
			// An unknown service is only printed, so control falls through to return null.
			e.printStackTrace();
		}
		return null;
	}
	
    /**
     * Returns the sign of the first argument minus date; callers pass a timeframe's maximum as the
     * first argument too. For example,
     * a first value at 1000 ms and a date at 1500 ms give -1, and equal times give 0.
     */
    private int compare(CalendarElement minValue, CalendarElement date) {
        // Only the sign is returned, so the long difference is never narrowed to an int.
        long diff = minValue.getTimeInMillis() - date.getTimeInMillis();
        return diff == 0 ? 0 : (diff > 0 ? 1 : -1);        
    }


}
