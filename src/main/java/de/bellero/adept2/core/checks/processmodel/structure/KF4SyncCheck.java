/*
 * Flags every node of a template that lies in its own succ_trans set or in its own pred_trans set,
 * using these sets instead of the c_ variants that structural check 4 uses. Each node gets both
 * tests and the loop runs to the end, so one node can produce two failures. Each failure is added
 * to the report when one is given and is always logged. The method returns false if any failure
 * was found.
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

public class KF4SyncCheck implements ProcessTemplateCheck {

	@SuppressWarnings("hiding") // OK for constants!
	private static final String CHECK_ID = "Structural check 4 - sync";

	/**
	 * Uses the ProcessTemplateCheck logger, so its output mixes with that of the other checks in
	 * this package.
	 */
	protected final Logger logger = LoggerTools.getLogger(ProcessTemplateCheck.class);

	@Override
	public boolean performCheck(Template template, NodeRelations relations, CheckReport checkReport) {
		// Only ever changes from true to false, so the result is false as soon as one node fails
		// either test.
		boolean everythingOK = true;

		// set logging level according to report
		Level level = (checkReport == null ? Level.WARNING : Level.FINE);

		// check every node
		for (Node node : template.getNodes()) {
			int n = node.getID();
			Set<Integer> succ_trans_n = ProcessGraphPredicates.succ_trans(template, n);
			// For example, node 7 fails when succ_trans(template, 7) returns {8, 7}; the message
			// key names sync edges, which tells the reader which variant of the test failed.
			if (succ_trans_n.contains(n)) {
				String msg = "ProcModelChecks.NodeSyncEdgesOwnTransitiveSuccessors";
				if (checkReport != null) {
					// getBase needs a report, so the URI is only built when checkReport is not
					// null.
					URI[] affectedElements = new URI[] { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node) };
					LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, affectedElements,
							msg, GlobalMessages.getProvider(), node);
				}
				// The key in msg is replaced by its localised text in Locale.ROOT, with the node
				// as the message argument.
				msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessages.getProvider(), checkReport, node);
				// WARNING when no report exists, so the problem is still visible; FINE when the
				// report already records it.
				logger.log(level, msg);
				everythingOK = false;
			}
			// Runs independently of the successor test above.
			Set<Integer> pred_trans_n = ProcessGraphPredicates.pred_trans(template, n);
			if (pred_trans_n.contains(n)) {
				String msg = "ProcModelChecks.NodeSyncEdgesOwnTransitivePredecessors";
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
