package de.bellero.adept2.core.changeoperations;

import de.bellero.adept2.base.service.RTServiceNotKnownException;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.core.updatemanager.UpdateManager.NodeProperties;
import de.bellero.adept2.model.ModelFactoryRegistry;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ProcessConstants.BlockType;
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
import de.bellero.adept2.model.processmodel.tools.ProcessModelTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ResultType;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import nl.GlobalMessagesLoader;

/**
 * Stateless helper that wraps a block start and a matching block end around the node sequence from
 * startNode to endNode. The template and instance variants share one graph routine and differ only
 * in their checks and in the node states they adjust.
 */
public class CreateSurroundingBlock {

    protected static final Logger logger = LoggerTools.getLogger(CreateSurroundingBlock.class);

    private static final String MY_INSTANCE_NAME = "CreateSurroundingBlock";

    private static final String CHECK_ID = "Create Surrounding Block. Type: ";

    /**
     * Checks whether the block defined by startNode and endNode having the type blockType can be inserted into the
     * {@link Template template} or not within correct process models.
     * <p>
     * A block must obey more restrictive rules as two control nodes, because the surrounding target can't be SplitFlow
     * or JoinFlow nodes.
     * <ul>
     * <li>startNode has to be a transitive predecessor of endNode via control edges</li>
     * <li>startNode and endNode have to be in the same branch</li>
     * <li>The block must not start with a join node nor end with a split node</li>
     * <li>A loop block must not contain nodes with sync edges</li>
     * </ul>
     *
     * @param template
     *            the {@link Template template} which schematic should be blocked
     * @param startNode
     *            the first node which is inside the block
     * @param endNode
     *            the last node which is inside the block
     * @param blockType
     *            LOOP_BLOCK, AND_BLOCK, OR_BLOCK, DFRD_XOR_BLOCK
     * @return true if applying the changeOperation results in correct process models, otherwise false
     */
    public static boolean isPossible(Template template, Node startNode, Node endNode, BlockType blockType) {
        // Same checks, but failures are only returned and not reported.
        return isPossible(template, startNode, endNode, blockType, null);
    }

