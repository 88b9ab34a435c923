/*
 * Checks that the template has a start node and an end node, and that looking each one up by its
 * own ID gives back that same object. The start node and the end node are checked independently,
 * so one run can report a problem with each. For each of the two, the ID lookup is an else-if
 * behind the null test, so getID is never called on a null node. Failures go into the report when
 * a report is given and are always logged; the result is true only if neither node fails.
 */
package de.bellero.adept2.core.checks.processmodel.consistency;

import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ResultType;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.GlobalMessages;

/**
 * Check, if the start node and end node are not null and the start node and end node IDs are specified correctly.
 */
public class StartEndNodeCheck implements ProcessTemplateCheck {

    /** The check ID for check reports. */
    private static final String CHECK_ID = "Start / end node consistency check";
    /** The logger. */
    protected final Logger logger = LoggerTools.getLogger(ProcessTemplateCheck.class);

    @Override
    public boolean performCheck(Template template, NodeRelations relations, CheckReport checkReport) {
        boolean allOK = true;
        // Problems are logged at WARNING when there is no report to hold them, and at FINE
        // otherwise.
        Level l = checkReport == null ? Level.WARNING : Level.FINE;

        if (template.getStartNode() == null) {
            String msg = "ProcModelChecks.StartNodeIsNull";

            if (checkReport != null) {
                // An empty URI array is passed because there is no node whose identifier could be
                // attached.
                LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, new URI[0], msg,
                                                             GlobalMessages.getProvider());
            }

            msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessages.getProvider(), checkReport);
            logger.log(l, msg);
            allOK = false;
        } else if (template.getNode(template.getStartNode().getID()) != template.getStartNode()) {
            String msg = "ProcModelChecks.DifferentStartNodeIDs";

            if (checkReport != null) {
                // As with the null case, no affected element is named for this failure.
                LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, new URI[0], msg,
                                                             GlobalMessages.getProvider());
            }

            msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessages.getProvider(), checkReport);
            logger.log(l, msg);
            allOK = false;
        }

        // The end node is checked whatever the outcome for the start node was, so a template
        // missing both nodes gets two entries.
        if (template.getEndNode() == null) {
            String msg = "ProcModelChecks.EndNodeIsNull";

            if (checkReport != null) {
                LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, new URI[0], msg,
                                                             GlobalMessages.getProvider());
            }

            msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessages.getProvider(), checkReport);
            logger.log(l, msg);
            allOK = false;
        } else if (template.getNode(template.getEndNode().getID()) != template.getEndNode()) {
            String msg = "ProcModelChecks.DifferentEndNodeIDs";

            if (checkReport != null) {
                LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, new URI[0], msg,
                                                             GlobalMessages.getProvider());
            }

            msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessages.getProvider(), checkReport);
            logger.log(l, msg);
            allOK = false;
        }

        if (allOK) {
            logger.finer("Start / end node consistency check ok.");
        } else {
            logger.fine("Start / end node consistency check not ok.");
        }
        // The result is false if either of the two nodes failed in either way.
        return allOK;
    }
}
