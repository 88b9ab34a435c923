/*
 * Answers reachability and block-structure questions about a process template's node graph,
 * returning node IDs. Neighbours come from the template's successor and predecessor lookups,
 * filtered by edge type: the c_-prefixed queries and every block walk use control edges only,
 * while the other reachability queries also follow sync edges. The block lookups (split, join,
 * findSplitNode, endloop) follow only the first control neighbour of each node and keep a nesting
 * counter, stopping when it falls to zero. branchNodes and loopBody build on these walks, and
 * several lookups return Integer.MIN_VALUE when no node is found.
 */
package de.bellero.adept2.model.processmodel.tools;

import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.globals.ProcessConstants.NodeType;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.util.LoggerTools;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.logging.Logger;

public class ProcessGraphPredicates {

    /**
     * Only split_join writes to it, warning when a walk dead-ends or finds no split or join.
     */
    protected final static Logger logger = LoggerTools.getLogger(ProcessGraphPredicates.class);

    // transitive

    public static Set<Integer> c_succ_trans(Template template, int nodeID) {
        // Each public neighbour query just picks the two flags: the first chooses successors
        // (true) or predecessors, and the second limits the walk to control edges (true) or also
        // admits sync edges.
        return pred_succ_trans(template, nodeID, true, true);
    }

    public static Set<Integer> c_pred_trans(Template template, int nodeID) {
        return pred_succ_trans(template, nodeID, false, true);
    }

    public static Set<Integer> succ_trans(Template template, int nodeID) {
        return pred_succ_trans(template, nodeID, true, false);
    }

    public static Set<Integer> pred_trans(Template template, int nodeID) {
        return pred_succ_trans(template, nodeID, false, false);
    }

    // not transitive (immediate)

    public static Set<Integer> c_succ(Template template, int nodeID) {
        return pred_succ(template, nodeID, true, true);
    }

    public static Set<Integer> c_pred(Template template, int nodeID) {
        return pred_succ(template, nodeID, false, true);
    }

    public static Set<Integer> succ(Template template, int nodeID) {
        return pred_succ(template, nodeID, true, false);
    }

    public static Set<Integer> pred(Template template, int nodeID) {
        return pred_succ(template, nodeID, false, false);
    }

    /**
     * Only the immediate neighbours of nodeID are returned, and copying them into a set drops any
     * repeated ID in the array.
     */
    private static Set<Integer> pred_succ(Template template, int nodeID, boolean isSucc, boolean isControlOnly) {
        Set<Integer> result = new HashSet<>();
        ProcessConstants.EdgeType[] edgeTypes;
        if (isControlOnly) {
            edgeTypes = new ProcessConstants.EdgeType[]{ProcessConstants.EdgeType.ET_CONTROL};
        } else {
            edgeTypes = new ProcessConstants.EdgeType[]{ProcessConstants.EdgeType.ET_CONTROL, ProcessConstants.EdgeType.ET_SYNC};
        }
        int[] nodes;
        if (isSucc) {
            nodes = template.getSuccByEdgeType(nodeID, edgeTypes);
        } else {
            nodes = template.getPredByEdgeType(nodeID, edgeTypes);
        }
        result.addAll(ProcessModelTools.intArrayToInteger(nodes));
        return result;
    }

    /**
     * Depth-first walk with an explicit stack over the chosen edge types, collecting every node
     * reachable from nodeID. A node pushed but not yet in result can be pushed again and expanded
     * again, and the set keeps one copy of it.
     */
    private static Set<Integer> pred_succ_trans(Template template, int nodeID, boolean isSucc, boolean isControlOnly) {
        Set<Integer> result = new HashSet<>();
        Stack<Integer> nodeStack = new Stack<>();
        nodeStack.push(nodeID);
        ProcessConstants.EdgeType[] edgeTypes;
        if (isControlOnly) {
            edgeTypes = new ProcessConstants.EdgeType[]{ProcessConstants.EdgeType.ET_CONTROL};
        } else {
            edgeTypes = new ProcessConstants.EdgeType[]{ProcessConstants.EdgeType.ET_CONTROL, ProcessConstants.EdgeType.ET_SYNC};
        }

        boolean firstLoop = true;
        while (!nodeStack.isEmpty()) {
            int nextNodeID = nodeStack.pop();
            int[] nextNodes;
            if (isSucc) {
                nextNodes = template.getSuccByEdgeType(nextNodeID, edgeTypes);
            } else {
                nextNodes = template.getPredByEdgeType(nextNodeID, edgeTypes);
            }
            for (int succID : nextNodes) {
                if (!result.contains(succID)) {
                    nodeStack.push(succID);
                }
            }
            // The start node is skipped only on its own first pop, so it enters the result only if
            // a cycle over these edge types leads back to it.
            if (!firstLoop || nextNodeID != nodeID) {
                result.add(nextNodeID);
            }
            firstLoop = false;
        }
        return result;
    }

