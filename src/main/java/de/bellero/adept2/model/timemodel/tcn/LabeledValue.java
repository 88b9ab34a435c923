package de.bellero.adept2.model.timemodel.tcn;

import de.bellero.adept2.model.common.timedata.TimeDistance;

/**
 * A constraint value which is valid under a certain label.
 */
public interface LabeledValue extends SimpleConstraintValue {

	/** @return returns the {@link Label} of this {@link LabeledValue} */
	Label getLabel();

	/** {@inheritDoc} */
	@Override
	TimeDistance getValue();

	/**
	 * Returns true iff this LabeledValue represents a value which is valid if the other value is.
	 *
	 * @param other another LabeledValue.
	 * @return true iff this LabeledValue represents a value which is valid if the other value is.
	 */
	boolean dominates(LabeledValue other);
}
