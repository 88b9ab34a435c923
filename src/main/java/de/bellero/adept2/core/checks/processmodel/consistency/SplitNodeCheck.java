/*
 * Compares, for every node of the template, the split-node ID stored on the node with the one
 * derived from the graph by ProcessGraphPredicates.findSplitNode; the start and end node are
 * instead expected to store Integer.MIN_VALUE. Each mismatch adds a FAILURE entry to the report
 * when a report is given, and is logged in every case. The check does not stop at the first
 * mismatch, and its result is true only if no node mismatches.
 */
package de.bellero.adept2.core.checks.processmodel.consistency;

import static java.lang.Integer.MIN_VALUE;

import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.model.processmodel.tools.ProcessGraphPredicates;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ResultType;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.GlobalMessages;

/**
 * Process-template check for the consistency of split nodes.
 */
public class SplitNodeCheck implements ProcessTemplateCheck {
    /** The check ID for check reports. */
    private static final String CHECK_ID = "Split node ID consistency check.";
    /** The logger. */
    protected final Logger logger = LoggerTools.getLogger(ProcessTemplateCheck.class);

    @Override
    public boolean performCheck(Template template, NodeRelations relations, CheckReport checkReport) {
        boolean allOK = true;
        // With no report the log is the only place a problem shows up, so it is logged at WARNING;
        // with a report present it drops to FINE.
        Level l = checkReport == null ? Level.WARNING : Level.FINE;

        for (Node node : template.getNodes()) {
            int nodeID = node.getID();
            int expectedID;
            // The comparison is by identity, so only the very objects returned by getStartNode and
            // getEndNode get the MIN_VALUE expectation.
            if (node == template.getStartNode() || node == template.getEndNode()) {
                expectedID = MIN_VALUE;
            } else {
                expectedID = ProcessGraphPredicates.findSplitNode(template, nodeID);
            }

            // This is the value stored on the node, as opposed to expectedID, which is derived
            // from the graph.
            int nodeSplitNode = template.getNodeSplitNodeID(nodeID);

            // For example, a node whose stored split node is 3 while findSplitNode returns 5 fails
            // here, and the report names the node, node 5 as expected and node 3 as stored.
            if (nodeSplitNode != expectedID) {
                String msg = "ProcModelChecks.SplitNodeNotCorrect";
                Node exp = template.getNode(expectedID);
                Node sp = template.getNode(nodeSplitNode);

                if (checkReport != null) {
                    URI[] affectedElements = { ProcessElementIdentifierTools
                                                                            .getNodeIdentifier(checkReport.getBase(), node) };
                    LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, affectedElements, msg,
                                                                 GlobalMessages.getProvider(), node, exp, sp);
                }

                // The log text is always built with Locale.ROOT, whatever locale the report may
                // use.
                msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessages.getProvider(), checkReport, node,
                                                               exp, sp);
                logger.log(l, msg);
                // The flag is only cleared and the loop goes on, so every mismatching node in the
                // template gets its own entry.
                allOK = false;
            }
        }

        if (allOK) {
            logger.finer("Split node ID consistency check. ok.");
        } else {
            logger.fine("Split node ID consistency check. not ok.");
        }
        return allOK;
    }

}
