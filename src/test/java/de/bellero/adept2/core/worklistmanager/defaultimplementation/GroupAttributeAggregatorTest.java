/*
 * Builds worklist items that differ only in state, priority, assignment, escalation and due dates,
 * and gives DefaultGroupAttributeAggregator a changed item, the one fixed grouping item and the
 * group's items. The tests read the aggregated attributes and the suppression decision, including
 * groups where the changed item is the only item or missing from the list.
 */
package de.bellero.adept2.core.worklistmanager.defaultimplementation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.model.globals.WorklistConstants.WorklistItemState;
import de.bellero.adept2.model.worklistmodel.InternalWorklistItem;
import de.bellero.adept2.model.worklistmodel.defaultimplementation.DefaultWorklistModelFactory;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * A grouping item of the worklist shows what its group items add up to: the most advanced state, the highest
 * priority, the earliest set dates (the escalation handling of the earliest escalation), and it is hidden only when
 * all its items are.
 */
class GroupAttributeAggregatorTest
{
	/**
	 * Built without a configuration and used for every item.
	 */
	static final DefaultWorklistModelFactory WMF = new DefaultWorklistModelFactory(null);
	/**
	 * The grouping item passed to every aggregator; the tests never change it.
	 */
	static final InternalWorklistItem GROUP = item(WorklistItemState.AVAILABLE, 0, 0, 0, null, 0);

	/**
	 * Every item gets a random ID and the title "group", which the aggregated title then shows.
	 */
	static InternalWorklistItem item(WorklistItemState state, int priority, long assigned, long escalation, String escalationId, long due)
	{
		return WMF.createInternalWorklistItem(UUID.randomUUID(), "group", "desc", null, null, null, null, state, false, null, null, null,
				priority, 0, 0, assigned, null, escalation, due, 0, escalationId, 0, null, null, null, null, null, null, null, null, null,
				null, null, null, null, null);
	}

	/**
	 * The changed item is passed apart from the list, so a test can leave it in the group or out
	 * of it.
	 */
	static DefaultGroupAttributeAggregator aggregate(InternalWorklistItem changed, InternalWorklistItem... items)
	{
		return new DefaultGroupAttributeAggregator(changed, GROUP, List.of(items));
	}

	@Test
	void groupShowsStrongestStateHighestPriorityAndEarliestDates()
	{
		InternalWorklistItem assigned = item(WorklistItemState.ASSIGNED, 2, 500, 900, "late", 0);
		InternalWorklistItem suspended = item(WorklistItemState.SUSPENDED, 7, 0, 400, "early", 800);
		InternalWorklistItem available = item(WorklistItemState.AVAILABLE, 1, 300, 0, null, 600);

		DefaultGroupAttributeAggregator gaa = aggregate(assigned, assigned, suspended, available);
		// SUSPENDED wins over ASSIGNED and AVAILABLE.
		assertEquals(WorklistItemState.SUSPENDED, gaa.getState());
		assertEquals(7, gaa.getPriority());
		// A zero date counts as unset: of 500, 0 and 300 the earliest set assignment date is 300,
		// and of the escalations 900, 400 and 0 the earliest set is 400, which brings its handling
		// ID.
		assertEquals(300, gaa.getAssignmentDate());
		assertEquals(400, gaa.getEscalationDate());
		assertEquals("early", gaa.getEscalationHandlingId());
		// The zero due date is passed over, so 600 wins over 800.
		assertEquals(600, gaa.getDueDate());
		assertEquals("group", gaa.getTitle());
		// A group shows a fixed text instead of a process instance name, with a German
		// localisation.
		assertEquals("<see grouped items for details>", gaa.getProcessInstanceName());
		assertEquals("<s. gruppierte Eintr\u00e4ge>", gaa.getProcessInstanceNameLocalisations().get(Locale.GERMAN));
		assertFalse(gaa.needsSuppression());

		// Together these fix the order ENQUIRED over STARTED over SUSPENDED over ASSIGNED over
		// AVAILABLE.
		assertEquals(WorklistItemState.ASSIGNED, aggregate(assigned, available, assigned).getState());
		InternalWorklistItem started = item(WorklistItemState.STARTED, 0, 0, 0, null, 0);
		assertEquals(WorklistItemState.STARTED, aggregate(assigned, started, suspended, assigned).getState());
		InternalWorklistItem enquired = item(WorklistItemState.ENQUIRED, 0, 0, 0, null, 0);
		assertEquals(WorklistItemState.ENQUIRED, aggregate(assigned, started, enquired, suspended).getState());
	}

	@Test
	void groupIsSuppressedOnlyWhenAllItemsAre()
	{
		InternalWorklistItem a = item(WorklistItemState.AVAILABLE, 0, 0, 0, null, 0);
		InternalWorklistItem b = item(WorklistItemState.AVAILABLE, 0, 0, 0, null, 0);
		// One suppressed item beside a shown one leaves the group shown; once the other is about
		// to be suppressed as well, the group is suppressed.
		a.setSuppressed(true);
		assertFalse(aggregate(a, a, b).needsSuppression());
		b.setAboutToBeSuppressed();
		assertTrue(aggregate(a, a, b).needsSuppression());

		// the changed item alone in its group is shown through the group, an emptied group follows the item that left it
		assertFalse(aggregate(a, a).needsSuppression());
		// With an empty list the result follows the changed item: the suppressed a gives false,
		// while b, about to be suppressed, gives true.
		assertFalse(aggregate(a).needsSuppression());
		assertTrue(aggregate(b).needsSuppression());
	}
}
