package de.bellero.adept2.core.changeoperations;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.ChangePrimitives;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.logging.Logger;

import nl.GlobalMessagesLoader;

/**
 * Implements the change operation "Remove System Data Flow".<br>
 * <br>
 * Change operation description:<br>
 * Removes a reading system data flow edge from a node. This will remove the data element if there
 * are no other interfaces linked to the data element. For instances, the data element is only
 * removed if it may be deleted. The data element will not be removed by this operation if it is
 * read by a reading data flow edge.
 */
public class RemoveSystemDataFlow {

    /** The logger. */
    protected static final Logger logger = LoggerTools
            .getLogger(RemoveSystemDataFlow.class);

    /**
     * Check ID shared by every report entry this operation adds.
     */
    private static final String CHECK_ID = "Remove System Data Flow";

    /**
     * Check whether the "Remove System Data Flow" operation can be applied to the given template.
     *
     * @param template
     *            the template to be changed
     * @param nodeID
     *            the ID of the node from which a read system data flow will be removed
     * @param inputParameterName
     *            the name of the data flow to be removed. MUST NOT BE NULL OR EMPTY
     * @return whether the operation can be applied
     * @see #isPossible(Template, int, String, CheckReport)
     */
    public static boolean isPossible(Template template, int nodeID, String inputParameterName) {
        return isPossible(template, nodeID, inputParameterName, null);
    }

