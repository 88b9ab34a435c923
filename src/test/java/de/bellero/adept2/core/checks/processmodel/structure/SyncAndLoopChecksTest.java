/*
 * Builds AND and XOR blocks, adds sync or loop edges, and runs either the full runner from
 * TemplateChecksTest or KF5Check alone, counting entries per structural check ID. The change
 * operation factory is registered once before all tests and unregistered after them.
 */
package de.bellero.adept2.core.checks.processmodel.structure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import de.bellero.adept2.core.changeoperations.CreateSurroundingBlock;
import de.bellero.adept2.core.changeoperations.InsertNodeTest;
import de.bellero.adept2.core.checks.processmodel.TemplateChecksTest;
import de.bellero.adept2.model.globals.ProcessConstants.BlockType;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.defaultimplementation.ChangeableTemplateTest;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.util.CheckReport;

import java.net.URI;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The structure checks of sync edges and loops: a sync edge joins branches of an AND block only, sync edges
 * close no cycle and cross no loop body, a loop edge runs from a loop end to its loop start.
 */
class SyncAndLoopChecksTest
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

	static void sync(ChangeableTemplate t, int src, int dest)
	{
		t.startTransaction();
		// Each sync edge gets its own transaction, so it can be added to a template that is
		// already complete.
		t.addEdge(src, dest, ChangeableTemplateTest.PMF.createEdge(EdgeType.ET_SYNC, 0, null));
		t.endTransaction();
	}

	static int entries(CheckReport r, String checkID)
	{
		return r.getEntriesForCheckID(checkID).size();
	}

	@Test
	void syncEdgeOnlyBetweenBranchesOfAnAndBlock()
	{
		// start -> (x | y) -> join, as XOR block: the sync edge between its branches fails
		ChangeableTemplate t = ChangeableTemplateTest.xorBlock();
		// Node 3 is taken as the XOR block's branch node, and 2 and 4 as its split and join, as
		// the edge edits below assume.
		Node x = t.getNode(3);
		t.startTransaction();
		int y = t.addNode(ChangeableTemplateTest.node("y")).getID();
		t.removeEdge(2, 4, EdgeType.ET_CONTROL);
		t.addEdge(2, y, ChangeableTemplateTest.PMF.createEdge(EdgeType.ET_CONTROL, 1, null));
		t.addEdge(y, 4, ChangeableTemplateTest.PMF.createEdge(EdgeType.ET_CONTROL, 0, null));
		// Branch data and split node 2 are set for y, so the entries counted come from the sync
		// edge.
		t.setBranchID(y, y, true, 0);
		t.setSplitNodeID(y, y, 2);
		t.endTransaction();
		sync(t, x.getID(), y);
		CheckReport r = TemplateChecksTest.check(t, false);
		// Two entries: one for the missing AND split and one for the missing AND join.
		assertEquals(2, entries(r, "Structural check 5"), "no AND split, no AND join");
	}

	/** A sync edge from outside every block (here the start node) has no branches: reported, not thrown. */
	@Test
	void syncEdgeWithoutBranchesIsReported()
	{
		ChangeableTemplate t = ChangeableTemplateTest.nullTemplate();
		int[] ids = ChangeableTemplateTest.andBlock(t);
		// Start node 0 lies outside every block.
		sync(t, 0, ids[1]);
		CheckReport r = new CheckReport(URI.create("adept2://localhost/"));
		// KF5Check runs alone here, so the single entry is its own.
		assertFalse(new KF5Check().performCheck(t, new NodeRelations(t), r));
		assertEquals(1, entries(r, "Structural check 5"), r.getReportSummary());
	}

	@Test
	void syncEdgesCloseNoCycle()
	{
		ChangeableTemplate t = ChangeableTemplateTest.nullTemplate();
		int[] ids = ChangeableTemplateTest.andBlock(t);
		// A single sync edge a -> b passes; adding b -> a afterwards closes a cycle.
		sync(t, ids[1], ids[2]);
		TemplateChecksTest.check(t, true);
		sync(t, ids[2], ids[1]);
		CheckReport r = TemplateChecksTest.check(t, false);
		// a and b each reach themselves forwards and backwards
		assertEquals(4, entries(r, "Structural check 4 - sync"), r.getReportSummary());
		assertEquals(0, entries(r, "Structural check 4"), "the control edges alone have no cycle");
	}

	@Test
	void syncEdgeMayNotLeaveALoop()
	{
		ChangeableTemplate t = ChangeableTemplateTest.nullTemplate();
		int[] ids = ChangeableTemplateTest.andBlock(t);
		t.startTransaction();
		// Wraps a alone in a loop block. loop[0] and loop[1] serve as loop start and loop end,
		// since the loop edge removed below runs from loop[1] to loop[0].
		Node[] loop = CreateSurroundingBlock.performOperation(null, t, t.getNode(ids[1]), t.getNode(ids[1]), BlockType.LOOP_BLOCK);
		t.endTransaction();
		TemplateChecksTest.check(t, true);

		// A sync edge from a, inside the loop, to b, outside it, gives one structural check 7
		// entry.
		sync(t, ids[1], ids[2]);
		CheckReport r = TemplateChecksTest.check(t, false);
		assertEquals(1, entries(r, "Structural check 7"));

		// a loop edge must run from a loop end back to a loop start
		t.startTransaction();
		t.removeEdge(ids[1], ids[2], EdgeType.ET_SYNC);
		t.removeEdge(loop[1].getID(), loop[0].getID(), EdgeType.ET_LOOP);
		// Once the sync edge and the real loop edge are gone, a loop edge from the join to the
		// split, neither of them a loop node, gives one entry.
		t.addEdge(ids[3], ids[0], ChangeableTemplateTest.PMF.createEdge(EdgeType.ET_LOOP, 1, null));
		t.endTransaction();
		r = TemplateChecksTest.check(t, false);
		assertEquals(1, entries(r, "Structural check 7"), r.getReportSummary());
	}
}
