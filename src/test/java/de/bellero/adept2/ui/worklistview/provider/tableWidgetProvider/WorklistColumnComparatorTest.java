/*
 * Sorts three worklist items with the private date and integer comparators that the worklist table
 * provider defines, and compares the order of their titles. The comparators are made by reflection
 * from the nested class name and the column id. A call to setAscending on the same instance
 * changes the order for every later sort.
 */
package de.bellero.adept2.ui.worklistview.provider.tableWidgetProvider;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.bellero.adept2.model.globals.WorklistConstants.WorklistItemState;
import de.bellero.adept2.model.worklistmodel.ADEPT2ActivityReference;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;
import de.bellero.adept2.model.worklistmodel.defaultimplementation.DefaultWorklistModelFactory;
import de.bellero.adept2.ui.util.columnsort.ColumnComparator;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * The worklist's date and priority columns sort their items by the column's value, ascending or, once the sort
 * manager turns the direction, descending.
 */
class WorklistColumnComparatorTest
{
	/**
	 * One factory with a null argument serves all items the test creates.
	 */
	static final DefaultWorklistModelFactory WMF = new DefaultWorklistModelFactory(null);

	static ClientWorklistItem item(String title, int priority, long activation, long due)
	{
		// The activity reference uses fixed values and random ids, since only the item's title,
		// priority, activation date and due date affect the sort.
		ADEPT2ActivityReference activity = new ADEPT2ActivityReference(UUID.randomUUID(), null, null, 2, 0, "ec", null, null, null, null,
				false);
		return WMF.createClientWorklistItem(UUID.randomUUID(), UUID.randomUUID(), title, "", activity, null, null,
				WorklistItemState.AVAILABLE, priority, 0, activation, 0, null, 0, due, 0, 0, null, null, null, null, null, null, null, null,
				null, 0, 0, 0, null, 0, null, null, null, null, null, null, null);
	}

	/** The comparator the provider registers for the column (a private class of the provider). */
	static ColumnComparator comparator(String className, String column) throws Exception
	{
		// A nested class is loaded by the binary name Outer$Inner. A missing class or constructor
		// surfaces as an exception from the test.
		Class<?> cls = Class.forName(WorklistTableWidgetProvider.class.getName() + "$" + className);
		Constructor<?> c = cls.getDeclaredConstructor(String.class);
		// The constructor is not public, so it has to be made accessible before newInstance.
		c.setAccessible(true);
		return (ColumnComparator) c.newInstance(column);
	}

	static List<String> sorted(ColumnComparator comp, ClientWorklistItem... items)
	{
		List<ClientWorklistItem> list = new ArrayList<>(Arrays.asList(items));
		// The viewer argument is null, so the comparator decides from the two items alone.
		list.sort((a, b) -> comp.compare(null, a, b));
		List<String> ret = new ArrayList<>();
		for (ClientWorklistItem i : list)
			ret.add(i.getTitle());
		return ret;
	}

	@Test
	void dateAndPriorityColumnsSortByValueInEitherDirection() throws Exception
	{
		// Due dates are a = 1.7e12, b = 0 and c = 1.6e12, so ascending gives b, c, a. Activation
		// times 3000, 1000 and 2000 give the same order. Priorities 5, 1 and 9 give b, a, c.
		ClientWorklistItem a = item("a", 5, 3000L, 1_700_000_000_000L);
		ClientWorklistItem b = item("b", 1, 1000L, 0L);
		ClientWorklistItem c = item("c", 9, 2000L, 1_600_000_000_000L);

		ColumnComparator due = comparator("DateComparator", "WTWPDueDate");
		assertEquals(List.of("b", "c", "a"), sorted(due, a, b, c));
		// The direction is state of the comparator instance, so the next sort on it reverses to a,
		// c, b.
		due.setAscending(false);
		assertEquals(List.of("a", "c", "b"), sorted(due, a, b, c));

		// A freshly made comparator starts ascending, whatever direction the other instances were
		// given.
		ColumnComparator activated = comparator("DateComparator", "WTWPActivationDate");
		assertEquals(List.of("b", "c", "a"), sorted(activated, a, b, c));

		ColumnComparator priority = comparator("IntegerComparator", "WTWPPriority");
		assertEquals(List.of("b", "a", "c"), sorted(priority, a, b, c));
		priority.setAscending(false);
		assertEquals(List.of("c", "a", "b"), sorted(priority, a, b, c));
	}
}
