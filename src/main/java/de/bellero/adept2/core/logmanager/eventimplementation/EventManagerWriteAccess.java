/*
 * Turns execution history write calls into events, all published through one event source
 * registered with the event manager. The constructor ensures a hierarchy of four event classes
 * exists: an instance class at the root, process and activity classes below it, and a subprocess
 * class below process. It reuses classes already registered under their names and creates missing
 * ones, each inheriting its parent's attributes. It then creates and registers an event source
 * configured with those four class IDs. Instance start and finish calls and node lifecycle calls
 * each build an attribute map, derive an event ID, and create and publish one event. The instance
 * change, failure, suspend and resume calls, node suppression and promotion, savepoint flushes and
 * archiving publish nothing.
 */
package de.bellero.adept2.core.logmanager.eventimplementation;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.complexeventmanager.EventClassManager;
import de.bellero.adept2.core.complexeventmanager.EventManager;
import de.bellero.adept2.core.complexeventmanager.EventSource;
import de.bellero.adept2.core.complexeventmanager.EventSourceConfiguration;
import de.bellero.adept2.core.complexeventmanager.EventSourceManager;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistoryWriteAccess;
import de.bellero.adept2.model.eventmodel.EventClass;
import de.bellero.adept2.model.eventmodel.EventReference;
import de.bellero.adept2.model.globals.ExecutionEventConstants;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.util.DataSourceException;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Every constructor call registers a new event source with the event manager it is given, so
 * constructing one has side effects beyond this object.
 */
public class EventManagerWriteAccess implements ExecutionHistoryWriteAccess {

    /**
     * Identifier under which the constructor creates the event source.
     */
    private static final String          ID = "ExecutionManagerEventSource";

    /**
     * Every logging method creates and publishes its events through this source; it is set once in
     * the constructor.
     */
    private final EventSource            eventSource;

    /**
     * After construction the logging methods name event classes by their string names, not through
     * these fields. The name passed to createEvent must therefore match the name registered in the
     * matching createOrGet method.
     */
    private final EventClass             processEventClass;

    private final EventClass             subProcessEventClass;

    private final EventClass             activityEventClass;

    private final EventClass             instanceEventClass;

    /**
     * Read only in the constructor, which uses it to build, create and register the event source.
     */
    private EventSourceManager           eventSourceManager;

    

    public EventManagerWriteAccess(EventManager eventManager) {
        // The classes are resolved parent first: instance, then process and activity from it, then
        // subprocess from process. Each child copies its parent's attributes and takes its
        // parent's ID, so this order cannot change.
        EventClassManager eventTypeManager = eventManager.getEventClassManager();
        this.eventSourceManager = eventManager.getEventSourceManager();
        this.instanceEventClass = createOrGetInstanceEventClass(eventTypeManager);
        this.processEventClass = createOrGetProcessEventClass(eventTypeManager,instanceEventClass);
        this.subProcessEventClass = createOrGetSubprocessEventClass(eventTypeManager,processEventClass);
        this.activityEventClass = createOrGetActivityEventClass(eventTypeManager, instanceEventClass);
        
        // The configuration gets all four class IDs, though the logging methods publish only
        // process, subprocess and activity events, never plain instance events.
        EventSourceConfiguration configuration = eventSourceManager.createEventSourceConfiguration(
                instanceEventClass.getEventClassID(),
                processEventClass.getEventClassID(),
                subProcessEventClass.getEventClassID(),
                activityEventClass.getEventClassID());
        
        // The source is created and then registered before the constructor returns, so it is ready
        // when the first logging method publishes.
        this.eventSource = eventSourceManager.createEventSource(ID,configuration);
        this.eventSourceManager.registerEventSource(eventSource);
    }

