/*
 * Connects execution events from the event manager to the time manager. It owns the instance and
 * activity update managers and routes each incoming event, by event class, to the matching
 * handler. init creates the children and the notification listener, and start starts the children
 * before registering that listener. Both shutdown paths deregister the listener before stopping
 * the children, so no new events arrive while their pools drain. Each event gets a fresh session
 * token, and every update call receives its own sub-session of it.
 */
package de.bellero.adept2.core.timemanager.defaultimplementation.processexecution.defaultimplementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.complexeventmanager.EventManager;
import de.bellero.adept2.core.timemanager.defaultimplementation.DefaultInstanceTimeManager;
import de.bellero.adept2.core.timemanager.defaultimplementation.DefaultTimeEventNotification;
import de.bellero.adept2.core.timemanager.defaultimplementation.DefaultTimeManager;
import de.bellero.adept2.core.timemanager.defaultimplementation.processexecution.ActivityStarting;
import de.bellero.adept2.core.timemanager.defaultimplementation.processexecution.ActivityTermination;
import de.bellero.adept2.core.timemanager.defaultimplementation.processexecution.InstanceStarting;
import de.bellero.adept2.core.timemanager.defaultimplementation.processexecution.InstanceTermination;
import de.bellero.adept2.core.timemanager.defaultimplementation.processexecution.ProcessExecutionManager;
import de.bellero.adept2.model.eventmodel.EventReference;
import de.bellero.adept2.model.globals.ExecutionEventConstants;

import java.util.UUID;
import java.util.logging.Level;

public class DefaultProcessExecutionManager extends AbstractSubService implements ProcessExecutionManager {

	private final DefaultInstanceStateUpdateManager		processInstanceUpdateManager;
	private final DefaultActivityStateUpdateManager		activityInstanceUpdateManager;

	private final EventManager							eventManager;

	private DefaultTimeEventNotification				eventNotification;

	private DefaultTimeManager							timeManager;

	public DefaultProcessExecutionManager(DefaultTimeManager timeManager, DefaultInstanceTimeManager instanceTimeManager, EventManager eventManager,
			InstanceStarting instanceStarting,
			InstanceTermination instanceTermination, ActivityStarting activityStarting,
			ActivityTermination activityTermination) {
		super(timeManager);
		this.timeManager = timeManager;
		this.eventManager = eventManager;
		// Both child managers share the same timeManager and instanceTimeManager, so their context
		// locks and updates go through one store.
		processInstanceUpdateManager = new DefaultInstanceStateUpdateManager(timeManager, instanceTimeManager, instanceStarting, instanceTermination);
		activityInstanceUpdateManager = new DefaultActivityStateUpdateManager(timeManager, instanceTimeManager, activityStarting, activityTermination);
	}

	@Override
	public void init() throws AbortServiceException {
		processInstanceUpdateManager.init();
		activityInstanceUpdateManager.init();
		// The listener is only built here; it starts receiving process and activity events once
		// start registers it.
		eventNotification = new DefaultTimeEventNotification(this, eventManager,
				"de.bellero.adept2.core.executionmanager.InstanceEvent.Process",
				"de.bellero.adept2.core.executionmanager.InstanceEvent.Activity");
	}

	@Override
	public void emergencyShutdown() {
		// Deregistering first stops new events before the children's executors are torn down.
		eventManager.getEventSinkManager().deregisterEventListener(eventNotification);

		processInstanceUpdateManager.emergencyShutdown();
		activityInstanceUpdateManager.emergencyShutdown();

		super.emergencyShutdown();
	}

	@Override
	public void shutdown() {
		eventManager.getEventSinkManager().deregisterEventListener(eventNotification);

		processInstanceUpdateManager.shutdown();
		activityInstanceUpdateManager.shutdown();

		super.shutdown();
	}

	@Override
	public void start() throws AbortServiceException {
		super.start();

		// The children are started before the listener is registered, so no event can reach them
		// before they are running.
		processInstanceUpdateManager.start();
		activityInstanceUpdateManager.start();

		eventManager.getEventSinkManager().registerEventListener(eventNotification);
	}

