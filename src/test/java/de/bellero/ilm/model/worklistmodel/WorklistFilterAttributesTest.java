/*
 * Turns worklist filters built from transfer objects into engine filters with fromWifIlm and
 * checks them with matches. The test items come from the item helpers. The first test builds one
 * selection from a string, an integer and a state condition, then wraps it in an "or" with a
 * second selection. The second test converts the predefined NO_TL selection both ways.
 */
package de.bellero.ilm.model.worklistmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.filter.defaultimplementation.DefaultFilterFactory;
import de.bellero.adept2.model.globals.WorklistConstants.WorklistItemState;
import de.bellero.adept2.model.worklistmodel.ADEPT2ActivityReference;
import de.bellero.adept2.model.worklistmodel.ActivityReference;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;
import de.bellero.adept2.model.worklistmodel.TLPInstanceReference;
import de.bellero.adept2.model.worklistmodel.defaultimplementation.DefaultWorklistModelFactory;
import de.bellero.ilm.model.filter.IntegerFilter;
import de.bellero.ilm.model.filter.StringFilter;
import de.bellero.ilm.model.globals.WorklistItemStateFilter;

import java.net.URI;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * A worklist filter a REST client sends becomes an engine filter that picks the items: the conditions of one
 * selection all hold, those of an "or" of selections any; the predefined "no top level instances" filter, which the
 * worklist manager also sets for a client worklist without configuration, passes activities only.
 * <p>
 * The worklist item getters the filters go down into carry {@code @UseInFilter}.
 */
class WorklistFilterAttributesTest
{
	static final DefaultWorklistModelFactory WMF = new DefaultWorklistModelFactory(null);

	/**
	 * Item without an activity reference.
	 */
	static ClientWorklistItem item(String title, int priority, WorklistItemState state, String indTitle)
	{
		return item(title, priority, state, indTitle, null);
	}

	/**
	 * Only the title, activity reference, state, priority and individual title come from the
	 * arguments, and the ids are fresh random UUIDs. All other arguments are zero, null or empty.
	 */
	static ClientWorklistItem item(String title, int priority, WorklistItemState state, String indTitle, ActivityReference ref)
	{
		return WMF.createClientWorklistItem(UUID.randomUUID(), UUID.randomUUID(), title, "", ref, null, null, state, priority, 0, 0, 0, null,
				0, 0, 0, 0, null, null, null, null, null, null, null, indTitle, null, 0, 0, 0, null, 0, null, null, null, null, null, null,
				null);
	}

	@Test
	void selectionPicksTheItemsThatMeetAllItsConditions()
	{
		// The pattern "invoice*" is lower case, yet the first item, titled "Invoice 7", is
		// expected to match.
		StringFilter.StringLike invoices = new StringFilter.StringLike();
		invoices.like = "invoice*";
		IntegerFilter.IntegerGe urgent = new IntegerFilter.IntegerGe();
		urgent.ge = 5;
		WorklistItemStateFilter.WorklistItemStateIn mine = new WorklistItemStateFilter.WorklistItemStateIn();
		mine.in = List.of(WorklistItemState.ASSIGNED, WorklistItemState.STARTED);
		ClientWorklistItemFilter.ClientWorklistItemSelection sel = new ClientWorklistItemFilter.ClientWorklistItemSelection();
		sel.title = invoices;
		sel.priority = urgent;
		sel.state = mine;

		// The selection holds only when all three conditions do. "Invoice 7", priority 5, STARTED
		// meets all three, since 5 >= 5 and STARTED is in the list. Priority 4, state AVAILABLE or
		// title "Order 7" each make one condition fail.
		Filter f = Transformation.fromWifIlm(new DefaultFilterFactory(), sel);
		assertTrue(f.matches(item("Invoice 7", 5, WorklistItemState.STARTED, null)));
		assertFalse(f.matches(item("Invoice 7", 4, WorklistItemState.STARTED, null)));
		assertFalse(f.matches(item("Invoice 7", 9, WorklistItemState.AVAILABLE, null)));
		assertFalse(f.matches(item("Order 7", 9, WorklistItemState.ASSIGNED, null)));

		StringFilter.StringEq own = new StringFilter.StringEq();
		own.eq = "mine";
		// Only indTitle is set on this selection. The fields left null add no condition, so item
		// 351 passes despite its title, priority 1 and state AVAILABLE.
		ClientWorklistItemFilter.ClientWorklistItemSelection personal = new ClientWorklistItemFilter.ClientWorklistItemSelection();
		personal.indTitle = own;
		ClientWorklistItemFilter.OrCwiFilter either = new ClientWorklistItemFilter.OrCwiFilter();
		either.or = List.of(sel, personal);

		// An "or" matches when any of its selections does. Item 351 passes through personal only,
		// item 352 through sel only, and item 353 through neither.
		Filter g = Transformation.fromWifIlm(new DefaultFilterFactory(), either);
		assertTrue(g.matches(item("Order 7", 1, WorklistItemState.AVAILABLE, "mine")));
		assertTrue(g.matches(item("Invoice 7", 5, WorklistItemState.ASSIGNED, null)));
		assertFalse(g.matches(item("Order 7", 1, WorklistItemState.AVAILABLE, "yours")));
	}

	@Test
	void predefinedFilterPassesActivitiesButNoTopLevelInstances()
	{
		DefaultFilterFactory ff = new DefaultFilterFactory();
		URI[] exMgr = { URI.create("http://localhost:1/em") };
		// The two items differ only in their reference: an ADEPT2ActivityReference for an
		// activity, a TLPInstanceReference for a top level instance.
		ClientWorklistItem activity = item("a", 0, WorklistItemState.AVAILABLE, null,
				new ADEPT2ActivityReference(UUID.randomUUID(), UUID.randomUUID(), null, 3, 0, "form", null, exMgr, null, null, false));
		ClientWorklistItem topLevel = item("i", 0, WorklistItemState.AVAILABLE, null,
				new TLPInstanceReference(UUID.randomUUID(), UUID.randomUUID(), exMgr, null, null));

		// The filter is converted from the predefined constant itself, not from a selection built
		// by hand.
		Filter noTl = Transformation.fromWifIlm(ff, ClientWorklistItemFilter.PredefinedClientWorklistItemSelection.NO_TL);
		assertTrue(noTl.matches(activity));
		assertFalse(noTl.matches(topLevel));
		// and back to the client as the same predefined selection
		assertEquals(ClientWorklistItemFilter.PredefinedClientWorklistItemSelection.NO_TL, Transformation.toIlm(ff, noTl, null));
	}
}
