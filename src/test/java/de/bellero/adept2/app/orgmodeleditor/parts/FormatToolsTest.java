/*
 * Checks the short and the medium title that FormatTools builds for an agent, an org unit and a
 * role, and for a role whose id has been cleared.
 */
package de.bellero.adept2.app.orgmodeleditor.parts;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.bellero.adept2.model.orgmodel.Entity;
import de.bellero.adept2.model.orgmodel.EntityType;

import org.junit.jupiter.api.Test;

/**
 * The titles of the org model editor and its relation lists name an entity: an agent by its user name, any other by
 * its name, else by its type, always with its id; an entity not stored yet is "new" of its type.
 */
class FormatToolsTest
{
	@Test
	void entityNamedByUserNameNameOrType()
	{
		// The id is larger than the largest int, so the title shows it correctly only if it stays
		// a long all the way through.
		Entity agent = new Entity(EntityType.AGENT, 3_000_000_000L);
		agent.setString("name", "John");
		agent.setString("userName", "jdoe");
		assertEquals("jdoe (id=3000000000)", FormatTools.formatShort(agent));
		assertEquals("jdoe: Agent(id=3000000000)", FormatTools.formatMedium(agent));

		Entity unit = new Entity(EntityType.ORG_UNIT, 3L);
		unit.setString("name", "Sales");
		assertEquals("Sales (id=3)", FormatTools.formatShort(unit));
		assertEquals("Sales: OrgUnit(id=3)", FormatTools.formatMedium(unit));

		Entity role = new Entity(EntityType.ROLE, 7L);
		// A role without a name falls back to its type, and the short form then has no space
		// before the id part.
		assertEquals("Role(id=7)", FormatTools.formatShort(role));
		role.setNull("id");
		assertEquals("new Role", FormatTools.formatShort(role));
		assertEquals("new Role", FormatTools.formatMedium(role));
	}
}