	/////////////////////////////////
	// Event Processing
	/////////////////////////////////

	@Override
	public void processEvent(EventReference event) {
		// The three checks are independent ifs rather than else-ifs, so an event whose class
		// matches more than one tested class reaches each matching handler.
		try {
			if (eventManager.getEventClassManager().isSubClassOf(event.getEventClassID(), "de.bellero.adept2.core.executionmanager.InstanceEvent.Activity")) {
				processActivityEvent(event);
			}
			if (eventManager.getEventClassManager().isSubClassOf(event.getEventClassID(), "de.bellero.adept2.core.executionmanager.InstanceEvent.Process")) {
				processProcessEvent(event);
			}
			if (eventManager.getEventClassManager().isSubClassOf(event.getEventClassID(), "de.bellero.adept2.core.executionmanager.InstanceEvent.Process.SubProcess")) {
				processSubProcessEvent(event);
			}
		} catch (Throwable t) {
			logger.log(Level.SEVERE, "Exception while processing event!", t);
		}
	}

	protected void processActivityEvent(EventReference event) {
		SessionToken session = createSessionToken();
		ExecutionEventConstants.ActivityEventType eventType = (ExecutionEventConstants.ActivityEventType) event.getAttribute("ActivityEventType");
		UUID instanceID = (UUID) event.getAttribute("InstanceID");
		// The Integer attributes are unboxed, so a missing NodeID or NodeIteration throws
		// NullPointerException, which processEvent then catches and logs.
		int nodeID = (Integer) event.getAttribute("NodeID");
		int nodeIteration = (Integer) event.getAttribute("NodeIteration");

		// Only STARTED and FINISHED update activity time data; the listed types are deliberately
		// ignored, and anything else is logged as severe.
		switch (eventType) {
			case ACTIVATED:
			case SUSPENDED:
			case RESUMED:
			case FAILED:
			case RESET:
				logger.fine(String.format("Received Event of Type '%1$s'. Ignoring it!", eventType));
				break;
			case STARTED:
				activityInstanceUpdateManager.activityStarted(childSession(session), instanceID, nodeID, nodeIteration, event.getTimeStamp());
				break;
			case FINISHED:
				activityInstanceUpdateManager.activityFinished(childSession(session), instanceID, nodeID, nodeIteration, event.getTimeStamp());
				break;
			default:
				logger.severe(String.format("Unkown Process Event Type: %1$s", eventType));
				break;
		}
	}

	protected void processProcessEvent(EventReference event) {
		SessionToken session = createSessionToken();
		ExecutionEventConstants.ProcessEventType eventType = (ExecutionEventConstants.ProcessEventType) event.getAttribute("ProcessEventType");
		UUID instanceID = (UUID) event.getAttribute("InstanceID");
		UUID templateID = (UUID) event.getAttribute("TemplateID");

		switch (eventType) {
			case STARTED:
				/*
				 * Du kriegst entweder ein Instanz Created oder ein InstanceStarted Event
				 */
				processInstanceUpdateManager.instanceCreated(childSession(session), templateID, instanceID, event.getTimeStamp() - 1000l);
				processInstanceUpdateManager.instanceStarted(childSession(session), instanceID, event.getTimeStamp());
				break;
			case FINISHED:
				// Termination goes through the same update manager, which persists the finish time
				// before handing off to the termination handler.
				processInstanceUpdateManager.instanceFinished(childSession(session), instanceID, event.getTimeStamp());
				break;
			default:
				logger.severe("Unkown Process Event Type: " + eventType);
				break;
		}
	}

	/**
	 * Sub-process events pass the Process check above as well whenever their class counts as a
	 * subclass of it; this method adds nothing beyond that.
	 */
	protected void processSubProcessEvent(EventReference event) {
		// ignore subprocess events / signals
	}

	private SessionToken childSession(SessionToken session) {
		// Each update call gets its own sub-session derived from the per-event token.
		return timeManager.subSession(session);
	}

	private SessionToken createSessionToken() {
		return timeManager.createSessionToken();
	}
}