    /**
     * Looks the activity class up by name and returns it unchanged if found, without comparing its
     * attributes. Otherwise it registers a new class whose attributes are the instance class's
     * (InstanceID, TemplateID when created here) plus NodeID, NodeIteration and ActivityEventType,
     * with the instance class as parent.
     */
    private EventClass createOrGetActivityEventClass(
            EventClassManager eventTypeManager, EventClass instanceEventClass) {
        EventClass activityEventClass = eventTypeManager.getEventClass("de.bellero.adept2.core.executionmanager.InstanceEvent.Activity");
        
        if (activityEventClass==null)
        {
            Map<String, Class<?>> activityEventAttributes = new HashMap<>();
            // The parent's attributes are copied first, so the puts that follow would overwrite
            // any parent attribute of the same name.
            activityEventAttributes.putAll(instanceEventClass.getAttributes());
            activityEventAttributes.put("NodeID",Integer.class);
            activityEventAttributes.put("NodeIteration",Integer.class);
            // The attribute is declared with the general Enum type; the node methods store
            // ActivityEventType constants in it.
            activityEventAttributes.put("ActivityEventType",Enum.class);
            activityEventClass = eventTypeManager.createAndRegisterEventClass(
                    "de.bellero.adept2.core.executionmanager.InstanceEvent.Activity",
                    "ActivityInstanceEvent", 
                    "A Activity Instance Event", 
                    activityEventAttributes,
                    instanceEventClass.getEventClassID());
        }
        return activityEventClass;
    }

    /**
     * Same lookup-or-create pattern for the process class. A new class gets the instance
     * attributes plus ProcessEventType, with the instance class as parent.
     */
    private EventClass createOrGetProcessEventClass(
            EventClassManager eventTypeManager, EventClass instanceEventClass) {
        EventClass processEventClass = eventTypeManager.getEventClass("de.bellero.adept2.core.executionmanager.InstanceEvent.Process");
        
        if (processEventClass==null)
        {
            Map<String, Class<?>> processEventAttributes = new HashMap<>();
            processEventAttributes.putAll(instanceEventClass.getAttributes());
            processEventAttributes.put("ProcessEventType",Enum.class);
            processEventClass = eventTypeManager.createAndRegisterEventClass(
                    "de.bellero.adept2.core.executionmanager.InstanceEvent.Process",
                    "ProcessInstanceEvent", 
                    "A Process Instance Event", 
                    processEventAttributes,
                    instanceEventClass.getEventClassID());
        }
        return processEventClass;
    }

    /**
     * Subprocess class, built on the process class. A new class gets whatever attributes the
     * process class has, plus ParentInstanceID as a UUID and NodeID and NodeIteration as Integers,
     * which identify the node that spawned the subprocess.
     */
    private EventClass createOrGetSubprocessEventClass(EventClassManager eventTypeManager, EventClass processEventClass) {
        EventClass subprocessEventClass = eventTypeManager.getEventClass("de.bellero.adept2.core.executionmanager.InstanceEvent.Process.SubProcess");
        
        if (subprocessEventClass==null)
        {
            Map<String, Class<?>> subprocessEventAttributes = new HashMap<>(); 
            subprocessEventAttributes.putAll(processEventClass.getAttributes());
            subprocessEventAttributes.put("ParentInstanceID", UUID.class);
            subprocessEventAttributes.put("NodeID", Integer.class);
            subprocessEventAttributes.put("NodeIteration", Integer.class);
            subprocessEventClass = eventTypeManager.createAndRegisterEventClass(
                    "de.bellero.adept2.core.executionmanager.InstanceEvent.Process.SubProcess", 
                    "SubProcessInstanceEvent", 
                    "A SubProcess Instance Event", 
                    subprocessEventAttributes,
                    processEventClass.getEventClassID());
        }
        return subprocessEventClass;
    }

    /**
     * Root of the hierarchy. A new class declares only InstanceID and TemplateID as UUIDs and is
     * registered with a null parent ID.
     */
    private EventClass createOrGetInstanceEventClass(EventClassManager eventTypeManager) {
        EventClass instanceEventClass = eventTypeManager.getEventClass("de.bellero.adept2.core.executionmanager.InstanceEvent");
        if (instanceEventClass == null) {
            Map<String, Class<?>> instanceEventAttributes = new HashMap<>();
            instanceEventAttributes.put("InstanceID", UUID.class);
            instanceEventAttributes.put("TemplateID", UUID.class);
            instanceEventClass = eventTypeManager.createAndRegisterEventClass(
                    "de.bellero.adept2.core.executionmanager.InstanceEvent",
                    "InstanceEvent", 
                    "A Instance Event",
                    instanceEventAttributes, 
                    null);
        }
        return instanceEventClass;
    }