    public static int split(Template template, int nodeID) {
        return split_join(template, nodeID, true, false);
    }

    public static int join(Template template, int nodeID) {
        return split_join(template, nodeID, false, false);
    }

    /**
     * Raising the counter when nodeID is itself a block end makes that block count as nested. For
     * a join J whose split S sits inside an outer split S0, split(J) returns S, while
     * findSplitNode(J) returns S0, because reaching S only lowers the depth from 2 to 1.
     */
    public static int findSplitNode(Template template, int nodeID) {
        return split_join(template, nodeID, true, true);
    }

    /**
     * When isJoin is true the walk goes through predecessors, and when it is false through
     * successors. Only nextNodes[0] is followed, so the stack never holds more than one node. The
     * start node's own type is not counted, so join on a split returns its matching join.
     */
    private static int split_join(Template template, int nodeID, boolean isJoin, boolean findSplitNode) {
        int subBlockDeepness = 1;

        if (findSplitNode && isBlockEnd(template, nodeID)) {
            ++subBlockDeepness;
        }

        Stack<Integer> nodeStack = new Stack<>();
        nodeStack.push(nodeID);

        while (!nodeStack.isEmpty()) {
            int nextNodeID = nodeStack.pop();
            int[] nextNodes = nextNodes(template, nextNodeID, !isJoin);
            // A node with no control neighbour ends the walk before the depth reaches zero, and
            // the caller gets Integer.MIN_VALUE.
            if (nextNodes.length == 0) {
                logger.warning("Length of next nodes for '" + nextNodeID + "' was 0, call was on '" + nodeID + "' with isJoin '" + isJoin + "'.");
                return Integer.MIN_VALUE;
            }
            int succPredID = nextNodes[0];

            // Walking forward from split S over a, S2, b, J2, J: depth starts at 1, a leaves it,
            // S2 raises it to 2, J2 lowers it to 1 and J lowers it to 0, so J is returned. Walking
            // backward swaps the roles of starts and ends.
            if ((isJoin && isBlockEnd(template, succPredID)) || (!isJoin && isBlockStart(template, succPredID))) {
                ++subBlockDeepness;
            } else if ((isJoin && isBlockStart(template, succPredID)) || (!isJoin && isBlockEnd(template, succPredID))) {
                --subBlockDeepness;
            }
            if (subBlockDeepness == 0) {
                return succPredID;
            }
            nodeStack.push(succPredID);
        }
        logger.warning("Split / join not found, call was on '" + nodeID + "' with isJoin '" + isJoin + "'.");
        return Integer.MIN_VALUE;
    }


    /**
     * Only these four types lower the forward nesting depth, and any other type leaves the
     * counters unchanged.
     */
    public static boolean isBlockEnd(Template template, int nodeID) {
        ProcessConstants.NodeType type = template.getNodeType(nodeID);
        switch (type) {
            case NT_ENDFLOW:
            case NT_AND_JOIN:
            case NT_XOR_JOIN:
            case NT_ENDLOOP:
                return true;
            default:
                return false;
        }
    }

    /**
     * Only these five types open a block for the nesting counters.
     */
    public static boolean isBlockStart(Template template, int nodeID) {
        ProcessConstants.NodeType type = template.getNodeType(nodeID);
        switch (type) {
            case NT_STARTFLOW:
            case NT_AND_SPLIT:
            case NT_XOR_SPLIT:
            case NT_STARTLOOP:
            case NT_DFRD_XOR_SPLIT:
                return true;
            default:
                return false;
        }
    }

    /**
     * Control edges only, so sync edges never affect block-structure walks.
     */
    private static int[] nextNodes(Template template, int nodeID, boolean isSucc) {
        if (isSucc) {
            return template.getSuccByEdgeType(nodeID, EdgeType.ET_CONTROL);
        } else {
            return template.getPredByEdgeType(nodeID, EdgeType.ET_CONTROL);
        }
    }

