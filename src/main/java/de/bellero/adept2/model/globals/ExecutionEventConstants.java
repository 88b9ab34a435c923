/*
 * Defines string constants for execution event class IDs and attribute names, plus enums naming
 * activity and process life-cycle steps.
 */
package de.bellero.adept2.model.globals;

public class ExecutionEventConstants {

    /**
     * The class IDs form a dot-separated hierarchy in which each child appends a segment to its
     * parent, so the subprocess ID is the instance ID followed by ".Process.SubProcess", and a
     * prefix test against the instance ID matches all four.
     */
    public final static String INSTANCE_EVENT_CLASS_ID           = "de.bellero.adept2.core.executionmanager.InstanceEvent";
    public final static String ACTIVITY_INSTANCE_EVENT_CLASS_ID  = INSTANCE_EVENT_CLASS_ID + ".Activity";
    public final static String PROCESS_INSTANCE_EVENT_CLASS_ID   = INSTANCE_EVENT_CLASS_ID + ".Process";
    public final static String SUBPROCESS_INSTANCE_EVENT_CLASS_ID = PROCESS_INSTANCE_EVENT_CLASS_ID + ".SubProcess";
    

    public final static String ATTR_INSTANCE_ID               = "InstanceID";
    public final static String ATTR_TEMPLATE_ID               = "TemplateID";
    public final static String ATTR_NODE_ID                   = "NodeID";
    public final static String ATTR_NODE_ITERATION            = "NodeIteration";

    public final static String ATTR_ACTIVITY_EVENT_TYPE       = "ActivityEventType";
    public final static String ATTR_PROCESS_EVENT_TYPE        = "ProcessEventType";
    
    public final static String ATTR_PARENT_INSTANCE_ID        = "ParentInstanceID";
    
    

    /**
     * Constant order fixes each ordinal, so inserting or reordering constants changes ordinal()
     * and compareTo results.
     */
    public enum ActivityEventType {
        // Activity life cycle
        ACTIVATED,
        
        STARTED,
        
        SUSPENDED,
        
        RESUMED,
        
        FINISHED,
        
        FAILED,
        
        // Activity reset events
        RESET,
        
        // Parallel control flow events
        DESELECTED, 
        
        SELECTED, 
        
        // Alternative control flow events
        SKIPPED
    }

    public enum ProcessEventType {
        STARTED,
        FINISHED
    }



}
