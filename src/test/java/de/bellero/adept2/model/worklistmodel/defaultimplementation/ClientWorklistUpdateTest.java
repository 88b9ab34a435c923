/*
 * Drives a DefaultClientWorklist through server updates built by DefaultWorklistModelFactory,
 * checking by revision numbers which updates are applied, passed over or refused. The update
 * helper packs item and type pairs into a WorklistUpdate that moves the worklist from update count
 * from to update count to. The tests read the outcome through the item titles and the update count
 * of the worklist's revision. The second test calls the six-argument updateWorklist with its last
 * flag true and checks the update it returns and a lookup by ID.
 */
package de.bellero.adept2.model.worklistmodel.defaultimplementation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.bellero.adept2.model.globals.WorklistConstants.WorklistItemState;
import de.bellero.adept2.model.globals.WorklistConstants.WorklistItemUpdateType;
import de.bellero.adept2.model.worklistmodel.ADEPT2ActivityReference;
import de.bellero.adept2.model.worklistmodel.ActivityReference;
import de.bellero.adept2.model.worklistmodel.ClientWorklist;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;
import de.bellero.adept2.model.worklistmodel.WorklistItem;
import de.bellero.adept2.model.worklistmodel.WorklistItemUpdate;
import de.bellero.adept2.model.worklistmodel.WorklistUpdate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * A client worklist takes the server's updates in revision order: an update from its revision or a full reload is
 * applied, an old one is passed over, one beyond a gap is refused.
 */
class ClientWorklistUpdateTest
{
	/**
	 * Shared by all tests, and used only to create worklists, items, revisions, updates and
	 * configurations.
	 */
	static final DefaultWorklistModelFactory WMF = new DefaultWorklistModelFactory(null);
	/**
	 * Every item and update names this worklist ID, which is also the one the worklists are
	 * created with.
	 */
	static final UUID WL = UUID.randomUUID();
	static final UUID A = UUID.randomUUID(), B = UUID.randomUUID();

	static ClientWorklistItem item(UUID id, String title)
	{
		// Items differ only by ID and title, and each gets a fresh activity reference and the
		// state AVAILABLE.
		ActivityReference activity = new ADEPT2ActivityReference(UUID.randomUUID(), null, null, 2, 0, "ec", null, null, null, null, false);
		return WMF.createClientWorklistItem(id, WL, title, "", activity, null, null, WorklistItemState.AVAILABLE, 0, 0, 0, 0, null, 0, 0, 0, 0,
				null, null, null, null, null, null, null, null, null, 0, 0, 0, null, 0, null, null, null, null, null, null, null);
	}

	static void update(ClientWorklist wl, long from, long to, Object... itemsAndTypes)
	{
		// itemsAndTypes alternates item and update type; the LinkedHashMap keeps their order, so
		// changes are handed over in the order written.
		Map<ClientWorklistItem, WorklistItemUpdateType> items = new LinkedHashMap<>();
		for (int i = 0; i < itemsAndTypes.length; i += 2)
		{
			items.put((ClientWorklistItem) itemsAndTypes[i], (WorklistItemUpdateType) itemsAndTypes[i + 1]);
		}
		// The base revision pairs 100, the value the worklists are created with, with the count
		// from, and the update leads to the count to.
		wl.updateWorklist(WMF.createWorklistUpdate(WL, WMF.createWorklistRevision(100, from), to, 0, items, null));
	}

	static List<String> titles(ClientWorklist wl)
	{
		List<String> ret = new ArrayList<>();
		for (WorklistItem i : wl.getWorklistItems())
		{
			ret.add(i.getTitle());
		}
		return ret;
	}

	@Test
	void updatesApplyInRevisionOrder()
	{
		ClientWorklist wl = WMF.createClientWorklist(WL, 1, null, 100, 0, WMF.createPullWorklistConfiguration(null), null);
		update(wl, 0, 1, item(A, "a"), WorklistItemUpdateType.ADDED, item(B, "b"), WorklistItemUpdateType.ADDED);
		update(wl, 1, 2, item(A, "a2"), WorklistItemUpdateType.CHANGED, item(B, "b"), WorklistItemUpdateType.REMOVED);
		// After 0 -> 1 and then 1 -> 2, a has become a2 and b is gone, leaving one title at update
		// count 2.
		assertEquals(List.of("a2"), titles(wl));
		assertEquals(2, wl.getRevision().getUpdateCount());

		// an update the worklist already has is passed over
		update(wl, 1, 2, item(B, "b"), WorklistItemUpdateType.ADDED);
		assertEquals(List.of("a2"), titles(wl));
		// a gap is refused and changes nothing
		assertThrows(IllegalStateException.class, () -> update(wl, 3, 4, item(B, "b"), WorklistItemUpdateType.ADDED));
		assertEquals(2, wl.getRevision().getUpdateCount());
		// a full reload replaces the items
		update(wl, 0, 7, item(B, "b"), WorklistItemUpdateType.ADDED);
		assertEquals(List.of("b"), titles(wl));
		// The reload from 0 jumps straight to 7, though the count was 2, with no error for the
		// gap.
		assertEquals(7, wl.getRevision().getUpdateCount());
	}

	@Test
	void assuringUpdateHoldsAddedItemsAndLookupsSeeChangedItems()
	{
		// The cast reaches the updateWorklist overload that returns the update it applied.
		DefaultClientWorklist wl = (DefaultClientWorklist) WMF.createClientWorklist(WL, 1, null, 100, 0,
				WMF.createPullWorklistConfiguration(null), null);
		update(wl, 0, 1, item(A, "a"), WorklistItemUpdateType.ADDED);
		Map<ClientWorklistItem, WorklistItemUpdateType> items = new LinkedHashMap<>();
		items.put(item(B, "b"), WorklistItemUpdateType.ADDED);
		items.put(item(A, "a2"), WorklistItemUpdateType.CHANGED);
		// This goes from count 1 to 2 on the base revision (100, 1), with the last flag true.
		WorklistUpdate assured = wl.updateWorklist(WL, 1, 2, 100, 0,
				WMF.createWorklistUpdate(WL, WMF.createWorklistRevision(100, 1), 2, 0, items, null), true);

		// Collects the IDs of every item in the returned update, where B was added and A changed.
		Set<UUID> ids = new java.util.HashSet<>();
		for (WorklistItemUpdate<ClientWorklistItem> u : assured.getAll())
		{
			ids.add(u.getWorklistItem().getID());
		}
		// listeners learn about the added item as well as the changed one
		assertEquals(Set.of(A, B), ids);
		// a lookup by ID gives the changed item
		assertEquals("a2", wl.getWorklistItem(A).getTitle());
	}
}