    /**
     * {@inheritDoc}
     * @see de.bellero.adept2.core.logmanager.logs.ExecutionHistoryWriteAccess#logInstanceChanged(de.bellero.adept2.base.sessionmanagement.SessionToken, long, de.bellero.adept2.model.processmodel.Instance)
     */
    @Override
    public void logInstanceChanged(SessionToken session, long clientTimeStamp, Instance instance) throws DataSourceException {
    // Nothing is logged for changed instances.
    }

    /**
     * {@inheritDoc}
     * @see de.bellero.adept2.core.logmanager.logs.ExecutionHistoryWriteAccess#logInstanceFailed(de.bellero.adept2.base.sessionmanagement.SessionToken, long, de.bellero.adept2.model.processmodel.Instance, long, java.lang.String, java.lang.String)
     */
    @Override
    public void logInstanceFailed(SessionToken session, long clientTimeStamp, Instance instance, long error_code, String error_state, String error_message) throws DataSourceException {
    // Nothing is logged for failed instances.
    }

    /**
     * {@inheritDoc}
     * @see de.bellero.adept2.core.logmanager.logs.ExecutionHistoryWriteAccess#logInstanceFinished(de.bellero.adept2.base.sessionmanagement.SessionToken, long, de.bellero.adept2.model.processmodel.Instance)
     */
    @Override
    public void logInstanceFinished(SessionToken session, long clientTimeStamp, Instance instance) throws DataSourceException {
        // A non-null parent reference marks the instance as a subprocess, so it is logged against
        // the subprocess class with its parent fields. Otherwise a plain process event is
        // published.
        boolean subProcess = instance.getParentEBPReference() != null;
        if(subProcess) {
            logSubProcessFinished(session, clientTimeStamp, instance.getParentEBPReference(), instance);
        }else
        {   
            // The event ID is the instance ID and the type joined by a dot. For instance ID u it
            // is u.FINISHED when the constant prints its name, which differs from the start event
            // only in the suffix.
            String eventID = createEventID(instance.getID(),ExecutionEventConstants.ProcessEventType.FINISHED);
            // A fresh map per event, holding exactly the attributes the process class adds on top
            // of the instance class.
            Map<String,Object> eventAttributes = new HashMap<>();
            eventAttributes.put("InstanceID",instance.getID());
            eventAttributes.put("TemplateID",instance.getBaseTemplateID());
            eventAttributes.put("ProcessEventType",ExecutionEventConstants.ProcessEventType.FINISHED);
            // The class name must equal the one registered in createOrGetProcessEventClass. The
            // session argument is not used by this method.
            EventReference event = eventSource.createEvent("de.bellero.adept2.core.executionmanager.InstanceEvent.Process", eventID, clientTimeStamp, eventAttributes);
            eventSource.publishEvent(event);
        }
    }

    /**
     * {@inheritDoc}
     * @see de.bellero.adept2.core.logmanager.logs.ExecutionHistoryWriteAccess#logInstanceResumed(de.bellero.adept2.base.sessionmanagement.SessionToken, long, de.bellero.adept2.model.processmodel.Instance)
     */
    @Override
    public void logInstanceResumed(SessionToken session, long clientTimeStamp, Instance instance) throws DataSourceException {
    // Nothing is logged for resumed instances.
    }

    /**
     * {@inheritDoc}
     * @see de.bellero.adept2.core.logmanager.logs.ExecutionHistoryWriteAccess#logInstanceStarted(de.bellero.adept2.base.sessionmanagement.SessionToken, long, de.bellero.adept2.model.processmodel.Instance)
     */
    @Override
    public void logInstanceStarted(SessionToken session, long clientTimeStamp, Instance instance) throws DataSourceException {
        // Same split as in logInstanceFinished: a parent reference routes to logSubProcessStarted,
        // otherwise a STARTED process event is published.
        boolean subProcess = instance.getParentEBPReference() != null;
        if(subProcess) {
            logSubProcessStarted(session, clientTimeStamp,instance.getParentEBPReference(), instance);
        }else
        {   
            String eventID = createEventID(instance.getID(),ExecutionEventConstants.ProcessEventType.STARTED);
            Map<String,Object> eventAttributes = new HashMap<>();
            eventAttributes.put("InstanceID",instance.getID());
            eventAttributes.put("TemplateID",instance.getBaseTemplateID());
            eventAttributes.put("ProcessEventType",ExecutionEventConstants.ProcessEventType.STARTED);
            EventReference event = eventSource.createEvent("de.bellero.adept2.core.executionmanager.InstanceEvent.Process", eventID, clientTimeStamp, eventAttributes);
            eventSource.publishEvent(event);
        }
        
    }

