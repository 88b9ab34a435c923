/*
 * Updates a process instance's time model when one of its activities finishes. activityFinished
 * locks the instance's time model status and picks steps by comparing the status ordinal with
 * DISABLED, NO_UPDATE and NO_CALCULATION. It records the finish time and may recalculate the model
 * under a second lock on the time model, then runs the finished node's update triggers, which
 * recompute start or completion fixed dates of target nodes through registered update handlers.
 * Each step gets its own child session, and the worklist is notified at the end. Lock and data
 * source failures are caught and logged or printed, not thrown.
 */
package de.bellero.adept2.core.timemanager.defaultimplementation.processexecution.defaultimplementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.processmanager.InstanceManager;
import de.bellero.adept2.core.processmanager.ProcessManager;
import de.bellero.adept2.core.timemanager.defaultimplementation.DefaultInstanceTimeManager;
import de.bellero.adept2.core.timemanager.defaultimplementation.DefaultTimeManager;
import de.bellero.adept2.core.timemanager.defaultimplementation.WorklistAccess;
import de.bellero.adept2.core.timemanager.defaultimplementation.processexecution.ActivityTermination;
import de.bellero.adept2.core.timemanager.defaultimplementation.timemodelcontrol.TemporalExceptionHandling;
import de.bellero.adept2.core.timemanager.defaultimplementation.timemodelcontrol.defaultimplementation.SysErrTemporalExceptionHandling;
import de.bellero.adept2.model.globals.TimeModelConstants;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.TemporalNode;
import de.bellero.adept2.model.processmodel.TemporalTemplate;
import de.bellero.adept2.model.processmodel.timemodel.FixedDate;
import de.bellero.adept2.model.processmodel.timemodel.FixedDateUpdateHandler;
import de.bellero.adept2.model.processmodel.timemodel.FixedDateUpdateProcedureData;
import de.bellero.adept2.model.processmodel.timemodel.defaultimplementation.DefaultFixedDateUpdateMeasures;
import de.bellero.adept2.model.processmodel.timemodel.updatehandlers.UpdateHandlerRegistry;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.model.timemodel.ChangeableTimeModelStatus;
import de.bellero.adept2.model.timemodel.InstanceTimeModel;
import de.bellero.adept2.model.timemodel.TimeModelFactory;
import de.bellero.adept2.model.timemodel.TimeModelStatus;
import de.bellero.adept2.model.timemodel.UpdateableInstanceTimeModel;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LockException;

import java.net.URI;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;

public class DefaultActivityTermination extends AbstractSubService implements ActivityTermination {

	private DefaultTimeManager				timeManager;
	private DefaultInstanceTimeManager		instanceTimeManager;
	private TimeModelFactory				timeModelFactory;
	/**
	 * Stays null until init runs, and updateTimeModel passes it on, so init must come before
	 * activityFinished.
	 */
	private TemporalExceptionHandling		temporalExceptionHandling;


	public DefaultActivityTermination(DefaultTimeManager defaultTimeManager, TimeModelFactory timeModelFactory, DefaultInstanceTimeManager instanceTimeManager) {
		super(defaultTimeManager);
		this.timeManager = defaultTimeManager;
		this.timeModelFactory = timeModelFactory;
		this.instanceTimeManager = instanceTimeManager;
	}

		
	@Override
	public void init() throws AbortServiceException {
		super.init();
		this.temporalExceptionHandling = new SysErrTemporalExceptionHandling();
	}
		
	/**
	 * Child sessions come from the time manager, so each step below runs in a session derived from
	 * the caller's.
	 */
	private SessionToken subSession(SessionToken parentSession) {
		return timeManager.subSession(parentSession);
	}
	
