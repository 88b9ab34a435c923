/*
 * Runs a fixed sequence of checks on a template and then on every embedded sub-process template
 * inside it, including templates nested further down. Embedded templates are found through nodes
 * whose executable business process is embedded, either directly or inside a variable-parallelism
 * wrapper. Each embedded template gets its own report. The parent report receives only one summary
 * entry per non-OK result type, attached to the node in the top-level template that contains it. A
 * false result from a top-level check can stop the run when stopOnError is set.
 */
package de.bellero.adept2.core.checks.processmodel;

import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.processmodel.EmbeddedProcess;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.VariableParallelismEBP;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ReportEntry;
import de.bellero.adept2.util.CheckReport.ResultType;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.GlobalMessagesLoader;

public class ProcessTemplateCheckRunner {

    private final ProcessTemplateCheck[] checks;

    protected final Logger              logger;

    /**
     * When true, the first failing top-level check ends the run before any embedded template is
     * checked.
     */
    private final boolean               stopOnError;

    /**
     * Used as the check id for the entries the runner adds itself.
     */
    public static final String          RECURSIVE_CHECK_ID = "Recursive check";

    public ProcessTemplateCheckRunner(boolean stopOnError, ProcessTemplateCheck[] checks) {
        this.stopOnError = stopOnError;
        if (checks != null)
            this.checks = checks.clone();
        else
            this.checks = null;

        this.logger = LoggerTools.getLogger(this);
    }

    /**
     * Defaults to stopping on the first failing check.
     */
    public ProcessTemplateCheckRunner(ProcessTemplateCheck... checks) {
        this(true, checks);
    }

    public boolean performCheck(Template t, NodeRelations relations, CheckReport checkReport) {

        boolean allOK = true;

        // Maps each embedded template to its containing node. A template that appears twice is
        // kept once, and the later put decides the node.
        Map<Template, Node> embeddedTemplates = new HashMap<Template, Node>();

        for (ProcessTemplateCheck check : this.checks) {
            this.logger.finer(String.format("Running check: %s", check.getClass().getSimpleName()));

            boolean checkOK;
            try {
                // run the check
                checkOK = check.performCheck(t, relations, checkReport);
            } catch (RuntimeException e) {
                // A runtime exception is recorded as a FAILURE against the template's identifier
                // and logged with its stack trace. It stops the remaining top-level checks, but
                // the embedded templates are still checked afterwards.
                allOK = false;

                String msg = "ProcModelChecks.Err";
                if (checkReport != null) {
                    URI[] affectedElement = {ProcessElementIdentifierTools.getTemplateIdentifier(t, checkReport.getBase().getAuthority())};
                    LocalisedCheckReport.addLocalisedReportEntry(checkReport, RECURSIVE_CHECK_ID, ResultType.FAILURE, affectedElement, msg, GlobalMessagesLoader.getProvider(),
                            t);
                }

                msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessagesLoader.getProvider(), checkReport, t);
                this.logger.log(Level.WARNING, msg, e);
                break;
            }

            if (!checkOK) {

                allOK = false;
                logger.fine(new StringBuilder("Check '").append(check.getClass().getSimpleName()).append("' failed, skipping following checks.").toString());

                if (this.stopOnError)
                    return false;
            }
        }

        // Collect the templates of embedded sub processes contained in the template
        ExecutableBusinessProcess ebp = null;
        for (Node n : t.getNodes()) {
            ebp = n.getExecutableBusinessProcess();
            // For a variable-parallelism process, its lightweight process is the one tested for
            // being embedded.
            if (ebp instanceof VariableParallelismEBP) {
                ebp = ((VariableParallelismEBP) ebp).getLightWeightProcess();
            }
            if (ebp instanceof EmbeddedProcess) {
                EmbeddedProcess embedded = (EmbeddedProcess) ebp;
                embeddedTemplates.put(embedded.getTemplate(), n);
            }
        }

        // Non-OK result types that still have to be reported for the embedded process templates
        Set<ResultType> resultTypesToProcess = new HashSet<CheckReport.ResultType>(Arrays.asList(ResultType.values()));
        resultTypesToProcess.remove(ResultType.OK);
        while (!embeddedTemplates.isEmpty()) {
            // Templates are taken in whatever order the HashMap iterates; no order is guaranteed.
            Template embeddedTemplate = embeddedTemplates.keySet().iterator().next();
            Node containingNode = embeddedTemplates.remove(embeddedTemplate);

            // Create an own CheckReport for the embedded template; its results are reported in the parent CheckReport for the containing node
            CheckReport embeddedReport = null;
            if (checkReport != null) {
                // The embedded report shares the parent's base, so URIs it produces resolve the
                // same way.
                embeddedReport = new CheckReport(checkReport.getBase());
            }

            for (ProcessTemplateCheck check : this.checks) {
                // Exceptions thrown by checks on embedded templates are not caught here and
                // propagate to the caller.
                boolean checkOK = check.performCheck(embeddedTemplate, new NodeRelations(embeddedTemplate), embeddedReport);
                if (checkReport != null && embeddedReport != null) {
                    for (ReportEntry entry : embeddedReport.getReportEntries()) {
                        // If resultTypesToProcess contains entry.getReportEntryType() add a report entry for the containing node to checkReport and mark it
                        // in resultTypesToProcess as done. If all of them are done, return.
                        if (resultTypesToProcess.contains(entry.getReportEntryType())) {
                            resultTypesToProcess.remove(entry.getReportEntryType());

                            String msg = "ProcModelChecks.EmbdTempl";
                            URI[] affectedElement = {ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), containingNode)};
                            LocalisedCheckReport.addLocalisedReportEntry(checkReport, RECURSIVE_CHECK_ID, entry.getReportEntryType(), affectedElement, msg, GlobalMessagesLoader.getProvider(),
                                    NonLocalisedString.nonLoc(entry.getReportEntryType()));

                            // Once every non-OK type has been summarised, the method returns at
                            // once and skips the remaining checks and embedded templates.
                            if (resultTypesToProcess.size() == 0) {
                                return allOK && checkOK;
                            }
                        }
                    }
                }
                // A failing check ends the checks for this embedded template whether or not
                // stopOnError is set, then the next template follows.
                if (!checkOK) {
                    allOK = false;
                    break;
                }
            }
            for (Node n : embeddedTemplate.getNodes()) {
                ebp = n.getExecutableBusinessProcess();
                if (ebp instanceof VariableParallelismEBP) {
                    ebp = ((VariableParallelismEBP) ebp).getLightWeightProcess();
                }
                if (ebp instanceof EmbeddedProcess) {
                    EmbeddedProcess embedded = (EmbeddedProcess) ebp;
                    // Templates nested deeper are tied to the same top-level node, so their
                    // summaries point at a node of the template being checked.
                    embeddedTemplates.put(embedded.getTemplate(), containingNode);
                }
            }
        }
        return allOK;
    }

}
