/*
 * Sorts three roles with CompareTools.compare, first by their ids read as integers and then by
 * their names, and checks the order that results and that two missing names compare equal.
 */
package de.bellero.adept2.app.orgmodeleditor.parts;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.bellero.adept2.model.orgmodel.Entity;
import de.bellero.adept2.model.orgmodel.EntityType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The columns of the dialogue that adds relations sort entities ascending: ids as numbers, names as text with
 * missing names last.
 */
class CompareToolsTest
{
	static Entity role(long id, String name)
	{
		Entity e = new Entity(EntityType.ROLE, id);
		e.setString("name", name);
		return e;
	}

	@Test
	void idsAscendingAsNumbersNamesWithMissingLast()
	{
		// Ids 2, 10 and 100 sort differently as numbers than as text, where 100 would come before
		// 2; r2 is the role with no name.
		Entity r100 = role(100, "b"), r2 = role(2, null), r10 = role(10, "a");
		List<Entity> list = new ArrayList<>(Arrays.asList(r100, r2, r10));

		list.sort((e1, e2) -> CompareTools.compare(e1.getInteger("id"), e2.getInteger("id")));
		assertEquals(Arrays.asList(r2, r10, r100), list);

		Comparator<Entity> byName = (e1, e2) -> CompareTools.compare(e1.getString("name"), e2.getString("name"));
		list.sort(byName);
		assertEquals(Arrays.asList(r10, r100, r2), list);
		// the entity without a name last, whichever side of the comparison it is on
		list = new ArrayList<>(Arrays.asList(r10, r2, r100));
		list.sort(byName);
		assertEquals(Arrays.asList(r10, r100, r2), list);
		// Two missing names are equal, so List.sort, being stable, keeps such entities in their
		// current order.
		assertEquals(0, CompareTools.compare((String) null, null));
	}
}
