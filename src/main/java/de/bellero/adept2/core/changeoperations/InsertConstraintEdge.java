package de.bellero.adept2.core.changeoperations;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ChangePrimitives;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.ConstraintEdge;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Static checks and operations that add a directed constraint edge pred -> succ, meaning pred must
 * be executed before succ, to a template or an instance. Checks stop at the first rule that fails.
 * When a CheckReport is given, they add a FAILURE entry for that rule.
 */
public class InsertConstraintEdge {

    protected final static Logger logger          = LoggerTools.getLogger(InsertConstraintEdge.class);
    /**
     * Check ID under which every report entry of this class is filed.
     */
    private final static String   CHECK_ID        = "Insert Constraint Edge";

    // --------------------------------------------------------------
    // Functions For Templaten ChangeOps
    // --------------------------------------------------------------

    /**
     * Checks whether a ChangeOperation on the passed template with the passed nodes as source and target of the new constraint edge
     * is possible or not. The pred will be the start of the edge and must be executed before succ. The change will only be applied
     * to the templates version, that is, either the in memory version or the persisted one.
     * 
     * @param model
     *            The template on which the operation should be applied
     * @param pred
     *            The source node of the new constraint edge
     * @param succ
     *            The target node of the new constraint edge
     * @return TRUE if the operation could be performed or FALSE if a problem occured.
     */
    public static boolean isPossible(Template model, Node pred, Node succ) {
        // Delegates without a report, so a failure shows only in the return value.
        return isPossible(model, pred, succ, null);
    }

