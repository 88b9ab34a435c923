package de.bellero.adept2.core.checks.processmodel.structure;

import de.bellero.adept2.core.checks.processmodel.AbstractProcessTemplateCheck;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.StructuredConstraintEdge;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;

import java.net.URI;
import java.util.HashSet;
import java.util.Set;

/**
 * Checks for constraint edges between exclusive nodes, or constraint edges that have the
 * reverse directionality as the edges (meaning that a constraint edge between two nodes v1 and v2
 * 'contradict' an edge from v2 to v1).
 */
public class CF1Check extends AbstractProcessTemplateCheck {

	/** A unique ID for <b>this</b> check */
	private static final String ID = "Constraint Flow Check No.1"; //$NON-NLS-1$

	/** The logging level to use for entering- and leaving-edges */
	private final CheckReport.ResultType LogLevelEnteringLeavingLoop = CheckReport.ResultType.WARNING;

	/**
	 * Constructs the check and fixes the ID for reporting.
	 */
	public CF1Check() {
		super(ID);
	}

	@Override
	protected void performCheckSpi(Template template, NodeRelations relations, CheckReport checkReport) {
		for (StructuredConstraintEdge constraintEdge : template.getConstraintEdgeStructure()) {
			int sourceNodeID = constraintEdge.getSourceNodeID();
			int destinationNodeID = constraintEdge.getDestinationNodeID();

			// The returned validity is ignored here, so failures reach the caller only as report
			// entries.
			constraintEdgeValid(template, relations, checkReport, sourceNodeID, destinationNodeID);
		}
	}

	/**
	 * Returns false and adds a FAILURE entry in two cases: the two nodes are executed exclusively,
	 * or the destination comes after the source and no loop encloses both. Any other relation is
	 * valid.
	 */
	public boolean constraintEdgeValid(Template template, NodeRelations relations, CheckReport checkReport, int sourceNodeID, int destinationNodeID) {
		NodeRelations.NodeRelation nodeRelation = relations.getNodeRelation(sourceNodeID, destinationNodeID);
		// Exclusive nodes never both execute, so a constraint edge between them can never be
		// satisfied.
		if (NodeRelations.NodeRelation.EXCLUSIVE.equals(nodeRelation)) {
			Node start = template.getNode(sourceNodeID);
			Node destination = template.getNode(destinationNodeID);
			URI affectedElements = ProcessElementIdentifierTools.getConstraintEdgeIdentifier(checkReport.getBase(), start, destination);
			addReportEntry(CheckReport.ResultType.FAILURE, "Constraint edge cannot connect two elements which are executed exclusive!",
					affectedElements);
			return false;
		} else if (NodeRelations.NodeRelation.AFTER.equals(nodeRelation)) {
			Node start = template.getNode(sourceNodeID);
			Node destination = template.getNode(destinationNodeID);
			Set<Node> nodes = new HashSet<>(); /* destination could occur after start on a different branch, so we need
			 * to check if the two nodes are in sequential order INSIDE their minimum hierarchical block */
			nodes.add(start);
			nodes.add(destination);
			int[] minBlock = template.getMinBlock(nodes);
			int splitNode = minBlock[0]; /* the split node of the minimum block; walk up until a start-flow or
			start-loop node is reached */
			ProcessConstants.NodeType split = template.getNodeType(splitNode);
			// Walks outward through the enclosing split nodes. This only ends if every chain
			// eventually reaches a start-loop or start-flow node.
			while (!ProcessConstants.NodeType.NT_STARTLOOP.equals(split) && !ProcessConstants.NodeType.NT_STARTFLOW.equals(split)) {
				splitNode = template.getNodeSplitNodeID(splitNode);
				split = template.getNodeType(splitNode);
			}
			// Reaching the start-flow node means no loop surrounds both nodes, so the constraint
			// edge points against the control flow.
			if (ProcessConstants.NodeType.NT_STARTFLOW.equals(split)) {
				URI affectedElements = ProcessElementIdentifierTools.getConstraintEdgeIdentifier(checkReport.getBase(), start, destination);
				addReportEntry(CheckReport.ResultType.FAILURE, "Constraint edge contradicts control flow!", affectedElements);
				return false;
			} else {
				// it is okay to have a constraint edge and the control flow in one direction on the same
				// path if this is inside a loop (the corresponding edges have the same direction).
				return true;
			}
		} else {
			return true;
		}
	}
}
