package de.bellero.adept2.core.changeoperations;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ChangePrimitives;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.model.processmodel.tools.ProcessModelTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import nl.GlobalMessagesLoader;

/**This class is the controller of <b>Insert Between Node Sets</b> operation.<br>
 * <br>
 * To check whether this operation is applicable, use one of the <code>isPossible()</code> methods.<br>
 * <br>
 * To actually execute the operation, use one of the <code>performOperation()</code> methods.<br>
 * <br>
 * This is an API class, which provides a high-level interface for its functionality.
 * For more low-level operations, regarding this operation, see <code>ChangeOperationTools</code> and also <code>CreateSurroundingBlock</code>.<br>
 * <br>
 * For the preconditions, read the information on the specific <code>isPossible</code> methods.<br>
 * Additionally, for Instances, none of the nodes in <code>succs</code> may be in state
 * <code>NS_NOT_ACTIVATED</code>, <code>NS_ACTIVATED</code> or <code>NS_ACTIVATED_SUPPR</code>.
 * 
 */
public class InsertBetweenNodeSets {
  private static final String MY_INSTANCE_NAME = "InsertBetweenNodeSets";
  /**
   * Key under which every failure of this operation is filed in the check report.
   */
  private static final String CHECK_ID = "Insert Between Node Sets";

  /**The logger of this class*/
  protected static final Logger logger = LoggerTools.getLogger(InsertBetweenNodeSets.class);

  /**Checks whether the operation can be applied on the given <code>template</code>.
   * The preconditions for applying the operation are:<br>
   * - The nodes of <code>preds</code> and <code>succs</code> must be nodes of the <code>template</code>.<br>
   * - Neither <code>preds</code> nor <code>succs</code> can contain a Start- or EndNode.<br>
   * - No node of the <code>preds</code> set can be a transitive predecessor of a node in the <code>succs</code> set via Control or Sync Edges.<br>
   * - No node of <code>preds</code> or <code>succs</code> may lie within a loop inside the minimal block surrounding these nodes.<br>
   * 
   * @param template
   *          The {@link Template} the operation is to be applied to
   * @param preds
   *          The IDs of the predecessor nodes
   * @param succs
   *          The IDs of the successor nodes
   * @return <b>true</b>, if <code>InsertBetweenNodeSets</code> can be applied on the given <code>template</code>.
   */
  public static boolean isPossible(Template template, List<Integer> preds, List<Integer> succs) {
    return isPossible(template, preds, succs, null);
  }