    /**
     * Check whether the "Remove System Data Flow" operation can be applied to the given template.
     *
     * @param template
     *            the template to be changed
     * @param nodeID
     *            the ID of the node from which a read system data flow will be removed
     * @param inputParameterName
     *            the name of the data flow to be removed. MUST NOT BE NULL OR EMPTY
     * @param checkReport
     *            a check report, see {@link CheckReport} (can be used as an optional parameter for all
     *            overloaded methods). If <code>null</code> is given, no report will be created.
     * @return whether the operation can be applied
     */
    public static boolean isPossible(Template template, int nodeID, String inputParameterName, CheckReport checkReport) {
        // A failed basic check does not return at once, so the data element check below can still
        // add its own entry.
        boolean possible = true;

        if (!enoughParameter(template, nodeID, inputParameterName, checkReport)) {
            possible = false;
        }

        // Check general preconditions of remove system data flow  operation
        Node node = template.getNode(nodeID);
        // A missing node has already been reported by enoughParameter. Stopping here keeps the
        // lookup below from dereferencing null.
        if (node == null) {
            return false;
        }
        // The connector of the system read parameter locates the data element wired to it. A null
        // data element means no system data edge exists to remove.
        int connectorID = node.getConnector(inputParameterName, AccessType.SYSTEM_READ);

        if (template.getDataElement(nodeID, connectorID) == null) {
            if (checkReport != null) {
                URI[] affectedElements = {ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node)};
                LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID,
                        CheckReport.ResultType.FAILURE,
                        affectedElements,
                        "ChangeOp.SysEdgeNotRemoved",
                        GlobalMessagesLoader.getProvider(), node);
            }
            return false;
        }

        return possible;
    }

    /**
     * Check whether the "Remove System Data Flow" operation can be applied to the given instance.
     *
     * @param instance
     *            the instance to be changed
     * @param nodeID
     *            the ID of the node from which a read system data flow will be removed
     * @param inputParameterName
     *            the name of the data flow to be removed. MUST NOT BE NULL OR EMPTY
     * @return whether the operation can be applied
     * @see #isPossible(Instance, int, String, CheckReport)
     */
    public static boolean isPossible(Instance instance, int nodeID, String inputParameterName) {
        return isPossible(instance, nodeID, inputParameterName, null);
    }

    /**
     * Check whether the "Remove System Data Flow" operation can be applied to the given instance.
     *
     * @param instance
     *            the instance to be changed
     * @param nodeID
     *            the ID of the node from which a read system data flow will be removed
     * @param inputParameterName
     *            the name of the data flow to be removed. MUST NOT BE NULL OR EMPTY
     * @param checkReport
     *            a check report, see {@link CheckReport} (can be used as an optional parameter for all
     *            overloaded methods). If <code>null</code> is given, no report will be created.
     * @return whether the operation can be applied
     */
    public static boolean isPossible(Instance instance, int nodeID, String inputParameterName, CheckReport checkReport) {
        // Only a ChangeableInstance can be changed. The report base is the affected element and
        // the runtime class is given.
        if (!(instance instanceof ChangeableInstance)) {
            if (checkReport != null) {
                URI[] affectedElements = {checkReport.getBase()};
                LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID,
                        CheckReport.ResultType.FAILURE, affectedElements,
                        "ChangeOp.NoChangeableInst",
                        GlobalMessagesLoader.getProvider(), NonLocalisedString.nonLoc(instance.getClass()));
            }
            return false;
        }

        Template template = instance.getTemplate();

        // Node existence and the system read parameter are checked before the node state. A state
        // is only meaningful for a node that exists in the template.
        if (!enoughParameter(template, nodeID, inputParameterName, checkReport)) {
            return false;
        }

        // Check the state of the node in the instance; the template
        // preconditions are checked afterwards
        NodeState nodeState = instance.getNodeState(nodeID);

        // Removal is allowed only in these three states. Any other state, including null, fails
        // the check.
        if (!(NodeState.NS_ACTIVATED == nodeState || NodeState.NS_ACTIVATED_SUPPR == nodeState || NodeState.NS_NOT_ACTIVATED == nodeState)) {
            if (checkReport != null) {
                URI[] affectedElements = {ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), template.getNode(nodeID), "NodeState")};
                LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID,
                        CheckReport.ResultType.FAILURE,
                        affectedElements,
                        "ChangeOp.RemoveSysEdgeNodeWrongState",
                        GlobalMessagesLoader.getProvider(), template.getNode(nodeID),
                        NonLocalisedString.nonLoc(instance.getNodeState(nodeID)));
            }
            return false;
        }

        // Instance-specific checks return early. The template checks run last.
        return isPossible(template, nodeID, inputParameterName, checkReport);
    }

    /**
     * Perform the "Remove System Data Flow" operation on a given template.
     *
     * @param session
     *            a user session that has the privileges required for executing this operation
     * @param template
     *            the template to be changed
     * @param nodeID
     *            the ID of the node from which a read system data flow will be removed
     * @param inputParameterName
     *            the name of the data flow to be removed. MUST NOT BE NULL OR EMPTY
     */
    public static void performOperation(SessionToken session, ChangeableTemplate template, int nodeID, String inputParameterName) {
        performOperation(session, template, nodeID, inputParameterName, null);
    }

    /**
     * Perform the "Remove System Data Flow" operation on a given template.
     *
     * @param session
     *            a user session that has the privileges required for executing this operation
     * @param template
     *            the template to be changed
     * @param nodeID
     *            the ID of the node from which a read system data flow will be removed
     * @param inputParameterName
     *            the name of the data flow to be removed. MUST NOT BE NULL OR EMPTY
     * @param updateManager
     *            an {@link UpdateManager update manager} can be used to provide information on performed change
     *            operations in a change listener
     */
    public static void performOperation(SessionToken session, ChangeableTemplate template, int nodeID, String inputParameterName,
            UpdateManager updateManager) {
        // The cast makes overload resolution pick the protected common method. Without it, this
        // call would select this same method and recurse.
        performOperation(session, (ChangePrimitives) template, nodeID, inputParameterName, updateManager);
    }

    /**
     * Perform the "Remove System Data Flow" operation on a given instance.
     *
     * @param session
     *            a user session that has the privileges required for executing this operation
     * @param instance
     *            the instance to be changed
     * @param nodeID
     *            the ID of the node from which a read system data flow will be removed
     * @param inputParameterName
     *            the name of the data flow to be removed. MUST NOT BE NULL OR EMPTY
     */
    public static void performOperation(SessionToken session, ChangeableInstance instance, int nodeID, String inputParameterName) {
        performOperation(session, instance, nodeID, inputParameterName, null);
    }

    /**
     * Perform the "Remove System Data Flow" operation on a given instance.
     *
     * @param session
     *            a user session that has the privileges required for executing this operation
     * @param instance
     *            the instance to be changed
     * @param nodeID
     *            the ID of the node from which a read system data flow will be removed
     * @param inputParameterName
     *            the name of the data flow to be removed. MUST NOT BE NULL OR EMPTY
     * @param updateManager
     *            an {@link UpdateManager update manager} can be used to provide information on performed change
     *            operations in a change listener
     */
    public static void performOperation(SessionToken session, ChangeableInstance instance, int nodeID, String inputParameterName,
            UpdateManager updateManager) {
        // Same cast as for templates, to avoid recursing into this overload.
        performOperation(session, (ChangePrimitives) instance, nodeID, inputParameterName, updateManager);
    }

    /**
     * Perform the "Remove System Data Flow" change operation.
     * This method is used for both, template and instance.
     */
    protected static void performOperation(SessionToken session, ChangePrimitives processGraph, int nodeID, String inputParameterName,
            UpdateManager updateManager) {

        // Marks an instance, so that DeleteDataElement.isPossible can veto removing the data
        // element below.
        boolean isInstance = false;
        Template template;

        if (processGraph instanceof ChangeableInstance) {
            template = ((ChangeableInstance) processGraph).getTemplate();
            isInstance = true;
        } else {
            template = (ChangeableTemplate) processGraph;
        }

        Node node = template.getNode(nodeID);

        // No null checks here; isPossible is expected to have confirmed the node, the parameter
        // and a connected data element. A null data element fails at the first getID call.
        int connectorID = node.getConnector(inputParameterName, AccessType.SYSTEM_READ);
        DataElement dataElement = template.getDataElement(nodeID, connectorID);

        // Removing the whole data element is the default. Each check below can only switch it to
        // removing the edge alone.
        boolean deleteDataElement = true;

        // Get node IDs for dataelement
        int[] readNodeIDs = template.getNodesForDataElement(dataElement.getID(), AccessType.READ);

        if (readNodeIDs.length != 0) {
            // There is another node linked to this data element by a 
            // data edge so we have to delete the data edge only
            deleteDataElement = false;
        }

        // Get node IDs for dataelement
        int[] systemReadNodeIDs = template.getNodesForDataElement(dataElement.getID(), AccessType.SYSTEM_READ);

        // The data element is removed only if this node is its single system reader.
        if (1 != systemReadNodeIDs.length) {
            // The data element is not linked by exactly one system
            // reading data edge so we have to delete the data edge only
            deleteDataElement = false;
        }

        // The element also stays if an activity-related edge uses it, or if this edge is its only
        // system-related access. Example, assuming system-related values include SYSTEM_READ and
        // SYSTEM_WRITE: one system read by this node plus one system write gives a count of 2, so
        // the element may be removed. This node's read alone gives 1, so only the edge is removed.
        if (template.getNodesForDataElement(dataElement.getID(), AccessType.activityRelatedValues()).length > 0
                || 1 >= template.getNodesForDataElement(dataElement.getID(), AccessType.systemRelatedValues()).length) {
            // The data element is accessed by activity related data
            // edges or by at most one system related data edge so we
            // have to delete the data edge only
            deleteDataElement = false;
        }

        if (deleteDataElement && isInstance) {
            // For instances the data element is removed only if DeleteDataElement permits it in
            // the current instance. Otherwise only the edge goes.
            deleteDataElement = DeleteDataElement.isPossible((ChangeableInstance) processGraph, dataElement);
        }

        if (deleteDataElement) {
            int[] writeNodeIDs = template.getNodesForDataElement(dataElement.getID(), AccessType.SYSTEM_WRITE);

            // Expects at most one system writer of the element. This is checked only when
            // assertions are enabled.
            assert 1 >= writeNodeIDs.length;

            logger.info("Calling change operation Delete Data Element");

            // Removing the data element is expected to take its remaining edges, including this
            // one, with it.
            DeleteDataElement.performOperation(session, processGraph, dataElement, updateManager);
        }
        else {

            logger.info("Calling change operation Delete Data Edge");

            // Removes only this node's system read edge and keeps the data element.
            DeleteDataEdge.performOperation(session, processGraph, node, dataElement, AccessType.SYSTEM_READ, updateManager);
        }
    }

    /**
     * Checks node existence first, because the parameter check dereferences the node. Both entries
     * carry no affected elements.
     */
    private static boolean enoughParameter(Template templ, int nodeId, String inParamName, CheckReport checkReport) {
        // Check general preconditions for template and instance version of 
        // this operation
        if (templ.getNode(nodeId) == null) {
            if (checkReport != null) {
                LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID,
                        CheckReport.ResultType.FAILURE,
                        new URI[0],
                        "ChangeOp.TemplNotContainNode",
                        GlobalMessagesLoader.getProvider(), NonLocalisedString.nonLoc(nodeId));
            }
            return false;
        }

        if (templ.getNode(nodeId).getSystemParameter(inParamName, AccessType.SYSTEM_READ) == null) {
            if (checkReport != null) {
                LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID,
                        CheckReport.ResultType.FAILURE,
                        new URI[0],
                        "ChangeOp.RemoveSysEdgeParamNotExist",
                        GlobalMessagesLoader.getProvider(), NonLocalisedString.nonLoc(inParamName));
            }
            return false;
        }

        return true;
    }
}
