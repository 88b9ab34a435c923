package de.bellero.adept2.core.changeoperations;

import de.bellero.adept2.base.service.RTServiceNotKnownException;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.ModelFactoryRegistry;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.globals.ProcessConstants.NodeType;
import de.bellero.adept2.model.processmodel.ChangePrimitives;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.Edge;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

import nl.GlobalMessagesLoader;

/**
 * Adds an empty branch, a direct control edge from a split node to its own join node, to an
 * existing block. Like InsertEmptyBlock, performOperation does no checking of its own; isPossible
 * states the preconditions.
 */
public class InsertEmptyBranch {

    /**
     * Instance name of ModelFactory.
     */
    private static final String MY_INSTANCE_NAME = "InsertEmptyBranch";

    /*
    * Logger
    */
    protected static final Logger logger = LoggerTools.getLogger(InsertEmptyBranch.class);

    /**
     * ID of a check report: Insert empty branch.
     */
    private static final String CHECK_ID = "Insert Empty Branch";


    /**
     * This method determines, whether the operation InsertEmptyBranch is possible.
     *
     * @param template
     *          the template to validate the operation for
     * @param split
     *          start node of branch
     * @param join
     *          end node of branch
     * @return If true, the operation is possible
     */
    public static boolean isPossible(Template template, Node split, Node join) {
        // A null report means failures are only returned, not described.
        return isPossible(template, split, join, null);
    }

