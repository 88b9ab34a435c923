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
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.logging.Logger;

/**
 * Static checks and operations that remove the directed constraint edge pred -> succ from a
 * template or an instance. Each check returns false on the first rule that fails. When a
 * CheckReport is given, it receives a FAILURE entry for most of these rules.
 */
public class DeleteConstraintEdge {

    protected static final Logger logger       = LoggerTools.getLogger(DeleteConstraintEdge.class);
    /**
     * Check ID under which every report entry of this class is filed.
     */
    private static final String   CHECK_ID     = "Delete constraint Edge";

    // Template operations
    /**
     * Checks whether a ChangeOperation on the passed template with the passed nodes as source and target of the directed constraint
     * edge is possible or not. The pred will be the start of the edge, succ will be the end of the edge. The change will only be
     * applied to the templates version, that is, either the in memory version or the persisted one.
     * 
     * @param model
     *            The template on which the operation should be applied
     * @param pred
     *            The source node of the given constraint edge
     * @param succ
     *            The target node of the given constraint edge
     * @return TRUE if the operation could be performed or FALSE if a problem occured.
     */
    public static boolean isPossible(Template model, Node pred, Node succ) {
        // Delegates without a report, so a failure shows only in the return value.
        return isPossible(model, pred, succ, null);
    }

    /**
     * Checks whether a ChangeOperation on the passed template with the passed nodes as source and target of the directed constraint
     * edge is possible or not. The pred will be the start of the edge, succ will be the end of the edge. The change will only be
     * applied to the templates version, that is, either the in memory version or the persisted one.
     * 
     * @param model
     *            The template on which the operation should be applied
     * @param pred
     *            The source node of the given constraint edge
     * @param succ
     *            The target node of the given constraint edge
     * @param checkReport
     *            The report with which the check can give some detailed feedback
     * @return TRUE if the operation could be performed or FALSE if a problem occured.
     */
    public static boolean isPossible(Template model, Node pred, Node succ, CheckReport checkReport) {

        // insufficient parameters
        if (!enoughParameter(pred, succ, model, checkReport)) {
            return false;
        }

        // is there already an constraint edge between those blocks
        ConstraintEdge constraintEdge = model.getConstraintEdge(pred.getID(), succ.getID());
        // A missing edge fails the check without adding any report entry, unlike the other
        // failures.
        if (constraintEdge == null) {
            // no constraint edge to delete
            return false;
        }

        return true;
    }

    // Instance operation
    /**
     * Checks whether a ChangeOperation on the passed instance with the passed {@link ConstraintEdge} as the edge that should be
     * deleted is possible or not. This implementation will only change the instance's version, that is, either the in memory version
     * or the persisted one. <strong>Use this operation carefully!</strong>
     * 
     * @param instance
     *            The instance on which the operation should be applied
     * @param constraintEdge
     *            The constraint edge that should be deleted
     * @param checkReport
     *            The report with which the check can give some detailed feedback
     * @return TRUE if the operation could be performed or FALSE if a problem occured.
     */
    public static boolean isPossible(ChangeableInstance instance, ConstraintEdge constraintEdge, CheckReport checkReport) {
        // This overload always returns false and never writes to the report, whatever edge is
        // passed.
        return false;
    }

    /**
     * Checks whether a ChangeOperation on the passed template with the passed {@link ConstraintEdge} as the edge that should be
     * deleted is possible or not. The start node of the passed {@link ConstraintEdge} edge is the "pred", the target node of the
     * passed {@link ConstraintEdge} edge is the "succ". <br>
     * The change will only be applied to the templates version, that is, either the in memory version or the persisted one.
     * 
     * @param model
     *            The template on which the operation should be applied
     * @param constraintEdge
     *            The directed constraint edge which should be deleted
     * @param checkReport
     *            The report with which the check can give some detailed feedback
     * @return TRUE if the operation could be performed or FALSE if a problem occured.
     */
    public static boolean isPossible(ChangeableTemplate model, ConstraintEdge constraintEdge, CheckReport checkReport) {
        // This overload always returns true. It inspects neither the template nor the edge, not
        // even for null.
        return true;
    }

    /**
     * Checks whether a ChangeOperation on the passed instance with the passed nodes as source and target of the directed constraint
     * edge is possible or not. The pred will be the start of the edge, succ will be the end of the edge. The change will only be
     * applied to the instances version, that is, either the in memory version or the persisted one. <strong>Use this operation
     * carefully!</strong>
     * 
     * @param instance
     *            The instance on which the operation should be applied
     * @param pred
     *            The source node of the given constraint edge
     * @param succ
     *            The target node of the given constraint edge
     * @return TRUE if the operation could be performed or FALSE if a problem occured.
     */
    public static boolean isPossible(ChangeableInstance instance, Node pred, Node succ) {
        return isPossible(instance, pred, succ, null);
    }

