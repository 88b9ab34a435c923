/*
 * Sends the xor block fixture to the client side and rebuilds it. The template is converted with
 * toIlm and the transfer form is checked for node order, start and end ids, split and block links
 * and the edge count. fromIlm then rebuilds an engine template, which is compared with the
 * original node by node. The comparison covers type, branch, topological id, block node, split
 * node and control successors.
 */
package de.bellero.ilm.model.processmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.globals.ProcessConstants.NodeType;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.defaultimplementation.ChangeableTemplateTest;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * A template graph (xor block) handed to clients as ILM nodes and edges, and rebuilt from them: node types, block
 * and split nodes, branches and control edges survive the round trip.
 */
class TemplateGraphTransferTest
{
	/**
	 * Turns a successor id array into a set, so two arrays holding the same ids in another order
	 * compare equal. Duplicate ids collapse into one entry.
	 */
	static Set<Integer> set(int[] ids)
	{
		Set<Integer> s = new HashSet<>();
		for (int i : ids)
		{
			s.add(i);
		}
		return s;
	}

	@Test
	void xorBlockSurvivesRoundTrip()
	{
		ChangeableTemplate t = ChangeableTemplateTest.xorBlock();
		t.setSupervisorAgent(QualifiedAgent.create(7L, "boss", 8L, "chief"));
		// Node ids of the fixture as the asserts use them: 2 is the xor split, 4 is its block node
		// and 3 lies in a branch of the split.
		int split = 2, a = 3, join = 4;

		Template ilm = Transformation.toIlm(t);
		assertEquals(t.getID(), ilm.id);
		// The transfer node map keeps order: start 0 and end 1 come first, then split, a and join.
		assertEquals(Arrays.asList(0, 1, split, a, join), new java.util.ArrayList<>(ilm.nodes.keySet()));
		assertEquals(0, ilm.startNodeId);
		assertEquals(1, ilm.endNodeId);
		assertEquals(NodeType.NT_XOR_SPLIT, ilm.nodes.get(split).type);
		// The split points to its join through blockNodeId, and node a points back to the split
		// through splitNodeId.
		assertEquals(Integer.valueOf(join), ilm.nodes.get(split).blockNodeId);
		assertEquals(Integer.valueOf(split), ilm.nodes.get(a).splitNodeId);
		// the start node lies in no branch: it has no split node
		assertNull(ilm.nodes.get(0).splitNodeId);
		assertEquals(5, ilm.edges.size());

		de.bellero.adept2.model.processmodel.Template back = Transformation.fromIlm(ChangeableTemplateTest.PMF, ilm);
		assertEquals(t.getID(), back.getID());
		assertEquals(0, back.getStartNode().getID());
		assertEquals(1, back.getEndNode().getID());
		// The supervisor agent set on the original template, id 7, survives the round trip.
		assertEquals(7L, back.getSupervisorAgent().getAgentID());
		// Each node of the fixture is compared with its own counterpart, and the message names the
		// node that differs.
		for (int n : new int[] { 0, 1, split, a, join })
		{
			assertEquals(t.getNodeType(n), back.getNodeType(n), "type of " + n);
			assertEquals(t.getNodeBranchID(n), back.getNodeBranchID(n), "branch of " + n);
			assertEquals(t.getNodeTopologicalID(n), back.getNodeTopologicalID(n), "top id of " + n);
			assertEquals(t.getNodeCorrespondingBlockNodeID(n), back.getNodeCorrespondingBlockNodeID(n), "block node of " + n);
			assertEquals(t.getNodeSplitNodeID(n), back.getNodeSplitNodeID(n), "split node of " + n);
			assertEquals(set(t.getSuccByEdgeType(n, EdgeType.ET_CONTROL)), set(back.getSuccByEdgeType(n, EdgeType.ET_CONTROL)), "succ of " + n);
		}
	}
}
