/*
 * Checks each node's scheduler and escalation plugin data for time settings that cannot work. It
 * tests whether the due date leaves time for the task's complexity. It tests whether the first
 * escalation date is of the same kind as the due date and does not lie beyond it. It also tests
 * whether multi-level escalation handling has its own plugin data. A negative time counts as
 * relative and a positive one as absolute. Each finding is logged and, when a report is given,
 * added to it; only the due-date finding is a warning, the rest are info entries.
 */
package de.bellero.adept2.core.checks.processmodel.other;

import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.common.plugindata.EscalationData;
import de.bellero.adept2.model.common.plugindata.SchedulerData;
import de.bellero.adept2.model.common.viewer.ModelViewer;
import de.bellero.adept2.model.common.viewer.UnresolvedParameterReferenceException;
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

import nl.GlobalMessagesLoader;

/**
 * Semantic correctness check for time data parameterizations.
 */
public class TimeDataCheck implements ProcessTemplateCheck {

    /**
     * Identifier under which this check's entries are filed in the report.
     */
    private static final String CHECK_ID = "Time Data Check";
    
    protected final Logger logger = LoggerTools.getLogger(ProcessTemplateCheck.class);

    @Override
    public boolean performCheck(Template template, NodeRelations nodeRelations, CheckReport checkReport) {
        boolean allOK = true;
        // The loop does not stop at the first failure, so every node's findings reach the report
        // and the log.
        for (Node node : template.getNodes()) {
            if (!checkNode(node, template, nodeRelations, checkReport)) {
                allOK = false;
            }
        }
        return allOK;
    }
    
    /**
     * Returns false for a due date with no buffer, an escalation beyond the due date, or missing
     * multi-level escalation data. A due date and escalation of different kinds are only reported
     * and do not change the result.
     */
    public boolean checkNode(Node node, Template template, NodeRelations nodeRelations, CheckReport checkReport) {
        boolean allOK = true;
        URI[] affectedElements = null;
        if (checkReport != null) {
            // Built only when a report exists, since the node URI is resolved against the report's
            // base.
            affectedElements = new URI[] {ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node)};
        }
        
