/*
 * Checks the loop blocks of a template in one collection pass and five tests. The first pass
 * records every NT_STARTLOOP and NT_ENDLOOP node and computes each start node's loopBody once.
 * Tests C1 to C3 run for each loop start: its endloop must be in its c_succ_trans set, and each
 * split/join pair and each other loop's start/end pair must lie either wholly inside its body or
 * wholly outside it. C4 requires every ET_LOOP edge to run from an end node to a start node. C5
 * forbids an ET_SYNC edge that has exactly one endpoint in a loop body. Failures are collected
 * rather than stopping the check.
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.GlobalMessages;

public class KF7Check implements ProcessTemplateCheck {

	@SuppressWarnings("hiding") // OK for constants!
	private static final String CHECK_ID = "Structural check 7";

	protected final Logger logger = LoggerTools.getLogger(ProcessTemplateCheck.class);

	@Override
	public boolean performCheck(Template template, NodeRelations relations, CheckReport checkReport) {
		boolean allOK = true;

		// set logging level according to report
		Level level = (checkReport == null ? Level.WARNING : Level.FINE);

		// Kept as sets so that C3 and C4 can test membership directly.
		Set<Integer> loopStartNodes = new HashSet<Integer>();
		// Used only by C4, to confirm that a loop edge starts at an end node.
		Set<Integer> loopEndNodes = new HashSet<Integer>();
		// Each body is computed once here and reused by C2, C3 and C5, so loopBody is called once
		// per start node.
		Map<Integer, Set<Integer>> startNodeToBody = new HashMap<Integer, Set<Integer>>();

		for (Node node : template.getNodes()) {
			int nodeID = node.getID();
			if (template.getNodeType(nodeID).equals(NodeType.NT_STARTLOOP)) {
				loopStartNodes.add(nodeID);
				startNodeToBody.put(nodeID, ProcessGraphPredicates.loopBody(template, nodeID));
			}
			else if (template.getNodeType(nodeID).equals(NodeType.NT_ENDLOOP)) {
				loopEndNodes.add(nodeID);
			}
		}

		// check every loop block
		for (int ls : loopStartNodes) {
			Set<Integer> lsBody = startNodeToBody.get(ls);
			// The matching end node of this loop; C1 below fails if it is missing from
			// c_succ_trans of the start node.
			int le = ProcessGraphPredicates.endloop(template, ls);

			// C1
			if (!ProcessGraphPredicates.c_succ_trans(template, ls).contains(le)) {
				String msg = "ProcModelChecks.EndloopNoTransitiveSuccessor";
				Node n1 = template.getNode(ls);
				Node n2 = template.getNode(le);
				if (checkReport != null) {
					URI[] affectedElements = new URI[] {
							ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), n1),
							ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), n2) };
					LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, affectedElements,
							msg, GlobalMessages.getProvider(), n1, n2);
				}
				msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessages.getProvider(), checkReport, n1,
						n2);
				logger.log(level, msg);
				allOK = false;
			}

			// C2
			for (int s : ProcessGraphPredicates.splitNodes(template)) {
				// C2: a split and its join must be both inside or both outside this body. For
				// example, with body {3, 4, 5}, split 4 and join 7, node 4 is inside and 7 is not,
				// so the loop, the split and the join are reported together.
				int join_s = ProcessGraphPredicates.join(template, s);
				// splitNodes is called again for each loop start, so the same split is tested once
				// per loop.
				if ((lsBody.contains(s) && !lsBody.contains(join_s)) || (lsBody.contains(join_s) && !lsBody.contains(s))) {
					String msg = "ProcModelChecks.FoundPairBlockNodes";
					Node n1 = template.getNode(ls);
					Node n2 = template.getNode(s);
					Node n3 = template.getNode(join_s);

					if (checkReport != null) {
						URI[] affectedElements = new URI[] {
								ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), n1),
								ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), n2),
								ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), n3) };
						LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, affectedElements,
								msg, GlobalMessages.getProvider(), n1, n2, n3);
					}

					msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessages.getProvider(), checkReport, n1,
							n2, n3);
					logger.log(level, msg);
					allOK = false;
				}
			}

			// C3
			for (int ls_ : loopStartNodes) {
				// A loop is not compared with itself.
				if (ls == ls_) {
					continue;
				}
				int ls_endloop = ProcessGraphPredicates.endloop(template, ls_);
				// C3 uses the same rule as C2 for nested loops. For example, with body {3, 4, 5},
				// an inner start 4 and its endloop 9 fail because only the start is inside.
				if ((lsBody.contains(ls_) && !lsBody.contains(ls_endloop)) || (lsBody.contains(ls_endloop) && !lsBody.contains(ls_))) {
					String msg = "ProcModelChecks.FoundPairLoopNodes";
					Node n1 = template.getNode(ls);
					Node n2 = template.getNode(ls_);
					Node n3 = template.getNode(ls_endloop);

					if (checkReport != null) {
						URI[] affectedElements = new URI[] {
								ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), n1),
								ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), n2),
								ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), n3) };
						LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, affectedElements,
								msg, GlobalMessages.getProvider(), n1, n2, n3);
					}

					msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessages.getProvider(), checkReport, n1,
							n2, n3);
					logger.log(level, msg);
					allOK = false;
				}
			}
		}

		// C4
		for (StructuredEdge e : template.getEdgeStructure(EdgeType.ET_LOOP)) {
			// C4: for example, an edge 9 to 2 passes only if 9 is an NT_ENDLOOP and 2 is an
			// NT_STARTLOOP. The report names the edge but gives no message arguments.
			if (!loopEndNodes.contains(e.getSourceNodeID()) || !loopStartNodes.contains(e.getDestinationNodeID())) {
				String msg = "ProcModelChecks.SourceOrDestinationNode";
				if (checkReport != null) {
					URI[] affectedElements = new URI[] { ProcessElementIdentifierTools.getEdgeIdentifier(checkReport.getBase(),
							template.getNode(e.getSourceNodeID()), template.getNode(e.getDestinationNodeID()), e.getEdgeType()) };
					LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, affectedElements,
							msg, GlobalMessages.getProvider());
				}
				msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessages.getProvider(), checkReport);
				logger.log(level, msg);
				allOK = false;
			}
		}

		// C5
		for (StructuredEdge e : template.getEdgeStructure(EdgeType.ET_SYNC)) {
			// C5 tests each sync edge against every loop body, so an edge that crosses the borders
			// of two nested bodies gives one failure per body.
			for (Set<Integer> body : startNodeToBody.values()) {
				int sourceNodeID = e.getSourceNodeID();
				int destinationNodeID = e.getDestinationNodeID();
				if ((body.contains(sourceNodeID) && !body.contains(destinationNodeID))
						|| (body.contains(destinationNodeID) && !body.contains(sourceNodeID))) {
					String msg = "ProcModelChecks.SourceOrDestinationNodeNotInLoopBlock";
					if (checkReport != null) {
						URI[] affectedElements = new URI[] { ProcessElementIdentifierTools.getEdgeIdentifier(checkReport.getBase(),
								template.getNode(sourceNodeID), template.getNode(destinationNodeID), e.getEdgeType()) };
						LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, affectedElements,
								msg, GlobalMessages.getProvider());
					}
					msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessages.getProvider(), checkReport);
					logger.log(level, msg);
					allOK = false;
				}
			}
		}

		// The result is false if any of C1 to C5 failed for any loop or edge; a template with no
		// loops and no loop or sync edges passes.
		return allOK;
	}

}
