package de.bellero.adept2.core.changeoperations;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.core.updatemanager.UpdateManager.NodeProperties;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ChangePrimitives;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.Edge;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.StructuredEdge;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ResultType;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import nl.GlobalMessages;

/**
 * Toggles an SYNC-edge between two nodes: an existing sync
 * edge is removed, otherwise a new one is added.
 *
 */
public class ToggleSyncEdge {

  protected static final Logger logger = LoggerTools
                                           .getLogger(ToggleSyncEdge.class);
  /**
   * Check identifier attached to every report entry this class writes.
   */
  private final static String CHECK_ID = "Toggle Sync Edge";

  /**
   * Checks if the operation could be executed on the
   * given processMgt and the given parameters.
   * 
   * @param template
   *          ProcessManagement containing the process to change.
   * @param pred
   *          First node.
   * @param succ
   *          Second node.
   * @return True if it is possible to perform this operation.
   */
  public static boolean isPossible(Template template, Node pred, Node succ) {
    // With no report, failures only show up in the return value.
    return ToggleSyncEdge.isPossible(template, pred, succ, null);
  }

  /**
   * Checks if the operation could be executed on the
   * given processMgt and the given parameters.
   * 
   * @param template
   *          ProcessManagement containing the process to change.
   * @param pred
   *          First node.
   * @param succ
   *          Second node.
   * @param checkReport
   *          The CheckReport to be filled with all
   *          WARNINGS, FAILURES and ERRORS occuring during this
   *          operation.
   * @return True if it is possible to perform this operation.
   */
  public static boolean isPossible(Template template, Node pred, Node succ, CheckReport checkReport) {

    // Rejects null nodes, and nodes missing from the template, before any ID is read.
    if (!ToggleSyncEdge.enoughParameter(pred, succ, template, checkReport))
      return false;

    // if there's already a sync edge, it can always be removed
    if (template.getEdge(pred.getID(), succ.getID(),
                         ProcessConstants.EdgeType.ET_SYNC) != null) {
      // This comes before every other rule, so an existing edge can be toggled off even where
      // adding it would now be refused.
      return true;
    }

    // The self-loop check is only reached when no edge exists, since removal has already returned.
    if (pred.getID() == succ.getID()) {
      if (checkReport != null) {
        URI[] affectedElements = new URI[] {
            ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), pred),
            ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), succ)
        };
        LocalisedCheckReport.addLocalisedReportEntry(checkReport, ToggleSyncEdge.CHECK_ID,
                                                     ResultType.FAILURE, affectedElements,
                                                     "ChangeOp.GivenNodesAreEqual", GlobalMessages.getProvider(),
                                                     pred, succ);
      }
      return false;
    }

    // Nodes on the same branch are rejected, since a sync edge may only join nodes on different
    // branches.
    if (template.getNodeBranchID(pred.getID()) == template.getNodeBranchID(succ.getID())) {
      if (checkReport != null) {
        URI[] affectedElements = new URI[] {
            ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), pred,
                                                            "branchID"),
            ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), succ,
                                                            "branchID") };
        LocalisedCheckReport.addLocalisedReportEntry(checkReport, ToggleSyncEdge.CHECK_ID,
                                                     ResultType.FAILURE, affectedElements,
                                                     "ChangeOp.GivenNodesSameBranch", GlobalMessages.getProvider(),
                                                     pred, succ);
      }
      return false;
    }

    // Start and end flow nodes are refused on either side; loop start and loop end nodes are
    // refused only as pred.
    if (template.getNodeType(pred.getID()) == ProcessConstants.NodeType.NT_STARTFLOW
        || template.getNodeType(pred.getID()) == ProcessConstants.NodeType.NT_ENDFLOW
        || template.getNodeType(succ.getID()) == ProcessConstants.NodeType.NT_STARTFLOW
        || template.getNodeType(succ.getID()) == ProcessConstants.NodeType.NT_ENDFLOW
        || template.getNodeType(pred.getID()) == ProcessConstants.NodeType.NT_STARTLOOP
        || template.getNodeType(pred.getID()) == ProcessConstants.NodeType.NT_ENDLOOP) {
      if (checkReport != null) {
        URI[] affectedElements = new URI[] {
            ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), pred,
                                                            "NodeType"),
            ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), succ,
                                                            "NodeType") };
        LocalisedCheckReport.addLocalisedReportEntry(checkReport, ToggleSyncEdge.CHECK_ID,
                                                     ResultType.FAILURE, affectedElements,
                                                     "ChangeOp.GivenNodesIllegalType", GlobalMessages.getProvider(),
                                                     pred, succ);
      }
      return false;
    }

    // check whether there is already a sync edge between these
    // nodes in the opposite direction
    if (template.getEdge(succ.getID(), pred.getID(),
                         ProcessConstants.EdgeType.ET_SYNC) != null) {
      // An edge in the opposite direction already exists, so adding this one would join the two
      // nodes in both directions and form a cycle.
      if (checkReport != null) {
        URI[] affectedElements = new URI[] {
            ProcessElementIdentifierTools.getEdgeIdentifier(checkReport.getBase(), succ, pred,
                                                            ProcessConstants.EdgeType.ET_SYNC) };
        LocalisedCheckReport.addLocalisedReportEntry(checkReport, ToggleSyncEdge.CHECK_ID,
                                                     ResultType.FAILURE, affectedElements,
                                                     "ChangeOp.SyncEdgeBetwGivenNodesLeadsToACycle",
                                                     GlobalMessages.getProvider(), pred, succ);
      }

      return false;
    }

    // collect the split nodes enclosing pred, keyed by branch ID
    Map<Integer, Integer> predSplitIDs = new HashMap<Integer, Integer>();
    // Walk outward from pred through its enclosing split nodes and record each one under its
    // branch ID. The first entry is pred itself under its own branch ID. The walk runs at least
    // once and stops at the start flow node, which is never recorded.
    int splitNode = pred.getID();
    // Set by the walk from succ below, and read once that walk has ended.
    boolean splitNodeFound = false;
    do {

      predSplitIDs.put(template.getNodeBranchID(splitNode), new Integer(splitNode));
      splitNode = template.getNodeSplitNodeID(splitNode);
    }
    while (template.getNodeType(splitNode) != ProcessConstants.NodeType.NT_STARTFLOW);

    // check, whether nodes overlap loop blocks
    Set<StructuredEdge> loopEdges = template.getEdgeStructure(ProcessConstants.EdgeType.ET_LOOP);
    // The loop edge runs from loop end (source) to loop start (destination). A node lies inside a
    // loop only when its topological ID is strictly between the two.
    for (StructuredEdge lEdge : loopEdges) {
      // check if pred lies inside the loop but succ does not
      int loopEndTopID = template.getNodeTopologicalID(lEdge.getSourceNodeID());
      int loopStartTopID = template.getNodeTopologicalID(lEdge.getDestinationNodeID());
      int srcTopID = template.getNodeTopologicalID(pred.getID());
      int destTopID = template.getNodeTopologicalID(succ.getID());
      // Example: with loop start 10 and loop end 20, pred 15 and succ 25 fail this check. Pred 15
      // and succ 20 pass it, because succ is only "outside" when it is below 10 or above 20.
      if (srcTopID > loopStartTopID && srcTopID < loopEndTopID) {
        if (destTopID < loopStartTopID || destTopID > loopEndTopID) {
          if (checkReport != null) {
            Node lStart = template.getNode(lEdge.getDestinationNodeID());
            Node lEnd = template.getNode(lEdge.getSourceNodeID());
            URI[] affectedElements = new URI[] {
                ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), pred),
                ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), succ),
                ProcessElementIdentifierTools.getBlockIdentifier(checkReport.getBase(), lStart, lEnd)
            };
            LocalisedCheckReport.addLocalisedReportEntry(checkReport, ToggleSyncEdge.CHECK_ID,
                                                         ResultType.FAILURE,
                                                         affectedElements,
                                                         "ChangeOp.SyncEdgeBetwGivenNodesCrossesBoundariesOfLoopBlock",
                                                         GlobalMessages.getProvider(), pred,
                                                         succ, lStart, lEnd);
          }
          return false;
        }
      }
      // check if succ lies inside the loop but pred does not
      else if (destTopID > loopStartTopID && destTopID < loopEndTopID) {
        if (checkReport != null) {
          Node lStart = template.getNode(lEdge.getDestinationNodeID());
          Node lEnd = template.getNode(lEdge.getSourceNodeID());
          URI[] affectedElements = new URI[] {
              ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), pred),
              ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), succ),
              ProcessElementIdentifierTools.getBlockIdentifier(checkReport.getBase(), lStart, lEnd)
          };
          LocalisedCheckReport.addLocalisedReportEntry(checkReport, ToggleSyncEdge.CHECK_ID,
                                                       ResultType.FAILURE,
                                                       affectedElements,
                                                       "ChangeOp.SyncEdgeBetwGivenNodesCrossesBoundariesOfLoopBlock",
                                                       GlobalMessages.getProvider(), pred,
                                                       succ, lStart, lEnd);
        }
        return false;
      }
    }

    // search same AndSplitNodeID reaching succ as pred
    splitNode = succ.getID();
    do {
      if (predSplitIDs.containsKey(template.getNodeBranchID(splitNode))) {
        // The meeting point has the same branch ID as pred's entry but is a different node, so the
        // two nodes are ordered by control flow rather than parallel. The message depends on which
        // of them comes first.
        if (splitNode != predSplitIDs.get(template.getNodeBranchID(splitNode))
                                     .intValue()) {
          if (checkReport != null) {
            String message;
            if (template.isTransPredOf(pred.getID(), succ.getID(),
                                       ProcessConstants.EdgeType.ET_CONTROL))
              message = "ChangeOp.NodeIsPredOfSuccNode";
            else
              message = "ChangeOp.NodeIsSuccOfSuccNode";
            URI[] affectedElements = new URI[] {
                ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), pred),
                ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), succ)
            };
            LocalisedCheckReport.addLocalisedReportEntry(checkReport, ToggleSyncEdge.CHECK_ID,
                                                         ResultType.FAILURE,
                                                         affectedElements, message,
                                                         GlobalMessages.getProvider(), pred,
                                                         succ);
          }

          return false;
        }
        else if (!template.getNodeType(splitNode)
                          .equals(ProcessConstants.NodeType.NT_AND_SPLIT)
                 || splitNode == pred.getID()) {
          if (checkReport != null) {
            URI[] affectedElements = new URI[] {
              ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(),
                                                              template.getNode(splitNode),
                                                              "NodeType") };
            LocalisedCheckReport.addLocalisedReportEntry(checkReport, ToggleSyncEdge.CHECK_ID,
                                                         ResultType.FAILURE, affectedElements,
                                                         "ChangeOp.SplitNodeMustBeOfTypeAndSplit",
                                                         GlobalMessages.getProvider(),
                                                         pred, template.getNode(splitNode),
                                                         NonLocalisedString.nonLoc(template.getNodeType(splitNode)));
          }
          return false;
        }
        splitNodeFound = true;
        break;
      }
      // This check and the loop condition both run on the next ancestor, so the start flow node is
      // never tested against the map.
      splitNode = template.getNodeSplitNodeID(splitNode);
    }
    while (template.getNodeType(splitNode) != ProcessConstants.NodeType.NT_STARTFLOW);
    // Reached only when the walk hit the start flow node without meeting pred's path. Both
    // branches return false; the report entry is added only when a report is given.
    if (!splitNodeFound) {
      if (checkReport != null) {
        URI[] affectedElements = new URI[] {
            ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), pred),
            ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), succ)
        };
        LocalisedCheckReport.addLocalisedReportEntry(checkReport, ToggleSyncEdge.CHECK_ID,
                                                     ResultType.FAILURE, affectedElements,
                                                     "ChangeOp.NodesNotHaveAndSplitNode",
                                                     GlobalMessages.getProvider(), pred,
                                                     succ);
        return false;
      }
      return false;
    }

    // check for DeadLocks
    if (template.isTransPredOf(pred.getID(), succ.getID(),
                               ProcessConstants.EdgeType.ET_CONTROL,
                               ProcessConstants.EdgeType.ET_SYNC)) {
      if (checkReport != null) {
        URI[] affectedElements = new URI[] {
            ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), pred),
            ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), succ)
        };
        LocalisedCheckReport.addLocalisedReportEntry(checkReport, ToggleSyncEdge.CHECK_ID,
                                                     ResultType.FAILURE, affectedElements,
                                                     "ChangeOp.SyncEdgeBetwGivenNodesLeadsToADeadlock",
                                                     GlobalMessages.getProvider(), pred,
                                                     succ);
      }
      return false;
    }

    return true;
  }

  /**
   * Checks if the operation could be executed on the
   * given ProcessInstance and the given parameters.
   * 
   * @param instance
   *          Instance containing the process to change.
   * @param pred
   *          First node.
   * @param succ
   *          Second node.
   * @return True if it is possible to perform this operation.
   */
  public static boolean isPossible(ChangeableInstance instance, Node pred, Node succ) {
    // With no report, failures only show up in the return value.
    return ToggleSyncEdge.isPossible(instance, pred, succ, null);
  }

  /**
   * Checks if the operation could be executed on the
   * given ProcessInstance and the given parameters.
   * 
   * @param instance
   *          Instance containing the process to change.
   * @param pred
   *          First node.
   * @param succ
   *          Second node.
   * @param checkReport
   *          The CheckReport to be filled with all WARNINGS,
   *          FAILURES, and ERRORS occuring during this
   *          operation.
   * @return True if it is possible to perform this operation.
   */
  public static boolean isPossible(ChangeableInstance instance, Node pred,
                                   Node succ, CheckReport checkReport) {
    // For an instance, the nodes are checked against the instance's template.
    if (!ToggleSyncEdge.enoughParameter(pred, succ, instance.getTemplate(), checkReport))
      return false;

    // check state of target node
    Template template = instance.getTemplate();
    // Succ may only be in a state that has not started yet: activated, activated suppressed or not
    // activated. All of the template rules still apply afterwards.
    if (instance.getNodeState(succ.getID()) != ProcessConstants.NodeState.NS_ACTIVATED
        && instance.getNodeState(succ.getID()) != ProcessConstants.NodeState.NS_ACTIVATED_SUPPR
        && instance.getNodeState(succ.getID()) != ProcessConstants.NodeState.NS_NOT_ACTIVATED) {
      if (checkReport != null) {
        URI[] affectedElements = new URI[] {
          ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), succ,
                                                          "NodeState") };
        LocalisedCheckReport.addLocalisedReportEntry(checkReport, ToggleSyncEdge.CHECK_ID,
                                                     ResultType.FAILURE, affectedElements,
                                                     "ChangeOp.FalseStateOfNodeTargetForSyncEdge",
                                                     GlobalMessages.getProvider(), succ,
                                                     NonLocalisedString.nonLoc(instance.getNodeState(succ.getID())));
      }
      return false;
    }

    // Instance state is checked first; the structural rules are shared with the template overload.
    return ToggleSyncEdge.isPossible(template, pred, succ, checkReport);
  }

  /**
   * Executes this operation on the given ProcessManagement.
   * 
   * @param template
   *          Marked Template to be changed in this instance.
   * @param pred
   *          First node.
   * @param succ
   *          Second node.
   */
  public static void performOperation(SessionToken session, ChangeableTemplate template,
                                      Node pred, Node succ) {
    // A null UpdateManager means no property change events are fired.
    ToggleSyncEdge.performOperation(session, template, pred, succ, null);
  }

  /**
   * Executes this operation on the given ProcessManagement.
   * 
   * @param template
   *          Marked Template to be changed in this instance.
   * @param pred
   *          First node.
   * @param succ
   *          Second node.
   * @param updateManager
   *          The UpdateManager to be notified about this
   *          change event, which will fire a property change
   *          event to all registered listener. May be
   *          null if no listener should be notified. No
   *          events will then be fired at all.
   */
  public static void performOperation(SessionToken session, ChangeableTemplate template,
                                      Node pred, Node succ, UpdateManager updateManager) {
    // The cast selects the protected overload. Without it, the call would resolve back to this
    // same method and recurse endlessly.
    ToggleSyncEdge.performOperation(session, (ChangePrimitives) template, pred, succ,
                                    updateManager);
  }

  /**
   * Executes this operation on the modifiableTemplate of
   * the given Instance.<br>
   * The state of the target node is reset to not activated.
   * 
   * @param instance
   *          ProcessInstance to be changed.
   * @param pred
   *          First node.
   * @param succ
   *          Second node.
   */
  public static void performOperation(SessionToken session, ChangeableInstance instance,
                                      Node pred, Node succ) {
    // A null UpdateManager suppresses events, but succ's state is still reset.
    ToggleSyncEdge.performOperation(session, instance, pred, succ, null);
  }

  /**
   * See {@link ToggleSyncEdge#performOperation(SessionToken, ChangeableInstance, Node, Node)}.
   */
  public static void performOperation(SessionToken session, ChangeableInstance instance,
                                      Node pred, Node succ, UpdateManager updateManager) {
    // The cast selects the protected overload; without it, this call would recurse into itself.
    ToggleSyncEdge.performOperation(session, (ChangePrimitives) instance, pred, succ,
                                    updateManager);
    // Succ is reset only after the edge has been toggled, both when an edge is added and when one
    // is removed. The state event is fired only when an UpdateManager is given.
    instance.setNodeState(succ.getID(), ProcessConstants.NodeState.NS_NOT_ACTIVATED);
    if (updateManager != null)
      ChangeOperationTools.fireNodeStateChangedEvent(updateManager, instance, succ);
  }

  /**
   * Executes this operation.
   * 
   * @param processGraph
   *          Marked Template or Instance to be changed.
   * @param pred
   *          First nodes.
   * @param succ
   *          Second node.
   */
  protected static void performOperation(SessionToken session, ChangePrimitives processGraph,
                                         Node pred, Node succ,
                                         UpdateManager updateManager) {
    // No rules are checked here; run isPossible first, since this adds or removes whatever edge is
    // asked for. Edges are read from the template, but changes go through processGraph. Anything
    // that is neither a ChangeableInstance nor a ChangeableTemplate fails the cast with a
    // ClassCastException.
    Template template;
    if (processGraph instanceof ChangeableInstance)
      template = ((ChangeableInstance) processGraph).getTemplate();
    else
      template = (ChangeableTemplate) processGraph;

    // there is already a sync edge, it gets removed!
    if (template.getEdge(pred.getID(), succ.getID(),
                         ProcessConstants.EdgeType.ET_SYNC) != null) {
      // remove simple edge
      processGraph.removeEdge(pred.getID(), succ.getID(),
                              ProcessConstants.EdgeType.ET_SYNC);

    }
    // or create a simple edge between the nodes => increases out
    // and incomming degree of the nodes
    else {
      // A new edge object is made for this session each time; the branch above removes the edge by
      // node IDs and type only.
      Edge newSyncEdge = ChangeOperationTools.createSimpleEdgeObject(session,
                                                                     ProcessConstants.EdgeType.ET_SYNC);
      logger.info("calling ChangePrimitive addEdge");
      processGraph.addEdge(pred.getID(), succ.getID(), newSyncEdge);
    }

    // Fired for both addition and removal: pred's outgoing edges and succ's incoming edges have
    // changed.
    if (updateManager != null) {
      updateManager.firePropertyChange(pred, NodeProperties.NODE_OUT_EDGES);
      updateManager.firePropertyChange(succ, NodeProperties.NODE_IN_EDGES);
    }
  }

  /**
   * Checks, if the given nodes are not null and contained in
   * the template.
   * 
   * @param pred
   *          Fist node.
   * @param succ
   *          Second node.
   * @param template
   *          ProcessManagement containing the processGraph
   *          to change.
   * @param checkReport
   *          The CheckReport.
   * @return True if all parameters are given. False if at
   *         least one Parameter is missing.
   */
  private static boolean enoughParameter(Node pred, Node succ, Template template,
                                         CheckReport checkReport) {
    // The two failures get different messages: a missing node versus a node that is absent from
    // the template. Both entries carry an empty element array.
    if (pred != null && succ != null) {
      if (template.getNode(pred.getID()) == null
          || template.getNode(succ.getID()) == null) {
        if (checkReport != null) {
          LocalisedCheckReport.addLocalisedReportEntry(checkReport,
                                                       ToggleSyncEdge.CHECK_ID,
                                                       ResultType.FAILURE,
                                                       new URI[0],
                                                       "ChangeOp.TemplateNotContainSourceNodes",
                                                       GlobalMessages.getProvider());
        }
        return false;
      }
      return true;
    }
    else {
      if (checkReport != null) {
        LocalisedCheckReport.addLocalisedReportEntry(checkReport,
                                                     ToggleSyncEdge.CHECK_ID,
                                                     ResultType.FAILURE,
                                                     new URI[0],
                                                     "ChangeOp.NotEnoughSelectedNodesSyncEdgeStartAndEndAreNeeded",
                                                     GlobalMessages.getProvider());
      }
      return false;
    }
  }
}