    /**
     * Builds process-level event IDs as instanceID.type. Because UUID strings contain hyphens but
     * no colons, these IDs never match the colon-separated IDs from createID.
     */
    private String createEventID(UUID instanceID, ExecutionEventConstants.ProcessEventType type) {
        return instanceID + "." + type;
    }

    /**
     * {@inheritDoc}
     * @see de.bellero.adept2.core.logmanager.logs.ExecutionHistoryWriteAccess#logInstanceSuspended(de.bellero.adept2.base.sessionmanagement.SessionToken, long, de.bellero.adept2.model.processmodel.Instance)
     */
    @Override
    public void logInstanceSuspended(SessionToken session, long clientTimeStamp, Instance instance) throws DataSourceException {
    // Nothing is logged for suspended instances.

    }

    /**
     * Reads the parent fields from instance.getParentEBPReference(), not from the
     * parentEBPReference argument, and ignores session. The instance must therefore have a
     * non-null parent reference, or the parent lookups throw NullPointerException. The ID format
     * matches a top-level start, but the event goes to the subprocess class.
     */
    public void logSubProcessStarted(SessionToken session, long clientTimeStamp,
            EBPInstanceReference parentEBPReference, Instance instance) {
        String eventID = createEventID(instance.getID(),ExecutionEventConstants.ProcessEventType.STARTED);
        Map<String,Object> eventAttributes = new HashMap<>();
        eventAttributes.put("InstanceID",instance.getID());
        eventAttributes.put("TemplateID",instance.getBaseTemplateID());
        eventAttributes.put("ProcessEventType",ExecutionEventConstants.ProcessEventType.STARTED);
        // These three puts fill exactly the attributes the subprocess class adds to the process
        // attributes.
        eventAttributes.put("ParentInstanceID",instance.getParentEBPReference().getInstanceID());
        eventAttributes.put("NodeID",instance.getParentEBPReference().getNodeID());
        eventAttributes.put("NodeIteration",instance.getParentEBPReference().getNodeIteration());
        EventReference event = eventSource.createEvent("de.bellero.adept2.core.executionmanager.InstanceEvent.Process.SubProcess", eventID, clientTimeStamp, eventAttributes);
        eventSource.publishEvent(event);
    }
    
    /**
     * Mirrors logSubProcessStarted with FINISHED; the same non-null parent reference precondition
     * applies.
     */
    public void logSubProcessFinished(SessionToken session, long clientTimeStamp,
            EBPInstanceReference parentEBPReference, Instance instance) {
        String eventID = createEventID(instance.getID(),ExecutionEventConstants.ProcessEventType.FINISHED);
        Map<String,Object> eventAttributes = new HashMap<>();
        eventAttributes.put("InstanceID",instance.getID());
        eventAttributes.put("TemplateID",instance.getBaseTemplateID());
        eventAttributes.put("ProcessEventType",ExecutionEventConstants.ProcessEventType.FINISHED);
        eventAttributes.put("ParentInstanceID",instance.getParentEBPReference().getInstanceID());
        eventAttributes.put("NodeID",instance.getParentEBPReference().getNodeID());
        eventAttributes.put("NodeIteration",instance.getParentEBPReference().getNodeIteration());
        EventReference event = eventSource.createEvent("de.bellero.adept2.core.executionmanager.InstanceEvent.Process.SubProcess", eventID, clientTimeStamp, eventAttributes);
        eventSource.publishEvent(event);
    }

