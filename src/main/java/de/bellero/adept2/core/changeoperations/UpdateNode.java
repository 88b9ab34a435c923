package de.bellero.adept2.core.changeoperations;

import de.bellero.adept2.core.orgmodelmanager.parser.AtomicEntityExpression;
import de.bellero.adept2.core.orgmodelmanager.parser.AtomicSelection;
import de.bellero.adept2.core.orgmodelmanager.parser.EntityExpression;
import de.bellero.adept2.core.orgmodelmanager.parser.OrgPolicyParser;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.common.paramref.ParameterRef;
import de.bellero.adept2.model.common.systemdata.SystemDataTools;
import de.bellero.adept2.model.globals.ProcessConstants.NodeProperty;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.globals.ProcessConstants.NodeType;
import de.bellero.adept2.model.orgmodel.CmpOperator;
import de.bellero.adept2.model.orgmodel.EntityType;
import de.bellero.adept2.model.orgmodel.OrgPolicyReport;
import de.bellero.adept2.model.processmodel.ChangePrimitives;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.systemdata.Dependency;
import de.bellero.adept2.model.processmodel.systemdata.SystemDataProducer;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ResultType;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import nl.GlobalMessagesLoader;

/**
 * The Class UpdateNode. <br>
 * Provides methods for checking the possibility to change properties of one node of the process and for the execution of the change.
 */
public class UpdateNode
{
    /**
     * Logger shared by all operations of this class.
     */
    protected static final Logger logger = LoggerTools.getLogger(UpdateNode.class);
    
    /** The Constant CHECK_ID. */
    private static final String CHECK_ID = "Update Node";
    
    // ---------------------------------------------------------------------------------------------------------
    // Operations on the process template
    // ---------------------------------------------------------------------------------------------------------
    
    /**
     * This method determines if the changing a given property or given properties of the node is allowed / possible.<br>
     * The process template itself is unchanged.<br>
     * There are no checks on the resulting process graph made.<br>
     * This operation can only be applied to an unused process template.
     * 
     * @param template
     *     the given process template
     * @param node
     *     the given node to be analyzed
     * @param nodeProperties
     *     the node properties to be updated.
     * @return true, if the update of the given properties of the node is allowed / possible otherwise false (if the given process elements don't exist
     *     within the process graph)
     */
    public static boolean isPossible(Template template, Node node, NodeProperty ... nodeProperties)
    {
        for(NodeProperty nodeProperty : nodeProperties)
            if ((nodeProperty == NodeProperty.CONNECTOR_PARAMETER_MAPPING) || (nodeProperty == NodeProperty.EXECUTABLE_BUSINESS_PROCESS)
                || (nodeProperty == NodeProperty.ID))
                throw new IllegalArgumentException("The given property/properties can't be changed with this operation.");
            
        // This overload throws for ID, EXECUTABLE_BUSINESS_PROCESS and
        // CONNECTOR_PARAMETER_MAPPING. The report-taking overload instead returns false with a
        // failure entry for them.
        return UpdateNode.isPossible(template, node, null, nodeProperties);
    }
    