    /**
     * Checks whether a ChangeOperation on the passed template with the passed nodes as source and target of the new constraint edge
     * is possible or not. The pred will be the start of the edge and must be executed before succ. The change will only be applied
     * to the templates version, that is, either the in memory version or the persisted one.
     * 
     * @param model
     *            The template on which the operation should be applied
     * @param pred
     *            The source node of the new constraint edge
     * @param succ
     *            The target node of the new constraint edge
     * @param checkReport
     *            The report with which the check can give some detailed feedback
     * @return TRUE if the operation could be performed or FALSE if a problem occured.
     */
    public static boolean isPossible(Template model, Node pred, Node succ, CheckReport checkReport) {

        // insufficient parameters
        if (!enoughParameter(pred, succ, model, checkReport)) {
            return false;
        }

        // Nicht sich selbst meinen
        if (pred.getID() == succ.getID()) {
            if (checkReport != null) {
                String message = String.format("The given nodes '%1$s', '%2$s' are equal.",
                        ChangeOperationTools.getHumanReadableNodeName(pred),
                        ChangeOperationTools.getHumanReadableNodeName(succ));
                URI[] affectedElements = new URI[] { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), pred),
                        ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), succ) };
                checkReport.addReportEntry(CHECK_ID, CheckReport.ResultType.FAILURE, message, affectedElements);
            }
            return false;
        }

        // is there already an constraint edge between those nodes
        ConstraintEdge constraintEdge = model.getConstraintEdge(pred.getID(), succ.getID());
        // At most one constraint edge may exist for the same ordered pair of nodes.
        if (constraintEdge != null) {
            if (checkReport != null) {
                String message = String.format("There is already a constraint edge between the node '%1$s' and the node '%2$s'.",
                        ChangeOperationTools.getHumanReadableNodeName(pred), ChangeOperationTools.getHumanReadableNodeName(succ));
                URI[] affectedElements = new URI[] { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), pred),
                        ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), succ) };
                checkReport.addReportEntry(CHECK_ID, CheckReport.ResultType.FAILURE, message, affectedElements);
            }
            return false;
        }

        // Do we create a Contradiction (Equality in the OCT view)
        NodeRelations nodeRelations = new NodeRelations(model);
        // A new NodeRelations is built for the whole model on every check.
        NodeRelations.NodeRelation nodePairRelation = nodeRelations.getNodeRelation(pred.getID(), succ.getID());

        // Nodes related as EXCLUSIVE cannot be joined by a constraint edge at all.
        if (NodeRelations.NodeRelation.EXCLUSIVE.equals(nodePairRelation)) {
            // Invalider Constraint Eintrag
            if (checkReport != null) {
                URI affectedElements = ProcessElementIdentifierTools.getConstraintEdgeIdentifier(checkReport.getBase(), pred,
                        succ);
                checkReport.addReportEntry(CHECK_ID, CheckReport.ResultType.FAILURE,
                        "Constraint edge cannot connect two elements which are executed exclusive!", affectedElements);
            }
            return false;
        }

        // If the relation is AFTER, the edge is allowed only when the walk below reaches an
        // NT_STARTLOOP node before an NT_STARTFLOW node.
        if (NodeRelations.NodeRelation.AFTER.equals(nodePairRelation)) {
            // get split node of the smallest block containing both nodes
            Set<Node> nodes = new HashSet<Node>();
            nodes.add(pred);
            nodes.add(succ);
            // Index 0 of the minimal block containing both nodes is the node ID the walk starts
            // from.
            int[] maxMinBlock = model.getMinBlock(nodes);
            int currNodeID = maxMinBlock[0];
            ProcessConstants.NodeType currNodeType = model.getNodeType(currNodeID);
            // Walks outward through split nodes and ends only at an NT_STARTLOOP or NT_STARTFLOW
            // node. Every chain of split nodes must therefore lead to one of them.
            while (!(ProcessConstants.NodeType.NT_STARTLOOP.equals(currNodeType))
                    && !(ProcessConstants.NodeType.NT_STARTFLOW.equals(currNodeType))) {
                currNodeID = model.getNodeSplitNodeID(currNodeID);
                currNodeType = model.getNodeType(currNodeID);
            }
            // Reaching NT_STARTFLOW first means no loop start lies on the way, so the AFTER
            // relation contradicts the new edge.
            if (ProcessConstants.NodeType.NT_STARTFLOW.equals(currNodeType)) {
                // then there exists a contradiction between control- and constraint-edge
                if (checkReport != null) {
                    URI affectedElements = ProcessElementIdentifierTools.getConstraintEdgeIdentifier(checkReport.getBase(), pred,
                            succ);
                    checkReport.addReportEntry(CHECK_ID, CheckReport.ResultType.FAILURE, "Constraint edge contradicts control flow!",
                            affectedElements);
                }
                return false;
            }
        }

        return true;
    }

    @SuppressWarnings("unused")
    private boolean nodesAreInALoop(ChangeableTemplate model, Node minStartNode, Node maxEndNode) {
        Set<Node> nodes = new HashSet<Node>();
        nodes.add(minStartNode);
        nodes.add(maxEndNode);
        int[] minBlock = model.getMinBlock(nodes);

        int minStartNodeId = minBlock[0];
        while (!(model.getNodeType(minStartNodeId).equals(ProcessConstants.NodeType.NT_STARTLOOP))) {
            minStartNodeId = getDirectPredOfNode(model, maxEndNode).getID();
            if (model.getStartNode().getID() == minStartNodeId) {
                return false;
            }
            maxEndNode = getDirectPredOfNode(model, maxEndNode);
        }

        if (model.getNodeTopologicalID(minStartNode.getID()) < model.getNodeTopologicalID(model
                .getNodeCorrespondingBlockNodeID(minStartNodeId))) {
            return true;
        }
        else {
            return false;
        }
    }

    private Node getDirectPredOfNode(ChangeableTemplate model, Node node) {
        int[] preds = model.getPredByEdgeType(node.getID(), ProcessConstants.EdgeType.ET_CONTROL);
        return model.getNode(preds[0]);
    }

    // --------------------------------------------------------------
    // Functions For Instance ChangeOps
    // --------------------------------------------------------------

    /**
     * Checks whether a ChangeOperation on the passed instance with the passed nodes as source and target of the new constraint edge
     * is possible or not. The pred will be the start of the edge and must be executed before succ. The change will only be applied
     * to the instances version, that is, either the in memory version or the persisted one. <strong>Use this operation
     * carefully!</strong>
     * 
     * @param instance
     *            The instance on which the operation should be applied
     * @param pred
     *            The source node of the new constraint edge
     * @param succ
     *            The target node of the new constraint edge
     * @return TRUE if the operation could be performed or FALSE if a problem occured.
     */
    public static boolean isPossible(ChangeableInstance instance, Node pred, Node succ) {
        // Delegates without a report, so a failure shows only in the return value.
        return isPossible(instance, pred, succ, null);
    }

    /**
     * Checks whether a ChangeOperation on the passed instance with the passed nodes as source and target of the new constraint edge
     * is possible or not. The pred will be the start of the edge and must be executed before succ. The change will only be applied
     * to the instances version, that is, either the in memory version or the persisted one. <strong>Use this operation
     * carefully!</strong>
     * 
     * @param instance
     *            The instance on which the operation should be applied
     * @param pred
     *            The source node of the new constraint edge
     * @param succ
     *            The target node of the new constraint edge
     * @param checkReport
     *            The report with which the check can give some detailed feedback
     * @return TRUE if the operation could be performed or FALSE if a problem occured.
     */
    public static boolean isPossible(ChangeableInstance instance, Node pred, Node succ, CheckReport checkReport) {

        // insufficient parameters
        if (!enoughParameter(pred, succ, instance.getTemplate(), checkReport)) {
            return false;
        }

        // shortcut
        Template template = instance.getTemplate();

        // check the state
        if (instance.getNodeState(succ.getID()) == ProcessConstants.NodeState.NS_ACTIVATED
                || instance.getNodeState(succ.getID()) == ProcessConstants.NodeState.NS_NOT_ACTIVATED) {
            // OK
        } else {
            // Only an ACTIVATED or NOT_ACTIVATED succ passes. For any other state the check fails
            // here, before any template rule runs. The null and membership checks above make it
            // possible to read succ's state at all.
            if (checkReport != null) {
                String message = String
                        .format("The node '%1$s' given as target for the constraint-edge must be ACTIVATED or NOT_ACTIVATED, but it is in state: %2$s.",
                                ChangeOperationTools.getHumanReadableNodeName(succ), instance.getNodeState(succ.getID()).toString());
                // The node identifier is qualified with "NodeState", so the report points at the
                // node's state rather than at the node as a whole.
                URI[] affectedElements = new URI[] { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), succ,
                        "NodeState") };
                checkReport.addReportEntry(CHECK_ID, CheckReport.ResultType.FAILURE, message, affectedElements);
            }
            return false;
        }

        // After the state rule, the same template rules as for a plain template are applied, with
        // the same report.
        return isPossible(template, pred, succ, checkReport);
    }

    // ------------------------------------------------------------------------------
    // Perform operations
    // ------------------------------------------------------------------------------

    /**
     * Inserts a constraint edge into the given template. You should check with
     * {@link InsertConstraintEdge#isPossible(Template, Node, Node) isPossible} wheter this operation is allowed or not.
     * 
     * @param sessionToken
     *            The current SessionToken
     * @param template
     *            The {@link ChangeableTemplate} on which the operation should be executed
     * @param pred
     *            The source node of the new constraint edge
     * @param succ
     *            The target node of the new constraint edge
     * @return The constraint edge if the operation could be performed or NULL if a problem occured.
     */
    public static ConstraintEdge performOperation(SessionToken sessionToken, ChangeableTemplate template, Node pred, Node succ) {
        return performOperation(sessionToken, template, pred, succ, null);
    }

    /**
     * Inserts a constraint edge into the given template. You should check with
     * {@link InsertConstraintEdge#isPossible(Template, Node, Node) isPossible} wheter this operation is allowed or not.
     * 
     * @param sessionToken
     *            The current SessionToken
     * @param template
     *            The {@link ChangeableTemplate} on which the operation should be executed
     * @param pred
     *            The source node of the new constraint edge
     * @param succ
     *            The target node of the new constraint edge
     * @param updateManager
     *            The {@link UpdateManager} that should be used to monitor the operation.
     * @return The constraint edge if the operation could be performed or NULL if a problem occured.
     */
    public static ConstraintEdge performOperation(SessionToken sessionToken, ChangeableTemplate template, Node pred, Node succ,
            UpdateManager updateManager) {
        // The cast selects the protected ChangePrimitives overload. Without it, the call would
        // resolve to this very method and recurse endlessly.
        return performOperation(sessionToken, (ChangePrimitives) template, pred, succ, updateManager);
    }

    /**
     * Inserts a constraint edge into the given instance. You should check with
     * {@link InsertConstraintEdge#isPossible(ChangeableInstance, Node, Node) isPossible} wheter this operation is allowed or not.
     * 
     * @param sessionToken
     *            The current SessionToken
     * @param instance
     *            The {@link ChangeableInstance} on which the operation should be executed
     * @param pred
     *            The source node of the new constraint edge
     * @param succ
     *            The target node of the new constraint edge
     */
    public static void performOperation(SessionToken sessionToken, ChangeableInstance instance, Node pred, Node succ) {
        performOperation(sessionToken, instance, pred, succ, null);
    }

    /**
     * Inserts a constraint edge into the given instance. You should check with
     * {@link InsertConstraintEdge#isPossible(ChangeableInstance, Node, Node) isPossible} wheter this operation is allowed or not.
     * 
     * @param sessionToken
     *            The current SessionToken
     * @param instance
     *            The {@link ChangeableInstance} on which the operation should be executed
     * @param pred
     *            The source node of the new constraint edge
     * @param succ
     *            The target node of the new constraint edge
     * @param updateManager
     *            The {@link UpdateManager} that should be used to monitor the operation.
     */
    public static void performOperation(SessionToken sessionToken, ChangeableInstance instance, Node pred, Node succ,
            UpdateManager updateManager) {
        // Same cast as for templates. The edge is added before the state of succ changes.
        performOperation(sessionToken, (ChangePrimitives) instance, pred, succ, updateManager);

        // succ is set to NOT_ACTIVATED whatever its previous state was, including ACTIVATED.
        instance.setNodeState(succ.getID(), ProcessConstants.NodeState.NS_NOT_ACTIVATED);

        // The state change event is fired only when an UpdateManager is given, but the state
        // itself is changed either way.
        if (updateManager != null) {
            ChangeOperationTools.fireNodeStateChangedEvent(updateManager, instance, succ);
        }
    }

    /**
     * Inserts a constraint edge new into the given process template (instance).
     * 
     * @param sessionToken
     *            The current SessionToken
     * @param processGraph
     *            The {@link ChangePrimitives} instance on which the operation should be executed
     * @param pred
     *            The source node of the new constraint edge
     * @param succ
     *            The target node of the new constraint edge
     * @param updateManager
     *            The {@link UpdateManager} that should be used to monitor the operation.
     * @return The constraint edge if the operation could be performed or NULL if a problem occured.
     */
    protected static ConstraintEdge performOperation(SessionToken sessionToken, ChangePrimitives processGraph, Node pred, Node succ,
            UpdateManager updateManager) {

        // create new ConstraintEdge
        ConstraintEdge newConstraintEdge = ChangeOperationTools.createConstraintEdgeObject(sessionToken);
        logger.info("calling ChangePrimitive addConstraintEdge");
        // The edge returned is the one addConstraintEdge hands back, which is what the template
        // overloads pass on to their callers. Nothing here checks the nodes or existing edges, so
        // isPossible is expected to have run first.
        ConstraintEdge constraintEdge = processGraph.addConstraintEdge(pred.getID(), succ.getID(), newConstraintEdge);

        if (updateManager != null) {
            // pred gains an outgoing edge and succ an incoming one, hence the two different
            // properties.
            updateManager.firePropertyChange(pred, UpdateManager.NodeProperties.NODE_OUT_EDGES);
            updateManager.firePropertyChange(succ, UpdateManager.NodeProperties.NODE_IN_EDGES);
        }
        return constraintEdge;
    }

    // ------------------------------------------------------------------------------
    // Helper Methods to make live easier
    // ------------------------------------------------------------------------------

    private static boolean enoughParameter(Node source, Node target, Template template, CheckReport checkReport) {

        // insufficient parameters
        if (source == null || target == null) {
            if (checkReport != null) {
                String message = "Not enough selected nodes for this operation. "
                        + "A node as constraint-edge-start and a node as constraint-edge-end are needed.";
                checkReport.addReportEntry(CHECK_ID, CheckReport.ResultType.FAILURE, message);
            }
            return false;
        }

        // Null nodes have already failed above, so getID() can be called here. Only the IDs are
        // looked up in the template. For instances, the lookup runs against
        // instance.getTemplate().
        if (template.getNode(source.getID()) == null || template.getNode(target.getID()) == null) {
            if (checkReport != null) {
                String message = "The given template/instance does not contain one or both of the source/target nodes.";
                checkReport.addReportEntry(CHECK_ID, CheckReport.ResultType.FAILURE, message);
            }
            return false;
        }

        return true;
    }
}
