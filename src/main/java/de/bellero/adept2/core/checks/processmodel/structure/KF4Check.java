/*
 * Flags every node of a template that lies in its own c_succ_trans set or in its own c_pred_trans
 * set. Each node gets both tests and the loop never stops early, so one node can produce two
 * failures. Each failure becomes a FAILURE entry when a report is given and is always logged. The
 * method returns false if any failure was found.
 */
package de.bellero.adept2.core.checks.processmodel.structure;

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
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.GlobalMessages;

public class KF4Check implements ProcessTemplateCheck {

	@SuppressWarnings("hiding") // OK for constants!
	private static final String CHECK_ID = "Structural check 4";

	/**
	 * Named after the ProcessTemplateCheck interface rather than this class, so this check logs to
	 * the same logger as the other checks in this package.
	 */
	protected final Logger logger = LoggerTools.getLogger(ProcessTemplateCheck.class);

	@Override
	public boolean performCheck(Template template, NodeRelations relations, CheckReport checkReport) {
		// Starts true and is only ever set to false, so one failing node anywhere makes the whole
		// check fail.
		boolean everythingOK = true;

		// set logging level according to report
		Level level = (checkReport == null ? Level.WARNING : Level.FINE);

		// check every node
		for (Node node : template.getNodes()) {
			int n = node.getID();
			Set<Integer> c_succ_trans_n = ProcessGraphPredicates.c_succ_trans(template, n);
			// A node found in its own set fails, for example node 4 when c_succ_trans(template, 4)
			// returns {5, 6, 4}.
			if (c_succ_trans_n.contains(n)) {
				String msg = "ProcModelChecks.NodeOwnTransitiveSuccessors";
				if (checkReport != null) {
					// The node URI is built against the report's base, which is why it is only
					// made inside the null guard.
					URI[] affectedElements = new URI[] { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node) };
					LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, affectedElements,
							msg, GlobalMessages.getProvider(), node);
				}
				// msg changes here from a message key to the localised text in Locale.ROOT;
				// checkReport is passed even when it is null.
				msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessages.getProvider(), checkReport, node);
				// The level is WARNING when there is no report, since the log is then the only
				// record of the failure, and FINE when the report already holds it.
				logger.log(level, msg);
				everythingOK = false;
			}
			// This test runs whatever the successor test found, so one node can add a second
			// entry.
			Set<Integer> c_pred_trans_n = ProcessGraphPredicates.c_pred_trans(template, n);
			if (c_pred_trans_n.contains(n)) {
				String msg = "ProcModelChecks.NodeOwnTransitivePredecessors";
				if (checkReport != null) {
					URI[] affectedElements = new URI[] { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node) };
					LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, affectedElements,
							msg, GlobalMessages.getProvider(), node);
				}
				msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessages.getProvider(), checkReport, node);
				logger.log(level, msg);
				everythingOK = false;
			}
		}

		return everythingOK;
	}

}