    /**
     * {@inheritDoc}
     * @see de.bellero.adept2.core.logmanager.logs.ExecutionHistoryWriteAccess#logNodeActivated(de.bellero.adept2.base.sessionmanagement.SessionToken, long, de.bellero.adept2.model.processmodel.Instance, int, int)
     */
    @Override
    public void logNodeActivated(SessionToken session, long clientTimeStamp,Instance instance,
            int nodeID, int iteration) throws DataSourceException {
        // For instance u, node 5 and iteration 2, createID gives "u:5:2.ACTIVATED". The event ID
        // is thus unique per instance, node, iteration and event type.
        String eventID = createID(instance.getID(),nodeID,iteration,ExecutionEventConstants.ActivityEventType.ACTIVATED);
        Map<String,Object> eventAttributes = new HashMap<>();
        eventAttributes.put("InstanceID",instance.getID());
        eventAttributes.put("TemplateID",instance.getBaseTemplateID());
        eventAttributes.put("ActivityEventType",ExecutionEventConstants.ActivityEventType.ACTIVATED);
        eventAttributes.put("NodeID",nodeID);
        eventAttributes.put("NodeIteration",iteration);
        // Node events all go to the activity class by name, carrying the instance attributes plus
        // the three activity attributes.
        EventReference event = eventSource.createEvent("de.bellero.adept2.core.executionmanager.InstanceEvent.Activity", eventID, clientTimeStamp, eventAttributes);
        eventSource.publishEvent(event);
    }

    /**
     * Colons separate the instance, node and iteration, and a dot precedes the type. Repeating the
     * same call for the same node iteration yields the same ID.
     */
    private String createID(UUID instanceID, int nodeID, int iteration, ExecutionEventConstants.ActivityEventType type) {
        return instanceID + ":" + nodeID + ":" + iteration + "." + type;
    }


    /**
     * {@inheritDoc}
     * @see de.bellero.adept2.core.logmanager.logs.ExecutionHistoryWriteAccess#logNodeFailed(de.bellero.adept2.base.sessionmanagement.SessionToken, long, java.lang.Long, de.bellero.adept2.model.processmodel.Instance, int, int, long, java.lang.String, java.lang.String)
     */
    @Override
    public void logNodeFailed(SessionToken session, long clientTimeStamp, Long clientDelay, Instance instance, int nodeID, int iteration, long error_code, String error_state, String error_message) throws DataSourceException {
        // Only the common activity attributes are published; clientDelay, error_code, error_state
        // and error_message are not placed in the event.
        String eventID = createID(instance.getID(),nodeID,iteration,ExecutionEventConstants.ActivityEventType.FAILED);
        Map<String,Object> eventAttributes = new HashMap<>();
        eventAttributes.put("InstanceID",instance.getID());
        eventAttributes.put("TemplateID",instance.getBaseTemplateID());
        eventAttributes.put("ActivityEventType",ExecutionEventConstants.ActivityEventType.FAILED);
        eventAttributes.put("NodeID",nodeID);
        eventAttributes.put("NodeIteration",iteration);
        EventReference event = eventSource.createEvent("de.bellero.adept2.core.executionmanager.InstanceEvent.Activity", eventID, clientTimeStamp, eventAttributes);
        eventSource.publishEvent(event);
    }
    

    /**
     * {@inheritDoc}
     * @see de.bellero.adept2.core.logmanager.logs.ExecutionHistoryWriteAccess#logNodeFinished(de.bellero.adept2.base.sessionmanagement.SessionToken, long, java.lang.Long, de.bellero.adept2.model.processmodel.Instance, int, java.lang.String, int, java.net.URI[])
     */
    @Override
    public void logNodeFinished(SessionToken session, long clientTimeStamp, Long clientDelay, Instance instance, int nodeID, Map<String, String> nodeName, int iteration, URI[] executionManagerURIs) throws DataSourceException {
        // nodeName, clientDelay and executionManagerURIs are accepted but not written to the
        // event.
        String eventID = createID(instance.getID(),nodeID,iteration,ExecutionEventConstants.ActivityEventType.FINISHED);
        Map<String,Object> eventAttributes = new HashMap<>();
        eventAttributes.put("InstanceID",instance.getID());
        eventAttributes.put("TemplateID",instance.getBaseTemplateID());
        eventAttributes.put("ActivityEventType",ExecutionEventConstants.ActivityEventType.FINISHED);
        eventAttributes.put("NodeID",nodeID);
        eventAttributes.put("NodeIteration",iteration);
        EventReference event = eventSource.createEvent("de.bellero.adept2.core.executionmanager.InstanceEvent.Activity", eventID, clientTimeStamp, eventAttributes);
        eventSource.publishEvent(event);
    }

