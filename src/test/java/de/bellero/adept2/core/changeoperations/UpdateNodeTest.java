/*
 * Tests the change operation that sets a node's staff assignment rule from a detached node
 * carrying the new value. The tests check that the rule reaches the template's node with the same
 * ID, and that the start node, rules with a %i:...% reference and a running node refuse it.
 * Properties that this operation does not handle throw IllegalArgumentException.
 */
package de.bellero.adept2.core.changeoperations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.model.globals.ProcessConstants.NodeProperty;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.defaultimplementation.ChangeableTemplateTest;
import de.bellero.adept2.model.processmodel.defaultimplementation.DefaultProcessModelFactory;

import java.util.Collections;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * The change operation that sets a node's staff assignment rule, and where it is refused.
 */
class UpdateNodeTest
{
	static Node changed(int id, String rule)
	{
		// Builds a detached node with only an ID, a name and a rule; UpdateNode reads the property
		// from it and applies it to the template node with the same ID.
		return ChangeableTemplateTest.PMF.createNode(id, "a", "", rule, null, false, null, null, null, null, null, null, null, null);
	}

	@Test
	void staffAssignmentRuleIsSet()
	{
		ChangeableTemplate t = ChangeableTemplateTest.xorBlock();
		Node a = changed(3, "Agent(userName='meier')");
		assertTrue(UpdateNode.isPossible(t, a, NodeProperty.STAFF_ASSIGNMENT_RULE));
		UpdateNode.performOperation(t, a, NodeProperty.STAFF_ASSIGNMENT_RULE);
		assertEquals("Agent(userName='meier')", t.getNode(3).getStaffAssignmentRule());
	}

	@Test
	void refusedForStartNodeIdParameterReferencesAndStartedNodes()
	{
		ChangeableTemplate t = ChangeableTemplateTest.xorBlock();
		// Node 0, the start node, takes no staff assignment rule.
		assertFalse(UpdateNode.isPossible(t, changed(0, "Agent(id=1)"), NodeProperty.STAFF_ASSIGNMENT_RULE));
		// ID is not an updatable property, and asking about it throws rather than returning false.
		assertThrows(IllegalArgumentException.class, () -> UpdateNode.isPossible(t, changed(3, ""), NodeProperty.ID));
		// A rule that refers to a parameter through %i:...% is refused.
		assertFalse(UpdateNode.isPossible(t, changed(3, "Agent(id=%i:agentID%)"), NodeProperty.STAFF_ASSIGNMENT_RULE));
		// names go through UpdateNodeSystemDependency
		assertThrows(IllegalArgumentException.class, () -> UpdateNode.performOperation(t, changed(3, ""), NodeProperty.NAME));

		DefaultProcessModelFactory pmf = new DefaultProcessModelFactory(null);
		pmf.setCreateChangeable(true);
		// Built the same way as InsertNodeTest.instance, with node 3 running.
		ChangeableInstance running = (ChangeableInstance) pmf.createInstance(UUID.randomUUID(), UUID.randomUUID(), "i", false, null, t, null,
				null, null, 0, Collections.singletonMap(3, NodeState.NS_RUNNING), null, null, null, null, null, null, null);
		assertFalse(UpdateNode.isPossible(running, changed(3, "Agent(id=1)"), NodeProperty.STAFF_ASSIGNMENT_RULE));
	}
}
