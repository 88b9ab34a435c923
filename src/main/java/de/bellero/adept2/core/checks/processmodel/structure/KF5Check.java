/*
 * Checks every ET_SYNC edge of a template against the branch it sits in. For each edge,
 * branchNodes is asked for the split and join of the branch that holds the edge's source and
 * destination nodes. If either is missing, the edge is reported and skipped. Otherwise the split
 * must be an NT_AND_SPLIT and the join an NT_AND_JOIN. Every edge is checked even after a failure,
 * and the method returns false if any test failed.
 */
package de.bellero.adept2.core.checks.processmodel.structure;

import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.globals.ProcessConstants.NodeType;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.StructuredEdge;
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

public class KF5Check implements ProcessTemplateCheck {

	@SuppressWarnings("hiding") // OK for constants!
	private static final String CHECK_ID = "Structural check 5";

	protected final Logger logger = LoggerTools.getLogger(ProcessTemplateCheck.class);

	@Override
	public boolean performCheck(Template template, NodeRelations relations, CheckReport checkReport) {
		// Set to false by any failure and never reset, so it answers whether every sync edge
		// passed.
		boolean allOK = true;

		// set logging level according to report
		Level level = (checkReport == null ? Level.WARNING : Level.FINE);

		// check every sync edge
		Set<StructuredEdge> syncEdges = template.getEdgeStructure(EdgeType.ET_SYNC);
		for (StructuredEdge edge : syncEdges) {
			// index 0: branch split, index 1: branch join
			int[] branchNodes = ProcessGraphPredicates.branchNodes(template, edge.getSourceNodeID(), edge.getDestinationNodeID());
			// Integer.MIN_VALUE marks a node that was not found. For example, an edge from 5 to 8
			// that yields {2, MIN_VALUE} fails here even though a split was found.
			if (branchNodes[0] == Integer.MIN_VALUE || branchNodes[1] == Integer.MIN_VALUE) {
				String msg = "ProcModelChecks.NoBranchNodes";
				// The nodes come from the edge's own endpoints, because no branch nodes exist to
				// name.
				Node n1 = template.getNode(edge.getSourceNodeID());
				Node n2 = template.getNode(edge.getDestinationNodeID());
				if (checkReport != null) {
					// The affected element is the sync edge itself, identified by both endpoints
					// and its edge type.
					URI[] affectedElements = new URI[] { ProcessElementIdentifierTools.getEdgeIdentifier(checkReport.getBase(), n1,
							n2, edge.getEdgeType()) };
					LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, affectedElements,
							msg, GlobalMessages.getProvider(), n1, n2);
				}
				// The localised message takes both endpoint nodes as arguments, in the same order
				// as the report entry.
				msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessages.getProvider(), checkReport, n1,
						n2);
				logger.log(level, msg);
				allOK = false;
				// without branch nodes there is no split or join to test
				continue;
			}
			// The split and join tests are separate from each other, so one edge can yield
			// NoAndSplit and NoAndJoin together. The affected
			// element is the branch given by both nodes, but only the split is passed as a message
			// argument.
			if (!template.getNodeType(branchNodes[0]).equals(NodeType.NT_AND_SPLIT)) {
				String msg = "ProcModelChecks.NoAndSplit";
				// Both nodes are fetched even though only n1 appears in the message, because the
				// branch identifier needs the split and the join.
				Node n1 = template.getNode(branchNodes[0]);
				Node n2 = template.getNode(branchNodes[1]);
				if (checkReport != null) {
					URI[] affectedElements = new URI[] { ProcessElementIdentifierTools.getBranchIdentifier(checkReport.getBase(),
							n1, n2) };
					LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, affectedElements,
							msg, GlobalMessages.getProvider(), n1);
				}
				msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessages.getProvider(), checkReport, n1);
				logger.log(level, msg);
				allOK = false;
			}
			// Tested even if the split test failed, so a branch can be reported twice for one
			// edge.
			if (!template.getNodeType(branchNodes[1]).equals(NodeType.NT_AND_JOIN)) {
				String msg = "ProcModelChecks.NoAndJoin";
				Node n1 = template.getNode(branchNodes[0]);
				Node n2 = template.getNode(branchNodes[1]);
				if (checkReport != null) {
					URI[] affectedElements = new URI[] { ProcessElementIdentifierTools.getBranchIdentifier(checkReport.getBase(),
							n1, n2) };
					LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, affectedElements,
							msg, GlobalMessages.getProvider(), n2);
				}
				// Here the join node n2 is the message argument, while the affected element is
				// still the whole branch.
				msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessages.getProvider(), checkReport, n2);
				logger.log(level, msg);
				allOK = false;
			}
		}
		// Every sync edge has been tested at this point; an empty set of sync edges leaves the
		// result true.
		return allOK;
	}

}