    /**
     * {@inheritDoc}
     * @see de.bellero.adept2.core.logmanager.logs.ExecutionHistoryWriteAccess#logNodeResetHard(de.bellero.adept2.base.sessionmanagement.SessionToken, long, de.bellero.adept2.model.processmodel.Instance, int, int)
     */
    @Override
    public void logNodeResetHard(SessionToken session, long clientTimeStamp, Instance instance, int nodeID, int iteration, String savepoint) throws DataSourceException {
        // A hard reset is published as RESET and the savepoint is dropped. Its event ID equals
        // that of a soft reset of the same node iteration, so the two cannot be told apart from
        // the event.
        String eventID = createID(instance.getID(),nodeID,iteration,ExecutionEventConstants.ActivityEventType.RESET);
        Map<String,Object> eventAttributes = new HashMap<>();
        eventAttributes.put("InstanceID",instance.getID());
        eventAttributes.put("TemplateID",instance.getBaseTemplateID());
        eventAttributes.put("ActivityEventType",ExecutionEventConstants.ActivityEventType.RESET);
        eventAttributes.put("NodeID",nodeID);
        eventAttributes.put("NodeIteration",iteration);
        EventReference event = eventSource.createEvent("de.bellero.adept2.core.executionmanager.InstanceEvent.Activity", eventID, clientTimeStamp, eventAttributes);
        eventSource.publishEvent(event);
    }

    /**
     * {@inheritDoc}
     * @see de.bellero.adept2.core.logmanager.logs.ExecutionHistoryWriteAccess#logNodeResetSoft(de.bellero.adept2.base.sessionmanagement.SessionToken, long, java.lang.Long, de.bellero.adept2.model.processmodel.Instance, int, int)
     */
    @Override
    public void logNodeResetSoft(SessionToken session, long clientTimeStamp, Long clientDelay, Instance instance, int nodeID, int iteration) throws DataSourceException {
        // Soft reset and hard reset produce identical events; clientDelay is not published.
        String eventID = createID(instance.getID(),nodeID,iteration,ExecutionEventConstants.ActivityEventType.RESET);
        Map<String,Object> eventAttributes = new HashMap<>();
        eventAttributes.put("InstanceID",instance.getID());
        eventAttributes.put("TemplateID",instance.getBaseTemplateID());
        eventAttributes.put("ActivityEventType",ExecutionEventConstants.ActivityEventType.RESET);
        eventAttributes.put("NodeID",nodeID);
        eventAttributes.put("NodeIteration",iteration);
        EventReference event = eventSource.createEvent("de.bellero.adept2.core.executionmanager.InstanceEvent.Activity", eventID, clientTimeStamp, eventAttributes);
        eventSource.publishEvent(event);
    }

    /**
     * {@inheritDoc}
     * @see de.bellero.adept2.core.logmanager.logs.ExecutionHistoryWriteAccess#logNodeResumed(de.bellero.adept2.base.sessionmanagement.SessionToken, long, de.bellero.adept2.model.processmodel.Instance, int, int)
     */
    @Override
    public void logNodeResumed(SessionToken session, long clientTimeStamp, Instance instance, int nodeID, int iteration) throws DataSourceException {
        // Publishes RESUMED for the node iteration, with ID suffix .RESUMED.
        String eventID = createID(instance.getID(),nodeID,iteration,ExecutionEventConstants.ActivityEventType.RESUMED);
        Map<String,Object> eventAttributes = new HashMap<>();
        eventAttributes.put("InstanceID",instance.getID());
        eventAttributes.put("TemplateID",instance.getBaseTemplateID());
        eventAttributes.put("ActivityEventType",ExecutionEventConstants.ActivityEventType.RESUMED);
        eventAttributes.put("NodeID",nodeID);
        eventAttributes.put("NodeIteration",iteration);
        EventReference event = eventSource.createEvent("de.bellero.adept2.core.executionmanager.InstanceEvent.Activity", eventID, clientTimeStamp, eventAttributes);
        eventSource.publishEvent(event);
    }

