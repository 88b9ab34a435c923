/*
 * Visits every node with auto start enabled and records it in the report and the log. It then asks
 * UpdateNode.autoStartEnabled whether auto start is an allowed setting for that node in this
 * template. Only a disallowed setting makes the method return false; the informational entries do
 * not affect the result. Report entries point at the node's autoStart property.
 */
package de.bellero.adept2.core.checks.processmodel.other;

import de.bellero.adept2.core.changeoperations.UpdateNode;
import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.model.common.LocalisedCheckReport;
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

/**
 * Determines whether nodes are enabled for auto start and whether they are configured most suitable.
 * <p>
 * Every node enabled for auto start is reported as information, non-suspensible ones additionally. A node whose auto start
 * setting is not valid for the template is reported as failure.
 */
public class NodeAutoStartCheck implements ProcessTemplateCheck {

	private static final String CHECK_ID = "Node Auto Start Check";

	protected final Logger logger = LoggerTools.getLogger(ProcessTemplateCheck.class);

	@Override
	public boolean performCheck(Template template, NodeRelations nodeRelations, CheckReport checkReport) {
		boolean allOK = true;

		for (Node node : template.getNodes()) {
			if (node.isAutoStartEnabled()) {

				// Determine level for report entry
				String msg = "ProcModelChecks.EnabledNode";

				Level level;
				// Log levels are lower when a report is given, because the report carries the
				// finding: FINEST here and FINE when the setting is invalid, against FINE and
				// WARNING without a report.
				if (checkReport != null) {
					level = Level.FINEST;

					URI[] affectedElements = new URI[] { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node, "autoStart") };
					LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.INFO, affectedElements, msg, GlobalMessages.getProvider(), node);
					// The suspensibility check only runs when a report is given, and a node
					// without an executable business process is never reported as not suspensible.
					if ((node.getExecutableBusinessProcess() != null) && !(node.getExecutableBusinessProcess().getExecutionControlProperties().isSuspensible())) {
						msg = "ProcModelChecks.NodeNotSuspensible";
						LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.INFO, affectedElements, msg, GlobalMessages.getProvider(), node);
					}
				}
				else {
					level = Level.FINE;
				}

				// If the not-suspensible entry was added, msg now holds that key, so only that
				// message is logged and the enabled-node message is not. Without a report the
				// enabled-node message is always logged.
				msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessages.getProvider(), checkReport, node);
				logger.log(level, msg);

				if (!UpdateNode.autoStartEnabled(template, node)) {
					msg = "ProcModelChecks.InvalidSetting";

					if (checkReport != null) {
						level = Level.FINE;

						URI[] affectedElements = new URI[] { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node, "autoStart") };
						LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, msg, GlobalMessages.getProvider(), node);
					}
					else {
						level = Level.WARNING;
					}

					msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessages.getProvider(), checkReport, node);
					logger.log(level, msg);
					// Each invalid node is reported on its own, and the result stays false once it
					// has been set.
					allOK = false;
				}
			}
		}

		return allOK;
	}
}