    /**
     * Collects AND, XOR and deferred XOR splits. joinNodes below checks only AND and XOR joins.
     */
    public static Set<Integer> splitNodes(Template template) {
        Set<Integer> result = new HashSet<>();
        for (Node node : template.getNodes()) {
            if (NodeType.NT_AND_SPLIT == template.getNodeType(node.getID()) || NodeType.NT_XOR_SPLIT == template.getNodeType(node.getID()) || NodeType.NT_DFRD_XOR_SPLIT == template.getNodeType(node.getID())) {
                result.add(node.getID());
            }
        }
        return result;
    }

    public static Set<Integer> joinNodes(Template template) {
        Set<Integer> result = new HashSet<>();
        for (Node node : template.getNodes()) {
            if (template.getNodeType(node.getID()).equals(NodeType.NT_AND_JOIN) || template.getNodeType(node.getID()).equals(NodeType.NT_XOR_JOIN)) {
                result.add(node.getID());
            }
        }
        return result;
    }

    /**
     * Returns the innermost split shared by the first-predecessor chains of both nodes, together
     * with that split's join.
     */
    public static int[] branchNodes(Template template, int nodeID1, int nodeID2) {
        // If either node can reach the other over control edges, they lie on one path and no
        // branching split exists, so a pair of Integer.MIN_VALUE is returned.
        if (c_pred_trans(template, nodeID2).contains(nodeID1) || c_pred_trans(template, nodeID1).contains(nodeID2)) {
            return new int[]{Integer.MIN_VALUE, Integer.MIN_VALUE};
        }
        List<Integer> pred_n1 = orderedListOfSplitPreds(template, nodeID1);
        List<Integer> pred_n2 = orderedListOfSplitPreds(template, nodeID2);
        // n1's list is scanned nearest first, so the split closest to nodeID1 that also lies on
        // nodeID2's chain wins. If the chains share no split, a RuntimeException is thrown.
        for (int n : pred_n1) {
            for (int n2 : pred_n2) {
                if (n == n2) {
                    int[] result = new int[2];
                    result[0] = n;
                    result[1] = join(template, n);
                    return result;
                }
            }
        }
        throw new RuntimeException();
    }

    /**
     * Follows the first control predecessor back until a node has none, recording split nodes in
     * the order they are met, nearest first. nodeID itself is never included.
     */
    private static List<Integer> orderedListOfSplitPreds(Template template, int nodeID) {
        List<Integer> result = new LinkedList<>();
        int[] preds = nextNodes(template, nodeID, false);
        while (preds.length >= 1) {
            NodeType type = template.getNodeType(preds[0]);
            if (NodeType.NT_AND_SPLIT == type || NodeType.NT_XOR_SPLIT == type || NodeType.NT_DFRD_XOR_SPLIT == type) {
                result.add(preds[0]);
            }
            preds = nextNodes(template, preds[0], false);
        }
        return result;
    }

    /**
     * Collects every node reachable over control edges from startLoopID without passing its
     * matching end loop, leaving out both loop nodes. If endloop finds no match, endLoopID is
     * Integer.MIN_VALUE and only the graph's own end bounds the walk.
     */
    public static Set<Integer> loopBody(Template template, int startLoopID) {
        Set<Integer> result = new HashSet<>();
        int endLoopID = endloop(template, startLoopID);

        Stack<Integer> nodeStack = new Stack<>();
        nodeStack.push(startLoopID);

        while (!nodeStack.isEmpty()) {
            int nodeID = nodeStack.pop();

            for (int succ : nextNodes(template, nodeID, true)) {
                if (!result.contains(succ) && succ != endLoopID) {
                    nodeStack.push(succ);
                }
            }
            if (nodeID != startLoopID && nodeID != endLoopID) {
                result.add(nodeID);
            }
        }
        return result;
    }


    /**
     * Follows first successors with a nesting counter. For a chain S1, a, S2, b, E2, E1, the level
     * goes 1, then 2 at S2, 1 at E2 and 0 at E1, so E1 is returned. Running out of successors
     * yields Integer.MIN_VALUE.
     */
    public static int endloop(Template template, int startLoopID) {
        int nestingLevel = 1;
        int[] succs = nextNodes(template, startLoopID, true);
        while (succs.length > 0) {
            NodeType type = template.getNodeType(succs[0]);
            if (type.equals(NodeType.NT_STARTLOOP)) {
                ++nestingLevel;
            } else if (type.equals(NodeType.NT_ENDLOOP)) {
                --nestingLevel;
            }
            if (nestingLevel == 0) {
                return succs[0];
            }
            succs = nextNodes(template, succs[0], true);
        }
        return Integer.MIN_VALUE;
    }
}
