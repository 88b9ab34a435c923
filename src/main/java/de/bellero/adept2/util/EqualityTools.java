package de.bellero.adept2.util;

import java.util.Optional;
import java.util.function.Supplier;

/**
 * Helper methods for <code>null</code>-safe equality checks.
 */
public class EqualityTools {

	/**
	 * Checks if two objects are equal.
	 *
	 * @param <T>
	 *            the nested type
	 * @param o1
	 *            the first object
	 * @param o2
	 *            the second object
	 * @return true, if the first object equals the second one
	 */
	public static <T> boolean equalsWithNull(Supplier<T> o1, Supplier<T> o2) {
		// o2 is called even when o1 yields a value, and then twice. Both null gives true, and
		// exactly one null gives false.
		return Optional.ofNullable(o1.get()).map(s -> s.equals(o2.get())).orElse(o2.get() == null);
	}
}
