/*
 * Tests the operation that connects a data element to an activity node. The fixture template holds
 * one activity with three inputs (one STRING, two INTEGER) and one STRING output, and element adds
 * typed data elements to it. The tests check that the edge binds to the single free parameter of
 * the element's type. They also check that a missing parameter, two fitting ones, a repeated
 * element, a read at the start node and a started node refuse it.
 */
package de.bellero.adept2.core.changeoperations;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecksTest;
import de.bellero.adept2.core.checks.processmodel.dataflow.WriterExistsCheck;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.defaultimplementation.ChangeableTemplateTest;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Connecting a data element to an activity: the edge is bound to the one free parameter of the element's type;
 * it is refused without such a parameter, where two would fit, twice for one access type, for a read at the
 * start node and on a node that has started.
 */
class InsertDataEdgeTest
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

	/** start -> act(in: s STRING, n INTEGER, m INTEGER; out: r STRING) -> end */
	static ChangeableTemplate template()
	{
		// The activity has inputs s STRING, n INTEGER and m INTEGER and output r STRING, so a
		// STRING read has one fit and an INTEGER read has two.
		Activity act = AllExecutableComponentChecksTest.activity("de.bellero.Test", "run", "NullContext", AllExecutableComponentChecksTest.conf(),
				AllExecutableComponentChecksTest.params(param("s", AdeptDataType.STRING), param("n", AdeptDataType.INTEGER),
						param("m", AdeptDataType.INTEGER)),
				AllExecutableComponentChecksTest.params(param("r", AdeptDataType.STRING)));
		// the connectors of the parameters, as assigning the activity gives them
		Map<AccessType, Map<String, Integer>> connectors = new HashMap<>();
		// Connectors are kept per access type and parameter name; the numbers 0 to 3 are given to
		// the node when it is created, so every parameter has a connector that a data edge can
		// bind to.
		connectors.put(AccessType.READ, new HashMap<>());
		connectors.put(AccessType.WRITE, new HashMap<>());
		connectors.get(AccessType.READ).put("s", 0);
		connectors.get(AccessType.READ).put("n", 1);
		connectors.get(AccessType.READ).put("m", 2);
		connectors.get(AccessType.WRITE).put("r", 3);
		ChangeableTemplate t = ChangeableTemplateTest.nullTemplate();
		t.startTransaction();
		// The direct edge start -> end is removed first so that the activity can be chained
		// between them; the edits use the template's raw transaction, not the change operations.
		t.removeEdge(0, 1, EdgeType.ET_CONTROL);
		// Integer.MIN_VALUE is passed as the node ID and the ID returned by addNode is used; the
		// tests below reach the activity as node 2.
		int id = t.addNode(ChangeableTemplateTest.PMF.createNode(Integer.MIN_VALUE, "act", "", "", act, false, null, null, null, connectors,
				null, null, null, null)).getID();
		t.addEdge(0, id, ChangeableTemplateTest.PMF.createEdge(EdgeType.ET_CONTROL, 0, null));
		t.addEdge(id, 1, ChangeableTemplateTest.PMF.createEdge(EdgeType.ET_CONTROL, 0, null));
		t.endTransaction();
		return t;
	}

	static ProcessModelParameter param(String name, AdeptDataType type)
	{
		// Each parameter carries only a name and a type, with IDENTIFIER_NOT_SET as its
		// identifier.
		return ChangeableTemplateTest.PMF.createProcessModelParameter(name, "", type, null, ProcessConstants.IDENTIFIER_NOT_SET, false, false,
				false, null, AllExecutableComponentChecksTest.conf(), null, null);
	}

	static DataElement element(ChangeableTemplate t, AdeptDataType type)
	{
		// The name is "d" plus the type, so elements of different types get different names, and
		// two elements of one type get the same name.
		return t.addDataElement(ChangeableTemplateTest.PMF.createDataElement(Integer.MIN_VALUE, "d" + type, type, "", null, null, ProcessConstants.IDENTIFIER_NOT_SET,
				false, false, null, null, null));
	}

	@Test
	void edgeIsBoundToTheOneFittingParameter()
	{
		ChangeableTemplate t = template();
		Node act = t.getNode(2);
		DataElement s = element(t, AdeptDataType.STRING);
		assertTrue(InsertDataEdge.isPossible(t, act, s, AccessType.READ));
		InsertDataEdge.performOperation(null, t, act, s, AccessType.READ);
		// s is now read only by the activity, and two of its three READ connectors, n and m, stay
		// free.
		assertArrayEquals(new int[] { act.getID() }, t.getNodesForDataElement(s.getID(), AccessType.READ));
		assertEquals(2, t.getUnconnectedConnectors(act.getID(), AccessType.READ).length, "n and m stay free");
		// nothing writes s before the activity
		assertFalse(new WriterExistsCheck().performCheck(t, new NodeRelations(t), null));

		// Each access type is asked separately: the free output r takes a write, and the start
		// node can write the element as a process input.
		assertTrue(InsertDataEdge.isPossible(t, act, s, AccessType.WRITE), "the output r");
		assertTrue(InsertDataEdge.isPossible(t, t.getNode(0), s, AccessType.WRITE), "a process input");
		assertFalse(InsertDataEdge.isPossible(t, t.getNode(0), s, AccessType.READ), "read at the start");
		assertFalse(InsertDataEdge.isPossible(t, t.getNode(1), s, AccessType.WRITE), "write at the end");
	}

	@Test
	void refusedWithoutOrWithSeveralFittingParameters()
	{
		ChangeableTemplate t = template();
		Node act = t.getNode(2);
		// No BOOLEAN input exists, and an INTEGER fits both n and m, so both reads are refused.
		assertFalse(InsertDataEdge.isPossible(t, act, element(t, AdeptDataType.BOOLEAN), AccessType.READ), "no BOOLEAN input");
		DataElement i = element(t, AdeptDataType.INTEGER);
		assertFalse(InsertDataEdge.isPossible(t, act, i, AccessType.READ), "n or m");
		// bound to n, the element is not read a second time through m
		InsertDataEdge.performOperation(null, t, act, i, act.getExecutableBusinessProcess().getParameter("n", AccessType.READ), AccessType.READ);
		assertFalse(InsertDataEdge.isPossible(t, act, i, AccessType.READ), "the same element twice");
	}

	@Test
	void refusedOnAStartedNode()
	{
		ChangeableTemplate t = template();
		DataElement s = element(t, AdeptDataType.STRING);
		// RUNNING on the activity refuses the edge, while ACTIVATED, not yet started, allows it.
		assertFalse(InsertDataEdge.isPossible(InsertNodeTest.instance(t, Collections.singletonMap(2, NodeState.NS_RUNNING)), t.getNode(2), s,
				AccessType.READ));
		assertTrue(InsertDataEdge.isPossible(InsertNodeTest.instance(t, Collections.singletonMap(2, NodeState.NS_ACTIVATED)), t.getNode(2), s,
				AccessType.READ));
	}
}
