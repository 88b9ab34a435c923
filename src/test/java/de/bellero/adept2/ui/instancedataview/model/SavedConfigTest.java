/*
 * Round-trips one SavedConfig through toBytes and fromBytes and then reads its public fields and
 * interval getters back. The selection holds two template tree data elements, one with an empty
 * hierarchy path and one with a path of one entry. The creation interval has both ends with times
 * of day, and the termination interval has only an end. Interval getters take a locale, here
 * Germany. A second config made with the selection-only constructor checks what happens when no
 * intervals are set.
 */
package de.bellero.adept2.ui.instancedataview.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.bellero.adept2.model.monitor.TemplTreeDataElement;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.SerialisableTriple;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The instance data view's saved configuration comes back from its bytes with the selection, sorting, name filter,
 * widths and the date intervals widened to whole days; the old form of the selection is rebuilt from the new one.
 */
class SavedConfigTest
{
	@Test
	void configurationSurvivesSavingAndLoading() throws Exception
	{
		// Data element ID 4 with an empty template hierarchy path; sub has ID 2 and path [5], and
		// the loop below tells them apart by ID.
		TemplTreeDataElement amount = new TemplTreeDataElement(4, "amount", List.of(), Collections.emptyMap(), null, null, false);
		TemplTreeDataElement sub = new TemplTreeDataElement(2, "customer", List.of(5), Collections.emptyMap(), null, null, false);
		List<TemplTreeDataElement> selection = new ArrayList<>(List.of(amount, sub));
		Calendar from = new GregorianCalendar(2024, Calendar.MARCH, 15, 13, 45, 10);
		Calendar to = new GregorianCalendar(2024, Calendar.APRIL, 2, 8, 0, 0);

		// Arguments in order: selection, sort column, ascending false, instance name pattern,
		// creation interval, termination interval with an open start, and column widths.
		SavedConfig saved = new SavedConfig(selection, "created", false, "Order*", new Pair<>(from, to), new Pair<>(null, to),
				Map.of("created", 120));
		SavedConfig read = SavedConfig.fromBytes(saved.toBytes());

		// Compared as sets, so the selection may come back in any order.
		assertEquals(new HashSet<>(selection), new HashSet<>(read.selDes));
		assertEquals("created", read.sortColumn);
		assertFalse(read.sortAscending);
		assertEquals("Order*", read.instName);
		assertEquals(Map.of("created", 120), read.columnWidths);

		Pair<Calendar, Calendar> created = read.getCreateDateInterval(Locale.GERMANY);
		// Both sides are cut to whole seconds by dividing the milliseconds by 1000, so a
		// millisecond field in the widened bound does not matter; 13:45:10 widens to 00:00:00 of
		// the same day.
		assertEquals(new GregorianCalendar(2024, Calendar.MARCH, 15, 0, 0, 0).getTime().getTime() / 1000,
				created.getFirst().getTime().getTime() / 1000, "start of the first day");
		// The end at 08:00:00 widens to 23:59:59 of the same day.
		assertEquals(new GregorianCalendar(2024, Calendar.APRIL, 2, 23, 59, 59).getTime().getTime() / 1000,
				created.getSecond().getTime().getTime() / 1000, "end of the last day");
		Pair<Calendar, Calendar> terminated = read.getTerminationDateInterval(Locale.GERMANY);
		assertNull(terminated.getFirst(), "open start stays open");
		// Only the day of month of the termination end is checked; it stays on the day that was
		// saved.
		assertEquals(2, terminated.getSecond().get(Calendar.DAY_OF_MONTH));

		// the deprecated form of the selection is rebuilt from the elements
		List<SerialisableTriple<Integer, String, List<Integer>>> old = new ArrayList<>(read.selectedDataElements);
		assertEquals(2, old.size());
		for (SerialisableTriple<Integer, String, List<Integer>> t : old)
		{
			// IDs 4 and 2 differ, so the ID picks the expected element.
			TemplTreeDataElement e = t.getFirst() == 4 ? amount : sub;
			assertEquals(e.getName(), t.getSecond());
			assertEquals(e.getTemplHierPath(), t.getThird());
		}

		// a configuration without intervals has open intervals
		SavedConfig plain = SavedConfig.fromBytes(new SavedConfig(selection).toBytes());
		assertNull(plain.getCreateDateInterval(Locale.GERMANY).getFirst());
		assertNull(plain.getCreateDateInterval(Locale.GERMANY).getSecond());
	}
}
