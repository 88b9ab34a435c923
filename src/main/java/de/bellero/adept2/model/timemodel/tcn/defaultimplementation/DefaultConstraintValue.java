/*
 * Holds one time distance as a constraint value without a label. Equality, hash code and string
 * form all come from that distance alone, so two values with equal distances can replace each
 * other as map keys.
 */
package de.bellero.adept2.model.timemodel.tcn.defaultimplementation;

import de.bellero.adept2.model.common.timedata.TimeDistance;
import de.bellero.adept2.model.timemodel.tcn.SimpleConstraintValue;

import java.util.Objects;

/**
 * Immutable implementation of {@link SimpleConstraintValue}: an unlabeled time distance.
 */
public class DefaultConstraintValue implements SimpleConstraintValue {

	/**
	 * May be null: the constructor does not check it, and equals, hashCode and toString all use
	 * null-tolerant calls.
	 */
	protected final TimeDistance value;

	public DefaultConstraintValue(TimeDistance value) {
		this.value = value;
	}

	@Override
	public TimeDistance getValue() {
		return value;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		return Objects.equals(value, ((DefaultConstraintValue) obj).value);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(value);
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
