/*
 * Checks that hiding a node stores the HIDDEN value in its visibility user attribute and fires
 * in-edge and out-edge property changes for that node. Every template change runs between
 * StartTransaction and EndTransaction, with the factory from InsertNodeTest registered for the
 * whole class. The recorder proxy stands in for the update manager and turns each two-argument
 * firePropertyChange call on a node into a "nodeID:property" string that the assertions search.
 */
package de.bellero.adept2.core.changeoperations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.core.updatemanager.UpdateManager.NodeProperties;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.defaultimplementation.ChangeableTemplateTest;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Hiding or showing a node stores its visibility and tells the update manager which edges the views must draw anew.
 */
class ToggleNodeVisibilityTest
{
	@BeforeAll
	static void factory() throws Exception
	{
		// Template operations here need the factory that InsertNodeTest provides, so it is
		// registered before the first test and removed again after the last one.
		InsertNodeTest.registerFactory();
	}

	@AfterAll
	static void noFactory() throws Exception
	{
		InsertNodeTest.unregisterFactory();
	}

	/** An update manager that records the node properties fired with two arguments as "nodeID:property". */
	static UpdateManager recorder(List<String> fired)
	{
		return (UpdateManager) Proxy.newProxyInstance(UpdateManager.class.getClassLoader(), new Class<?>[] { UpdateManager.class },
				(proxy, method, args) -> {
					// Only the two-argument overload with a Node first is recorded. Every other
					// call, such as one for the template or with more arguments, is silently
					// ignored.
					if (method.getName().equals("firePropertyChange") && args.length == 2 && args[0] instanceof Node)
					{
						fired.add(((Node) args[0]).getID() + ":" + args[1]);
					}
					// Every method answers null, so only void or object-returning UpdateManager
					// methods may be invoked through this proxy.
					return null;
				});
	}

	@Test
	void hidingANodeRefreshesItsIncomingAndOutgoingEdges()
	{
		ChangeableTemplate t = ChangeableTemplateTest.nullTemplate();
		StartTransaction.performOperation(t, null);
		// The node goes in between start and end node in a transaction of its own, before
		// recording starts, so the fired list holds only what the toggle produces.
		int a = InsertNode.performOperation(null, t, t.getStartNode(), t.getEndNode()).getID();
		EndTransaction.performOperation(t, null);

		List<String> fired = new ArrayList<>();
		StartTransaction.performOperation(t, null);
		// Passing true hides the node, as the HIDDEN assertion below confirms.
		ToggleNodeVisibility.performOperation(t, a, true, recorder(fired));
		EndTransaction.performOperation(t, null);

		assertEquals(ToggleNodeVisibility.HIDDEN, t.getNode(a).getUserAttributeValue(ToggleNodeVisibility.PROPERTY_VISIBILITY));
		// The recorded list is the failure message, so a missing entry shows what was fired
		// instead.
		assertTrue(fired.contains(a + ":" + NodeProperties.NODE_IN_EDGES), fired.toString());
		assertTrue(fired.contains(a + ":" + NodeProperties.NODE_OUT_EDGES), fired.toString());
	}
}
