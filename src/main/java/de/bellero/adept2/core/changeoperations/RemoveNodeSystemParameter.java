package de.bellero.adept2.core.changeoperations;

import de.bellero.adept2.base.service.RTServiceNotKnownException;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.core.updatemanager.UpdateManager.NodeProperties;
import de.bellero.adept2.model.ModelFactoryRegistry;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.NodeProperty;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.ChangePrimitives;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LoggerTools;

import java.lang.reflect.Method;
import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import nl.GlobalMessagesLoader;

/**
 * Implements the change operation "Remove Node System Parameter".<br>
 * <br>
 * Change operation description:<br>
 * Removes a reading/writing system parameter from a node
 */
public class RemoveNodeSystemParameter {
    /**
     * Instance name under which the process model factory is requested from the registry in
     * performOperation.
     */
    private static final String MY_INSTANCE_NAME =
            "RemoveNodeSystemParameter";

    /** The logger. */
    protected static final Logger logger = LoggerTools
            .getLogger(RemoveNodeSystemParameter.class);

    /**
     * Check ID shared by every report entry this operation adds, whichever check fails.
     */
    private static final String CHECK_ID = "Remove Node System Parameter";

    /**
     * Check whether the "Remove Node System Parameter" operation can be applied to the given
     * template.
     *
     * @param template
     *         the template to be changed
     * @param nodeID
     *         the ID of the node from which a system parameter will be removed
     * @param type
     *         the access type of the parameter to be removed
     * @param parameterName
     *         name of the parameter, i.e. of the interface of the node (see {@link Node}, its subtypes).
     *         MUST NOT BE NULL OR EMPTY
     * @return whether the operation can be applied
     * @see #isPossible(Template, int, ActivityConstants.AccessType, String, CheckReport)
     */
    public static boolean isPossible(Template template, int nodeID, AccessType type, String parameterName) {
        // A null report means the checks run without recording any entries.
        return isPossible(template, nodeID, type, parameterName, null);
    }

    /**
     * Check whether the "Remove Node System Parameter" operation can be applied to the given
     * template.
     *
     * @param template
     *         the template to be changed
     * @param nodeID
     *         the ID of the node from which a system parameter will be removed
     * @param type
     *         the access type of the parameter to be removed
     * @param parameterName
     *         the name of the parameter to be removed. MUST NOT BE NULL OR EMPTY
     * @param checkReport
     *         a check report, see {@link CheckReport} (can be used as an optional parameter for all
     *         overloaded methods).
     *         If <code>null</code> is given, no report will be created.
     * @return whether the operation can be applied
     */
    public static boolean isPossible(Template template, int nodeID, AccessType type, String parameterName,
            CheckReport checkReport) {
        // The node is looked up here and may be null. enoughParameter reports a missing node.
        return isPossible(template, nodeID, template.getNode(nodeID), type, parameterName, checkReport);
    }

