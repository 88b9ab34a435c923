/*
 * Tests the operation that adds a time constraint edge between two nodes: it is accepted along the
 * control flow, or against it once a loop encloses both nodes. It is refused twice for one pair,
 * between exclusive nodes and on a started target. It also tests that the constraint flow check
 * reports such an edge in a template. Chains come from InsertBetweenNodeSetsTest.sequence and the
 * XOR block from ChangeableTemplateTest, and every change runs in a transaction pair.
 */
package de.bellero.adept2.core.changeoperations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.core.checks.processmodel.TemplateChecksTest;
import de.bellero.adept2.model.globals.ProcessConstants.BlockType;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.defaultimplementation.ChangeableTemplateTest;
import de.bellero.adept2.util.CheckReport;

import java.util.Collections;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A time constraint edge between two nodes: refused between nodes that exclude each other and against the control
 * flow unless a loop encloses both; the constraint flow check finds such an edge in a template, too.
 */
class InsertConstraintEdgeTest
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

	/**
	 * Inserts without asking isPossible first, so a test can place an edge that the checks should
	 * later report.
	 */
	static void insert(ChangeableTemplate t, int pred, int succ)
	{
		StartTransaction.performOperation(t, null);
		InsertConstraintEdge.performOperation(null, t, t.getNode(pred), t.getNode(succ));
		EndTransaction.performOperation(t, null);
	}

	@Test
	void constraintEdgeAlongTheControlFlowOrInALoop()
	{
		ChangeableTemplate t = ChangeableTemplateTest.nullTemplate();
		int[] ids = InsertBetweenNodeSetsTest.sequence(t);
		int p = ids[0], q = ids[1];
		assertTrue(InsertConstraintEdge.isPossible(t, t.getNode(p), t.getNode(q)));
		insert(t, p, q);
		assertNotNull(t.getConstraintEdge(p, q));
		TemplateChecksTest.check(t, true);
		// Once the edge p -> q exists, the same pair is refused.
		assertFalse(InsertConstraintEdge.isPossible(t, t.getNode(p), t.getNode(q)), "a second one");
		assertFalse(InsertConstraintEdge.isPossible(t, t.getNode(q), t.getNode(p)), "against the control flow");

		// a loop around both lets the later node constrain the earlier one's next iteration
		StartTransaction.performOperation(t, null);
		// CreateSurroundingBlock wraps the range p..q in a loop block, inside its own transaction.
		CreateSurroundingBlock.performOperation(null, t, t.getNode(p), t.getNode(q), BlockType.LOOP_BLOCK);
		EndTransaction.performOperation(t, null);
		assertTrue(InsertConstraintEdge.isPossible(t, t.getNode(q), t.getNode(p)));
		// The reverse edge sits alongside the first one, and the template still passes the check.
		insert(t, q, p);
		TemplateChecksTest.check(t, true);
	}

	@Test
	void refusedBetweenExclusiveNodesAndFoundByTheConstraintFlowCheck()
	{
		ChangeableTemplate t = ChangeableTemplateTest.xorBlock();
		// In the XOR block node 2 is the split, 3 the node on one branch and 4 the join; inserting
		// into the empty edge 2 -> 4 gives x the other branch, so 3 and x exclude each other.
		int x = ToggleSyncEdgeTest.insert(t, 2, 4).getID();
		assertFalse(InsertConstraintEdge.isPossible(t, t.getNode(3), t.getNode(x)));

		// The refused edge is forced in anyway, so the constraint flow check has exactly one
		// faulty edge to find.
		insert(t, 3, x);
		CheckReport r = TemplateChecksTest.check(t, false);
		assertEquals(1, r.getEntriesForCheckID("Constraint Flow Check No.1").size());
	}

	@Test
	void onAnInstanceTheTargetMustNotHaveStarted()
	{
		ChangeableTemplate t = ChangeableTemplateTest.nullTemplate();
		int[] ids = InsertBetweenNodeSetsTest.sequence(t);
		// A running source still allows the edge, while a running target refuses it.
		assertTrue(InsertConstraintEdge.isPossible(InsertNodeTest.instance(t, Collections.singletonMap(ids[0], NodeState.NS_RUNNING)),
				t.getNode(ids[0]), t.getNode(ids[1])));
		assertFalse(InsertConstraintEdge.isPossible(InsertNodeTest.instance(t, Collections.singletonMap(ids[1], NodeState.NS_RUNNING)),
				t.getNode(ids[0]), t.getNode(ids[1])));
	}
}
