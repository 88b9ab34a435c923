package de.bellero.adept2.core.changeoperations;

import de.bellero.adept2.base.service.RTServiceNotKnownException;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.ModelFactoryRegistry;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.BlockType;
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
import java.util.logging.Logger;

import nl.GlobalMessagesLoader;

/**
 * Inserts an empty block, a split node followed directly by its matching join node, on the control
 * edge between two connected nodes. It works on templates and on instances; instances get extra
 * node-state rules. The performOperation methods never call isPossible, so callers must check the
 * preconditions first.
 */
public class InsertEmptyBlock {

    /*
     * Logger
     */
    protected static final Logger logger = LoggerTools.getLogger(InsertEmptyBlock.class);

    /*
     * Constants
     */
    /**
     * Instance name of ModelFactory.
     */
    private static final String MY_INSTANCE_NAME = "InsertEmptyBlock";

    /**
     * ID of a check report: Insert empty block.
     */
    private static final String CHECK_ID = "Insert Empty Block";

    /**
     * This method determines, whether the operation insertEmptyBlock is possible.
     *
     * @param template
     *          the template to validate the operation for
     * @param pred
     *          the predecessor node
     * @param succ
     *          the successor node
     * @return If true, the operation is possible
     */
    public static boolean isPossible(Template template, Node pred, Node succ) {
        // A null report means failures are only returned, not described.
        return isPossible(template, pred, succ, null);
    }

