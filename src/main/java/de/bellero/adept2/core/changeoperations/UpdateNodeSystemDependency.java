/*
 * Validates and applies a change to a node text property (name, description, staff assignment rule
 * or group name) whose text may contain parameter references, keeping the node's system-read
 * parameters, data edges and system data flows in step with those references and their bindings.
 * The public isPossible overloads pass their input through precondition checks into one protected
 * check that parses old and new text into references, validates the bindings, sorts the references
 * into new, rebound and dropped, and asks each sub-operation whether it could run.
 * performOperation follows the same path: it applies the property through UpdateNode, then removes
 * dropped parameters and stale flows, then adds parameters, data edges and producer write flows. A
 * null ChangeableInstance selects the template variant of every sub-operation, and an update
 * manager, if given, gets a final property-change event.
 */
package de.bellero.adept2.core.changeoperations;

import static de.bellero.adept2.core.changeoperations.ChangeOperationTools.createSimpleProcessParameterObject;
import static de.bellero.adept2.model.globals.ProcessConstants.IDENTIFIER_NOT_SET;
import static de.bellero.adept2.model.globals.ProcessConstants.UNIVERSAL_IDENTIFIER_ID;

import de.bellero.adept2.base.service.RTServiceNotKnownException;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.ModelFactoryRegistry;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.common.paramref.ParameterRef;
import de.bellero.adept2.model.common.systemdata.SystemDataTools;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.ProcessConstants.DataElementProperty;
import de.bellero.adept2.model.globals.ProcessConstants.NodeProperty;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.globals.ProcessConstants.NodeType;
import de.bellero.adept2.model.processmodel.ChangePrimitives;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.systemdata.Dependency;
import de.bellero.adept2.model.processmodel.systemdata.Dependency.SystemDataProvider;
import de.bellero.adept2.model.processmodel.systemdata.SystemDataProducer;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.model.processmodel.tools.ProcessModelTools;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.types.Triple;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;
import java.util.function.Function;
import java.util.logging.Logger;

import nl.GlobalMessagesLoader;

/**
 * <p>
 * This operation changes the parameters and their dependencies within a node. When a parameter is already
 * mapped to a System Data Element, then activity data flow edges are created accordingly. When producers are
 * involved, a corresponding dataElement is created (if necessary) and the system data flow edge is inserted
 * to the new data element.
 * </p>
 */
public class UpdateNodeSystemDependency {

    /** Logger */
    protected static final Logger logger = LoggerTools.getLogger(UpdateNodeSystemDependency.class);

    /**
     * Service name used to fetch the ProcessModelFactory that creates candidate parameters and the
     * identifier-only data element.
     */
    private static final String MY_INSTANCE_NAME = "Update Node System Parameters";

    /**
     * Identifier stamped on every report entry this class writes, so callers can tell these
     * failures apart from those of sub-operations.
     */
    private static final String CHECK_ID = "Update Node System Parameters";



    /**
     * Checks whether this operation is possible.
     *
     * @param template
     *        the template containing the node
     * @param tempNode
     *        the new definition of the node
     * @param paramBindings
     *        the new bindings of the node
     * @param nodeProperty
     *        which property of the node should be changed
     * @return true, if this operation can be performed, false otherwise
     */
    public static boolean isPossible(Template template, Node tempNode, Map<String, Dependency> paramBindings,
                                     ProcessConstants.NodeProperty nodeProperty) {
        // These properties make this overload throw instead of returning false. AUTO_START and
        // GROUP_EXECUTION_CONTEXT pass this filter, but the protected check then refuses them with
        // a report entry.
        if (nodeProperty == NodeProperty.CONNECTOR_PARAMETER_MAPPING || nodeProperty == NodeProperty.EXECUTABLE_BUSINESS_PROCESS
                 || nodeProperty == NodeProperty.ID || nodeProperty == NodeProperty.SYSTEM_READ_PARAMS
                 || nodeProperty == NodeProperty.SYSTEM_WRITE_PARAMS
                 || nodeProperty == NodeProperty.USER_ATTRIBUTE) {
            throw new IllegalArgumentException("The given property/properties can't be changed with this operation.");
        }

        // A null report means failures only show up as the false result.
        return isPossible(template, tempNode, paramBindings, nodeProperty, null);
    }

    /**
     * Checks whether this operation is possible.
     *
     * @param template
     *        the template containing the node
     * @param tempNode
     *        the new definition of the node
     * @param paramBindings
     *        the new bindings of the node
     * @param nodeProperty
     *        which property of the node should be changed
     * @param checkReport
     *        the report to be filled
     * @return true, if this operation can be performed, false otherwise
     */
    public static boolean isPossible(Template template, Node tempNode, Map<String, Dependency> paramBindings,
            ProcessConstants.NodeProperty nodeProperty, CheckReport checkReport) {
        // Null node, a node ID missing from the template, and null bindings are rejected here,
        // because the protected check dereferences all three without testing them.
        if (!enoughParameter(tempNode, template, paramBindings, checkReport)) {
            return false;
        }

        // Passing a null instance makes every sub-check below use its template overload.
        return isPossible(template, null, tempNode, paramBindings, nodeProperty, checkReport);
    }

