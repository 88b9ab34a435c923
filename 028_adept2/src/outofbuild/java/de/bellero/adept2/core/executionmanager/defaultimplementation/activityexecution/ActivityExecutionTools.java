package de.bellero.adept2.core.executionmanager.defaultimplementation.activityexecution;

import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.executionmanager.ExecutionManager;
import de.bellero.adept2.core.executionmanager.defaultimplementation.ParameterRefResolver;
import de.bellero.adept2.core.executionmanager.defaultimplementation.components.ADEPT2DefaultComponentFactory;
import de.bellero.adept2.core.processmanager.InstanceManager;
import de.bellero.adept2.core.processmanager.ProcessManager;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.ModelViewerProvider;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.defaultimplementation.DefaultPluginData;
import de.bellero.adept2.model.common.defaultimplementation.DefaultPluginDataContainer;
import de.bellero.adept2.model.common.systemdata.SystemDataFormatterFactory;
import de.bellero.adept2.model.datamanagement.InputDataContainer;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.execution.ExecutableBusinessProcessInstance;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.execution.WrongAgentException;
import de.bellero.adept2.model.execution.WrongExecutionManagerException;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.InstanceExecutionStatus;
import de.bellero.adept2.model.globals.ProcessConstants.InstanceMigrationStatus;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.DecisionActivity;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.EmbeddedProcess;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.InstanceStatus;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.model.processmodel.LightWeightProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ReferencedProcess;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.VariableParallelismEBP;
import de.bellero.adept2.util.LockException;
import de.bellero.adept2.util.StringTools;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Static checks and factory helpers for activity operations of the execution manager. The checks
 * compare the node iteration of the reference with the instance first. An unknown node state is
 * only logged and asserted, so with assertions disabled such a check passes.
 */
public final class ActivityExecutionTools {

    /**
     * Creates an appropriate subclass instance of {@link ExecutableBusinessProcessInstance}
     * depending on the sub type of the given {@link ExecutableBusinessProcess}.
     *
     * @param node                   the ebp is contained in, the ebp instance shall represent
     * @param executionFactory       the factory to create the instances
     * @param dataContext            the data context holding the instance data elements
     * @param processInstanceName    the name of the enclosing instance
     * @param processTypeName        the name of the process type to which the executed instance belongs
     * @param processTemplateVersion the version of the process template
     * @param processTemplateName    the name of the process template
     * @param translationData        the plugin data container of the node or {@code null},
     * 	if no localised data exists
     * @param viewOnly               {@code true}, if the view only must be active
     * 	(only for activities)
     * @param addUserAttributes      additional user attributes
     * @return a subclass of {@link ExecutableBusinessProcessInstance}
     */
    public static ExecutableBusinessProcessInstance getEBPInstance(Node node,
            ExecutionFactory executionFactory,
            ParameterDataContext dataContext,
            String processInstanceName,
            String processTypeName,
            String processTemplateVersion,
            String processTemplateName,
            PluginData translationData,
            boolean viewOnly,
            Map<String, String> addUserAttributes) {

        // Precondition: the node has an EBP. setUpEBPInstance only calls this method for nodes
        // whose EBP is not null.
        ExecutableBusinessProcess nodeEBP = node.getExecutableBusinessProcess();

        // nodes without a name get a generic one
        String name = node.getName();
        // Example: an unnamed node with ID 4 is named "Node #4".
        if (name == null || name.length() == 0) {
            name = "Node #" + node.getID();
        }

        // The container is created for every node. Localisation is attached only when translation
        // data is given.
        DefaultPluginDataContainer pluginData = new DefaultPluginDataContainer(node);
        if (translationData != null) {
            // language specific localisation ...
            pluginData.addSupportedPlugin("ProcessLocalisation", "ProcessLocalisation", translationData);
        }

        Map<String, String> userAttrs;
        // A copy is filled so the map returned by the EBP is not written to. Given attributes
        // override EBP attributes with the same key. An empty or null map uses the EBP attributes
        // directly.
        if (addUserAttributes != null && addUserAttributes.size() > 0) {
            // add the given user attributes
            userAttrs = new HashMap<>(nodeEBP.getUserAttributes());
            for (Map.Entry<String, String> userAttr : addUserAttributes.entrySet()) {
                userAttrs.put(userAttr.getKey(), userAttr.getValue());
            }
        } else {
            userAttrs = nodeEBP.getUserAttributes();
        }

        ExecutableBusinessProcessInstance ebpInstance;
        if (nodeEBP instanceof Activity) {
            Activity activity = (Activity) nodeEBP;

            ExecutionControlProperties ecp;
            // View-only replaces the execution control properties of the activity with a fixed
            // set.
            if (viewOnly) {
                ecp = new ExecutionControlProperties(false, false, true);
            } else {
                ecp = activity.getExecutionControlProperties();
            }
            ebpInstance = executionFactory.createActivityInstance(
                    activity.getID(),
                    processTypeName,
                    processTemplateVersion,
                    processTemplateName,
                    processInstanceName,
                    activity.getExecutableComponentName(),
                    activity.getOperationName(),
                    activity.getConfigurationName(),
                    activity.getActivityName(),
                    name,
                    node.getDescription(),
                    activity.getImplementationClass(),
                    activity.getSeparatedClassPaths(),
                    activity.getClassLoaderUsage(),
                    activity.getSystemComponent(),
                    activity.getGUIContextID(),
                    ecp,
                    activity.supportsViewOnly(),
                    activity.getIconID(),
                    activity.getAttributeOrigins(),
                    activity.getConfiguration(),
                    activity.getParameters(ActivityConstants.AccessType.READ),
                    activity.getParameters(ActivityConstants.AccessType.WRITE),
                    dataContext,
                    node.getGroupName(),
                    node.getGroupExecutionContext(),
                    pluginData,
                    userAttrs
            );

            // for decision activities: adding decision specific parameter/statements
            if (activity instanceof DecisionActivity) {
                DecisionActivity da = (DecisionActivity) activity;
                // The decision instance is built from the activity instance just created, so it
                // carries all generic activity data plus the decision parameter and statements.
                ebpInstance = executionFactory.createDecisionActivityInstance(
                        (ActivityInstance) ebpInstance,
                        da.getDecisionParameter(),
                        da.getDecisionStatements().values()
                );
            }
        } else if (nodeEBP instanceof LightWeightProcess || nodeEBP instanceof VariableParallelismEBP) {

            UUID templateID;
            boolean fork;
            boolean embedded;

            // Referenced processes are tested before embedded ones. Only a referenced process can
            // fork, and only an embedded one is marked embedded.
            if (nodeEBP instanceof ReferencedProcess) {
                templateID = ((ReferencedProcess) nodeEBP).getTemplateID();
                fork = (((ReferencedProcess) nodeEBP).fork());
                embedded = false;
            } else if (nodeEBP instanceof EmbeddedProcess) {
                templateID = ((EmbeddedProcess) nodeEBP).getTemplateID();
                fork = false;
                embedded = true;
            } else if (nodeEBP instanceof VariableParallelismEBP) {
                // for variable parallelism process: get the subprocess
                LightWeightProcess lwp = ((VariableParallelismEBP) nodeEBP).getLightWeightProcess();

                // A variable parallelism EBP is resolved through its light-weight process, which
                // again must be referenced or embedded.
                if (lwp instanceof ReferencedProcess) {
                    templateID = ((ReferencedProcess) lwp).getTemplateID();
                    fork = (((ReferencedProcess) lwp).fork());
                    embedded = false;
                } else if (lwp instanceof EmbeddedProcess) {
                    templateID = ((EmbeddedProcess) lwp).getTemplateID();
                    fork = false;
                    embedded = true;
                } else {
                    throw new IllegalArgumentException("The sub type of the given EBP is unknown!");
                }
            } else {
                throw new IllegalArgumentException("The sub type of the given EBP is unknown!");
            }

            // The template ID of the subprocess is passed as the ID, and no parent instance is
            // set. Control properties, configuration and parameters come from the node's own EBP,
            // also for variable parallelism.
            ebpInstance = executionFactory.createLightWeightProcessInstance(
                    /* lightWeightProcessID */ templateID,
                    /* processType */ processTypeName,
                    processTemplateVersion,
                    processTemplateName,
                    processInstanceName,
                    /* processName */ name,
                    /* description */ node.getDescription(),
                    /* UUID parentProcessInstanceID */ null,
                    /* ExecutionControlProperties executionControlProperties */ nodeEBP.getExecutionControlProperties(),
                    /* ProcessConfiguration configuration */ nodeEBP.getConfiguration(),
                    /* parameters */ nodeEBP.getParameters(ActivityConstants.AccessType.READ),
                    /* parameters */ nodeEBP.getParameters(ActivityConstants.AccessType.WRITE),
                    /* ParameterDataContext dataContext */ dataContext,
                    node.getGroupName(), node.getGroupExecutionContext(),
                    pluginData,
                    userAttrs,
                    fork,
                    embedded
            );
        } else {
            // Any EBP that is neither an activity, a light-weight process nor a variable
            // parallelism EBP is rejected.
            throw new IllegalArgumentException("The sub type of the given EBP is unknown!");
        }

        return ebpInstance;
    }

