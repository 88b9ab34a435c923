/*
 * Describes a range between two atomic elements, each bound open or closed. Intervals sort by
 * lower bound, then by upper bound, using the comparator of the lower bound's data type, and print
 * in bracket notation or as a single value when both bounds are equal.
 */
package de.bellero.adept2.extensions.xorsupport.core.dynamic.defaultimplementation;

import de.bellero.adept2.extensions.xorsupport.model.dynamic.AtomicElement;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.Interval;
import de.bellero.adept2.extensions.xorsupport.model.meta.CoverableDataType;

import java.util.Comparator;

public class DefaultInterval
	implements
	Interval {

	protected AtomicElement	lowerBound;
	protected AtomicElement	upperBound;
	protected boolean			lowerBoundIncluded;
	protected boolean			upperBoundIncluded;

	@Override
	public AtomicElement getLowerBound() {
		return lowerBound;
	}

	@Override
	public AtomicElement getUpperBound() {
		return upperBound;
	}

	@Override
	public boolean isLowerBoundIncluded() {
		return lowerBoundIncluded;
	}

	@Override
	public boolean isUpperBoundIncluded() {
		return upperBoundIncluded;
	}

	@Override
	public String toString() {
		// For example, bounds 3 and 3 print as "3", while 1 included and 5 excluded print as
		// "[1,5)".
		if (lowerBound.getValue().equals(upperBound.getValue())) {
			return lowerBound.toString();
		}
		StringBuilder s = new StringBuilder();
		if (lowerBoundIncluded) {
			s.append("[");
		} else {
			s.append("(");
		}
		s.append(lowerBound);
		s.append(",");
		s.append(upperBound);
		if (upperBoundIncluded) {
			s.append("]");
		} else {
			s.append(")");
		}
		return s.toString();
	}

	public DefaultInterval(AtomicElement lowerBound, AtomicElement upperBound,
		boolean lowerIncluded, boolean upperIncluded) {
		this.lowerBound = lowerBound;
		this.upperBound = upperBound;
		this.lowerBoundIncluded = lowerIncluded;
		this.upperBoundIncluded = upperIncluded;
	}

	@Override
	public int compareTo(Interval o) {
		// Only the comparator of this interval's lower-bound type is used, so both intervals must
		// hold values it accepts.
		Comparator<Object> comp =
			((CoverableDataType)getLowerBound()
				.getDataType()).getComparator();
		int compRes =
			comp.compare(getLowerBound().getValue(), o.getLowerBound().getValue());
		if (compRes != 0) {
			return compRes;
		}

		// At equal lower values a closed bound sorts first, since it starts earlier: [1,5] comes
		// before (1,5].
		if (!isLowerBoundIncluded() && o.isLowerBoundIncluded()) {
			return 1;
		}
		if (isLowerBoundIncluded() && !o.isLowerBoundIncluded()) {
			return -1;
		}

		compRes =
			comp.compare(getUpperBound().getValue(), o.getUpperBound().getValue());
		if (compRes != 0) {
			return compRes;
		}

		// At equal upper values an open bound sorts first, since it ends earlier: [1,5) comes
		// before [1,5].
		if (!isUpperBoundIncluded() && o.isUpperBoundIncluded()) {
			return -1;
		}
		if (isUpperBoundIncluded() && !o.isUpperBoundIncluded()) {
			return 1;
		}

		return 0;
	}

}
