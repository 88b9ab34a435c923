/*
 * Builds changeable templates with the change primitives inside a transaction and checks the
 * structure the template derives from them: successors and predecessors by edge type, topological
 * IDs, branch IDs, transitive predecessors and the smallest enclosing block. The block builders
 * and the factory here are shared with other tests, which rely on the node IDs they produce.
 * Primitives used against their rules throw, and transactions may neither nest nor end before they
 * start.
 */
package de.bellero.adept2.model.processmodel.defaultimplementation;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.globals.ProcessConstants.NodeType;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.Node;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

/**
 * A changeable template: an AND block built with the change primitives, the structure it gets (topological order,
 * branches, block of a node set) and the refusals of the primitives.
 */
public class ChangeableTemplateTest
{
	/**
	 * Shared by other tests for creating nodes, edges, instances and parameters; it is not set to
	 * create changeable templates, which nullTemplate does on its own factory.
	 */
	public static final DefaultProcessModelFactory PMF = new DefaultProcessModelFactory(null);

	/** start -> split -> (a | b) -> join -> end; returns {split, a, b, join}. */
	public static int[] andBlock(ChangeableTemplate t)
	{
		// The null template holds start 0 and end 1, joined by a control edge; the four new nodes
		// take the next IDs.
		t.startTransaction();
		int split = t.addNode(node("split")).getID();
		int a = t.addNode(node("a")).getID();
		int b = t.addNode(node("b")).getID();
		int join = t.addNode(node("join")).getID();
		// The direct start-to-end edge must go first, since adding a control edge that already
		// exists throws.
		t.removeEdge(0, 1, EdgeType.ET_CONTROL);
		int[][] edges = { { 0, split }, { split, a }, { split, b }, { a, join }, { b, join }, { join, 1 } };
		for (int[] e : edges)
		{
			t.addEdge(e[0], e[1], PMF.createEdge(EdgeType.ET_CONTROL, 0, null));
		}
		t.setNodeType(split, NodeType.NT_AND_SPLIT);
		t.setNodeType(join, NodeType.NT_AND_JOIN);
		// Links split and join as the two ends of one block, which getMinBlock later returns.
		t.setCorrespondingBlockNode(split, join);
		for (int branchNode : new int[] { a, b })
		{
			// Each branch node is tied to its split; the template then reports branch IDs 1 and 2
			// for a and b.
			t.setBranchID(branchNode, branchNode, true, 0);
			t.setSplitNodeID(branchNode, branchNode, split);
		}
		t.endTransaction();
		return new int[] { split, a, b, join };
	}

	/** start -> xor split -> (a | empty branch) -> xor join -> end, with the node IDs 2, 3, 4. */
	public static ChangeableTemplate xorBlock()
	{
		ChangeableTemplate t = nullTemplate();
		t.startTransaction();
		int split = t.addNode(node("split")).getID();
		int a = t.addNode(node("a")).getID();
		int join = t.addNode(node("join")).getID();
		t.removeEdge(0, 1, EdgeType.ET_CONTROL);
		// The split-to-join edge forms the empty branch, so only a gets a branch and a split node.
		int[][] edges = { { 0, split }, { split, a }, { split, join }, { a, join }, { join, 1 } };
		for (int[] e : edges)
		{
			t.addEdge(e[0], e[1], PMF.createEdge(EdgeType.ET_CONTROL, 0, null));
		}
		t.setNodeType(split, NodeType.NT_XOR_SPLIT);
		t.setNodeType(join, NodeType.NT_XOR_JOIN);
		t.setCorrespondingBlockNode(split, join);
		t.setBranchID(a, a, true, 0);
		t.setSplitNodeID(a, a, split);
		t.endTransaction();
		return t;
	}

	public static Node node(String name)
	{
		// addNode returns the node as inserted, and the builders use only its getID.
		return PMF.createNode(Integer.MIN_VALUE, name, "", "", null, false, null, null, null, null, null, null, null, null);
	}

	public static ChangeableTemplate nullTemplate()
	{
		DefaultProcessModelFactory pmf = new DefaultProcessModelFactory(null);
		// Set so that the null template can be cast to ChangeableTemplate; using a separate
		// factory leaves PMF unchanged.
		pmf.setCreateChangeable(true);
		return (ChangeableTemplate) pmf.createNullTemplate(null);
	}

