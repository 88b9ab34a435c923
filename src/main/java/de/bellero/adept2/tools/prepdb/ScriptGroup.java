/*
 * Named collection of script units keyed by unit name. They are kept in a sorted map, so getUnits
 * returns them in a fixed order: the Create unit first, then Drop, then the rest by name. Adding a
 * unit whose name already exists replaces the earlier one.
 */
package de.bellero.adept2.tools.prepdb;

import de.bellero.adept2.util.NullArgumentException;

import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Groups several units.
 */
class ScriptGroup {
	private String name;
	private Map<String, ScriptUnit> units;

	public ScriptGroup(String name) {
		units = new TreeMap<String, ScriptUnit>(new UnitComparator());

		if (name == null)
			throw new NullArgumentException();

		this.name = name;

	}

	public String getName() {
		return name;
	}

	public void addUnit(ScriptUnit unit) {
		if (unit == null)
			throw new NullArgumentException("The parameter 'unit'  must not be null!");

		units.put(unit.getName(), unit);
	}

	public boolean hasUnit(String name) {
		return units.containsKey(name);
	}

	public ScriptUnit getUnit(String name) {
		return units.get(name);
	}

	public ScriptUnit[] getUnits() {
		return units.values().toArray(new ScriptUnit[units.size()]);
	}

	public int getUnitCount() {
		return units.size();
	}

	private static class UnitComparator implements Comparator<String> {
		@Override
		public int compare(String o1, String o2) {
			if (o1.equals(o2))
				return 0;

			// before everything comes CREATE
			if (o1.equals(ScriptUnit.UNIT_NAME_CREATE))
				return -1;

			if (o2.equals(ScriptUnit.UNIT_NAME_CREATE))
				return 1;

			// before everything else (but the CREATE) comes DROP
			if (o1.equals(ScriptUnit.UNIT_NAME_DROP))
				return -1;

			if (o2.equals(ScriptUnit.UNIT_NAME_DROP))
				return 1;

			// For example, the names Drop, B, Create and A sort as Create, Drop, A, B; compareTo
			// is case-sensitive, so uppercase names come before lowercase ones.
			return o1.compareTo(o2);
		}
	}
}
