/*
 * Builds a small tree of TreeObject nodes by hand and checks it through the view's content and
 * label providers, then through change listeners. As the declarations use them, TreeObject's type
 * arguments are the node's own data, its parent's data and its children's data: a template node
 * holds TemplateData below the String root and above InstanceData. Listeners are put on the root
 * with addListenerIncludingSubtree. Each event's source is the node a child was added to, and
 * removal detaches both the node and its listeners.
 */
package de.bellero.adept2.ui.loadedinstancesview.view;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import de.bellero.adept2.ui.loadedinstancesview.models.InstanceData;
import de.bellero.adept2.ui.loadedinstancesview.models.TemplateData;
import de.bellero.adept2.ui.loadedinstancesview.models.TreeModelChangeListener;
import de.bellero.adept2.ui.loadedinstancesview.models.TreeObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * The loaded instances tree as the view shows it: root, template nodes, instance nodes, template nodes of
 * sub-instances; the content provider hands out the levels below the root, the label is the data's name, and a
 * listener put on the shown tree hears of every node added later, also below nodes added after it.
 */
class LoadedInstancesTreeTest
{
	@Test
	void treeLevelsLabelsAndChangeNotification()
	{
		TreeObject<String, String, TemplateData> root = new TreeObject<>("execution manager");
		TreeObject<TemplateData, String, InstanceData> order = new TreeObject<>(new TemplateData(UUID.randomUUID(), "Order"));
		TreeObject<InstanceData, TemplateData, TemplateData> order1 = new TreeObject<>(new InstanceData(UUID.randomUUID(), "Order 1"));
		root.addChild(order);
		order.addChild(order1);

		// The providers are nested classes of LoadedInstancesView and are used here without a
		// viewer.
		LoadedInstancesView.ViewContentProvider cp = new LoadedInstancesView.ViewContentProvider();
		LoadedInstancesView.ViewLabelProvider lp = new LoadedInstancesView.ViewLabelProvider();
		// getElements on the root gives its children, not the root itself.
		assertArrayEquals(new Object[] { order }, cp.getElements(root));
		assertArrayEquals(new Object[] { order1 }, cp.getChildren(order));
		assertEquals(0, cp.getChildren(order1).length);
		assertFalse(cp.hasChildren(order1));
		assertSame(order, cp.getParent(order1));
		// An element that is not a TreeObject has no parent: the result is null, not an exception.
		assertNull(cp.getParent("no node"));
		// The label is the name inside the node's InstanceData.
		assertEquals("Order 1", lp.getText(order1));

		// a listener on the whole tree hears of a child added below an existing node and below that new node
		List<Object> sources = new ArrayList<>();
		// Records each event's source, which is the node a child was added to.
		TreeModelChangeListener l = e -> sources.add(e.getSource());
		// Registered before sub and check1 exist, yet both additions below are reported, so a node
		// added under a listened node takes on its listeners.
		root.addListenerIncludingSubtree(l);
		TreeObject<TemplateData, InstanceData, InstanceData> sub = new TreeObject<>(new TemplateData(UUID.randomUUID(), "Check"));
		order1.addChild(sub);
		TreeObject<InstanceData, TemplateData, TemplateData> check1 = new TreeObject<>(new InstanceData(UUID.randomUUID(), "Check 1"));
		sub.addChild(check1);
		// One event each, in order of addition: order1 got sub, then sub got check1.
		assertEquals(List.of(order1, sub), sources);
		assertArrayEquals(new Object[] { check1 }, cp.getChildren(sub));

		// a removed node is detached and no longer reports
		order1.removeChild(sub);
		assertNull(sub.getParent());
		sources.clear();
		sub.addChild(new TreeObject<>(new InstanceData(UUID.randomUUID(), "Check 2")));
		assertEquals(List.of(), sources);

		// taking the listener off the tree silences it
		root.removeListenerIncludingSubtree(l);
		order.addChild(new TreeObject<>(new InstanceData(UUID.randomUUID(), "Order 2")));
		assertEquals(List.of(), sources);
	}
}