        // Never reassigned, so comparisons with it reduce to sign tests and adding it changes
        // nothing.
        long activationDate = 0; // TODO: needed?
        // Stays 0 when there is no scheduler data or the due date cannot be resolved, and 0
        // disables both the buffer test and the escalation tests.
        long dueDate = 0;
        SchedulerData schedData = null;
        if (node.getPluginData("SchedulerData") != null) {
            schedData = ModelViewer.createView(node.getPluginData("SchedulerData").getPluginData(), SchedulerData.class);

            // An unresolved parameter reference leaves dueDate at 0, which skips every check that
            // needs it.
            try {
                dueDate = schedData.getDueDate();
            } catch (UnresolvedParameterReferenceException exc) {
            } // ignore
            
            // Because activationDate is 0, this is true exactly when dueDate is negative.
            boolean dueDateRelative = activationDate > dueDate;
            if ((dueDate != 0) && (schedData.getComplexity() != 0)) {
                // The due date as point in time; the relative due date itself stays for the
                // escalation check below.
                long dueIn = dueDate;
                if (dueDateRelative) {
                    // Negation turns a relative due date into a positive span: dueDate -86,400,000
                    // gives dueIn 86,400,000.
                    dueIn = activationDate + (-dueDate);
                }
                // Example: dueIn 86,400,000 and complexity 100,000,000 give a buffer of
                // -13,600,000, so the node fails; a buffer of exactly 0 also fails.
                final long bufferTime = dueIn - (activationDate + schedData.getComplexity());
                if (bufferTime <= 0) { // not enough time to execute task
                    allOK = false;
                    String msg;
                    if (dueDateRelative) {
                        msg = "ProcModelChecks.RelativeDueDateOutside";
                    } else {
                        msg = "ProcModelChecks.AbsoluteDueDateOutside";
                    }
                    Level level; // we use level INFO if we have to add the messages to an existing check report for the user or level FINER if we only log it
                    if (checkReport != null) {
                        level = Level.INFO;
                        // Each figure is passed raw and divided by 604,800,000, which is whole
                        // weeks if the values are milliseconds; integer division shows anything
                        // shorter than that as 0. The overrun is negated so it reads as a positive
                        // amount.
                        LocalisedCheckReport.addLocalisedReportEntry(
                                checkReport, 
                                CHECK_ID, ResultType.WARNING, affectedElements, 
                                msg, GlobalMessagesLoader.getProvider(), node, 
                                NonLocalisedString.nonLoc(schedData.getComplexity()),
                                NonLocalisedString.nonLoc(schedData.getComplexity() / 1000 / 60 / 60 / 24 / 7),
                                NonLocalisedString.nonLoc(dueIn),
                                NonLocalisedString.nonLoc(dueIn / 1000 / 60 / 60 / 24 / 7),
                                NonLocalisedString.nonLoc(-bufferTime),
                                NonLocalisedString.nonLoc(-bufferTime / 1000 / 60 / 60 / 24 / 7));
                    } else {
                        level = Level.FINER;
                    }
                    // The log text is built separately in Locale.ROOT with the same arguments, so
                    // it exists even when there is no report.
                    msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessagesLoader.getProvider(), checkReport, node, 
                            NonLocalisedString.nonLoc(schedData.getComplexity()),
                            NonLocalisedString.nonLoc(schedData.getComplexity() / 1000 / 60 / 60 / 24 / 7),
                            NonLocalisedString.nonLoc(dueIn),
                            NonLocalisedString.nonLoc(dueIn / 1000 / 60 / 60 / 24 / 7),
                            NonLocalisedString.nonLoc(-bufferTime),
                            NonLocalisedString.nonLoc(-bufferTime / 1000 / 60 / 60 / 24 / 7));
                    logger.log(level, msg);
                }
            }
        }
        
        if (node.getPluginData("EscalationData") != null) {
            EscalationData escData = ModelViewer.createView(node.getPluginData("EscalationData").getPluginData(), EscalationData.class);
            // Escalation tests need scheduler data and a resolved non-zero due date; an escalation
            // date of 0 skips them.
            if ((schedData != null) && (dueDate != 0) && (escData.getEscalationDate() != 0)) {
                long escalation = escData.getEscalationDate();
                // Opposite signs mean one date is relative and the other absolute; this is
                // reported as info only and allOK is left unchanged.
                if (((dueDate < 0) && (escalation > 0)) || ((dueDate > 0) && (escalation < 0))) {
                    // due date and first escalation are not both absolute or both relative
                    String msg = "ProcModelChecks.RelativeAbsoluteDueDate";
                    Level level; // we use level FINEST if we have to add the messages to an existing check report for the user or level FINE if we only log it
                    if (checkReport != null) {
                        level = Level.FINEST;
                        LocalisedCheckReport.addLocalisedReportEntry(
                                checkReport, 
                                CHECK_ID, ResultType.INFO, affectedElements, 
                                msg, GlobalMessagesLoader.getProvider(), node);
                    } else {
                        level = Level.FINE;
                    }
                    msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessagesLoader.getProvider(), checkReport, node);
                    logger.log(level, msg);
                } else {
                    boolean escalationOK = true;
                    // For relative values a more negative escalation lies further out. Example:
                    // dueDate -5,000 and escalation -6,000 fail. For absolute values an escalation
                    // greater than the due date fails.
                    if ((dueDate < 0) && (escalation < dueDate)) {
                        escalationOK = false;
                    } else if ((dueDate > 0) && (escalation > dueDate)) {
                        escalationOK = false;
                    }
                    if (!escalationOK) {
                        allOK = false;
                        // With activationDate 0 this means escalation is negative. Both values are
                        // then negated so the message shows positive spans; dueDate is no longer
                        // needed after this point.
                        boolean relative = activationDate > escalation;
                        String msg;
                        if (relative) {
                            msg = "ProcModelChecks.FirstEscRelativeOutside";
                            escalation = (-escalation);
                            dueDate = (-dueDate);
                        } else {
                            msg = "ProcModelChecks.FirstEscAbsoluteOutside";
                        }
                        Level level; // we use level FINEST if we have to add the messages to an existing check report for the user or level FINE if we only log it
                        if (checkReport != null) {
                            level = Level.FINEST;
                            LocalisedCheckReport.addLocalisedReportEntry(
                                    checkReport, 
                                    CHECK_ID, ResultType.INFO, affectedElements, msg, 
                                    GlobalMessagesLoader.getProvider(), node, 
                                    NonLocalisedString.nonLoc(escalation),
                                    NonLocalisedString.nonLoc(escalation / 1000 / 60 / 60 / 24 / 7),
                                    NonLocalisedString.nonLoc(dueDate),
                                    NonLocalisedString.nonLoc(dueDate / 1000 / 60 / 60 / 24 / 7));
                        } else {
                            level = Level.FINE;
                        }
                        msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessagesLoader.getProvider(), checkReport, node, 
                                NonLocalisedString.nonLoc(escalation),
                                NonLocalisedString.nonLoc(escalation / 1000 / 60 / 60 / 24 / 7),
                                NonLocalisedString.nonLoc(dueDate),
                                NonLocalisedString.nonLoc(dueDate / 1000 / 60 / 60 / 24 / 7));
                        logger.log(level, msg);
                    }
                }
                // Checked whenever the escalation tests run, whatever their outcome; a missing
                // MultiLevelEscalationHandling plugin entry fails the node.
                if ("MultiLevelEscalationHandling".equals(escData.getEscalationHandlingProcedureID())) {
                    if (node.getPluginData("MultiLevelEscalationHandling") == null) { // should have MultiLevelEscalationData for MLE escalation handling
                        allOK = false;
                        String msg = "ProcModelChecks.EscMissing";
                        Level level; // we use level FINEST if we have to add the messages to an existing check report for the user or level FINE if we only log it
                        if (checkReport != null) {
                            level = Level.FINEST;
                            LocalisedCheckReport.addLocalisedReportEntry(
                                    checkReport, 
                                    CHECK_ID, ResultType.INFO, affectedElements, msg, 
                                    GlobalMessagesLoader.getProvider(), node);
                        } else {
                            level = Level.FINE;
                        }
                        msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessagesLoader.getProvider(), checkReport, node);
                        logger.log(level, msg);
                    }
                }
            } else {
                escData.getEscalationDate();
            }
        }
        
        return allOK;
    }
}
