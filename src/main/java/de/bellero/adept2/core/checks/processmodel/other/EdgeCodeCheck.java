/*
 * Walks every node of the template and, for each one the template types as an XOR split, compares
 * the edge codes on its outgoing control edges. Every edge whose code already appeared on an
 * earlier edge of the same split is flagged. A finding goes to the check report as a warning when
 * a report is given, and it is always logged. The method returns false once any duplicate is
 * found.
 */
package de.bellero.adept2.core.checks.processmodel.other;

import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.Edge;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.GlobalMessages;

/**
 * Checks whether all outgoing control edges of XOR_SPLIT nodes have unique edge codes.
 */
public class EdgeCodeCheck implements ProcessTemplateCheck {

	private static final String CHECK_ID = "Edge Code Check";

	protected final Logger logger = LoggerTools.getLogger(ProcessTemplateCheck.class);

	@Override
	public boolean performCheck(Template template, NodeRelations nodeRelations, CheckReport checkReport) {
		boolean allOK = true;

		// With no report the log is the only output, so it is raised to INFO; with a report the
		// entry carries the finding and the log drops to FINER.
		Level level = checkReport == null ? Level.INFO : Level.FINER;
		Set<Long> usedEdgeCodes = new HashSet<Long>();

		// Check all XOR_SPLITs
		for (Node node : template.getNodes()) {
			int nodeID = node.getID();
			if (ProcessConstants.NodeType.NT_XOR_SPLIT == template.getNodeType(nodeID)) {
				// Codes are compared only among the edges of one split, so the set is reset for
				// each split, and two different splits may reuse the same codes.
				usedEdgeCodes.clear();

				int[] succs = template.getSuccByEdgeType(nodeID, ProcessConstants.EdgeType.ET_CONTROL);
				for (int succ : succs) {
					Edge edge = template.getEdge(nodeID, succ, ProcessConstants.EdgeType.ET_CONTROL);

					// Set.add returns false for a code already present, so with codes 1, 1, 1 the
					// second and third edges are each reported but the first is not.
					if (!usedEdgeCodes.add(edge.getEdgeCode())) {
						String msg = "ProcModelChecks.EdgeCodeNotUnique";
						Node succN = template.getNode(succ);

						if (checkReport != null) {
							URI[] affectedElements = new URI[] { ProcessElementIdentifierTools.getEdgeIdentifier(checkReport.getBase(), node, succN, edge.getType()) };
							LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.WARNING, affectedElements, msg, GlobalMessages.getProvider(), node, succN, NonLocalisedString.nonLoc(edge.getType()));
						}
						msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessages.getProvider(), checkReport, node, succN, NonLocalisedString.nonLoc(edge.getType()));
						logger.log(level, msg);
						allOK = false;
					}
				}
			}
		}
		return allOK;
	}
}