    /**
     * Core check shared by the template and instance paths. inst is null on the template path, and
     * tempNode carries the new property value while templ still holds the stored node under the
     * same ID.
     */
    protected static boolean isPossible(Template templ, ChangeableInstance inst, Node tempNode,
            Map<String, Dependency> bindings, ProcessConstants.NodeProperty nodeProp, CheckReport cr) {
        int tnId = tempNode.getID();
        // Sorts the property into three groups: always refused, refused only for start and end
        // flow nodes, and text properties that may hold parameter references. Any other property
        // throws.
        switch (nodeProp) {

            case ID:
            case EXECUTABLE_BUSINESS_PROCESS:
            case AUTO_START:
            case CONNECTOR_PARAMETER_MAPPING:
            case SYSTEM_READ_PARAMS:
            case SYSTEM_WRITE_PARAMS:
            case USER_ATTRIBUTE:
            case GROUP_EXECUTION_CONTEXT:
                if (cr != null) {
                    // The affected element is the stored node looked up by ID, not the new
                    // definition, so the report points at what the template currently contains.
                    URI[] affectedElements = ArrayTools.toArray(ProcessElementIdentifierTools.getNodeIdentifier(cr.getBase(),
                                                                                                                 templ.getNode(tnId),
                                                                                                                 nodeProp.toString()));
                    LocalisedCheckReport.addLocalisedReportEntry(cr, CHECK_ID, CheckReport.ResultType.FAILURE,
                                                                 affectedElements,
                                                                 "ChangeOp.DepNoChange",
                                                                 GlobalMessagesLoader.getProvider());
                }
                return false;

            case STAFF_ASSIGNMENT_RULE:
                // A staff assignment rule cannot be changed on start or end flow nodes. For any
                // other node type there is no break, so execution falls through into the
                // text-property group and continues with the analysis.
                if (NodeType.NT_STARTFLOW.equals(templ.getNodeType(tnId)) || NodeType.NT_ENDFLOW.equals(templ.getNodeType(tnId))) {
                    if (cr != null) {
                        URI[] affectedElements = ArrayTools.toArray(ProcessElementIdentifierTools.getNodeIdentifier(cr.getBase(),
                                                                                                                     tempNode,
                                                                                                                     nodeProp.toString()));
                        LocalisedCheckReport.addLocalisedReportEntry(cr, CHECK_ID, CheckReport.ResultType.FAILURE,
                                                                     affectedElements,
                                                                     "ChangeOp.DepSARNoChange",
                                                                     GlobalMessagesLoader.getProvider());
                    }
                    return false;
                }
            // Only these properties, plus staff assignment rules on ordinary nodes, reach
            // reference parsing. getParamRefs knows exactly these four.
            case NAME:
            case GROUP_NAME:
            case DESCRIPTION:
                // do nothing
                break;

            default:
                throw new IllegalArgumentException("Handling for the node property '" + nodeProp.toString()
                        + "' is not implemented");
        }

        // first holds the references in the stored node's text, second the references in the new
        // text, and third the new raw text, used in report messages.
        Triple<Collection<ParameterRef>, Collection<ParameterRef>, String> refs = getParamRefs(templ, tempNode, nodeProp);

        // This must run before getChangedParamRefs, because that method removes matched entries
        // from refs.getSecond() and would hide them from the binding check.
        if (!checkBinding(templ, tempNode, nodeProp, refs.getThird(), refs.getSecond(), bindings, cr)) {
            return false;
        }

        // After this call refs.getSecond() holds only the new references that were not matched
        // with an old one.
        Triple<Collection<ParameterRef>, Collection<ParameterRef>, Collection<ParameterRef>> triple = getChangedParamRefs(templ,
                                                                                                                         tnId,
                                                                                                                         refs.getFirst(),
                                                                                                                         refs.getSecond(),
                                                                                                                         bindings);
        Collection<ParameterRef> newParams = triple.getFirst();
        Collection<ParameterRef> changeBindings = triple.getSecond();
        Collection<ParameterRef> delParams = triple.getThird();

        // A dropped reference is removed only if its parameter can be removed; then its system
        // data flow must also be removable. If the parameter must stay, the reference is rechecked
        // as a binding change so its flow follows the current binding.
        for (ParameterRef delParam : delParams) {
            // remove
            if ((inst != null && RemoveNodeSystemParameter.isPossible(inst, tnId, tempNode, AccessType.SYSTEM_READ,
                                                                     delParam.getName(), cr))
                    || (inst == null &&
                                     RemoveNodeSystemParameter.isPossible(templ, tnId, tempNode, AccessType.SYSTEM_READ,
                                                                          delParam.getName(), cr))) {
                if ((inst != null && !RemoveSystemDataFlow.isPossible(inst, tnId, delParam.getName(), cr))
                        || (inst == null && !RemoveSystemDataFlow.isPossible(templ, tnId, delParam.getName(), cr))) {
                    return false;
                }
            } else {
                // changeBindings is a LinkedHashSet, so a reference that is already rebound is not
                // checked twice.
                changeBindings.add(delParam);
            }
        }

        // The factory is resolved on every call. If the service is unknown, a runtime exception is
        // thrown instead of the check returning false.
        ProcessModelFactory pmf;
        try {
            pmf = ModelFactoryRegistry.getModelFactoryRegistry().getProcessModelFactory(MY_INSTANCE_NAME);
        } catch (ServiceNotKnownException snke) {
            throw new RTServiceNotKnownException(snke);
        }

        // New references and rebound references go through the same per-reference check. The first
        // failure returns at once, so later references add nothing to the report.
        for (ParameterRef newParam : newParams) {
            if (!isAddNodeSystemDepPossible(templ, inst, tempNode, newParam, bindings, nodeProp, pmf, cr)) {
                return false;
            }
        }

        // check to change
        for (ParameterRef changedBinding : changeBindings) {
            if (!isAddNodeSystemDepPossible(templ, inst, tempNode, changedBinding, bindings, nodeProp, pmf, cr)) {
                return false;
            }
        }

        // Reached only when every dropped, new and rebound reference passed its check.
        return true;
    }

    /**
     * Checks whether this operation is possible.
     *
     * @param instance
     *        the instance containing the node
     * @param tempNode
     *        the new definition of the node
     * @param paramBindings
     *        the new bindings of the node
     * @param nodeProperty
     *        which property of the node should be changed
     * @return true, if this operation can be performed, false otherwise
     */
    public static boolean isPossible(ChangeableInstance instance, Node tempNode, Map<String, Dependency> paramBindings,
            ProcessConstants.NodeProperty nodeProperty) {
        // Delegates with a null report, so only the boolean result shows why a change is refused.
        return isPossible(instance, tempNode, paramBindings, nodeProperty, null);
    }