	@Test
	void blockInsertedByPrimitivesGetsOrderBranchesAndBlock()
	{
		ChangeableTemplate t = nullTemplate();
		int[] ids = andBlock(t);
		int split = ids[0], a = ids[1], b = ids[2], join = ids[3];

		assertEquals(new HashSet<>(Arrays.asList(a, b)), set(t.getSuccByEdgeType(split, EdgeType.ET_CONTROL)));
		assertEquals(new HashSet<>(Arrays.asList(a, b)), set(t.getPredByEdgeType(join, EdgeType.ET_CONTROL)));
		assertEquals(0, t.getSuccByEdgeType(split, EdgeType.ET_SYNC).length);
		// topological order: the branches between split and join, the end node last
		assertEquals(1, t.getNodeTopologicalID(split));
		assertEquals(4, t.getNodeTopologicalID(join));
		assertEquals(5, t.getNodeTopologicalID(1));
		assertEquals(join, t.getNodeIDForTopologicalID(4));
		// new branch IDs above those of the null template
		assertEquals(new HashSet<>(Arrays.asList(1, 2)), new HashSet<>(Arrays.asList(t.getNodeBranchID(a), t.getNodeBranchID(b))));

		// The first argument is the later node: join has a as a transitive predecessor, and a has
		// start 0.
		assertTrue(t.isTransPredOf(join, a, EdgeType.ET_CONTROL));
		assertTrue(t.isTransPredOf(a, 0, EdgeType.ET_CONTROL));
		assertFalse(t.isTransPredOf(a, join, EdgeType.ET_CONTROL));
		// parallel branches are no predecessors of each other
		assertFalse(t.isTransPredOf(b, a, EdgeType.ET_CONTROL));
		// Without edge types given, b and a stay unordered, while b still precedes the join.
		assertFalse(t.isTransPredOf(b, a));
		assertTrue(t.isTransPredOf(join, b));

		// the smallest block around two branches is the AND block, around one node that node
		assertArrayEquals(new int[] { split, join }, t.getMinBlock(new HashSet<>(Arrays.asList(t.getNode(a), t.getNode(b)))));
		assertArrayEquals(new int[] { a, a }, t.getMinBlock(new HashSet<>(Arrays.asList(t.getNode(a)))));
		assertArrayEquals(new int[] { split, join }, t.getMinBlock(new HashSet<>(Arrays.asList(t.getNode(split)))));
		// A set spanning start and a branch node fits only the whole template, start 0 to end 1.
		assertArrayEquals(new int[] { 0, 1 }, t.getMinBlock(new HashSet<>(Arrays.asList(t.getNode(0), t.getNode(a)))));
		// An empty set gives an empty array, not null.
		assertArrayEquals(new int[] {}, t.getMinBlock(new HashSet<>()));
	}

	@Test
	void nodeInABranchPrecedesTheEndNode()
	{
		ChangeableTemplate t = nullTemplate();
		int a = andBlock(t)[1];
		assertTrue(t.isTransPredOf(1, a, EdgeType.ET_CONTROL));
	}

	@Test
	void primitivesRefuseWhatWouldBreakTheGraph()
	{
		ChangeableTemplate t = nullTemplate();
		// Start and end are already joined in the null template, so this duplicate edge throws.
		assertThrows(RuntimeException.class, () -> t.addEdge(0, 1, PMF.createEdge(EdgeType.ET_CONTROL, 0, null)));
		assertThrows(IllegalArgumentException.class, () -> t.addEdge(0, 7, PMF.createEdge(EdgeType.ET_CONTROL, 0, null)));
		assertThrows(IllegalArgumentException.class, () -> t.removeEdge(1, 0, EdgeType.ET_CONTROL));
		assertThrows(IllegalArgumentException.class, () -> t.removeNode(7));
		assertThrows(IllegalArgumentException.class, () -> t.setBranchID(0, 0, true, 0));
		// ET_LOOP is refused as the edge type of a transitive predecessor check.
		assertThrows(IllegalArgumentException.class, () -> t.isTransPredOf(1, 0, EdgeType.ET_LOOP));
		assertThrows(IllegalArgumentException.class,
				() -> t.isTransPredOf(1, 0, EdgeType.ET_CONTROL, EdgeType.ET_SYNC, EdgeType.ET_CONTROL));
		// Ending with no open transaction throws, as does starting a second one while one is open.
		assertThrows(RuntimeException.class, t::endTransaction);
		t.startTransaction();
		assertThrows(RuntimeException.class, t::startTransaction);
	}

	/**
	 * Turns an ID array into a set so that comparisons ignore the order of successors and
	 * predecessors.
	 */
	static HashSet<Integer> set(int[] ids)
	{
		HashSet<Integer> ret = new HashSet<>();
		for (int id : ids)
		{
			ret.add(id);
		}
		return ret;
	}
}