    /**
     * Check, whether the instance has the correct state for an operation
     * @param instanceStatus status to check
     * @param method operation name
     * @param nodeID activity node ID
     * @param instanceID instance id
     * @param logger logger to log severe state
     * @throws InvalidInstanceStateException if the migration status or execution status is not correct
     */
    public static void checkIsInstanceRunning(InstanceStatus instanceStatus, String method, int nodeID, UUID instanceID, Logger logger) throws InvalidInstanceStateException
    {
        // The template takes five values. The fourth is "" for a known status and " unknown"
        // otherwise, giving "in state IM_MIGRATING" or "in unknown state ...". The template is
        // only overwritten right before a throw, so the second switch still formats the original
        // template.
        String msg = "%s node '%s' requires the instance %s to be running, but it is in%s state %s.";

        InstanceMigrationStatus instanceMigrationStatus = instanceStatus.getMigrationStatus();

        // Both migratable states count as running. Only an ongoing migration blocks the operation.
        switch (instanceMigrationStatus)
        {
            case IM_MIGRATABLE:
            case IM_NOT_MIGRATABLE:
            {
                break;
            }
            case IM_MIGRATING:
            {
                msg = String.format(msg, method, nodeID, instanceID, "", instanceMigrationStatus.name());
                throw new InvalidInstanceStateException(instanceID, instanceMigrationStatus, msg);
            }
            // An unrecognised migration status is only logged. With assertions disabled, the check
            // continues with the execution status instead of throwing.
            default:
            {
                logger.log(Level.WARNING, String.format(msg, method, nodeID, instanceID, " unknown", instanceMigrationStatus.name()));
                assert(false);
            }
        }

        InstanceExecutionStatus instanceExecutionStatus = instanceStatus.getExecutionStatus();

        switch (instanceExecutionStatus)
        {
            case IE_RUNNING:
            {
                break;
            }
            case IE_ABORTED:
            case IE_SOFTLY_ABORTED:
            case IE_FINISHED:
            case IE_SUSPENDED:
            case IE_SOFTLY_SUSPENDED:
            {
                msg = String.format(msg, method, nodeID, instanceID, "", instanceExecutionStatus.name());
                throw new InvalidInstanceStateException(instanceID, instanceExecutionStatus, msg);
            }
            // An unrecognised execution status is only logged. With assertions disabled, the
            // method returns normally.
            default:
            {
                logger.log(Level.WARNING, String.format(msg, method, nodeID, instanceID, " unknown", instanceExecutionStatus.name()));
                assert(false);
            }
        }
    }


    /**
     * Check, whether the given {@code EBPInstanceReference} is valid for the
     * given arguments, i.e., <code>eiRef.executionManagerURI.equals(executionManagerURI)</code>, 
     * <code>eiRef.instanceID.equals(instance.getID())</code> and 
     * <code>eiRef.type == instance.getTemplate().getNodeByID(eiRef.nodeID)</code>.
     * Be aware, a valid instance of 
     * {@code EBPInstanceReference} is only used but not validated further. 
     * @param ebpInstanceReference
     * 	a valid instance of {@code EBPInstanceReference}
     * @param executionManagerURIs
     * 	the execution manager URIs for comparison
     * @param instance
     * 	the instance to check for
     * @throws IllegalArgumentException
     * 	if <code>eiRef.instanceID.equals(instance.getID())</code> or <code>eiRef.type == instance.getTemplate().getNodeByID(eiRef.nodeID)</code> do not hold
     * @throws WrongExecutionManagerException
     * 	if <code>eiRef.executionManagerURI.equals(executionManagerURI)</code> does not hold
     */
    public static void checkEBPInstanceReference(EBPInstanceReference ebpInstanceReference,
            URI[] executionManagerURIs,
            Instance instance) {
        // Accepted if any URI of the reference appears in the given array. Null entries of the
        // reference are skipped, and an empty array on either side always fails.
        if (!oneCommonElement(ebpInstanceReference.getExecutionManagerURIs(), executionManagerURIs)) {
            throw new WrongExecutionManagerException(ebpInstanceReference.getExecutionManagerURIs(), executionManagerURIs);
        }

        if (!ebpInstanceReference.getInstanceID().equals(instance.getID())) {
            String msg = String.format("The designated EBPInstanceReference '%s' does not match the designated instance-ID '%s'.",
                    ebpInstanceReference, instance.getID());
            throw new IllegalArgumentException(msg);
        }

        int nodeID = ebpInstanceReference.getNodeID();

        // A node ID missing from the template is reported as an argument error, not as a state
        // error.
        Node node = instance.getTemplate().getNode(nodeID);
        if (node == null) {
            String msg = String.format("The designated EBPInstanceReference '%s' does not reference a node in the instance-ID '%s'."
                    + " The instance does not have a node with ID %s.",
                    ebpInstanceReference, instance.getID(), nodeID);
            throw new IllegalArgumentException(msg);
        }

        // if the node is a dummy activity or a start / end node,
        // then there is no EBP ...
        ExecutableBusinessProcess ebp = node.getExecutableBusinessProcess();
        if (ebp != null) {
            // The reference type is compared with the EBP type by identity. Nodes without an EBP
            // skip this comparison entirely.
            if (ebpInstanceReference.getType() != ebp.getType()) {
                String msg = String.format("The designated EBPInstanceReference '%s' does not"
                        + " reference a node in the instance-ID '%s'. The EBP type '%s' of node %s"
                        + " does not match the EBP type ID '%s' in the instance.",
                        ebpInstanceReference, instance.getID(),
                        ebpInstanceReference.getType(),
                        nodeID,
                        ebp.getType());
                throw new IllegalArgumentException(msg);
            }
        }
    }

