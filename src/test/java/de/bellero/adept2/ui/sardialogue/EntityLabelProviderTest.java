/*
 * Checks the text that the default entity label provider and the org unit label provider give for
 * an agent, an org unit and a role, and for an org unit and role pair.
 */
package de.bellero.adept2.ui.sardialogue;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.bellero.adept2.model.orgmodel.Entity;
import de.bellero.adept2.model.orgmodel.EntityType;

import org.junit.jupiter.api.Test;

/**
 * Labels of entities in the staff assignment rule dialogue: user name (else name) with the id, an unknown id shown as
 * such, and an org unit and role pair joined by AND.
 */
class EntityLabelProviderTest
{
	@Test
	void entityAndPairLabels()
	{
		// The agent has both a user name and a name, so the default provider shows only "jdoe",
		// the user name.
		Entity agent = new Entity(EntityType.AGENT, 12L);
		agent.setString("userName", "jdoe");
		agent.setString("name", "Smith");
		Entity sales = new Entity(EntityType.ORG_UNIT, 3L);
		sales.setString("name", "Sales");
		// An id of Long.MIN_VALUE is printed as "<unknown>" in place of a number.
		Entity role = new Entity(EntityType.ROLE, Long.MIN_VALUE);
		role.setString("name", "Manager");

		DefaultEntityLabelProvider entities = new DefaultEntityLabelProvider();
		assertEquals("jdoe (#12)", entities.getText(agent));
		assertEquals("Sales (#3)", entities.getText(sales));
		assertEquals("Manager (#<unknown>)", entities.getText(role));

		OrgUnitEntityLabelProvider orgUnits = new OrgUnitEntityLabelProvider();
		// The two labels appear in array order, org unit first, joined by " AND ".
		assertEquals("Sales (#3) AND Manager (#<unknown>)", orgUnits.getText(new Entity[] { sales, role }));
		// an org unit label always shows the name
		assertEquals("Smith (#12)", orgUnits.getText(agent));
	}
}
