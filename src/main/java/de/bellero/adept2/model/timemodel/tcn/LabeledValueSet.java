package de.bellero.adept2.model.timemodel.tcn;

import java.util.Collection;

/**
 * A collection of LabeledValues.
 * <p>
 * Each value is associated with their corresponding label. In the minimal form of the network, dominated values are excluded.
 * </p>
 */
public interface LabeledValueSet extends CompoundConstraintValue, LabelSet {

	/** Returns the labeled values of this set. */
	Collection<LabeledValue> getLabeledValues();

	/**
	 * Merge both values to a new LabeledValueSet only containing LabeledValues that are not dominated by another LabeledValue of this or the other LabeledValueSet.
	 *
	 * @param other Other {@link LabeledValueSet} that is merged.
	 * @return Merged {@link LabeledValueSet}.
	 */
	LabeledValueSet merge(LabeledValueSet other);

	/**
	 * Insert new LabeledValue if not dominated by another LabeledValue of this LabeledValueSet and remove dominated Values.
	 * @param value A labeled value.
	 * @return Returns a new LabeledValueSet if the desired value has been added.
	 */
	LabeledValueSet addOrReplaceIfNecessary(LabeledValue value);

}
