/*
 * Value pair whose equality and hashing cover both components and tolerate null through Objects.
 * Subclasses add closing or serialisation and inherit these rules, so a subclass instance equals a
 * plain Pair that holds equal values.
 */
package de.bellero.adept2.util.types;

import java.util.Objects;

/**
 * Immutable pair of two values, each of which may be {@code null}. Two pairs are equal if their first
 * and their second values are equal.
 *
 * @param <A> the type of the first value
 * @param <B> the type of the second value
 */
public class Pair<A, B> {

	/** The first value; only assigned in the constructor (or when a subclass deserialises). */
	protected A first;

	/** The second value; only assigned in the constructor (or when a subclass deserialises). */
	protected B second;

	/**
	 * For serialisable subclasses, which assign the values when they are read.
	 */
	protected Pair() {
		// Serves as the accessible no-arg constructor that deserialising a subclass needs, since
		// Pair itself is not Serializable; it runs before the values are read back.
		this(null, null);
	}

	public Pair(A first, B second) {
		this.first = first;
		this.second = second;
	}

	/**
	 * Creates a pair with the type arguments inferred from the values.
	 */
	public static <A, B> Pair<A, B> pair(A first, B second) {
		return new Pair<A, B>(first, second);
	}

	public A getFirst() {
		return first;
	}

	public B getSecond() {
		return second;
	}

	@Override
	public int hashCode() {
		// Null values hash as 0, so pair(null, null) hashes to 0 and pair("a", null) hashes to 31
		// times the hash of "a".
		return 31 * Objects.hashCode(first) + Objects.hashCode(second);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Pair<?, ?>)) {
			return false;
		}
		Pair<?, ?> other = (Pair<?, ?>) obj;
		// Only instanceof is checked, so equality ignores the concrete class of either pair.
		return Objects.equals(first, other.first) && Objects.equals(second, other.second);
	}

	@Override
	public String toString() {
		return "(" + first + ", " + second + ")";
	}
}
