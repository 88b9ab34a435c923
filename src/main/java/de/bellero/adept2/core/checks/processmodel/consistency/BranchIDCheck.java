/*
 * Walks a template's control flow from its start node and checks two things: every node of a
 * sequence carries that sequence's branch ID, and the branches leaving split nodes do not reuse
 * branch IDs. checkSequence follows first control successors and compares branch IDs along the
 * way. At each split it pushes the split onto the shared stack and jumps straight to its join.
 * performCheck then pops each split and runs checkSequence on every successor branch, which may
 * push nested splits, until the stack is empty. One set of used branch IDs spans all splits, not
 * just the successors of one split.
 */
package de.bellero.adept2.core.checks.processmodel.consistency;

import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.model.processmodel.tools.ProcessGraphPredicates;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.GlobalMessagesLoader;

/**
 * Check branch information for:
 *
 * <ol>
 *    <li>all nodes of a sequence must hold the same branch id as the branch id of the sequence itself</li>
 *    <li>branch ids of branches must be unique between different parallel flows (of edge type 'CONTROL')</li>
 * </ol>
 */
public class BranchIDCheck implements ProcessTemplateCheck
{
	private static final String CHECK_ID = "Branch ID consistency check.";

	protected final Logger logger;

	public BranchIDCheck()
	{
		logger = LoggerTools.getLogger(ProcessTemplateCheck.class);
	}

	/**
	 * Returns false if any sequence or branch check failed; all findings are still collected
	 * before returning.
	 */
	@Override
	public boolean performCheck(Template template, NodeRelations relations, CheckReport checkReport)
	{
		boolean allOK = true;
		// splitStack is filled by checkSequence and drained here; usedBranchIDs collects the IDs
		// of every branch start walked so far.
		Stack<Integer> splitStack = new Stack<Integer>();
		Set<Integer> usedBranchIDs = new HashSet<Integer>();

		// The start node's own branch ID is compared along its sequence but is not added to
		// usedBranchIDs.
		if(!checkSequence(template, splitStack, template.getStartNode().getID(), checkReport))
			allOK = false;

		while(!splitStack.isEmpty())
		{
			int splitID = splitStack.pop();
			int[] succs = template.getSuccByEdgeType(splitID, ProcessConstants.EdgeType.ET_CONTROL);
			// A control edge running directly from the split to its join is an empty branch; it is
			// skipped so the join's branch ID is neither registered nor checked.
			int joinID = ProcessGraphPredicates.join(template, splitID);
			for(int succ : succs)
			{
				if(succ == joinID)
					continue;

				int succBranchID = template.getNodeBranchID(succ);
				// Because the set is shared across splits, the branch visited second is the one
				// reported: if split A has branches with IDs 1 and 2 and split B has a branch with
				// ID 2, whichever of the two ID-2 branches is popped later fails.
				if(usedBranchIDs.contains(succBranchID))
				{
					String msg = "ProcModelChecks.BranchIdUsed";
					Node n1 = template.getNode(succ);
					if(checkReport != null)
					{
						URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), n1, "branchID") };
						LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, msg, GlobalMessagesLoader.getProvider(), n1, NonLocalisedString.nonLoc(succBranchID));
					}

					msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessagesLoader.getProvider(), checkReport, n1, NonLocalisedString.nonLoc(succBranchID));
					logger.severe(msg);
					allOK = false;
				}
				// The ID is added even after a duplicate; the set just ignores it.
				usedBranchIDs.add(succBranchID);
				// Walking this branch may push nested splits, which keeps the outer while loop
				// running.
				if(!checkSequence(template, splitStack, succ, checkReport))
					allOK = false;
			}
		}

		if(allOK)
			logger.finer(CHECK_ID + " ok.");
		else
			logger.fine(CHECK_ID + " not ok.");

		return allOK;
	}

	/**
	 * Walks one sequence starting at nodeID and compares every visited node's branch ID with the
	 * first node's. Returns false on a mismatch or on a split that has no join.
	 */
	private boolean checkSequence(Template template, Stack<Integer> splitStack, int nodeID, CheckReport checkReport)
	{
		boolean allOK = true;
		Level l = checkReport == null ? Level.WARNING : Level.FINE;
		int branchID = template.getNodeBranchID(nodeID);
		int nextNode = nodeID;

		while(true)
		{
			if(template.getNodeBranchID(nextNode) != branchID)
			{
				String msg = "ProcModelChecks.BranchIdUnequal";
				Node n1 = template.getNode(nextNode);
				if(checkReport != null)
				{
					URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), n1, "branchID") };
					LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, msg, GlobalMessagesLoader.getProvider(), n1, NonLocalisedString.nonLoc(branchID));
				}

				msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessagesLoader.getProvider(), checkReport, n1, NonLocalisedString.nonLoc(branchID));
				logger.log(l, msg);
				allOK = false;
			}
			// At a split the inner branches are not walked here. The split is pushed for
			// performCheck, and the walk continues at the join, whose branch ID is compared on the
			// next pass.
			if(ProcessGraphPredicates.isBlockStart(template, nextNode))
			{
				logger.finer("Found split node '" + nextNode + "'.");
				splitStack.push(nextNode);
				int oldNext = nextNode;
				nextNode = ProcessGraphPredicates.join(template, nextNode);
				// Integer.MIN_VALUE from join means no matching join exists; the failure is
				// reported and the walk stops because there is nowhere to continue.
				if(nextNode != Integer.MIN_VALUE)
					continue;

				String msg = "ProcModelChecks.NoJoinNode";
				Node n1 = template.getNode(oldNext);
				if(checkReport != null)
				{
					URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), n1) };
					LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, msg, GlobalMessagesLoader.getProvider(), n1);
				}

				msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessagesLoader.getProvider(), checkReport, n1);
				logger.log(l, msg);
				allOK = false;
				break;
			}
			else
			{
				int[] succs = template.getSuccByEdgeType(nextNode, ProcessConstants.EdgeType.ET_CONTROL);
				// Only the first control successor is followed. The walk ends at a node with no
				// control successors, or before a block end, because that join belongs to the
				// enclosing sequence. For example, a branch 5 → 6 → join 9 checks only 5 and 6.
				if(succs.length != 0 && !ProcessGraphPredicates.isBlockEnd(template, succs[0]))
				{
					nextNode = succs[0];
					logger.finer("Sequence - next node '" + nextNode + "' (length: " + succs.length + ").");
				}
				else
					break;
			}
		}
		return allOK;
	}
}
