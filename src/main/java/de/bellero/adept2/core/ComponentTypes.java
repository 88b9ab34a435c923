package de.bellero.adept2.core;

/** Defines common component types.
 * These are generically accepted as valid component types but may have different component interfaces, depending on the corresponding plugin interpreting these component types.
 */
public class ComponentTypes {

    /** The component type for an external activity repository. */
    public static final String COMPONENT_TYPE_ACTIVITY_REPOSITORY = "ActivityRepository";

    /** The component type for a process repository. */
    public static final String COMPONENT_TYPE_PROCESS_REPOSITORY = "ProcessRepository";

    /** The component type for a process manager. */
    public static final String COMPONENT_TYPE_PROCESS_MANAGER = "ProcessManager";

    /** The component type for an HTTP service. */
    public static final String COMPONENT_TYPE_HTTP_SERVICE = "HTTPService";

    /** The component type for a mail service. */
    public static final String COMPONENT_TYPE_MAIL_SERVICE = "MailService";

    /** The component type for a worklist manager. */
    public static final String COMPONENT_TYPE_WORKLIST_MANAGER = "WorklistManager";

    /** The component type for an execution manager. */
    public static final String COMPONENT_TYPE_EXECUTION_MANAGER = "ExecutionManager";

    /** The component type for a runtime manager. */
    public static final String COMPONENT_TYPE_RUNTIME_MANAGER = "RuntimeManager";

    /** The component type for components listening to activity state changes. */
    public static final String COMPONENT_TYPE_ACTIVITY_STATE_LISTENER = "ActivityStateListener";

    /** The component type for a runtime service. */
    public static final String COMPONENT_TYPE_RUNTIME_SERVICE = "RuntimeService";

    /** The component type for a subprocess manager. */
    public static final String COMPONENT_TYPE_SUBPROCESS_MANAGER = "SubprocessManager";

    /** The component type for a data manager. */
    public static final String COMPONENT_TYPE_DATA_MANAGER = "DataManager";

    /** The component type for a process checks. */
    public static final String COMPONENT_TYPE_PROCESS_CHECKS = "ProcessChecks";

    /** The component type for the organization model manager. */
    public static final String COMPONENT_TYPE_ORG_MODEL_MANAGER = "OrgModelManager";

    /** The component type for the log manager. */
    public static final String COMPONENT_TYPE_LOG_MANAGER = "LogManager";

    /** The component type for the update manager. */
    public static final String COMPONENT_TYPE_UPDATE_MANAGER = "UpdateManager";

    /** The component type for the GUI manager. */
    public static final String COMPONENT_TYPE_GUI_MANAGER = "GUIManager";

    /** The component type for the remote GUI manager. */
    public static final String COMPONENT_TYPE_REMOTE_GUI_MANAGER = "RemoteGUIManager";

    /** The component type for the init tab service. */
    public static final String COMPONENT_TYPE_INIT_TAB = "InitTab";

    /** The component type for the global resource provider. */
    public static final String COMPONENT_TYPE_GLOBAL_PROVIDER = "GlobalProvider";

    /** The component type for the global transaction manager. */
    public static final String COMPONENT_TYPE_GLOBAL_TRANSACTION_MANAGER = "GlobalTransactionManager";

    /** The component type for the global process image renderer. */
    public static final String COMPONENT_TYPE_PROCESS_IMAGE_RENDERER = "ProcessImageRenderer";

    /** The component type for client services. */
    public static final String COMPONENT_TYPE_CLIENT_SERVICE = "ClientService";

    /** The component type for cluster services. */
    public static final String COMPONENT_TYPE_CLUSTER_SERVICE = "ClusterService";

    /**
     * Only holds constants, so it is never instantiated. The values are plain strings matched by
     * name: AutomaticClient passes them to its super constructor and to registry.getServiceOfType,
     * e.g. "RuntimeManager" to get its runtime manager and "WorklistManager" to get its worklist
     * manager. Changing a value changes which registered service such a lookup finds, while
     * renaming a constant only affects Java code. Plugins may give the same type string different
     * component interfaces, so a lookup also passes the expected Java interface, such as
     * RuntimeManager.class, next to the type string.
     */
    private ComponentTypes() {
        // empty
    }

}
