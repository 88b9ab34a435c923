/*
 * Asks EntityFilterProvider for a filter on a search text and applies it to a single entity.
 * Fields of an agent and an org unit are changed between calls to show which fields are searched
 * and how a missing value is treated.
 */
package de.bellero.adept2.app.orgmodeleditor.parts;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.model.orgmodel.Entity;
import de.bellero.adept2.model.orgmodel.EntityType;

import org.junit.jupiter.api.Test;

/**
 * The search field of the org model editor's entity lists: the text is looked for in any case in the id, in an
 * agent's user, first and last name, and in the name of any other entity; a missing name matches nothing.
 */
class EntityFilterProviderTest
{
	static boolean shown(String search, Entity entity)
	{
		// Only the search text and the entity matter here; the other arguments of getFilter and
		// select are passed as null.
		return new EntityFilterProvider().getFilter(search, null).select(null, null, entity);
	}

	@Test
	void agentsByTheirNamesOtherEntitiesByName()
	{
		Entity agent = new Entity(EntityType.AGENT, 4711L);
		agent.setString("userName", "jdoe");
		agent.setString("firstName", "John");
		agent.setString("lastName", null);
		agent.setString("name", "Sales");

		// 71 lies inside 4711, so the id is matched as a piece of its digits, not as a whole
		// number.
		assertTrue(shown("71", agent), "part of the id");
		assertTrue(shown("JD", agent), "user name, any case");
		assertTrue(shown("john", agent), "first name");
		assertFalse(shown("sales", agent), "an agent is not searched by name");
		// Until now lastName was null, and the searches above had to work despite that missing
		// field.
		agent.setString("lastName", "Doe-Smith");
		assertTrue(shown("smith", agent), "last name");

		Entity unit = new Entity(EntityType.ORG_UNIT, 3L);
		unit.setString("name", "Sales");
		assertTrue(shown("ALE", unit));
		assertFalse(shown("x", unit));
		unit.setString("name", null);
		assertFalse(shown("x", unit));
		assertTrue(shown("3", unit));
	}
}
