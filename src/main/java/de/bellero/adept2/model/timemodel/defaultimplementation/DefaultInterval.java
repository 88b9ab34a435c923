/*
 * Holds two bounds in final fields and derives equality, hash and string form from exactly those
 * two values.
 */
package de.bellero.adept2.model.timemodel.defaultimplementation;

import de.bellero.adept2.model.timemodel.Interval;

import java.io.Serializable;
import java.util.Objects;

/**
 * Immutable implementation of {@link Interval}.
 *
 * @param <E>
 *          the type of the bounds
 */
public class DefaultInterval<E> implements Interval<E>, Serializable {

	private static final long serialVersionUID = 1L;

	private final E minValue;
	private final E maxValue;

	/**
	 * Bounds are stored as given with no order or null check, so a minimum above the maximum, or a
	 * null bound, is accepted.
	 */
	public DefaultInterval(E minValue, E maxValue) {
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	@Override
	public E getMinValue() {
		return minValue;
	}

	@Override
	public E getMaxValue() {
		return maxValue;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// The exact class must match, so a subclass instance never equals a DefaultInterval.
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		DefaultInterval<?> other = (DefaultInterval<?>) obj;
		return Objects.equals(minValue, other.minValue) && Objects.equals(maxValue, other.maxValue);
	}

	@Override
	public int hashCode() {
		return Objects.hash(minValue, maxValue);
	}

	@Override
	public String toString() {
		// Bounds 1 and 5 give "[1, 5]"; a null bound prints as "null".
		return "[" + minValue + ", " + maxValue + "]";
	}
}
