/*
 * Deletes nodes from the AND and XOR templates of ChangeableTemplateTest between a start and an
 * end transaction. It then reads the control edges and data edges around the removed node. The
 * first test also runs the template checks on the result. The last compares isPossible on the
 * template and on instances built for every NodeState of node 3.
 */
package de.bellero.adept2.core.changeoperations;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.core.checks.processmodel.TemplateChecksTest;
import de.bellero.adept2.core.checks.processmodel.dataflow.DataFlowChecksTest;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.defaultimplementation.ChangeableTemplateTest;

import java.util.Collections;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Deleting a node: its neighbours are joined, its data edges go with it; a branch left empty keeps one edge from
 * split to join, and only normal nodes that have not started may go.
 */
class DeleteNodeTest
{
	@BeforeAll
	static void factory() throws Exception
	{
		InsertNodeTest.registerFactory();
	}

	@AfterAll
	static void noFactory() throws Exception
	{
		InsertNodeTest.unregisterFactory();
	}

	@Test
	void deletedNodeLeavesAnEmptyBranchAndNoDataEdges()
	{
		ChangeableTemplate t = ChangeableTemplateTest.nullTemplate();
		int[] ids = ChangeableTemplateTest.andBlock(t);
		int split = ids[0], a = ids[1], b = ids[2], join = ids[3];
		int d = DataFlowChecksTest.dataElement(t, "d");
		// a writes data element d, so the write edge must go with a.
		DataFlowChecksTest.access(t, a, d, AccessType.WRITE, false);
		assertTrue(DeleteNode.isPossible(t, t.getNode(a)));

		StartTransaction.performOperation(t, null);
		DeleteNode.performOperation(null, t, t.getNode(a));
		EndTransaction.performOperation(t, null);
		assertNull(t.getNode(a));
		// split still has two successors: b, and a new edge straight to join that replaces the
		// branch of a.
		assertEquals(2, t.getSuccByEdgeType(split, EdgeType.ET_CONTROL).length);
		assertTrue(t.getEdge(split, join, EdgeType.ET_CONTROL) != null);
		assertArrayEquals(new int[] { join }, t.getSuccByEdgeType(b, EdgeType.ET_CONTROL));
		assertEquals(0, t.getNodesForDataElement(d, AccessType.WRITE).length);
		TemplateChecksTest.check(t, true);
	}

	@Test
	void secondEmptyBranchIsNotAdded()
	{
		// split -> (a | empty) -> join: deleting a leaves the one empty edge
		ChangeableTemplate t = ChangeableTemplateTest.xorBlock();
		StartTransaction.performOperation(t, null);
		// Node 3 is alone in its branch and the block already has the empty edge from 2 to 4, so
		// no second edge is added and 4 keeps 2 as its single predecessor.
		DeleteNode.performOperation(null, t, t.getNode(3));
		EndTransaction.performOperation(t, null);
		assertArrayEquals(new int[] { 4 }, t.getSuccByEdgeType(2, EdgeType.ET_CONTROL));
		assertArrayEquals(new int[] { 2 }, t.getPredByEdgeType(4, EdgeType.ET_CONTROL));
	}

	@Test
	void onlyNormalNodesThatHaveNotStarted()
	{
		ChangeableTemplate t = ChangeableTemplateTest.xorBlock();
		// The split and the start node are not normal nodes, so they are refused even on the
		// template.
		assertFalse(DeleteNode.isPossible(t, t.getNode(2)), "the split");
		assertFalse(DeleteNode.isPossible(t, t.getNode(0)), "the start node");
		for (NodeState s : NodeState.values())
		{
			ChangeableInstance i = InsertNodeTest.instance(t, Collections.singletonMap(3, s));
			// NS_NOT_ACTIVATED, NS_ACTIVATED and NS_ACTIVATED_SUPPR count as not started; every
			// other state must make the delete refused.
			boolean notStarted = s == NodeState.NS_NOT_ACTIVATED || s == NodeState.NS_ACTIVATED || s == NodeState.NS_ACTIVATED_SUPPR;
			assertEquals(notStarted, DeleteNode.isPossible(i, t.getNode(3)), s.toString());
		}
	}
}
