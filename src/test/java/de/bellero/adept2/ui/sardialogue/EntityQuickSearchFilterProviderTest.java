/*
 * Builds a fresh quick search filter for each search text and asks it whether one element is
 * shown. The element is an agent, an org unit, or an org unit and role array. The asserts cover
 * case folding, matching on part of the id, and which of the two name attributes is searched.
 */
package de.bellero.adept2.ui.sardialogue;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.model.filter.defaultimplementation.DefaultFilterFactory;
import de.bellero.adept2.model.orgmodel.Entity;
import de.bellero.adept2.model.orgmodel.EntityType;

import org.junit.jupiter.api.Test;

/**
 * The quick search of the staff assignment rule dialogue's entity lists: the text is looked for anywhere in the id and
 * in the user name of an agent or else the name, in any case; an org unit and role pair matches if either matches.
 */
class EntityQuickSearchFilterProviderTest
{
	static Entity entity(EntityType type, long id, String attr, String value)
	{
		Entity e = new Entity(type, id);
		e.setString(attr, value);
		return e;
	}

	/**
	 * The second argument of getFilter and the first two arguments of select are null, so only the
	 * search text and the element decide the result.
	 */
	static boolean shown(String search, Object element)
	{
		return new EntityQuickSearchFilterProvider(new DefaultFilterFactory()).getFilter(search, null).select(null, null, element);
	}

	@Test
	void matchesIdAndNameOfEntitiesAndPairs()
	{
		Entity agent = entity(EntityType.AGENT, 4711L, "userName", "jdoe");
		agent.setString("name", "Smith");
		Entity sales = entity(EntityType.ORG_UNIT, 3L, "name", "Sales");
		Entity manager = entity(EntityType.ROLE, 7L, "name", "Manager");

		assertTrue(shown("DO", agent), "part of the user name, any case");
		// "71" is a substring of the id 4711.
		assertTrue(shown("71", agent), "part of the id");
		// The agent has a user name, so its name "Smith" is not searched and the match fails.
		assertFalse(shown("smith", agent), "an agent is searched by user name, not name");
		assertTrue(shown("ale", sales), "without user name the name is searched");
		assertFalse(shown("x", sales));

		// A pair is shown when either member matches. "jdoe" belongs only to the agent, which is
		// not in the pair, so it matches neither member.
		Entity[] pair = { sales, manager };
		assertTrue(shown("manag", pair));
		assertTrue(shown("sal", pair));
		// Neither "Sales (3)" nor "Manager (7)" contains "jdoe" in an id or a name.
		assertFalse(shown("jdoe", pair));
	}
}
