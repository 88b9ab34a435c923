/*
 * Holds three nullable values with value-based equality, so a triple can serve as a composite map
 * key or set element. The values are fixed once built, except that SerialisableTriple assigns them
 * while deserialising.
 */
package de.bellero.adept2.util.types;

import java.util.Objects;

/**
 * Immutable triple of three values, each of which may be {@code null}. Two triples are equal if all
 * their values are equal.
 *
 * @param <A> the type of the first value
 * @param <B> the type of the second value
 * @param <C> the type of the third value
 */
public class Triple<A, B, C> {

	/** The values; only assigned in the constructor (or when a subclass deserialises). */
	protected A first;
	protected B second;
	protected C third;

	/**
	 * For serialisable subclasses, which assign the values when they are read.
	 */
	protected Triple() {
		// Deserialising a SerialisableTriple calls this constructor because Triple is not
		// Serializable; without an accessible no-argument constructor, reading would fail.
		this(null, null, null);
	}

	public Triple(A first, B second, C third) {
		this.first = first;
		this.second = second;
		this.third = third;
	}

	public A getFirst() {
		return first;
	}

	public B getSecond() {
		return second;
	}

	public C getThird() {
		return third;
	}

	@Override
	public int hashCode() {
		return Objects.hash(first, second, third);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// instanceof accepts subclasses, so a Triple and a SerialisableTriple with equal values
		// are equal. This matches hashCode, which hashes only the values.
		if (!(obj instanceof Triple<?, ?, ?>)) {
			return false;
		}
		Triple<?, ?, ?> other = (Triple<?, ?, ?>) obj;
		return Objects.equals(first, other.first) && Objects.equals(second, other.second)
				&& Objects.equals(third, other.third);
	}

	@Override
	public String toString() {
		return "(" + first + ", " + second + ", " + third + ")";
	}
}