    /**
     * {@inheritDoc}
     * @see de.bellero.adept2.core.logmanager.logs.ExecutionHistoryWriteAccess#logNodeStarted(de.bellero.adept2.base.sessionmanagement.SessionToken, long, de.bellero.adept2.model.processmodel.Instance, int, java.lang.String, int)
     */
    @Override
    public void logNodeStarted(SessionToken session, long clientTimeStamp, Instance instance, int nodeID, Map<String, String> nodeName, int iteration) throws DataSourceException {
        // nodeName is not written to the event; only the common activity attributes with STARTED
        // are published.
        String eventID = createID(instance.getID(),nodeID,iteration,ExecutionEventConstants.ActivityEventType.STARTED);
        Map<String,Object> eventAttributes = new HashMap<>();
        eventAttributes.put("InstanceID",instance.getID());
        eventAttributes.put("TemplateID",instance.getBaseTemplateID());
        eventAttributes.put("ActivityEventType",ExecutionEventConstants.ActivityEventType.STARTED);
        eventAttributes.put("NodeID",nodeID);
        eventAttributes.put("NodeIteration",iteration);
        EventReference event = eventSource.createEvent("de.bellero.adept2.core.executionmanager.InstanceEvent.Activity", eventID, clientTimeStamp, eventAttributes);
        eventSource.publishEvent(event);
    }

    /**
     * {@inheritDoc}
     * @see de.bellero.adept2.core.logmanager.logs.ExecutionHistoryWriteAccess#logNodeDeselected(de.bellero.adept2.base.sessionmanagement.SessionToken, long, de.bellero.adept2.model.processmodel.Instance, int, int)
     */
    @Override
    public void logNodeDeselected(SessionToken session, long clientTimeStamp, Instance instance, int nodeID, int iteration) throws DataSourceException {
        // Publishes a DESELECTED activity event built the same way as the other node methods.
        String eventID = createID(instance.getID(),nodeID,iteration,ExecutionEventConstants.ActivityEventType.DESELECTED);
        Map<String,Object> eventAttributes = new HashMap<>();
        eventAttributes.put("InstanceID",instance.getID());
        eventAttributes.put("TemplateID",instance.getBaseTemplateID());
        eventAttributes.put("ActivityEventType",ExecutionEventConstants.ActivityEventType.DESELECTED);
        eventAttributes.put("NodeID",nodeID);
        eventAttributes.put("NodeIteration",iteration);
        EventReference event = eventSource.createEvent("de.bellero.adept2.core.executionmanager.InstanceEvent.Activity", eventID, clientTimeStamp, eventAttributes);
        eventSource.publishEvent(event);        
    }

    /**
     * {@inheritDoc}
     * @see de.bellero.adept2.core.logmanager.logs.ExecutionHistoryWriteAccess#logNodeSelected(de.bellero.adept2.base.sessionmanagement.SessionToken, long, de.bellero.adept2.model.processmodel.Instance, int, int)
     */
    @Override
    public void logNodeSelected(SessionToken session, long clientTimeStamp, Instance instance, int nodeID, int iteration) throws DataSourceException {
        // Publishes a SELECTED activity event; the ID ends with .SELECTED.
        String eventID = createID(instance.getID(),nodeID,iteration,ExecutionEventConstants.ActivityEventType.SELECTED);
        Map<String,Object> eventAttributes = new HashMap<>();
        eventAttributes.put("InstanceID",instance.getID());
        eventAttributes.put("TemplateID",instance.getBaseTemplateID());
        eventAttributes.put("ActivityEventType",ExecutionEventConstants.ActivityEventType.SELECTED);
        eventAttributes.put("NodeID",nodeID);
        eventAttributes.put("NodeIteration",iteration);
        EventReference event = eventSource.createEvent("de.bellero.adept2.core.executionmanager.InstanceEvent.Activity", eventID, clientTimeStamp, eventAttributes);
        eventSource.publishEvent(event);
    }