    /**
     * Check whether the {@link RemoveNodeSystemParameter} operation can be applied to the given
     * template.
     *
     * @param templ
     *         the template to be changed
     * @param nodeId
     *         the ID of the node from which a system parameter will be removed
     * @param node
     *         the node from which a system parameter will be removed
     * @param type
     *         the access type of the parameter to be removed
     * @param paramName
     *         the name of the parameter to be removed. MUST NOT BE NULL OR EMPTY
     * @param checkReport
     *         a check report, see {@link CheckReport}. If <code>null</code> is given, no report will be
     *         created.
     * @return true if operation can be applied
     */
    public static boolean isPossible(Template templ, int nodeId, Node node, AccessType type, String paramName,
            CheckReport checkReport) {
        // A failed basic check does not return at once. The parameter reference check below still
        // runs, so one report can hold both failures.
        boolean possible = true;
        if (!enoughParameter(templ, type, nodeId, paramName, checkReport)) {
            possible = false;
        }
        
        // Class.getMethods returns all public methods of Node, including inherited ones. They are
        // handed to the shared reference check of AddNodeSystemParameter.
        Method[] methods = Node.class.getMethods();
        boolean parameterReferenceExists = AddNodeSystemParameter.parameterReferenceExists(node, methods, paramName);
        
        // A parameter that is still referenced cannot be removed, even if all other checks passed.
        // The node is named as the affected element.
        if (parameterReferenceExists) {
            if (checkReport != null) {
                URI[] affectedElements = {ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node)};
                LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID,
                        CheckReport.ResultType.FAILURE,
                        affectedElements,
                        "ChangeOp.ParamNotRemoved",
                        GlobalMessagesLoader.getProvider(), NonLocalisedString.nonLoc(paramName));
            }
            // Returns false regardless of the result of enoughParameter above.
            return false;
        }

        return possible;
    }

    /**
     * Check whether the "Remove Node System Parameter" operation can be applied to the given
     * instance.
     *
     * @param instance
     *         the instance to be changed
     * @param nodeID
     *         the ID of the node from which a system parameter will be removed
     * @param type
     *         the access type of the parameter to be removed
     * @param parameterName
     *         the name of the parameter to be removed. MUST NOT BE NULL OR EMPTY
     * @return whether the operation can be applied
     * @see #isPossible(Instance, int, ActivityConstants.AccessType, String, CheckReport)
     */
    public static boolean isPossible(Instance instance, int nodeID, AccessType type, String parameterName) {
        return isPossible(instance, nodeID, type, parameterName, null);
    }

    /**
     * Check whether the "Remove Node System Parameter" operation can be applied to the given
     * instance.
     *
     * @param instance
     *         the instance to be changed
     * @param nodeID
     *         the ID of the node from which a system parameter will be removed
     * @param type
     *         the access type of the parameter to be removed
     * @param parameterName
     *         the name of the parameter to be removed. MUST NOT BE NULL OR EMPTY
     * @param checkReport
     *         a check report, see {@link CheckReport} (can be used as an optional parameter for all
     *         overloaded methods).
     *         If <code>null</code> is given, no report will be created.
     * @return whether the operation can be applied
     */
    public static boolean isPossible(Instance instance, int nodeID, AccessType type, String parameterName,
            CheckReport checkReport) {
        return isPossible(instance, nodeID, instance.getTemplate().getNode(nodeID), type, parameterName, checkReport);
    }

    /**
     * Check whether the {@link RemoveNodeSystemParameter} operation can be applied to the given
     * instance.
     *
     * @param inst
     *         the instance to check
     * @param nodeId
     *         the ID of the node from which a system parameter will be removed
     * @param node
     *         the node from which a system parameter will be removed
     * @param type
     *         the access type of the parameter to be removed
     * @param paramName
     *         the name of the parameter to be removed. MUST NOT BE NULL OR EMPTY
     * @param checkReport
     *         a check report, see {@link CheckReport}. If <code>null</code> is given, no report will be
     *         created.
     * @return true if operation can be applied
     */
    public static boolean isPossible(Instance inst, int nodeId, Node node, AccessType type, String paramName,
            CheckReport checkReport) {
        // Only a ChangeableInstance can be changed. No node has been resolved yet, so the report
        // base is the affected element and the runtime class is given.
        if (!(inst instanceof ChangeableInstance)) {
            if (checkReport != null) {
                URI[] affectedElements = {checkReport.getBase()};
                LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID,
                        CheckReport.ResultType.FAILURE, affectedElements,
                        "ChangeOp.NoChangeableInst",
                        GlobalMessagesLoader.getProvider(), NonLocalisedString.nonLoc(inst.getClass()));
            }
            return false;
        }

        Template templ = inst.getTemplate();

        // Node existence, access type and parameter are checked before the node state. A state is
        // only meaningful for a node that exists in the template.
        if (!enoughParameter(templ, type, nodeId, paramName, checkReport)) {
            return false;
        }

        // Check the state of the node in the instance; the template
        // preconditions are checked afterwards
        NodeState nodeState = inst.getNodeState(nodeId);
        // Removal is allowed only in these three states. Any other state, including null, fails
        // the check.
        if (!(NodeState.NS_ACTIVATED == nodeState || NodeState.NS_ACTIVATED_SUPPR == nodeState || NodeState.NS_NOT_ACTIVATED == nodeState)) {
            if (checkReport != null) {
                URI[] affectedElements = {ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node, "NodeState")};
                LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID,
                        CheckReport.ResultType.FAILURE,
                        affectedElements,
                        "ChangeOp.RemoveSysParamNodeWrongState",
                        GlobalMessagesLoader.getProvider(),
                        node, NonLocalisedString.nonLoc(nodeState));
            }
            return false;
        }

        // Instance-specific checks run first and return early. The template check runs last and
        // also applies the parameter reference check.
        return isPossible(templ, nodeId, node, type, paramName, checkReport);
    }

    /**
     * Perform the "Remove Node System Parameter" operation on a given template.
     *
     * @param session
     *         a user session that has the privileges required for executing this operation
     * @param template
     *         the template to be changed
     * @param nodeID
     *         the ID of the node from which a system parameter will be removed
     * @param type
     *         the access type of the parameter to be removed
     * @param parameterName
     *         the name of the parameter to be removed. MUST NOT BE NULL OR EMPTY
     */
    public static void performOperation(SessionToken session, ChangeableTemplate template, int nodeID, AccessType type,
            String parameterName) {
        performOperation(session, template, nodeID, type, parameterName, null);
    }

    /**
     * Perform the "Remove Node System Parameter" operation on a given template.
     *
     * @param session
     *         a user session that has the privileges required for executing this operation
     * @param template
     *         the template to be changed
     * @param nodeID
     *         the ID of the node from which a system parameter will be removed
     * @param type
     *         the access type of the parameter to be removed
     * @param parameterName
     *         the name of the parameter to be removed. MUST NOT BE NULL OR EMPTY
     * @param updateManager
     *         an {@link UpdateManager update manager} can be used to provide information on performed change
     *         operations in a change listener
     */
    public static void performOperation(SessionToken session, ChangeableTemplate template, int nodeID, AccessType type,
            String parameterName, UpdateManager updateManager) {
        // The cast makes overload resolution pick the protected common method. Without it, this
        // call would select this same method and recurse without end.
        performOperation(session, (ChangePrimitives) template, nodeID, type, parameterName, updateManager);
    }

    /**
     * Perform the "Remove Node System Parameter" operation on a given instance.
     *
     * @param session
     *         a user session that has the privileges required for executing this operation
     * @param instance
     *         the instance to be changed
     * @param nodeID
     *         the ID of the node from which a system parameter will be removed
     * @param type
     *         the access type of the parameter to be removed
     * @param parameterName
     *         the name of the parameter to be removed. MUST NOT BE NULL OR EMPTY
     */
    public static void performOperation(SessionToken session, ChangeableInstance instance, int nodeID, AccessType type,
            String parameterName) {
        performOperation(session, instance, nodeID, type, parameterName, null);
    }

    /**
     * Perform the "Remove Node System Parameter" operation on a given instance.
     *
     * @param session
     *         a user session that has the privileges required for executing this operation
     * @param instance
     *         the instance to be changed
     * @param nodeID
     *         the ID of the node from which a system parameter will be removed
     * @param type
     *         the access type of the parameter to be removed
     * @param parameterName
     *         the name of the parameter to be removed. MUST NOT BE NULL OR EMPTY
     * @param updateManager
     *         an {@link UpdateManager update manager} can be used to provide information on performed change
     *         operations in a change listener
     */
    public static void performOperation(SessionToken session, ChangeableInstance instance, int nodeID, AccessType type,
            String parameterName, UpdateManager updateManager) {
        // Same cast as for templates, to reach the common method instead of recursing.
        performOperation(session, (ChangePrimitives) instance, nodeID, type, parameterName, updateManager);
    }

    /**
     * Perform the "Remove Node System Parameter"
     * This method is used for both, template and instance.
     */
    protected static void performOperation(SessionToken session, ChangePrimitives processGraph, int nodeID, AccessType type,
            String parameterName, UpdateManager updateManager) {

        // Nodes are always read from a template. For an instance this is the instance's template.
        Template template;

        if (processGraph instanceof ChangeableInstance) {
            template = ((ChangeableInstance) processGraph).getTemplate();
        } else {
            // A graph that is neither a ChangeableInstance nor a ChangeableTemplate fails with a
            // ClassCastException here.
            template = (ChangeableTemplate) processGraph;
        }

        // Get factory for process model creation
        ProcessModelFactory pmf;

        try {
            // A missing factory service becomes an unchecked RTServiceNotKnownException, so
            // callers need no throws clause.
            pmf = ModelFactoryRegistry.getModelFactoryRegistry()
                    .getProcessModelFactory(MY_INSTANCE_NAME);
        } catch (ServiceNotKnownException snke) {
            throw new RTServiceNotKnownException(snke);
        }

        // Create new map of system parameters
        // without the parameter to be removed
        Map<AccessType, Set<ProcessModelParameter>> systemParams = new HashMap<>();
        Node node = template.getNode(nodeID);
        // Copying the node's set lets the removal below leave the node's own parameter set
        // untouched until UpdateNode applies the change.
        Set<ProcessModelParameter> params = new HashSet<ProcessModelParameter>(node.getSystemParameters(type));
        // No existence check here; isPossible is expected to have confirmed the parameter. If the
        // lookup returns null, remove has no effect and the set stays unchanged.
        ProcessModelParameter parameter = node.getSystemParameter(parameterName, type);
        params.remove(parameter);

        // The map holds only the access type being changed; the other system access type has no
        // entry.
        systemParams.put(type, params);

        // method parameters are not used
        Node dummyNode = pmf.createNode(nodeID, "", "", "", null, false, null, null, null, null, systemParams, null, null, null);

        NodeProperty property;

        // Any type other than SYSTEM_READ is treated as system write. isPossible admits only
        // SYSTEM_READ and SYSTEM_WRITE.
        if (AccessType.SYSTEM_READ == type) {
            property = NodeProperty.SYSTEM_READ_PARAMS;
        } else {
            property = NodeProperty.SYSTEM_WRITE_PARAMS;
        }
        // The property names which of the dummy node's values UpdateNode applies, so its empty and
        // null values are not taken over.
        UpdateNode.performOperation(processGraph, dummyNode, updateManager, property);

        // Fire property change for system parameters
        if (updateManager != null) {
            // Fired after the update, using the node looked up before it. The event name matches
            // the property that was updated.
            if (property == NodeProperty.SYSTEM_READ_PARAMS) {
                updateManager.firePropertyChange(node, NodeProperties.NODE_SYSTEM_READ_PARAMS);
            } else {
                updateManager.firePropertyChange(node, NodeProperties.NODE_SYSTEM_WRITE_PARAMS);
            }
        }
    }

    /**
     * Checks that the node exists, the access type is a system access type and the node has the
     * system parameter.
     */
    private static boolean enoughParameter(Template templ, AccessType type, int nodeId, String paramName, CheckReport checkReport) {
        // Check general preconditions for template and instance version of 
        // this operation
        if (templ.getNode(nodeId) == null) {
            // The node is checked first because the later checks dereference it. Entries here
            // carry no affected elements.
            if (checkReport != null) {
                LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID,
                        CheckReport.ResultType.FAILURE,
                        new URI[0],
                        "ChangeOp.TemplNotContainNode",
                        GlobalMessagesLoader.getProvider(), NonLocalisedString.nonLoc(nodeId));
            }
            return false;
        }

        // Only system access types are accepted. Plain read or write parameters are not handled by
        // this operation.
        if (AccessType.SYSTEM_READ != type && AccessType.SYSTEM_WRITE != type) {
            if (checkReport != null) {
                LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID,
                        CheckReport.ResultType.FAILURE,
                        new URI[0],
                        "ChangeOp.WrongAccessType",
                        GlobalMessagesLoader.getProvider());
            }
            return false;
        }

        // The parameter must exist on the node under exactly this name and access type.
        if (templ.getNode(nodeId).getSystemParameter(paramName, type) == null) {
            if (checkReport != null) {
                LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID,
                        CheckReport.ResultType.FAILURE,
                        new URI[0],
                        "ChangeOp.SysParamNotExist",
                        GlobalMessagesLoader.getProvider());
            }
            return false;
        }
        return true;
    }
}