    /**
     * Returns at the first pair of equal elements. The cost is the product of both array lengths.
     */
    private static boolean oneCommonElement(Object[] array1, Object[] array2) {
        for (Object object1 : array1) {
            for (Object object2 : array2) {
                if (object1 != null && object1.equals(object2)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Check if the instance given by the instance reference is in a state allowing to activate the node
     * @param instance instance considered
     * @param activity reference to the activity
     * @param logger the logger to log critical issue
     * @throws InvalidActivityStateException if the activity and the given ebp instance reference do not fit together
     */
    public static void checkActivityForActivation(ExecutableInstance instance,
            EBPInstanceReference activity, Logger logger)
            throws InvalidActivityStateException {
        int nodeID = activity.getNodeID();

        ProcessConstants.NodeState nodeState = instance.getNodeState(nodeID);

        // A reference from another loop iteration of the node is rejected before its state is
        // considered.
        if (activity.getNodeIteration() != instance.getNodeIteration(nodeID)) {
            String msg = String.format("Cannot activate activity with ID = '%s' of instance with ID = '%s',"
                    + " because the activity is currently in iteration %s but not in %s!",
                    nodeID, activity.getInstanceID(),
                    instance.getNodeIteration(nodeID),
                    activity.getNodeIteration());
            throw new InvalidActivityStateException(msg);
        }

        // Only NS_ACTIVATED allows activation. The state exception carries the actual state.
        if (nodeState != ProcessConstants.NodeState.NS_ACTIVATED) {
            String msg = String.format("The activity '%1$s' of instance '%2$s' should be in state"
                    + " ACTIVATED as this is the signalled state."
                    + " But it is in state %3$s.", activity.getNodeID(), instance.getID(), nodeState.name());
            throw new InvalidActivityStateException(msg, nodeState);
        }
    }
    
    /**
     * Check, whether the activity represented by the given {@code activity} instance
     * is in {@code NodeState#NS_ACTIVATED} or {@code NodeState#NS_SELECTED}
     * and the caller agent matches the performing agent in case, the activity is
     * in {@code NodeState#NS_SELECTED}. Otherwise it is raised an appropriate 
     * state exception.
     * Pre-condition: the calling execution manager must be responsible for 
     * instance, i.e. there was a check with 
     * {@link #checkEBPInstanceReference(EBPInstanceReference, URI[], Instance)}
     * before.
     *  
     * @param activity the considered activity
     * @param agent the agent trying to start the activity
     * @param logger the logger to log critical issue
     * @throws InvalidActivityStateException if the activity and the given ebp instance reference do not fit together
     */
    public static void checkActivityForStarting(ExecutableInstance instance,
            EBPInstanceReference activity, QualifiedAgent agent, Logger logger)
            throws InvalidActivityStateException {
        int nodeID = activity.getNodeID();

        ProcessConstants.NodeState nodeState = instance.getNodeState(nodeID);

        if (activity.getNodeIteration() != instance.getNodeIteration(nodeID)) {
            String msg = String.format("Cannot start activity with ID = '%s' of instance with ID = '%s',"
                    + " because the activity is currently in iteration %s but not in %s!",
                    nodeID, activity.getInstanceID(),
                    instance.getNodeIteration(nodeID),
                    activity.getNodeIteration());
            throw new InvalidActivityStateException(msg);
        }

        // In NS_ACTIVATED any caller may start. In NS_SELECTED only the performing agent recorded
        // for the node may start.
        switch (nodeState) {
            case NS_ACTIVATED:
                break;
            case NS_SELECTED:
                QualifiedAgent agent2 = instance.getPerformingAgent(nodeID);
                // The caller agent must not be null, since equals is called on it.
                if (!agent.equals(agent2)) {
                    String msg = String.format("Cannot start activity with ID = '%s' of instance with ID = '%s',"
                            + " because the caller (agentID = '%s', orgPositionID = '%s') does not match"
                            + " the agent (agentID = '%s', orgPositionID = '%s') expected!",
                            activity.getNodeID(), activity.getInstanceID(), agent.getAgentID(), agent.getOrgPositionID(),
                            agent2.getAgentID(), agent2.getOrgPositionID());
                    throw new WrongAgentException(msg, agent2, agent);
                }
                break;
            case NS_ACTIVATED_SUPPR:
            case NS_SELECTED_SUPPR:
            case NS_NOT_ACTIVATED:
            case NS_RUNNING:
            case NS_SUSPENDED:
            case NS_SUSPENDED_SUPPR:
            case NS_FAILED:
            case NS_SKIPPED:
            case NS_COMPLETED:
            case NS_ENQUIRED:
                String msg = String.format("Cannot start activity with ID = '%s' of instance with ID = '%s',"
                        + " because the corresponding node is in state '%s' but must be in state NS_ACTIVATED or NS_SELECTED!",
                        activity.getNodeID(), activity.getInstanceID(), nodeState.name());
                throw new InvalidActivityStateException(msg, nodeState);
            // Unknown state: logged as severe. With assertions disabled, the start check then
            // passes.
            default:
                msg = String.format("Cannot start activity with ID = '%s' of instance with ID = '%s',"
                        + " because the corresponding node is in the unknown state '%s' but must be in state NS_ACTIVATED or NS_SELECTED!",
                        activity.getNodeID(), activity.getInstanceID(), nodeState.name());
                logger.log(Level.SEVERE, msg);
                assert (false);
                break;
        }
    }

    /**
     * Check if the instance given by the instance reference is in a state allowing to resume the node
     * @param eiRef reference to the activity
     * @param agent the agent trying to resume the activity
     * @param logger the logger to log critical issue
     * @param enquire is the corresponding method enquiryActivity?
     * @throws InvalidActivityStateException if the activity and the given ebp instance reference do not fit together
     */
    public static void checkActivityForResumingOrEnquiring(ExecutableInstance instance,
            EBPInstanceReference eiRef, QualifiedAgent agent, Logger logger,
            boolean enquire) throws InvalidActivityStateException {
        int nodeID = eiRef.getNodeID();
        NodeState nodeState = instance.getNodeState(nodeID);
        String method = enquire ? "enquire activity" : "resume activity";

        if (eiRef.getNodeIteration() != instance.getNodeIteration(nodeID)) {
            String msg = String.format("Cannot %s activity with ID = '%s' of instance with ID = '%s',"
                    + " because the activity is currently in iteration %s but not in %s!",
                    method, nodeID, eiRef.getInstanceID(),
                    instance.getNodeIteration(nodeID),
                    eiRef.getNodeIteration());
            throw new InvalidActivityStateException(msg);
        }

        // Both resuming and enquiring require NS_SUSPENDED. The enquire flag only changes the
        // wording, e.g. "Cannot resume activity with ID = ...".
        switch (nodeState) {
            case NS_SUSPENDED:
                break;
            case NS_ACTIVATED:
            case NS_SELECTED:
            case NS_ACTIVATED_SUPPR:
            case NS_SELECTED_SUPPR:
            case NS_NOT_ACTIVATED:
            case NS_RUNNING:
            case NS_SUSPENDED_SUPPR:
            case NS_FAILED:
            case NS_SKIPPED:
            case NS_COMPLETED:
            case NS_ENQUIRED:
                String msg = String.format("Cannot %s with ID = '%s' of instance with ID = '%s',"
                        + " because the corresponding node is in state '%s' but must be in state NS_SUSPENDED!",
                        method, eiRef.getNodeID(), eiRef.getInstanceID(), nodeState.name());
                throw new InvalidActivityStateException(msg, nodeState);
            default:
                msg = String.format("Cannot %s with ID = '%s' of instance with ID = '%s',"
                        + " because the corresponding node is in the unknown state '%s' but must be in state NS_SUSPENDED!",
                        method, eiRef.getNodeID(), eiRef.getInstanceID(), nodeState.name());
                logger.severe(msg);
                assert (false);
        }
    }

    /**
     * Check if the instance given by the instance reference is in a state allowing to reply to an enquiry for the node
     * @param eiRef reference to the activity
     * @param agent the agent trying to reply to the enquiry
     * @param logger the logger to log critical issue
     * @throws InvalidActivityStateException if the activity and the given ebp instance reference do not fit together
     */
    public static void checkActivityForReplyingEnquiry(ExecutableInstance instance,
            EBPInstanceReference eiRef, QualifiedAgent agent, Logger logger)
            throws InvalidActivityStateException {

        int nodeID = eiRef.getNodeID();
        NodeState nodeState = instance.getNodeState(nodeID);
        // The enquiries are read before the state switch. The last list entry is treated as the
        // current enquiry.
        List<Enquiry> currentEnquiries = instance.getCurrentEnquiries(eiRef.getNodeID());
        int size = currentEnquiries.size();

        switch (nodeState) {
            case NS_SUSPENDED:
            case NS_SUSPENDED_SUPPR:
                // The iteration is compared only for suspended nodes. An enquired node is not
                // checked against the iteration of the reference.
                if (eiRef.getNodeIteration() != instance.getNodeIteration(nodeID)) {
                    String msg = String.format("Cannot reply enquiry for activity with ID = '%s' of instance with ID = '%s',"
                            + " because the activity is currently in iteration %s but not in %s!",
                            nodeID, eiRef.getInstanceID(),
                            instance.getNodeIteration(nodeID),
                            eiRef.getNodeIteration());
                    throw new InvalidActivityStateException(msg);
                }
                // A suspended node needs at least one open enquiry, and the caller must be a
                // recipient of the latest one.
                if (size <= 0) {
                    String msg = String.format("Cannot reply enquiry with ID = '%s' of instance with ID = '%s',"
                            + " because the corresponding node must be in enquiry mode!",
                            eiRef.getNodeID(), eiRef.getInstanceID());
                    throw new InvalidActivityStateException(msg, nodeState);
                }
                if (!currentEnquiries.get(size - 1).getRecipients().contains(agent)) {
                    String msg = String.format("Cannot reply enquiry with ID = '%s' of instance with ID = '%s',"
                            + " because the actual agent is none of the enquiry recipients!",
                            eiRef.getNodeID(), eiRef.getInstanceID());
                    throw new InvalidActivityStateException(msg, nodeState);
                }
                break;
            case NS_ENQUIRED:
                // With open enquiries, only recipients of the latest enquiry may reply.
                if (size > 0 && !currentEnquiries.get(size - 1).getRecipients().contains(agent)) {
                    String msg = String.format("Cannot reply enquiry with ID = '%s' of instance with ID = '%s',"
                            + " because the actual agent is none of the enquiry recipients!",
                            eiRef.getNodeID(), eiRef.getInstanceID());
                    throw new InvalidActivityStateException(msg, nodeState);
                }
                if (size <= 0) {
                    // without open enquiries only the originator of the replied enquiry may reply
                    Enquiry repliedEnquiry = instance.getRepliedEnquiry(eiRef.getNodeID());
                    // A missing replied enquiry passes this test and is rejected by the next one.
                    if (repliedEnquiry != null && !repliedEnquiry.getOriginator().equals(agent)) {
                        String msg = String.format("Cannot reply enquiry with ID = '%s' of instance with ID = '%s',"
                                + " because the actual agent is not the originator of the enquiry!",
                                eiRef.getNodeID(), eiRef.getInstanceID());
                        throw new InvalidActivityStateException(msg, nodeState);

                    }
                    if (repliedEnquiry == null) {
                        String msg = String.format("Cannot reply enquiry with ID = '%s' of instance with ID = '%s',"
                                + " because the corresponding node has no enquiries!",
                                eiRef.getNodeID(), eiRef.getInstanceID());
                        throw new InvalidActivityStateException(msg, nodeState);
                    }
                }
                break;
            case NS_ACTIVATED:
            case NS_SELECTED:
            case NS_ACTIVATED_SUPPR:
            case NS_SELECTED_SUPPR:
            case NS_NOT_ACTIVATED:
            case NS_RUNNING:
            case NS_FAILED:
            case NS_SKIPPED:
            case NS_COMPLETED:
                String msg = String.format("Cannot reply enquiry with ID = '%s' of instance with ID = '%s',"
                        + " because the corresponding node is in state '%s' but must be in state NS_SUSPENDED!",
                        eiRef.getNodeID(), eiRef.getInstanceID(), nodeState.name());
                throw new InvalidActivityStateException(msg, nodeState);
            default:
                msg = String.format("Cannot reply enquiry with ID = '%s' of instance with ID = '%s',"
                        + " because the corresponding node is in the unknown state '%s' but must be in state NS_SUSPENDED!",
                        eiRef.getNodeID(), eiRef.getInstanceID(), nodeState.name());
                logger.severe(msg);
                assert (false);
        }
    }

    /**
     * Check, whether the activity represented by the given {@code activity} instance
     * is in {@code NodeState#NS_ACTIVATED}. Otherwise it is raised 
     * an appropriate state exception.
     * Pre-condition: the calling execution manager must be responsible for 
     * instance, i.e. there was a check with 
     * {@link #checkEBPInstanceReference(EBPInstanceReference, URI[], Instance)}
     * before.
     * @param activity the considered activity
     * @param agent the agent trying to select the activity
     * @param logger the logger to log critical issue
     * @throws InvalidActivityStateException if the activity and the given ebp instance reference do not fit together
     */
    public static void checkActivityForSelection(ExecutableInstance instance,
            EBPInstanceReference activity, QualifiedAgent agent, Logger logger)
            throws InvalidActivityStateException {
        int nodeID = activity.getNodeID();
        NodeState nodeState = instance.getNodeState(nodeID);

        if (activity.getNodeIteration() != instance.getNodeIteration(nodeID)) {
            String msg = String.format("Cannot select activity with ID = '%s' of instance with ID = '%s',"
                    + " because the activity is currently in iteration %s but not in %s!",
                    nodeID, activity.getInstanceID(),
                    instance.getNodeIteration(nodeID),
                    activity.getNodeIteration());
            throw new InvalidActivityStateException(msg);
        }

        // Only NS_ACTIVATED can be selected. A node that is already selected is rejected.
        switch (nodeState) {
            case NS_ACTIVATED:
                break;
            case NS_SELECTED:
            case NS_ACTIVATED_SUPPR:
            case NS_SELECTED_SUPPR:
            case NS_NOT_ACTIVATED:
            case NS_RUNNING:
            case NS_SUSPENDED:
            case NS_SUSPENDED_SUPPR:
            case NS_FAILED:
            case NS_SKIPPED:
            case NS_COMPLETED:
            case NS_ENQUIRED:
                String msg = String.format("Cannot select activity with ID = '%s' of instance with ID = '%s',"
                        + " because the corresponding node is in state '%s' but must be in state NS_ACTIVATED!",
                        activity.getNodeID(), activity.getInstanceID(), nodeState.name());
                throw new InvalidActivityStateException(msg, nodeState);
            default:
                msg = String.format("Cannot select activity with ID = '%s' of instance with ID = '%s',"
                        + " because the corresponding node is in the unknown state '%s' but must be in state NS_ACTIVATED!",
                        activity.getNodeID(), activity.getInstanceID(), nodeState.name());
                logger.severe(msg);
                assert (false);
        }
    }

    /**
     * Check, whether the activity represented by the given {@code eiRef} instance
     * is either in {@code NodeState#NS_SELECTED} and the deselector matches 
     * the performing agent OR the deselector is a supervisor OR the deselector
     * is the system. 
     * Otherwise it is raised an appropriate state exception.
     * Pre-condition: the calling execution manager must be responsible for 
     * instance, i.e. there was a check with 
     * {@link #checkEBPInstanceReference(EBPInstanceReference, URI[], Instance)}
     * before.
     * 
     * @param eiRef the considered activity
     * @param agent the agent trying to deselect the activity
     * @param logger the logger to log critical issue
     * @throws InvalidActivityStateException if the activity and the given ebp instance reference do not fit together
     */
    public static void checkActivityForDeselection(ExecutableInstance instance,
            EBPInstanceReference eiRef, QualifiedAgent agent, Logger logger,
            boolean supervisorRole, boolean systemRole) throws InvalidActivityStateException {
        final int nodeID = eiRef.getNodeID();
        final NodeState nodeState = instance.getNodeState(nodeID);

        if (eiRef.getNodeIteration() != instance.getNodeIteration(nodeID)) {
            String msg = String.format("Cannot deselect activity with ID = '%s' of instance with ID = '%s',"
                    + " because the activity is currently in iteration %s but not in %s!",
                    nodeID, eiRef.getInstanceID(),
                    instance.getNodeIteration(nodeID),
                    eiRef.getNodeIteration());
            throw new InvalidActivityStateException(msg);
        }

        // Suppressed selections can be deselected as well.
        switch (nodeState) {
            case NS_SELECTED:
            case NS_SELECTED_SUPPR:
                break;
            case NS_ACTIVATED:
            case NS_ACTIVATED_SUPPR:
            case NS_NOT_ACTIVATED:
            case NS_RUNNING:
            case NS_SUSPENDED:
            case NS_SUSPENDED_SUPPR:
            case NS_FAILED:
            case NS_SKIPPED:
            case NS_COMPLETED:
            case NS_ENQUIRED:
                String msg = String.format("Cannot deselect activity with ID = '%s' of instance with ID = '%s',"
                        + " because the corresponding node is in state '%s' but must be in state NS_SELECTED!",
                        eiRef.getNodeID(), eiRef.getInstanceID(), nodeState.name());
                throw new InvalidActivityStateException(msg, nodeState);
            default:
                msg = String.format("Cannot deselect activity with ID = '%s' of instance with ID = '%s',"
                        + " because the corresponding node is in the unknown state '%s' but must be in state NS_SELECTED!",
                        eiRef.getNodeID(), eiRef.getInstanceID(), nodeState.name());
                logger.severe(msg);
                assert (false);
        }

        // After the state check, a caller other than the performing agent needs the supervisor or
        // system role. Either flag alone skips the agent comparison.
        if (!agent.equals(instance.getPerformingAgent(nodeID))) {
            if (!systemRole && !supervisorRole) {
                QualifiedAgent agent2 = instance.getPerformingAgent(nodeID);

                String msg = "Cannot deselect activity with ID = '%s' of instance with ID = '%s',"
                        + " because the caller (agentID = '%s', orgPositionID = '%s') does not match"
                        + " the agent (agentID = '%s', orgPositionID = '%s') expected!";
                msg = String.format(msg, eiRef.getNodeID(), eiRef.getInstanceID(), agent.getAgentID(), agent.getOrgPositionID(),
                        agent2.getAgentID(), agent2.getOrgPositionID());
                throw new WrongAgentException(msg, agent2, agent);
            }
        }
    }

    /**
     * Check, whether the activity represented by the given {@code eiRef} instance
     * is in {@code NodeState#NS_RUNNING}. Otherwise it is raised 
     * an appropriate state exception.
     * <p>
     *
     * Pre-condition: the calling execution manager must be responsible for 
     * instance, i.e. there was a check with 
     * {@link #checkEBPInstanceReference(EBPInstanceReference, URI[], Instance)}
     * before.
     * <p>
     *
     * @param session the SessionToken of the FinishActivityCall
     * @param eiRef                           the considered activity
     * @param logger                          the logger to log critical issue
     * @param registry                        the registry for accessing ServiceRepository to obtain
     * 	InstanceManager of subprocess referenced by LightWeightProcess-Activity
     * @throws InvalidActivityStateException if the activity and the given ebp instance reference do not fit together
     */
    public static void checkActivityForFinishing(SessionToken session, ExecutableInstance instance,
            EBPInstanceReference eiRef, Logger logger, Registry registry)
            throws InvalidActivityStateException {
        int nodeID = eiRef.getNodeID();
        NodeState nodeState = instance.getNodeState(nodeID);

        if (eiRef.getNodeIteration() != instance.getNodeIteration(nodeID)) {
            String msg = String.format("Cannot finish activity with ID = '%s' of instance with ID = '%s',"
                    + " because the activity is currently in iteration %s but not in %s!",
                    nodeID, eiRef.getInstanceID(),
                    instance.getNodeIteration(nodeID),
                    eiRef.getNodeIteration());
            throw new InvalidActivityStateException(msg);
        }

        switch (nodeState) {
            case NS_RUNNING:
                break;
            case NS_SUSPENDED:
            case NS_FAILED:
                // Suspended or failed nodes may still be finished once at least one of their
                // subprocess instances has reached IE_FINISHED, and the first such subprocess
                // ends the check successfully. An unknown service only skips that subprocess.
                // Other exceptions from the registry or the managers propagate.
                for (UUID subprocess : instance.getNodeLWPInstanceID(eiRef.getNodeID())) {
                    try {
                        URI[] processManagerURI;
                        // The process manager URIs are resolved per subprocess ID, so each
                        // subprocess is queried at the manager the execution manager reports for
                        // it.
                        processManagerURI = registry.getServiceOfType(session, ExecutionManager.class.getSimpleName(), ExecutionManager.class).getProcessManager(session, subprocess);

                        InstanceManager instanceManager = registry.getService(session, processManagerURI, ProcessManager.class).getInstanceManager();
                        InstanceStatus instanceStatus = instanceManager.getInstanceStatus(session, subprocess);
                        InstanceExecutionStatus subProcessStatus =
                                instanceStatus.getExecutionStatus();

                        // a subprocess that has finished allows finishing
                        if (subProcessStatus == InstanceExecutionStatus.IE_FINISHED) {
                            return;
                        }
                    } catch (ServiceNotKnownException ex) {
                        // service unknown, continue with the next subprocess
                    }
                }
            // Also reached by fall-through: a suspended or failed node with no subprocess
            // instances, or none of whose subprocesses has finished, is rejected here like the other
            // states that are not running.
            case NS_ACTIVATED:
            case NS_SELECTED:
            case NS_ACTIVATED_SUPPR:
            case NS_SELECTED_SUPPR:
            case NS_NOT_ACTIVATED:
            case NS_SUSPENDED_SUPPR:
            case NS_SKIPPED:
            case NS_COMPLETED:
            case NS_ENQUIRED:
                String msg = String.format("Cannot finish the activity with ID = '%s' of instance with ID = '%s',"
                        + " because the corresponding node is in state '%s' but must be in state NS_RUNNING!",
                        nodeID, eiRef.getInstanceID(), nodeState.name());
                throw new InvalidActivityStateException(msg, nodeState);
            default:
                msg = String.format("Cannot finish the activity with ID = '%s' of instance with ID = '%s',"
                        + " because the corresponding node is in the unknown state '%s' but must be in state NS_RUNNING!",
                        nodeID, eiRef.getInstanceID(), nodeState.name());
                logger.severe(msg);
                assert (false);
        }
    }

    /**
     * Check, whether the activity represented by the given {@code eiRef} instance
     * is in the iteration given by {@code eiRef}. Otherwise it is raised 
     * an appropriate state exception.
     * <p>
     *
     * Pre-condition: the calling execution manager must be responsible for 
     * instance, i.e. there was a check with 
     * {@link #checkEBPInstanceReference(EBPInstanceReference, URI[], Instance)}
     * before.
     * <p>
     *
     * @param eiRef the considered activity
     * @param logger the logger to log critical issue
     * @throws InvalidActivityStateException if the activity and the given ebp instance reference do not fit together
     */
    public static void checkActivityForFailing(ExecutableInstance instance,
            EBPInstanceReference eiRef, Logger logger)
            throws InvalidActivityStateException {
        int nodeID = eiRef.getNodeID();

        // Only the iteration is checked. Any node state passes.
        if (eiRef.getNodeIteration() != instance.getNodeIteration(nodeID)) {
            String msg = String.format("Cannot fail activity with ID = '%s' of instance with ID = '%s',"
                    + " because the activity is currently in iteration %s but not in %s!",
                    nodeID, eiRef.getInstanceID(),
                    instance.getNodeIteration(nodeID),
                    eiRef.getNodeIteration());
            throw new InvalidActivityStateException(msg);
        }
    }

    /**
     * Check, whether the activity represented by the given {@code eiRef} instance
     * is in {@code NodeState#NS_RUNNING}. Otherwise it is raised 
     * an appropriate state exception.
     * <p>
     *
     * Pre-condition: the calling execution manager must be responsible for
     * instance, i.e. there was a check with 
     * {@link #checkEBPInstanceReference(EBPInstanceReference, URI[], Instance)}
     * before.
     * <p>
     *
     * @param eiRef the considered activity
     * @param agent the agent trying to soft reset the activity
     * @param logger the logger to log critical issue
     * @throws InvalidActivityStateException if the activity and the given ebp instance reference do not fit together
     */
    public static void checkActivityForSoftReset(ExecutableInstance instance,
            EBPInstanceReference eiRef, QualifiedAgent agent, Logger logger)
            throws InvalidActivityStateException {
        int nodeID = eiRef.getNodeID();
        NodeState nodeState = instance.getNodeState(nodeID);

        if (eiRef.getNodeIteration() != instance.getNodeIteration(nodeID)) {
            String msg = String.format("Cannot soft reset activity with ID = '%s' of instance with ID = '%s',"
                    + " because the activity is currently in iteration %s but not in %s!",
                    nodeID, eiRef.getInstanceID(),
                    instance.getNodeIteration(nodeID),
                    eiRef.getNodeIteration());
            throw new InvalidActivityStateException(msg);
        }

        switch (nodeState) {
            case NS_RUNNING:
                break;
            case NS_ACTIVATED:
            case NS_SELECTED:
            case NS_ACTIVATED_SUPPR:
            case NS_SELECTED_SUPPR:
            case NS_NOT_ACTIVATED:
            case NS_SUSPENDED:
            case NS_SUSPENDED_SUPPR:
            case NS_FAILED:
            case NS_SKIPPED:
            case NS_COMPLETED:
            case NS_ENQUIRED:
                String msg = String.format("Cannot soft reset the activity with ID = '%s' of instance with ID = '%s',"
                        + " because the corresponding node is in state '%s' but must be in state NS_RUNNING!",
                        nodeID, eiRef.getInstanceID(), nodeState.name());
                throw new InvalidActivityStateException(msg, nodeState);
            default:
                msg = String.format("Cannot soft reset the activity with ID = '%s' of instance with ID = '%s',"
                        + " because the corresponding node is in the unknown state '%s' but must be in state NS_RUNNING!",
                        nodeID, eiRef.getInstanceID(), nodeState.name());
                logger.severe(msg);
                assert (false);
        }
    }

    /**
     * Check, whether the activity represented by the given {@code eiRef} instance
     * is in {@code NodeState#NS_RUNNING} and is suspensible. Otherwise it is raised 
     * an appropriate state exception.
     * <p>
     *
     * @param instance instance to get correct node from
     * @param eiRef the considered activity
     * @param logger the logger to log critical issue
     * @throws InvalidActivityStateException if the activity and the given ebp instance reference do not fit together
     * @throws IllegalArgumentException if the node id of the given activity is incorrect
     */
    public static void checkActivityForSuspension(de.bellero.adept2.model.processmodel.Instance instance,
            EBPInstanceReference eiRef, Logger logger,
            boolean checkEBP) throws InvalidActivityStateException, IllegalArgumentException {
        int nodeID = eiRef.getNodeID();
        NodeState nodeState = instance.getNodeState(nodeID);

        // The suspensibility check runs before the iteration check, so a non-suspensible node is
        // reported as such even for an outdated reference. Nodes without an EBP skip it, and so
        // does every node when checkEBP is false.
        if (checkEBP) {
            // checking whether the activity is suspensible...
            ExecutableBusinessProcess ebp = instance.getTemplate().getNode(nodeID).getExecutableBusinessProcess();

            if (ebp != null && !ebp.getExecutionControlProperties().isSuspensible()) {
                String msg = String.format("Cannot suspend activity with ID = '%s' of instance with ID = '%s',"
                        + " because this activity is not suspensible!",
                        eiRef.getNodeID(), eiRef.getInstanceID());
                throw new InvalidActivityStateException(msg, nodeState);
            }
        }

        if (eiRef.getNodeIteration() != instance.getNodeIteration(nodeID)) {
            String msg = String.format("Cannot suspend activity with ID = '%s' of instance with ID = '%s',"
                    + " because the activity is currently in iteration %s but not in %s!",
                    nodeID, eiRef.getInstanceID(),
                    instance.getNodeIteration(nodeID),
                    eiRef.getNodeIteration());
            throw new InvalidActivityStateException(msg);
        }

        String msg;
        switch (nodeState) {
            case NS_RUNNING:
                break;
            case NS_ACTIVATED:
            case NS_SELECTED:
            case NS_ACTIVATED_SUPPR:
            case NS_SELECTED_SUPPR:
            case NS_NOT_ACTIVATED:
            case NS_SUSPENDED:
            case NS_SUSPENDED_SUPPR:
            case NS_FAILED:
            case NS_SKIPPED:
            case NS_COMPLETED:
            case NS_ENQUIRED:
                // This message omits the state name. The state is passed with the exception.
                msg = String.format("Cannot suspend activity with ID = '%s' of instance with ID = '%s',"
                        + " because this activity is not in state NS_RUNNING!",
                        nodeID, eiRef.getInstanceID());
                throw new InvalidActivityStateException(msg, nodeState);
            default:
                msg = String.format("Cannot suspend activity with ID = '%s' of instance with ID = '%s',"
                        + " because the corresponding node is in the unknown state '%s'!",
                        nodeID, eiRef.getInstanceID(), nodeState.name());
                logger.log(Level.SEVERE, msg);
                assert (false);
        }
    }

    /**
     * Check, whether the execution context of activity and of the instance it
     * belongs is readable. If not, it is raised an appropriate state
     * exception.
     * <p>
     *
     * @param instance instance to get correct node from
     * @param eiRef the considered activity
     * @param agent the agent trying to access the context
     * @param logger the logger to log critical issue
     * @throws InvalidActivityStateException if the activity and the given ebp instance reference do not fit together
     */
    public static void checkActivityForRetrievingContext(ExecutableInstance instance,
            EBPInstanceReference eiRef, QualifiedAgent agent, Logger logger)
            throws InvalidActivityStateException {
        int nodeID = eiRef.getNodeID();
        NodeState nodeState = instance.getNodeState(nodeID);
        QualifiedAgent perfAgent = instance.getPerformingAgent(nodeID);

        if (eiRef.getNodeIteration() != instance.getNodeIteration(nodeID)) {
            String msg = "Cannot retrieve the execution context of activity at node '%s' of instance '%s',"
                    + " because the activity is currently in iteration %s but not in %s!";
            msg = String.format(msg, nodeID, eiRef.getInstanceID(),
                    instance.getNodeIteration(nodeID),
                    eiRef.getNodeIteration());
            throw new InvalidActivityStateException(msg);
        }

        Node node = instance.getTemplate().getNode(nodeID);
        String msg;
        switch (nodeState) {
            case NS_SUSPENDED:
                // A suspended node of a group is readable without comparing agents. A suspended
                // node without a group name falls through to the agent check below.
                if (StringTools.hasValue(node.getGroupName())) {
                    // nodes of a group are readable without checking the agent
                    break;
                }
            case NS_SELECTED:
            case NS_SELECTED_SUPPR:
            case NS_RUNNING:
            case NS_SUSPENDED_SUPPR:
                if (!agent.equals(perfAgent)) {
                    msg = "Cannot retrieve the execution context of activity at node '%s' of instance '%s',"
                            + " because the activity is currently not assigned to the requesting agent '%s'.";
                    msg = String.format(msg, eiRef.getNodeID(), eiRef.getInstanceID(), perfAgent);
                    throw new InvalidActivityStateException(msg);
                }
                break;
            case NS_ACTIVATED:
            case NS_ENQUIRED:
                if (StringTools.hasValue(node.getGroupName())) {
                    // nodes of a group are readable in these states as well
                    break;
                }
            // Activated or enquired nodes outside a group fall through to here and are rejected
            // like the following states.
            case NS_ACTIVATED_SUPPR:
            case NS_NOT_ACTIVATED:
            case NS_FAILED:
            case NS_SKIPPED:
            case NS_COMPLETED:
                msg = "Cannot retrieve the execution context of activity at node '%s' of instance '%s',"
                        + " because the activity is currently in state %s but must be in state"
                        + " NS_SELECTED, NS_RUNNING or NS_SUSPENDED.";
                msg = String.format(msg, eiRef.getNodeID(), eiRef.getInstanceID(), nodeState.name());
                throw new InvalidActivityStateException(msg, nodeState);
            default:
                msg = "Cannot retrieve the execution context of activity at node '%s' of instance '%s',"
                        + " because the corresponding done is in the unknown state %s but must be in state"
                        + " NS_SELECTED, NS_RUNNING or NS_SUSPENDED.";
                msg = String.format(msg, eiRef.getNodeID(), eiRef.getInstanceID(), nodeState.name());
                logger.severe(msg);
                assert (false);
        }
    }

    /**
     * Check, whether the activity represented by the given {@code eiRef} instance
     * is in {@code NodeState#NS_ACTIVATED}, {@code NodeState#NS_SELECTED},
     * {@code NodeState#NS_ACTIVATED_SUPPR}, {@code NodeState#NS_SELECTED_SUPPR}
     * {@code NodeState#NS_NOT_ACTIVATED}, {@code NodeState#NS_RUNNING},
     * {@code NodeState#NS_SUSPENDED} or {@code NodeState#NS_SUSPENDED_SUPPR}.
     * Otherwise it is raised an appropriate state exception.
     * <p>
     *
     * Pre-condition: the calling execution manager must be responsible for 
     * instance, i.e., there was a check with 
     * {@link #checkEBPInstanceReference(EBPInstanceReference, URI[], Instance)}
     * before.
     * <p>
     *
     * @param instance instance to get correct node from
     * @param eiRef the considered activity
     * @param logger the logger to log critical issue
     * @throws InvalidActivityStateException if the activity and the given ebp instance reference do not fit together
     */
    public static void checkActivityForAbortion(de.bellero.adept2.model.processmodel.Instance instance,
            EBPInstanceReference eiRef, Logger logger)
            throws InvalidActivityStateException {
        int nodeID = eiRef.getNodeID();
        NodeState nodeState = instance.getNodeState(nodeID);

        if (eiRef.getNodeIteration() != instance.getNodeIteration(nodeID)) {
            String msg = String.format("Cannot abort activity with ID = '%s' of instance with ID = '%s',"
                    + " because the activity is currently in iteration %s but not in %s!",
                    nodeID, eiRef.getInstanceID(),
                    instance.getNodeIteration(nodeID),
                    eiRef.getNodeIteration());
            throw new InvalidActivityStateException(msg);
        }

        String msg;
        // Every state before termination allows abortion. NS_ENQUIRED counts with the terminated
        // states here.
        switch (nodeState) {
            case NS_ACTIVATED:
            case NS_SELECTED:
            case NS_ACTIVATED_SUPPR:
            case NS_SELECTED_SUPPR:
            case NS_NOT_ACTIVATED:
            case NS_RUNNING:
            case NS_SUSPENDED:
            case NS_SUSPENDED_SUPPR:
                break;
            case NS_FAILED:
            case NS_SKIPPED:
            case NS_COMPLETED:
            case NS_ENQUIRED:
                msg = String.format("Cannot abort activity with ID = '%s' of instance with ID = '%s',"
                        + " because this activity is already terminated!",
                        eiRef.getNodeID(), eiRef.getInstanceID());
                throw new InvalidActivityStateException(msg, nodeState);
            default:
                msg = String.format("Cannot abort activity with ID = '%s' of instance with ID = '%s',"
                        + " because the corresponding node is in the unknown state '%s'!",
                        eiRef.getNodeID(), eiRef.getInstanceID(), nodeState.name());
                logger.log(Level.SEVERE, msg);
                assert (false);
        }
    }

    /**
     * Check, whether the activity represented by the given {@code eiRef} instance
     * is in {@code NodeState#NS_RUNNING}, {@code NodeState#NS_SUSPENDED},
     * {@code NodeState#NS_SUSPENDED_SUPPR} or {@code NodeState#NS_FAILED}
     * and, if {@code checkEBP} is set, whether it is resettable.
     * Otherwise it is raised an appropriate state exception.
     * <p>
     *
     * Pre-condition: the calling execution manager must be responsible for 
     * instance, i.e., there was a check with 
     * {@link #checkEBPInstanceReference(EBPInstanceReference, URI[], Instance)}
     * before.
     * <p>
     *
     * @param instance instance to get correct node from
     * @param eiRef the considered activity
     * @param logger the logger to log critical issue
     * @throws InvalidActivityStateException if the activity and the given ebp instance reference do not fit together
     */
    public static void checkActivityForHardReset(de.bellero.adept2.model.processmodel.Instance instance,
            EBPInstanceReference eiRef, Logger logger, boolean checkEBP)
            throws InvalidActivityStateException {
        int nodeID = eiRef.getNodeID();
        NodeState nodeState = instance.getNodeState(nodeID);

        // As for suspension, resettability is checked before the iteration, and only for nodes
        // with an EBP.
        if (checkEBP) {
            // checking whether the activity is resettable...
            ExecutableBusinessProcess ebp = instance.getTemplate().getNode(nodeID).getExecutableBusinessProcess();

            if (ebp != null && !ebp.getExecutionControlProperties().isResettable()) {
                String msg = String.format("Cannot hard reset activity with ID = '%s' of instance with ID = '%s',"
                        + " because this activity is not resettable!",
                        eiRef.getNodeID(), eiRef.getInstanceID());
                throw new InvalidActivityStateException(msg, nodeState);
            }
        }

        if (eiRef.getNodeIteration() != instance.getNodeIteration(nodeID)) {
            String msg = String.format("Cannot hard reset activity with ID = '%s' of instance with ID = '%s',"
                    + " because the activity is currently in iteration %s but not in %s!",
                    nodeID, eiRef.getInstanceID(),
                    instance.getNodeIteration(nodeID),
                    eiRef.getNodeIteration());
            throw new InvalidActivityStateException(msg);
        }

        String msg;
        // Hard reset accepts running, suspended and failed nodes, but not activated or selected
        // ones.
        switch (nodeState) {
            case NS_SUSPENDED:
            case NS_SUSPENDED_SUPPR:
            case NS_FAILED:
            case NS_RUNNING:
                break;
            case NS_ACTIVATED:
            case NS_SELECTED:
            case NS_ACTIVATED_SUPPR:
            case NS_SELECTED_SUPPR:
            case NS_NOT_ACTIVATED:
            case NS_SKIPPED:
            case NS_COMPLETED:
            case NS_ENQUIRED:
                msg = String.format("Cannot reset activity with ID = '%s' of instance with ID = '%s',"
                        + " because this activity is in state '%s'!",
                        eiRef.getNodeID(), eiRef.getInstanceID(), nodeState.name());
                throw new InvalidActivityStateException(msg, nodeState);
            default:
                msg = String.format("Cannot reset activity with ID = '%s' of instance with ID = '%s',"
                        + " because the corresponding node is in the unknown state '%s'!",
                        eiRef.getNodeID(), eiRef.getInstanceID(), nodeState.name());
                logger.log(Level.SEVERE, msg);
                assert (false);
        }
    }

    /**
     * Check the node state after resetting an activity
     * @param instance instance to get correct node from
     * @param eiRef the considered activitys
     * @param logger the logger to log critical issue
     * @throws InvalidActivityStateException if the activity and the given ebp instance reference do not fit together
     */
    public static void checkActivityAfterReset(de.bellero.adept2.model.processmodel.Instance instance,
            EBPInstanceReference eiRef, Logger logger)
            throws InvalidActivityStateException {
        int nodeID = eiRef.getNodeID();
        NodeState nodeState = instance.getNodeState(nodeID);

        if (eiRef.getNodeIteration() != instance.getNodeIteration(nodeID)) {
            String msg = "Cannot hard reset activity with ID = '%s' of instance with"
                    + " ID = '%s', because the activity is currently in iteration %s but not in %s!";
            msg = String.format(msg, nodeID, eiRef.getInstanceID(),
                    instance.getNodeIteration(nodeID),
                    eiRef.getNodeIteration());
            throw new InvalidActivityStateException(msg);
        }

        String msg = null;
        String cause = null;
        switch (nodeState) {
            // After a reset the node must be back in an activated, suspended or failed state,
            // suppressed variants included.
            case NS_ACTIVATED:
            case NS_ACTIVATED_SUPPR:
            case NS_SUSPENDED:
            case NS_SUSPENDED_SUPPR:
            case NS_FAILED:
                break;
            case NS_RUNNING:
                // A running subprocess activity passes only if it has no subprocess instances.
                // Otherwise the message lists them. A plain activity in NS_RUNNING falls through
                // with no cause set and gets the generic state message.
                if (!eiRef.getType().isActivity()) {
                    // a running subprocess activity without subprocess instances is fine
                    List<UUID> subs = instance.getNodeLWPInstanceID(nodeID);
                    if (subs.isEmpty()) {
                        break;
                    }
                    StringBuilder c = new StringBuilder();
                    c.append("subprocess activity has the following subprocess ");
                    c.append("instances that may still be running: ");
                    for (UUID uuid : instance.getNodeLWPInstanceID(nodeID)) {
                        c.append(uuid);
                        c.append(", ");
                    }
                    // Strips the trailing ", " after the last ID. The list is not empty here, so
                    // at least two characters exist. Example: IDs a and b give "...may still be
                    // running: a, b".
                    c.delete(c.length() - 2, c.length());
                    cause = c.toString();
                }
            case NS_SELECTED:
            case NS_SELECTED_SUPPR:
            case NS_NOT_ACTIVATED:
            case NS_SKIPPED:
            case NS_COMPLETED:
            case NS_ENQUIRED:
                // Only empty when no subprocess list was built above.
                if (cause == null) {
                    cause = "activity is in state '%s'!";
                    cause = String.format(cause, nodeState.name());
                }
                msg = "Cannot reset %sactivity with ID = '%s' of instance with ID = '%s',"
                        + " because this %s";
                // Example: for a subprocess activity this reads "Cannot reset subprocess activity
                // with ID = '5' ... because this subprocess activity has the following ...". A
                // plain activity gets no prefix and ends with "because this activity is in state
                // 'NS_COMPLETED'!".
                msg = String.format(msg, eiRef.getType().isActivity() ? "" : "subprocess ",
                        eiRef.getNodeID(), eiRef.getInstanceID(), cause);
                throw new InvalidActivityStateException(msg, nodeState);
            default:
                msg = "Cannot reset activity with ID = '%s' of instance with ID = '%s',"
                        + " because the corresponding node is in the unknown state '%s'!";
                msg = String.format(msg, eiRef.getNodeID(), eiRef.getInstanceID(), nodeState.name());
                logger.log(Level.SEVERE, msg);
                assert (false);
        }
    }

    /**
     * Wrap LockExceptions into an internal service exception.
     */
    public static InternalServiceException wrapLockException(LockException ex,
            String method, int nodeID, UUID instanceID) {
        String msg = "Cannot '%s' with ID = '%s' of instance with "
                + " ID = '%s', because cannot get a lock for the instance!";
        msg = String.format(msg, method, nodeID, instanceID);
        // The lock exception is kept as the cause.
        return new InternalServiceException(msg, ex);
    }

    /**
     * Fires all necessary properties to the update manager if a node
     * (and possibly corresponding data elements) changes the state.
     * It is the responsibility of the caller of this method to lock
     * the instance before this call.
     *
     * @param updateManager a reference to the update manager
     * @param activity the activity which changes the state
     * @param instance the instance which is related to the activity
     * @param newNodeState the new state of the node
     * @param logger the logger of this class
     */
    public static void fireActivityStateChanged(UpdateManager updateManager,
            EBPInstanceReference activity, Instance instance, NodeState newNodeState, Logger logger) {

        Template template = instance.getTemplate();
        int nodeID = activity.getNodeID();
        Node node = template.getNode(nodeID);

        // The node state and the activity state property are fired for every transition, before
        // any edges or data elements.
        updateManager.firePropertyChange(node, UpdateManager.NodeProperties.NODE_STATE);
        updateManager.firePropertyChange(activity, "ActivityState",
                newNodeState);

        // Only transitions into NS_NOT_ACTIVATED, NS_FAILED, NS_SKIPPED, NS_COMPLETED or
        // NS_ENQUIRED also fire the outgoing control and sync edges and the data elements the node
        // writes. The other states only fire the node itself.
        switch (newNodeState) {
            case NS_ACTIVATED:
            case NS_SELECTED:
            case NS_ACTIVATED_SUPPR:
            case NS_SELECTED_SUPPR:
            case NS_RUNNING:
            case NS_SUSPENDED:
            case NS_SUSPENDED_SUPPR:
                break;
            case NS_NOT_ACTIVATED:
            case NS_FAILED:
            case NS_SKIPPED:
            case NS_COMPLETED:
            case NS_ENQUIRED:
                // fireing all out control and sync edges ...
                for (int succ : template.getSuccByEdgeType(nodeID, ProcessConstants.EdgeType.ET_CONTROL)) {
                    updateManager.firePropertyChange(template.getEdge(nodeID, succ,
                            ProcessConstants.EdgeType.ET_CONTROL), UpdateManager.EdgeProperties.EDGE_STATE);
                }
                for (int succ : template.getSuccByEdgeType(nodeID, ProcessConstants.EdgeType.ET_SYNC)) {
                    updateManager.firePropertyChange(template.getEdge(nodeID, succ,
                            ProcessConstants.EdgeType.ET_SYNC), UpdateManager.EdgeProperties.EDGE_STATE);
                }
                // firing all write data elements ...
                int[] writtenDataElements = template.getDataElementsForNode(nodeID, ActivityConstants.AccessType.WRITE);
                for (int dataElementID : writtenDataElements) {
                    updateManager.firePropertyChange(template.getDataElement(dataElementID),
                            UpdateManager.DataElementProperties.DE_NAME);
                }
                break;
            default:
                final String errorMsg = String.format("The new node state '%s' of node '%s' belonging to instance "
                        + "'%s' is unknown to the 'fireActivityStateChanged'-method!",
                        newNodeState.name(), activity.getNodeID(), activity.getInstanceID());
                logger.log(Level.SEVERE, errorMsg);
                assert (false);
                break;
        }
        // Changes are sent once at the end. For an unknown state this happens only with assertions
        // disabled.
        updateManager.sendPropertyChanges();
    }

    /**
     * Creating an instance of {@link ExecutableBusinessProcessInstance} if a {@link DummyActivityInstance}
     * or {@link DummyDecisionActivityInstance} shall be used.
     * @param session session token
     * @param eiRef a reference of the activity represented by this {@link ExecutableBusinessProcessInstance}
     * @param instance the related instance the activity belongs to
     * @param adept2DefaultComponentFactory the component factory to create the dummy activity
     * @param executionFactory the execution factory to create
     * @param dataContext the parameter data context holding the data of the instance
     * @param nodeDataContainer the input data for according data elements
     * @return A valid instance of {@link ExecutableBusinessProcessInstance}
     */
    public static ExecutableBusinessProcessInstance setUpEBPInstance(SessionToken session,
            EBPInstanceReference eiRef, Instance instance,
            ADEPT2DefaultComponentFactory adept2DefaultComponentFactory,
            ExecutionFactory executionFactory, ParameterDataContext dataContext,
            InputDataContainer nodeDataContainer, ModelViewerProvider pluginRegistry,
            SystemDataFormatterFactory formatterFactory) {

        // Uses forExecution false, so the auto start time of the node is added to the user
        // attributes. View-only and manual decision selection are off.
        return setUpEBPInstance(session, eiRef, instance, adept2DefaultComponentFactory, executionFactory,
                dataContext, nodeDataContainer, pluginRegistry, formatterFactory, false, false, false);
    }

    /**
     * Creating an instance of {@link ExecutableBusinessProcessInstance} if a {@link DummyActivityInstance}
     * or {@link DummyDecisionActivityInstance} shall be used.
     * @param session session token
     * @param eiRef a reference of the activity represented by this {@link ExecutableBusinessProcessInstance}
     * @param instance the related instance the activity belongs to
     * @param adept2DefaultComponentFactory the component factory to create the dummy activity
     * @param executionFactory the execution factory to create
     * @param dataContext the parameter data context holding the data of the instance
     * @param nodeDataContainer the input data for according data elements
     * @param pluginRegistry Plugin registry to obtain the SystemDataFormatter
     * @param forExecution if {@code false}, the auto start time of the node is added as user attribute
     * @param viewOnly determines whether an activity is view only
     * @param manualDecisionSelection determines whether an activity of class DommyDecisionActivity /
     * 	or DescicionActivity must be created
     * @return A valid instance of {@link ExecutableBusinessProcessInstance}
     */
    public static ExecutableBusinessProcessInstance setUpEBPInstance(SessionToken session,
            EBPInstanceReference eiRef, Instance instance,
            ADEPT2DefaultComponentFactory adept2DefaultComponentFactory,
            ExecutionFactory executionFactory, ParameterDataContext dataContext,
            InputDataContainer nodeDataContainer, ModelViewerProvider pluginRegistry,
            SystemDataFormatterFactory formatterFactory, boolean forExecution,
            boolean viewOnly, boolean manualDecisionSelection) {
        ExecutableBusinessProcessInstance ebpInstance;
        Template template = instance.getTemplate();
        Node node = template.getNode(eiRef.getNodeID());

        // The EBP, name and plugin data below are read from the proxy returned here, not from the
        // template node.
        node = ParameterRefResolver.getProxy(node, Node.class, nodeDataContainer, session,
                pluginRegistry, formatterFactory);

        ExecutableBusinessProcess ebp = node.getExecutableBusinessProcess();
        Map<String, String> translationAttributes = new HashMap<>();
        // global data
        PluginData pluginData = template.getPluginData("ProcessLocalisation");
        if (pluginData != null) {
            // note: names may not exist in all languages!
            for (Map.Entry<String, String> entry : pluginData.getPluginData().entrySet()) {
                // convert the template names ...
                String key = entry.getKey();
                // Template names keyed "Name.<suffix>" are renamed, e.g. "Name.en" becomes
                // "ProcessTemplateName.en". Other template keys are dropped.
                if (key.startsWith("Name.")) {
                    StringBuilder sb = new StringBuilder(key);
                    sb.replace(0, "Name".length(), "ProcessTemplateName");
                    key = sb.toString();
                    translationAttributes.put(key, entry.getValue());
                }
            }
        }

        // instance data
        pluginData = instance.getPluginData("ProcessLocalisation");
        if (pluginData != null) {
            for (Map.Entry<String, String> entry : pluginData.getPluginData().entrySet()) {
                String key = entry.getKey();
                // Instance names are renamed the same way, e.g. "Name.en" becomes
                // "ProcessInstanceName.en".
                if (key.startsWith("Name.")) {
                    StringBuilder sb = new StringBuilder(key);
                    sb.replace(0, "Name".length(), "ProcessInstanceName");
                    key = sb.toString();
                    translationAttributes.put(key, entry.getValue());
                }
            }
        }
        
        // activity data
        pluginData = node.getPluginData("ProcessLocalisation");
        if (pluginData != null) {
            // All node localisation keys are copied unchanged. Being added last, they override any
            // earlier key with the same name.
            translationAttributes.putAll(pluginData.getPluginData());
        }

        // An empty map means no localisation at all and is passed on as null.
        if (translationAttributes.size() > 0) {
            pluginData = new DefaultPluginData("ProcessLocalisation",
                    translationAttributes);
        } else {
            pluginData = null;
        }

        Map<String, String> addUserAttrs;
        if (!forExecution) {
            addUserAttrs = new HashMap<>();
            // Example: node 7 reads the instance attribute "AutoStartTime.7" and passes it on
            // under the plain key "AutoStartTime". An absent value adds nothing.
            String key = String.format("%s.%s", "AutoStartTime", eiRef.getNodeID());
            String value = instance.getUserAttributeValue(key);
            if (value != null) {
                addUserAttrs.put("AutoStartTime", value);
            }
        } else {
            // For execution no additional user attributes are passed.
            addUserAttrs = Collections.emptyMap();
        }

        // A node without an EBP is recognised as the start or end node by equality with the
        // template's nodes. Any other such node becomes a dummy activity, and only the dummy
        // receives the localisation.
        if (ebp == null) {
            // seems to be a dummy activity
            if (node.equals(template.getStartNode())) {
                ebpInstance = adept2DefaultComponentFactory.getStartActivityInstance(template, node,
                        dataContext, instance.getName());
            } else if (node.equals(template.getEndNode())) {
                ebpInstance = adept2DefaultComponentFactory.getEndActivityInstance(template, node,
                        dataContext, instance.getName());
            } else {
                ebpInstance = adept2DefaultComponentFactory.getDummyActivityInstance(template, node,
                        dataContext, instance.getName(), pluginData);
            }
        } else {
            // Manual decision selection turns any node with an EBP into a dummy decision instance.
            // View-only and the added user attributes are then not used.
            if (manualDecisionSelection) {
                // manual decision selection uses a dummy decision activity
                ebpInstance = adept2DefaultComponentFactory.getDummyDecisionActivityInstance(
                        template, node, dataContext, instance.getName(), pluginData);
            } else {
                ebpInstance = getEBPInstance(node, executionFactory, dataContext, instance.getName(),
                        template.getProcessType(), template.getVersion(), 
                        template.getName(), pluginData, viewOnly, addUserAttrs);
            }
        }

        return ebpInstance;
    }

    /**
     * Give back the TerminationSignalDelay of the session
     * @return 0 if it wasn't set, -1 if it could not be parsed
     */
    public static long getTerminationSignalDelay(SessionToken session)
    {
        // An absent attribute gives 0. Text that is not a valid long gives -1, including values
        // beyond the long range or with surrounding spaces. A negative number stored in the
        // attribute is returned unchanged.
        long ret = 0;

        String userAtt = session.getAdditionalAttributeValue("TerminationSignalDelay");
        if (userAtt != null)
        {
            try
            {
                ret = Long.parseLong(userAtt);
            }
            catch (NumberFormatException nfe)
            {
                ret = -1;
            }
        }

        return ret;
    }
}
