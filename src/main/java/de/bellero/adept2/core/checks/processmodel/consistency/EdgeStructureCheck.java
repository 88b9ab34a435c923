package de.bellero.adept2.core.checks.processmodel.consistency;

import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.Edge;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.StructuredEdge;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.GlobalMessagesLoader;

/**
 * This check ensures, that the structure of the process template and all its edges are consistent with the
 * nodes in the template.
 */
public class EdgeStructureCheck implements ProcessTemplateCheck
{

    private static final String CHECK_ID = "Edge structure consistency check.";

    /** The logger of this check. */
    protected final Logger      logger   = LoggerTools.getLogger(ProcessTemplateCheck.class);

    /**
     * Checks in both directions. Every control, sync and loop edge leaving a node must have a
     * matching structured edge, and every structured edge must be used up by such an edge. Returns
     * false on any mismatch, and every mismatch is reported, not just the first.
     */
    @Override
    public boolean performCheck(Template template, NodeRelations relations, CheckReport checkReport)
    {
        boolean allOK = true;
        // Without a report the log is the only output, so failures go out at WARNING; with a
        // report they are logged at FINE only.
        Level level = checkReport == null ? Level.WARNING : Level.FINE;

        // A copy of the control, sync and loop edges (the ones matched below), so matched entries
        // can be removed without touching the template's own collection; whatever remains after
        // the node loop had no edge.
        Set<StructuredEdge> edgeStructure = new HashSet<>(template.getEdgeStructure(ProcessConstants.EdgeType.ET_CONTROL,
                ProcessConstants.EdgeType.ET_SYNC, ProcessConstants.EdgeType.ET_LOOP));

        // Ensure that each node and each connected edge matches an according entry in the edge structure:
        for (Node node : template.getNodes())
        {
            int nodeID = node.getID();

            // CONTROL EDGE
            int[] controlIds = template.getSuccByEdgeType(nodeID, ProcessConstants.EdgeType.ET_CONTROL );
            for (int succ : controlIds)
            {
                // The loop keeps going after a failure so that every faulty edge gets its own
                // entry.
                if (!findAndRemoveStructuredEdge(template, nodeID, succ, ProcessConstants.EdgeType.ET_CONTROL, edgeStructure, checkReport))
                {
                    allOK = false;
                }
            }

            // SYNC EDGE
            int[] syncIds = template.getSuccByEdgeType(nodeID, ProcessConstants.EdgeType.ET_SYNC );
            for (int succ : syncIds)
            {
                if (!findAndRemoveStructuredEdge(template, nodeID, succ, ProcessConstants.EdgeType.ET_SYNC, edgeStructure, checkReport))
                {
                    allOK = false;
                }
            }

            // LOOP EDGE
            int[] loopIds = template.getSuccByEdgeType(nodeID, ProcessConstants.EdgeType.ET_LOOP );
            for (int succ : loopIds)
            {
                if (!findAndRemoveStructuredEdge(template, nodeID, succ, ProcessConstants.EdgeType.ET_LOOP, edgeStructure, checkReport))
                {
                    allOK = false;
                }
            }

        }

        // Ensure that each edge in structure contains an edge in the template
        // (all edges in structure are removed in the for loop above if for each
        // edge in edge structure there was an edge in the template)
        if (!edgeStructure.isEmpty())
        {
            for (StructuredEdge edge : edgeStructure)
            {
                String msg = "ProcModelChecks.EdgeMissing";
                Node s = template.getNode(edge.getSourceNodeID());
                Node d = template.getNode(edge.getDestinationNodeID());
                if (checkReport != null)
                {
                    URI[] affectedElements = { ProcessElementIdentifierTools.getEdgeIdentifier(checkReport.getBase(), s, d, edge.getEdgeType()) };
                    LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, msg, GlobalMessagesLoader.getProvider(), s, d, NonLocalisedString.nonLoc(edge.getEdgeType()));
                }
                // The logged text always uses Locale.ROOT, whether or not a report is given.
                msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessagesLoader.getProvider(), checkReport, s, d, NonLocalisedString.nonLoc(edge.getEdgeType()));
                logger.log(level, msg);
            }
            allOK = false;
        }

        if (allOK)
        {
            logger.finer(CHECK_ID + " ok.");
        }
        else
        {
            logger.fine(CHECK_ID + " not ok.");
        }

        return allOK;
    }

    /**
     * Finds the structured edge with the same source, destination and type and removes it from the
     * set. It then checks that the template returns an edge for that triple and that it is the
     * very instance the structured edge holds. If no entry matches, it reports EdgeMissing,
     * returns false and leaves the set unchanged. Each call consumes at most one entry.
     */
    private boolean findAndRemoveStructuredEdge(Template template, int source, int dest, ProcessConstants.EdgeType edgeType, Set<StructuredEdge> structeredEdges, CheckReport checkReport)
    {
        Level level = checkReport == null ? Level.WARNING : Level.FINE;

        // check if there is a matching structured edge for the given edge.
        for (Iterator<StructuredEdge> i = structeredEdges.iterator(); i.hasNext();)
        {
            // skip structured edges that do not match
            StructuredEdge sEdge = i.next();
            // Node IDs are compared by value and edge types with equals.
            if (sEdge.getSourceNodeID() != source || sEdge.getDestinationNodeID() != dest || !sEdge.getEdgeType().equals(edgeType))
            {
                continue;
            }
            // check if an edge with the given properties exists
            Edge edge = template.getEdge(source, dest, edgeType);
            boolean allOK = true;
            if (edge == null)
            {
                String msg = "ProcModelChecks.NullEdge";
                Node s = template.getNode(source);
                Node d = template.getNode(dest);
                if (checkReport != null)
                {
                    URI[] affectedElements = { ProcessElementIdentifierTools.getEdgeIdentifier(checkReport.getBase(), s, d, edgeType) };
                    LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, msg, GlobalMessagesLoader.getProvider(), s, d, NonLocalisedString.nonLoc(edgeType));
                }
                msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessagesLoader.getProvider(), checkReport, s, d, NonLocalisedString.nonLoc(edgeType));
                logger.log(level, msg);
                allOK = false;
            }
            else if (edge != sEdge.getEdge())
            {
                // This is a reference comparison: an equal but distinct Edge object still fails.
                String msg = "ProcModelChecks.EdgeRef";
                Node s = template.getNode(source);
                Node d = template.getNode(dest);
                if (checkReport != null)
                {
                    URI[] affectedElements = { ProcessElementIdentifierTools.getEdgeIdentifier(checkReport.getBase(), s, d, edgeType) };
                    LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, msg, GlobalMessagesLoader.getProvider(), s, d, NonLocalisedString.nonLoc(edgeType));
                }
                msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessagesLoader.getProvider(), checkReport, s, d, NonLocalisedString.nonLoc(edgeType));
                logger.log(level, msg);
                allOK = false;
            }

            // now remove the structured edge from the set.
            i.remove();
            // The entry has already been removed, even on failure, so performCheck does not report
            // it again as missing.
            return allOK;
        }
        // no edge for edge structure was found
        String msg = "ProcModelChecks.EdgeMissing";
        Node s = template.getNode(source);
        Node d = template.getNode(dest);
        if (checkReport != null)
        {
            URI[] affectedElements = { ProcessElementIdentifierTools.getEdgeIdentifier(checkReport.getBase(), s, d, edgeType) };
            LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, msg, GlobalMessagesLoader.getProvider(), s, d, NonLocalisedString.nonLoc(edgeType));
        }
        msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessagesLoader.getProvider(), checkReport, s, d, NonLocalisedString.nonLoc(edgeType));
        logger.log(level, msg);

        // Only reached when no structured edge matched the given triple.
        return false;
    }
}
