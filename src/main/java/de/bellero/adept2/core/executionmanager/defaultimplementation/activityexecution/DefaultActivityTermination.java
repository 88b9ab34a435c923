/*
 * Handles every way an activity of a running process instance can end or pause: finishing,
 * suspending, soft reset, reset to a savepoint and failing, plus flushing data or savepoints while
 * the activity runs. Each public operation marks the parent session active and derives a
 * privileged sub-session. It then locks the executable instance, checks the activity reference and
 * changes data and node state. Next it logs to the execution history, adapts the instance
 * execution status and the worklist, calls the instance-execution after-hook, stores the instance
 * and unlocks it in a finally block. State-change events go to the update manager. Waiters on a
 * per-activity latch are released on each termination, and a failed activity may start an error
 * handling process asynchronously on the injected executor.
 */
package de.bellero.adept2.core.executionmanager.defaultimplementation.activityexecution;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SecurityTokenIntegrityException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.datamanager.DataManager;
import de.bellero.adept2.core.datamanager.ProcessAwareAccess;
import de.bellero.adept2.core.datamanager.ProcessUnawareAccess;
import de.bellero.adept2.core.executionmanager.ActivityTermination;
import de.bellero.adept2.core.executionmanager.InstanceControl;
import de.bellero.adept2.core.executionmanager.defaultimplementation.DefaultExecutionManager;
import de.bellero.adept2.core.executionmanager.defaultimplementation.ParameterRefResolver;
import de.bellero.adept2.core.executionmanager.defaultimplementation.instanceexecution.InstanceExecution;
import de.bellero.adept2.core.executionmanager.defaultimplementation.worklistinteraction.WorklistAccess;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistory;
import de.bellero.adept2.core.processmanager.InstanceManager;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.paramref.ParameterRef;
import de.bellero.adept2.model.common.plugindata.ErrorHandlingProcessData;
import de.bellero.adept2.model.common.plugindata.ErrorHandlingProcessData.ErrorHandlingParameter;
import de.bellero.adept2.model.common.systemdata.SystemDataTools;
import de.bellero.adept2.model.common.viewer.ModelViewer;
import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.datamanagement.InputDataContainer;
import de.bellero.adept2.model.datamanagement.InstanceDataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataContainerException;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.MandatoryParameterValueNotSetException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.datamanagement.ValidationFailedException;
import de.bellero.adept2.model.datamanagement.defaultimplementation.xml.DtmMarshaller;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.execution.ExecutionContext;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.InstanceExecutionStatus;
import de.bellero.adept2.model.logmanagement.LogEntrySet;
import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.InstanceStatus;
import de.bellero.adept2.model.processmodel.InvalidTemplateStateException;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.systemdata.SystemDataProducer;
import de.bellero.adept2.model.processmodel.tools.ProcessModelTools;
import de.bellero.adept2.util.Cleanup;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LockException;
import de.bellero.adept2.util.NullArgumentException;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.io.IoTools;
import de.bellero.adept2.util.threading.CleanupRunnable;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.SneakyThrows;

import org.w3c.dom.Document;

/**
 * Implementation of activity termination.
 *
 */
