package de.bellero.adept2.core.checks.processmodel.consistency;

import static de.bellero.adept2.model.common.i18n.NonLocalisedString.nonLoc;
import static de.bellero.adept2.model.globals.ProcessConstants.EdgeType.ET_CONTROL;
import static de.bellero.adept2.model.globals.ProcessConstants.NodeType.NT_ENDFLOW;
import static de.bellero.adept2.model.globals.ProcessConstants.NodeType.NT_STARTFLOW;

import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.globals.ProcessConstants.NodeType;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ResultType;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.GlobalMessages;

/**
 * Process-template check for the consistency of node types.
 */
public class NodeTypeCheck implements ProcessTemplateCheck {
    /** The check ID for check reports. */
    private static final String CHECK_ID = "Node type consistency check.";
    /** The logger. */
    protected final Logger logger = LoggerTools.getLogger(ProcessTemplateCheck.class);

    @Override
    public boolean performCheck(Template template, NodeRelations relations, CheckReport checkReport) {
        boolean allOK = true;
        // Without a report the problems would only show up in the log, so they are logged as
        // warnings; with a report the log entry is merely FINE.
        Level l = checkReport == null ? Level.WARNING : Level.FINE;

        // Start node
        if (!template.getNodeType(template.getStartNode().getID()).equals(NT_STARTFLOW)) {
            String msg = "ProcModelChecks.StartNodeFalseType";
            if (checkReport != null) {
                URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(),
                                                                                           template.getStartNode(),
                                                                                           "NodeType") };
                LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, affectedElements, msg,
                                                             GlobalMessages.getProvider());
            }

            msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessages.getProvider(), checkReport);
            logger.log(l, msg);
            allOK = false;
        }

        // End node
        if (!template.getNodeType(template.getEndNode().getID()).equals(NT_ENDFLOW)) {
            String msg = "ProcModelChecks.EndNodeFalseType";
            if (checkReport != null) {
                URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(),
                                                                                           template.getEndNode(), "NodeType") };
                LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, affectedElements, msg,
                                                             GlobalMessages.getProvider());
            }

            msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessages.getProvider(), checkReport);
            logger.log(l, msg);
            allOK = false;
        }

        // Each node goes through both switches and the start/end edge rules, so one node can add
        // several report entries.
        for (Node node : template.getNodes()) {
            int nodeID = node.getID();
            NodeType type = template.getNodeType(nodeID);

            // Normal nodes, split nodes and end nodes need exactly 1 control in-edge ...
            switch (type) {
                case NT_NORMAL:
                    // The || short-circuits: the out-edge check runs only when the in-edge check
                    // passes, so a normal node reports at most one of the two problems per run.
                    if (!checkOneIn(template, node, checkReport, false) || !checkOneOut(template, node, checkReport, false)) {
                        allOK = false;
                    }
                    break;
                case NT_AND_SPLIT:
                case NT_XOR_SPLIT:
                case NT_DFRD_XOR_SPLIT:
                // End nodes are checked for exactly one control in-edge here; their outgoing edges
                // are checked further below.
                case NT_ENDFLOW:
                case NT_ENDLOOP:
                    if (!checkOneIn(template, node, checkReport, false)) {
                        allOK = false;
                    }
                    break;

                // ... normal nodes, join nodes and start nodes need exactly 1 control out-edge
                case NT_AND_JOIN:
                case NT_XOR_JOIN:
                // Start nodes are checked for exactly one control out-edge here; their incoming
                // edges are checked further below.
                case NT_STARTFLOW:
                case NT_STARTLOOP:
                    if (!checkOneOut(template, node, checkReport, false)) {
                        allOK = false;
                    }
                    break;

                // Any other node type is only logged and does not make the check fail.
                default:
                    String msg = String.format("Unexpected node type '%s' occurred!", type);
                    logger.log(l, msg);
            }

            // All split nodes need at least 1 control out-edge ...
            switch (type) {
                // Split nodes already had exactly one in-edge checked above; here only the lower
                // bound on their out-edges applies, and joins get the matching lower bound on
                // in-edges.
                case NT_AND_SPLIT:
                case NT_XOR_SPLIT:
                case NT_DFRD_XOR_SPLIT:
                    if (!checkOneOut(template, node, checkReport, true)) {
                        allOK = false;
                    }
                    break;

                // ... and all join nodes at least 1 control in-edge
                case NT_AND_JOIN:
                case NT_XOR_JOIN:
                    if (!checkOneIn(template, node, checkReport, true)) {
                        allOK = false;
                    }
                    break;

                default:
                    break;
            }

            // Start node: must not have any incoming edges
            if (type.equals(NT_STARTFLOW) && template.getPredByEdgeType(nodeID).length != 0) {
                String msg = "ProcModelChecks.IncomingEdges";
                if (checkReport != null) {
                    URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(),
                                                                                               template.getStartNode()) };
                    LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, affectedElements,
                                                                 msg,
                                                                 GlobalMessages.getProvider());
                }

                msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessages.getProvider(), checkReport);
                logger.log(l, msg);
                allOK = false;
            }

            // End node: must not have any outgoing edges
            if (type.equals(NT_ENDFLOW) && template.getSuccByEdgeType(nodeID).length != 0) {
                String msg = "ProcModelChecks.OutgoingEdges";
                if (checkReport != null) {
                    URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(),
                                                                                               template.getEndNode()) };
                    LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, affectedElements,
                                                                 msg,
                                                                 GlobalMessages.getProvider());
                }

                msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessages.getProvider(), checkReport);
                logger.log(l, msg);
                allOK = false;
            }
        }

        if (allOK) {
            logger.finer("Node type consistency check. ok.");
        } else {
            logger.fine("Node type consistency check. not ok.");
        }
        return allOK;
    }

    /**
     * Checks that the specified <code>node</code> has exactly 1 control in-edge if <code>atLeastOne</code> is
     * <code>false</code>, or at least 1 if <code>atLeastOne</code> is <code>true</code>.<br>
     * If the <code>node</code> has less / more control in-edges, a problem is added to the <code>checkReport</code>.
     *
     * @param template the {@link Template}
     * @param node the node to be checked
     * @param checkReport a {@link CheckReport} or <code>null</code>. If not <code>null</code>, new {@link CheckItem}s will be
     *        added for relevant check results.
     * @param atLeastOne see method description: specifies if it is checked for <b>at least 1</b> incoming edge or <b>exactly 1</b>
     *        incoming edge
     * @return <code>true</code> if the <code>node</code> has the appropriate number of control in-edges, <code>false</code> (and
     *         adds an error) otherwise
     */
    private boolean checkOneIn(Template template, Node node, CheckReport checkReport, boolean atLeastOne) {
        // Without a report the problem would only show up in the log, so it is logged as a
        // warning; with a report the log entry is merely FINE.
        Level l = checkReport == null ? Level.WARNING : Level.FINE;

        int[] preds = template.getPredByEdgeType(node.getID(), ET_CONTROL);
        // With atLeastOne any non-zero count passes, otherwise exactly 1: 2 predecessors give true
        // with atLeastOne and false without; 0 always fails.
        if ((atLeastOne || preds.length == 1) && preds.length != 0) {
            return true;
        } else {
            // The message is given the node and the actual count, e.g. 0 or 2, as arguments.
            String msg = atLeastOne ? "ProcModelChecks.NodeWithAtLeastOnePredecessor"
                                    : "ProcModelChecks.NodeWithExactlyOnePredecessor";
            if (checkReport != null) {
                URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node) };
                LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, affectedElements, msg,
                                                             GlobalMessages.getProvider(), node, nonLoc(preds.length));
            }

            msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessages.getProvider(), checkReport, node,
                                                           nonLoc(preds.length));
            logger.log(l, msg);
            return false;
        }
    }

    /**
     * Checks that the specified <code>node</code> has exactly 1 control out-edge if <code>atLeastOne</code> is
     * <code>false</code>, or at least 1 if <code>atLeastOne</code> is <code>true</code>.<br>
     * If the <code>node</code> has less / more control out-edges, a problem is added to the <code>checkReport</code>.
     *
     * @param template the {@link Template}
     * @param node the node to be checked
     * @param checkReport a {@link CheckReport} or <code>null</code>. If not <code>null</code>, new {@link CheckItem}s will be
     *        added for relevant check results.
     * @param atLeastOne see method description: specifies if it is checked for <b>at least 1</b> outgoing edge or <b>exactly 1</b>
     *        outgoing edge
     * @return <code>true</code> if the <code>node</code> has the appropriate number of control out-edges, <code>false</code> (and
     *         adds an error) otherwise
     */
    private boolean checkOneOut(Template template, Node node, CheckReport checkReport, boolean atLeastOne) {
        Level l = checkReport == null ? Level.WARNING : Level.FINE;

        int[] succs = template.getSuccByEdgeType(node.getID(), ET_CONTROL);
        // Same rule as in checkOneIn: 2 successors pass only with atLeastOne, 0 never passes.
        if ((atLeastOne || succs.length == 1) && succs.length != 0) {
            return true;
        } else {
            String msg = atLeastOne ? "ProcModelChecks.NodeWithAtLeastOneSuccessor"
                                    : "ProcModelChecks.NodeWithExactlyOneSuccessor";
            if (checkReport != null) {
                URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node) };
                LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, affectedElements, msg,
                                                             GlobalMessages.getProvider(), node, nonLoc(succs.length));
            }

            msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessages.getProvider(), checkReport, node,
                                                           nonLoc(succs.length));
            logger.log(l, msg);
            return false;
        }
    }

}
