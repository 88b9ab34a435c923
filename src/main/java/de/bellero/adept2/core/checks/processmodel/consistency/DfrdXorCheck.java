/*
 * For each deferred XOR split node in the template, enforces four rules: the node has no attached
 * executable process, it references no data elements for reading or writing, no branch leads
 * straight to the block's matching end node, and every branch starts with a normal node. Each
 * finding is handled twice. It is added as a localised entry to the check report when a report is
 * given, and it is built as a root-locale message and logged at info level. Any failed rule makes
 * the result false, while a normal first node only gets an informational entry.
 */
package de.bellero.adept2.core.checks.processmodel.consistency;

import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.model.processmodel.tools.ProcessGraphPredicates;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Logger;

import nl.GlobalMessagesLoader;

/**
 * Checks whether all DFRD_XOR nodes have
 * 
 * <ul>
 * <li>no associated activity/ebp.</li>
 * <li>no references to process data elements.</li>
 * <li>no branch that immediately leads to the join.</li>
 * <li>only normal nodes as first nodes of their branches.</li>
 * </ul>
 */
public class DfrdXorCheck implements ProcessTemplateCheck
{
   /**
    * Check id attached to every report entry this check writes.
    */
   private final static String CHECK_ID = "Deferred XOR block check";

   protected final Logger logger;

   public DfrdXorCheck()
   {
      // The logger is obtained for the ProcessTemplateCheck interface class rather than for this
      // class, so its output appears under that logger's name.
      logger = LoggerTools.getLogger(ProcessTemplateCheck.class);
   }

   @SuppressWarnings("synthetic-access")
   @Override
   public boolean performCheck(Template model, NodeRelations preprocessedInformation, CheckReport checkReport)
   {
      // Starts true and is only ever set to false. All nodes are still visited after a failure, so
      // every problem ends up in the report.
      boolean ret = true;

      for ( Node node : model.getNodes() )
      {

         int n = node.getID();
         // Only deferred XOR split nodes are examined; all other node types are skipped.
         if ( ProcessConstants.NodeType.NT_DFRD_XOR_SPLIT != model.getNodeType(n) )
            continue;

         // The DFRD_XOR_SPLIT node must have no associated activity/ebp.
         ExecutableBusinessProcess ebp = node.getExecutableBusinessProcess();
         if ( ebp != null )
         {
            String msg = "ProcModelChecks.DfrdXorSplitNoAct";
            // When checkReport is null, no report entry is added, but the message is still built
            // and logged.
            if ( checkReport != null )
            {
               URI[] affectedElem = new URI[]
                     { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node) };
               // Reported as a WARNING, yet ret is still set to false below, so an attached
               // process makes the whole check fail.
               LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.WARNING, affectedElem, msg,
                     GlobalMessagesLoader.getProvider(), node, NonLocalisedString.nonLoc(ebp.getType()));
            }
            msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessagesLoader
                  .getProvider(), checkReport, node, NonLocalisedString.nonLoc(ebp.getType()));
            logger.info(msg);

            ret = false;
         }

         // The DFRD_XOR_SPLIT node must have no reference to a process data element.
         int[] read = model.getDataElementsForNode(n, ActivityConstants.AccessType.READ);
         int[] write = model.getDataElementsForNode(n, ActivityConstants.AccessType.WRITE);

         // Only one entry is produced even when both reads and writes exist, and reads take
         // precedence. For example, with 2 reads and 1 write the key is DfrdXorSplitNoRead with
         // argument 2, and the write count is not reported.
         if ( read.length > 0 || write.length > 0 )
         {
            String msg = (read.length > 0 ? "ProcModelChecks.DfrdXorSplitNoRead" : "ProcModelChecks.DfrdXorSplitNoWrite");
            if ( checkReport != null )
            {
               URI[] affectedElem = new URI[]
                     { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node) };

               LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElem, msg,
                     GlobalMessagesLoader.getProvider(), node, (read.length > 0 ? NonLocalisedString.nonLoc(read.length)
                           : NonLocalisedString.nonLoc(write.length)));
            }
            msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessagesLoader
                  .getProvider(), checkReport, node, (read.length > 0 ? NonLocalisedString.nonLoc(read.length)
                        : NonLocalisedString.nonLoc(write.length)));
            logger.info(msg);

            ret = false;
         }

         // The matching end node of this split's block, used to detect branches that contain no
         // nodes.
         int blockEndNodeID = model.getNodeCorrespondingBlockNodeID(n);
         // Successor set returned by c_succ for the split; each member is treated below as the
         // first node of a branch.
         Set<Integer> c_succ = ProcessGraphPredicates.c_succ(model, n);

         // The DFRD_XOR_SPLIT node should have no branch that immediately leads to the join.
         if ( c_succ.contains(blockEndNodeID) )
         {
            String msg = "ProcModelChecks.DfrdXorNullBranch";
            if ( checkReport != null )
            {
               URI[] affectedElem = new URI[]
                     { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node) };

               LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElem, msg,
                     GlobalMessagesLoader.getProvider(), node);
            }
            msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessagesLoader
                  .getProvider(), checkReport, node);
            logger.info(msg);

            ret = false;
         }

         // The block end is skipped here because an empty branch has already been reported above.
         for ( int succ : c_succ )
         {
            if ( blockEndNodeID == succ )
               continue;

            ProcessConstants.NodeType succType = model.getNodeType(succ);
            Node succNode;
            // Any first node that is not NT_NORMAL is reported as a FAILURE and fails the check.
            if ( succType != ProcessConstants.NodeType.NT_NORMAL )
            {
               succNode = model.getNode(succ);
               String msg = "ProcModelChecks.DfrdXorFirstAct";

               if ( checkReport != null )
               {
                  URI[] affectedElem = new URI[]
                        { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), succNode) };
                  LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElem, msg,
                        GlobalMessagesLoader.getProvider(), succNode);
               }
               msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessagesLoader
                     .getProvider(), checkReport, succNode);
               logger.info(msg);

               ret = false;
            }
            else
            // succType == NT_NORMAL
            {
               // A normal first node is not an error: it gets an INFO entry and ret is left
               // unchanged.
               succNode = model.getNode(succ);
               String msg = "ProcModelChecks.DfrdXorFirstUserAct";
               if ( checkReport != null )
               {
                  URI[] affectedElem = new URI[]
                        { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), succNode) };
                  LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.INFO, affectedElem, msg,
                        GlobalMessagesLoader.getProvider(), succNode);
               }
               msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessagesLoader
                     .getProvider(), checkReport, succNode);
               logger.info(msg);
            }
         }
      }

      // False if any deferred XOR split broke a rule, including the warning case for an attached
      // process.
      return ret;
   }
}
