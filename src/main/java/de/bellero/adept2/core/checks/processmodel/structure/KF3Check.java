/*
 * Checks, for each split node s and the node returned by join for s, four conditions on the
 * control graph. First, each node in c_succ(s) must be join_s or reach it through c_succ_trans.
 * Second, for a split with more than one entry in c_succ, no join node inside c_pred_trans(join_s)
 * may be reached from every branch. Third, every other split must have itself and its join either
 * both inside or both outside the region between s and join_s. Fourth, an XOR split, including a
 * deferred one, must pair with an XOR join. All violations are collected, and any one of them
 * makes the result false.
 */
package de.bellero.adept2.core.checks.processmodel.structure;

import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.model.processmodel.tools.ProcessGraphPredicates;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.GlobalMessages;

/** This class implements the method KF3 to check structural correctness
 */
public class KF3Check
implements ProcessTemplateCheck
{
  private static final String CHECK_ID = "Structural check 3";

  /** The class-level logger instance. */
  protected final Logger logger = LoggerTools.getLogger(ProcessTemplateCheck.class);

  /**
   * @see de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck#performCheck(de.bellero.adept2.model.processmodel.Template,
   *      de.bellero.adept2.model.processmodel.tools.NodeRelations, de.bellero.adept2.util.CheckReport)
   */
  @Override
  public boolean performCheck(Template _pt, NodeRelations _nr, CheckReport _cr)
  {
    boolean everythingIsOK = true;
    // No report means WARNING-level logging, while a given report means FINE.
    Level l = (_cr == null) ? Level.WARNING : Level.FINE;

    Set<Integer> splitNodes = ProcessGraphPredicates.splitNodes(_pt);

    for (int s : splitNodes)
    {
      Set<Integer> allZ = ProcessGraphPredicates.c_succ(_pt, s);
      int join_s = ProcessGraphPredicates.join(_pt, s);

      for (int z : allZ)
      {
        Set<Integer> c_succ_trans_z = ProcessGraphPredicates.c_succ_trans(_pt, z);
        // Condition one: z passes when it is join_s itself or has join_s in c_succ_trans(z).
        // Otherwise one entry is added for s for each failing z.
        if (join_s != z && !c_succ_trans_z.contains(join_s))
        {
          String msg = "ProcModelChecks.ConditionOneNotMet";

          if (_cr != null)
          {
            URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(_cr.getBase(),
                                                                                       _pt.getNode(s)) };
            LocalisedCheckReport.addLocalisedReportEntry(_cr, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, msg,
                                                         GlobalMessages.getProvider());
          }

          msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessages.getProvider(), _cr);

          logger.log(l, msg);
          everythingIsOK = false;
        }
      }

      Set<Integer> c_succ_s = ProcessGraphPredicates.c_succ(_pt, s);
      // Condition two only applies when c_succ(s) holds more than one node.
      if (c_succ_s.size() > 1)
      {
        Set<Integer> c_pred_trans_join_s = ProcessGraphPredicates.c_pred_trans(_pt, join_s);
        Set<Integer> joinNodes = ProcessGraphPredicates.joinNodes(_pt);
        for (int j : joinNodes)
        {
          // Only join nodes found in c_pred_trans(join_s) are examined; all others are skipped.
          if (!c_pred_trans_join_s.contains(j))
          {
            continue;
          }

          // Set when some z in c_succ(s) is neither j nor has j in c_succ_trans(z). For example,
          // if s has z1 and z2 and both reach j, no such z exists and the pair (s, j) is reported.
          boolean zExists = false;

          for (int z : ProcessGraphPredicates.c_succ(_pt, s))
          {
            Set<Integer> c_succ_trans_z = ProcessGraphPredicates.c_succ_trans(_pt, z);
            if (j != z && !c_succ_trans_z.contains(j))
            {
              zExists = true;
              break;
            }
          }

          if (!zExists)
          {
            String msg = "ProcModelChecks.ConditionTwoNotMet";

            if (_cr != null)
            {
              URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(_cr.getBase(),
                                                                                         _pt.getNode(s)),
                                         ProcessElementIdentifierTools.getNodeIdentifier(_cr.getBase(),
                                                                                         _pt.getNode(j)) };
              LocalisedCheckReport.addLocalisedReportEntry(_cr, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, msg,
                                                           GlobalMessages.getProvider());
            }

            msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessages.getProvider(), _cr);

            logger.log(l, msg);
            everythingIsOK = false;
          }
        }
      }

      for (int s2 : splitNodes)
      {
        if (s == s2)
        {
          continue;
        }

        // Z = c_succ_trans(s) ∩ c_pred_trans(join_s)
        Set<Integer> Z = new HashSet<Integer>(ProcessGraphPredicates.c_succ_trans(_pt, s));
        Set<Integer> c_pred_trans_join_s = ProcessGraphPredicates.c_pred_trans(_pt, join_s);

        // Keeps only the elements also in c_pred_trans(join_s). Removal goes through the iterator,
        // which avoids a ConcurrentModificationException.
        Iterator<Integer> zI = Z.iterator();
        while (zI.hasNext())
        {
          int next = zI.next();
          if (!c_pred_trans_join_s.contains(next))
          {
            zI.remove();
          }
        }

        boolean s2InZ = Z.contains(s2);
        boolean joinS2InZ = Z.contains(ProcessGraphPredicates.join(_pt, s2));

        // Fails when exactly one of s2 and join(s2) lies in Z. For example, s2 inside Z with its
        // join outside is reported, while both inside or both outside passes. Each ordered pair
        // (s, s2) is tested, so a pair can be checked from both sides.
        if (s2InZ ^ joinS2InZ)
        {
          String msg = "ProcModelChecks.ConditionThreeNotMet";

          if (_cr != null)
          {
            URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(_cr.getBase(),
                                                                                       _pt.getNode(s)),
                                       ProcessElementIdentifierTools.getNodeIdentifier(_cr.getBase(),
                                                                                       _pt.getNode(s2)) };
            LocalisedCheckReport.addLocalisedReportEntry(_cr, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, msg,
                                                         GlobalMessages.getProvider());
          }

          msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessages.getProvider(), _cr);

          logger.log(l, msg);
          everythingIsOK = false;
        }

      }

      // Condition four covers both XOR split kinds.
      if (ProcessConstants.NodeType.NT_XOR_SPLIT == _pt.getNodeType(s) || ProcessConstants.NodeType.NT_DFRD_XOR_SPLIT == _pt.getNodeType(s))
      {
        if (ProcessConstants.NodeType.NT_XOR_JOIN != _pt.getNodeType(join_s))
        {
          String msg = "ProcModelChecks.ConditionFourNotMet";

          if (_cr != null)
          {
            URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(_cr.getBase(),
                                                                                       _pt.getNode(s)),
                                       ProcessElementIdentifierTools.getNodeIdentifier(_cr.getBase(),
                                                                                       _pt.getNode(join_s)) };
            LocalisedCheckReport.addLocalisedReportEntry(_cr, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, msg,
                                                         GlobalMessages.getProvider());
          }

          msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessages.getProvider(), _cr);

          logger.log(l, msg);
          everythingIsOK = false;
        }
      }
    }
    // True only if no condition failed for any split node; with no split nodes it is true.
    return everythingIsOK;
  }
}