public class DefaultActivityTermination extends AbstractSubService<DefaultExecutionManager>
                                                                                           implements
                                                                                           ActivityTermination,
                                                                                           InternalActivityTerminationSignalling {

    /**
     * Waiters for activity termination confirmations.
     */
    private Map<EBPInstanceReference, CountDownLatch> waitersForTerminationAcknowledgement =
                                                                                            new HashMap<>();

    /**
     * Threads that handle the instantiation of an error handling process.
     */
    protected ExecutorService executorService;

    /**
     * The registry in this BelleRo ADEPT2 instance.
     */
    protected final Registry registry;

    /**
     * The execution manager (internal representation).
     */
    protected final DefaultExecutionManager executionManager;

    /**
     * Delegate for instance control.
     */
    protected InstanceControl instanceControl;

    /**
     * Instance execution (internal representation).
     */
    protected final InstanceExecution instanceExecution;

    /**
     * Access to the worklists (internal representation).
     */
    protected final WorklistAccess worklistAccess;

    /**
     * Constructor. Initialises the activity termination.
     *
     * @param registry
     *            The registry in this BelleRo ADEPT2 instance.
     * @param executionManager
     *            The execution manager.
     * @param instanceControl
     *            Delegate for instance control.
     * @param instanceExecution
     *            Instance execution.
     * @param worklistAccess
     *            Access to the worklists.
     */
    public DefaultActivityTermination(Registry registry, DefaultExecutionManager executionManager, InstanceControl instanceControl,
                                      InstanceExecution instanceExecution, WorklistAccess worklistAccess) {
        // Passes the names of five managers, an empty name array and the owning execution manager
        // to the base sub-service. The collaborators assigned below are used directly by the
        // termination and error handling paths, not looked up again.
        super(new String[]{"ProcessManager",
                "DataManager",
                "OrgModelManager",
                "LogManager",
                "UpdateManager"}, new String[0], executionManager);
        this.registry = registry;
        this.executionManager = executionManager;
        this.instanceControl = instanceControl;
        this.instanceExecution = instanceExecution;
        this.worklistAccess = worklistAccess;
    }

    /**
     * Must run before an activity fails with an error handling template available, because
     * activityFailed hands ErrorHandlingInstantiation to executorService and would throw on a null
     * executor. The base initialisation runs first, so a failure in super.init leaves the executor
     * unset.
     */
    public void init(ExecutorService executorService) throws AbortServiceException {
        super.init();
        this.executorService = executorService;
    }

    @Override
    @SneakyThrows
    public void activityFinished(SessionToken parentSession, EBPInstanceReference activity,
            DataContainer dataContainer) throws InvalidActivityStateException {
        // Every public operation pairs sessionActive here with sessionFinished in its outermost
        // finally, so the parent session is marked finished even when an exception escapes.
        super.sessionActive(parentSession);
        try {
            // The privileged sub-session is used for locking and unlocking and as parent of every
            // short-lived sub-session below. A fresh sub-session is requested before most calls
            // instead of one being reused.
            SessionToken privSession = executionManager.privilegedSubSession(parentSession);
            try {
                // successful turns true only as the last step inside the locked block, after the
                // instance has been stored, so the state-change event at the end fires only for a
                // fully completed finish. newNodeState ends up NS_COMPLETED or NS_ENQUIRED.
                boolean successful = false;
                ProcessConstants.NodeState newNodeState = null;
                boolean removeActivity = false;
                int nodeID = activity.getNodeID();

                /*
                 * requirement: this complete method runs atomic
                 */
                String savepoint = null;
                ExecutableInstance instance;
                try {
                    // Fetching the instance also takes its execution lock; from here on the
                    // finally of the next try must unlock it. A LockException at this point is
                    // wrapped and thrown before that try is entered, so no unlock is attempted for
                    // a lock that was never obtained.
                    instance = getInstanceManager().getAndLockInstanceForExecution(privSession, activity.getInstanceID());
                } catch (LockException e) {
                    throw ActivityExecutionTools.wrapLockException(e, "finish activity", nodeID, activity.getInstanceID());
                }

                // ValidationFailedException is not caught by this try; it leaves through the
                // finally that unlocks and is handled by the outer catch. Data container and
                // storing failures are turned into InternalServiceException below.
                try {
                    /*
                     * 0) check if activity reference matches locked instance
                     */
                    ActivityExecutionTools.checkEBPInstanceReference(activity, executionManager.getMergedUris(), instance);

                    /*
                     * 2) activity must be assigned to the agent (done by inner method)
                     * 3) required data must be present (done by inner method)
                     */
                    SessionToken subSession = executionManager.subSession(privSession);
                    ActivityExecutionTools.checkActivityForFinishing(subSession, instance, activity, logger, registry);

                    /*
                     * flush data container
                     */
                    subSession = executionManager.subSession(privSession);
                    // The data manager for this instance is resolved once. paa is reused for the
                    // flush, every system value store and the validation, so all of them work on
                    // the same savepoint.
                    ProcessAwareAccess paa = getProcessAwareAccess(subSession, activity.getInstanceID());
                    // savepoint is null here and is replaced by the value the flush returns. Every
                    // later store and validateWrittenValues receive that returned savepoint, which
                    // ties the system values to the same write set as the client's data.
                    savepoint = paa.flushDataContainer(subSession, instance, nodeID, instance.getNodeIteration(nodeID), dataContainer,
                                                       savepoint);

                    /*
                     * set data: connectors annotated with identifierIDs of System_Write-parameters are identified and the values
                     * are stored in the data elements on the other side of these connectors.
                     */
                    Template template = instance.getTemplate();
                    // node starts as the plain template node. After logging it is replaced by a
                    // parameter-resolving proxy, and the enquiry check further down uses that
                    // proxy.
                    Node node = template.getNode(nodeID);

                    /*
                     * get values for system parameter
                     */
                    int iteration = activity.getNodeIteration();
                    // Taken once, so NODE_TERMINATION_DATE and the history entry get the same
                    // instant; for autostart it is later reduced by the client delay. Example:
                    // terminationTime 10000 and clientDelay 300 give an autostart time of 9700,
                    // while the stored date and the log use 10000.
                    long terminationTime = System.currentTimeMillis();
                    // Only system parameters with access type SYSTEM_WRITE are considered. An
                    // empty set skips the loop, and no system values are written.
                    Set<? extends Parameter> parameters = node.getSystemParameters(ActivityConstants.AccessType.SYSTEM_WRITE);
                    for (Parameter param : parameters) {

                        /*
                         * find matching producer
                         */
                        SystemDataProducer producer = SystemDataProducer.getProducerForIdentifierID(param.getIdentifierID());
                        // A parameter whose identifier has no producer is logged and skipped; the
                        // remaining parameters are still processed.
                        if (producer == null) {
                            String msg =
                                         "No matching SystemDataProducer found for the identifier ID %s of parameter '%s' at node #%d in instance '%s'!";
                            msg = String.format(msg, param.getIdentifierID(), param.getName(), nodeID, instance.getID());
                            logger.severe(msg);
                            continue;
                        }

                        /*
                         * if parameter is on connector?, get value
                         */
                        int connectorID = node.getConnector(param.getName(), ActivityConstants.AccessType.SYSTEM_WRITE);
                        // Integer.MIN_VALUE is what getConnector returns for a parameter without a
                        // connector. Such a parameter has no target data element, so no value is
                        // computed or stored for it.
                        if (connectorID == Integer.MIN_VALUE)
                            continue; // not on connector

                        /*
                         * get target data element
                         */
                        DataElement dataElement = template.getDataElement(nodeID, connectorID);

                        /*
                         * determine value
                         */
                        long integerValue = Integer.MIN_VALUE;
                        // The switch fills one of three outputs. staffAssignmentRule is set for
                        // the rule producer, integerValue plus storeDate for the two date
                        // producers, and integerValue alone for agent and org position IDs. The
                        // store step below picks its method from this combination.
                        String staffAssignmentRule = null;
                        boolean storeDate = false;
                        // The agent and org position cases read the template supervisor, instance
                        // supervisor, initiator or the node's performing agent, as the producer
                        // names. A producer without a case raises an AssertionError, so each new
                        // SystemDataProducer constant needs a case here.
                        switch (producer) {
                            case TEMPLATE_SUPERVISOR_AGENT_ID:
                                integerValue = template.getSupervisorAgent().getAgentID();
                                break;
                            case TEMPLATE_SUPERVISOR_ORGPOSITION_ID:
                                integerValue = template.getSupervisorAgent().getOrgPositionID();
                                break;
                            case INSTANCE_SUPERVISOR_AGENT_ID:
                                integerValue = instance.getSupervisorAgent().getAgentID();
                                break;
                            case INSTANCE_SUPERVISOR_ORGPOSITION_ID:
                                integerValue = instance.getSupervisorAgent().getOrgPositionID();
                                break;
                            case INSTANCE_INITIATOR_AGENT_ID:
                                integerValue = instance.getInitiatorAgent().getAgentID();
                                break;
                            case INSTANCE_INITIATOR_ORGPOSITION_ID:
                                integerValue = instance.getInitiatorAgent().getOrgPositionID();
                                break;
                            case NODE_PERFORMING_AGENT_ID:
                                integerValue = instance.getPerformingAgent(nodeID).getAgentID();
                                break;
                            case NODE_PERFORMING_ORGPOSITION_ID:
                                integerValue = instance.getPerformingAgent(nodeID).getOrgPositionID();
                                break;
                            case NODE_STAFF_ASSIGNMENT_RULE:
                                subSession = executionManager.subSession(privSession);
                                // The rule may contain parameter references. Wrapping the node in
                                // a proxy bound to the data container the client passed in
                                // resolves them when getStaffAssignmentRule is called.
                                Node wrappedNode =
                                                 ParameterRefResolver.getProxy(node, Node.class, dataContainer, subSession,
                                                                               executionManager.getPluginRegistry(),
                                                                               executionManager.getFormatterFactory());
                                staffAssignmentRule = wrappedNode.getStaffAssignmentRule();
                                break;
                            case INSTANCE_CREATION_DATE:
                                // Creation and termination times are milliseconds since the epoch.
                                // storeDate makes the store step wrap the value in a Date instead
                                // of storing it as a number.
                                integerValue = instance.getCreationTime();
                                storeDate = true;
                                break;
                            case NODE_TERMINATION_DATE:
                                integerValue = terminationTime;
                                storeDate = true;
                                break;
                            default:
                                throw new AssertionError("unhandled system data producer: " + producer);
                        }

                        /*
                         * store value in data manager
                         */
                        try {
                            subSession = executionManager.subSession(privSession);
                            // The store method is chosen from the outputs the switch filled. An
                            // InvalidDataTypeException, meaning the connected data element has
                            // another data type, is only logged, so the loop continues with the
                            // next parameter and the finish goes on.
                            if (staffAssignmentRule != null)
                                paa.storeString(subSession, instance.getID(), nodeID, iteration, dataElement.getID(), savepoint,
                                                staffAssignmentRule);
                            else if (storeDate)
                                paa.storeDate(subSession, instance.getID(), nodeID, iteration, dataElement.getID(), savepoint,
                                              new Date(integerValue));
                            else
                                paa.storeInteger(subSession, instance.getID(), nodeID, iteration, dataElement.getID(), savepoint,
                                                 integerValue);
                        } catch (InvalidDataTypeException ex) {
                            String msg =
                                         "System parameter '%s' at node #%d in instance '%s' does not have the same data type as the data element #%d it is connected to (%s <-> %s)! Activity will be failed!";
                            msg =
                                  String.format(msg, param.getName(), nodeID, instance.getID(), dataElement.getID(),
                                                param.getDataType(), dataElement.getDataType());
                            logger.log(Level.SEVERE, msg, ex);
                        }
                    }

                    /*
                     * check for stored values (NonNullParameter)
                     */
                    subSession = executionManager.subSession(privSession);
                    // Throws ValidationFailedException, for example
                    // MandatoryParameterValueNotSetException when a mandatory output is missing.
                    // The exception then leaves the locked block before the node state is touched,
                    // the instance is unlocked without being stored, and the outer catch fails the
                    // activity instead.
                    paa.validateWrittenValues(subSession, instance, nodeID, activity.getNodeIteration(), savepoint);

                    /*
                     * determine delay caused by delayed termination signal
                     */
                    subSession = executionManager.subSession(privSession);
                    // The delay is read from the session and handed to the history as a separate
                    // value. It is subtracted from terminationTime only for the autostart time
                    // further down.
                    long clientDelay = ActivityExecutionTools.getTerminationSignalDelay(subSession);

                    /*
                     * log node finished
                     */
                    try {
                        // IoTools.quiet wraps the node data container so that closing it at the
                        // end of the block is logged instead of thrown. The container feeds the
                        // proxy, so a node name with parameter references resolves to the stored
                        // values.
                        try (IoTools.Quiet<InputDataContainer> ndc =
                                                                   IoTools.quiet(logger,
                                                                                 paa.getNodeDataContainer(subSession, instance,
                                                                                                          nodeID))) {
                            node = ParameterRefResolver.getProxy(node, Node.class, ndc.getWrapped(), subSession,
                                                                 executionManager.getPluginRegistry(),
                                                                 executionManager.getFormatterFactory());
                            // Key null holds the default name. Entries of the ProcessLocalisation
                            // plugin data with keys of the form Name.<locale> add localised names;
                            // for example, key Name.de with value Check is stored as de -> Check.
                            // Keys without that prefix are ignored.
                            Map<String, String> nodeName = new HashMap<>();
                            nodeName.put(null, node.getName());
                            PluginData npd = node.getPluginData("ProcessLocalisation");
                            if (npd != null) {
                                Map<String, String> data = npd.getPluginData();
                                for (Map.Entry<String, String> entry : data.entrySet()) {
                                    if (entry.getKey().startsWith("Name.")) {
                                        String locale = entry.getKey().substring("Name.".length());
                                        nodeName.put(locale, entry.getValue());
                                    }
                                }
                            }

                            // Logged with the unadjusted terminationTime plus the separate
                            // clientDelay. A DataSourceException here only produces a log message,
                            // and the finish goes on.
                            getExecutionHistory(subSession, instance.getID()).getWriteAccess().logNodeFinished(subSession, terminationTime,
                                                                                                               clientDelay, instance,
                                                                                                               activity.getNodeID(),
                                                                                                               nodeName,
                                                                                                               activity.getNodeIteration(),
                                                                                                               activity.getExecutionManagerURIs());
                        }
                    } catch (DataSourceException ex) {
                        String msg =
                                     "The node finish could not be logged to the execution history! [Timestamp(%s), Instance(%s), Node(%s), Iteration(%s), StateChange(%s), AgentID(%s), AgentOrgPositionID(%s)]";
                        // For the fallback message the performing agent of the node is read from
                        // the instance.
                        QualifiedAgent qa = instance.getPerformingAgent(activity.getNodeID());
                        msg =
                              String.format(msg, terminationTime, instance.getID(), activity.getNodeID(), activity.getNodeIteration(),
                                            ExecutionHistory.StateChange.NODE_FINISHED, qa.getAgentID(), qa.getOrgPositionID());
                        logger.log(Level.SEVERE, msg, ex);
                    }

                    /*
                     * complete the node unless there are enquiries and the activity supports view only
                     */
                    boolean completeNode = instance.getCurrentEnquiries(nodeID).size() == 0;
                    // With open enquiries the node still completes unless its executable business
                    // process is an Activity that supports view only; only that case gives
                    // NS_ENQUIRED. Example: two open enquiries on an activity without view-only
                    // support lead to NS_COMPLETED, and the enquiries are dropped below.
                    if (!completeNode) {
                        ExecutableBusinessProcess ebp = node.getExecutableBusinessProcess();
                        // A business process that is not an Activity always completes here,
                        // whatever enquiries are open.
                        completeNode = !(ebp instanceof Activity) || !((Activity)ebp).supportsViewOnly();
                    }
                    if (completeNode) {
                        /*
                         * set node to finished
                         */
                        subSession = executionManager.subSession(privSession);
                        newNodeState = ProcessConstants.NodeState.NS_COMPLETED;
                        instance.setNodeState(nodeID, newNodeState);

                        /*
                         * drop the enquiries unless this is the start or end node
                         */
                        if (nodeID != instance.getTemplate().getStartNode().getID()
                            && nodeID != instance.getTemplate().getEndNode().getID())
                        {
                            // Start and end nodes keep their enquiries, and this branch does not
                            // mark them for worklist removal. Every other completed node has its
                            // enquiries dropped and removeActivity set.
                            instance.dropEnquiries(nodeID);
                            removeActivity = true;
                        }

                        /*
                         * determine the values to set in the autostart (if present)
                         */
                        String sdpAgentID = SystemDataProducer.NODE_PERFORMING_AGENT_ID.getParameterProperties().getName();
                        // The names of the node-performing agent and org position system
                        // parameters are the keys by which checkAndSetAutostart finds this node's
                        // connectors to the data elements that successors read.
                        String sdpOrgPosID = SystemDataProducer.NODE_PERFORMING_ORGPOSITION_ID.getParameterProperties().getName();
                        // These URIs come from the activity reference. When they are null,
                        // checkAndSetAutostart records only the autostart time and assigns no
                        // runtime manager or agent.
                        URI[] runtimeManagerURIs = activity.getRuntimeManagerURIs();

                        /*
                         * determine correct termination time (considering the communication delay)
                         */
                        if (clientDelay > 0)
                            terminationTime -= clientDelay;

                        /*
                         * set autostart time and information
                         */
                        subSession = executionManager.subSession(privSession);
                        // Runs only for completed nodes; an enquired node prepares no autostart
                        // for its successors.
                        checkAndSetAutostart(subSession, instance, activity, sdpAgentID, sdpOrgPosID, runtimeManagerURIs,
                                             terminationTime);
                    } else {
                        // An enquired node keeps its enquiries and its worklist entry, which is
                        // updated to the new state below.
                        newNodeState = ProcessConstants.NodeState.NS_ENQUIRED;
                        instance.setNodeState(nodeID, newNodeState);
                    }

                    /*
                     * increase node iteration
                     */
                    instance.increaseNodeIteration(nodeID);

                    /*
                     * if present, remove user attributes for autostart
                     */
                    removeAutostartUserAttributes(instance, activity);

                    /*
                     * set instance name if the node is in the main control flow (i.e., not in a parallel branch)
                     */
                    if (!ProcessModelTools.isInParallelBranch(template, nodeID)) {
                        // The instance name is recomputed only here, for nodes outside parallel
                        // branches. Two more conditions apply: the template needs a non-blank name
                        // template with parameter references, and one reference must name a data
                        // element this node writes. Example: a name template that references
                        // customer changes the name when the node writes customer, but not when it
                        // writes only amount.
                        subSession = executionManager.subSession(privSession);
                        String instNameTempl = template.getInstanceNameTemplate();
                        if (StringTools.trimToNull(instNameTempl) != null) {
                            ParameterRef[] paramRefs = SystemDataTools.findParameterReferences(instNameTempl);
                            // more than 0 references?
                            if (paramRefs.length > 0) {
                                // deName maps the IDs of data elements this node writes to their
                                // names. names collects the parameter names the template
                                // references, and repeated references collapse in the set.
                                Map<Integer, String> deName = ProcessModelTools.getWrittenDataElements(template, nodeID);
                                Set<String> names = new HashSet<>(paramRefs.length);
                                for (ParameterRef ref : paramRefs)
                                    names.add(ref.getName());

                                // only if the node wrote a data element referenced by the instance name template
                                if (deName.values().stream().anyMatch(de -> names.contains(de))) {
                                    // Only the data elements whose names occur in the name
                                    // template are loaded through process-unaware access. The
                                    // instance's ProcessLocalisation plugin data is passed along
                                    // so that per-locale names can be built next to the default
                                    // name.
                                    ProcessUnawareAccess pua = getProcessUnawareAccess(subSession, instance.getID());
                                    Set<Integer> allDataElements = ProcessModelTools.getDataElementIDsByName(template, names);
                                    PluginData instLoc = instance.getPluginData("ProcessLocalisation");
                                    try (IoTools.Quiet<InputDataContainer> puaContainer =
                                                                                        IoTools.quiet(logger,
                                                                                                      pua.getInputDataContainer(subSession,
                                                                                                                                instance,
                                                                                                                                allDataElements)))
                                    {
                                        Pair<String, Map<String, String>> instName =
                                                                                   executionManager.getLocalisedInstanceName(subSession,
                                                                                                                             template,
                                                                                                                             puaContainer.getWrapped(),
                                                                                                                             instLoc);
                                        // The first element of the pair is the default name and
                                        // the second the map of localised names.
                                        instance.setInstanceName(instName.getFirst(), instName.getSecond());
                                    }
                                }
                            }
                        }
                    }

                    /*
                     * set instance status
                     */
                    Pair<InstanceExecutionStatus, InstanceExecutionStatus> pair = null;
                    try {
                        subSession = executionManager.subSession(privSession);
                        // A LockException here is logged and pair stays null. The method
                        // continues, and a null pair counts as not aborted for the worklist
                        // decision.
                        pair = adaptInstExecStatus(subSession, instance);
                    } catch (LockException le) {
                        String msg =
                                     "activityFinished: LockException while setting execution status of instance ('%1$s'). An execution lock is missing although we have retrieved an executable instance. Please set the execution state manually! Continuing.";
                        msg = String.format(msg, instance.getID());
                        logger.log(Level.SEVERE, msg, le);
                    }
                    // The activity leaves the worklist when it completed on a node other than
                    // start or end, or when the instance is now IE_SOFTLY_ABORTED or IE_ABORTED. A
                    // completed start or end node on a running instance gets no worklist update at
                    // all.
                    removeActivity =
                                   removeActivity
                                                  || (pair != null && (InstanceExecutionStatus.IE_SOFTLY_ABORTED == pair.getSecond() || InstanceExecutionStatus.IE_ABORTED == pair
                                                       .getSecond()));

                    /*
                     * inform worklist
                     */
                    if (removeActivity)
                        worklistAccess.removeActivity(subSession, activity);
                    else if (ProcessConstants.NodeState.NS_ENQUIRED == newNodeState)
                        worklistAccess.updateActivityState(subSession, activity, newNodeState);

                    /*
                     * call after* routine
                     */
                    subSession = executionManager.subSession(privSession);
                    // Sequence: the after-hook runs on the locked, not yet stored instance,
                    // waiters on the termination latch are released next, and only then is the
                    // instance stored. A LockException while storing becomes an
                    // InternalServiceException below.
                    instanceExecution.afterFinished(subSession, instance, activity);
                    signalActivityTermination(activity);
                    subSession = executionManager.subSession(privSession);
                    getInstanceManager().setExecutableInstance(subSession, instance);

                    successful = true;
                } catch (InvalidDataContainerException e) {
                    String msg =
                                 "activityFinished: InvalidDataContainerException while flushing the data container for node '%s', iteration '%s' of instance '%s'.";
                    msg = String.format(msg, nodeID, instance.getNodeIteration(nodeID), instance.getID());
                    logger.log(Level.SEVERE, msg, e);
                    throw new InternalServiceException(msg);
                } catch (LockException le) {
                    String msg =
                                 "activityFinished: Cannot store the executable instance '%1$s'. It is locked by another user. Aborting finishing of activity '%2$s'.";
                    msg = String.format(msg, instance.getID(), activity);
                    logger.log(Level.SEVERE, msg, le);
                    throw new InternalServiceException(msg);
                } finally {
                    // Unlocking runs on every exit from the locked block. If it fails, the
                    // InternalServiceException thrown here replaces any exception already
                    // propagating from the block.
                    try {
                        getInstanceManager().unlockExecutableInstance(privSession, instance.getID());
                    } catch (LockException le) {
                        String msg =
                                     "activityFinished: Cannot unlock the instance '%1$s' for execution. Another method may have unlocked it.";
                        msg = String.format(msg, instance.getID());
                        logger.log(Level.SEVERE, msg, le);
                        throw new InternalServiceException(msg);
                    }
                }
                Instance inst = instance;

                /*
                 * Validation errors cause a switch to the activityFailed method (see the catch block below).
                 */
                SessionToken subSession = executionManager.subSession(privSession);
                // The instance is already stored and unlocked when this event is sent.
                if (successful)
                    ActivityExecutionTools.fireActivityStateChanged(getUpdateManager(subSession), activity, inst, newNodeState,
                                                                    logger);
            } catch (ValidationFailedException vfe) {
                // Reached after the inner finally has unlocked the instance, so activityFailed can
                // lock it again. The client data flushed earlier stays written, and activityFailed
                // flushes the same dataContainer once more with a null savepoint.
                String msg;
                if (vfe instanceof MandatoryParameterValueNotSetException) {
                    msg =
                          "Validation of the values written by the activity on node #%s in instance %s failed. At least one mandatory parameter has not been written by the activity.";
                    msg = String.format(msg, activity.getNodeID(), activity.getInstanceID());
                } else {
                    msg = "Validation of the values written by the activity on node #%s in instance %s failed.";
                    msg = String.format(msg, activity.getNodeID(), activity.getInstanceID());
                }
                logger.log(Level.SEVERE, msg, vfe);

                SessionToken subSession = executionManager.subSession(privSession);
                // The validation message becomes the error message. Error code 5 and the
                // DataValidationFailed state identify the cause to error handling, and the call
                // runs in a sub-session of the privileged session.
                activityFailed(subSession, activity, dataContainer, vfe.getMessage(),
                               "ADEPT2:ExecutionManager:ActivityTermination:DataValidationFailed", 5);
            }
        } finally {
            super.sessionFinished(parentSession);
        }
    }

    @Override
    public void activitySuspended(SessionToken parentSession, EBPInstanceReference activity, DataContainer dataContainer)
            throws InvalidActivityStateException {
        // Delegates with a null savepoint, which then reaches flushDataContainer and
        // afterSuspended unchanged.
        activitySuspended(parentSession, activity, dataContainer, null);
    }

    /**
     * Suspends an activity under the execution lock. It flushes the client data with the given
     * savepoint, sets NS_SUSPENDED, removes the node's autostart time attribute, logs, adapts the
     * instance execution status and updates the worklist. Then it calls afterSuspended, releases
     * termination waiters and stores the instance. The NS_SUSPENDED event is sent only after
     * unlocking, and only when the whole sequence succeeded.
     */
    @Override
    public void activitySuspended(SessionToken parentSession, EBPInstanceReference activity, DataContainer dataContainer,
            String savepoint) throws InvalidActivityStateException {
        super.sessionActive(parentSession);
        try {
            boolean successful = false;
            // The top-level agent is used only in the fallback message when the history write
            // fails.
            QualifiedAgent agent = executionManager.getTopLevelAgent(parentSession);
            SessionToken privSession = executionManager.privilegedSubSession(parentSession);
            int nodeID = activity.getNodeID();
            ExecutableInstance instance;
            try {
                instance = getInstanceManager().getAndLockInstanceForExecution(privSession, activity.getInstanceID());
            } catch (LockException e) {
                throw ActivityExecutionTools.wrapLockException(e, "suspend activity", nodeID, activity.getInstanceID());
            }
            try {
                /*
                 * 0) check if activity reference matches locked instance
                 */
                ActivityExecutionTools.checkEBPInstanceReference(activity, executionManager.getMergedUris(), instance);

                /*
                 * check whether the activity may be suspended
                 */
                ActivityExecutionTools.checkActivityForSuspension(instance, activity, logger, false);

                /*
                 * flush data container
                 */
                SessionToken subSession = executionManager.subSession(privSession);
                ProcessAwareAccess process = getProcessAwareAccess(subSession, activity.getInstanceID());
                // Unlike activityFinished, the savepoint returned by the flush is not kept. The
                // caller's savepoint is forwarded unchanged to afterSuspended.
                process.flushDataContainer(subSession, instance, nodeID, instance.getNodeIteration(nodeID), dataContainer,
                                           savepoint);

                /*
                 * set node to suspended
                 */
                instance.setNodeState(nodeID, ProcessConstants.NodeState.NS_SUSPENDED);

                /*
                 * if present, remove user attributes for autostart
                 */
                removeAutostartUserAttributes(instance, activity);

                /*
                 * log node suspended
                 */
                subSession = executionManager.subSession(privSession);
                // The current time is taken for the history entry; the client delay is passed next
                // to it and not subtracted.
                long timestamp = System.currentTimeMillis();

                /*
                 * determine delay caused by delayed termination signal
                 */
                long clientDelay = ActivityExecutionTools.getTerminationSignalDelay(subSession);
                try {
                    getExecutionHistory(subSession, instance.getID()).getWriteAccess().logNodeSuspended(subSession, timestamp,
                                                                                                        clientDelay, instance,
                                                                                                        activity.getNodeID(),
                                                                                                        activity.getNodeIteration());
                } catch (DataSourceException ex) {
                    String msg =
                                 "The node suspend could not be logged to the execution history! [Timestamp(%s), Instance(%s), Node(%s), Iteration(%s), StateChange(%s), AgentID(%s), AgentOrgPositionID(%s)]";
                    msg =
                          String.format(msg, timestamp, instance.getID(), activity.getNodeID(), activity.getNodeIteration(),
                                        ExecutionHistory.StateChange.NODE_SUSPENDED, agent.getAgentID(), agent.getOrgPositionID());
                    logger.log(Level.SEVERE, msg, ex);
                }

                /*
                 * set instance execution state
                 */
                Pair<InstanceExecutionStatus, InstanceExecutionStatus> pair = null;
                try {
                    subSession = executionManager.subSession(privSession);
                    pair = adaptInstExecStatus(subSession, instance);
                } catch (LockException le) {
                    String msg =
                                 "activitySuspended: LockException while setting execution status of instance ('%1$s'). An execution lock is missing although we have retrieved an executable instance. Please set the execution state manually! Continuing.";
                    msg = String.format(msg, instance.getID());
                    logger.log(Level.SEVERE, msg, le);
                }

                /*
                 * inform worklist
                 */
                subSession = executionManager.subSession(privSession);
                // There are three outcomes. A running instance keeps the activity with state
                // NS_SUSPENDED, and an instance now softly aborted or aborted drops it. In every
                // other case, including a null pair after a LockException or an instance that just
                // became suspended, the activity is suppressed.
                if (pair != null && InstanceExecutionStatus.IE_RUNNING == pair.getSecond())
                    worklistAccess.updateActivityState(subSession, activity, ProcessConstants.NodeState.NS_SUSPENDED);
                else if (pair != null && (InstanceExecutionStatus.IE_SOFTLY_ABORTED == pair.getSecond() || InstanceExecutionStatus.IE_ABORTED == pair
                                                                                                                                     .getSecond()))
                    worklistAccess.removeActivity(subSession, activity);
                else
                    worklistAccess.suppressActivity(subSession, activity);

                /*
                 * call after* routine
                 */
                subSession = executionManager.subSession(privSession);
                // afterSuspended receives the client's data container and the caller's savepoint,
                // while the reset-to path passes null for the container.
                instanceExecution.afterSuspended(subSession, instance, activity, dataContainer, savepoint);
                signalActivityTermination(activity);
                subSession = executionManager.subSession(privSession);
                getInstanceManager().setExecutableInstance(subSession, instance);

                successful = true;
            } catch (InvalidDataContainerException e) {
                String msg =
                             "activitySuspended: InvalidDataContainerException while flushing the data container for node '%s', iteration '%s' of instance '%s'.";
                msg = String.format(msg, nodeID, instance.getNodeIteration(nodeID), instance.getID());
                logger.log(Level.SEVERE, msg, e);
                throw new InternalServiceException(msg);
            } catch (LockException le) {
                String msg =
                             "activitySuspended: Cannot store the executable instance '%1$s'. It is locked by another user. Aborting finishing of activity '%2$s'.";
                msg = String.format(msg, instance.getID(), activity);
                logger.log(Level.SEVERE, msg, le);
                throw new InternalServiceException(msg);
            } finally {
                try {
                    // The instance is unlocked by the ID of the locked instance on every exit; a
                    // failed unlock replaces any exception already propagating.
                    getInstanceManager().unlockExecutableInstance(privSession, instance.getID());
                } catch (LockException le) {
                    String msg =
                                 "activitySuspended: Cannot unlock the instance '%1$s' for execution. Another method may have unlocked it.";
                    msg = String.format(msg, instance.getID());
                    logger.log(Level.SEVERE, msg, le);
                    throw new InternalServiceException(msg);
                }
            }
            Instance inst = instance;
            if (successful) {
                SessionToken subSession = executionManager.subSession(privSession);
                ActivityExecutionTools.fireActivityStateChanged(getUpdateManager(subSession), activity, inst,
                                                                ProcessConstants.NodeState.NS_SUSPENDED, logger);
            }
        } finally {
            super.sessionFinished(parentSession);
        }
    }

    /**
     * Soft-resets an activity. After checking that the resetting agent may reset it, the method
     * drops the values the node wrote in this iteration and clears the autostart preparation of
     * successors. It sets NS_NOT_ACTIVATED, logs, clears the node's own agent and runtime manager
     * and adapts the execution status. instanceExecution chooses the resulting state. The event is
     * fired and the instance stored while the lock is still held.
     */
    @Override
    public void activityReset(SessionToken parentSession, EBPInstanceReference activity) throws InvalidActivityStateException {
        super.sessionActive(parentSession);
        try {
            // The resetting agent is checked by checkActivityForSoftReset and appears next to the
            // performing agent in the fallback log message.
            QualifiedAgent resettingAgent = executionManager.getTopLevelAgent(parentSession);
            SessionToken privSession = executionManager.privilegedSubSession(parentSession);
            UUID instanceID = activity.getInstanceID();
            ExecutableInstance instance;
            try {
                instance = getInstanceManager().getAndLockInstanceForExecution(privSession, instanceID);
            } catch (LockException e) {
                throw ActivityExecutionTools.wrapLockException(e, "reset activity", activity.getNodeID(), activity.getInstanceID());
            }
            try {
                int nodeID = activity.getNodeID();

                /*
                 * 0) check if activity reference matches locked instance
                 */
                ActivityExecutionTools.checkEBPInstanceReference(activity, executionManager.getMergedUris(), instance);

                /*
                 * Reset constraints:
                 *
                 * 1) Activity is assigned to agent and can be reset
                 */
                ActivityExecutionTools.checkActivityForSoftReset(instance, activity, resettingAgent, logger);

                /*
                 * get data manager session
                 */
                SessionToken subSession = executionManager.subSession(privSession);
                // A DataManager is resolved for this instance; the same sub-session is used to
                // drop the values.
                DataManager dataManager = executionManager.getResolvedDataManager(subSession, instanceID);

                /*
                 * drop the values written by the node
                 */
                int nodeIteration = activity.getNodeIteration();
                // Drops the values written in the iteration carried by the activity reference; the
                // same nodeIteration is logged below.
                dataManager.getProcessAwareAccess().dropWrittenValues(subSession, instance, nodeID, nodeIteration);

                /*
                 * remove information about agent and runtime manager for autostart
                 */
                Template template = instance.getTemplate();
                Node tempNode = template.getNode(nodeID);

                // Autostart data was attached to successors that read, with SYSTEM_READ, the data
                // element connected to this node's performing-agent system parameter. Without such
                // a connector, signalled by Integer.MIN_VALUE, no successor is touched.
                int connectorID = tempNode.getConnector(SystemDataProducer.NODE_PERFORMING_AGENT_ID.getParameterProperties().getName(),
                                                        AccessType.SYSTEM_WRITE);
                if (connectorID != Integer.MIN_VALUE) {
                    // get target and connected nodes
                    DataElement dataElement = template.getDataElement(nodeID, connectorID);
                    int[] successors = template.getNodesForDataElement(dataElement.getID(), ActivityConstants.AccessType.SYSTEM_READ);

                    for (int succNodeID : successors) {
                        Node node = template.getNode(succNodeID);
                        // Only autostart-enabled readers received a runtime manager and agent from
                        // checkAndSetAutostart, so only they are cleared here.
                        if (node.isAutoStartEnabled()) {
                            instance.setAssignedRuntimeManager(succNodeID, null);
                            instance.setPerformingAgent(succNodeID, null);
                        }
                    }
                }

                /*
                 * set activity to not_activated
                 */
                instance.setNodeState(nodeID, ProcessConstants.NodeState.NS_NOT_ACTIVATED);

                /*
                 * if present, remove user attributes for autostart
                 */
                removeAutostartUserAttributes(instance, activity);

                /*
                 * log node reset
                 */
                subSession = executionManager.subSession(privSession);
                long timestamp = System.currentTimeMillis();

                /*
                 * determine delay caused by delayed termination signal
                 */
                long clientDelay = ActivityExecutionTools.getTerminationSignalDelay(subSession);
                try {
                    // Logging runs before the performing agent is cleared below, so the fallback
                    // message can still report who performed the node next to the resetting agent.
                    getExecutionHistory(subSession, instance.getID()).getWriteAccess().logNodeResetSoft(subSession, timestamp,
                                                                                                         clientDelay, instance,
                                                                                                         nodeID, nodeIteration);
                } catch (DataSourceException ex) {
                    String msg =
                                 "The node reset could not be logged to the execution history! [Timestamp(%s), Instance(%s), Node(%s), Iteration(%s), StateChange(%s), PerformingAgentID(%s), PerformingAgentOrgPositionID(%s), ResettingAgentID(%s), ResettingAgentOrgPositionID(%s)]";
                    QualifiedAgent qa = instance.getPerformingAgent(nodeID);
                    msg =
                          String.format(msg, timestamp, instance.getID(), nodeID, nodeIteration,
                                        ExecutionHistory.StateChange.NODE_RESET_SOFT, qa.getAgentID(), qa.getOrgPositionID(),
                                        resettingAgent.getAgentID(), resettingAgent.getOrgPositionID());
                    logger.log(Level.SEVERE, msg, ex);
                }

                /*
                 * remove performing agent and runtime manager
                 */
                instance.setPerformingAgent(nodeID, null);
                instance.setAssignedRuntimeManager(nodeID, null);

                /*
                 * set instance execution state
                 */
                Pair<InstanceExecutionStatus, InstanceExecutionStatus> pair = null;
                try {
                    subSession = executionManager.subSession(privSession);
                    pair = adaptInstExecStatus(subSession, instance);
                } catch (LockException le) {
                    String msg =
                                 "activityReset: LockException while setting execution status of instance ('%1$s'). An execution lock is missing although we have retrieved an executable instance. Please set the execution state manually! Continuing.";
                    msg = String.format(msg, instanceID);
                    logger.log(Level.SEVERE, msg, le);
                }

                /*
                 * update worklist
                 */
                subSession = executionManager.subSession(privSession);
                // instanceExecution decides the node state after the reset, and the event below
                // reports that state. null is passed for the two remaining arguments.
                ProcessConstants.NodeState newState =
                                                      instanceExecution.adaptStateAfterResetted(subSession, instance, activity,
                                                                                                null, null);
                if (pair != null && (InstanceExecutionStatus.IE_SOFTLY_ABORTED == pair.getFirst() || InstanceExecutionStatus.IE_ABORTED == pair
                                                                                                                                 .getSecond()))
                    worklistAccess.removeActivity(subSession, activity);

                // Waiters are released, the event is fired and the instance stored while the lock
                // is still held. The finally then unlocks by the instance ID captured before
                // locking.
                signalActivityTermination(activity);
                subSession = executionManager.subSession(privSession);
                ActivityExecutionTools.fireActivityStateChanged(getUpdateManager(subSession), activity, instance, newState, logger);
                subSession = executionManager.subSession(privSession);
                getInstanceManager().setExecutableInstance(subSession, instance);
            } catch (LockException le) {
                String msg =
                             "activityReset: Cannot store the executable instance '%1$s'. It is locked by another user. Aborting reset of activity '%2$s'.";
                msg = String.format(msg, instance.getID(), activity);
                logger.log(Level.SEVERE, msg, le);
                throw new InternalServiceException(msg);
            } finally {
                try {
                    getInstanceManager().unlockExecutableInstance(privSession, instanceID);
                } catch (LockException le) {
                    String msg =
                                 "activityReset: Cannot unlock the instance '%1$s' for execution. Another method may have unlocked it.";
                    msg = String.format(msg, instance.getID());
                    logger.log(Level.SEVERE, msg, le);
                    throw new InternalServiceException(msg);
                }
            }
        } finally {
            super.sessionFinished(parentSession);
        }
    }

    /**
     * Resets an activity back to a savepoint under the execution lock. If the savepoint is unknown
     * for this node iteration, or the data manager reports that going back is impossible, the work
     * is handed to activityReset. Otherwise the values written after the savepoint are dropped and
     * the node is set to NS_SUSPENDED and handled like a suspension. That means a logNodeResetTo
     * entry, a worklist update, afterSuspended without data container, waiter release and storing.
     * The NS_SUSPENDED event follows after unlocking.
     */
    @Override
    public void activityResetTo(SessionToken parentSession, EBPInstanceReference activity, String savepoint)
            throws InvalidActivityStateException {

        super.sessionActive(parentSession);
        try {
            boolean successful = false;
            boolean resetDelegated = false;

            /*
             * get rights tokens
             */
            QualifiedAgent agent = executionManager.getTopLevelAgent(parentSession);
            SessionToken privSession = executionManager.privilegedSubSession(parentSession);
            UUID instId = activity.getInstanceID();
            int nodeId = activity.getNodeID();

            /*
             * get locked instance
             */
            ExecutableInstance instance;
            try {
                instance = getInstanceManager().getAndLockInstanceForExecution(privSession, instId);
            } catch (LockException e) {
                throw ActivityExecutionTools.wrapLockException(e, "reset activity to", nodeId, instId);
            }
            try {
                try {
                    /*
                     * 0) check if activity reference matches locked instance
                     */
                    ActivityExecutionTools.checkEBPInstanceReference(activity, executionManager.getMergedUris(), instance);

                    /*
                     * Reset constraints:
                     *
                     * 1) Activity is assigned to agent and can be reset
                     */
                    ActivityExecutionTools.checkActivityForSoftReset(instance, activity, agent, logger);

                    /*
                     * get data manager session
                     */
                    SessionToken subSession = executionManager.subSession(privSession);
                    DataManager dm = executionManager.getResolvedDataManager(subSession, instId);

                    int nodeIteration = activity.getNodeIteration();

                    // The savepoints are looked up through the session state manager by the
                    // instance log ID from the activity reference, together with node ID and
                    // iteration.
                    UUID logId = activity.getInstanceLogId();

                    List<String> savepoints =
                                            dm.getSessionStateManager().getSavepoints(subSession, logId, nodeId, nodeIteration);

                    /*
                     * if the given savepoint is not available, the activity must be resetted completely
                     */
                    boolean resetCompletely = false;
                    // A named savepoint missing from the list forces a complete reset, while a
                    // null savepoint skips the list check and goes to dropWrittenValuesBackTo.
                    // Example: savepoints [s1, s2] and savepoint s3 give resetCompletely true.
                    if (savepoint != null && !savepoints.contains(savepoint)) {
                        resetCompletely = true;

                    } else {
                        // The boolean result of dropWrittenValuesBackTo is true when going back to
                        // the savepoint is not possible and a complete reset is needed instead.
                        ProcessAwareAccess paa = dm.getProcessAwareAccess();
                        /*
                         * Try to go back to the savepoint; if this is not possible, the activity is reset completely.
                         */
                        resetCompletely =
                                          paa.dropWrittenValuesBackTo(subSession, instance, nodeId, nodeIteration,
                                                                                                savepoint);
                    }

                    // For a complete reset the work is handed to activityReset. That call does its
                    // own locking, logging, worklist update, state event and storing. The suspend
                    // branch below is skipped, and the code after the finally fires no
                    // NS_SUSPENDED.
                    if (resetCompletely) {
                        // privSession is passed as the parent session, so activityReset runs with
                        // the privileged rights of this call.
                        activityReset(privSession, activity);
                        resetDelegated = true;
                    } else {
                        /*
                         * set activity to suspended
                         */
                        instance.setNodeState(nodeId, ProcessConstants.NodeState.NS_SUSPENDED);

                        /*
                         * if present, remove user attributes for autostart
                         */
                        removeAutostartUserAttributes(instance, activity);

                        /*
                         * log node reset
                         */
                        subSession = executionManager.subSession(privSession);
                        long timestamp = System.currentTimeMillis();

                        /*
                         * determine delay caused by delayed termination signal
                         */
                        long clientDelay = ActivityExecutionTools.getTerminationSignalDelay(subSession);
                        try {
                            // The history entry records the savepoint. The fallback message lists
                            // the performing agent from the instance and the resetting agent.
                            getExecutionHistory(subSession, instance.getID()).getWriteAccess().logNodeResetTo(subSession, timestamp,
                                                                                                              clientDelay, instance,
                                                                                                              nodeId, nodeIteration,
                                                                                                              savepoint);
                        } catch (DataSourceException ex) {
                            String msg =
                                         "The node reset to could not be logged to the execution history! [Timestamp(%s), Instance(%s), Node(%s), Iteration(%s), StateChange(%s), Savepoint(%s), PerformingAgentID(%s), PerformingAgentOrgPositionID(%s), ResettingAgentID(%s), ResettingAgentOrgPositionID(%s)]";
                            QualifiedAgent qa = instance.getPerformingAgent(nodeId);
                            msg =
                                  String.format(msg, timestamp, instance.getID(), nodeId, nodeIteration,
                                                ExecutionHistory.StateChange.NODE_RESET_SOFT, savepoint, qa.getAgentID(),
                                                qa.getOrgPositionID(), agent.getAgentID(), agent.getOrgPositionID());
                            logger.log(Level.SEVERE, msg, ex);
                        }

                        /*
                         * set instance execution state
                         */
                        Pair<InstanceExecutionStatus, InstanceExecutionStatus> pair = null;
                        try {
                            subSession = executionManager.subSession(privSession);
                            pair = adaptInstExecStatus(subSession, instance);
                        } catch (LockException le) {
                            String msg =
                                         "activityResetTo: LockException while setting execution status of instance ('%1$s'). An execution lock is missing although we have retrieved an executable instance. Please set the execution state manually! Continuing.";
                            msg = String.format(msg, instId);
                            logger.log(Level.SEVERE, msg, le);
                        }

                        /*
                         * inform worklist
                         */
                        subSession = executionManager.subSession(privSession);
                        // Same three-way worklist decision as in activitySuspended: running keeps
                        // the activity as suspended, softly aborted or aborted removes it, and
                        // anything else suppresses it.
                        if (pair != null && InstanceExecutionStatus.IE_RUNNING == pair.getSecond())
                            worklistAccess.updateActivityState(subSession, activity, ProcessConstants.NodeState.NS_SUSPENDED);
                        else if (pair != null
                                 && (InstanceExecutionStatus.IE_SOFTLY_ABORTED == pair.getSecond()
                                 || InstanceExecutionStatus.IE_ABORTED == pair.getSecond()))
                            worklistAccess.removeActivity(subSession, activity);
                        else
                            worklistAccess.suppressActivity(subSession, activity);

                        /*
                         * call after* routine
                         */
                        subSession = executionManager.subSession(privSession);
                        // afterSuspended gets null as data container, since this path flushed no
                        // client data, together with the savepoint the node was reset to.
                        instanceExecution.afterSuspended(subSession, instance, activity, null, savepoint);
                        signalActivityTermination(activity);
                        subSession = executionManager.subSession(privSession);
                        getInstanceManager().setExecutableInstance(subSession, instance);
                    }
                } catch (LockException le) {
                    String msg =
                                 "activityResetTo: Cannot store the executable instance '%1$s'. It is locked by another user. Aborting reset of activity '%2$s'.";
                    msg = String.format(msg, instance.getID(), activity);
                    logger.log(Level.SEVERE, msg, le);
                    throw new InternalServiceException(msg);
                }
            } finally {
                try {
                    // Unlocks by the ID taken from the activity reference, also after a delegated
                    // complete reset.
                    getInstanceManager().unlockExecutableInstance(privSession, instId);
                } catch (LockException le) {
                    String msg =
                                 "activityResetTo: Cannot unlock the instance '%1$s' for execution. Another method may have unlocked it.";
                    msg = String.format(msg, instance.getID());
                    logger.log(Level.SEVERE, msg, le);
                    throw new InternalServiceException(msg);
                }
            }
            successful = !resetDelegated;

            /*
             * fire state change
             */
            Instance inst = instance;
            if (successful) {
                SessionToken subSession = executionManager.subSession(privSession);
                ActivityExecutionTools.fireActivityStateChanged(getUpdateManager(subSession), activity, inst,
                                                                ProcessConstants.NodeState.NS_SUSPENDED, logger);
            }
        } finally {
            super.sessionFinished(parentSession);
        }
    }

    /**
     * Fails an activity. It flushes the client data without a savepoint and logs the failure with
     * the error message shortened to the history column size. It then sets NS_FAILED, drops
     * enquiries, adapts the execution status, suppresses or removes the worklist entry, calls
     * afterFailed, releases waiters and stores the instance. After unlocking and firing NS_FAILED,
     * it picks an error handling template from the node, the template or the configured default,
     * and starts it asynchronously unless that would loop.
     */
    @Override
    @SneakyThrows
    public void activityFailed(SessionToken parentSession, EBPInstanceReference activity, DataContainer dataContainer,
            String errorMessage, String state, long errorCode) throws InvalidActivityStateException {
        super.sessionActive(parentSession);
        try {
            boolean successful = false;
            // The agent of this call is handed on as executing agent to the error handling process
            // and appears in the fallback log when no error handling process exists.
            QualifiedAgent agent = executionManager.getTopLevelAgent(parentSession);
            SessionToken privSession = executionManager.privilegedSubSession(parentSession);
            int nodeID = activity.getNodeID();
            UUID instId = activity.getInstanceID();
            int nodeIter = activity.getNodeIteration();

            /*
             * get locked instance
             */
            ExecutableInstance instance;
            try {
                instance = getInstanceManager().getAndLockInstanceForExecution(privSession, instId);
            } catch (LockException e) {
                throw ActivityExecutionTools.wrapLockException(e, "fail activity", nodeID, instId);
            }
            try {
                /*
                 * 0) check if activity reference matches locked instance
                 */
                ActivityExecutionTools.checkEBPInstanceReference(activity, executionManager.getMergedUris(), instance);

                /*
                 * check whether the activity may be failed
                 */
                ActivityExecutionTools.checkActivityForFailing(instance, activity, logger);

                /*
                 * flush data container
                 */
                SessionToken subSession = executionManager.subSession(privSession);
                try {
                    ProcessAwareAccess process = getProcessAwareAccess(subSession, instId);
                    // A null savepoint is passed, and unlike in activityFinished the returned
                    // savepoint is not used.
                    process.flushDataContainer(subSession, instance, nodeID, nodeIter, dataContainer, null);
                } catch (InternalServiceException ise) {
                    // A failed flush is tolerated only for error codes 1100005, -401000 and
                    // 1100004 combined with a state starting with the start or end node handling
                    // prefix; it is then logged and failing continues. In every other case the
                    // InternalServiceException propagates, the finally unlocks, and the node is
                    // not failed.
                    if ((1100005L == errorCode
                         || -401000L == errorCode
                         || 1100004L == errorCode)
                        && (state != null && (state.startsWith("ADEPT2:ExecutionManager:StartNodeHandling:") || state
                                                                                                                    .startsWith("ADEPT2:ExecutionManager:EndNodeHandling:"))))
                    {

                        String msg =
                                     "The node failure could not be written to the data container! The intermediate results may not have been stored. This may become a problem for further error handling. Instance(%s), Node(%s), Iteration(%s), StateChange(%s), AgentID(%s), AgentOrgPositionID(%s), ErrorCode(%d), ErrorState(%s), ErrorMessage(%s).";
                        QualifiedAgent qa = instance.getPerformingAgent(activity.getNodeID());
                        msg =
                              String.format(msg, instId, nodeID, nodeIter, ExecutionHistory.StateChange.NODE_FAILED,
                                            qa.getAgentID(), qa.getOrgPositionID(), errorCode, state, errorMessage);
                        logger.log(Level.SEVERE, msg, ise);
                    } else
                        throw ise;
                }

                /*
                 * log node failure
                 */
                subSession = executionManager.subSession(privSession);
                long timestamp = System.currentTimeMillis();

                /*
                 * determine delay caused by delayed termination signal
                 */
                long clientDelay = ActivityExecutionTools.getTerminationSignalDelay(subSession);
                // maxLength is the size hint of the error.message column in the execution history
                // schema. A longer message loses its middle, so its start and end survive.
                // Example: maxLength 10 and a 15-character message give delCount (15-10+1)/2 = 3,
                // so indices 4 to 9 around the middle 7 are deleted, leaving 9 characters. A
                // 16-character message loses 6 characters from index 5 and ends at exactly 10.
                try {
                    // determine maximum number of characters of the error message in the execution history
                    int maxLength =
                                  ExecutionHistory.SCHEMA.getColumn("error").getSubSchema().getColumn("message").getSizeHint();
                    // logging error message, cut off if too long
                    if (errorMessage != null && errorMessage.length() > maxLength) {
                        // errorMessage itself is replaced, so afterFailed, the fallback logs and
                        // the error handling process all receive the shortened text too.
                        StringBuilder errMess = new StringBuilder(errorMessage);
                        int currLength = errMess.length();
                        // size to delete
                        int delCount = (currLength - maxLength + 1) / 2;
                        // delete the middle of the error message
                        errMess.delete(currLength / 2 - delCount, currLength / 2 + delCount);
                        // new (shorter) error message
                        errorMessage = errMess.toString();
                    }
                    getExecutionHistory(subSession, instId).getWriteAccess().logNodeFailed(subSession, timestamp, clientDelay,
                                                                                           instance, nodeID, nodeIter, errorCode,
                                                                                           state, errorMessage);
                } catch (DataSourceException ex) {
                    String msg =
                                 "The node failure could not be logged to the execution history! [Timestamp(%s), Instance(%s), Node(%s), Iteration(%s), StateChange(%s), AgentID(%s), AgentOrgPositionID(%s), ErrorCode(%d), ErrorState(%s), ErrorMessage(%s)]";
                    QualifiedAgent qa = instance.getPerformingAgent(activity.getNodeID());
                    msg =
                          String.format(msg, timestamp, instId, nodeID, nodeIter, ExecutionHistory.StateChange.NODE_FAILED,
                                        qa.getAgentID(), qa.getOrgPositionID(), errorCode, state, errorMessage);
                    logger.log(Level.SEVERE, msg, ex);
                }

                /*
                 * set activity to failed
                 */
                instance.setNodeState(nodeID, ProcessConstants.NodeState.NS_FAILED);

                /*
                 * if present, remove user attributes for autostart
                 */
                removeAutostartUserAttributes(instance, activity);

                /*
                 * remove all enquiries of the failed node
                 */
                instance.dropEnquiries(nodeID);

                /*
                 * set instance execution state
                 */
                Pair<InstanceExecutionStatus, InstanceExecutionStatus> pair = null;
                try {
                    subSession = executionManager.subSession(privSession);
                    pair = adaptInstExecStatus(subSession, instance);
                } catch (LockException le) {
                    String msg =
                                 "activityFailed: LockException while setting execution status of instance ('%1$s'). An execution lock is missing although we have retrieved an executable instance. Please set the execution state manually! Continuing.";
                    msg = String.format(msg, instId);
                    logger.log(Level.SEVERE, msg, le);
                }

                /*
                 * inform worklist
                 */
                if (pair != null && (InstanceExecutionStatus.IE_SOFTLY_ABORTED == pair.getFirst() || InstanceExecutionStatus.IE_ABORTED == pair
                                                                                                                                  .getSecond()))
                    worklistAccess.removeActivity(subSession, activity);
                else
                    worklistAccess.suppressActivity(subSession, activity);

                // afterFailed receives the possibly shortened error message and the data container
                // originally passed in.
                instanceExecution.afterFailed(subSession, instance, activity, dataContainer, errorCode, state, errorMessage);
                signalActivityTermination(activity);
                subSession = executionManager.subSession(privSession);
                getInstanceManager().setExecutableInstance(subSession, instance);

                successful = true;
            } catch (InvalidDataContainerException e) {
                String msg =
                             "activityFinished: InvalidDataContainerException while flushing the data container for node '%s', iteration '%s' of instance '%s'";
                msg = String.format(msg, nodeID, nodeIter, instId);
                logger.log(Level.SEVERE, msg, e);
                throw new InternalServiceException(msg, e);
            } catch (LockException le) {
                String msg =
                             "activityFailed: Cannot store the executable instance '%1$s'. It is locked by another user. Aborting failing of activity '%2$s'.";
                msg = String.format(msg, instId, activity);
                logger.log(Level.SEVERE, msg, le);
                throw new InternalServiceException(msg);
            } finally {
                try {
                    getInstanceManager().unlockExecutableInstance(privSession, instId);
                } catch (LockException le) {
                    String msg =
                                 "activityFailed: Cannot unlock the instance '%1$s' for execution. Another method may have unlocked it.";
                    msg = String.format(msg, instId);
                    logger.log(Level.SEVERE, msg, le);
                    throw new InternalServiceException(msg);
                }
            }
            Instance inst = instance;
            // Everything in this block runs without the execution lock, and only after the failure
            // was stored; choosing and starting error handling does not change the failed
            // instance.
            if (successful) {
                SessionToken subSession = executionManager.subSession(privSession);
                ActivityExecutionTools.fireActivityStateChanged(getUpdateManager(subSession), activity, inst,
                                                                ProcessConstants.NodeState.NS_FAILED, logger);

                /*
                 * handle error in a new session
                 */
                SessionToken errorHandlingSession = executionManager.newSession(subSession);
                UUID errorHandlingTemplateID = null;
                UUID defaultErrorHandlingTemplateID = null;

                /*
                 * determine the default error handling process
                 */
                String defaultIDString = executionManager.getConfigurationValue(errorHandlingSession, "DefaultErrorHandlingProcess");
                // A missing value leaves no default. A value that is not a UUID is logged and also
                // treated as no default.
                if (defaultIDString != null)
                    try {
                        defaultErrorHandlingTemplateID = UUID.fromString(defaultIDString);
                    } catch (IllegalArgumentException e) {
                        String message =
                                         String.format("Illegal runtime configuration value for the error handling process: '%s' not a valid UUID.",
                                                       defaultIDString);
                        logger.log(Level.SEVERE, message, e);
                    }

                subSession = executionManager.subSession(privSession);
                Node node = inst.getTemplate().getNode(nodeID);
                ProcessAwareAccess paa = getProcessAwareAccess(errorHandlingSession, instId);
                // The node is proxied with its stored node data container, so the name and staff
                // assignment rule copied into the error handling input have their parameter
                // references resolved.
                try (IoTools.Quiet<InputDataContainer> ndc =
                                                           IoTools.quiet(logger, paa.getNodeDataContainer(subSession, inst, nodeID)))
                {
                    node = ParameterRefResolver.getProxy(node, Node.class, ndc.getWrapped(), subSession,
                                                         executionManager.getPluginRegistry(),
                                                         executionManager.getFormatterFactory());
                }

                String ecName = null;
                // Only an Activity has an executable component name. For other business process
                // types ecName stays null, and the EC name parameter is later left unset.
                if (node.getExecutableBusinessProcess() instanceof Activity) {
                    ecName = ((Activity)node.getExecutableBusinessProcess()).getExecutableComponentName();
                }

                // The error handling template is chosen from node plugin data first, then template
                // plugin data, then the configured default. An entry whose template ID is null
                // falls through to the next source. Example: no node entry, a template entry with
                // ID A and default D give A.
                if (node.getPluginDatas().containsKey("ErrorHandlingProcessData")) {
                    ErrorHandlingProcessData data =
                                                  ModelViewer.createView(node.getPluginData("ErrorHandlingProcessData")
                                                                             .getPluginData(),
                                                                         ErrorHandlingProcessData.class);
                    errorHandlingTemplateID = data.getTemplateID();
                }

                if (errorHandlingTemplateID == null && inst.getTemplate().getPluginDatas().containsKey("ErrorHandlingProcessData")) {
                    ErrorHandlingProcessData data =
                                                  ModelViewer.createView(inst.getTemplate()
                                                                             .getPluginData("ErrorHandlingProcessData")
                                                                             .getPluginData(),
                                                                         ErrorHandlingProcessData.class);
                    errorHandlingTemplateID = data.getTemplateID();
                }

                if (errorHandlingTemplateID == null)
                    errorHandlingTemplateID = defaultErrorHandlingTemplateID;

                // If the failing instance is itself based on the chosen template or on the default
                // one, no new instance is started and only a log entry is written. Example: an
                // instance of default process D fails with no entry of its own, so D is chosen and
                // equals the base template. A null template ID never matches this test.
                if (inst.getBaseTemplateID().equals(errorHandlingTemplateID)
                    || inst.getBaseTemplateID().equals(defaultErrorHandlingTemplateID))
                {
                    /*
                     * error handling is stuck in a loop!
                     */
                    handleErrorHandlingLoop();
                } else if (errorHandlingTemplateID != null) {
                    ExecutionHistory eh = getExecutionHistory(subSession, instId);
                    int errCount;
                    // The failure count for this node iteration is read from the history. On a
                    // DataSourceException, Integer.MIN_VALUE is passed on as the marker for an
                    // unknown count.
                    try {
                        LogEntrySet errors =
                                           eh.readAllNodeErrorInformation(subSession, instance.getLogID(), nodeID, nodeIter);
                        errCount = errors.getEntryCount();
                    } catch (DataSourceException dse) {
                        errCount = Integer.MIN_VALUE;
                        String msg =
                                     "Could not retrieve the number of failures of node '%,d, iteration %,d of instance %s (log-ID: %s). Using Integer.MIN_VALUE (%,d) instead.";
                        msg =
                              String.format(msg, activity.getNodeID(), nodeIter, instId, activity.getInstanceLogId(),
                                            errCount);
                        logger.log(Level.WARNING, msg, dse);
                    }
                    /*
                     * create input data container and start error handling process
                     */
                    ErrorHandlingInstantiation errHandler =
                                                          new ErrorHandlingInstantiation(errorHandlingSession, activity, ecName,
                                                                                         errorHandlingTemplateID, inst.getName(),
                                                                                         inst.getBaseTemplateID(),
                                                                                         inst.getTemplate().getName(), node.getName(),
                                                                                         node.getStaffAssignmentRule(), dataContainer,
                                                                                         agent, errorCode, state, errorMessage,
                                                                                         inst.getSupervisorAgent(), errCount, logger);
                    /*
                     * asynchronous
                     */
                    Runnable cleanup = () -> {
                        // The cleanup closes errHandler, which releases its data context UDT;
                        // closeLogged reports a failing close through the logger instead of
                        // throwing.
                        IoTools.closeLogged(logger, errHandler);
                    };
                    // The constructor has already serialised the data container on this thread.
                    // Only run, which creates and starts the error handling instance, executes on
                    // the executor, handed over in a CleanupRunnable together with the cleanup
                    // task.
                    executorService.execute(new CleanupRunnable(errHandler, cleanup, logger));
                } else {
                    /*
                     * no error handling process available: log the error
                     */
                    String msg =
                                 "There is no default error handling process set! Setting an default error handling process is highly recommended! Logging the error instead:\nActivity:        %s\nTemplate name:   %s\nInstance name:   %s\nNode name:       %s\nECName:          %s\nExecuting agent: %s\nError message:   %s\nError state:     %s\nError code:      %s\n";
                    msg =
                          String.format(msg, activity, inst.getTemplate().getName(), inst.getName(), node.getName(), ecName, agent,
                                        errorMessage, state, errorCode);
                    // Without any template ID the error details are only written to the log, and
                    // no process is started.
                    logger.severe(msg);
                }
            }
        } finally {
            super.sessionFinished(parentSession);
        }
    }

    /**
     * Writes the client's data container as the named savepoint for the node's current iteration
     * under the execution lock. No node state, history entry, worklist entry or event is touched,
     * and the instance is neither changed nor stored.
     */
    @Override
    public void flushSavepoint(SessionToken parentSession, EBPInstanceReference activity, DataContainer dataContainer,
            String savepoint) throws InvalidActivityStateException {
        super.sessionActive(parentSession);
        try {
            SessionToken privSession = executionManager.privilegedSubSession(parentSession);
            int nodeID = activity.getNodeID();

            /*
             * get locked instance
             */
            ExecutableInstance instance;
            try {
                instance = getInstanceManager().getAndLockInstanceForExecution(privSession, activity.getInstanceID());
            } catch (LockException e) {
                // The lock failure message names the savepoint that was to be flushed.
                String msg = "flush savepoint '%s'";
                msg = String.format(msg, savepoint);
                throw ActivityExecutionTools.wrapLockException(e, msg, nodeID, activity.getInstanceID());
            }
            try {
                /*
                 * flush savepoint
                 */
                SessionToken subSession = executionManager.subSession(privSession);
                ProcessAwareAccess process = getProcessAwareAccess(subSession, activity.getInstanceID());
                process.flushSavepoint(subSession, instance, nodeID, instance.getNodeIteration(nodeID), dataContainer, savepoint);
            } catch (InvalidDataContainerException e) {
                String msg =
                             "flushSavepoint: InvalidDataContainerException while flushing the savepoint '%s' of data container for node '%s', iteration '%s' of instance '%s'.";
                msg = String.format(msg, savepoint, nodeID, instance.getNodeIteration(nodeID), instance.getID());
                logger.log(Level.SEVERE, msg, e);
                throw new InternalServiceException(msg);
            } finally {
                try {
                    getInstanceManager().unlockExecutableInstance(privSession, instance.getID());
                } catch (LockException le) {
                    String msg =
                                 "flushSavepoint: Cannot unlock the instance '%1$s' for execution. Another method may have unlocked it.";
                    msg = String.format(msg, instance.getID());
                    logger.log(Level.SEVERE, msg, le);
                    throw new InternalServiceException(msg);
                }
            }
        } finally {
            super.sessionFinished(parentSession);
        }
    }

    /**
     * Writes the client's data into the node's current iteration without a savepoint under the
     * execution lock. As in flushSavepoint, the instance object is neither changed nor stored, and
     * no event is sent.
     */
    @Override
    public void flushDataContainer(SessionToken parentSession, EBPInstanceReference activity, DataContainer dataContainer)
            throws InvalidActivityStateException {
        super.sessionActive(parentSession);
        try {
            SessionToken privSession = executionManager.privilegedSubSession(parentSession);
            int nodeID = activity.getNodeID();
            ExecutableInstance instance;
            try {
                instance = getInstanceManager().getAndLockInstanceForExecution(privSession, activity.getInstanceID());
            } catch (LockException e) {
                throw ActivityExecutionTools.wrapLockException(e, "flush data container", nodeID, activity.getInstanceID());
            }
            try {
                SessionToken subSession = executionManager.subSession(privSession);
                ProcessAwareAccess process = getProcessAwareAccess(subSession, activity.getInstanceID());
                process.flushDataContainer(subSession, instance, nodeID, instance.getNodeIteration(nodeID), dataContainer, null);
            } catch (InvalidDataContainerException e) {
                String msg =
                             "flushDataContainer: InvalidDataContainerException while flushing the data container for node '%s', iteration '%s' of instance '%s'.";
                msg = String.format(msg, nodeID, instance.getNodeIteration(nodeID), instance.getID());
                logger.log(Level.SEVERE, msg, e);
                throw new InternalServiceException(msg);
            } finally {
                try {
                    getInstanceManager().unlockExecutableInstance(privSession, instance.getID());
                } catch (LockException le) {
                    String msg =
                                 "flushDataContainer: Cannot unlock the instance '%1$s' for execution. Another method may have unlocked it.";
                    msg = String.format(msg, instance.getID());
                    logger.log(Level.SEVERE, msg, le);
                    throw new InternalServiceException(msg);
                }
            }
        } finally {
            super.sessionFinished(parentSession);
        }
    }

    /**
     * In an error handling process another activity failed and there was an error handling process instantiated, but the failing
     * activity was of the same type (or the loop could be through the default error handling process that is used by two different
     * ordinary processes).
     */
    private void handleErrorHandlingLoop() {
        // Only logs; no error handling instance is started for the failure that would loop.
        logger.severe("An activity in an error handling process failed and the error handling process to be instantiated was of the same type, ie. there is a direct cycle within the error handling process, or the default error handling process has another error handling process configured.");
    }

    /**
     * Returns one latch per activity reference, created with count 1 on first request and shared
     * by every later caller until signalActivityTermination removes and releases it. A termination
     * that happens before anyone asked finds no latch. A latch obtained afterwards therefore waits
     * for the next termination of an equal reference.
     */
    @Override
    public CountDownLatch getFlagForActivityTermination(EBPInstanceReference activity) {
        if (activity == null)
            throw new NullArgumentException("Activity must be specified, i. e. null must not be passed to activity.");

        // All access to the map synchronises on the map itself, which makes lookup and insertion
        // one atomic step against concurrent signalling.
        synchronized (waitersForTerminationAcknowledgement) {
            CountDownLatch latch = waitersForTerminationAcknowledgement.get(activity);
            if (latch == null) {
                latch = new CountDownLatch(1);
                waitersForTerminationAcknowledgement.put(activity, latch);
            }
            return latch;
        }
    }

    /**
     * Sets the execution status of a softly suspended or softly aborted instance to suspended or aborted respectively if no more
     * nodes of the instance are running.
     *
     * @param session
     *            The current session.
     * @param instance
     *            The executable instance.
     * @return The old and the new execution status of the instance.
     * @throws LockException
     *             If the execution status cannot be set due to a missing lock.
     */
    public Pair<InstanceExecutionStatus, InstanceExecutionStatus> adaptInstExecStatus(SessionToken session,
                                                                                      ExecutableInstance instance)
            throws LockException {
        // Only the soft states change. IE_SOFTLY_SUSPENDED becomes IE_SUSPENDED and
        // IE_SOFTLY_ABORTED becomes IE_ABORTED once no node is NS_RUNNING, and the status comment
        // is kept. Any other status is returned unchanged as both elements. Example: softly
        // aborted with running nodes [4] gives (IE_SOFTLY_ABORTED, IE_SOFTLY_ABORTED); with none
        // it gives (IE_SOFTLY_ABORTED, IE_ABORTED).
        SessionToken subSession = executionManager.subSession(session);
        InstanceStatus status = getInstanceManager().getInstanceStatus(subSession, instance.getID());
        InstanceExecutionStatus oldStatus = status.getExecutionStatus();
        InstanceExecutionStatus newStatus = oldStatus;
        if (oldStatus == InstanceExecutionStatus.IE_SOFTLY_SUSPENDED || oldStatus == InstanceExecutionStatus.IE_SOFTLY_ABORTED) {
            /*
             * when no more running nodes exists, set corresponding new instance execution state
             */
            int[] runningNodes = instance.getNodesInState(ProcessConstants.NodeState.NS_RUNNING);
            // The running nodes come from the in-memory instance, so a node whose state the caller
            // has just changed, for example to NS_SUSPENDED, already counts as not running.
            if (runningNodes.length <= 0) {
                subSession = executionManager.subSession(session);
                switch (status.getExecutionStatus()) {
                    case IE_SOFTLY_SUSPENDED:
                        newStatus = InstanceExecutionStatus.IE_SUSPENDED;
                        getInstanceManager().setExecutionStatus(subSession,
                                                                instance.getID(),
                                                                newStatus,
                                                                status.getExecutionStatusComment());
                        break;
                    case IE_SOFTLY_ABORTED:
                        newStatus = InstanceExecutionStatus.IE_ABORTED;
                        getInstanceManager().setExecutionStatus(subSession,
                                                                instance.getID(),
                                                                newStatus,
                                                                status.getExecutionStatusComment());
                        break;
                    default:
                        String msg = String.format("Nonrelevant execution status '%s' found!", status.getExecutionStatus());
                        logger.finest(msg);
                }
            }
        }
        return new Pair<>(oldStatus, newStatus);
    }

    /**
     * Signals the termination of the activity to a waiter, if any.
     *
     * @param activity
     *            The terminated activity.
     */
    private void signalActivityTermination(EBPInstanceReference activity) {
        // Removing the latch means each latch is counted down at most once, and a later
        // getFlagForActivityTermination for the same activity gets a fresh latch.
        synchronized (waitersForTerminationAcknowledgement) {
            CountDownLatch latch = waitersForTerminationAcknowledgement.remove(activity);
            if (latch != null)
                latch.countDown();
        }
    }

    /**
     * Checks for the next autostart from a finished activity and sets it if necessary.
     *
     * @param session
     *            The current session.
     * @param instance
     *            The executable instance.
     * @param activity
     *            The finished activity.
     * @param sdpAgentID
     *            The parameter name.
     * @param sdpOrgPosID
     *            The parameter name.
     * @param runtimeManagerURIs
     *            The BelleRo runtime manager URIs.
     * @param terminationTime
     *            The termination time.
     */
    protected void checkAndSetAutostart(SessionToken session, ExecutableInstance instance, EBPInstanceReference activity,
                                        String sdpAgentID, String sdpOrgPosID, URI[] runtimeManagerURIs, long terminationTime) {

        // The targets are nodes that read, with SYSTEM_READ, the data element this node's
        // performing-agent parameter writes to. Without that connector nothing is set for any
        // successor.
        Template template = instance.getTemplate();
        int nodeID = activity.getNodeID();
        Node tempNode = template.getNode(nodeID);

        int[] agentAccessors = null;
        int agentConnectorID = tempNode.getConnector(sdpAgentID, AccessType.SYSTEM_WRITE);
        if (agentConnectorID != Integer.MIN_VALUE) {
            DataElement de1 = template.getDataElement(nodeID, agentConnectorID);
            agentAccessors = template.getNodesForDataElement(de1.getID(), ActivityConstants.AccessType.SYSTEM_READ);
        }

        if (agentAccessors != null) {
            Set<Integer> orgPosAccessors = new HashSet<>();
            int orgPosConnectorID = tempNode.getConnector(sdpOrgPosID, AccessType.SYSTEM_WRITE);
            if (orgPosConnectorID != Integer.MIN_VALUE) {
                DataElement de1 = template.getDataElement(nodeID, orgPosConnectorID);
                for (int accessingID : template.getNodesForDataElement(de1.getID(), ActivityConstants.AccessType.SYSTEM_READ))
                    orgPosAccessors.add(accessingID);
            }

            // The try spans the whole loop, so a serialisation failure ends it. Readers handled
            // before keep their attributes, the rest get none, and the calling operation
            // continues.
            try {
                for (int accessingNodeID : agentAccessors) {
                    Node accessingNode = template.getNode(accessingNodeID);

                    // Non-autostart readers are skipped. The attribute keys are built from the
                    // accessing node's ID: node 12 gets AutoStartTime.12 and, when runtime URIs
                    // are present, AutoStartUserData.12.
                    if (accessingNode.isAutoStartEnabled()) {
                        logger.fine("Prepared autostart for " + accessingNode);

                        // The agent assigned to the successor is the top-level agent of the
                        // current session.
                        QualifiedAgent agent = executionManager.getTopLevelAgent(session);
                        /*
                         * set user attributes about runtimeManagerURIs and agents
                         */
                        String keyTempl = "%s.%s";
                        // Without runtime manager URIs no security token, runtime manager or
                        // performing agent is set; only the time below is recorded.
                        if (runtimeManagerURIs != null) {
                            /*
                             * set security tokens
                             */
                            String value = executionManager.serialiseSecurityToken(session);
                            String key = String.format(keyTempl, "AutoStartUserData", accessingNodeID);
                            instance.setUserAttributeValue(key, value);

                            /*
                             * set runtime manager URIs and performing agent
                             */
                            instance.setAssignedRuntimeManager(accessingNodeID, runtimeManagerURIs);
                            instance.setPerformingAgent(accessingNodeID, agent);
                        }

                        /*
                         * set time
                         */
                        String key = String.format(keyTempl, "AutoStartTime", accessingNodeID);
                        // The time is stored as decimal milliseconds; for example, 9700 becomes
                        // the string "9700".
                        instance.setUserAttributeValue(key, Long.toString(terminationTime));
                    }
                }
            } catch (IOException | SecurityTokenIntegrityException ie) {
                String msg =
                             "There were problems serialising the necessary information for setting the autostart for the successors of node '%s'. Ignoring autostart.";
                msg = String.format(msg, activity);
                logger.log(Level.INFO, msg, ie);
            }
        }
    }

    /**
     * removes the user attributes about AutoStart from the instance
     *
     * @param instance
     *            The instance.
     * @param activity
     *            The activity reference.
     * @return true if attributes have been removed, else false
     */
    private boolean removeAutostartUserAttributes(ExecutableInstance instance, EBPInstanceReference activity) {
        // Only the AutoStartTime.<nodeID> attribute of the node itself is removed. The result is
        // true only when that attribute existed.
        boolean ret = false;
        String key = String.format("%s.%s", "AutoStartTime", activity.getNodeID());
        if (instance.getUserAttributeValue(key) != null) {
            instance.removeUserAttributeValue(key);
            ret = true;
        }
        return ret;
    }

    /**
     * Returns the instance specific interface for the execution history component.
     *
     * @param session
     *            The current session.
     * @param instanceID
     *            The instance id of the instance whose execution history interface is requested.
     * @return The execution history interface.
     */
    protected ExecutionHistory getExecutionHistory(SessionToken session, UUID instanceID) {
        // Delegates to the execution manager, which supplies the history interface for the given
        // instance.
        return executionManager.getExecutionHistory(session, instanceID);
    }

    /**
     * Returns the instance specific interface for the process aware data access component.
     *
     * @param session
     *            The current session.
     * @param instanceID
     *            The instance id of the instance whose process aware data access interface is requested.
     * @return The process aware data access interface.
     */
    protected ProcessAwareAccess getProcessAwareAccess(SessionToken session, UUID instanceID) {
        // The data manager is resolved on each call for the given instance. The operations in this
        // class keep the returned access for the rest of one operation.
        return executionManager.getResolvedDataManager(session, instanceID).getProcessAwareAccess();
    }

    /**
     * Returns the instance specific interface for the process unaware data access component.
     *
     * @param session
     *            The current session.
     * @param instanceID
     *            The instance id of the instance whose process unaware data access interface is requested.
     * @return The process unaware data access interface.
     */
    protected ProcessUnawareAccess getProcessUnawareAccess(SessionToken session, UUID instanceID) {
        // Used only to load the data elements needed for the instance name.
        return executionManager.getResolvedDataManager(session, instanceID).getProcessUnawareAccess();
    }

    /**
     * @return The instance manager.
     */
    protected InstanceManager getInstanceManager() {
        // Looked up through the process manager on each call; every lock, unlock, status change
        // and store in this class goes through it.
        return executionManager.getProcessManager().getInstanceManager();
    }

    /**
     * @param session
     *            The current session.
     * @return The update manager.
     */
    protected UpdateManager getUpdateManager(SessionToken session) {
        // Used only to fire activity state change events.
        return executionManager.getUpdateManager(session);
    }

    /**
     * The <code>Runnable</code> that handles the error handling instantiation.
     */
    protected class ErrorHandlingInstantiation implements Runnable, Closeable {

        /**
         * Logger of the outer class.
         */
        private final Logger ehLogger;

        /**
         * The session under which the instantiation is performed.
         */
        private final SessionToken session;
        /**
         * The failed activity.
         */
        private final EBPInstanceReference activity;

        /**
         * The ID of the template used for instantiation.
         */
        private final UUID errorHandlingTemplateID;
        /**
         * The data context of the failed activity.
         */
        private final UDTValue dataContainer;

        /**
         * For cleaning up.
         */
        protected transient Cleanup<IOException> cleanup;

        /**
         * The formatted error message.
         */
        private final String errorMessage;

        /**
         * The error state (system info).
         */
        private final String errorState;

        /**
         * An error code (system info).
         */
        private final long errorCode;

        /**
         * The instance name, if any, otherwise {@code null}.
         */
        private final String instanceName;

        /**
         * The base template ID of the instance.
         */
        private final UUID baseTemplateID;

        /**
         * The executing agent (agent ID and organisational position).
         */
        private final QualifiedAgent executingAgent;

        /**
         * The name of the template of the failed activity.
         */
        private final String templateName;

        /**
         * The name of the failed activity.
         */
        private final String nodeName;

        /**
         * The staff assignment rule for the instantiation of the error handling process.
         */
        private final String nodeStaffAssignmentRule;

        /**
         * The executable component name, or null.
         */
        private final String executableComponentName;

        /**
         * The instance supervisor agent.
         */
        private final QualifiedAgent instanceSupervisor;

        /**
         * The number of occurred failures for this activity, including this one, for the current, or the associated former iteration. A
         * not equal to <code>Integer.MIN_VALUE</code> this value is always > {@code 0}.
         */
        private final int errCount;

        /**
         * Constructor for the runnable for asynchronous instantiation of error handling processes. See {@link #close()} for the
         * cleanup.
         *
         * @param sessionToken
         *            The session under which the instantiation shall be performed.
         * @param activity
         *            The failed activity.
         * @param ecName
         *            The name of the executable component, or {@code null} if the error handling process is based on another EBP type.
         * @param errorHandlingTemplateID
         *            The ID of the template that shall be used for instantiation.
         * @param instanceName
         *            The failed instance's name (instance-related errors only).
         * @param baseTemplateID
         *            The failed instance's base template's ID (instance-related errors only).
         * @param templateName
         *            The failed instance's template name (template-related errors only).
         * @param nodeName
         *            The failed activity's name (activity related errors only).
         * @param nodeStaffAssignmentRule
         *            The failed activity's staff assignment rule.
         * @param dataContainer
         *            The data container to be used as input for the error handling process.
         * @param executingAgent
         *            The executing agent.
         * @param errorCode
         *            An error code.
         * @param errorState
         *            The error state to be set as input parameter in the instantiated error handling process.
         * @param errorMessage
         *            The formatted error message to be set as input parameter in the instantiated error handling process.
         * @param instanceSupervisor
         *            The instance supervisor.
         * @param errCount
         *            The number of occurred failures for this activity, including this one, for the current, or the associated former
         *            iteration. A not equal to <code>Integer.MIN_VALUE</code> this value is always > {@code 0}.
         * @param logger
         *            The log to be used for error reporting (of outer class).
         */
        public ErrorHandlingInstantiation(SessionToken sessionToken, EBPInstanceReference activity, String ecName,
                                          UUID errorHandlingTemplateID, String instanceName, UUID baseTemplateID, String templateName,
                                          String nodeName, String nodeStaffAssignmentRule, DataContainer dataContainer,
                                          QualifiedAgent executingAgent, long errorCode, String errorState, String errorMessage,
                                          QualifiedAgent instanceSupervisor, int errCount, Logger logger) {
            // The constructor does the serialising work on the caller's thread. It registers the
            // cleanup, turns the data container into a DOM document and then a UDT named after the
            // DATA_CONTEXT parameter, and adds that UDT as a cleanup task. If building the UDT
            // fails, the data context stays null and only a severe message is logged.
            super();
            session = sessionToken;
            this.activity = activity;
            this.errorHandlingTemplateID = errorHandlingTemplateID;
            this.instanceName = instanceName;
            this.baseTemplateID = baseTemplateID;
            this.templateName = templateName;
            this.nodeName = nodeName;
            this.nodeStaffAssignmentRule = nodeStaffAssignmentRule;
            // Registered before the UDT exists, so the addTask call below has a Cleanup to attach
            // to; close() calls clean on it.
            this.cleanup = Cleanup.register(this, IOException.class);
            UDTValue udt = null;
            Logger lgr = service.getClassSpecificJulLogger(DataContainer.class);
            // getStreamOrEmpty turns a serialisation failure into an empty stream, so the UDT is
            // still built, from no bytes, in that case.
            Document doc = DtmMarshaller.getDocumentForDataContainer(session, dataContainer, lgr);
            try {
                udt =
                      new ADEPT2UDTValue(getStreamOrEmpty(doc),
                                         ErrorHandlingParameter.DATA_CONTEXT.udtName);
                cleanup.addTask("FailedDataContainerUdtClosing", udt);
            } catch (IOException ioe) {
                String msg =
                             "The input data container for the error handling template with ID %1$s, started for instance with ID %2$s, node with ID %3$s, will not contain the data context ('%4$s') since there is a problem when creating the corresponding UDT.";
                msg =
                      String.format(msg, errorHandlingTemplateID, activity.getInstanceID(), activity.getNodeID(),
                                    ErrorHandlingParameter.DATA_CONTEXT.parameterName);

                logger.log(Level.SEVERE, msg, ioe);
            }
            this.dataContainer = udt;
            this.executingAgent = executingAgent;
            this.errorMessage = errorMessage;
            this.errorState = errorState;
            this.errorCode = errorCode;
            this.ehLogger = logger;
            this.executableComponentName = ecName;
            this.instanceSupervisor = instanceSupervisor;
            this.errCount = errCount;
        }

        /**
         * Starts the instance of the error handling process.
         */
        @Override
        @SneakyThrows
        public void run() {
            // Marks the error handling session active on this thread and finished in the finally.
            // It creates an input data container for the error handling template and fills the
            // mandatory parameters. Then come four optional ones whose absence is only a warning,
            // and the data context UDT is attached. Finally the instance is started with an
            // execution context for the session's top-level agent.
            DefaultActivityTermination.this.sessionActive(session);

            /*
             * Instance control: creates error handling process instance and attaches data context - the data of the failed instance.
             * Other data of that instance will not be provided!
             */

            try (IoTools.Quiet<InstanceDataContainer> q =
                                                        IoTools.quiet(ehLogger,
                                                                      instanceControl.createInstanceDataContainer(session,
                                                                                                                  errorHandlingTemplateID))) {
                InstanceDataContainer errDc = q.getWrapped();
                try {
                    // A wrong data type or a missing mandatory parameter stops the filling at that
                    // point and is logged. The instance is still started with whatever was set so
                    // far.
                    errDc.setInteger(ErrorHandlingParameter.EBP_TYPE.parameterName, activity.getType().getCode());
                    if (executableComponentName != null)
                        errDc.setString(ErrorHandlingParameter.EC_NAME.parameterName, executableComponentName);
                    errDc.setString(ErrorHandlingParameter.INSTANCE_ID.parameterName, activity.getInstanceID().toString());
                    errDc.setString(ErrorHandlingParameter.INSTANCE_NAME.parameterName, instanceName);
                    errDc.setBoolean(ErrorHandlingParameter.IS_ACTIVITY.parameterName, activity.getType().isActivity());
                    errDc.setInteger(ErrorHandlingParameter.ITERATION_ID.parameterName, activity.getNodeIteration());
                    errDc.setInteger(ErrorHandlingParameter.NODE_ID.parameterName, activity.getNodeID());
                    errDc.setString(ErrorHandlingParameter.NODE_NAME.parameterName, nodeName);
                    errDc.setString(ErrorHandlingParameter.NODE_STAFF_ASSIGNMENT_RULE.parameterName, nodeStaffAssignmentRule);
                    errDc.setInteger(ErrorHandlingParameter.PERFORMING_AGENT_AGENT_ID.parameterName, executingAgent.getAgentID());
                    errDc.setInteger(ErrorHandlingParameter.PERFORMING_AGENT_ORG_POSITION_ID.parameterName,
                                     executingAgent.getOrgPositionID());
                    errDc.setString(ErrorHandlingParameter.TEMPLATE_ID.parameterName, baseTemplateID.toString());
                    errDc.setString(ErrorHandlingParameter.TEMPLATE_NAME.parameterName, templateName);
                    errDc.setInteger(ErrorHandlingParameter.ERROR_CODE.parameterName, errorCode);
                    // Null error state or message values are left unset; long ones are shortened
                    // by truncErrString.
                    if (errorState != null) {
                        errDc.setString(ErrorHandlingParameter.ERROR_STATE.parameterName,
                                        truncErrString("error state", errorState));
                    }
                    if (errorMessage != null) {
                        String msg = truncErrString("error message", errorMessage);
                        errDc.setString(ErrorHandlingParameter.ERROR_MESSAGE.parameterName, msg);
                    }
                    /*
                     * optional parameters: a missing parameter is only logged
                     */
                    try {
                        // A missing optional parameter only causes a warning, and filling
                        // continues with the next parameter.
                        errDc.setInteger(ErrorHandlingParameter.INSTANCE_SUPERVISOR_AGENT_ID.parameterName,
                                         instanceSupervisor.getAgentID());
                    } catch (NoSuchParameterException e) {
                        String msg =
                                     "The error handling template with ID %s, started for instance with ID %s, node with ID %s, is missing the parameter %s!";
                        msg =
                              String.format(msg, errorHandlingTemplateID, activity.getInstanceID(), activity.getNodeID(),
                                            ErrorHandlingParameter.INSTANCE_SUPERVISOR_AGENT_ID.parameterName);

                        ehLogger.log(Level.WARNING, msg, e);
                    }
                    try {
                        errDc.setInteger(ErrorHandlingParameter.INSTANCE_SUPERVISOR_ORG_POSITION_ID.parameterName,
                                         instanceSupervisor.getOrgPositionID());
                    } catch (NoSuchParameterException e) {
                        String msg =
                                     "The error handling template with ID %s, started for instance with ID %s, node with ID %s, is missing the parameter %s!";
                        msg =
                              String.format(msg, errorHandlingTemplateID, activity.getInstanceID(), activity.getNodeID(),
                                            ErrorHandlingParameter.INSTANCE_SUPERVISOR_ORG_POSITION_ID.parameterName);

                        ehLogger.log(Level.WARNING, msg, e);
                    }
                    try {
                        errDc.setString(ErrorHandlingParameter.INSTANCE_LOG_ID.parameterName, activity.getInstanceLogId()
                                                                                                       .toString());
                    } catch (NoSuchParameterException e) {
                        String msg =
                                     "The error handling template with ID %s, started for instance with ID %s, node with ID %s, is missing the parameter %s!";
                        msg =
                              String.format(msg, errorHandlingTemplateID, activity.getInstanceID(), activity.getNodeID(),
                                            ErrorHandlingParameter.INSTANCE_LOG_ID.parameterName);

                        ehLogger.log(Level.WARNING, msg, e);
                    }
                    try {
                        // errCount may be Integer.MIN_VALUE when the history could not be read; it
                        // is passed on unchanged.
                        errDc.setInteger(ErrorHandlingParameter.ERROR_COUNT.parameterName, errCount);
                    } catch (NoSuchParameterException e) {
                        String msg =
                                     "The error handling template with ID %s, started for instance with ID %s, node with ID %s, is missing the parameter %s!";
                        msg =
                              String.format(msg, errorHandlingTemplateID, activity.getInstanceID(), activity.getNodeID(),
                                            ErrorHandlingParameter.ERROR_COUNT.parameterName);

                        ehLogger.log(Level.WARNING, msg, e);
                    }

                    // dataContainer is null when building the UDT failed in the constructor, and
                    // it is passed on as it is.
                    errDc.setUDT(ErrorHandlingParameter.DATA_CONTEXT.parameterName, dataContainer);
                } catch (InvalidDataTypeException e) {
                    String msg =
                                 "The error handling template with ID %s, started for instance with ID %s, node with ID %s, has a parameter with the wrong data type!";
                    msg =
                          String.format(msg, errorHandlingTemplateID, activity.getInstanceID(), activity.getNodeID());

                    ehLogger.log(Level.SEVERE, msg, e);
                } catch (NoSuchParameterException e) {
                    String msg =
                                 "The error handling template with ID %s, started for instance with ID %s, node with ID %s, is missing a parameter!";
                    msg =
                          String.format(msg, errorHandlingTemplateID, activity.getInstanceID(), activity.getNodeID());

                    ehLogger.log(Level.SEVERE, msg, e);
                }

                // The agent is the top-level agent of the error handling session. The three null
                // arguments leave the remaining execution context settings unset.
                QualifiedAgent systemAgent = executionManager.getTopLevelAgent(session);

                ExecutionContext executionContext =
                                                  executionManager.getExecutionFactory().getExecutionContext(systemAgent, errDc,
                                                                                                             null, null, null);

                try {
                    // Problems with the template state or the input container at start are only
                    // logged; the original error is not logged again.
                    instanceControl.startInstance(session, errorHandlingTemplateID, executionContext, null, null);
                } catch (InvalidTemplateStateException e) {
                    String msg =
                                 "The error handling template with ID %s, started for instance with ID %s, node with ID %s, has an invalid state!";
                    msg =
                          String.format(msg, errorHandlingTemplateID, activity.getInstanceID(), activity.getNodeID());

                    ehLogger.log(Level.SEVERE, msg, e);
                } catch (InvalidDataContainerException e) {
                    String msg =
                                 "The error handling template with ID %s, started for instance with ID %s, node with ID %s, has an invalid set of input parameters, or the input data container could not set up correctly!";
                    msg =
                          String.format(msg, errorHandlingTemplateID, activity.getInstanceID(), activity.getNodeID());

                    ehLogger.log(Level.SEVERE, msg, e);
                }
            } catch (IllegalArgumentException e) {
                // An IllegalArgumentException from this block, which the message reports as a
                // configured template missing from the process manager, makes the original error
                // details be written to the log instead.
                String msg =
                             "Error handling template '%s' configured, but not available in process manager! Logging the error instead:\nActivity:        %s\nTemplate name:   %s\nInstance name:   %s\nNode name:       %s\nECName:          %s\nExecuting agent: %s\nError message:   %s\nError state:     %s\nError code:      %s\nError count:     %,d\n";

                msg =
                      String.format(msg, errorHandlingTemplateID, activity, templateName, instanceName, nodeName,
                                    executableComponentName, executingAgent, errorMessage, errorState, errorCode, errCount);
                ehLogger.severe(msg);
            } finally {
                DefaultActivityTermination.this.sessionFinished(session);
            }
        }

        /**
         * If there was a problem serialising the data container (which should not be the case), this method returns an empty stream.
         *
         * @param doc
         *            The document to be serialised.
         * @return The input stream.
         */
        private InputStream getStreamOrEmpty(Document doc) {
            // An IOException while serialising is logged and replaced by an empty byte stream, so
            // the caller always gets a stream.
            InputStream ret;
            try {
                ret = XMLHelperTools.getStreamForDocument(doc);
            } catch (IOException e) {
                String msg =
                             "IO Exception while serialising the data container of the failed activity: %s. Will try to continue with an empty UDT stream.";
                ehLogger.log(Level.SEVERE, msg, e);
                ret = new ByteArrayInputStream(new byte[0]);
            }
            return ret;
        }

        /**
         * Returns a String that is limited to the current maximum length of 4000 character.
         *
         * @param paramType
         *            A description of the parameter type, e.g., "error message".
         * @param msg
         *            The message to be checked.
         * @return The message, or a prefix thereof, with a reference to the complete message in the log.
         */
        protected String truncErrString(String paramType, String msg) {
            // msg must not be null; both callers check this first. Messages up to 4000 characters
            // pass unchanged. A longer message is logged in full and replaced by
            // StringTools.trunc(msg, 3900) followed by " [...]", two line breaks and a note naming
            // paramType. Example: a 5000-character error message becomes its truncated start plus
            // a note about the "error message".
            String ret = null;
            if (4000 < msg.length()) {
                String logMsg =
                                "The %1$s of the failed activity '%2$s' is too long. It will be truncated to 4000 characters. The complete %1$s is:\n%3$s";
                logMsg =
                         String.format(logMsg, paramType, activity, msg);
                logger.severe(logMsg);

                ret =
                      String.format("%s [...]\n\n<%s truncated since it is too long, please refer to the log file>",
                                    StringTools.trunc(msg, 3900), paramType);
            } else {
                ret = msg;
            }
            return ret;
        }

        /**
         * Cleans up the resources of this instantiation, i.e. the UDT of the data context.
         */
        @Override
        public void close() throws IOException {
            // Invoked through the cleanup lambda that activityFailed hands to CleanupRunnable. It
            // delegates to the Cleanup registered in the constructor, to which the data context
            // UDT was added.
            cleanup.clean();
        }
    }
}