	@Override
	public void activityFinished(SessionToken session, UUID instanceID, int nodeID, int iteration, long timestamp) {
		System.out.println(String.format("Activity (%1$d, %2$d) Finished @ %3$d-> Updating Time Model", nodeID, iteration, timestamp));
		try {
			// The status lock is held while updateTimeModel runs, so a status change it makes is
			// written under this lock.
			ChangeableTimeModelStatus status = instanceTimeManager.getAndLockTimeModelStatus(session, instanceID);
			try {				
				// The ordinal checks rely on the enum's declaration order: any status declared
				// before DISABLED allows updates.
				if (status.getTimeModelUpdateStatus().ordinal() < TimeModelStatus.TimeModelUpdateStatus.DISABLED.ordinal()){
					SessionToken childSession = subSession(session);
					updateTimeModel(childSession, instanceID, nodeID, iteration, timestamp, status);
				}
			} finally {
				// Released in finally even if the update fails. The checks below read the same
				// status object after unlocking, so they see any change updateTimeModel made to
				// it.
				this.instanceTimeManager.unlockTimeModelStatus(session, instanceID);
			}
			// Uses a stricter bound than the other checks: only statuses up to and including
			// NO_UPDATE reach duration handling.
			if (status.getTimeModelUpdateStatus().ordinal() <= TimeModelStatus.TimeModelUpdateStatus.NO_UPDATE.ordinal()){
				SessionToken childSession = subSession(session);
				handleActivityDuration(childSession, instanceID, timestamp);
			}
			if (status.getTimeModelUpdateStatus().ordinal() < TimeModelStatus.TimeModelUpdateStatus.DISABLED.ordinal()){
				SessionToken childSession = subSession(session);
				handleTriggerEvents(childSession, instanceID, nodeID);
			}
			// Reached whenever no LockException escaped above, whatever the status, so the
			// worklist hears of every finished activity.
			WorklistAccess notification = timeManager.getWorklistAccess();
			notification.timeModelUpdated(session, instanceID);
		} catch (LockException e) {
			// A lock failure on the status skips all later steps, including the worklist
			// notification.
			logger.log(Level.SEVERE, "Lock Exception", e);
		}	
	}

	/**
	 * Called with the status lock held. It then locks the time model, so the order is always
	 * status first, then model.
	 */
	private void updateTimeModel(SessionToken session, UUID instanceID, int nodeID, int iteration, long timestamp, ChangeableTimeModelStatus status) {
		try {
			UpdateableInstanceTimeModel timeModel = instanceTimeManager.getAndLockTimeModel(session, instanceID);
			try{
				// Update the finish time of the specified node
				timeModel.setActivityInstanceFinishTime(nodeID, iteration, timestamp);
				// Writing the finish time before the recalculation check keeps it stored even when
				// the status is NO_CALCULATION or beyond.
				instanceTimeManager.updateTimeModel(session, timeModel);
				
				// TODO: really only update time model if update status is != NO_CALCULATION?
				if (status.getTimeModelUpdateStatus().ordinal() < TimeModelStatus.TimeModelUpdateStatus.NO_CALCULATION.ordinal()){
					// The return value tells whether the recalculation changed the status. The
					// status is written back only in that case, while the model is written every
					// time.
					boolean stateChanged = TimeManagerTools.updateTimeModel(session, timeModelFactory, timeModel, status, this.temporalExceptionHandling);
					if (stateChanged) {
						instanceTimeManager.updateTimeModelStatus(session, status);	
					}
					instanceTimeManager.updateTimeModel(session, timeModel);
				}
				// Runs while both the status and time model locks are held.
				handleValidityPeriodAtActivityTermination(session, instanceID, timestamp, status);
			} finally {
				instanceTimeManager.unlockTimeModel(session, instanceID);
			}
		} catch (LockException e) {
			logger.log(Level.SEVERE, "Lock Exception", e);
		} catch (DataSourceException e) {
			logger.log(Level.SEVERE, "Data Source Exception", e);
		}
	}

	/**
	 * Reads the model without locking, to list the trigger URIs registered for the finished node.
	 * Each URI names a target element and a field.
	 */
	private void handleTriggerEvents(SessionToken session, UUID instanceID, int nodeID) {
		try {
			InstanceTimeModel timeModel = this.instanceTimeManager.getInstanceTimeModelReadonly(session, instanceID);
			List<URI> updateTrigger = timeModel.getUpdateTrigger(nodeID);
			for (URI trigger : updateTrigger) {
				String elementType = ProcessElementIdentifierTools.getElementType(trigger);
				if ("node".equals(elementType)){
					String targetNodeIDString = ProcessElementIdentifierTools.getElementID(trigger);
					// A non-numeric element ID raises NumberFormatException, which none of the
					// catch blocks here handle.
					int targetNodeID = Integer.parseInt(targetNodeIDString);
					String field = ProcessElementIdentifierTools.getField(trigger);
					// Each trigger locks and unlocks the time model on its own. A later trigger
					// therefore sees the changes an earlier one made.
					updateNodeField(session, instanceID, targetNodeID, field, trigger);	
				} else {
					logger.log(Level.SEVERE, "Update trigger target is not a node: {0}", trigger);
				}
			}
		} catch (DataSourceException e) {
			logger.log(Level.SEVERE, "Data Source Exception", e);
		}
	}
	
