/*
 * Warns about any parameter whose configuration entries include an empty string. It scans the
 * template's activity-related parameters, each node's system parameters, and the parameters of
 * each node's executable business process. Each hit is always logged and, when a check report is
 * given, also added to it as a warning. Only parameters found through a node get an element URI
 * attached. performCheck returns true whatever it finds, so these warnings never fail the check.
 */
package de.bellero.adept2.core.checks.processmodel.other;

import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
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
 * Semantic correctness check for parameter configurations.
 */
public class ParameterConfigurationCheck implements ProcessTemplateCheck {

    /**
     * Identifier under which this check's warnings are filed in the report.
     */
    private static final String CHECK_ID = "Parameter Configuration Check";
    
    protected final Logger logger = LoggerTools.getLogger(ProcessTemplateCheck.class);

    @Override
    public boolean performCheck(Template template, NodeRelations nodeRelations, CheckReport checkReport) {
        // check all process model parameters
        for (AccessType type : ActivityConstants.AccessType.activityRelatedValues()) {
            for (ProcessModelParameter p : template.getParameters(type)) {
                // A null node means template-level parameters are reported without an
                // affected-element URI.
                checkParameter(p, checkReport, "ProcModelChecks.TemplParamNullConfKey", null);
            }
        }
        
        // check all system and activity parameters of the nodes
        for (Node node : template.getNodes()) {
            for (AccessType type : ActivityConstants.AccessType.systemRelatedValues()) {
                for (ProcessModelParameter p : node.getSystemParameters(type)) {
                    checkParameter(p, checkReport, "ProcModelChecks.NodeParamNullConfKey", null);
                }
            }
            for (AccessType type : ActivityConstants.AccessType.activityRelatedValues()) {
                // Nodes without an executable business process are skipped; the test is repeated
                // for each access type but gives the same answer each time.
                if (node.getExecutableBusinessProcess() != null) {
                    for (ProcessModelParameter p : node.getExecutableBusinessProcess().getParameters(type)) {
                        checkParameter(p, checkReport, "ProcModelChecks.ActParamNullConfKey", node);
                    }
                }
            }
        }
        
        // Findings only produce warnings and log lines, so the result is always true.
        return true;
    }

    private void checkParameter(ProcessModelParameter param, CheckReport checkReport, String baseMsg, Node node) {
        // Without a report the log is the only output, so it is raised to INFO; with a report the
        // log line is demoted to FINER.
        Level level = (checkReport == null ? Level.INFO : Level.FINER);
        
        // The message key passed in picks the text for template, node-system or activity
        // parameters; the same key is used for the report entry.
        if (param.getConfiguration().getAllEntries().contains("")) {
            // Localised in Locale.ROOT for the log, and built even when checkReport is null.
            String msg = LocalisedCheckReport.getLocalisedMessage(baseMsg, Locale.ROOT, GlobalMessagesLoader.getProvider(), checkReport, param);
            if (checkReport != null) {
                URI[] uri = null;
                if (node != null) {
                    // The URI is derived from the report's base, the node, its executable process
                    // and the parameter, so it needs a non-null report.
                    uri = new URI[] {ProcessElementIdentifierTools.getParameterIdentifier(checkReport.getBase(), node, node.getExecutableBusinessProcess(), param)};
                }
                LocalisedCheckReport.addLocalisedReportEntry(
                    checkReport, CHECK_ID, ResultType.WARNING, uri, baseMsg, GlobalMessagesLoader.getProvider(), param);
            }
            logger.log(level, msg);
        }
    }
}