    /**
     * {@inheritDoc}
     * @see de.bellero.adept2.core.logmanager.logs.ExecutionHistoryWriteAccess#logNodeSkipped(de.bellero.adept2.base.sessionmanagement.SessionToken, long, de.bellero.adept2.model.processmodel.Instance, int, int)
     */
    @Override
    public void logNodeSkipped(SessionToken session, long clientTimeStamp, Instance instance, int nodeID, int iteration) throws DataSourceException {
        // Publishes a SKIPPED activity event; for node 3 in iteration 0 of instance u the ID is
        // "u:3:0.SKIPPED".
        String eventID = createID(instance.getID(),nodeID,iteration,ExecutionEventConstants.ActivityEventType.SKIPPED);
        Map<String,Object> eventAttributes = new HashMap<>();
        eventAttributes.put("InstanceID",instance.getID());
        eventAttributes.put("TemplateID",instance.getBaseTemplateID());
        eventAttributes.put("ActivityEventType",ExecutionEventConstants.ActivityEventType.SKIPPED);
        eventAttributes.put("NodeID",nodeID);
        eventAttributes.put("NodeIteration",iteration);
        EventReference event = eventSource.createEvent("de.bellero.adept2.core.executionmanager.InstanceEvent.Activity", eventID, clientTimeStamp, eventAttributes);
        eventSource.publishEvent(event);
    }

    /**
     * {@inheritDoc}
     * @see de.bellero.adept2.core.logmanager.logs.ExecutionHistoryWriteAccess#logNodeSuspended(de.bellero.adept2.base.sessionmanagement.SessionToken, long, java.lang.Long, de.bellero.adept2.model.processmodel.Instance, int, int)
     */
    @Override
    public void logNodeSuspended(SessionToken session, long clientTimeStamp, Long clientDelay, Instance instance, int nodeID, int iteration) throws DataSourceException {
        // clientDelay is not published; the event carries SUSPENDED.
        String eventID = createID(instance.getID(),nodeID,iteration,ExecutionEventConstants.ActivityEventType.SUSPENDED);
        Map<String,Object> eventAttributes = new HashMap<>();
        eventAttributes.put("InstanceID",instance.getID());
        eventAttributes.put("TemplateID",instance.getBaseTemplateID());
        eventAttributes.put("ActivityEventType",ExecutionEventConstants.ActivityEventType.SUSPENDED);
        eventAttributes.put("NodeID",nodeID);
        eventAttributes.put("NodeIteration",iteration);
        EventReference event = eventSource.createEvent("de.bellero.adept2.core.executionmanager.InstanceEvent.Activity", eventID, clientTimeStamp, eventAttributes);
        eventSource.publishEvent(event);
    }

    /**
     * A reset to a savepoint is published as RESET, as the soft reset it is.
     */
    @Override
    public void logNodeResetTo(SessionToken session, long clientTimeStamp, Long clientDelay, Instance instance, int nodeId, int iteration, String savepoint) throws DataSourceException {
        // The savepoint argument is dropped, and clientDelay is passed on but not published by
        // logNodeResetSoft.
        logNodeResetSoft(session, clientTimeStamp, clientDelay, instance, nodeId, iteration);
    }

    /**
     * prevState is not read, and the event source is not touched.
     */
    @Override
    public void logNodeSuppressed(SessionToken session, long clientTimeStamp, Instance instance, int nodeId, int iteration, NodeState prevState) throws DataSourceException {
    // The activity event types have no suppressed node.
    }

    /**
     * promState is not read, and no event is created.
     */
    @Override
    public void logNodePromoted(SessionToken session, long clientTimeStamp, Instance instance, int nodeId, int iteration, NodeState promState) throws DataSourceException {
    // The activity event types have no promoted node.
    }

    /**
     * The savepoint, node and clientDelay arguments are not read.
     */
    @Override
    public void logSavepointFlushed(SessionToken session, long clientTimeStamp, Long clientDelay, Instance instance, int nodeId, int iteration, String savepoint) throws DataSourceException {
    // Nothing is logged for flushed savepoints.
    }

    /**
     * instanceLogID is not read, and the method returns without calling the event manager.
     */
    @Override
    public void archiveInstance(SessionToken session, UUID instanceLogID) throws DataSourceException {
    // Nothing is read back, so there is nothing to archive.
    }

}
