/*
 * Checks that a template's start node exists, has no incoming edges, and has exactly one outgoing
 * edge, which must be a control edge. A missing start node ends the check at once. Otherwise every
 * edge is inspected, so one call can add several failure entries. Each failure is added to the
 * report when one is given, always logged, and makes the method return false.
 */
package de.bellero.adept2.core.checks.processmodel.structure;

import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.StructuredEdge;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.GlobalMessages;

/** This class implements the method KF1 to check structural correctness
 */
public class KF1Check
implements ProcessTemplateCheck
{
  /**
   * Check identifier written into every report entry this class adds.
   */
  private static final String KF1CHECK_ID = "Structural check 1";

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
    // With no report to receive findings, messages are logged at WARNING; when a report is given
    // they go to FINE.
    Level l = (_cr == null) ? Level.WARNING : Level.FINE;

    // check if the start node exists

    if (_pt.getStartNode() == null)
    {
      String msg = "ProcModelChecks.NoStartNode";

      if (_cr != null)
      {
        // The failure is attached to the report's base URI, meaning the template as a whole, not
        // to any node.
        URI[] affectedElement = { _cr.getBase() };
        LocalisedCheckReport.addLocalisedReportEntry(_cr, KF1CHECK_ID, CheckReport.ResultType.FAILURE, affectedElement, msg,
                                                     GlobalMessages.getProvider(), _pt);
      }

      // The log text is localised with Locale.ROOT whether or not a report exists.
      msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessages.getProvider(), _cr, _pt);

      logger.log(l, msg);
      // Returns early because the edge checks below need the start node's ID.
      return false;
    }

    int startNodeID = _pt.getStartNode().getID();
    Set<StructuredEdge> edges = _pt.getEdgeStructure();

    // check if there is a single outgoing edge from the start node
    // check that no edge leads into the start node
    // everything in a template should apply to edges of the type "control flow"

    boolean foundEdgeFromStart = false;

    // Which outgoing-edge error is reported depends on the set's iteration order. If a data edge
    // is met before the control edge, it is reported as non-control. If the control edge comes
    // first, the data edge is reported as a duplicate.
    for (StructuredEdge edge : edges)
    {

      // A self-loop on the start node fails here and is also examined as an outgoing edge below.
      if (edge.getDestinationNodeID() == startNodeID)
      {
        String msg = "ProcModelChecks.StartNodeWithIncomingEdge";

        if (_cr != null)
        {
          URI[] affectedElements = { _cr.getBase() };
          LocalisedCheckReport.addLocalisedReportEntry(_cr, KF1CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, msg,
                                                       GlobalMessages.getProvider(), _pt);
        }

        msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessages.getProvider(), _cr, _pt);

        logger.log(l, msg);
        everythingIsOK = false;
      }

      if (edge.getSourceNodeID() == startNodeID)
      {
        // Each outgoing edge after the first accepted one is reported. For example, three control
        // edges from the start give two MultipleOutgoingEdges entries.
        if (foundEdgeFromStart)
        {
          String msg = "ProcModelChecks.MultipleOutgoingEdges";

          if (_cr != null)
          {
            URI[] affectedElements = { _cr.getBase() };
            LocalisedCheckReport.addLocalisedReportEntry(_cr, KF1CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, msg,
                                                         GlobalMessages.getProvider(), _pt);
          }

          msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessages.getProvider(), _cr, _pt);

          logger.log(l, msg);
          everythingIsOK = false;
          // Skips the type test so one surplus edge yields only one entry.
          continue;
        }

        if (!edge.getEdgeType().equals(ProcessConstants.EdgeType.ET_CONTROL))
        {
          String msg = "ProcModelChecks.OutgoingNonControlEdge";

          if (_cr != null)
          {
            URI[] affectedElements = { _cr.getBase() };
            LocalisedCheckReport.addLocalisedReportEntry(_cr, KF1CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, msg,
                                                         GlobalMessages.getProvider(), _pt);
          }

          msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessages.getProvider(), _cr, _pt);

          logger.log(l, msg);
          everythingIsOK = false;
          continue;
        }

        // first outgoing control edge of the start node -> OK
        foundEdgeFromStart = true;
      }
    }
    // Also true when the start node's only outgoing edges were rejected as non-control.
    if (!foundEdgeFromStart)
    {
      String msg = "ProcModelChecks.NoOutgoingControlEdge";

      if (_cr != null)
      {
        URI[] affectedElements = { _cr.getBase() };
        LocalisedCheckReport.addLocalisedReportEntry(_cr, KF1CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, msg,
                                                     GlobalMessages.getProvider(), _pt);
      }

      msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessages.getProvider(), _cr, _pt);

      logger.log(l, msg);
      everythingIsOK = false;
    }

    return everythingIsOK;
  }
}