  /**
   * Stops at the first failed condition, so this method adds at most one entry to the report.
   * Parameters are checked first. Then Start or End nodes and transitive predecessor pairs are
   * checked together in the pair loop. Loops inside the minimal block come last.
   */
  public static boolean isPossible(Template template, List<Integer> preds, List<Integer> succs, CheckReport checkReport) {
    boolean possible = true;

    /* analog to InsertBetweenNodes */
    if (!enoughParameter(preds, succs, template, checkReport)) { return false; }

    // Collects every pred and succ node once, so duplicate IDs collapse here. The set feeds both
    // the minimal block computation and the loop test.
    Set<Node> nodes = new HashSet<Node>();

    /* checks whether no node of the preds set is a transitive predecessor of a
     * node in the succs set via Control or Sync Edges */
    Node succNode;
    // enoughParameter has already run, so getNode returns a node for every ID here.
    for (Integer succ : succs) {
      succNode = template.getNode(succ);

      /* no StartNode or EndNode allowed in successor node set! */
      if (template.getNodeType(succNode.getID()) == ProcessConstants.NodeType.NT_STARTFLOW
          || template.getNodeType(succNode.getID()) == ProcessConstants.NodeType.NT_ENDFLOW) {
        if (checkReport != null) {
          URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), succNode) };
          LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, "ChangeOp.SuccNodeNoStartEnd",
              GlobalMessagesLoader.getProvider(), succNode);
        }
        return false;
      }
      nodes.add(succNode);

      Node predNode;
      // Preds are checked again for every succ. Since succs is never empty at this point, each
      // pred is checked at least once and ends up in nodes.
      for (Integer pred : preds) {
        predNode = template.getNode(pred);
        /* no StartNode or EndNode allowed in predecessor node set! */
        if (template.getNodeType(predNode.getID()) == ProcessConstants.NodeType.NT_STARTFLOW
            || template.getNodeType(predNode.getID()) == ProcessConstants.NodeType.NT_ENDFLOW) {
          if (checkReport != null) {
            URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), predNode) };
            LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, "ChangeOp.PredNodeNoStartEnd",
                GlobalMessagesLoader.getProvider(), predNode);
          }
          return false;
        }
        nodes.add(predNode);

        // Every pred/succ pair is tested, e.g. 3 preds and 4 succs give 12 calls. Only the first
        // offending pair is named in the report.
        if (template.isTransPredOf(pred, succ, ProcessConstants.EdgeType.ET_CONTROL, ProcessConstants.EdgeType.ET_SYNC)) {
          if (checkReport != null) {
            URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), predNode),
                ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), succNode) };
            LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, "ChangeOp.PredNodeNoSuccNode",
                GlobalMessagesLoader.getProvider(), predNode, succNode);
          }
          return false;
        }
      }
    }

    /* checks that none of the given nodes lies within a loop inside the minimal block */
    int[] minBlock = template.getMinBlock(nodes);
    /* loop starters nodes between min block */
    List<Integer> loopStarters = new ArrayList<Integer>();

    // minBlock[0] and minBlock[1] are the bounding node IDs of the smallest block holding all of
    // nodes. Only loops starting inside it are examined.
    for (int nodeID : ProcessModelTools.getNodesInArea(minBlock[0], minBlock[1], true, template, false))
      if (template.getNodeType(nodeID) == ProcessConstants.NodeType.NT_STARTLOOP) {
        loopStarters.add(nodeID);
      }

    for (int loopStart : loopStarters) {
      // A loop area runs from the loop start to the block node that
      // getNodeCorrespondingBlockNodeID matches to it.
      int loopNodes[] = ProcessModelTools.getNodesInArea(loopStart, template.getNodeCorrespondingBlockNodeID(loopStart), true, template, false);
      for (int nodeID : loopNodes) {
        Node node = template.getNode(nodeID);
        // A match depends on getNode yielding a Node equal to the one stored in nodes for the same
        // ID.
        if (nodes.contains(node)) {
          if (checkReport != null) {
            URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node) };
            LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, "ChangeOp.PredSuccNodeNoLoop",
                GlobalMessagesLoader.getProvider(), node);
          }

          return false;
        }
      }
    }

    return possible;
  }

  /**Checks whether the operation can be applied on the given <code>instance</code>.
   * The preconditions for applying the operation are:<br>
   * - The instance has to be a {@link ChangeableInstance}.<br>
   * - All conditions for templates.<br>
   * - No node in <code>succs</code> is in <code>NS_NOT_ACTIVATED</code>, <code>NS_ACTIVATED</code> or <code>NS_ACTIVATED_SUPPR</code>.<p>
   * 
   * @param instance
   *          The {@link Instance} the operation is to be applied to
   * @param preds
   *          The IDs of the predecessor nodes
   * @param succs
   *          The IDs of the successor nodes
   * @return <b>true</b>, if <code>InsertBetweenNodeSets</code> can be applied on the given <code>instance</code>.
   */
  public static boolean isPossible(Instance instance, List<Integer> preds, List<Integer> succs) {
    return isPossible(instance, preds, succs, null);
  }

  /**
   * Changeability is checked first, then parameters, then succ states, and the full template check
   * comes last. A state failure is therefore reported before any structural one.
   */
  public static boolean isPossible(Instance instance, List<Integer> preds, List<Integer> succs, CheckReport checkReport) {
    /* check instance changeability */
    if (!(instance instanceof ChangeableInstance)) {
      if (checkReport != null) {
        // No single node is at fault, so the entry points at the report's own base.
        URI[] affectedElements = { checkReport.getBase() };
        LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, "ChangeOp.NoChangeableInst",
            GlobalMessagesLoader.getProvider(), NonLocalisedString.nonLoc(instance.getClass()));
      }
      return false;
    }
    // Structure is checked against the instance's template. Only the node states come from the
    // instance.
    Template template = instance.getTemplate();

    // Must run before the state loop, because that loop calls getNode on each succ ID to build the
    // report entry.
    if (!enoughParameter(preds, succs, template, checkReport)) { return false; }

    /* check node instance states */
    for (Integer succID : succs) {
      // Only succs are state-checked (they must not have started yet); preds may be in any state.
      if (instance.getNodeState(succID) != ProcessConstants.NodeState.NS_ACTIVATED
          && instance.getNodeState(succID) != ProcessConstants.NodeState.NS_ACTIVATED_SUPPR
          && instance.getNodeState(succID) != ProcessConstants.NodeState.NS_NOT_ACTIVATED) {
        if (checkReport != null) {
          URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), template.getNode(succID)) };
          LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, "ChangeOp.SuccNodeWrongState",
              GlobalMessagesLoader.getProvider(), template.getNode(succID), NonLocalisedString.nonLoc(instance.getNodeState(succID)));
        }
        return false;
      }
    }

    /* call template check */
    return isPossible(template, preds, succs, checkReport);
  }

  /**Performs the operation on the given <code>template</code>. <br>
   * First, <code>CreateSurroundingBlock</code> is used to enclose the minimal block of the given nodes in an AND Block.
   * Then <code>InsertEmptyBranch</code> and <code>InsertNode</code> are used to insert a new node in a new branch of this block.
   * Finally, <code>ToggleSyncEdge</code> is used accordingly, to insert the sync edges.
   * The preconditions for applying the operation are:<br>
   * - Neither <code>preds</code> nor <code>succs</code> can contain a Start- or EndNode.<br>
   * - No node of the <code>preds</code> set can be a transitive predecessor of a node in the <code>succs</code> set via Control or Sync Edges.<br>
   * 
   * @param session
   *          The session token of the user requesting this operation.
   * @param template
   *          The {@link ChangeableTemplate} the operation is to be applied to
   * @param preds
   *          The IDs of the predecessor nodes
   * @param succs
   *          The IDs of the successor nodes
   * @return The newly inserted node.
   * @throws RuntimeException
   *           If no empty branch can be inserted
   */
  public static Node performOperation(SessionToken session, ChangeableTemplate template, List<Integer> preds, List<Integer> succs) {
    return performOperation(session, template, preds, succs, (UpdateManager) null);
  }

  public static Node performOperation(SessionToken session, ChangeableTemplate template, List<Integer> preds, List<Integer> succs, UpdateManager updateManager) {
    return performOperation(session, template, preds, succs, ProcessConstants.NodeType.NT_NORMAL, updateManager);
  }

  /**Performs the operation on the given <code>instance</code>. <br>
   * First, <code>CreateSurroundingBlock</code> is used to enclose the minimal block of the given nodes in an AND Block.
   * Then <code>InsertEmptyBranch</code> and <code>InsertNode</code> are used to insert a new node in a new branch of this block.
   * Finally, <code>ToggleSyncEdge</code> is used accordingly, to insert the sync edges.
   * The preconditions for applying the operation are:<br>
   * - All conditions for templates.<br>
   * - No node in <code>succs</code> is in <code>NS_NOT_ACTIVATED</code>, <code>NS_ACTIVATED</code> or <code>NS_ACTIVATED_SUPPR</code>.<p>
   * 
   * @param session
   *          The session token of the user requesting this operation.
   * @param instance
   *          The {@link ChangeableInstance} the operation is to be applied to
   * @param preds
   *          The IDs of the predecessor nodes
   * @param succs
   *          The IDs of the successor nodes
   * @return The newly inserted node.
   * @throws RuntimeException
   *           If no empty branch can be inserted
   */
  public static Node performOperation(SessionToken session, ChangeableInstance instance, List<Integer> preds, List<Integer> succs) {
    return performOperation(session, instance, preds, succs, (UpdateManager) null);
  }

  public static Node performOperation(SessionToken session, ChangeableInstance instance, List<Integer> preds, List<Integer> succs, UpdateManager updateManager) {
    return performOperation(session, instance, preds, succs, ProcessConstants.NodeType.NT_NORMAL, updateManager);
  }

  /**
   * This method does not call isPossible. An empty list or unknown ID goes straight into getNode
   * and getMinBlock. The public overloads always pass NT_NORMAL as type. Node IDs are resolved
   * through the template, also for instances.
   */
  protected static Node performOperation(SessionToken session, ChangePrimitives processGraph, List<Integer> preds, List<Integer> succs, ProcessConstants.NodeType type,
      UpdateManager updateManager) {
    Template template;

    if (processGraph instanceof ChangeableInstance)
      template = ((ChangeableInstance) processGraph).getTemplate();
    else
      template = (ChangeableTemplate) processGraph;

    /* calculates the minimal block surrounding the specified nodes */
    Set<Node> nodes = new HashSet<Node>();
    for (int predID : preds) {
      nodes.add(template.getNode(predID));
    }
    for (int succID : succs) {
      nodes.add(template.getNode(succID));
    }

    // Duplicate IDs collapse in the set used for the block. They do not collapse in the sync edge
    // loops below, which walk the lists.
    int[] minBlockNodeIDs = template.getMinBlock(nodes);

    Node newNode;

    if (processGraph instanceof ChangeableInstance) {
      ChangeableInstance instance = (ChangeableInstance) processGraph;

      Node first = template.getNode(minBlockNodeIDs[0]);
      Node last = template.getNode(minBlockNodeIDs[1]);
      // Encloses the area from first to last in a new AND block. The two returned nodes bound it,
      // and every later step inserts between them.
      Node[] blockNodes = CreateSurroundingBlock.performOperation(session, instance, first, last, ProcessConstants.BlockType.AND_BLOCK, updateManager);

      // If this test fails, the surrounding block from the previous step is already in place. The
      // exception thrown below does not remove it.
      if (InsertEmptyBranch.isPossible(instance, blockNodes[0], blockNodes[1])) {
        InsertEmptyBranch.performOperation(session, instance, blockNodes[0], blockNodes[1]);

        // The new node goes into the branch just added between the same two block nodes.
        newNode = InsertNode.performOperation(session, instance, blockNodes[0], blockNodes[1], type, updateManager);

        // ToggleSyncEdge is called once per list entry, from pred to new node here and from new
        // node to succ below. A duplicate ID gives two calls for the same pair.
        for (int predID : preds)
          ToggleSyncEdge.performOperation(session, instance, template.getNode(predID), newNode, updateManager);

        for (int succID : succs)
          ToggleSyncEdge.performOperation(session, instance, newNode, template.getNode(succID), updateManager);

      } else
        throw new RuntimeException("Programming Error in Insert Between Node Sets: Can't insert an empty branch.");
    }

    else {
      // Same steps as for an instance, using the ChangeableTemplate overloads throughout.
      Node first = template.getNode(minBlockNodeIDs[0]);
      Node last = template.getNode(minBlockNodeIDs[1]);
      ChangeableTemplate changeableTemplate = (ChangeableTemplate) processGraph;

      Node[] blockNodes = CreateSurroundingBlock.performOperation(session, changeableTemplate, first, last, ProcessConstants.BlockType.AND_BLOCK, updateManager);

      if (InsertEmptyBranch.isPossible(changeableTemplate, blockNodes[0], blockNodes[1])) {
        InsertEmptyBranch.performOperation(session, changeableTemplate, blockNodes[0], blockNodes[1]);

        newNode = InsertNode.performOperation(session, changeableTemplate, blockNodes[0], blockNodes[1], type, updateManager);

        for (int predID : preds)
          ToggleSyncEdge.performOperation(session, changeableTemplate, template.getNode(predID), newNode, updateManager);

        for (int succID : succs)
          ToggleSyncEdge.performOperation(session, changeableTemplate, newNode, template.getNode(succID), updateManager);

      } else
        throw new RuntimeException("Programming Error in Insert Between Node Sets: Can't insert an empty branch.");
    }
    return newNode;
  }

  /**
   * Checks whether nodes of succ and pred exists in template
   * 
   * @param preds
   *          set of predecessor node IDs
   * @param succs
   *          set of successor node IDs
   * @param template
   *          The process template
   * @param checkReport
   *          The report used to collect error messages; may be <code>null</code>
   * @return <tt>true</tt> if nodes exists else false
   */
  private static boolean enoughParameter(List<Integer> preds, List<Integer> succs, Template template, CheckReport checkReport) {
    // Fails if either list is null or empty. There is no node to point at, so no affected elements
    // are given.
    if (preds == null || succs == null || preds.size() == 0 || succs.size() == 0) {
      if (checkReport != null) {
        LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, new URI[0], "ChangeOp.PredSuccNodesReq",
            GlobalMessagesLoader.getProvider());
      }
      return false;
    }

    // Preds are checked before succs. Only the first unknown ID is reported, as a plain number,
    // since no Node exists for it.
    for (Integer predID : preds)
      if (template.getNode(predID) == null) {
        if (checkReport != null) {
          LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, new URI[0], "ChangeOp.TemplNotContainPred",
              GlobalMessagesLoader.getProvider(), NonLocalisedString.nonLoc(predID));
        }
        return false;
      }

    for (Integer succID : succs)
      if (template.getNode(succID) == null) {
        if (checkReport != null) {
          LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, new URI[0], "ChangeOp.TemplNotContainSucc",
              GlobalMessagesLoader.getProvider(), NonLocalisedString.nonLoc(succID));
        }
        return false;
      }

    return true;
  }
}
