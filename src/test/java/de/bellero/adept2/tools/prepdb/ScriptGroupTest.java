/*
 * Adds four units to a group in an order unlike the wanted one. It checks that getUnits returns
 * Create, Drop, Clean, Update and that getUnit returns the same object for each name.
 */
package de.bellero.adept2.tools.prepdb;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * A script group of PrepDB lists its units with 'Create' first and 'Drop' second, and finds every unit by its name,
 * so that scripts of one unit from several .ssc files go into that one unit.
 */
class ScriptGroupTest
{
	@Test
	void unitsInOrderAndFoundByName()
	{
		ScriptGroup group = new ScriptGroup("Core");
		// Update and Clean are added before Create here, so the asserted order is not the order of
		// adding.
		for (String name : new String[] { "Update", "Drop", "Create", "Clean" })
		{
			group.addUnit(new ScriptUnit(name));
		}

		assertArrayEquals(new String[] { "Create", "Drop", "Clean", "Update" },
				Arrays.stream(group.getUnits()).map(ScriptUnit::getName).toArray());
		for (ScriptUnit unit : group.getUnits())
		{
			// assertSame, not equality: the lookup must return the stored unit itself.
			assertSame(unit, group.getUnit(unit.getName()), unit.getName());
		}
	}
}
