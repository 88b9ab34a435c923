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
import de.bellero.adept2.model.processmodel.tools.ProcessModelTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ResultType;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.logging.Logger;

import nl.GlobalMessages;

/** Change operation which is used to move nodes or blocks from one place to another.
 */
public class MoveNodes
{

  /**
   * Name under which the process model factory is requested from the registry when new edges are
   * created.
   */
  private static final String MY_INSTANCE_NAME = "MoveNodes";

  protected static final Logger logger = LoggerTools.getLogger(MoveNodes.class);

  /**
   * Check ID for entries written by the isPossible checks and by enoughParameter.
   */
  private static final String CHECK_ID1 = "Insert Empty Branch";

  /**
   * Check ID for entries written by the isValidMoveBlock checks and by enoughBlockNodes. The
   * instance overloads write the same text as a literal.
   */
  private static final String CHECK_ID2 = "Valid Move Block";

  /**
   * Check, if it is possible to move a block defined by both a first and a last node inside of a template.
   *
   * @param pg The process-graph, in which the nodes are contained.
   * @param first The first node of the block which is to be moved.
   * @param last The last node of the block which is to be moved.
   * @param pred The (new) predecessor of the moved node.
   * @param succ The (new) successor of the moved node.
   * @return <code>true</code>, if the move is possible.
   */
  public static boolean isPossible(ChangeableTemplate pg, Node first, Node last, Node pred, Node succ)
  {
    // The cast selects the reporting overload, called here without a report.
    return isPossible((Template) pg, first, last, pred, succ, null);
  }

