/*
 * Holds an immutable map from each label to at most one labeled value and caches its hash. Public
 * constructors copy the given values in, and the private one copies an existing map. merge and
 * addOrReplaceIfNecessary take a mutable copy via toMap, fold new values in through the static
 * merge rule and return a new set, leaving the receiver unchanged. The merge rule keeps, per
 * label, the smaller time distances, mixing contingent and plain parts where neither value
 * dominates. satisfiable and subsumes hold only if they hold for every stored label.
 */
package de.bellero.adept2.model.timemodel.tcn.defaultimplementation;

import de.bellero.adept2.model.common.timedata.TimeDistance;
import de.bellero.adept2.model.timemodel.tcn.Label;
import de.bellero.adept2.model.timemodel.tcn.LabeledValue;
import de.bellero.adept2.model.timemodel.tcn.LabeledValueSet;
import de.bellero.adept2.model.timemodel.tcn.SimpleConstraintValue;
import de.bellero.adept2.util.ArgChecks;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DefaultLabeledValueSet implements LabeledValueSet {

	/**
	 * Each value is keyed by its own label.
	 */
	private final Map<Label, LabeledValue> values;
	private final int cachedHashCode;

	public DefaultLabeledValueSet(LabeledValue... values) {
		this(Arrays.asList(values));
	}

	public DefaultLabeledValueSet(Collection<LabeledValue> values) {
		ArgChecks.checkForEmpty(values, "values");
		ArgChecks.checkForNulls(values, "values");

		Map<Label, LabeledValue> lbls = new HashMap<>();
		for(LabeledValue labeledValue: values) {
			assert labeledValue.getLabel().satisfiable(labeledValue.getLabel());
			// With assertions off, a later value with the same label silently replaces the earlier
			// one. With assertions on, it raises AssertionError.
			LabeledValue old = lbls.put(labeledValue.getLabel(), labeledValue);
			assert old == null;
		}
		this.values = Collections.unmodifiableMap(lbls);
		// The map can no longer change, so the hash is computed once.
		this.cachedHashCode = this.values.hashCode();
	}

	/**
	 * Creates a set from a copy of the given label mapping.
	 */
	private DefaultLabeledValueSet(Map<Label, LabeledValue> values) {
		ArgChecks.checkForEmpty(values.values(), "values");
		ArgChecks.checkForNulls(values.values(), "values");
		// Copying keeps later changes to the caller's map, such as the one built in merge, from
		// reaching this set.
		Map<Label, LabeledValue> lbls = new HashMap<>(values);
		for(LabeledValue labeledValue: values.values()) {
			assert labeledValue.getLabel().satisfiable(labeledValue.getLabel());
		}
		this.values = Collections.unmodifiableMap(lbls);
		this.cachedHashCode = this.values.hashCode();
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		String sep = "";
		// HashMap iteration order applies, so the order of the joined values is not fixed.
		for (LabeledValue b : this.values.values()) {
			builder.append(sep);
			builder.append(b.toString());
			sep = ";";
		}
		return builder.toString();
	}

	@Override
	public Label[] getLabels() {
		return this.values.keySet().toArray(new Label[this.values.size()]);
	}

	@Override
	public boolean satisfiable(Label label) {
		for (Label b : this.getLabels()) {
			if (!b.satisfiable(label)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean subsumes(Label label) {
		for (Label l : this.getLabels()) {
			if (!l.subsumes(label)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public Collection<LabeledValue> getLabeledValues() {
		return this.values.values();
	}

	@Override
	public SimpleConstraintValue[] getValues() {
		// Each stored value must be a SimpleConstraintValue at runtime, otherwise toArray throws
		// ArrayStoreException.
		return this.values.values().toArray(new SimpleConstraintValue[this.values.size()]);
	}

	@Override
	public int hashCode() {
		return this.cachedHashCode;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		// Other LabeledValueSet implementations are equal only by identity.
		if (obj instanceof DefaultLabeledValueSet) {
			final DefaultLabeledValueSet other = (DefaultLabeledValueSet) obj;
			return this.values.equals(other.values);
		}
		return super.equals(obj);
	}

	@Override
	public LabeledValueSet clone() {
		// The map is copied, but the LabeledValue objects themselves are shared.
		return new DefaultLabeledValueSet(values);
	}



	@Override
	public LabeledValueSet merge(LabeledValueSet other) {
		// Example: this {l1: 5} merged with {l1: 3, l2: 7} yields {l1: 3, l2: 7}.
		Map<Label, LabeledValue> labelMapping = toMap(this);
		for (LabeledValue v : other.getLabeledValues()) {
			addOrReplaceIfNecessary(labelMapping, v);
		}
		return new DefaultLabeledValueSet(labelMapping);
	}

	@Override
	public LabeledValueSet addOrReplaceIfNecessary(LabeledValue newLabel) {
		Map<Label, LabeledValue> map = toMap(this);
		addOrReplaceIfNecessary(map, newLabel);
		return new DefaultLabeledValueSet(map);
	}

	/**
	 * A fresh mutable HashMap is always returned, so callers may modify it freely.
	 */
	public static Map<Label, LabeledValue> toMap(LabeledValueSet values) {
		Map<Label, LabeledValue> map = new HashMap<>();
		if (!(values instanceof DefaultLabeledValueSet)) {
			for (LabeledValue v : values.getLabeledValues())
				map.put(v.getLabel(), v);
			return map;
		}

		map.putAll(((DefaultLabeledValueSet)values).values);
		return map;
	}

	/**
	 * Returns whether the map changed. An unseen label is always added, and an existing entry
	 * changes only when merge returns a different object.
	 */
	public static boolean addOrReplaceIfNecessary(Map<Label, LabeledValue> labels, LabeledValue newValue) {
		boolean changes = false;
		LabeledValue value;
		Label label = newValue.getLabel();
		LabeledValue oldValue = labels.get(label);
		if (oldValue != null) {
			value = merge(newValue, oldValue);
			if (value != null && value != oldValue) {
				labels.put(label, value);
				changes = true;
			}
		} else {
			labels.put(label, newValue);
			changes = true;
		}
		return changes;
	}

	/**
	 * Keeps the tighter bound, meaning the smaller TimeDistance. For two contingent values, old is
	 * kept if both parts are <= new, and new is taken if both are >=. Otherwise the smaller part
	 * of each is combined. Example: old (value 5, contingent 3) and new (value 4, contingent 6)
	 * give value 4 and contingent 3.
	 */
	public static LabeledValue merge(LabeledValue newValue, LabeledValue oldValue) {
		LabeledValue value;
		if (newValue instanceof ContingentLabeledValue) {
			if (oldValue instanceof ContingentLabeledValue) { // both contingent current implementation might replace both
				ContingentLabeledValue clOld = (ContingentLabeledValue) oldValue;
				ContingentLabeledValue clNew = (ContingentLabeledValue) newValue;
				int compareNonCont = clOld.getValue().compareTo(clNew.getValue());
				int compareCont = clOld.getContingentValue().compareTo(clNew.getContingentValue());

				if (compareCont <= 0 && compareNonCont <= 0) {
					value =  oldValue;
				} else {
					// sanity check 
					assert clNew.getCase() == clOld.getCase(): clOld + " vs. " + clNew;
					assert clNew.getTrigger() == clOld.getTrigger(): "Trying to merge contingent constraints with different triggers!";

					if (compareCont >= 0 && compareNonCont >= 0) {
						value= newValue;
					} else {
						TimeDistance nonContValeu = compareNonCont > 0 ? clNew.getValue() : clOld.getValue();
						TimeDistance contValue = compareCont > 0 ? clNew.getContingentValue() : clOld.getContingentValue();
						value = updateLabeledValue(clNew, nonContValeu, contValue);
					}
				}
			} else {
				// New is contingent and old is plain. New wins outright if old's value is >=
				// new's. Otherwise the smaller old value is paired with new's contingent value.
				ContingentLabeledValue clNew = (ContingentLabeledValue) newValue;
				TimeDistance oldTD = oldValue.getValue();
				TimeDistance newTD = clNew.getValue();
				int compareNonCont = oldTD.compareTo(newTD);
				if (compareNonCont >= 0) {
					value = newValue;
				} else {
					TimeDistance contValue = clNew.getContingentValue();
					TimeDistance nonContValue = oldValue.getValue();
					value = updateLabeledValue(clNew, nonContValue, contValue);
				}
			}
		} else if (oldValue instanceof ContingentLabeledValue) {
			// Old is contingent and new is plain. Old is kept unless the new value is smaller, in
			// which case the new value replaces old's non-contingent part.
			ContingentLabeledValue clOld = (ContingentLabeledValue) oldValue;

			int compareNonCont = clOld.getValue().compareTo(newValue.getValue());
			if (compareNonCont <= 0) {
				value = oldValue;
			} else {
				TimeDistance nonContValue = newValue.getValue();
				TimeDistance contValue = clOld.getContingentValue();
				value = updateLabeledValue(clOld, nonContValue, contValue);
			}
		} else { // both regular labeled values
			// On a tie the old value is kept, so addOrReplaceIfNecessary reports no change.
			int compare = oldValue.getValue().compareTo(newValue.getValue());
			if (compare > 0)
				value = newValue;
			else
				value = oldValue;
		}
		return value;
	}

	protected static LabeledValue updateLabeledValue(ContingentLabeledValue oldValue, TimeDistance nonContValue, TimeDistance contValue) {
		LabeledValue value;
		// Example: value 2 and contingent value 3 give 2 <= 3, so a plain DefaultLabeledValue 2
		// results. The label, case and trigger always come from the contingent argument, which
		// shares the map key's label.
		if (nonContValue.compareTo(contValue) <= 0) {// not really contingent anymore
			value = new DefaultLabeledValue(oldValue.getLabel(), nonContValue);
		} else {
			value = new DefaultContingentLabeledValue(oldValue.getLabel(), oldValue.getCase(), nonContValue, oldValue.getTrigger(), contValue);
		}
		return value;
	}

}
