/*
 * Tests inserting a node into one control edge on templates and instances, and provides fixtures
 * that the other change operation tests share. registerFactory and unregisterFactory put a
 * registry into the static field of ModelFactoryRegistry and take it out again; every test class
 * here calls them around its tests. instance builds a changeable instance of a template with given
 * node states.
 */
package de.bellero.adept2.core.changeoperations;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.core.checks.processmodel.TemplateChecksTest;
import de.bellero.adept2.model.ModelFactoryRegistry;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.defaultimplementation.ChangeableTemplateTest;
import de.bellero.adept2.model.processmodel.defaultimplementation.DefaultProcessModelFactory;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Inserting a node serially into a control edge: on a template the block and branch of the edge are kept, on an
 * instance the activation moves to the new node and a started successor refuses it.
 */
public class InsertNodeTest
{
	/**
	 * The change operations create their nodes and edges with the process model factory of the JVM's model
	 * factory registry; this registry hands out the default factory without reading a configuration.
	 */
	@BeforeAll
	public static void registerFactory() throws Exception
	{
		// Unsafe.allocateInstance creates a FactoryOnly without running any constructor, so the
		// superclass constructor with its null arguments never runs.
		Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		unsafeField.setAccessible(true);
		Object unsafe = unsafeField.get(null);
		Object registry = unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, FactoryOnly.class);
		// The object goes into the private static field modelFactoryRegistry through reflection,
		// and it stays there for every class in the JVM until unregisterFactory clears it.
		Field instance = ModelFactoryRegistry.class.getDeclaredField("modelFactoryRegistry");
		instance.setAccessible(true);
		instance.set(null, registry);
	}

	@AfterAll
	public static void unregisterFactory() throws Exception
	{
		Field instance = ModelFactoryRegistry.class.getDeclaredField("modelFactoryRegistry");
		instance.setAccessible(true);
		// The field is shared by every test class, so a class that clears it while another is
		// still running would leave that other class without a factory.
		instance.set(null, null);
	}

	/**
	 * Only getProcessModelFactory is overridden: it ignores the instance name and always returns
	 * the shared test factory.
	 */
	static class FactoryOnly extends ModelFactoryRegistry
	{
		/**
		 * registerFactory never runs this constructor, because it allocates the object directly.
		 */
		FactoryOnly() throws Exception
		{
			super(null, null, null);
		}

		@Override
		public ProcessModelFactory getProcessModelFactory(String usingInstanceName)
		{
			return ChangeableTemplateTest.PMF;
		}
	}

	public static ChangeableInstance instance(ChangeableTemplate t, Map<Integer, NodeState> states)
	{
		// A new factory with createChangeable set makes createInstance return a changeable
		// instance, which the cast relies on; the map gives node states by node ID.
		DefaultProcessModelFactory pmf = new DefaultProcessModelFactory(null);
		pmf.setCreateChangeable(true);
		return (ChangeableInstance) pmf.createInstance(UUID.randomUUID(), UUID.randomUUID(), "i", false, null, t, null, null, null, 0, states,
				null, null, null, null, null, null, null);
	}

	@Test
	void nodeInsertedIntoABranchBelongsToIt()
	{
		ChangeableTemplate t = ChangeableTemplateTest.nullTemplate();
		int[] ids = ChangeableTemplateTest.andBlock(t);
		// andBlock returns the split, the two branch nodes and the join, in that order.
		int split = ids[0], a = ids[1], join = ids[3];
		assertTrue(InsertNode.isPossible(t, t.getNode(a), t.getNode(join)));
		assertFalse(InsertNode.isPossible(t, t.getNode(split), t.getNode(join)), "no edge between split and join");

		StartTransaction.performOperation(t, null);
		Node x = InsertNode.performOperation(null, t, t.getNode(a), t.getNode(join));
		EndTransaction.performOperation(t, null);
		// x now lies between a and join, on a's branch and under the same split.
		assertArrayEquals(new int[] { x.getID() }, t.getSuccByEdgeType(a, EdgeType.ET_CONTROL));
		assertArrayEquals(new int[] { join }, t.getSuccByEdgeType(x.getID(), EdgeType.ET_CONTROL));
		assertEquals(t.getNodeBranchID(a), t.getNodeBranchID(x.getID()));
		assertEquals(split, t.getNodeSplitNodeID(x.getID()));
		TemplateChecksTest.check(t, true);

		// behind the split: the branch of the split's successor
		StartTransaction.performOperation(t, null);
		Node y = InsertNode.performOperation(null, t, t.getNode(split), t.getNode(a));
		EndTransaction.performOperation(t, null);
		assertEquals(t.getNodeBranchID(a), t.getNodeBranchID(y.getID()));
		TemplateChecksTest.check(t, true);
	}

	@Test
	void nodeInsertedIntoTheEmptyBranchOpensABranch()
	{
		ChangeableTemplate t = ChangeableTemplateTest.xorBlock();
		StartTransaction.performOperation(t, null);
		Node x = InsertNode.performOperation(null, t, t.getNode(2), t.getNode(4));
		EndTransaction.performOperation(t, null);
		TemplateChecksTest.check(t, true);
		int branch = t.getNodeBranchID(x.getID());
		// The new node shares neither the branch of node 3 on the other path nor the branch of
		// split 2 itself.
		assertFalse(branch == t.getNodeBranchID(3) || branch == t.getNodeBranchID(2), "branch " + branch);
		assertEquals(2, t.getNodeSplitNodeID(x.getID()));
	}

	@Test
	void onAnInstanceTheActivationMovesToTheNewNode()
	{
		ChangeableTemplate t = ChangeableTemplateTest.xorBlock();
		ChangeableInstance i = instance(t, Collections.singletonMap(3, NodeState.NS_ACTIVATED));
		assertTrue(InsertNode.isPossible(i, t.getNode(2), t.getNode(3)));
		// On an instance the operation is called directly, with no transaction pair.
		Node x = InsertNode.performOperation(null, i, t.getNode(2), t.getNode(3));
		// The activation of node 3 passes to x, and 3 goes back to NS_NOT_ACTIVATED.
		assertEquals(NodeState.NS_ACTIVATED, i.getNodeState(x.getID()));
		assertEquals(NodeState.NS_NOT_ACTIVATED, i.getNodeState(3));

		// a started successor or a skipped predecessor refuse the insertion
		ChangeableTemplate t2 = ChangeableTemplateTest.xorBlock();
		assertFalse(InsertNode.isPossible(instance(t2, Collections.singletonMap(3, NodeState.NS_RUNNING)), t2.getNode(2), t2.getNode(3)));
		// Here the edge asked for is 3 -> 4, with a skipped node 3 as the predecessor.
		assertFalse(InsertNode.isPossible(instance(t2, Collections.singletonMap(3, NodeState.NS_SKIPPED)), t2.getNode(3), t2.getNode(4)));
	}
}
