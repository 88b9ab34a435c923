/*
 * For each node that starts or ends a block, derives its partner from the graph structure (join
 * for a start, split for an end) and compares it with the corresponding block node ID stored on
 * the template. A node with no derivable partner is reported as missing its block node. A node
 * whose stored partner differs from the derived one is reported with both candidate nodes. Other
 * nodes are ignored.
 */
package de.bellero.adept2.core.checks.processmodel.consistency;

import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.model.processmodel.tools.ProcessGraphPredicates;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.GlobalMessagesLoader;

public class CorrespondingBlockNodeCheck implements ProcessTemplateCheck
{
	private static final String CHECK_ID = "Corresponding block node consistency check.";

	protected final Logger logger;

	public CorrespondingBlockNodeCheck()
	{
		logger = LoggerTools.getLogger(ProcessTemplateCheck.class);
	}

	@Override
	public boolean performCheck(Template template, NodeRelations relations, CheckReport checkReport)
	{
		boolean allOK = true;

		// Without a report, findings are logged at WARNING so they remain visible; with a report,
		// they go in at FINE.
		Level l = checkReport == null ? Level.WARNING : Level.FINE;
		for(Node node : template.getNodes())
		{
			int nodeID = node.getID();
			boolean isBlockStart = ProcessGraphPredicates.isBlockStart(template, nodeID);
			// If a node counts as both start and end, it is treated as a start and compared
			// against its join.
			if(isBlockStart || ProcessGraphPredicates.isBlockEnd(template, nodeID))
			{
				int expectedID;
				if(isBlockStart)
					expectedID = ProcessGraphPredicates.join(template, nodeID);
				else
					expectedID = ProcessGraphPredicates.split(template, nodeID);

				// Integer.MIN_VALUE marks a missing partner; continue skips the comparison so no
				// node is looked up with that value.
				if(expectedID == Integer.MIN_VALUE)
				{
					String msg = "ProcModelChecks.NoBlockNode";
					if(checkReport != null)
					{
						URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node, "correspondingBlockNode") };
						LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, msg, GlobalMessagesLoader.getProvider(), node);
					}

					msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessagesLoader.getProvider(), checkReport, node);
					logger.log(l, msg);
					allOK = false;
					continue;
				}

				// For example, split 3 whose derived join is 8 but whose stored partner is 7 fails
				// with nodes 8 (expected) and 7 (stored) in the message.
				int correspondingBlockNodeID = template.getNodeCorrespondingBlockNodeID(nodeID);
				if(correspondingBlockNodeID != expectedID)
				{
					String msg = "ProcModelChecks.BlockIdUnequal";
					Node exp = template.getNode(expectedID);
					Node corr = template.getNode(correspondingBlockNodeID);
					if(checkReport != null)
					{
						URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node, "correspondingBlockNode") };
						LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, msg, GlobalMessagesLoader.getProvider(), node, exp, corr);
					}

					msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessagesLoader.getProvider(), checkReport, node, exp, corr);
					logger.log(l, msg);
					allOK = false;
				}
			}
		}

		// The summary line is logged at FINER on success and at FINE on failure, independent of
		// the per-finding level.
		if(allOK)
			logger.finer(CHECK_ID + " ok.");
		else
			logger.fine(CHECK_ID + " not ok.");

		return allOK;
	}
}
