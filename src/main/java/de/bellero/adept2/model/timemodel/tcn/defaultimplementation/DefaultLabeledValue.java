/*
 * Pairs a label with a time distance and decides dominance between such pairs. A value dominates
 * another when the other's label subsumes its own and its distance is not larger. Equality and
 * hashing use both parts.
 */
package de.bellero.adept2.model.timemodel.tcn.defaultimplementation;

import de.bellero.adept2.model.common.timedata.TimeDistance;
import de.bellero.adept2.model.timemodel.tcn.Label;
import de.bellero.adept2.model.timemodel.tcn.LabeledValue;
import de.bellero.adept2.model.timemodel.tcn.SimpleLabeledValue;

/**
 * Immutable implementation of {@link LabeledValue}: a time distance that holds under a label.
 */
public class DefaultLabeledValue implements SimpleLabeledValue {

	protected final Label label;
	protected final TimeDistance value;

	public DefaultLabeledValue(Label label, TimeDistance value) {
		// Both parts must be non-null, because equals, hashCode and dominates call methods on them
		// directly.
		assert label != null && value != null;
		this.label = label;
		this.value = value;
	}

	@Override
	public Label getLabel() {
		return label;
	}

	@Override
	public TimeDistance getValue() {
		return value;
	}

	/**
	 * Example: if the other label subsumes this one, a distance of 5 dominates a distance of 7 and
	 * an equal 5, but not a distance of 3.
	 */
	@Override
	public boolean dominates(LabeledValue other) {
		// This value dominates if it holds in every scenario the other one holds in (the other
		// label subsumes this one) and is not greater.
		return other.getLabel().subsumes(label) && value.compareTo(other.getValue()) <= 0;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		DefaultLabeledValue other = (DefaultLabeledValue) obj;
		return label.equals(other.label) && value.equals(other.value);
	}

	@Override
	public int hashCode() {
		return 31 * label.hashCode() + value.hashCode();
	}

	@Override
	public String toString() {
		return "<" + label + ", " + value + ">";
	}
}
