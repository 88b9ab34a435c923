/*
 * Works on the XOR template from ChangeableTemplateTest. There node 2 splits into a branch through
 * node 3 and an empty branch, a direct edge from 2 to 4, and both join at node 4. The first test
 * deletes the empty branch and checks that only the branch through 3 is left. The others build
 * templates or instances on which isPossible must answer false, and one refusal is read from a
 * CheckReport.
 */
package de.bellero.adept2.core.changeoperations;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.defaultimplementation.ChangeableTemplateTest;
import de.bellero.adept2.model.processmodel.defaultimplementation.DefaultProcessModelFactory;
import de.bellero.adept2.util.CheckReport;

import java.net.URI;
import java.util.Collections;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * The change operation that deletes the empty branch of a block, and the cases it refuses.
 */
class DeleteEmptyBranchTest
{
	@Test
	void emptyBranchIsDeleted()
	{
		ChangeableTemplate t = ChangeableTemplateTest.xorBlock();
		Node split = t.getNode(2), a = t.getNode(3), join = t.getNode(4);
		assertTrue(DeleteEmptyBranch.isPossible(t, split, join));

		DeleteEmptyBranch.performOperation(t, split, join);
		assertArrayEquals(new int[] { 3 }, t.getSuccByEdgeType(2, EdgeType.ET_CONTROL));
		// Only the direct edge from split to join is removed; the edge to 3 remains the single
		// successor.
		assertEquals(null, t.getEdge(2, 4, EdgeType.ET_CONTROL));
		// no block between an activity and the join
		assertFalse(DeleteEmptyBranch.isPossible(t, a, join));
	}

	@Test
	void theOnlyBranchOfABlockStays()
	{
		ChangeableTemplate t = ChangeableTemplateTest.xorBlock();
		// Removing node 3 and its two edges leaves the direct edge from 2 to 4 as the only branch,
		// so deleting it would leave the block with no branch.
		t.removeEdge(2, 3, EdgeType.ET_CONTROL);
		t.removeEdge(3, 4, EdgeType.ET_CONTROL);
		t.removeNode(3);
		CheckReport report = new CheckReport(URI.create("adept2://localhost/"));
		assertFalse(DeleteEmptyBranch.isPossible(t, t.getNode(2), t.getNode(4), report));
		// The refusal is recorded as exactly one entry under the check id Delete Empty Branch.
		assertEquals(1, report.getEntriesForCheckID("Delete Empty Branch").size());
	}

	@Test
	void refusedWhereTheBranchIsNotEmptyOrTheJoinHasStarted()
	{
		ChangeableTemplate and = ChangeableTemplateTest.nullTemplate();
		int[] ids = ChangeableTemplateTest.andBlock(and);
		// The AND block from andBlock has no empty branch between its split and join, so there is
		// nothing to delete.
		assertFalse(DeleteEmptyBranch.isPossible(and, and.getNode(ids[0]), and.getNode(ids[3])));

		DefaultProcessModelFactory pmf = new DefaultProcessModelFactory(null);
		pmf.setCreateChangeable(true);
		ChangeableTemplate t = ChangeableTemplateTest.xorBlock();
		for (NodeState joinState : new NodeState[] { NodeState.NS_ACTIVATED, NodeState.NS_RUNNING })
		{
			ChangeableInstance i = (ChangeableInstance) pmf.createInstance(UUID.randomUUID(), UUID.randomUUID(), "i", false, null, t, null,
					null, null, 0, Collections.singletonMap(4, joinState), null, null, null, null, null, null, null);
			// Both instances share the same template; only an activated join, not yet running,
			// lets the empty branch go.
			assertEquals(joinState == NodeState.NS_ACTIVATED, DeleteEmptyBranch.isPossible(i, t.getNode(2), t.getNode(4)));
		}
	}
}
