/*
 * Uses InsertDataEdgeTest to build a template and a STRING data element and connects node 2 to it.
 * The element is then deleted, and the edges and free connectors of node 2 are read back. The
 * second test compares isPossible on instances of the same template that differ only in the state
 * of node 2, the writer.
 */
package de.bellero.adept2.core.changeoperations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Node;

import java.util.Collections;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Deleting a data element takes its data edges with it and frees the connectors they used; on an instance it is
 * refused once a node that writes the element has started.
 */
class DeleteDataElementTest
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

	@Test
	void edgesGoAndConnectorsAreFreeAgain()
	{
		ChangeableTemplate t = InsertDataEdgeTest.template();
		Node act = t.getNode(2);
		DataElement s = InsertDataEdgeTest.element(t, AdeptDataType.STRING);
		// Reading and writing each take a connector of node 2; after the write no write connector
		// is left free.
		InsertDataEdge.performOperation(null, t, act, s, AccessType.READ);
		InsertDataEdge.performOperation(null, t, act, s, AccessType.WRITE);
		assertEquals(0, t.getUnconnectedConnectors(2, AccessType.WRITE).length);

		assertTrue(DeleteDataElement.isPossible(t, s));
		DeleteDataElement.performOperation(null, t, s);
		assertNull(t.getDataElement(s.getID()));
		assertEquals(0, t.getDataElementsForNode(2, AccessType.READ).length);
		assertEquals(0, t.getDataElementsForNode(2, AccessType.WRITE).length);
		// After the delete, node 2 has 3 free read connectors and 1 free write connector again, so
		// the connectors held by the two removed edges are free.
		assertEquals(3, t.getUnconnectedConnectors(2, AccessType.READ).length);
		assertEquals(1, t.getUnconnectedConnectors(2, AccessType.WRITE).length);
	}

	@Test
	void refusedOnceAWriterHasStarted()
	{
		ChangeableTemplate t = InsertDataEdgeTest.template();
		DataElement s = InsertDataEdgeTest.element(t, AdeptDataType.STRING);
		InsertDataEdge.performOperation(null, t, t.getNode(2), s, AccessType.WRITE);
		// Activated but not yet running counts as not started, so the delete is still allowed;
		// running and completed both refuse it.
		assertTrue(DeleteDataElement.isPossible(InsertNodeTest.instance(t, Collections.singletonMap(2, NodeState.NS_ACTIVATED)), s));
		assertFalse(DeleteDataElement.isPossible(InsertNodeTest.instance(t, Collections.singletonMap(2, NodeState.NS_RUNNING)), s));
		assertFalse(DeleteDataElement.isPossible(InsertNodeTest.instance(t, Collections.singletonMap(2, NodeState.NS_COMPLETED)), s));
	}
}