    /**
     * This method determines, whether the operation InsertEmptyBranch is possible.
     *
     * @param template
     *          the template to validate the operation for
     * @param split
     *          start node of branch
     * @param join
     *          end node of branch
     * @param checkReport
     *          the model check report to which the results shall be added or null if no verbose output of conditions is requested
     * @return If true, the operation is possible
     */
    public static boolean isPossible(Template template, Node split, Node join, CheckReport checkReport) {

        // check for split != null and join != null
        if (!enoughParameter(split, join, template, checkReport)) {
            // enoughParameter has already added the report entry for this failure.
            return false;
        }

        // check, if given nodes are block nodes and have the corresponding node type
        if (ProcessConstants.NodeType.NT_AND_SPLIT != template.getNodeType(split.getID()) &&
                ProcessConstants.NodeType.NT_XOR_SPLIT != template.getNodeType(split.getID()) &&
                ProcessConstants.NodeType.NT_DFRD_XOR_SPLIT != template.getNodeType(split.getID())) {
            // Only AND, XOR and deferred XOR splits qualify. Loop starts and all other node types
            // are refused.
            if (checkReport != null) {
                URI[] affectedElements = new URI[] {
                        ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), split, "NodeType")};
                LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID,
                        CheckReport.ResultType.FAILURE,
                        affectedElements,
                        "ChangeOp.NodeTypeNoSplit",
                        GlobalMessagesLoader.getProvider(),
                        split);
            }
            return false;
        }
        // Only AND and XOR joins qualify. A deferred XOR split is closed by an XOR join, as
        // InsertEmptyBlock builds it.
        if (!template.getNodeType(join.getID()).equals(ProcessConstants.NodeType.NT_AND_JOIN) &&
                !template.getNodeType(join.getID()).equals(ProcessConstants.NodeType.NT_XOR_JOIN)) {
            if (checkReport != null) {
                URI[] affectedElements = new URI[] {
                        ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), join, "NodeType")};
                LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID,
                        CheckReport.ResultType.FAILURE,
                        affectedElements,
                        "ChangeOp.NodeNoJoinType",
                        GlobalMessagesLoader.getProvider(),
                        join);
            }
            return false;
        }

        // check, whether the given nodes define a combination of split and join node
        if (template.getNodeCorrespondingBlockNodeID(split.getID())
                != join.getID()) {
            // The report names the split, the join it is actually paired with, and the given join,
            // so the mismatch can be seen.
            if (checkReport != null) {
                URI[] affectedElements = new URI[] {
                        ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), split),
                        ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(),
                                template.getNode(template.getNodeCorrespondingBlockNodeID(split.getID()))),
                        ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), join)};
                LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID,
                        CheckReport.ResultType.FAILURE,
                        affectedElements,
                        "ChangeOp.SplitJoinNodeUnequal",
                        GlobalMessagesLoader.getProvider(),
                        split, join);
            }
            return false;
        }

        // template has not already an empty branch between split and join
        if (template.getEdge(split.getID(), join.getID(), ProcessConstants.EdgeType.ET_CONTROL) != null) {
            // The block already has an empty branch, a direct split->join control edge. A second
            // one is refused.
            if (checkReport != null) {
                URI[] affectedElements = new URI[] {
                        ProcessElementIdentifierTools.getBranchIdentifier(checkReport.getBase(), split, join)};
                LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID,
                        CheckReport.ResultType.FAILURE,
                        affectedElements,
                        "ChangeOp.SplitJoinInsertNullBranch",
                        GlobalMessagesLoader.getProvider(),
                        split, join);
            }
            return false;
        }
        return true;
    }

    /**
     * This method determines, whether the operation insertEmptyBranch is possible.
     *
     * @param instance
     *          the instance to validate the operation for
     * @param split
     *          start node of branch
     * @param join
     *          end node of branch
     * @return If true, the operation is possible
     */
    public static boolean isPossible(ChangeableInstance instance, Node split, Node join) {
        // A null report means failures are only returned, not described.
        return isPossible(instance, split, join, null);
    }

    /**
     * This method determines, whether the operation insertEmptyBranch is possible.
     *
     * @param instance
     *          the instance to validate the operation for
     * @param split
     *          start node of branch
     * @param join
     *          end node of branch
     * @param checkReport
     *          the model check report to which the results shall be added or null if no verbose output of conditions is requested
     * @return If true, the operation is possible
     */
    public static boolean isPossible(ChangeableInstance instance, Node split, Node join, CheckReport checkReport) {

        // check for split != null and join != null
        if (!enoughParameter(split, join, instance.getTemplate(), checkReport)) {
            // enoughParameter runs on the instance's template, so nodes from a different template
            // are refused before any state is read.
            return false;
        }

        Template template = instance.getTemplate();

        // check, if node states of split and join allow operation
        if (!(instance.getNodeState(split.getID()) == NodeState.NS_ACTIVATED ||
                instance.getNodeState(split.getID()) == NodeState.NS_ACTIVATED_SUPPR ||
                instance.getNodeState(split.getID()) == NodeState.NS_NOT_ACTIVATED)) {
            // a started XOR split or a started but not completed other split forbids the operation
            if (NodeType.NT_XOR_SPLIT == template.getNodeType(split.getID()) ||
                    (NodeType.NT_XOR_SPLIT != template.getNodeType(split.getID()) &&
                    NodeState.NS_COMPLETED != instance.getNodeState(split.getID()))) {
                // A started XOR split fails in every state. Any other split that has started fails
                // unless it is NS_COMPLETED, so only a completed AND or deferred XOR split gets
                // past this point.
                if (checkReport != null) {
                    URI[] affectedElements = new URI[] {
                            ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), split, "NodeState")};
                    LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID,
                            CheckReport.ResultType.FAILURE,
                            affectedElements,
                            "ChangeOp.SplitNodeWrongState",
                            GlobalMessagesLoader.getProvider(),
                            split, NonLocalisedString.nonLoc(instance.getNodeState(split.getID())));
                }
                return false;
            }

            // check, if node state of join allow operation
            if (!(instance.getNodeState(join.getID()) == NodeState.NS_ACTIVATED ||
                    instance.getNodeState(join.getID()) == NodeState.NS_ACTIVATED_SUPPR ||
                    instance.getNodeState(join.getID()) == NodeState.NS_NOT_ACTIVATED)) {
                if (checkReport != null) {
                    URI[] affectedElements = new URI[] {
                            ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), join, "NodeState")};
                    LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID,
                            CheckReport.ResultType.FAILURE,
                            affectedElements,
                            "ChangeOp.JoinNodeWrongState",
                            GlobalMessagesLoader.getProvider(),
                            join, NonLocalisedString.nonLoc(instance.getNodeState(join.getID())));
                }
                return false;
            }
        }

        //check, if given nodes define a combination of split and join node
        return isPossible(template, split, join, checkReport);
    }

    /**
     * This method applies changes instructed by the operation insertEmptyBranch on a changeable template.
     *
     * @param session
     *          the session token
     * @param template
     *          the changeable template to apply the operation to
     * @param split
     *          start node of branch
     * @param join
     *          end node of branch
     */
    public static void performOperation(
            SessionToken session,
            ChangeableTemplate template,
            Node split,
            Node join) {
        // A null UpdateManager means no change events are fired.
        performOperation(session, template, split, join, null);
    }

    /**
     * This method applies changes instructed by the operation insertEmptyBranch on a changeable template.
     *
     * @param session
     *          the session token
     * @param template
     *          the changeable template to apply the operation to
     * @param split
     *          start node of branch
     * @param join
     *          end node of branch
     * @param updateManager
     *          the UpdateManager used to fire the change(s) applied by this change operation, null if no fires are wanted
     */
    public static void performOperation(
        SessionToken session,
        ChangeableTemplate template,
        Node split,
        Node join,
        UpdateManager updateManager) {

        // The cast makes this call resolve to the protected ChangePrimitives overload. Without it,
        // overload resolution would pick this method again and recurse without end.
        performOperation(session, (ChangePrimitives)template, split, join, updateManager);
    }

    /**
     * This method applies changes instructed by the operation insertEmptyBranch on a changeable instance.
     *
     * @param session
     *          the session token
     * @param instance
     *          the changeable instance to apply the operation to
     * @param split
     *          start node of branch
     * @param join
     *          end node of branch
     */
    public static void performOperation(
            SessionToken session,
            ChangeableInstance instance,
            Node split,
            Node join) {
        // A null UpdateManager means no change events are fired.
        performOperation(session, instance, split, join, null);
    }

    /**
     * This method applies changes instructed by the operation insertEmptyBranch on a changeable instance.
     *
     * @param session
     *          the session token
     * @param instance
     *          the changeable instance to apply the operation to
     * @param split
     *          start node of branch
     * @param join
     *          end node of branch
     * @param updateManager
     *          the UpdateManager used to fire the change(s) applied by this change operation, null if no fires are wanted
     */
    public static void performOperation(
        SessionToken session,
        ChangeableInstance instance,
        Node split,
        Node join,
        UpdateManager updateManager) {

        // The cast resolves to the protected overload; without it this method would call itself.
        // Unlike InsertEmptyBlock, no node state changes on an instance.
        performOperation(session, (ChangePrimitives)instance, split, join, updateManager);
    }

    /**
     * This method applies changes instructed by the operation insertEmptyBranch on a changeable template or instance.
     *
     * @param session
     *          the session token
     * @param processGraph
     *          the changeable template or instance to apply the operation to
     * @param split
     *          start node of branch
     * @param join
     *          end node of branch
     * @param updateManager
     *          the UpdateManager used to fire the change(s) applied by this change operation, null if no fires are wanted
     */
    protected static void performOperation(
        SessionToken session,
        ChangePrimitives processGraph,
        Node split,
        Node join,
        UpdateManager updateManager) {

        // check for underlying template
        final Template template;
        // For an instance, node types, successors and edges are read from its template.
        if(processGraph instanceof ChangeableInstance) {
            template = ((ChangeableInstance)processGraph).getTemplate();
        } else {
            template = (ChangeableTemplate)processGraph;
        }

        // generate new empty branch
        Edge newEdge;
        logger.info("calling ChangePrimitive addEdge");
        // Only a plain XOR split gets an explicit edge code, and it must differ from the codes of
        // its existing branches. Deferred XOR and AND splits take the simple edge below.
        if (ProcessConstants.NodeType.NT_XOR_SPLIT == template.getNodeType(split.getID())) {
            //find the lowest edge code not yet used by the branches of the split node
            long freeEdgeCode = 0;
            final Set<Long> usedEdgeCodes = new HashSet<Long>();
            // A split with no control successors yields an empty set, and the new edge gets code
            // 0.
            final int[] succs = template.getSuccByEdgeType(split.getID(), EdgeType.ET_CONTROL);
            for (final int succ: succs) {
                final Edge edge = template.getEdge(split.getID(), succ, EdgeType.ET_CONTROL);
                usedEdgeCodes.add(edge.getEdgeCode());
            }
            // With n branches at most n codes are in use, so one value in 0..n is always free. The
            // bound therefore never stops the search on a used code. Example: codes {0, 1, 3} with
            // n = 3 give 2; codes {0, 1, 2} give 3. Duplicate codes only leave more values free.
            while (freeEdgeCode <= succs.length && usedEdgeCodes.contains(freeEdgeCode)) {
                freeEdgeCode++;
            }
            final ProcessModelFactory pmf;
            try {
                // A missing factory becomes an unchecked exception. Nothing has been changed yet
                // at this point.
                pmf = ModelFactoryRegistry.
                        getModelFactoryRegistry().getProcessModelFactory(MY_INSTANCE_NAME);
            } catch (ServiceNotKnownException e) {
                throw new RTServiceNotKnownException(e);
            }
            //create empty branch for split xor node
            newEdge = pmf.createEdge(EdgeType.ET_CONTROL, freeEdgeCode, null);
        } else {
            // No edge code is chosen here for AND and deferred XOR splits.
            newEdge = ChangeOperationTools.createSimpleEdgeObject(session, EdgeType.ET_CONTROL);
        }

        // link and add edge
        processGraph.addEdge(split.getID(), join.getID(), newEdge);

        if (updateManager != null) {
            // Only the split's outgoing edges and the join's incoming edges changed.
            updateManager.firePropertyChange(split, UpdateManager.NodeProperties.NODE_OUT_EDGES);
            updateManager.firePropertyChange(join, UpdateManager.NodeProperties.NODE_IN_EDGES);
        }
    }

    /**
     * Shared precondition: both nodes must be non-null and present in the template. The failure
     * entries carry no affected URIs because a node may be null or absent.
     */
    private static boolean enoughParameter(Node split, Node join, Template template, CheckReport checkReport) {
        if (split == null || join == null) {
            if (checkReport != null) {
                LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID,
                        CheckReport.ResultType.FAILURE,
                        new URI[0],
                        "ChangeOp.SplitJoinReq",
                        GlobalMessagesLoader.getProvider());
            }
            return false;
        }

        // IDs are looked up in this template, so a node from another template, or one already
        // removed, fails here.
        if (template.getNode(split.getID()) == null || template.getNode(join.getID()) == null) {
            if (checkReport != null) {
                LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID,
                        CheckReport.ResultType.FAILURE,
                        new URI[0],
                        "ChangeOp.TemplNotContainNodes",
                        GlobalMessagesLoader.getProvider(),
                        split, join);
            }
            return false;
        }
        return true;
    }
}