    /**
     * This method determines if the changing a given property or given properties of the node is allowed / possible.<br>
     * The process template itself is unchanged.<br>
     * There are no checks on the resulting process graph made.<br>
     * This operation can only be applied to an unused process template.
     * 
     * @param process
     *     the given process template
     * @param node
     *     the given node to be analyzed
     * @param checkReport
     *     The check report, os <code>null</code> if no report shall be created.
     * @param nodeProperties
     *     the node properties to be updated.
     * @return true, if the update of the given properties of the node is allowed / possible otherwise false (if the given process elements don't exist
     *     within the process graph)
     */
    public static boolean isPossible(Template process, Node node, CheckReport checkReport, NodeProperty ... nodeProperties)
    {
        // Check: node may exist
        if(!enoughParameter(node, process, checkReport))
            return false;
            
        // for START_FLOW and END_FLOW NodeProperties may not be changes
        NodeType nodeType = process.getNodeType(node.getID());
        // Start and end flow nodes are rejected whatever properties are requested, even an empty
        // array. For any other existing node, an empty array yields true.
        if(nodeType == NodeType.NT_STARTFLOW || nodeType == NodeType.NT_ENDFLOW)
        {
            if(checkReport != null)
            {
                // create check report entry
                URI[] affectedElements = new URI[]{ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node)};
                LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, affectedElements, "ChangeOp.StartEndNodeNoChange",
                    GlobalMessagesLoader.getProvider());
            }
            return false;
        }
        
        // The properties are read from the node passed in.
        Node tmpNode = node;
        
        for(NodeProperty nodeProperty : nodeProperties)
        {
            // the ID may not be exchanged
            if(nodeProperty == NodeProperty.ID)
            {
                if(checkReport != null)
                {
                    // create check report entry
                    URI[] affectedElements = new URI[]{ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node,
                        nodeProperty.toString())};
                    LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, affectedElements, "ChangeOp.NodeIdNoChange",
                        GlobalMessagesLoader.getProvider());
                }
                return false;
            }
            
            // Check: param refs (System Data Elements)
            ParameterRef[] referredElements;
            // Each text property is scanned for parameter references to system data elements. Any
            // reference found makes the property unchangeable through this operation. The values
            // come from the given node, not from the node stored in the template.
            switch(nodeProperty)
            {
                case NAME:
                    referredElements = SystemDataTools.findParameterReferences(tmpNode.getName());
                    break;
                case DESCRIPTION:
                    referredElements = SystemDataTools.findParameterReferences(tmpNode.getDescription());
                    break;
                case STAFF_ASSIGNMENT_RULE:
                    referredElements = SystemDataTools.findParameterReferences(tmpNode.getStaffAssignmentRule());
                    break;
                case GROUP_NAME:
                    referredElements = SystemDataTools.findParameterReferences(tmpNode.getGroupName());
                    break;
                case GROUP_EXECUTION_CONTEXT:
                    // CHECK: may be not allowed! in fact to be changed but to be directly written to autonomic activities.
                    continue;
                    // the given actual sub process may stay constant in every case
                case EXECUTABLE_BUSINESS_PROCESS:
                case CONNECTOR_PARAMETER_MAPPING:
                    if(checkReport != null)
                    {
                        // create check report entry
                        URI[] affectedElements = new URI[]{ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node,
                            nodeProperty.toString())};
                        LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, affectedElements, "ChangeOp.ActChange",
                            GlobalMessagesLoader.getProvider());
                    }
                    return false;
                case USER_ATTRIBUTE:
                    // all SystemDataElements are allowed to be set
                    referredElements = new ParameterRef[0];
                    break;
                // AUTO_START is allowed if auto start is disabled on the given node, or if
                // the staff assignment rule allows it (see autoStartEnabled). The properties
                // listed after AUTO_START are examined as well.
                case AUTO_START:
                    // given values for autostart may be overwritten only if they are consistent with the staff assignment.
                    if (node.isAutoStartEnabled() && !autoStartEnabled(process, node)) return false;
                    continue;
                default:
                    // A property with no case here is a programming error, so it is thrown rather
                    // than reported.
                    throw new IllegalArgumentException("Handling for the node property '" + nodeProperty.name() + "' is not implemented");
            }
            // the number of found SystemDataElement references must be zero
            // otherwise their occurrence is not allowed (SystemDataTools.findParameterReferences() returns only non
            // null values)
            if(referredElements.length != 0)
            {
                if(checkReport != null)
                {
                    // create check report entry
                    URI[] affectedElements = new URI[]{ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node,
                        nodeProperty.toString())};
                    
                    LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, affectedElements, "ChangeOp.ParamRefChange",
                        GlobalMessagesLoader.getProvider(), NonLocalisedString.nonLoc(nodeProperty));
                }
                return false;
            }
        }
        
        // all given properties of the node can be changed
        return true;
    }
    
    // ---------------------------------------------------------------------------------------------------------
    // Operations on the process instance
    // ---------------------------------------------------------------------------------------------------------
    
    /**
     * This method determines if the changing a given property or given properties of the node is allowed / possible.<br>
     * The process instance itself is unchanged.<br>
     * There are no checks on the resulting process graph made.<br>
     * This operation can be applied to a process instance that is running or has not been started.
     * 
     * @param instance
     *     the given process instance
     * @param node
     *     the given node to be analyzed
     * @param nodeProperties
     *     the NodeProperties for the future node
     * @return true, if the update of the given properties of the node is allowed / possible otherwise false (if the given process elements don't exist
     *     within the process graph)
     */
    public static boolean isPossible(ChangeableInstance instance, Node node, NodeProperty ... nodeProperties)
    {
        // Passes a null report, so the reasons for a false result are not recorded.
        return isPossible(instance, node, null, nodeProperties);
    }
    
    /**
     * This method determines if the changing a given property or given properties of the node is allowed / possible.<br>
     * The process instance itself is unchanged.<br>
     * There are no checks on the resulting process graph made.<br>
     * This operation can be applied to a process instance that is running or has not been started.
     * 
     * @param instance
     *     the given process instance
     * @param node
     *     the given node to be analyzed
     * @param checkReport
     *     The check report, os <code>null</code> if no report shall be created.
     * @param nodeProperties
     *     the NodeProperties for the future node
     * @return true, if the update of the given properties of the node is allowed / possible otherwise false (if the given process elements don't exist
     *     within the process graph)
     */
    public static boolean isPossible(ChangeableInstance instance, Node node, CheckReport checkReport, NodeProperty ... nodeProperties)
    {
        // Node existence is checked against the instance's template before the node state is read.
        // The template check runs last, so a state failure is reported before any property
        // failure.
        Template template = instance.getTemplate();
        // Check: node may exist
        if(!enoughParameter(node, template, checkReport))
            return false;
            
        // check instance compliance
        NodeState nodeState = instance.getNodeState(node.getID());
        
        // we do not care about ?-states and SUPPRESSED State, but don't modify before the current activities
        if((nodeState != NodeState.NS_ACTIVATED) && (nodeState != NodeState.NS_ACTIVATED_SUPPR) && (nodeState != NodeState.NS_NOT_ACTIVATED))
        {
            // the selected node is not in a state, where the operation can be executed
            if(checkReport != null)
            {
                // create check report entry
                URI[] affectedElements = new URI[]{ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node, "NodeState")};
                // Only NS_NOT_ACTIVATED, NS_ACTIVATED and NS_ACTIVATED_SUPPR allow the change. Any
                // other state fails here before the property rules are evaluated.
                LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, affectedElements, "ChangeOp.NodeWrongState",
                    GlobalMessagesLoader.getProvider(), node, NonLocalisedString.nonLoc(instance.getNodeState(node.getID())));
            }
            return false;
        }
        // check process graph compliance and the compliance of properties for the template, based on which the instance is generated
        return isPossible(template, node, checkReport, nodeProperties);
    }
    
    // //---------------------------------------------------------------------------------------------------------
    // // Operations on the process template/instance
    // //---------------------------------------------------------------------------------------------------------
    
    /**
     * Performs the update operation of the given properties of the given node within the given process template.<br>
     * This operation can only be applied to an unused process template. In addition the process template won't be verified.<br>
     * <b>Pay attention when changing an activity mapping to adapt also the properties, that are depicted to the mapping and the role of that mapping</b>.
     * 
     * @param process
     *     the given process template
     * @param node
     *     the given properties of the given new node
     * @param nodeProperties
     *     the node properties to be updated.
     */
    public static void performOperation(ChangeableTemplate process, Node node, NodeProperty ... nodeProperties)
    {
        // A null update manager means no change events are fired.
        UpdateNode.performOperation(process, node, null, nodeProperties);
    }
    
    /**
     * Performs the update operation of the given properties of the given node within the given process template.<br>
     * This operation can only be applied to an unused process template. In addition the process template won't be verified.<br>
     * <b>Pay attention when changing an activity mapping to adapt also the properties, that are depicted to the mapping and the role of that mapping</b>.
     * 
     * @param process
     *     the given process template
     * @param node
     *     the given properties of the given new node
     * @param um
     *     the update manager
     * @param nodeProperties
     *     the node properties to be updated.
     */
    public static void performOperation(ChangeableTemplate process, Node node, UpdateManager um, NodeProperty ... nodeProperties)
    {
        // test if node properties are wrong
        for(NodeProperty nodeProperty : nodeProperties)
            if ((nodeProperty == NodeProperty.EXECUTABLE_BUSINESS_PROCESS) || (nodeProperty == NodeProperty.CONNECTOR_PARAMETER_MAPPING) || (nodeProperty == NodeProperty.ID))
                throw new IllegalArgumentException("Invalid node property");
            else if ((nodeProperty == NodeProperty.NAME) || (nodeProperty == NodeProperty.DESCRIPTION) || NodeProperty.GROUP_NAME == nodeProperty)
                throw new IllegalArgumentException("For NodeProperty.NAME, NodeProperty.DESCRIPTION and NodeProperty.GROUP_NAME the change operation UpdateNodeSystemDependency must be used instead of UpdateNode.");

        // The cast selects the protected ChangePrimitives overload. It runs only after every
        // property has passed the checks above, so nothing is changed when one of them is invalid.
        UpdateNode.performOperation((ChangePrimitives)process, node, um, nodeProperties);
    }
    
    /**
     * Performs the update operation of the given properties of the given node within the given process instance.<br>
     * This operation can be applied to a process instance that is running or has not been started. In addition the process instance won't be verified.<br>
     * <b>Pay attention when changing an activity mapping to adapt also the properties, that are depicted to the mapping and the role of that mapping</b>.
     * 
     * @param instance
     *     the given process instance
     * @param node
     *     the given properties of the given new node
     * @param nodeProperties
     *     the NodeProperties for the future node
     */
    public static void performOperation(ChangeableInstance instance, Node node, NodeProperty ... nodeProperties)
    {
        // A null update manager means no change events are fired.
        UpdateNode.performOperation(instance, node, null, nodeProperties);
    }
    
    /**
     * Performs the update operation of the given properties of the given node within the given process instance.<br>
     * This operation can be applied to a process instance that is running or has not been started. In addition the process instance won't be verified.<br>
     * <b>Pay attention when changing an activity mapping to adapt also the properties, that are depicted to the mapping and the role of that mapping</b>.
     * 
     * @param instance
     *     the given process instance
     * @param node
     *     the given properties of the given new node
     * @param um
     *     the update manager
     * @param nodeProperties
     *     the NodeProperties for the future node
     */
    public static void performOperation(ChangeableInstance instance, Node node, UpdateManager um, NodeProperty ... nodeProperties)
    {
        // Unlike the template overload, no property is rejected here before the primitive is
        // called.
        UpdateNode.performOperation((ChangePrimitives)instance, node, um, nodeProperties);
    }
    
    /**
     * Performs the update operation of the given properties of the given node within the given process instance or process template.<br>
     * In addition the process instance/process template won't be verified.<br>
     * <b>Pay attention when changing an activity mapping to adapt also the properties, that are depicted to the mapping and the role of that mapping</b>.
     * 
     * @param process
     *     the given process instance or process template
     * @param node
     *     the node to be updated
     * @param um
     *     the update manager
     * @param nodeProperties
     *     the NodeProperties for the future node
     */
    protected static void performOperation(ChangePrimitives process, Node node, UpdateManager um, NodeProperty ... nodeProperties)
    {
        // The update manager events always name the template and its node. For an instance, that
        // is the template the instance was created from.
        Template template = null;
        if(process instanceof ChangeableInstance)
            template = ((ChangeableInstance)process).getTemplate();
        else
            template = (ChangeableTemplate)process;
            
        logger.info("calling change primitive updateNode");
        // The primitive runs before any event is fired, so the node fetched for the events already
        // reflects the update.
        process.updateNode(node, nodeProperties);
        // With no update manager, the change is applied without any notification.
        if(um != null)
        {
            // get the corresponding NodeProperties of the UpdateManager
            UpdateManager.NodeProperties[] updateManNodeProperties = ChangeOperationTools.getCorrespondingNodeProperties(nodeProperties);
            
            // applying the properties to the UpdateManager
            for(UpdateManager.NodeProperties updateManNodeProperty : updateManNodeProperties)
                um.firePropertyChange(template.getNode(node.getID()), updateManNodeProperty);
                
            // fire change to the instance
            if(updateManNodeProperties.length > 0)
                um.firePropertyChange(template, UpdateManager.ProcessProperties.PROCESS);
                
        }
    }
    
    // ---------------------------------------------------------------------------------------------------------
    // Checks
    // ---------------------------------------------------------------------------------------------------------
    
    /**
     * Checks whether a node has been provided <br>
     * and whether the node exists within the process template.
     *
     * @param node
     *     the node
     * @param template
     *     the process template
     * @param checkReport
     *     The check report or <code>null</code>, if no check report is required.
     * @return true, if a node has been provided and the node exists within the process template, false otherwise
     */
    private static boolean enoughParameter(Node node, Template template, CheckReport checkReport)
    {
        // A null node is reported with no affected elements, since no node identifier can be built
        // for it.
        if(node == null)
        {
            if(checkReport != null)
            {
                // Add check report entry
                LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, new URI[0], "ChangeOp.NodeReq",
                    GlobalMessagesLoader.getProvider());
            }
            return false;
        }
        // check whether the node to be modified exists within the process template
        if(template.getNode(node.getID()) == null)
        {
            // Existence is decided by ID alone: the given node object may differ from the one held
            // by the template.
            if(checkReport != null)
            {
                // Add check report entry
                LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, new URI[0], "ChangeOp.TemplNotContainNode",
                    GlobalMessagesLoader.getProvider(), node);
            }
            return false;
        }
        return true;
    }
    
    // ---------------------------------------------------------------------------------------------------------
    // Auto Start Verification
    // ---------------------------------------------------------------------------------------------------------
    /**
     * Checks whether the AutoStart option could be enabled regarding the activity StaffAssignment and its ConnectorMappings.<br>
     * An AutoStart is possible if the given activity StaffAssignmentRule is equals to the enableAutoStartOption Rule. <br>
     *
     * @param template
     *     The process template.
     * @param activity
     *     The given activity to be tested.
     * @return {@code true} if the AutoStart option could be enable for the activity.
     */
    public static boolean autoStartEnabled(Template template, Node activity)
    {
        // Maps each parameter name of the activity to its dependency. If a name occurs twice, the
        // later entry overwrites the earlier one in the HashMap.
        Map<String, Dependency> dependencies = new HashMap<>();
        NodeDependencyProvider dependencyProvider = new NodeDependencyProvider(template, activity.getID());
        for(ParameterRef param : dependencyProvider.getParameters())
        {
            Dependency dep = dependencyProvider.getDependencyOf(param.getName());
            dependencies.put(param.getName(), dep);
        }
        // Checks the activity's current staff assignment rule, not a proposed new one.
        return btnAutoStartEnabled(template, activity, activity.getStaffAssignmentRule(), dependencies);
    }
    
    /**
     * Checks whether the AutoStart option could be enabled regarding the activity StaffAssignment and its ConnectorMappings.<br>
     * An AutoStart is possible if the given activity StaffAssignmentRule is equals to the enableAutoStartOption Rule. <br>
     *
     * @param process
     *     The process template.
     * @param activity
     *     The given activity to be tested.
     * @param staffAssignmentRule
     *     The activity's staff assignment rule.
     * @param dependencyMap
     *     A map that represent the ActivityDataMapping, with the parameter reference name as key, and the Dependency as value
     * @return {@code true} if the AutoStart option could be enable for the activity.
     */
    public static boolean btnAutoStartEnabled(Template process, Node activity, String staffAssignmentRule, Map<String,Dependency> dependencyMap)
    {
        boolean enableAutoStartOption = false;
        // The parse report is never read afterwards, so parse problems don't show up here as
        // errors. They only make the expression fail the shape test below, which yields false.
        OrgPolicyParser parser = OrgPolicyParser.getInstance(logger);
        OrgPolicyReport report = new OrgPolicyReport();
        EntityExpression entityExpression = parser.parse(staffAssignmentRule, report, null);
        if(entityExpression instanceof AtomicEntityExpression)
        {
            AtomicEntityExpression atomicExp = (AtomicEntityExpression)entityExpression;
            // Only one rule shape allows auto start: a single atomic AGENT expression with no
            // functions, whose first selection is an atomic "id" EQUAL comparison against a
            // parameter reference. Only index 0 of the entity types and selections is looked at,
            // and the attribute name must match "id" exactly. Any other shape, including a parse
            // result that is not an AtomicEntityExpression, leaves the result false.
            if(atomicExp.getEntityTypeAt(0).equals(EntityType.AGENT) && (atomicExp.getFunctionCount() == 0))
            {
                if(atomicExp.getSelectionAt(0) instanceof AtomicSelection)
                {
                    AtomicSelection atomicSel = (AtomicSelection)atomicExp.getSelectionAt(0);
                    if(atomicSel.getAttributeName().equals("id") && (atomicSel.getCmpOperator().equals(CmpOperator.EQUAL)))
                    {
                        if(atomicSel.getValue() instanceof ParameterRef)
                        {
                            // get the dependency of the referenced parameter
                            Dependency dep = dependencyMap.get(((ParameterRef)atomicSel.getValue()).getName());
                            if(dep != null)
                            {
                                // The type is checked with instanceof first because it is only
                                // known as Object. Only the two agent-id producers count: the
                                // instance initiator's and the performing agent's. Any other
                                // producer, or a parameter with no dependency in the map, keeps
                                // auto start off.
                                Object ref = dep.getType();
                                if(ref instanceof SystemDataProducer
                                    && (ref.equals(SystemDataProducer.INSTANCE_INITIATOR_AGENT_ID) || ref.equals(SystemDataProducer.NODE_PERFORMING_AGENT_ID)))
                                    enableAutoStartOption = true;
                            }
                        }
                    }
                }
            }
        }
        return enableAutoStartOption;
    }
}
