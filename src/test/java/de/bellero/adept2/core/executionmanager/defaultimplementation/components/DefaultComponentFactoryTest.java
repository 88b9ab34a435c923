/*
 * Builds a template whose control flow runs start, an unnamed node, a node named "Wait", then end,
 * and gives the nodes data accesses through the DataFlowChecksTest helpers. All edits happen
 * between startTransaction and endTransaction, and the shared factory is asked only afterwards.
 * For each node it asks the factory for the activity instance it would run and checks the name,
 * the component and the parameter names per access type. The same context and instance name "inst"
 * are passed on every call.
 */
package de.bellero.adept2.core.executionmanager.defaultimplementation.components;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.bellero.adept2.core.checks.processmodel.dataflow.DataFlowChecksTest;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.execution.defaultimplementation.DefaultExecutionFactory;
import de.bellero.adept2.model.execution.defaultimplementation.DefaultParameterDataContext;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.defaultimplementation.ChangeableTemplateTest;

import java.util.HashMap;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The activities the execution manager runs for nodes without an executable process: an unnamed node with data
 * edges becomes a generated form named after its ID with its read and written data as parameters, one without data
 * runs nothing; the start node hands the instance data container to the data it writes.
 */
class DefaultComponentFactoryTest
{
	/**
	 * One factory serves all calls; it is built from the test process model factory and a fresh
	 * execution factory.
	 */
	static final DefaultADEPT2DefaultComponentFactory FACTORY = new DefaultADEPT2DefaultComponentFactory(ChangeableTemplateTest.PMF,
			new DefaultExecutionFactory());

	/**
	 * Both maps start empty, so no parameter values are supplied to the factory.
	 */
	static final DefaultParameterDataContext CONTEXT = new DefaultParameterDataContext(new HashMap<>(), new HashMap<>());

	/**
	 * Collects the parameter names of one access type into a set, so the assertions ignore
	 * parameter order.
	 */
	static Set<String> names(ActivityInstance a, AccessType type)
	{
		return a.getParameters(type).stream().map(Parameter::getName).collect(Collectors.toSet());
	}

	@Test
	void nodesWithoutExecutableProcessGetFormOrNothingAndStartGetsInstanceData()
	{
		ChangeableTemplate t = ChangeableTemplateTest.nullTemplate();
		t.startTransaction();
		int form = t.addNode(ChangeableTemplateTest.node("")).getID();
		int empty = t.addNode(ChangeableTemplateTest.node("Wait")).getID();
		int first = t.getStartNode().getID();
		int last = t.getEndNode().getID();
		// Drops the direct start-to-end edge, so that the three edges added below form the single
		// chain start, form, empty, end.
		t.removeEdge(first, last, EdgeType.ET_CONTROL);
		int[][] edges = { { first, form }, { form, empty }, { empty, last } };
		for (int[] e : edges)
			t.addEdge(e[0], e[1], ChangeableTemplateTest.PMF.createEdge(EdgeType.ET_CONTROL, 0, null));
		int order = DataFlowChecksTest.dataElement(t, "order");
		int amount = DataFlowChecksTest.dataElement(t, "amount");
		DataFlowChecksTest.access(t, t.getStartNode().getID(), order, AccessType.WRITE, false);
		DataFlowChecksTest.access(t, form, order, AccessType.READ, false);
		DataFlowChecksTest.access(t, form, amount, AccessType.WRITE, true);
		t.endTransaction();

		ActivityInstance shown = (ActivityInstance) FACTORY.getDummyActivityInstance(t, t.getNode(form), CONTEXT, "inst", null);
		assertEquals("Node #" + form, shown.getName());
		assertEquals("de.bellero.form.GeneratedForm", shown.getExecutableComponentName());
		assertEquals(Set.of("order"), names(shown, AccessType.READ));
		assertEquals(Set.of("amount"), names(shown, AccessType.WRITE));
		assertEquals(true, shown.getParameter("amount", AccessType.WRITE).isOptional());

		// This node has no data edges, so it keeps its own name and runs the component "NULL".
		ActivityInstance nothing = (ActivityInstance) FACTORY.getDummyActivityInstance(t, t.getNode(empty), CONTEXT, "inst", null);
		assertEquals("Wait", nothing.getName());
		assertEquals("NULL", nothing.getExecutableComponentName());

		// Besides the data it writes, the start activity reads the single parameter
		// "InstanceDataContainer".
		ActivityInstance start = (ActivityInstance) FACTORY.getStartActivityInstance(t, t.getStartNode(), CONTEXT, "inst");
		assertEquals(Set.of("InstanceDataContainer"), names(start, AccessType.READ));
		assertEquals(Set.of("order"), names(start, AccessType.WRITE));
		assertEquals("ImplicitProceeding", start.getExecutableComponentName());
	}
}