    /**
     * This method determines, whether the operation insertEmptyBlock is possible.
     *
     * @param template
     *          the template to validate the operation for
     * @param pred
     *          the predecessor node
     * @param succ
     *          the successor node
     * @param checkReport
     *          the model check report to which the results shall be added or null if no verbose output of conditions is requested
     * @return If true, the operation is possible
     */
    public static boolean isPossible(Template template, Node pred, Node succ, CheckReport checkReport) {

        // check for pred != null and succ != null
        if (!enoughParameter(pred, succ, template, checkReport)) {
            // enoughParameter has already added the report entry for this failure.
            return false;
        }


        //check, if predecessor node and successor node are directly connected by a control edge
        if (template.getEdge(pred.getID(), succ.getID(), ProcessConstants.EdgeType.ET_CONTROL) == null) {
            // The block replaces the direct pred->succ control edge, so without that edge there is
            // nowhere to insert it. A pred and succ that are merely reachable from one another are
            // refused.
            if (checkReport != null) {
                URI[] affectedElements = new URI[] {
                        ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), pred),
                        ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), succ)};
                LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID,
                        CheckReport.ResultType.FAILURE,
                        affectedElements,
                        "ChangeOp.InsertSuccNode",
                        GlobalMessagesLoader.getProvider(),
                        succ, pred);
            }
            return false;
        }

        return true;
    }

    /**
     * This method determines, whether the operation InsertEmptyBlock is possible.
     *
     * @param instance
     *          instance to validate the operation for
     * @param pred
     *          the predecessor node
     * @param succ
     *          the successor node
     * @return If true, the operation is possible
     */
    public static boolean isPossible(ChangeableInstance instance, Node pred, Node succ) {
        return isPossible(instance, pred, succ, null);
    }

    /**
     * This method determines, whether the operation InsertEmptyBlock is possible.
     *
     * @param instance
     *          instance to validate the operation for
     * @param pred
     *          the predecessor node
     * @param succ
     *          the successor node
     * @param checkReport
     *          the model check report to which the results shall be added or null if no verbose output of conditions is requested
     * @return If true, the operation is possible
     */
    public static boolean isPossible(ChangeableInstance instance, Node pred, Node succ, CheckReport checkReport) {

        // check for pred != null and succ != null
        if (!enoughParameter(pred, succ, instance.getTemplate(), checkReport)) {
            // enoughParameter runs on the instance's template, so nodes from a different template
            // are refused before any state is read.
            return false;
        }

        // check, if activation state of succ allows operation
        if (!(instance.getNodeState(succ.getID()) == NodeState.NS_ACTIVATED ||
        instance.getNodeState(succ.getID()) == NodeState.NS_ACTIVATED_SUPPR ||
        instance.getNodeState(succ.getID()) == NodeState.NS_NOT_ACTIVATED)) {
            // Only an unstarted succ passes: NS_ACTIVATED, NS_ACTIVATED_SUPPR or NS_NOT_ACTIVATED.
            // Any other state, such as running or completed, refuses the insertion.
            if (checkReport != null) {
                URI[] affectedElements = new URI[] {
                        ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), succ, "NodeState")};
                LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID,
                        CheckReport.ResultType.FAILURE,
                        affectedElements,
                        "ChangeOp.BlockSuccWrongState",
                        GlobalMessagesLoader.getProvider(),
                        succ, NonLocalisedString.nonLoc(instance.getNodeState(succ.getID())));
            }
            return false;
        }

        // A skipped predecessor refuses the insertion. Every other state of pred is accepted here.
        if (NodeState.NS_SKIPPED == instance.getNodeState(pred.getID())) {
            if (checkReport != null) {
                URI[] affectedElements = new URI[] {
                        ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), pred),
                        ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), succ)};
                LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID,
                        CheckReport.ResultType.FAILURE,
                        affectedElements,
                        "ChangeOp.PredWrongState",
                        GlobalMessagesLoader.getProvider(),
                        pred, succ);
            }
            return false;
        }

        // The state checks come first, so on an instance they are reported before the control-edge
        // check. The repeated enoughParameter inside cannot fail once it has passed above.
        Template template = instance.getTemplate();

        //check, if predecessor node and successor node are directly connected by a control edge
        return isPossible(template, pred, succ, checkReport);
    }

    /**
     * This method applies changes instructed by the operation insertEmptyBlock on a changeable template.
     *
     * @param session
     *          the session token
     * @param template
     *          the changeable template to apply the operation to
     * @param pred
     *          the predecessor node
     * @param succ
     *          the successor node
     * @param type
     *          selection of the type of block to be inserted
     * @return List of the two new nodes
     */
    public static Node[] performOperation(
            SessionToken session,
            ChangeableTemplate template,
            Node pred,
            Node succ,
            BlockType type) {
        // A null UpdateManager means no change events are fired.
        return performOperation(session, template, pred, succ, type, null);
    }

    /**
     * This method applies changes instructed by the operation insertEmptyBlock on a changeable template.
     *
     * @param session
     *          the session token
     * @param template
     *          the changeable template to apply the operation to
     * @param pred
     *          the predecessor node
     * @param succ
     *          the successor node
     * @param type
     *          selection of the type of block to be inserted
     * @param updateManager
     *          the UpdateManager used to fire the change(s) applied by this change operation
     * @return List of the two new nodes
     */
    public static Node[] performOperation(
        SessionToken session,
        ChangeableTemplate template,
        Node pred,
        Node succ,
        BlockType type,
        UpdateManager updateManager) {

        // The cast makes this call resolve to the protected ChangePrimitives overload. Without it,
        // overload resolution would pick this method again and recurse without end.
        return performOperation(session, (ChangePrimitives)template, pred, succ, type, updateManager);
    }

    /**
     * This method applies changes instructed by the operation insertEmptyBlock on an instance.
     *
     * @param session
     *          the session token
     * @param instance
     *          the changeable instance to apply the operation to
     * @param pred
     *          the predecessor node
     * @param succ
     *          the successor node
     * @param type
     *          selection of the type of block to be inserted
     * @return List of the two new nodes
     */
    public static Node[] performOperation(
            SessionToken session,
            ChangeableInstance instance,
            Node pred,
            Node succ,
            BlockType type) {
        return performOperation(session, instance, pred, succ, type, null);
    }

    /**
     * This method applies changes instructed by the operation insertEmptyBlock on an instance.
     *
     * @param session
     *          the session token
     * @param instance
     *          the changeable instance to apply the operation to
     * @param pred
     *          the predecessor node
     * @param succ
     *          the successor node
     * @param type
     *          selection of the type of block to be inserted
     * @param updateManager
     *          the UpdateManager used to fire the change(s) applied by this change operation
     * @return List of the two new nodes
     */
    public static Node[] performOperation(
        SessionToken session,
        ChangeableInstance instance,
        Node pred,
        Node succ,
        BlockType type,
        UpdateManager updateManager) {

        //perform changes
        Node[] newNodes = performOperation(session, (ChangePrimitives)instance, pred, succ, type, updateManager);

        //operation specific instance changes
        if (instance.getNodeState(succ.getID()) == NodeState.NS_ACTIVATED ||
        instance.getNodeState(succ.getID()) == NodeState.NS_ACTIVATED_SUPPR) {
            // After the insertion, succ's direct predecessor is the new join node instead of pred.
            // An already activated succ is therefore reset to NS_NOT_ACTIVATED. A succ that was
            // not activated is left as it is.
            instance.setNodeState(succ.getID(), NodeState.NS_NOT_ACTIVATED);
            if (updateManager != null) {
                // Only the state change is announced here. The edge events come from the shared
                // overload above.
                ChangeOperationTools.fireNodeStateChangedEvent(updateManager, instance, succ);
            }
        }

        return newNodes;
    }

    /**
     * This method applies changes instructed by the operation insertEmptyBlock on a changeable template or instance.
     *
     * @param session
     *          the session token
     * @param processGraph
     *          the changeable template or instance to apply the operation to
     * @param pred
     *          the predecessor node
     * @param succ
     *          the successor node
     * @param type
     *          selection of the type of block to be inserted
     * @param updateManager
     *          the UpdateManager used to fire the change(s) applied by this change operation, null if no fires are wanted
     * @return List of the two new nodes
     */
    protected static Node[] performOperation(
        SessionToken session,
        ChangePrimitives processGraph,
        Node pred,
        Node succ,
        BlockType type,
        UpdateManager updateManager) {

        // get underlying template
        final Template template;
        // For an instance, structural queries such as split and branch IDs are read from its
        // template.
        if(processGraph instanceof ChangeableInstance) {
            template = ((ChangeableInstance) processGraph).getTemplate();
        } else {
            template = (ChangeableTemplate)processGraph;
        }
        // With assertions disabled, a null type still fails: the switch on a null enum throws
        // NullPointerException.
        assert type != null;
        final NodeType typeSplitNode, typeJoinNode;
        switch(type) {
        case AND_BLOCK:
            typeSplitNode = NodeType.NT_AND_SPLIT;
            typeJoinNode = NodeType.NT_AND_JOIN;
            break;
        case OR_BLOCK:
            // OR_BLOCK is built from XOR split and join nodes.
            typeSplitNode = NodeType.NT_XOR_SPLIT;
            typeJoinNode = NodeType.NT_XOR_JOIN;
            break;
        case LOOP_BLOCK:
            typeSplitNode = NodeType.NT_STARTLOOP;
            typeJoinNode = NodeType.NT_ENDLOOP;
            break;
        case DFRD_XOR_BLOCK:
            // A deferred XOR block shares the ordinary XOR join type; only its split differs.
            typeSplitNode = NodeType.NT_DFRD_XOR_SPLIT;
            typeJoinNode = NodeType.NT_XOR_JOIN;
            break;
        default:
            // With assertions enabled this throws AssertionError. Otherwise the unknown type is
            // logged and two NT_NORMAL nodes are inserted, a plain sequence instead of a block.
            assert false : "type not supported!";
            logger.severe(new StringBuilder()
                .append("Found an unknown block type '")
                .append(type)
                .append("'. Inserting a")
                .append(" sequence instead.").toString());
            typeSplitNode = typeJoinNode = NodeType.NT_NORMAL;
        }

        // create split node and join node between pred and succ
        logger.info("Calling insert Node");
        // The split goes in first, between pred and succ, which gives pred -> newStart -> succ.
        Node newStart = InsertNode.performOperation(session, processGraph,
            pred, succ, typeSplitNode, null);
        logger.info("Calling insert Node");
        // After the first insertion pred is no longer directly connected to succ, so the join must
        // go between newStart and succ. This leaves newStart and newEnd joined by a single control
        // edge, the empty branch.
        Node newEnd = InsertNode.performOperation(session, processGraph,
            newStart, succ, typeJoinNode, null);

        // for loops: add a loop edge from newEnd to newStart
        if (type == BlockType.LOOP_BLOCK) {
            final ProcessModelFactory pmf;
            try {
                // A missing factory becomes an unchecked exception. By then both nodes have
                // already been inserted.
                pmf = ModelFactoryRegistry.
                        getModelFactoryRegistry().getProcessModelFactory(MY_INSTANCE_NAME);
            } catch (ServiceNotKnownException e) {
                throw new RTServiceNotKnownException(e);
            }
            Edge edgeLoop = pmf.createEdge(ProcessConstants.EdgeType.ET_LOOP, 1, null);
            logger.info("Calling add Edge");
            // The loop edge runs backwards, from the end node to the start node.
            processGraph.addEdge(newEnd.getID(), newStart.getID(), edgeLoop);
        }

        // link newStart and newEnd
        logger.info("Calling set corresponding block node");
        // This pairs the two nodes so block queries such as getNodeCorrespondingBlockNodeID find
        // each other. InsertEmptyBranch depends on this pairing.
        processGraph.setCorrespondingBlockNode(newStart.getID(), newEnd.getID());

        // join node gets the split node's split node / branch ID
        processGraph.setSplitNodeID(newEnd.getID(), newEnd.getID(), template.getNodeSplitNodeID(newStart.getID()));
        processGraph.setBranchID(newEnd.getID(), newEnd.getID(), false, template.getNodeBranchID(newStart.getID()));

        if (updateManager != null) {
            // pred's outgoing edges and succ's incoming edges changed. These two events are all
            // this method fires for the structure.
            updateManager.firePropertyChange(pred, UpdateManager.NodeProperties.NODE_OUT_EDGES);
            updateManager.firePropertyChange(succ, UpdateManager.NodeProperties.NODE_IN_EDGES);
        }

        // The split node always comes first and the join node second.
        return new Node[] {newStart, newEnd};
    }

    /**
     * Shared precondition: both nodes must be non-null and present in the template. The failure
     * entries carry no affected URIs because a node may be null or absent.
     */
    private static boolean enoughParameter(Node pred, Node succ, Template template, CheckReport checkReport) {
        if (pred == null || succ == null) {
            if (checkReport != null) {
                LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID,
                        CheckReport.ResultType.FAILURE,
                        new URI[0],
                        "ChangeOp.PredSuccReq",
                        GlobalMessagesLoader.getProvider());
            }
            return false;
        }

        // IDs are looked up in this template, so a node from another template, or one already
        // removed, fails here.
        if (template.getNode(pred.getID()) == null || template.getNode(succ.getID()) == null) {
            if (checkReport != null) {
                LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID,
                        CheckReport.ResultType.FAILURE,
                        new URI[0],
                        "ChangeOp.TemplNotContainNodes",
                        GlobalMessagesLoader.getProvider(),
                        pred, succ);
            }
            return false;
        }
        return true;
    }
}
