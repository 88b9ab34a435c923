package de.bellero.adept2.core.checks.processmodel.consistency;

import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.DecisionActivity;
import de.bellero.adept2.model.processmodel.Edge;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nl.GlobalMessagesLoader;

/**
 * Verifies that the decision ids of a decision activity at an XOR split are unique and linked to
 * control edges.
 */
@SuppressWarnings("synthetic-access")
public class EdgeAssignmentCheck implements ProcessTemplateCheck
{
   /**
    * Used as the check identifier on every report entry this class adds.
    */
   protected static final String CHECK_ID = "Edge assigment consistency check.";

   @Override
   public boolean performCheck(Template model, NodeRelations dependencies, CheckReport report)
   {
      // These collections are shared across nodes and cleared for each one.
      Set<Long> unassignedIDs = new HashSet<Long>();
      List<Long> assignedIDs = new ArrayList<Long>();
      List<Long> allIDs = new ArrayList<Long>();

      boolean result = true;

      for ( Node node : model.getNodes() )
      {
         int nodeID = node.getID();

         if ( ProcessConstants.NodeType.NT_XOR_SPLIT != model.getNodeType(nodeID) || node.getExecutableBusinessProcess() == null
               || !(node.getExecutableBusinessProcess() instanceof DecisionActivity) )
            continue;

         // check only decision activities
         DecisionActivity activity = (DecisionActivity) node.getExecutableBusinessProcess();
         // Passing the instanceof test is not enough. The EBP type must also be DECISION_ACTIVITY.
         if ( activity.getType() != EBPType.DECISION_ACTIVITY )
            continue;

         URI[] affectedElements = new URI[]
               { ProcessElementIdentifierTools.getNodeIdentifier(report.getBase(), node, "branchID") };

         // For a node containing a decision activity as EBP, all decision ids that can be returned by it must be
         // assignable to exactly one outgoing control edge (i.e. any decision id is assigned to exactly one edge).
         // (Note that it does not imply that each outgoing edge is assigned at least one decision id. The model is
         // still consistent if one or more have no decision id.) In order to make this possible the ids must be unique
         // in this branching.
         try
         {
            unassignedIDs.clear();
            allIDs.clear();
            long edgeCode;
            // A null array from the activity is treated as no ids.
            addLongArrayToCollection(activity.getDecisionIDs(), allIDs);
            unassignedIDs.addAll(allIDs);
            List<Long> edgeCodes = new ArrayList<Long>();
            // Only CONTROL edges are looked at, one edge code per successor.
            for ( int succ : model.getSuccByEdgeType(nodeID, ProcessConstants.EdgeType.ET_CONTROL) )
            {
               Edge edge = model.getEdge(nodeID, succ, ProcessConstants.EdgeType.ET_CONTROL);
               edgeCodes.add(Long.valueOf(edge.getEdgeCode()));
            }

            // additionally check if there is the option to return Long.MIN_VALUE,
            // then no edge is allowed to be linked to this value
            edgeCodes.add(Long.MIN_VALUE);
            for ( Long l : edgeCodes )
            {
               edgeCode = l;
               assignedIDs.clear();
               addLongArrayToCollection(activity.getDecisionID(edgeCode), assignedIDs);
               // An empty edge keeps unassignedIDs unchanged and the result unaffected.
               if ( assignedIDs.size() == 0 && edgeCode != Long.MIN_VALUE )
               {
                  LocalisedCheckReport.addLocalisedReportEntry(report, CHECK_ID, CheckReport.ResultType.WARNING, affectedElements,
                        "ProcModelChecks.NoDecisionId", GlobalMessagesLoader.getProvider(), NonLocalisedString.nonLoc(edgeCode));

                  continue;
               }

               // are all ids unique and valid?
               if ( !unassignedIDs.containsAll(assignedIDs) )
               {
                  // which ids are not valid anymore or are now assigned to 2 edges
                  Set<Long> doublyAssigned = new HashSet<Long>(assignedIDs);
                  // Ids left here are either already taken by an earlier edge, if they are in
                  // allIDs, or not among the activity's ids at all.
                  doublyAssigned.removeAll(unassignedIDs);
                  for ( Long id : doublyAssigned )
                  {
                     if ( allIDs.contains(id) )
                     {
                        // decision id is assigned to 2 edges
                        LocalisedCheckReport.addLocalisedReportEntry(report, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements,
                              "ProcModelChecks.DecisionIdMultiEdges", GlobalMessagesLoader.getProvider(), NonLocalisedString.nonLoc(id));
                     }
                     else
                     {
                        // decision id is invalid now
                        LocalisedCheckReport.addLocalisedReportEntry(report, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements,
                              "ProcModelChecks.UnknownDecisionId", GlobalMessagesLoader.getProvider(), NonLocalisedString.nonLoc(edgeCode));
                     }
                  }
                  result = false;
               }

               // remove all IDs, that have been assigned to this edge, from the set, so only valid and unassigned or
               // doubly assigned IDs remain
               unassignedIDs.removeAll(assignedIDs);
            }

            // are all possible decision IDs assigned to exactly one edge?
            if ( unassignedIDs.size() > 0 )
            {
               for ( Long id : unassignedIDs )
               {
                  LocalisedCheckReport.addLocalisedReportEntry(report, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements,
                        "ProcModelChecks.DecisionIdNoEdge", GlobalMessagesLoader.getProvider(), NonLocalisedString.nonLoc(id));
               }
               result = false;
            }
         }
         catch ( RuntimeException | LinkageError e )
         {
            LocalisedCheckReport.addLocalisedReportEntry(report, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements,
                  "ProcModelChecks.ChecksErr", GlobalMessagesLoader.getProvider(), NonLocalisedString.nonLoc(e));

            result = false;
         }
      }
      return result;
   }

   /**
    * Adds each value boxed. A null array adds nothing. Duplicates stay in a List but merge in a
    * Set.
    */
   private void addLongArrayToCollection(long[] array, Collection<Long> coll)
   {
      if ( array != null )
         for ( long l : array )
            coll.add(l);
   }
}
