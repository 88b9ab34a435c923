/*
 * Tests adding and removing sync edges between parallel branches of an AND block, and where they
 * are refused. toggle and insert each wrap one change operation in a transaction pair; the other
 * test classes use insert to grow templates. lastMessage reads the reason of the last refusal from
 * a report, so that the deadlock case can be told apart from the others.
 */
package de.bellero.adept2.core.changeoperations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.core.checks.processmodel.TemplateChecksTest;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.defaultimplementation.ChangeableTemplateTest;
import de.bellero.adept2.util.CheckReport;

import java.net.URI;
import java.util.Collections;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A sync edge joins nodes of parallel branches of an AND block; it is refused between nodes of one branch, of an
 * XOR block, and where it would close a cycle with the control and sync edges; toggling an existing one removes it.
 */
class ToggleSyncEdgeTest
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
	 * One call adds the sync edge when it is absent and removes it when it is present.
	 */
	static void toggle(ChangeableTemplate t, int pred, int succ)
	{
		StartTransaction.performOperation(t, null);
		ToggleSyncEdge.performOperation(null, t, t.getNode(pred), t.getNode(succ));
		EndTransaction.performOperation(t, null);
	}

	/**
	 * Inserts one node into the control edge pred -> succ in its own transaction and returns it.
	 */
	static Node insert(ChangeableTemplate t, int pred, int succ)
	{
		StartTransaction.performOperation(t, null);
		Node n = InsertNode.performOperation(null, t, t.getNode(pred), t.getNode(succ));
		EndTransaction.performOperation(t, null);
		return n;
	}

	static String lastMessage(CheckReport r)
	{
		// The newest report entry holds the reason of the last refusal; String.valueOf turns a
		// null message into the text "null" instead of throwing.
		return String.valueOf(r.getReportEntries().get(r.getReportEntries().size() - 1).getMessage());
	}

	@Test
	void syncEdgeBetweenParallelBranchesIsAddedAndRemoved()
	{
		ChangeableTemplate t = ChangeableTemplateTest.nullTemplate();
		int[] ids = ChangeableTemplateTest.andBlock(t);
		int a = ids[1], b = ids[2];
		assertTrue(ToggleSyncEdge.isPossible(t, t.getNode(a), t.getNode(b)));
		toggle(t, a, b);
		assertNotNull(t.getEdge(a, b, EdgeType.ET_SYNC));
		// Through the new sync edge a becomes a transitive predecessor of b over control and sync
		// edges.
		assertTrue(t.isTransPredOf(b, a, EdgeType.ET_CONTROL, EdgeType.ET_SYNC));
		TemplateChecksTest.check(t, true);
		assertFalse(ToggleSyncEdge.isPossible(t, t.getNode(b), t.getNode(a)), "the opposite direction");

		// With the edge present the toggle means removal, so asking again is allowed.
		assertTrue(ToggleSyncEdge.isPossible(t, t.getNode(a), t.getNode(b)));
		toggle(t, a, b);
		assertNull(t.getEdge(a, b, EdgeType.ET_SYNC));
	}

	@Test
	void refusedInOneBranchInAnXorBlockAndWhereItClosesACycle()
	{
		ChangeableTemplate t = ChangeableTemplateTest.nullTemplate();
		int[] ids = ChangeableTemplateTest.andBlock(t);
		int split = ids[0], a1 = ids[1], b1 = ids[2], join = ids[3];
		// Each branch grows to two nodes, giving a1 -> a2 and b1 -> b2.
		int a2 = insert(t, a1, join).getID();
		int b2 = insert(t, b1, join).getID();
		assertFalse(ToggleSyncEdge.isPossible(t, t.getNode(a1), t.getNode(a2)), "one branch");
		assertFalse(ToggleSyncEdge.isPossible(t, t.getNode(split), t.getNode(b1)), "the split precedes its branch");

		toggle(t, a2, b1);
		// The report collects the reason that the refusal below records.
		CheckReport r = new CheckReport(URI.create("adept2://localhost/"));
		// a1 -> a2 => b1 -> b2: b2 => a1 would deadlock
		assertFalse(ToggleSyncEdge.isPossible(t, t.getNode(b2), t.getNode(a1), r));
		assertTrue(lastMessage(r).contains("Deadlock"), lastMessage(r));
		// a1 => b2 only agrees with the order that already exists, so it is accepted.
		assertTrue(ToggleSyncEdge.isPossible(t, t.getNode(a1), t.getNode(b2)));

		ChangeableTemplate xor = ChangeableTemplateTest.xorBlock();
		// x fills the empty branch of the XOR block, opposite node 3.
		int x = insert(xor, 2, 4).getID();
		assertFalse(ToggleSyncEdge.isPossible(xor, xor.getNode(3), xor.getNode(x)), "branches of an XOR block");
	}

	@Test
	void onAnInstanceTheTargetMustNotHaveStarted()
	{
		ChangeableTemplate t = ChangeableTemplateTest.nullTemplate();
		int[] ids = ChangeableTemplateTest.andBlock(t);
		// A running target refuses the sync edge, while a running source does not.
		assertFalse(ToggleSyncEdge.isPossible(InsertNodeTest.instance(t, Collections.singletonMap(ids[2], NodeState.NS_RUNNING)),
				t.getNode(ids[1]), t.getNode(ids[2])));
		assertTrue(ToggleSyncEdge.isPossible(InsertNodeTest.instance(t, Collections.singletonMap(ids[1], NodeState.NS_RUNNING)),
				t.getNode(ids[1]), t.getNode(ids[2])));
	}
}
