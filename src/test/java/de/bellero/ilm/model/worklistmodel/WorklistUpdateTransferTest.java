/*
 * Builds a server worklist update holding one changed item and sends it through toIlm. A client
 * then rebuilds it with fromIlm, getting a worklist model factory and an execution factory. On the
 * transfer side the test checks only the item's user attributes. On the rebuilt side it checks
 * worklist id, revisions, update type, item fields and every part of the activity reference.
 */
package de.bellero.ilm.model.worklistmodel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.execution.defaultimplementation.DefaultExecutionFactory;
import de.bellero.adept2.model.globals.WorklistConstants.WorklistItemState;
import de.bellero.adept2.model.globals.WorklistConstants.WorklistItemUpdateType;
import de.bellero.adept2.model.worklistmodel.ADEPT2ActivityReference;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;
import de.bellero.adept2.model.worklistmodel.WorklistUpdate;
import de.bellero.adept2.model.worklistmodel.defaultimplementation.DefaultWorklistModelFactory;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * A worklist update on its way from the server to a REST client: the engine update becomes transfer objects and the
 * client builds the same update from them, with the item's activity reference, its dates (unset ones stay unset) and
 * the agent's own settings kept apart from the item's.
 */
class WorklistUpdateTransferTest
{
	static final DefaultWorklistModelFactory WMF = new DefaultWorklistModelFactory(null);

	@Test
	void clientRebuildsTheServersUpdate()
	{
		UUID wl = UUID.randomUUID(), inst = UUID.randomUUID(), itemId = UUID.randomUUID();
		URI[] exMgr = { URI.create("http://localhost:1/em") };
		// The reference has node 4, iteration 2, executable component "form", the execution
		// manager URIs and control properties (true, false, true). Its runtime manager URIs are
		// null, and they are later checked to stay null.
		ADEPT2ActivityReference activity = new ADEPT2ActivityReference(inst, UUID.randomUUID(), UUID.randomUUID(), 4, 2, "form", "gui",
				exMgr, new ExecutionControlProperties(true, false, true), null, true);
		// The asserts tie 1_000 to the activation date, 9_000 to the due date, 8 to the individual
		// priority and 0 to the unset assignment date. The item's user attributes hold "a" and
		// "own"; the individual attributes hold "own" with a different value.
		ClientWorklistItem item = WMF.createClientWorklistItem(itemId, wl, "Check invoice", "desc", activity, null, null,
				WorklistItemState.ASSIGNED, 5, 3, 1_000, 0, null, 0, 9_000, 1, 0, null, null, null, "type", "1", "Invoice", "inv-7",
				"my title", null, 8, 0, 0, null, 0, null, null, null, null, new LinkedHashMap<>(Map.of("a", "1", "own", "x")),
				Map.of("own", "y"), null);
		Map<ClientWorklistItem, WorklistItemUpdateType> items = Map.of(item, WorklistItemUpdateType.CHANGED);
		// The revision is created with initialisation date 100 and update count 6, as the checks
		// on the source revision show. The target revision is 7.
		WorklistUpdate update = WMF.createWorklistUpdate(wl, WMF.createWorklistRevision(100, 6), 7, 5, items, null);

		de.bellero.ilm.model.worklistmodel.WorklistUpdate sent = Transformation.toIlm(update);
		// Of the item's user attributes only "a" goes out. "own", which also appears among the
		// individual attributes, is left out of them.
		assertEquals(Map.of("a", "1"), sent.itemUpdates.get(0).getItemAbstract().userAttributes);
		WorklistUpdate received = Transformation.fromIlm(WMF, new DefaultExecutionFactory(), sent);

		assertEquals(wl, received.getWorklistID());
		assertEquals(6, received.getSourceRevision().getUpdateCount());
		assertEquals(100, received.getSourceRevision().getInitialisationDate());
		assertEquals(7, received.getTargetRevision());
		assertEquals(1, received.getAll().size());
		ClientWorklistItem back = received.getAll().iterator().next().getWorklistItem();
		assertEquals(WorklistItemUpdateType.CHANGED, received.getAll().iterator().next().getUpdateType());
		assertEquals(itemId, back.getID());
		assertEquals("Check invoice", back.getTitle());
		assertEquals(WorklistItemState.ASSIGNED, back.getState());
		assertEquals(5, back.getPriority());
		assertEquals(1_000, back.getActivationDate());
		// An assignment date of 0 comes back as 0, not replaced by another date.
		assertEquals(0, back.getAssignmentDate());
		assertEquals(9_000, back.getDueDate());
		assertEquals("inv-7", back.getProcessInstanceName());
		assertEquals("my title", back.getIndividualTitle());
		assertEquals(8, back.getIndividualPriority());
		// The individual attribute keeps its own value "y", not the item's "x".
		assertEquals("y", back.getIndividualUserAttributes().get("own"));

		// assertInstanceOf returns the reference already cast, so its own getters can be called.
		ADEPT2ActivityReference ref = assertInstanceOf(ADEPT2ActivityReference.class, back.getActivityReference());
		assertEquals(inst, ref.getInstanceID());
		assertEquals(4, ref.getNodeID());
		assertEquals(2, ref.getNodeIteration());
		assertEquals("form", ref.getExecutableComponentName());
		assertArrayEquals(exMgr, ref.getExecutionManagerURIs());
		assertNull(ref.getRuntimeManagerURIs());
		assertEquals(new ExecutionControlProperties(true, false, true), ref.getExecutionControlProperties());
	}
}
