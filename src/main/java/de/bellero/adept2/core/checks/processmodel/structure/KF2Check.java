/*
 * Checks that every node other than start and end nodes has at least one control-flow predecessor
 * and at least one control-flow successor. Each missing side is reported against that node's own
 * URI, so one node can produce two entries. The method returns false if any node fails.
 */
package de.bellero.adept2.core.checks.processmodel.structure;

import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.GlobalMessages;

/** This class implements a check if nodes have a predecessor or a successor.
 */
public class KF2Check
implements ProcessTemplateCheck
{
  private static final String CHECK_ID = "Structural check 2";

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

    for (Node node : _pt.getNodes())
    {
      // Start and end nodes are exempt, since each legitimately lacks one side.
      if (_pt.getNodeType(node.getID()).equals(ProcessConstants.NodeType.NT_STARTFLOW) || _pt.getNodeType(node.getID()).equals(ProcessConstants.NodeType.NT_ENDFLOW))
      {
        // do not check start and end nodes
        continue;
      }

      int nodeID = node.getID();
      // Only ET_CONTROL edges count here, so a node linked only by other edge types fails both
      // tests.
      int[] preds = _pt.getPredByEdgeType(nodeID, ProcessConstants.EdgeType.ET_CONTROL);
      int[] succs = _pt.getSuccByEdgeType(nodeID, ProcessConstants.EdgeType.ET_CONTROL);

      if (preds.length == 0)
      {
        String msg = "ProcModelChecks.NoPredecessors";

        if (_cr != null)
        {
          // The affected element is the node's identifier, built from the report's base URI.
          URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(_cr.getBase(), node) };
          LocalisedCheckReport.addLocalisedReportEntry(_cr, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, msg,
                                                       GlobalMessages.getProvider(), node);
        }

        msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessages.getProvider(), _cr, node);

        logger.log(l, msg);
        everythingIsOK = false;
      }

      // Tested independently of the predecessor check, so a node with no control edges at all gets
      // two entries.
      if (succs.length == 0)
      {
        String msg = "ProcModelChecks.NoSuccessors";

        if (_cr != null)
        {
          URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(_cr.getBase(), node) };
          LocalisedCheckReport.addLocalisedReportEntry(_cr, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, msg,
                                                       GlobalMessages.getProvider(), node);
        }

        msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessages.getProvider(), _cr, node);

        logger.log(l, msg);
        everythingIsOK = false;
      }
    }

    return everythingIsOK;
  }
}