    /**
     * Checks whether this operation is possible. The node has to be activated (possibly suppressed) or not
     * activated yet.
     *
     * @param instance
     *        the instance containing the node
     * @param tempNode
     *        the new definition of the node
     * @param paramBindings
     *        the new bindings of the node
     * @param nodeProperty
     *        which property of the node should be changed
     * @param checkReport
     *        the report to be filled
     * @return true, if this operation can be performed, false otherwise
     */
    public static boolean isPossible(ChangeableInstance instance, Node tempNode, Map<String, Dependency> paramBindings,
            ProcessConstants.NodeProperty nodeProperty, CheckReport checkReport) {
        // The instance's own template is both the one checked and the one whose stored node is
        // compared with tempNode.
        Template template = instance.getTemplate();
        // Same null and membership preconditions as the template path, run before the node state
        // is read.
        if (!enoughParameter(tempNode, template, paramBindings, checkReport)) {
            return false;
        }

        int tempNodeId = tempNode.getID();
        // The state is read by the new definition's ID, which enoughParameter has just confirmed
        // exists in the template.
        NodeState tempNodeState = instance.getNodeState(tempNodeId);

        // Only activated, activated-suppressed or not-yet-activated nodes may change. Any other
        // state fails, and the report entry names the node and its state.
        if (NodeState.NS_ACTIVATED != tempNodeState
            && NodeState.NS_ACTIVATED_SUPPR != tempNodeState
            && NodeState.NS_NOT_ACTIVATED != tempNodeState) {
            if (checkReport != null) {
                URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), tempNode,
                                                                                           "NodeState") };
                LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID,
                                                             CheckReport.ResultType.FAILURE, affectedElements,
                                                             "ChangeOp.DepNodeWrongState",
                                                             GlobalMessagesLoader.getProvider(), tempNode,
                                                             NonLocalisedString.nonLoc(tempNodeState));
            }
            return false;
        }

        // The instance is passed on so that parameter, flow and edge checks use their instance
        // overloads.
        return isPossible(template, instance, tempNode, paramBindings, nodeProperty, checkReport);
    }

    /**
     * <p>
     * This operation changes the parameters and their dependencies within a node. When a parameter is already
     * mapped to a System Data Element, then activity data flow edges are created accordingly. When producers are
     * involved, a corresponding dataElement is created (if necessary) and the system data flow edge is inserted
     * to the new data element.
     * </p>
     *
     * @param session
     *        the current session
     * @param template
     *        the template containing the node
     * @param node
     *        the new definition of the node
     * @param paramBindings
     *        the new bindings of the node
     * @param nodeProperty
     *        which property of the node should be changed
     */
    public static void performOperation(SessionToken session, ChangeableTemplate template, Node node,
            Map<String, Dependency> paramBindings,
            ProcessConstants.NodeProperty nodeProperty) {

        // With a null update manager no event is fired at the end, and null is also passed to
        // every sub-operation.
        performOperation(session, template, node, paramBindings, nodeProperty, null);
    }

    /**
     * <p>
     * This operation changes the parameters and their dependencies within a node. When a parameter is already
     * mapped to a System Data Element, then activity data flow edges are created accordingly. When producers are
     * involved, a corresponding dataElement is created (if necessary) and the system data flow edge is inserted
     * to the new data element.
     * </p>
     *
     * @param session
     *        the current session
     * @param template
     *        the template containing the node
     * @param node
     *        the new definition of the node
     * @param paramBindings
     *        the new bindings of the node
     * @param nodeProperty
     *        which property of the node should be changed
     * @param updateManager
     *        the update manager
     */
    public static void performOperation(SessionToken session, ChangeableTemplate template, Node node,
            Map<String, Dependency> paramBindings,
            ProcessConstants.NodeProperty nodeProperty, UpdateManager updateManager) {

        // Same filter as the template isPossible. Apart from this and the binding check,
        // performOperation validates nothing itself, so isPossible should have succeeded
        // beforehand.
        if (nodeProperty == NodeProperty.CONNECTOR_PARAMETER_MAPPING || nodeProperty == NodeProperty.EXECUTABLE_BUSINESS_PROCESS
                 || nodeProperty == NodeProperty.ID || nodeProperty == NodeProperty.SYSTEM_READ_PARAMS
                 || nodeProperty == NodeProperty.SYSTEM_WRITE_PARAMS
                 || nodeProperty == NodeProperty.USER_ATTRIBUTE) {
            throw new IllegalArgumentException("The given property/properties can't be changed with this operation.");
        }

        // A null instance sends the protected method down the template branches, with cTempl as
        // the target of every change.
        performOperation(session, template, null, node, paramBindings, nodeProperty, updateManager);
    }

    /**
     * <p>
     * This operation changes the parameters and their dependencies within a node. When a parameter is already
     * mapped to a System Data Element, then activity data flow edges are created accordingly. When producers are
     * involved, a corresponding dataElement is created (if necessary) and the system data flow edge is inserted
     * to the new data element.
     * </p>
     *
     * @param session
     *        the current session
     * @param instance
     *        the instance containing the node
     * @param tempNode
     *        the new definition of the node
     * @param paramBindings
     *        the new bindings of the node
     * @param nodeProperty
     *        which property of the node should be changed
     */
    public static void performOperation(SessionToken session, ChangeableInstance instance, Node tempNode,
            Map<String, Dependency> paramBindings,
            ProcessConstants.NodeProperty nodeProperty) {

        // Delegates without an update manager.
        performOperation(session, instance, tempNode, paramBindings, nodeProperty, null);
    }

    /**
     * <p>
     * This operation changes the parameters and their dependencies within a node. When a parameter is already
     * mapped to a System Data Element, then activity data flow edges are created accordingly. When producers are
     * involved, a corresponding dataElement is created (if necessary) and the system data flow edge is inserted
     * to the new data element.
     * </p>
     *
     * @param session
     *        the current session
     * @param instance
     *        the instance containing the node
     * @param tempNode
     *        the new definition of the node
     * @param paramBindings
     *        the new bindings of the node
     * @param nodeProperty
     *        which property of the node should be changed
     * @param updateManager
     *        the update manager
     */
    public static void performOperation(SessionToken session, ChangeableInstance instance, Node tempNode,
            Map<String, Dependency> paramBindings,
            ProcessConstants.NodeProperty nodeProperty, UpdateManager updateManager) {

        // The null template makes the protected method take its template from the instance.
        performOperation(session, null, instance, tempNode, paramBindings, nodeProperty, updateManager);
    }

    /**
     * Exactly one of cTempl and inst is expected to be non-null. The non-null one is the target of
     * every sub-operation, while templ is used for reading.
     */
    protected static void performOperation(SessionToken session, ChangeableTemplate cTempl,
            ChangeableInstance inst, Node node,
            Map<String, Dependency> paramBindings,
            ProcessConstants.NodeProperty nodeProperty, UpdateManager updateManager) {
        // If both arguments were null, this line would throw a NullPointerException.
        Template templ = cTempl != null ? cTempl : inst.getTemplate();

        // Nothing has been applied yet, so the old references read here still come from the stored
        // text.
        Triple<Collection<ParameterRef>, Collection<ParameterRef>, String> refs = getParamRefs(templ, node, nodeProperty);

        // The binding check runs again with no report, and on failure the method simply returns
        // without changing anything.
        if (!checkBinding(templ, node, nodeProperty, refs.getThird(), refs.getSecond(), paramBindings, null)) {
            return;
        }

        // All later steps address the node by this ID, not by the passed node object.
        int nodeId = node.getID();

        // As in isPossible, the new-reference list is trimmed by this call, so the binding check
        // above had to come first.
        Triple<Collection<ParameterRef>, Collection<ParameterRef>, Collection<ParameterRef>> triple = getChangedParamRefs(templ,
                                                                                                                         nodeId,
                                                                                                                         refs.getFirst(),
                                                                                                                         refs.getSecond(),
                                                                                                                         paramBindings);
        // This set stays mutable because dropped parameters that cannot be removed are added to it
        // below.
        Collection<ParameterRef> changeBindings = triple.getSecond();

        // execute change with one property at a time
        if (inst != null) {
            // UpdateNode applies only the one requested property. The cast relies on the instance
            // or template also implementing ChangePrimitives.
            UpdateNode.performOperation((ChangePrimitives) inst, node, updateManager,
                                        new ProcessConstants.NodeProperty[] { nodeProperty });
        } else {
            UpdateNode.performOperation((ChangePrimitives) cTempl, node, updateManager,
                                        new ProcessConstants.NodeProperty[] { nodeProperty });
        }

        // For each dropped reference the system data flow is removed first, if possible, and then
        // the parameter. If the parameter cannot be removed, the reference is treated as rebound
        // instead, so its flow is rebuilt from the current binding.
        for (ParameterRef delParam : triple.getThird()) {
            // remove
            if (inst != null && RemoveNodeSystemParameter.isPossible(inst, nodeId, AccessType.SYSTEM_READ,
                                                                     delParam.getName())) {
                if (RemoveSystemDataFlow.isPossible(inst, nodeId, delParam.getName())) {
                    RemoveSystemDataFlow.performOperation(session, inst, nodeId, delParam.getName(), updateManager);
                }

                RemoveNodeSystemParameter.performOperation(session, inst, nodeId, AccessType.SYSTEM_READ, delParam.getName(),
                                                           updateManager);
            } else if (inst == null && RemoveNodeSystemParameter.isPossible(templ, nodeId, AccessType.SYSTEM_READ,
                                                                            delParam.getName())) {
                if (RemoveSystemDataFlow.isPossible(templ, nodeId, delParam.getName())) {
                    RemoveSystemDataFlow.performOperation(session, cTempl, nodeId, delParam.getName(), updateManager);
                }

                RemoveNodeSystemParameter.performOperation(session, cTempl, nodeId, AccessType.SYSTEM_READ, delParam.getName(),
                                                           updateManager);
            } else {
                // Such a reference then goes through the flow removal and re-add loops below.
                changeBindings.add(delParam);
            }
        }

        // The factory is resolved only after the property update and removals, so a missing
        // service throws after those changes have already been made.
        ProcessModelFactory pmf;
        try {
            pmf = ModelFactoryRegistry.getModelFactoryRegistry().getProcessModelFactory(MY_INSTANCE_NAME);
        } catch (ServiceNotKnownException snke) {
            throw new RTServiceNotKnownException(snke);
        }

        // All old flows of rebound references are removed in one pass before any are added, so
        // re-adding one reference never meets a flow that belongs to another reference's old
        // binding.
        for (ParameterRef changedBinding : changeBindings) {
            if (inst != null) {
                if (RemoveSystemDataFlow.isPossible(inst, nodeId, changedBinding.getName())) {
                    RemoveSystemDataFlow.performOperation(session, inst, nodeId, changedBinding.getName(), updateManager);
                }
            } else if (RemoveSystemDataFlow.isPossible(templ, nodeId, changedBinding.getName())) {
                RemoveSystemDataFlow.performOperation(session, cTempl, nodeId, changedBinding.getName(), updateManager);
            }
        }

        // Rebound references are added before brand-new ones, each through the same routine.
        for (ParameterRef changedBinding : changeBindings) {
            addNodeSystemDep(session, templ, cTempl, inst, nodeId, changedBinding, paramBindings, pmf, updateManager);
        }

        // New references get a parameter and, depending on their binding, a data edge or producer
        // flow.
        for (ParameterRef newParamRef : triple.getFirst()) {
            addNodeSystemDep(session, templ, cTempl, inst, nodeId, newParamRef, paramBindings, pmf, updateManager);
        }

        // A single event is fired for the first update-manager property that corresponds to the
        // changed node property. It is fired on the node as the template now holds it.
        if (updateManager != null) {
            UpdateManager.NodeProperties[] umNodeProperties = ChangeOperationTools.getCorrespondingNodeProperties(nodeProperty);
            updateManager.firePropertyChange(templ.getNode(nodeId), umNodeProperties[0]);

        }
    }

    // ----------------------------------------------------------------------------------------------------------------
    // helper methods
    // ----------------------------------------------------------------------------------------------------------------

    private static boolean enoughParameter(Node node, Template template, Map<String, Dependency> paramBindings,
            CheckReport checkReport) {
        // The three preconditions are checked in order and the first failure is reported. A null
        // template is not tested and would throw on the second check.
        if (node == null) {
            if (checkReport != null) {
                LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID,
                                                             CheckReport.ResultType.FAILURE,
                                                             new URI[0], "ChangeOp.NodeReq",
                                                             GlobalMessagesLoader.getProvider());
            }
            return false;
        }

        // The node is matched by ID only. A node whose ID is absent from the template, for example
        // one built for another template, fails here.
        if (template.getNode(node.getID()) == null) {
            if (checkReport != null) {
                LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID,
                                                             CheckReport.ResultType.FAILURE,
                                                             new URI[0], "ChangeOp.TemplNotContainNode",
                                                             GlobalMessagesLoader.getProvider(), node);
            }
            return false;
        }

        // An empty map passes this check. Any reference in the new text then fails later in
        // checkBinding, because its name is not a key.
        if (paramBindings == null) {
            if (checkReport != null) {
                LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID,
                                                             CheckReport.ResultType.FAILURE,
                                                             new URI[0], "ChangeOp.DepParamNull",
                                                             GlobalMessagesLoader.getProvider());
            }
            return false;
        }

        return true;
    }



    /**
     * Returns the old references, the new references and the new text. Old text comes from the
     * stored node with the same ID, new text from the given node.
     */
    private static Triple<Collection<ParameterRef>, Collection<ParameterRef>, String> getParamRefs(Template templ,
            Node node, ProcessConstants.NodeProperty nodeProp) {
        Node oldNode = templ.getNode(node.getID());
        String oldConsString;
        String newConsString;
        // Only these four properties carry reference-bearing text, and any other property throws.
        // Callers reach here only after the property switch in isPossible or the filter in
        // performOperation.
        switch (nodeProp) {
            case NAME:
                oldConsString = oldNode.getName();
                newConsString = node.getName();
                break;

            case DESCRIPTION:
                oldConsString = oldNode.getDescription();
                newConsString = node.getDescription();
                break;

            case STAFF_ASSIGNMENT_RULE:
                oldConsString = oldNode.getStaffAssignmentRule();
                newConsString = node.getStaffAssignmentRule();
                break;

            case GROUP_NAME:
                oldConsString = oldNode.getGroupName();
                newConsString = node.getGroupName();
                break;

            default:
                throw new IllegalArgumentException("Handling for the node property '" + nodeProp.toString()
                        + "' is not implemented");

        }

        // Old references are collected into a LinkedHashSet, so duplicates under equals collapse
        // and text order is kept.
        Collection<ParameterRef> oldRefs = ArrayTools.transformToCollection(SystemDataTools.findParameterReferences(oldConsString),
                                                                            LinkedHashSet::new, Function.identity());
        // New references go into a LinkedList, which keeps duplicates and supports removal. If the
        // new text references the same parameter twice, getChangedParamRefs removes only the first
        // copy when matching it with an old reference, and the second copy is handled as an
        // unmatched new reference.
        Collection<ParameterRef> newRefs = ArrayTools.transformToCollection(SystemDataTools.findParameterReferences(newConsString),
                                                                            i -> new LinkedList<>(),
                                                                            Function.identity());
        return new Triple<>(oldRefs, newRefs, newConsString);
    }



    /**
     * Validates the whole binding map and each new reference, and reports the first violation
     * found. value is used only in the missing-binding message.
     */
    private static boolean checkBinding(Template templ, Node tempNode, ProcessConstants.NodeProperty nodeProp, String value,
            Collection<ParameterRef> refs,
            Map<String, Dependency> paramBindings, CheckReport cr) {
        Node oldNode = templ.getNode(tempNode.getID());

        // test for duplicate
        {
            // The copy is shrunk entry by entry, and each removed value is looked for among the
            // remaining ones. With {a→D, b→D}, removing a leaves {b→D}, which contains D, so the
            // check fails. Which key is named depends on HashMap iteration order. Null values may
            // repeat, and keys not referenced in the text are checked as well.
            Map<String, Dependency> bindDupl = new HashMap<>(paramBindings);
            for (Iterator<Entry<String, Dependency>> duplIt = bindDupl.entrySet().iterator(); duplIt.hasNext();) {
                Entry<String, Dependency> dupl = duplIt.next();
                duplIt.remove();

                if (dupl.getValue() != null && bindDupl.values().contains(dupl.getValue())) {
                    if (cr != null) {
                        URI[] affectedElements = ArrayTools.toArray(ProcessElementIdentifierTools.getNodeIdentifier(cr.getBase(),
                                                                                                                     oldNode,
                                                                                                                     nodeProp.toString()));
                        LocalisedCheckReport.addLocalisedReportEntry(cr, CHECK_ID,
                                                                     CheckReport.ResultType.FAILURE, affectedElements,
                                                                     "ChangeOp.DepDupl",
                                                                     GlobalMessagesLoader.getProvider(),
                                                                     NonLocalisedString.nonLoc(dupl.getKey()));
                    }
                    return false;
                }
            }
        }

        // References are checked in text order, including repeated ones.
        for (ParameterRef ref : refs) {
            // containsKey is used, so a key mapped to null passes. Such a reference is unbound,
            // and addNodeSystemDep later gives it a plain parameter without a dependency.
            if (!paramBindings.containsKey(ref.getName())) {
                if (cr != null) {
                    URI[] affectedElements = ArrayTools.toArray(ProcessElementIdentifierTools.getNodeIdentifier(cr.getBase(),
                                                                                                                 oldNode,
                                                                                                                 nodeProp.toString()));
                    LocalisedCheckReport.addLocalisedReportEntry(cr, CHECK_ID,
                                                                 CheckReport.ResultType.FAILURE, affectedElements,
                                                                 "ChangeOp.DepNotContainParam",
                                                                 GlobalMessagesLoader.getProvider(), ref,
                                                                 NonLocalisedString.nonLoc(value),
                                                                 NonLocalisedString.nonLoc(nodeProp));
                }
                return false;
            }

            Dependency dep = paramBindings.get(ref.getName());
            Node bindingNode = null;
            if (dep != null) {
                // The argument ID is read by binding type: for a provider it is a data element ID,
                // for a producer it is the ID of the producing node.
                Object depType = dep.getType();
                int argId = dep.getArgumentID();
                AdeptDataType dataType;
                if (depType instanceof SystemDataProvider) {
                    DataElement dataElement = templ.getDataElement(argId);
                    if (dataElement == null) {
                        if (cr != null) {
                            URI[] affectedElements = ArrayTools.toArray(ProcessElementIdentifierTools.getNodeIdentifier(cr.getBase(),
                                                                                                                         oldNode,
                                                                                                                         nodeProp.toString()));
                            LocalisedCheckReport.addLocalisedReportEntry(cr, CHECK_ID,
                                                                         CheckReport.ResultType.FAILURE, affectedElements,
                                                                         "ChangeOp.DepDataElemInvalid",
                                                                         GlobalMessagesLoader.getProvider(), ref,
                                                                         NonLocalisedString.nonLoc(argId));
                        }
                        return false;
                    }

                    // The data element's declared type is what the reference's type must match
                    // below.
                    dataType = dataElement.getDataType();
                } else if (depType instanceof SystemDataProducer) {
                    // For a producer, the expected type comes from the producer's own parameter
                    // properties, not from any data element.
                    ProcessModelParameter param = ((SystemDataProducer) depType).getParameterProperties();
                    dataType = param.getDataType();

                    bindingNode = templ.getNode(argId);
                    if (bindingNode == null) {
                        if (cr != null) {
                            URI[] affectedElements = ArrayTools.toArray(ProcessElementIdentifierTools.getNodeIdentifier(cr.getBase(),
                                                                                                                         oldNode,
                                                                                                                         nodeProp.toString()));
                            LocalisedCheckReport.addLocalisedReportEntry(cr, CHECK_ID,
                                                                         CheckReport.ResultType.FAILURE, affectedElements,
                                                                         "ChangeOp.DepNodeInvalid",
                                                                         GlobalMessagesLoader.getProvider(), ref,
                                                                         NonLocalisedString.nonLoc(argId));
                        }
                        return false;
                    }
                } else {
                    // Binding types other than provider or producer throw instead of being
                    // reported.
                    throw new IllegalArgumentException("Handling for the binding type '"
                            + depType.getClass().getName()
                            + "' is not implemented.");
                }

                // Types are compared with != on the type values. A mismatch is reported with both
                // types and the property.
                if (dataType != ref.getDataType()) {
                    if (cr != null) {
                        URI[] affectedElements = ArrayTools.toArray(ProcessElementIdentifierTools.getNodeIdentifier(cr.getBase(),
                                                                                                                     oldNode,
                                                                                                                     nodeProp.toString()));
                        LocalisedCheckReport.addLocalisedReportEntry(cr, CHECK_ID,
                                                                     CheckReport.ResultType.FAILURE, affectedElements,
                                                                     "ChangeOp.DepParamTypeUnequalDataElem",
                                                                     GlobalMessagesLoader.getProvider(), ref,
                                                                     NonLocalisedString.nonLoc(ref.getDataType()),
                                                                     NonLocalisedString.nonLoc(dataType),
                                                                     NonLocalisedString.nonLoc(nodeProp));
                    }
                    return false;
                }
            }

            // check dataType is equal (if parameter exists)
            {
                // This runs even for null bindings. A system-read parameter that already exists on
                // the stored node under the reference's name must keep the reference's data type.
                ProcessModelParameter existParam = oldNode.getSystemParameter(ref.getName(), AccessType.SYSTEM_READ);
                if (existParam != null) {
                    if (existParam.getDataType() != ref.getDataType()) {
                        if (cr != null) {
                            URI[] affectedElements = ArrayTools
                                    .toArray(ProcessElementIdentifierTools.getNodeIdentifier(cr.getBase(),
                                                                                             oldNode,
                                                                                             nodeProp.toString()));
                            LocalisedCheckReport.addLocalisedReportEntry(cr, CHECK_ID,
                                                                         CheckReport.ResultType.FAILURE, affectedElements,
                                                                         "ChangeOp.DepParamTypeUnequalSysParam",
                                                                         GlobalMessagesLoader.getProvider(), ref,
                                                                         NonLocalisedString.nonLoc(ref.getDataType()),
                                                                         NonLocalisedString
                                                                                 .nonLoc(existParam.getDataType()),
                                                                         NonLocalisedString
                                                                                 .nonLoc(nodeProp));
                        }
                        return false;

                    } else if (bindingNode != null) {
                        // check that the edge, if exists, is also for the new
                        // binding

                        int bindingNodeID = bindingNode.getID();

                        // For a producer binding on an existing parameter, the data element behind
                        // the parameter's connector may already be written. If it is, the writer
                        // must be the bound producer. For example, binding to node 7 fails if node
                        // 5 already writes that element, and it passes if nothing writes it.
                        int connectorID = oldNode.getConnector(existParam.getName(), AccessType.SYSTEM_READ);
                        DataElement dataElement = templ.getDataElement(tempNode.getID(), connectorID);
                        int[] nodeIDs = templ.getNodesForDataElement(dataElement.getID(), AccessType.SYSTEM_WRITE);
                        // At most one system writer per data element is expected. This is checked
                        // only when assertions are enabled. Otherwise, if there are several
                        // writers, only the first is compared.
                        assert nodeIDs.length <= 1;
                        if (!(nodeIDs.length == 0 || bindingNodeID == nodeIDs[0])) {
                            if (cr != null) {
                                URI[] affectedElements = ArrayTools
                                        .toArray(ProcessElementIdentifierTools.getNodeIdentifier(cr.getBase(),
                                                                                                 oldNode,
                                                                                                 nodeProp.toString()));
                                LocalisedCheckReport.addLocalisedReportEntry(cr, CHECK_ID,
                                                                             CheckReport.ResultType.FAILURE,
                                                                             affectedElements,
                                                                             "ChangeOp.DepParamUsed",
                                                                             GlobalMessagesLoader.getProvider(),
                                                                             ref, bindingNode, dataElement);
                            }

                            return false;
                        }
                    }
                }
            }

        }

        return true;
    }


    /**
     * Sorts references into new, rebound and dropped. With old {a, b}, new [b, c] and c already
     * known to the node: a becomes dropped; b is removed from the new list and is rebound only if
     * its binding differs; c is rebound if its binding differs and ignored otherwise. If c were
     * unknown to the node, it would be new.
     */
    private static Triple<Collection<ParameterRef>, Collection<ParameterRef>, Collection<ParameterRef>> getChangedParamRefs(Template template,
            int nodeId, Collection<ParameterRef> oldPropRefs, Collection<ParameterRef> newPropRefs,
            Map<String, Dependency> paramBindings) {
        Collection<ParameterRef> newParams = new LinkedHashSet<>();
        Collection<ParameterRef> changeBindings = new LinkedHashSet<>();
        Collection<ParameterRef> delParams = new LinkedHashSet<>();

        // allOldRefs covers every parameter the provider reports for the node, not just this
        // property's references, so a reference that moves in from another property is not created
        // twice.
        NodeDependencyProvider ndp = new NodeDependencyProvider(template, nodeId);
        Collection<ParameterRef> allOldRefs = ArrayTools.transformToCollection(ndp.getParameters(), HashSet::new,
                                                                               Function.identity());

        for (ParameterRef oldRef : oldPropRefs) {
            // This mutates the caller's list and removes only the first equal entry, so repeated
            // new references survive into the second loop.
            if (newPropRefs.remove(oldRef)) {
                // check change binding
                if (isBindingDifferent(paramBindings, ndp, oldRef)) {
                    changeBindings.add(oldRef);
                }
            } else {
                delParams.add(oldRef);
            }
        }

        // Whatever remains in the new list was not in the old text of this property.
        for (ParameterRef newRef : newPropRefs) {
            // check to add
            if (allOldRefs.contains(newRef)) {
                if (isBindingDifferent(paramBindings, ndp, newRef)) {
                    changeBindings.add(newRef);
                }
            } else {
                newParams.add(newRef);
            }
        }

        return new Triple<>(newParams, changeBindings, delParams);
    }



    /**
     * Per-reference dry run of addNodeSystemDep, returning false on the first sub-check that
     * fails. The existing parameter is looked up on the passed node definition, not on the stored
     * node.
     */
    private static boolean isAddNodeSystemDepPossible(Template templ, ChangeableInstance inst, Node tempNode,
            ParameterRef paramRef,
            Map<String, Dependency> paramBindings, ProcessConstants.NodeProperty nodeProp, ProcessModelFactory pmf,
            CheckReport cr) {
        String prName = paramRef.getName();

        ProcessModelParameter existParam = tempNode.getSystemParameter(prName, AccessType.SYSTEM_READ);

        // A null binding needs no check here, because only a plain parameter will be added for it.
        Dependency dep = paramBindings.get(prName);
        if (dep != null) {
            Object depType = dep.getType();
            if (depType instanceof SystemDataProvider) {
                // checkBinding has already ensured this element exists for provider bindings.
                DataElement dataElement = templ.getDataElement(dep.getArgumentID());

                boolean paramExists = existParam != null;

                // A missing parameter is modelled from the data element's description, type name,
                // identifier and virtual flag, with the reference's data type, only to ask whether
                // it could be added.
                if (!paramExists) {
                    String newParamDescription = dataElement.getDescription();
                    AdeptDataType newParamDataType = paramRef.getDataType();
                    String newParamUDTName = dataElement.getUDTName();
                    boolean newParamVirtual = dataElement.isVirtual();
                    existParam = pmf.createProcessModelParameter(prName, newParamDescription, newParamDataType, newParamUDTName,
                                                                 dataElement.getIdentifierID(), false, newParamVirtual, false,
                                                                 null, null, null, null);

                    if ((inst != null && !AddNodeSystemParameter.isPossible(inst, tempNode.getID(), tempNode,
                                                                            AccessType.SYSTEM_READ, existParam, cr))
                            || (inst == null && !AddNodeSystemParameter.isPossible(templ, tempNode.getID(), tempNode,
                                                                                   AccessType.SYSTEM_READ, existParam, cr))) {
                        return false;
                    }
                }

                // An edge that cannot be inserted is tolerated, since addNodeSystemDep then skips
                // it. It is a failure only when the parameter is new and a system-read edge
                // between node and element already exists.
                if ((inst != null && !InsertDataEdge.isPossible(inst, templ.getNode(tempNode.getID()), dataElement,
                                                                AccessType.SYSTEM_READ, cr))
                        || (inst == null && !InsertDataEdge.isPossible(templ, templ.getNode(tempNode.getID()), dataElement,
                                                                       AccessType.SYSTEM_READ, cr))) {
                    if (!paramExists) {
                        if (templ.getDataEdge(tempNode.getID(), dataElement.getID(), AccessType.SYSTEM_READ) != null) {
                            // activity data edge already exists so a system parameter
                            // for this value only must exist
                            if (cr != null) {
                                URI[] affectedElements = ArrayTools
                                        .toArray(ProcessElementIdentifierTools.getNodeIdentifier(cr.getBase(),
                                                                                                 templ.getNode(tempNode.getID()),
                                                                                                 nodeProp.toString()));
                                LocalisedCheckReport.addLocalisedReportEntry(cr, CHECK_ID,
                                                                             CheckReport.ResultType.FAILURE,
                                                                             affectedElements,
                                                                             "ChangeOp.DepEdgeUsed",
                                                                             GlobalMessagesLoader.getProvider(),
                                                                             paramRef, dataElement);
                            }
                            return false;
                        }
                    }
                }
            } else if (depType instanceof SystemDataProducer) {
                ProcessModelParameter param = ((SystemDataProducer) depType).getParameterProperties();

                // The candidate parameter copies the producer's parameter properties, except that
                // its data type comes from the reference.
                if (existParam == null) {

                    {
                        String newParamDescription = param.getDescription();
                        AdeptDataType newParamDataType = paramRef.getDataType();
                        String newParamUDTName = param.getUDTName();
                        ProcessModelParameter newParam = pmf.createProcessModelParameter(prName, newParamDescription,
                                                                                         newParamDataType, newParamUDTName,
                                                                                         param.getIdentifierID(),
                                                                                         param.isOptional(),
                                                                                         param.isVirtual(),
                                                                                         param.isFailure(), param.getDefaultValue(),
                                                                                         param.getConfiguration(),
                                                                                         param, param.getUserAttributes());

                        if ((inst != null && !AddNodeSystemParameter.isPossible(inst, tempNode.getID(), tempNode,
                                                                                AccessType.SYSTEM_READ, newParam, cr))
                                || (inst == null && !AddNodeSystemParameter.isPossible(templ, tempNode.getID(), tempNode,
                                                                                       AccessType.SYSTEM_READ, newParam, cr))) {
                            return false;
                        }
                    }
                }

                // The producer node must exist. The failure names the reference and the missing
                // argument ID.
                Node producerNode = templ.getNode(dep.getArgumentID());
                if (producerNode == null) {
                    if (cr != null) {
                        URI[] affectedElements = ArrayTools
                                .toArray(ProcessElementIdentifierTools.getNodeIdentifier(cr.getBase(),
                                                                                         templ.getNode(tempNode.getID()),
                                                                                         nodeProp.toString()));
                        LocalisedCheckReport.addLocalisedReportEntry(cr, CHECK_ID,
                                                                     CheckReport.ResultType.FAILURE, affectedElements,
                                                                     "ChangeOp.DepNoSysDataProd",
                                                                     GlobalMessagesLoader.getProvider(), paramRef,
                                                                     NonLocalisedString.nonLoc(dep.getArgumentID()));
                    }

                    return false;
                }
                // The write flow is checked only when the parameter already exists and the
                // producer has no system-write edge for it. For a new parameter no
                // AddSystemDataFlow check runs here.
                if (existParam != null && ProcessModelTools.hasDataEdge(templ, producerNode, param, AccessType.SYSTEM_WRITE) == null) {
                    // add write edge
                    if ((inst != null && !AddSystemDataFlow.isPossible(inst, producerNode.getID(),
                                                                       (SystemDataProducer) depType, tempNode.getID(), prName,
                                                                       cr))
                            || (inst == null && !AddSystemDataFlow.isPossible(templ, producerNode.getID(),
                                                                              (SystemDataProducer) depType, tempNode.getID(),
                                                                              prName,
                                                                              cr))) {
                        if (cr != null) {
                            URI[] affectedElements = ArrayTools
                                    .toArray(ProcessElementIdentifierTools.getNodeIdentifier(cr.getBase(),
                                                                                             templ.getNode(tempNode.getID()),
                                                                                             nodeProp.toString()));
                            LocalisedCheckReport.addLocalisedReportEntry(cr, CHECK_ID,
                                                                         CheckReport.ResultType.FAILURE, affectedElements,
                                                                         "ChangeOp.DepNoWrite",
                                                                         GlobalMessagesLoader.getProvider(),
                                                                         paramRef,
                                                                         NonLocalisedString.nonLoc(producerNode.getID()));
                        }
                        return false;
                    }
                }
            } else {
                throw new IllegalArgumentException("Handling for the binding type '"
                                                           + depType.getClass().getName()
                                                           + "' is not implemented.");
            }

        }

        return true;
    }


    /**
     * Carries out one reference's change. Every sub-operation is guarded by its own isPossible,
     * and one that is not possible is skipped without notice, so a partial result can occur.
     */
    private static void addNodeSystemDep(SessionToken session, Template templ, ChangeableTemplate cTempl,
            ChangeableInstance inst, int nodeId, ParameterRef paramRef,
            Map<String, Dependency> paramBindings, ProcessModelFactory pmf, UpdateManager updateManager) {
        String prName = paramRef.getName();

        // check if the parameter exists before changing
        Node node = templ.getNode(nodeId);
        // The parameter is looked up on the stored node before anything is added, and decides
        // whether a new one must be created.
        ProcessModelParameter existentParam = node.getSystemParameter(prName, AccessType.SYSTEM_READ);

        Dependency dependency = paramBindings.get(prName);
        if (dependency != null) {
            Object depType = dependency.getType();
            if (depType instanceof SystemDataProvider) {

                DataElement dataElement = templ.getDataElement(dependency.getArgumentID());
                String newParamDescription;
                AdeptDataType newParamDataType;
                String newParamUDTName;
                boolean newParamVirtual;

                // A new parameter is built just as in the dry run, so a successful check predicts
                // this addition.
                if (existentParam == null) {
                    newParamDescription = dataElement.getDescription();
                    newParamDataType = paramRef.getDataType();

                    newParamUDTName = dataElement.getUDTName();

                    {
                        newParamVirtual = dataElement.isVirtual();
                    }

                    existentParam = pmf.createProcessModelParameter(prName, newParamDescription, newParamDataType,
                                                                    newParamUDTName,
                                                                    dataElement.getIdentifierID(), false, newParamVirtual, false,
                                                                    null, null,
                                                                    null, null);
                    // add parameter
                    if (inst != null) {
                        // If adding is not possible, existentParam still holds the unadded object,
                        // and the edge insertion below uses it.
                        if (AddNodeSystemParameter.isPossible(inst, nodeId, AccessType.SYSTEM_READ, existentParam)) {
                            AddNodeSystemParameter.performOperation(session, inst, nodeId, AccessType.SYSTEM_READ, existentParam,
                                                                    updateManager);
                        }
                    } else if (AddNodeSystemParameter.isPossible(templ, nodeId, AccessType.SYSTEM_READ, existentParam)) {
                        AddNodeSystemParameter.performOperation(session, cTempl, nodeId, AccessType.SYSTEM_READ,
                                                                existentParam, updateManager);
                    }
                }

                // && binds tighter than ||, so this reads (instance and instance check) or (no
                // instance and template check).
                if (inst != null
                        && InsertDataEdge.isPossible(inst, node, dataElement, AccessType.SYSTEM_READ)
                        || (inst == null)
                                && InsertDataEdge.isPossible(templ, node, dataElement, AccessType.SYSTEM_READ)) {

                    // Logged at info level whenever a system-read edge is inserted.
                    logger.info("call change operation insert data edge");
                    if (inst != null) {
                        InsertDataEdge.performOperation(session, inst, node, dataElement, existentParam, AccessType.SYSTEM_READ,
                                                        updateManager);
                    } else {
                        InsertDataEdge.performOperation(session, cTempl, node, dataElement, existentParam, AccessType.SYSTEM_READ,
                                                        updateManager);
                    }

                    // After an edge is inserted, a data element without an identifier gets one
                    // from the dependency. A null or unset argument identifier falls back to the
                    // universal identifier, for example identifierID null →
                    // UNIVERSAL_IDENTIFIER_ID.
                    if (IDENTIFIER_NOT_SET.equals(dataElement.getIdentifierID())) {
                        // set identifier if not set
                        UUID identifierID = dependency.getArgumentIdentifierID();
                        if (identifierID == null || IDENTIFIER_NOT_SET.equals(identifierID)) {
                            identifierID = UNIVERSAL_IDENTIFIER_ID;
                        }
                        // The data element carries only the ID and identifier, and
                        // UpdateDataElement applies only the IDENTIFIER property from it. It is
                        // called without the update manager.
                        DataElement identifierDataElement = pmf.createDataElement(dataElement.getID(), null, null, null,
                                                                                  null, null, identifierID,
                                                                                  false, false, null, null,
                                                                                  null);
                        if (inst != null) {
                            UpdateDataElement.performOperation(session, inst, identifierDataElement,
                                                               DataElementProperty.IDENTIFIER);
                        } else {
                            UpdateDataElement.performOperation(session, cTempl, identifierDataElement,
                                                               DataElementProperty.IDENTIFIER);
                        }
                    }
                }
            } else if (depType instanceof SystemDataProducer) {
                // A producer-bound parameter is created only if none with that name exists yet.
                // The producer's properties are copied, with the reference's data type.
                if (existentParam == null) {
                    ProcessModelParameter param = ((SystemDataProducer) depType).getParameterProperties();
                    String newParamDescription = param.getDescription();
                    AdeptDataType newParamDataType = paramRef.getDataType();
                    String newParamUDTName = param.getUDTName();

                    ProcessModelParameter newParam = pmf.createProcessModelParameter(prName, newParamDescription, newParamDataType,
                                                                                     newParamUDTName, param.getIdentifierID(),
                                                                                     param.isOptional(), param.isVirtual(),
                                                                                     param.isFailure(), param.getDefaultValue(),
                                                                                     param.getConfiguration(), param,
                                                                                     param.getUserAttributes());

                    // add system parameter, if not already existing
                    if (inst != null) {
                        if (AddNodeSystemParameter.isPossible(inst, nodeId, AccessType.SYSTEM_READ, newParam)) {
                            AddNodeSystemParameter.performOperation(session, inst, nodeId, AccessType.SYSTEM_READ, newParam,
                                                                    updateManager);
                        }
                    } else if (AddNodeSystemParameter.isPossible(templ, nodeId, AccessType.SYSTEM_READ, newParam)) {
                        AddNodeSystemParameter.performOperation(session, cTempl, nodeId, AccessType.SYSTEM_READ, newParam,
                                                                updateManager);
                    }
                }

                // add write data edge
                Node producerNode = templ.getNode(dependency.getArgumentID());
                if (inst != null) {
                    if (AddSystemDataFlow.isPossible(templ, producerNode.getID(), (SystemDataProducer) depType, nodeId,
                                                     prName)) {
                        AddSystemDataFlow.performOperation(session, inst, producerNode.getID(), (SystemDataProducer) depType,
                                                           nodeId, prName, updateManager);
                    }
                } else {
                    if (AddSystemDataFlow.isPossible(templ, producerNode.getID(), (SystemDataProducer) depType, nodeId,
                                                     prName)) {
                        AddSystemDataFlow.performOperation(session, cTempl, producerNode.getID(), (SystemDataProducer) depType,
                                                           nodeId, prName, updateManager);
                    }
                }
            } else {
                throw new IllegalArgumentException("Handling for the binding type '"
                                                           + depType.getClass().getName()
                                                           + "' is not implemented");
            }
        } else {
            // no binding: add a simple parameter without dependency
            ProcessModelParameter newParam =
                    createSimpleProcessParameterObject(session, prName, paramRef.getDataType(), "", false, IDENTIFIER_NOT_SET, true);

            // add parameter, if not already existing
            if (inst != null) {
                // If such a parameter already exists, the possibility check is expected to fail
                // and nothing is added.
                if (AddNodeSystemParameter.isPossible(inst, nodeId, AccessType.SYSTEM_READ, newParam)) {
                    AddNodeSystemParameter.performOperation(session, inst, nodeId, AccessType.SYSTEM_READ, newParam,
                                                            updateManager);
                }
            } else if (AddNodeSystemParameter.isPossible(templ, nodeId, AccessType.SYSTEM_READ, newParam)) {
                AddNodeSystemParameter.performOperation(session, cTempl, nodeId, AccessType.SYSTEM_READ, newParam,
                                                        updateManager);
            }
        }
    }


    /**
     * Compares the node's current dependency with the requested binding. Both null gives
     * unchanged, and only one present gives changed. If both are present, a different type object
     * or argument ID counts as changed, so {P, 4} versus {P, 9} is a change.
     */
    private static boolean isBindingDifferent(Map<String, Dependency> paramBindings, NodeDependencyProvider depProvider,
            ParameterRef paramRef) {
        Dependency providerDep = depProvider.getDependencyOf(paramRef.getName());
        Dependency bindingDep = paramBindings.get(paramRef.getName());
        boolean changed;
        if (providerDep != null) {
            if (bindingDep != null) {
                // Types are compared by reference with !=, so two distinct but equal type objects
                // count as a change and cause the flow to be rebuilt.
                changed = providerDep.getType() != bindingDep.getType()
                        || providerDep.getArgumentID() != bindingDep.getArgumentID();
            } else {
                changed = true;
            }
        } else {
            changed = bindingDep != null;
        }

        return changed;
    }
}