    /**
     * Checks whether the block defined by startNode and endNode having the type blockType can be inserted into the
     * {@link Template template} or not within correct process models.
     * <p>
     * A block must obey more restrictive rules as two control nodes, because the surrounding target can't be SplitFlow
     * or JoinFlow nodes.
     * <ul>
     * <li>startNode has to be a transitive predecessor of endNode via control edges</li>
     * <li>startNode and endNode have to be in the same branch</li>
     * <li>The block must not start with a join node nor end with a split node</li>
     * <li>A loop block must not contain nodes with sync edges</li>
     * </ul>
     *
     * @param template
     *            the {@link Template template} which schematic should be blocked
     * @param startNode
     *            the first node which is inside the block
     * @param endNode
     *            the last node which is inside the block
     * @param blockType
     *            LOOP_BLOCK, AND_BLOCK, OR_BLOCK, DFRD_XOR_BLOCK
     * @param checkReport
     *            the {@link CheckReport} in which information about cause and location of errors may be put into (not
     *            mandatory, may be null)
     * @return true if applying the changeOperation results in correct process models, otherwise false
     */
    public static boolean isPossible(Template template, Node startNode, Node endNode, BlockType blockType,
            CheckReport checkReport) {

        // The report id has the block type appended, for example "Create Surround Block. Type: "
        // followed by LOOP_BLOCK. blockType is dereferenced here before any other check, so it
        // must not be null.
        final String CHKID = CHECK_ID + blockType.toString();

        ////////// Check given parameter
        {
            // This runs before any node type lookup, so the checks below only see non-null nodes
            // contained in the template.
            if (!enoughParameter(startNode, endNode, template, checkReport)) {
                return false;
            }
        }

        ////////// Check given special parameter

        {

            // first and last must neither be a start flow nor an end flow node
            if (template.getNodeType(startNode.getID()).equals(NodeType.NT_STARTFLOW)
                    || template.getNodeType(endNode.getID()).equals(NodeType.NT_ENDFLOW)
                    || template.getNodeType(startNode.getID()).equals(NodeType.NT_ENDFLOW)
                    || template.getNodeType(endNode.getID()).equals(NodeType.NT_STARTFLOW)) {
                if (checkReport != null) {
                    URI[] myIdent = new URI[2];
                    myIdent[0] = ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), startNode,
                            "NodeType");
                    myIdent[1] = ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), endNode,
                            "NodeType");
                    LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHKID, ResultType.FAILURE, myIdent,
                            "ChangeOp.WrongSurroundNodeType", GlobalMessagesLoader.getProvider(), startNode, endNode);
                }
                return false;
            }

            // When start and end are the same node, the ordering and branch checks do not apply.
            // Only the node type rules restrict a single-node block.
            if (startNode.getID() != endNode.getID()) {

                // endNode is passed first and startNode second. A failure means startNode does not
                // lead to endNode over control edges.
                if (!template.isTransPredOf(endNode.getID(), startNode.getID(), EdgeType.ET_CONTROL)) {
                    if (checkReport != null) {
                        URI[] myIdent = new URI[2];
                        myIdent[0] = ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), startNode);
                        myIdent[1] = ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), endNode);
                        LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHKID, ResultType.FAILURE, myIdent,
                                "ChangeOp.PredStartReq", GlobalMessagesLoader.getProvider(), startNode, endNode);
                    }
                    return false;
                }

                // Equal branch IDs keep the block inside one branch, so it cannot cross a split or
                // join boundary.
                if (template.getNodeBranchID(startNode.getID()) != template.getNodeBranchID(endNode.getID())) {
                    if (checkReport != null) {
                        URI[] myIdent = new URI[2];
                        myIdent[0] = ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), startNode,
                                "branchID");
                        myIdent[1] = ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), endNode,
                                "branchID");
                        LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHKID, ResultType.FAILURE, myIdent,
                                "ChangeOp.NodesBranchUnequal", GlobalMessagesLoader.getProvider(), startNode, endNode);
                    }
                    return false;
                }
            }

        }

        ////////// Check given parameter values

        {

            // the block must not start with a join node nor end with a split node
            if (NodeType.NT_AND_JOIN == template.getNodeType(startNode.getID())
                    || NodeType.NT_XOR_JOIN == template.getNodeType(startNode.getID())
                    || NodeType.NT_ENDLOOP == template.getNodeType(startNode.getID())
                    || NodeType.NT_AND_SPLIT == template.getNodeType(endNode.getID())
                    || NodeType.NT_XOR_SPLIT == template.getNodeType(endNode.getID())
                    || NodeType.NT_DFRD_XOR_SPLIT == template.getNodeType(endNode.getID())
                    || NodeType.NT_STARTLOOP == template.getNodeType(endNode.getID())) {
                // A join or loop end at the start, or a split or loop start at the end, would have
                // the new block node attached where the graph routine expects exactly one control
                // predecessor or successor.
                if (checkReport != null) {
                    URI[] myIdent = new URI[2];
                    myIdent[0] = ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), startNode,
                            "NodeType");
                    myIdent[1] = ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), endNode,
                            "NodeType");
                    LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHKID, ResultType.FAILURE, myIdent,
                            "ChangeOp.WrongSurroundBlockType", GlobalMessagesLoader.getProvider(), startNode, endNode);
                }
                return false;
            }

            // a loop block must not contain nodes with sync edges
            if (blockType.equals(BlockType.LOOP_BLOCK)) {
                // Any node in the area from startNode to endNode that has a sync edge refuses a
                // loop block. An empty result lets the check pass.
                int[] syncNodeIDs = ProcessModelTools.nodesWithSyncEdgesInArea(template, startNode.getID(),
                        endNode.getID(), false);
                if (syncNodeIDs.length != 0) {
                    if (checkReport != null) {
                        List<URI> myIdent = new LinkedList<>();
                        myIdent.add(ProcessElementIdentifierTools.getBlockIdentifier(checkReport.getBase(), startNode,
                                endNode));
                        // The report points at the whole block plus every outgoing sync edge of
                        // each offending node. This can produce several identifiers per node.
                        for (int nodeID : syncNodeIDs) {
                            for (int succID : template.getSuccByEdgeType(nodeID, EdgeType.ET_SYNC)) {
                                myIdent.add(ProcessElementIdentifierTools.getEdgeIdentifier(checkReport.getBase(),
                                        template.getNode(nodeID), template.getNode(succID), EdgeType.ET_SYNC));
                            }
                        }
                        LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHKID, ResultType.FAILURE,
                                myIdent.toArray(new URI[myIdent.size()]), "ChangeOp.SyncEdgeOutsideBlock",
                                GlobalMessagesLoader.getProvider(), startNode, endNode);
                    }
                    return false;
                }
            }

        }

        return true;

    }

    /**
     * Checks whether the block defined by startNode and endNode having the type blockType can be inserted into the
     * template of the {@link ChangeableInstance instance} or not within correct process models.
     * <p>
     * Besides the checks for the template, the node states of the instance are checked: for AND and LOOP blocks the
     * control successors of endNode, otherwise startNode, have to be NS_ACTIVATED, NS_ACTIVATED_SUPPR or
     * NS_NOT_ACTIVATED.
     *
     * @param instance
     *            the {@link ChangeableInstance instance} which schematic should be blocked
     * @param startNode
     *            the first node which is inside the block
     * @param endNode
     *            the last node which is inside the block
     * @param blockType
     *            LOOP_BLOCK, AND_BLOCK, OR_BLOCK, DFRD_XOR_BLOCK
     * @return true if applying the changeOperation results in correct process models, otherwise false
     */
    public static boolean isPossible(ChangeableInstance instance, Node startNode, Node endNode, BlockType blockType) {
        // Same checks, but failures are only returned and not reported.
        return isPossible(instance, startNode, endNode, blockType, null);
    }

    /**
     * Checks whether the block defined by startNode and endNode having the type blockType can be inserted into the
     * template of the {@link ChangeableInstance instance} or not within correct process models.
     * <p>
     * Besides the checks for the template, the node states of the instance are checked: for AND and LOOP blocks the
     * control successors of endNode, otherwise startNode, have to be NS_ACTIVATED, NS_ACTIVATED_SUPPR or
     * NS_NOT_ACTIVATED.
     *
     * @param instance
     *            the {@link ChangeableInstance instance} which schematic should be blocked
     * @param startNode
     *            the first node which is inside the block
     * @param endNode
     *            the last node which is inside the block
     * @param blockType
     *            LOOP_BLOCK, AND_BLOCK, OR_BLOCK, DFRD_XOR_BLOCK
     * @param checkReport
     *            the {@link CheckReport} in which information about cause and location of errors may be put into (not
     *            mandatory, may be null)
     * @return true if applying the changeOperation results in correct process models, otherwise false
     */
    public static boolean isPossible(ChangeableInstance instance, Node startNode, Node endNode, BlockType blockType,
            CheckReport checkReport) {

        ////////// Check given parameter

        if (!enoughParameter(startNode, endNode, instance.getTemplate(), checkReport)) {
            return false;
        }

        /* Check NodeStates */
        if (blockType == BlockType.AND_BLOCK || blockType == BlockType.LOOP_BLOCK) {

            Template template = instance.getTemplate();

            // The successors which must be ACTIVATED, ACTIVATED_SUPPR or NOT_ACTIVATED
            int[] succIDs = template.getSuccByEdgeType(endNode.getID(), EdgeType.ET_CONTROL);
            // For AND and LOOP blocks, every control successor of endNode, where the block end
            // will be placed before, must still be NS_ACTIVATED, NS_ACTIVATED_SUPPR or
            // NS_NOT_ACTIVATED. The first successor in any other state ends the check.
            for (int s : succIDs) {
                if (!(instance.getNodeState(s) == NodeState.NS_ACTIVATED || instance.getNodeState(s) == NodeState.NS_ACTIVATED_SUPPR
                        || instance.getNodeState(s) == NodeState.NS_NOT_ACTIVATED)) {

                    if (checkReport != null) {

                        Node tmp = template.getNode(s);
                        URI[] myIdent = new URI[1];
                        myIdent[0] = ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), tmp,
                                "NodeState");
                        // Entries from the instance state checks carry the plain check id, without
                        // the block type appended.
                        LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, myIdent,
                                "ChangeOp.WrongSuccNodeState", GlobalMessagesLoader.getProvider(), tmp,
                                NonLocalisedString.nonLoc(instance.getNodeState(s)));

                    }
                    return false;
                }
            }

        } else if (!(instance.getNodeState(startNode.getID()) == NodeState.NS_ACTIVATED
                || instance.getNodeState(startNode.getID()) == NodeState.NS_ACTIVATED_SUPPR
                || instance.getNodeState(startNode.getID()) == NodeState.NS_NOT_ACTIVATED)) {

            // OR and DFRD_XOR blocks instead require startNode itself to be in one of those three
            // states.
            if (checkReport != null) {

                URI[] myIdent = new URI[1];
                myIdent[0] = ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), startNode,
                        "NodeState");
                LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, myIdent,
                        "ChangeOp.WrongBlockFirstNodeState", GlobalMessagesLoader.getProvider(), startNode,
                        NonLocalisedString.nonLoc(instance.getNodeState(startNode.getID())));

            }
            return false;
        }

        // The structural template checks run only after the state checks pass. A state failure
        // therefore reports no structural problems.
        Template template = instance.getTemplate();

        return isPossible(template, startNode, endNode, blockType, checkReport);

    }

    /**
     * Performs the CreateSurroundingBlock on the {@link ChangeableTemplate template}.
     * <p>
     * This method is equal to the following call of
     * {@link #performOperation(SessionToken, ChangeableTemplate, Node, Node, BlockType, UpdateManager) the proper one}:
     *
     * performOperation(session, template, startNode, endNode, blockType, null);
     *
     * @param sessionToken
     *            the session performing the change
     * @param template
     *            the {@link Template template} which schematic should be blocked
     * @param startNode
     *            the first node which is inside the block
     * @param endNode
     *            the last node which is inside the block
     * @param blockType
     *            LOOP_BLOCK, AND_BLOCK, OR_BLOCK, DFRD_XOR_BLOCK
     * @return the new nodes representing the block. BlockStart is [0], BlockEnd is [1].
     *
     */
    public static Node[] performOperation(SessionToken sessionToken, ChangeableTemplate template, Node startNode, Node endNode,
            BlockType blockType) {
        return performOperation(sessionToken, template, startNode, endNode, blockType, null);
    }

    /**
     * Performs the CreateSurroundingBlock on the {@link ChangeableTemplate template}.
     *
     * @param sessionToken
     *            the session performing the change
     * @param template
     *            the {@link Template template} which schematic should be blocked
     * @param startNode
     *            the first node which is inside the block
     * @param endNode
     *            the last node which is inside the block
     * @param blockType
     *            LOOP_BLOCK, AND_BLOCK, OR_BLOCK, DFRD_XOR_BLOCK
     * @param updateManager
     *            a {@link UpdateManager} to inform the observers about changes (may be null)
     * @return the new nodes representing the block. BlockStart is [0], BlockEnd is [1].
     *
     */
    public static Node[] performOperation(SessionToken sessionToken, ChangeableTemplate template, Node startNode, Node endNode,
            BlockType blockType, UpdateManager updateManager) {

        // The cast is required. Without it, overload resolution picks this same ChangeableTemplate
        // method again and recurses without end instead of reaching the protected ChangePrimitives
        // routine.
        Node[] node = performOperation(sessionToken, (ChangePrimitives) template, startNode, endNode, blockType,
                updateManager);
        return node;

    }

    /**
     * Performs the CreateSurroundingBlock on the {@link ChangeableInstance instance}. Besides inserting the two nodes
     * representing the block, the node states are updated:
     * <p>
     * If startNode is in state NS_ACTIVATED or NS_ACTIVATED_SUPPR, it is set to NS_NOT_ACTIVATED. For AND and LOOP
     * blocks the new block start node is set to NS_COMPLETED if startNode is completed.
     * <p>
     * This method is equal to the following call of
     * {@link #performOperation(SessionToken, ChangeableInstance, Node, Node, BlockType, UpdateManager) the proper one}:
     *
     * performOperation(session, instance, startNode, endNode, blockType, null);
     *
     * @param sessionToken
     *            the session performing the change
     * @param instance
     *            the {@link ChangeableInstance instance} which schematic should be blocked
     * @param startNode
     *            the first node which is inside the block
     * @param endNode
     *            the last node which is inside the block
     * @param blockType
     *            LOOP_BLOCK, AND_BLOCK, OR_BLOCK, DFRD_XOR_BLOCK
     * @return the new nodes representing the block. BlockStart is [0], BlockEnd is [1].
     *
     */
    public static Node[] performOperation(SessionToken sessionToken, ChangeableInstance instance, Node startNode, Node endNode,
            BlockType blockType) {
        return performOperation(sessionToken, instance, startNode, endNode, blockType, null);
    }

    /**
     * Performs the CreateSurroundingBlock on the {@link ChangeableInstance instance}. Besides inserting the two nodes
     * representing the block, the node states are updated:
     * <p>
     * If startNode is in state NS_ACTIVATED or NS_ACTIVATED_SUPPR, it is set to NS_NOT_ACTIVATED. For AND and LOOP
     * blocks the new block start node is set to NS_COMPLETED if startNode is completed.
     *
     * @param sessionToken
     *            the session performing the change
     * @param instance
     *            the {@link ChangeableInstance instance} which schematic should be blocked
     * @param startNode
     *            the first node which is inside the block
     * @param endNode
     *            the last node which is inside the block
     * @param blockType
     *            LOOP_BLOCK, AND_BLOCK, OR_BLOCK, DFRD_XOR_BLOCK
     * @param updateManager
     *            a {@link UpdateManager} to inform the observers about changes (may be null)
     * @return the new nodes representing the block. BlockStart is [0], BlockEnd is [1].
     *
     */
    public static Node[] performOperation(SessionToken sessionToken, ChangeableInstance instance, Node startNode, Node endNode,
            BlockType blockType, UpdateManager updateManager) {

        // The cast is required. Without it, this call resolves to itself and never reaches the
        // shared ChangePrimitives routine.
        Node[] node = performOperation(sessionToken, (ChangePrimitives) instance, startNode, endNode, blockType,
                updateManager);

        // The state is read after the insertion. startNode now has the new block start as its only
        // control predecessor, and that node has not run, so an activated startNode falls back to
        // NS_NOT_ACTIVATED.
        if (instance.getNodeState(startNode.getID()) == NodeState.NS_ACTIVATED
                || instance.getNodeState(startNode.getID()) == NodeState.NS_ACTIVATED_SUPPR) {

            instance.setNodeState(startNode.getID(), NodeState.NS_NOT_ACTIVATED);

            if (updateManager != null) {

                ChangeOperationTools.fireNodeStateChangedEvent(updateManager, instance, startNode);

            }
        }

        // If the first node is already completed, the new block start of an
        // AND or LOOP block is completed as well
        if ((blockType == BlockType.AND_BLOCK || blockType == BlockType.LOOP_BLOCK)
                && instance.getNodeState(startNode.getID()) == NodeState.NS_COMPLETED) {

            // This keeps a completed startNode consistent with its new predecessor. For OR and
            // DFRD_XOR blocks a completed startNode is already refused by the instance check, so
            // only AND and LOOP need this.
            instance.setNodeState(node[0].getID(), NodeState.NS_COMPLETED);

            if (updateManager != null) {

                ChangeOperationTools.fireNodeStateChangedEvent(updateManager, instance, node[0]);

            }

        }

        return node;

    }

    /**
     * Performs the CreateSurroundingBlock on the process graph by inserting a block start node before startNode and
     * a block end node after endNode.
     *
     * @param sessionToken
     *            the session performing the change
     * @param processGraph
     *            the process graph which schematic should be changed
     * @param startNode
     *            the first node which is inside the block
     * @param endNode
     *            the last node which is inside the block
     * @param blockType
     *            LOOP_BLOCK, AND_BLOCK, OR_BLOCK, DFRD_XOR_BLOCK
     * @param updateManager
     *            a {@link UpdateManager} to inform the observers about changes (may be null)
     * @return the new nodes representing the block. BlockStart is [0], BlockEnd is [1].
     *
     */
    protected static Node[] performOperation(SessionToken sessionToken, ChangePrimitives processGraph, Node startNode, Node endNode,
            BlockType blockType, UpdateManager updateManager) {

        Template template;

        if (processGraph instanceof ChangeableInstance) {
            template = ((ChangeableInstance) processGraph).getTemplate();
        } else {
            template = (ChangeableTemplate) processGraph;
        }

        // Both neighbour IDs are read before any insertion. The events at the end still name these
        // original neighbours, whose edges now lead to the new block nodes.
        int[] predIDs = template.getPredByEdgeType(startNode.getID(), EdgeType.ET_CONTROL);
        int[] succIDs = template.getSuccByEdgeType(endNode.getID(), EdgeType.ET_CONTROL);

        // The block nodes are inserted at a single control edge each
        assert predIDs.length == 1;
        // Only index 0 is used below. With assertions disabled, any further control predecessors
        // or successors are silently ignored.
        assert succIDs.length == 1;

        // Integer.MIN_VALUE marks that no separate visible successor needs an event. It is
        // replaced only when the direct successor is invisible.
        int succVisible = Integer.MIN_VALUE;

        // It is invisible => search first succ which is visible!
        if ("invisible".equals(template.getNode(succIDs[0]).getUserAttributeValue("VISIBILITY"))) {

            // An invisible successor is not shown, so the closest visible successor also receives
            // an in-edge event further down.
            succVisible = ChangeOperationTools.getClosestVisibleSucc(template, succIDs[0]);

        }

        Node startFlow;
        Node endFlow;

        logger.info("calling protected ChangeOperation insertNode 2x");

        switch (blockType) {
        case AND_BLOCK:
            // The block start goes between the old predecessor and startNode. The block end goes
            // between endNode and its old successor. When startNode equals endNode, the first
            // insertion changes only the predecessor side, so the second still finds the original
            // successor.
            startFlow = InsertNode.performOperation(sessionToken, processGraph, template.getNode(predIDs[0]), startNode,
                    NodeType.NT_AND_SPLIT, null);
            endFlow = InsertNode.performOperation(sessionToken, processGraph, endNode, template.getNode(succIDs[0]),
                    NodeType.NT_AND_JOIN, null);
            break;
        case OR_BLOCK:
            startFlow = InsertNode.performOperation(sessionToken, processGraph, template.getNode(predIDs[0]), startNode,
                    NodeType.NT_XOR_SPLIT, null);
            endFlow = InsertNode.performOperation(sessionToken, processGraph, endNode, template.getNode(succIDs[0]),
                    NodeType.NT_XOR_JOIN, null);
            break;
        case DFRD_XOR_BLOCK:
            startFlow = InsertNode.performOperation(sessionToken, processGraph, template.getNode(predIDs[0]), startNode,
                    NodeType.NT_DFRD_XOR_SPLIT, null);
            endFlow = InsertNode.performOperation(sessionToken, processGraph, endNode, template.getNode(succIDs[0]),
                    NodeType.NT_XOR_JOIN, null);
            break;
        case LOOP_BLOCK:
            startFlow = InsertNode.performOperation(sessionToken, processGraph, template.getNode(predIDs[0]), startNode,
                    NodeType.NT_STARTLOOP, null);
            endFlow = InsertNode.performOperation(sessionToken, processGraph, endNode, template.getNode(succIDs[0]),
                    NodeType.NT_ENDLOOP, null);

            ProcessModelFactory fact;

            try {
                fact = ModelFactoryRegistry.getModelFactoryRegistry().getProcessModelFactory(MY_INSTANCE_NAME);
            } catch (ServiceNotKnownException e) {
                // The checked lookup failure is rethrown unchecked. Both loop nodes are already
                // inserted at this point, but the back edge is not yet added.
                throw new RTServiceNotKnownException(e);
            }

            // The loop back edge from block end to block start is the only edge created directly
            // here. The factory is looked up by this class's instance name.
            Edge loopEdge = fact.createEdge(EdgeType.ET_LOOP, 1L, null);

            logger.info("Calling add Edge");
            processGraph.addEdge(endFlow.getID(), startFlow.getID(), loopEdge);
            break;
        default:
            // Reached before any insertion, so an unknown block type leaves the graph unchanged.
            throw new RuntimeException("Programming error (Invalid block type)");
        }

        logger.info("Calling set corresponding block node");

        // set the correspondent block node
        processGraph.setCorrespondingBlockNode(startFlow.getID(), endFlow.getID());

        // set split node
        processGraph.setSplitNodeID(endFlow.getID(), endFlow.getID(), template.getNodeSplitNodeID(startFlow.getID()));

        // set branch ID
        processGraph.setBranchID(endFlow.getID(), endFlow.getID(), false, template.getNodeBranchID(startFlow.getID()));

        // set split node id for surrounded nodes
        processGraph.setSplitNodeID(startNode.getID(), endNode.getID(), startFlow.getID());

        // set existing branch id
        processGraph.setBranchID(startNode.getID(), endNode.getID(), true, Integer.MIN_VALUE);

        // Events are fired only when an update manager is given. They go to the original
        // neighbours and the surrounded ends, whose edges changed.
        if (updateManager != null) {

            // Do Update
            updateManager.firePropertyChange(template.getNode(predIDs[0]), NodeProperties.NODE_OUT_EDGES);
            updateManager.firePropertyChange(startNode, NodeProperties.NODE_IN_EDGES);

            if (Integer.MIN_VALUE != succVisible) {
                updateManager.firePropertyChange(template.getNode(succVisible), NodeProperties.NODE_IN_EDGES);
            }

            updateManager.firePropertyChange(template.getNode(succIDs[0]), NodeProperties.NODE_IN_EDGES);
            updateManager.firePropertyChange(endNode, NodeProperties.NODE_OUT_EDGES);

        }

        // The order is fixed: index 0 is the block start and index 1 the block end. The instance
        // variant relies on index 0.
        return new Node[] { startFlow, endFlow };

    }

   /*
   * -------------------------------------------------------- HELPER
   * METHODES --------------------------------------------------------
   */

    /**
     * Checks that both nodes are given and contained in the template.
     *
     * @param startNode
     *            the first node which is inside the block
     * @param endNode
     *            the last node which is inside the block
     * @param template
     *            the template which has to contain both nodes
     * @param checkReport
     *            the {@link CheckReport} for failures (may be null)
     *
     * @return true if both nodes are given and contained in the template.
     */
    private static boolean enoughParameter(Node startNode, Node endNode, Template template, CheckReport checkReport) {

        // Without nodes there is nothing to point at, so the entry carries an empty identifier
        // array.
        if (startNode == null || endNode == null) {
            if (checkReport != null) {
                LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, new URI[0],
                        "ChangeOp.StartEndNodesReq", GlobalMessagesLoader.getProvider());
            }
            return false;
        } else if (template.getNode(startNode.getID()) == null || template.getNode(endNode.getID()) == null) {
            // Nodes are looked up by ID, so a node object from another template with a matching ID
            // would pass this check.
            if (checkReport != null) {
                LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, new URI[0],
                        "ChangeOp.TemplNotContainNodes", GlobalMessagesLoader.getProvider(), startNode, endNode);
            }
            return false;
        }

        return true;
    }

}