    /**
     * Checks whether a ChangeOperation on the passed instance with the passed nodes as source and target of the directed constraint
     * edge is possible or not. The pred will be the start of the edge, succ will be the end of the edge. The change will only be
     * applied to the instances version, that is, either the in memory version or the persisted one. <strong>Use this operation
     * carefully!</strong>
     * 
     * @param instance
     *            The instance on which the operation should be applied
     * @param pred
     *            The source node of the given constraint edge
     * @param succ
     *            The target node of the given constraint edge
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

    /**
     * Deletes a constraint edge from the given template. You should check with
     * {@link DeleteConstraintEdge#isPossible(de.bellero.adept2.model.processmodel.ChangeableTemplate, ConstraintEdge, CheckReport) isPossible}
     * wheter this operation is allowed or not.
     * 
     * @param sessionToken
     *            The current SessionToken
     * @param template
     *            The template from which the constraint edge should be deleted
     * @param pred
     *            The source node of the given constraint edge
     * @param succ
     *            The target node of the given constraint edge
     */
    public static void performOperation(SessionToken sessionToken, ChangeableTemplate template, Node pred, Node succ) {
        performOperation(sessionToken, template, pred, succ, null);
    }

    /**
     * Deletes a constraint edge from the given template. You should check with
     * {@link DeleteConstraintEdge#isPossible(de.bellero.adept2.model.processmodel.ChangeableTemplate, ConstraintEdge, CheckReport) isPossible}
     * wheter this operation is allowed or not.
     * 
     * @param sessionToken
     *            The current SessionToken
     * @param template
     *            The template from which the constraint edge should be deleted
     * @param pred
     *            The source node of the given constraint edge
     * @param succ
     *            The target node of the given constraint edge
     * @param updateManager
     *            The {@link UpdateManager} that should be used to monitor the operation.
     */
    public static void performOperation(SessionToken sessionToken, ChangeableTemplate template, Node pred, Node succ,
            UpdateManager updateManager) {
        // The cast selects the protected ChangePrimitives overload. Without it, the call would
        // resolve to this very method and recurse endlessly.
        performOperation(sessionToken, (ChangePrimitives) template, pred, succ, updateManager);
    }

    /**
     * Deletes a constraint edge from the given instance. You should check with
     * {@link DeleteConstraintEdge#isPossible(de.bellero.adept2.model.processmodel.ChangeableInstance, ConstraintEdge, CheckReport) isPossible}
     * wheter this operation is allowed or not.
     * 
     * @param sessionToken
     *            The current SessionToken
     * @param instance
     *            The instance from which the constraint edge should be deleted
     * @param pred
     *            The source node of the given constraint edge
     * @param succ
     *            The target node of the given constraint edge
     */
    public static void performOperation(SessionToken sessionToken, ChangeableInstance instance, Node pred, Node succ) {
        performOperation(sessionToken, instance, pred, succ, null);
    }

    /**
     * Deletes a constraint edge from the given instance. You should check with
     * {@link DeleteConstraintEdge#isPossible(de.bellero.adept2.model.processmodel.ChangeableInstance, ConstraintEdge, CheckReport) isPossible}
     * wheter this operation is allowed or not.
     * 
     * @param sessionToken
     *            The current SessionToken
     * @param instance
     *            The instance from which the constraint edge should be deleted
     * @param pred
     *            The source node of the given constraint edge
     * @param succ
     *            The target node of the given constraint edge
     * @param updateManager
     *            The {@link UpdateManager} that should be used to monitor the operation.
     */
    public static void performOperation(SessionToken sessionToken, ChangeableInstance instance, Node pred, Node succ,
            UpdateManager updateManager) {
        // Same cast as for templates. The edge is removed before the state of succ changes.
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
     * Deletes a constraint edge by the given directed "pred -> succ" relationship.
     * 
     * @param sessionToken
     *            The current SessionToken
     * @param processGraph
     *            The process graph in which the operation should be executed
     * @param pred
     *            The source node of the given constraint edge
     * @param succ
     *            The target node of the given constraint edge
     * @param updateManager
     *            The {@link UpdateManager} that should be used to monitor the operation.
     */
    protected static void performOperation(SessionToken sessionToken, ChangePrimitives processGraph, Node pred, Node succ,
            UpdateManager updateManager) {

        // Removes by the pair of node IDs. Nothing here checks that the edge exists, so isPossible
        // is expected to have run first.
        processGraph.removeConstraintEdge(pred.getID(), succ.getID());
        if (updateManager != null) {
            // pred loses an outgoing edge and succ an incoming one, hence the two different
            // properties.
            updateManager.firePropertyChange(pred, UpdateManager.NodeProperties.NODE_OUT_EDGES);
            updateManager.firePropertyChange(succ, UpdateManager.NodeProperties.NODE_IN_EDGES);
        }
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
