/*
 * Three-way comparisons for longs and strings used by the table column comparators; a null string
 * sorts after every non-null one.
 */
package de.bellero.adept2.app.orgmodeleditor.parts;

public final class CompareTools {

	public static int compare(long l1, long l2) {
		final long diff = l1 - l2;
		return diff == 0 ? 0 : diff > 0 ? 1 : -1;
	}

	public static int compare(String s1, String s2) {
		if (s1 == null) {
			return (s2 == null) ? (0) : (1);
		} else if (s2 == null) {
			return -1;
		} else {
			return s1.compareTo(s2);
		}
	}
	
	/**
	 * Private constructor, do not use.
	 */
	private CompareTools() {
	}
}