  /**
   * Check, if it is possible to move a block defined by both a first and a last node inside of a template, and write a
   * report.
   *
   * @param pg The process-graph, in which the nodes are contained.
   * @param first The first node of the block which is to be moved.
   * @param last The last node of the block which is to be moved.
   * @param pred The (new) predecessor of the moved node.
   * @param succ The (new) successor of the moved node.
   * @param checkReport The report
   * @return <code>true</code>, if the move is possible.
   */
  public static boolean isPossible(Template pg, Node first, Node last, Node pred, Node succ, CheckReport checkReport)
  {
    // Nulls and nodes that are not in the template are rejected first, so the checks below can
    // dereference all four nodes.
    if(!enoughParameter(first, last, pred, succ, pg, checkReport))
    {
      return false;
    }
    // The start and end nodes of the template are matched by ID and can never be moved. The
    // reporting variant of isValidMoveBlock rejects them by type instead.
    if(first.getID() == pg.getStartNode().getID() || last.getID() == pg.getEndNode().getID())
    {
      if(checkReport != null)
      {
        URI[] affectedElements = new URI[] { ProcessElementIdentifierTools.getNodeIdentifier(
                checkReport.getBase(), first, "NodeType"),
                ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), last, "NodeType") };
        LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID1, ResultType.FAILURE, affectedElements,
                "ChangeOp.FalseTypeOfMoveNodes", GlobalMessages.getProvider());
      }
      return false;
    }

    // target edge must exist
    if(pg.getEdge(pred.getID(), succ.getID(), EdgeType.ET_CONTROL) == null)
    {
      if(checkReport != null)
      {
        URI[] affectedElements = new URI[] {
                ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), pred),
                ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), succ) };
        LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID1, ResultType.FAILURE, affectedElements,
                "ChangeOp.MovementBetwNodesIsNotAllowed", GlobalMessages.getProvider(), succ, pred);
      }
      return false;
    }

    // A single node (first equals last) needs no order or branch check.
    if(first.getID() != last.getID())
    {
      // The argument order means "first is a transitive control predecessor of last". Without it,
      // first and last could be given swapped or from unrelated paths.
      if(!pg.isTransPredOf(last.getID(), first.getID(), EdgeType.ET_CONTROL))
      {
        if(checkReport != null)
        {
          URI[] affectedElements = new URI[] {
                  ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), first),
                  ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), last) };
          LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID1, ResultType.FAILURE, affectedElements,
                  "ChangeOp.FirstNodeMustBeAPredOfTheLastNode", GlobalMessages.getProvider(), first, last);
        }
        return false;
      }

      // same block id ?
      if(pg.getNodeBranchID(first.getID()) != pg.getNodeBranchID(last.getID()))
      {
        if(checkReport != null)
        {
          URI[] affectedElements = new URI[] {
                  ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), first, "branchID"),
                  ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), last, "branchID") };
          LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID1, ResultType.FAILURE, affectedElements,
                  "ChangeOp.FirstLastNodesMustBeOnTheSameBlockLevel", GlobalMessages.getProvider(), first, last);
        }
        return false;
      }
    }

    // The target edge must lie outside the moved range. If pred or succ has a topological ID from
    // first's to last's, inclusive, the block would be hung into itself. Example: first has ID 4
    // and last has ID 7; a pred with ID 5 or a succ with ID 7 is rejected, while a pred with ID 3
    // is allowed.
    if((pg.getNodeTopologicalID(pred.getID()) >= pg.getNodeTopologicalID(first.getID())
            && pg.getNodeTopologicalID(pred.getID()) <= pg.getNodeTopologicalID(last.getID()))
            || (pg.getNodeTopologicalID(succ.getID()) >= pg.getNodeTopologicalID(first.getID())
                    && pg.getNodeTopologicalID(succ.getID()) <= pg.getNodeTopologicalID(last.getID())))
    {
      if(checkReport != null)
      {
        URI[] affectedElements = new URI[] {
                ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), pred),
                ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), succ),
                ProcessElementIdentifierTools.getBlockIdentifier(checkReport.getBase(), first, last) };
        LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID1, ResultType.FAILURE, affectedElements,
                "ChangeOp.PredAndSuccMustNotIncludedInMoveBlock", GlobalMessages.getProvider(), pred, succ);
      }
      return false;
    }

    NodeType firstType = pg.getNodeType(first.getID());
    NodeType lastType = pg.getNodeType(last.getID());
    // A block may not start with a join or end loop, nor end with a split or start loop. Otherwise
    // it would cut through a surrounding block. This applies to a single node too, where first and
    // last are the same node.
    if(NodeType.NT_AND_JOIN == firstType || NodeType.NT_XOR_JOIN == firstType
            || NodeType.NT_ENDLOOP == firstType || NodeType.NT_AND_SPLIT == lastType
            || NodeType.NT_XOR_SPLIT == lastType || NodeType.NT_DFRD_XOR_SPLIT == lastType
            || NodeType.NT_STARTLOOP == lastType)
    {
      if(checkReport != null)
      {
        URI[] affectedElements = new URI[] { ProcessElementIdentifierTools.getNodeIdentifier(
                checkReport.getBase(), first, "NodeType"),
                ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), last, "NodeType") };
        LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID1, ResultType.FAILURE, affectedElements,
                "ChangeOp.FirstAndLastNodeMustNotBeAStartAndEndSplitNode", GlobalMessages.getProvider(), first, last);
      }
      return false;
    }

    // check sync edges
    int[] syncNodes = ProcessModelTools.nodesWithSyncEdgesInArea(pg, first.getID(), last.getID(), false);
    // Sync edges that cross the moved area must still be allowed at the new place. Incoming sync
    // edges are checked against the new successor, outgoing ones against the new predecessor. The
    // first refusal ends the check, so the report holds only that entry.
    for(int syncNode : syncNodes)
    {
      int[] syncPreds = pg.getPredByEdgeType(syncNode, EdgeType.ET_SYNC);
      for(int syncPred : syncPreds)
      {
        if(!ToggleSyncEdge.isPossible(pg, pg.getNode(syncPred), succ, checkReport))
        {
          return false;
        }
      }

      int[] syncSuccs = pg.getSuccByEdgeType(syncNode, EdgeType.ET_SYNC);
      for(int syncSucc : syncSuccs)
      {
        if(!ToggleSyncEdge.isPossible(pg, pred, pg.getNode(syncSucc), checkReport))
        {
          return false;
        }
      }
    }

    return true;
  }

  /**
   * Check, if it is possible to perform a move change operation on a template.
   *
   * @param pg The process-graph, in which the block is.
   * @param first The first node of the block which is to be moved.
   * @param last The last node of the block which is to be moved.
   * @return <code>true</code>, if the movement is valid.
   */
  public static boolean isValidMoveBlock(Template pg, Node first, Node last)
  {
    return isValidMoveBlock(pg, first, last, null);
  }

  /**
   * Check, if it is possible to perform a move change operation on a template, and write a report.
   *
   * @param pg The process-graph, in which the block is.
   * @param first The first node of the block which is to be moved.
   * @param last The last node of the block which is to be moved.
   * @param checkReport The report.
   * @return <code>true</code>, if the movement is valid.
   */
  public static boolean isValidMoveBlock(Template pg, Node first, Node last, CheckReport checkReport)
  {
    // Stays false on every early return. Only the branches below that find nothing wrong set it.
    boolean valid = false;
    if(!enoughBlockNodes(first, last, pg, checkReport))
    {
      return valid;
    }
    // Start and end flow nodes are rejected by type, wherever they are, as either end of the
    // block.
    if(pg.getNodeType(first.getID()) == NodeType.NT_STARTFLOW || pg.getNodeType(first.getID()) == NodeType.NT_ENDFLOW
            || pg.getNodeType(last.getID()) == NodeType.NT_STARTFLOW || pg.getNodeType(last.getID()) == NodeType.NT_ENDFLOW)
    {
      if(checkReport != null)
      {
        URI[] affectedElements = new URI[] { ProcessElementIdentifierTools.getNodeIdentifier(
                checkReport.getBase(), first, "NodeType"),
                ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), last, "NodeType") };
        LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID2, ResultType.FAILURE, affectedElements,
                "ChangeOp.StartEndFlowNodesNotPartOfValidMoveBlock", GlobalMessages.getProvider());
      }
      return valid;
    }

    // A single node is valid here without a type check. isPossible still rejects a lone split,
    // join or loop node.
    if(first.getID() == last.getID()) // special case: single node move
    {
      valid = true;
    }
    else
    {
      // same block id and first before last?
      if(pg.getNodeBranchID(first.getID()) != pg.getNodeBranchID(last.getID()) || !pg.isTransPredOf(last.getID(), first.getID(), EdgeType.ET_CONTROL))
      {
        if(checkReport != null)
        {
          URI[] affectedElements = new URI[] {
                  ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), first, "branchID"),
                  ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), last, "branchID") };
          LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID2, ResultType.FAILURE, affectedElements,
                  "ChangeOp.FirstNodeMustBeAPredControlEdges", GlobalMessages.getProvider(), first, last);
        }
        return false;
      }
      valid = true;
      // blocks which cant move
      if(valid)
      {
        // This is the same type rule as in isPossible, but written under the Valid Move Block
        // check ID.
        if(NodeType.NT_ENDLOOP == pg.getNodeType(first.getID())
                || NodeType.NT_AND_JOIN == pg.getNodeType(first.getID())
                || NodeType.NT_XOR_JOIN == pg.getNodeType(first.getID())
                || NodeType.NT_STARTLOOP == pg.getNodeType(last.getID())
                || NodeType.NT_AND_SPLIT == pg.getNodeType(last.getID())
                || NodeType.NT_XOR_SPLIT == pg.getNodeType(last.getID())
                || NodeType.NT_DFRD_XOR_SPLIT == pg.getNodeType(last.getID()))
        {
          if(checkReport != null)
          {
            URI[] affectedElements = new URI[] {
                    ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), first),
                    ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), last) };
            LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID2, ResultType.FAILURE, affectedElements,
                    "ChangeOp.BlockIsInvalid", GlobalMessages.getProvider());
          }
          return false;
        }
        else
        {
          valid = true;
        }
      }
    }
    return valid;
  }

  /**
   * Check, if it is possible to move a block defined by both a first and a last node inside of an instance.
   *
   * @param pg The process-graph, in which the nodes are contained.
   * @param first The first node of the block which is to be moved.
   * @param last The last node of the block which is to be moved.
   * @param pred The (new) predecessor of the moved node.
   * @param succ The (new) successor of the moved node.
   * @return <code>true</code>, if the move is possible.
   */
  public static boolean isPossible(ChangeableInstance pg, Node first, Node last, Node pred, Node succ)
  {
    return isPossible(pg, first, last, pred, succ, null);
  }

  /**
   * Check, if it is possible to move a block defined by both a first and a last node inside of an instance, and write a
   * report.
   *
   * @param pg The process-graph, in which the nodes are contained.
   * @param first The first node of the block which is to be moved.
   * @param last The last node of the block which is to be moved.
   * @param pred The (new) predecessor of the moved node.
   * @param succ The (new) successor of the moved node.
   * @param checkReport The report.
   * @return <code>true</code>, if the move is possible.
   */
  public static boolean isPossible(ChangeableInstance pg, Node first, Node last, Node pred, Node succ, CheckReport checkReport)
  {
    if(!enoughParameter(first, last, pred, succ, pg.getTemplate(), checkReport))
    {
      return false;
    }
    // Both the first moved node and the new successor must still be in an activated or
    // not-activated state. Any other state of either node is rejected with both states in the
    // report.
    if((pg.getNodeState(first.getID()) == ProcessConstants.NodeState.NS_ACTIVATED
            || pg.getNodeState(first.getID()) == ProcessConstants.NodeState.NS_ACTIVATED_SUPPR
            || pg.getNodeState(first.getID()) == ProcessConstants.NodeState.NS_NOT_ACTIVATED)
            && (pg.getNodeState(succ.getID()) == ProcessConstants.NodeState.NS_ACTIVATED
                    || pg.getNodeState(succ.getID()) == ProcessConstants.NodeState.NS_ACTIVATED_SUPPR
                    || pg.getNodeState(succ.getID()) == ProcessConstants.NodeState.NS_NOT_ACTIVATED))
    {
      Template pgr = pg.getTemplate();
      if(!enoughParameter(first, last, pred, succ, pgr, checkReport))
      {
        return false;
      }
      // The structural checks are run on the instance's template.
      return isPossible(pgr, first, last, pred, succ, checkReport);
    }
    else
    {
      if(checkReport != null)
      {
        URI[] affectedElements = new URI[] {
                ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), first, "NodeState"),
                ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), succ, "NodeState") };
        // This literal is the same text as CHECK_ID2.
        LocalisedCheckReport.addLocalisedReportEntry(checkReport, "Valid Move Block", ResultType.FAILURE, affectedElements,
                "ChangeOp.FalseStateOfFirstOrSuccNode", GlobalMessages.getProvider(), first, succ,
                NonLocalisedString.nonLoc(pg.getNodeState(first.getID())),
                NonLocalisedString.nonLoc(pg.getNodeState(succ.getID())));
      }
    }
    return false;
  }

  /**
   * Check, if it is possible to perform a move change operation on an instance.
   *
   * @param pg The process-graph, in which the block is.
   * @param first The first node of the block which is to be moved.
   * @param last The last node of the block which is to be moved.
   * @return <code>true</code>, if the movement is valid.
   */
  public static boolean isValidMoveBlock(ChangeableInstance pg, Node first, Node last)
  {
    return isValidMoveBlock(pg, first, last, null);
  }

  /**
   * Check, if it is possible to perform a move change operation on an instance, and write a report.
   *
   * @param pg The process-graph, in which the block is.
   * @param first The first node of the block which is to be moved.
   * @param last The last node of the block which is to be moved.
   * @param checkReport The report.
   * @return <code>true</code>, if the movement is valid.
   */
  public static boolean isValidMoveBlock(ChangeableInstance pg, Node first, Node last, CheckReport checkReport)
  {
    // Node lookups go to the template, while node states come from the instance.
    Template pgr = pg.getTemplate();
    if(!enoughBlockNodes(first, last, pgr, checkReport))
    {
      return false;
    }
    // get state
    if(pg.getNodeState(first.getID()) != ProcessConstants.NodeState.NS_ACTIVATED
            && pg.getNodeState(first.getID()) != ProcessConstants.NodeState.NS_ACTIVATED_SUPPR
            && pg.getNodeState(first.getID()) != ProcessConstants.NodeState.NS_NOT_ACTIVATED)
    {
      if(checkReport != null)
      {
        URI[] affectedElements = new URI[] { ProcessElementIdentifierTools.getNodeIdentifier(
                checkReport.getBase(), first, "NodeState") };
        LocalisedCheckReport.addLocalisedReportEntry(checkReport, "Valid Move Block", ResultType.FAILURE, affectedElements,
                "ChangeOp.FalseStateOfFirstNode", GlobalMessages.getProvider(), first, NonLocalisedString.nonLoc(pg.getNodeState(first.getID())));
      }
      return false;
    }
    // The structural check runs on the template only after the state check has passed.
    return isValidMoveBlock(pgr, first, last, checkReport);
  }

  /**
   * Perform the move on a given block inside a template.
   *
   * @param session The session token of the user performing the change.
   * @param pg changeable template
   * @param first The first node of the block which is to be moved.
   * @param last The last node of the block which is to be moved.
   * @param pred The (new) predecessor of the moved node.
   * @param succ The (new) successor of the moved node.
   */
  public static void performOperation(SessionToken session, ChangeableTemplate pg, Node first, Node last, Node pred, Node succ)
  {
    performOperation(session, pg, first, last, pred, succ, null);
  }

  /**
   * Perform the move on a given block inside a template.
   *
   * @param session The session token of the user performing the change.
   * @param pg changeable template
   * @param first The first node of the block which is to be moved.
   * @param last The last node of the block which is to be moved.
   * @param pred The (new) predecessor of the moved node.
   * @param succ The (new) successor of the moved node.
   * @param umgr Update manager, if given, the respective notification methods of the update manager will be called.
   */
  public static void performOperation(SessionToken session, ChangeableTemplate pg, Node first, Node last, Node pred, Node succ, UpdateManager umgr)
  {
    performOperation(session, (ChangePrimitives) pg, first, last, pred, succ, umgr);
  }

  /**
   * Perform the move on a given block inside an instance.
   *
   * @param session The session token of the user performing the change.
   * @param pg changeable instance
   * @param first The first node of the block which is to be moved.
   * @param last The last node of the block which is to be moved.
   * @param pred The (new) predecessor of the moved node.
   * @param succ The (new) successor of the moved node.
   */
  public static void performOperation(SessionToken session, ChangeableInstance pg, Node first, Node last, Node pred, Node succ)
  {
    performOperation(session, pg, first, last, pred, succ, null);
  }

  /**
   * Perform the move on a given block inside an instance.
   *
   * @param session The session token of the user performing the change.
   * @param pg changeable instance
   * @param first The first node of the block which is to be moved.
   * @param last The last node of the block which is to be moved.
   * @param pred The (new) predecessor of the moved node.
   * @param succ The (new) successor of the moved node.
   * @param umgr Update manager, if given, the respective notification methods of the update manager will be called.
   */
  public static void performOperation(SessionToken session, ChangeableInstance pg, Node first, Node last, Node pred, Node succ, UpdateManager umgr)
  {
    // The former predecessor's state must be read before the edges are rewired; afterwards first's
    // predecessor is pred. Index 0 throws ArrayIndexOutOfBoundsException if first has no control
    // predecessor. This happens before the count check in the shared overload.
    int firstPred = pg.getTemplate().getPredByEdgeType(first.getID(), EdgeType.ET_CONTROL)[0];
    ProcessConstants.NodeState firstPredState = pg.getNodeState(firstPred);

    performOperation(session, (ChangePrimitives) pg, first, last, pred, succ, umgr);

    // update the node states
    boolean predCompleted = (pg.getNodeState(pred.getID()) == NodeState.NS_COMPLETED
            || pg.getNodeState(pred.getID()) == NodeState.NS_ENQUIRED);
    // After the move, succ follows last. If pred is already done, succ has to wait for the moved
    // block again.
    if(predCompleted)
    {
      // If the new predecessor is already completed, reset the successor of the moved block to not activated
      pg.setNodeState(succ.getID(), NodeState.NS_NOT_ACTIVATED);
      if(umgr != null)
      {
        ChangeOperationTools.fireNodeStateChangedEvent(umgr, pg, succ);
      }
    }

    // If the former predecessor of the moved block was completed but the new one is not,
    // reset the first node of the moved block to not activated
    if((firstPredState == NodeState.NS_COMPLETED || firstPredState == NodeState.NS_ENQUIRED) && !predCompleted)
    {
      pg.setNodeState(first.getID(), NodeState.NS_NOT_ACTIVATED);
      if(umgr != null)
      {
        ChangeOperationTools.fireNodeStateChangedEvent(umgr, pg, first);
      }
    }
  }

  /**
   * Perform the move on a given block inside a graph.
   *
   * @param session The session token of the user performing the change.
   * @param pg The process graph to change (template or instance).
   * @param first The first node of the block which is to be moved.
   * @param last The last node of the block which is to be moved.
   * @param pred The (new) predecessor of the moved node.
   * @param succ The (new) successor of the moved node.
   * @param umgr Update manager, if given, the respective notification methods of the update manager will be called.
   */
  protected static void performOperation(SessionToken session,
                                         ChangePrimitives pg,
                                         Node first,
                                         Node last,
                                         Node pred,
                                         Node succ,
                                         UpdateManager umgr)
  {
    // Reads go through the template view, and writes through pg. For an instance these are
    // different objects.
    Template pgr;
    if(pg instanceof ChangeableInstance)
    {
      pgr = ((ChangeableInstance) pg).getTemplate();
    }
    else
    {
      pgr = (ChangeableTemplate) pg;
    }

    logger.info("calling ChangePrimitive removeEdge 3x");
    // get predecessor...
    int[] predsOfFirst = pgr.getPredByEdgeType(first.getID(), EdgeType.ET_CONTROL);
    // get successor...
    int[] succsOfLast = pgr.getSuccByEdgeType(last.getID(), EdgeType.ET_CONTROL);
    // The block must be entered by exactly one control edge and left by exactly one. Otherwise it
    // throws a RuntimeException, and nothing has been changed yet.
    if(predsOfFirst.length != 1)
    {
      throw new RuntimeException("Error: first must/can only have one predecessor");
    }
    if(succsOfLast.length != 1)
    {
      throw new RuntimeException("Error: last must/can only have one successor");
    }
    // save old edge help variables
    Edge oldEdge1 = pgr.getEdge(pred.getID(), succ.getID(), EdgeType.ET_CONTROL);
    Edge oldEdge2 = pgr.getEdge(predsOfFirst[0], first.getID(), EdgeType.ET_CONTROL);

    // remove old edges
    pg.removeEdge(predsOfFirst[0], first.getID(), EdgeType.ET_CONTROL);
    pg.removeEdge(last.getID(), succsOfLast[0], EdgeType.ET_CONTROL);
    pg.removeEdge(pred.getID(), succ.getID(), EdgeType.ET_CONTROL);

    // add new edges
    ProcessModelFactory pmf;
    try
    {
      // The checked ServiceNotKnownException is rethrown wrapped in an unchecked exception. At
      // that point the three edges are already removed.
      pmf = ModelFactoryRegistry.getModelFactoryRegistry().getProcessModelFactory(MY_INSTANCE_NAME);
    }
    catch(ServiceNotKnownException snke)
    {
      throw new RTServiceNotKnownException(snke);
    }

    // The edge into first takes over the old target edge's type, code and attributes.
    Edge predEdge = pmf.createEdge(oldEdge1.getType(), oldEdge1.getEdgeCode(), oldEdge1.getUserAttributes());
    // The edge out of last only keeps the type; it gets edge code -2147483648L and no user
    // attributes.
    Edge succEdge = pmf.createEdge(oldEdge1.getType(), -2147483648L, null);
    // new empty branch Edge, is a copy of the predecessors edge to first
    Edge gapEdge = pmf.createEdge(oldEdge2.getType(), oldEdge2.getEdgeCode(), oldEdge2.getUserAttributes());
    // New edges go in only after all three old ones are removed.
    pg.addEdge(pred.getID(), first.getID(), predEdge);
    pg.addEdge(last.getID(), succ.getID(), succEdge);

    boolean emptyEdgeExists = false;
    // check if an empty edge should be added
    NodeType predByControlType = pgr.getNodeType(predsOfFirst[0]);
    // If the block was a whole branch of a split, the removal leaves the split facing its own
    // join. In that case the split is checked for an edge that already runs straight to a join.
    // Such an empty branch is kept, and no second one is added. The successors are read after the
    // edge into first was removed.
    if((NodeType.NT_AND_SPLIT == predByControlType || NodeType.NT_XOR_SPLIT == predByControlType || NodeType.NT_DFRD_XOR_SPLIT == predByControlType))
    {
      if(pgr.getNodeCorrespondingBlockNodeID(predsOfFirst[0]) == succsOfLast[0])
      {
        int[] succsOfPred = pgr.getSuccByEdgeType(predsOfFirst[0], EdgeType.ET_CONTROL);
        for(int succID : succsOfPred)
        {
          NodeType nodeType = pgr.getNodeType(succID);
          if(nodeType.equals(NodeType.NT_AND_JOIN) || nodeType.equals(NodeType.NT_XOR_JOIN))
          {
            // no need to add an edge, block level is already there - dont add empty branch
            emptyEdgeExists = true;
            break;
          }
        }
      }
    }

    // In all other cases the former neighbours are joined directly, so the old position stays
    // connected.
    if(!emptyEdgeExists)
    {
      // close the gap left by the moved block
      pg.addEdge(predsOfFirst[0], succsOfLast[0], gapEdge);
    }

    // setMovedNode for all block nodes...
    if(first.getID() == last.getID())
    {
      logger.info("calling ChangePrimitive addMovedNode for a single moved node");
      pg.addMovedNode(first.getID());
    }
    else
    {
      // first and last are marked explicitly after the nodes of the area.
      int[] movedNodes = pgr.getNodeIDsInArea(first.getID(), last.getID(), true);
      logger.info("calling ChangePrimitive addMovedNode for all moved nodes");
      for(int movedNode : movedNodes)
      {
        pg.addMovedNode(movedNode);
      }
      pg.addMovedNode(first.getID());
      pg.addMovedNode(last.getID());
    }

    // set split node and branch IDs of the moved nodes according to their new position
    boolean newIDNecessary = true;

    // The new split node and branch IDs depend on pred. If pred is an ordinary node, the block
    // joins pred's branch and copies its split node ID and branch ID.
    NodeType type = pgr.getNodeType(pred.getID());
    if(NodeType.NT_AND_SPLIT != type && NodeType.NT_XOR_SPLIT != type && NodeType.NT_DFRD_XOR_SPLIT != type && NodeType.NT_STARTFLOW != type && NodeType.NT_STARTLOOP != type)
    {
      newIDNecessary = false;
      pg.setSplitNodeID(first.getID(), last.getID(), pgr.getNodeSplitNodeID(pred.getID()));
      pg.setBranchID(first.getID(), last.getID(), newIDNecessary, pgr.getNodeBranchID(pred.getID()));
    }
    else
    {
      // Here pred opens a block, so pred itself becomes the split node of the moved nodes.
      pg.setSplitNodeID(first.getID(), last.getID(), pred.getID());
      // pred and succ are a split and its own join, which means the block becomes a new branch.
      // setBranchID is asked for a new ID (true) with Integer.MIN_VALUE as the value.
      if(pgr.getNodeCorrespondingBlockNodeID(pred.getID()) == succ.getID())
      {
        pg.setBranchID(first.getID(), last.getID(), newIDNecessary, Integer.MIN_VALUE);
      }
      else
      {
        // Otherwise succ is the first node of an existing branch of pred, and the block takes
        // succ's branch ID.
        newIDNecessary = false;
        pg.setBranchID(first.getID(), last.getID(), newIDNecessary, pgr.getNodeBranchID(succ.getID()));
      }
    }

    // Events are fired only after all edges and IDs are updated. Each of the six nodes whose in-
    // or out-edges changed is reported once.
    if(umgr != null)
    {
      umgr.firePropertyChange(pgr.getNode(predsOfFirst[0]), UpdateManager.NodeProperties.NODE_OUT_EDGES);
      umgr.firePropertyChange(pgr.getNode(succsOfLast[0]), UpdateManager.NodeProperties.NODE_IN_EDGES);

      umgr.firePropertyChange(pred, UpdateManager.NodeProperties.NODE_OUT_EDGES);
      umgr.firePropertyChange(succ, UpdateManager.NodeProperties.NODE_IN_EDGES);

      umgr.firePropertyChange(first, UpdateManager.NodeProperties.NODE_IN_EDGES);
      umgr.firePropertyChange(last, UpdateManager.NodeProperties.NODE_OUT_EDGES);
    }
  }

  /**
   * Fails with an empty list of affected elements, because a null or unknown node has no
   * identifier to report. It checks that all four nodes are non-null and found in the template by
   * ID.
   */
  private static boolean enoughParameter(Node first, Node last, Node pred, Node succ, Template pg, CheckReport checkReport)
  {
    if(first == null || last == null || pred == null || succ == null)
    {
      if(checkReport != null)
      {
        LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID1, ResultType.FAILURE, new URI[] {},
                "ChangeOp.NotEnoughSelectedNodesTheBlockIsNeeded", GlobalMessages.getProvider());
      }
      return false;
    }
    if(pg.getNode(first.getID()) == null || pg.getNode(last.getID()) == null || pg.getNode(pred.getID()) == null
            || pg.getNode(succ.getID()) == null)
    {
      if(checkReport != null)
      {
        LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID1, ResultType.FAILURE, new URI[] {},
                "ChangeOp.TemplateNotContainNodesForMoveOperation", GlobalMessages.getProvider());
      }
      return false;
    }
    return true;
  }

  /**
   * This is the two-node variant of enoughParameter for the block checks. It reports under
   * CHECK_ID2.
   */
  private static boolean enoughBlockNodes(Node first, Node last, Template pg, CheckReport checkReport)
  {
    if(first == null || last == null)
    {
      if(checkReport != null)
      {
        LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID2, ResultType.FAILURE, new URI[] {},
                "ChangeOp.NotEnoughSelectedNodesFirstLastNodesAreNeeded", GlobalMessages.getProvider());
      }
      return false;
    }
    if(pg.getNode(first.getID()) == null || pg.getNode(last.getID()) == null)
    {
      if(checkReport != null)
      {
        LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID2, ResultType.FAILURE, new URI[] {},
                "ChangeOp.TemplateNotContainNodesForValidMoveBlock", GlobalMessages.getProvider());
      }
      return false;
    }
    return true;
  }
}