	private void updateNodeField(SessionToken session, UUID instanceID, int targetNodeID, String field, URI trigger) {
		try {
			UpdateableInstanceTimeModel timeModel = this.instanceTimeManager.getAndLockTimeModel(session, instanceID);
			try {
				ProcessManager processManager = this.timeManager.getProcessManager();
				InstanceManager instanceManager = processManager.getInstanceManager();
				Instance instance = instanceManager.getInstance(session, instanceID);
	
				// Fixed date definitions come from the temporal view of the instance's template,
				// looked up by the target node ID.
				TemporalTemplate template = timeModelFactory.createTemporalTemplate(instance.getTemplate());
				TemporalNode node = template.getNode(targetNodeID);
				// The trigger field picks the reference point: startFixedDate maps to START and
				// completionFixedDate to COMPLETION. A node without that fixed date is skipped.
				if ("startFixedDate".equals(field)){
					// TODO: lock field!?
					FixedDate fixedDate = node.getStartFixedDate(); 
					if (fixedDate != null){
						updateFixedDate(session, targetNodeID, trigger, timeModel, instance, fixedDate, TimeModelConstants.ReferencePoint.START);
					}
				} else if ("completionFixedDate".equals(field)){
					// TODO: lock field!?
					FixedDate fixedDate = node.getCompletionFixedDate();
					if (fixedDate != null){
						updateFixedDate(session, targetNodeID, trigger, timeModel, instance, fixedDate, TimeModelConstants.ReferencePoint.COMPLETION);
					}
				} else {
					logger.log(Level.SEVERE, "Unkown field to be updated!", field);
				}
			} finally {
				// A failed unlock is printed here, so it cannot hide an exception thrown from the
				// try block.
				try {
					this.instanceTimeManager.unlockTimeModel(session, instanceID);
				} catch (LockException e) {
					e.printStackTrace();
				}
			}
		} catch (DataSourceException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Skipped without notice if the fixed date has no update procedure or the registry has no
	 * handler for its procedure ID.
	 */
	private void updateFixedDate(SessionToken session, int targetNodeID, URI trigger, UpdateableInstanceTimeModel timeModel, Instance instance, FixedDate fixedDate, TimeModelConstants.ReferencePoint referencePoint) {
		FixedDateUpdateProcedureData updateProcedureData = fixedDate.getFixedDateUpdateProcedure();
		if (updateProcedureData != null){
			String procedureID = updateProcedureData.getProcedureID();
			FixedDateUpdateHandler updateHandler = UpdateHandlerRegistry.getFixedDateUpdateHandler(procedureID);
			if (updateHandler != null) {
				// The handler works on the target node's current iteration, not the finished
				// node's.
				int nodeIteration = instance.getNodeIteration(targetNodeID);
				// Bundles the dependency registry, execution manager, instance, locked model,
				// node, iteration, fixed date and reference point for the handler to use.
				DefaultFixedDateUpdateMeasures updateMeasures = new DefaultFixedDateUpdateMeasures(this.timeManager.getDependencyRegistry(), 
						this.timeManager.getExecutionManager(), 
						instance, 
						timeModel, 
						targetNodeID, 
						nodeIteration, 
						fixedDate, 
						referencePoint);
				// Runs with the time model still locked by updateNodeField.
				updateHandler.updateFixedDate(session, targetNodeID, nodeIteration, trigger, updateProcedureData, updateMeasures);
			}	
		}
	}


	/**
	 * Reached only when the status ordinal is at most NO_UPDATE, after the status lock has been
	 * released.
	 */
	private void handleActivityDuration(SessionToken session, UUID instanceID, long timestamp) {
		
	}

	/**
	 * Called from updateTimeModel with the status and time model locks both held, after any
	 * recalculation.
	 */
	private void handleValidityPeriodAtActivityTermination(SessionToken session, UUID instanceID, long timestamp, ChangeableTimeModelStatus status) {
		
	}
	
}
