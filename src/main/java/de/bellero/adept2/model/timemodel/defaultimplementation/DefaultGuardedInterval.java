/*
 * Interval with an outer flexible range, an inner guarded range and a contingency value. The
 * flexible bounds are stored by the DefaultInterval superclass as its min and max and are read
 * back through getMinValue and getMaxValue. The guarded bounds and the contingency live here.
 * Equality and hashing start from the superclass's versions and add only the two guarded bounds.
 */
package de.bellero.adept2.model.timemodel.defaultimplementation;

import de.bellero.adept2.model.timemodel.GuardedInterval;

/**
 * Interval shown as [flexible min, guarded min][guarded max, flexible max]@contingency.
 */
public class DefaultGuardedInterval<E> extends DefaultInterval<E> implements GuardedInterval<E> {
    private E guardMaxValue;
    private E guardMinValue;
    /**
     * Reported by getContingency and printed by toString, but compared by neither equals nor
     * hashCode.
     */
    private E contingency;

    public DefaultGuardedInterval(E flexibleMinValue, E guardMinValue, E guardMaxValue, E flexibleMaxValue, E contingency) {
        // Only the flexible bounds go to the superclass. The arguments come in printed order:
        // flexible min, guarded min, guarded max, flexible max, contingency.
        super(flexibleMinValue, flexibleMaxValue);
        this.guardMinValue = guardMinValue;
        this.guardMaxValue = guardMaxValue;
        this.contingency = contingency;
    }

    @Override
    public E getFlexibleMinimum() {
        return getMinValue();
    }

    @Override
    public E getGuardedMinimum() {
        return guardMinValue;
    }

    @Override
    public E getGuardedMaximum() {
        return guardMaxValue;
    }

    @Override
    public E getFlexibleMaximum() {
        return getMaxValue();
    }

    @Override
    public String toString() {
        // For flexible 0..10, guarded 2..8 and contingency 1, the output is [0, 2][8, 10]@1.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("[");
        stringBuilder.append(getFlexibleMinimum());
        stringBuilder.append(", ");
        stringBuilder.append(getGuardedMinimum());
        stringBuilder.append("]");
        stringBuilder.append("[");
        stringBuilder.append(getGuardedMaximum());
        stringBuilder.append(", ");
        stringBuilder.append(getFlexibleMaximum());
        stringBuilder.append("]");
        stringBuilder.append("@");
        stringBuilder.append(getContingency());
        return stringBuilder.toString();
    }

    @Override
    public boolean equals(Object obj) {
        // The superclass check runs first, so instances that differ in their flexible bounds are
        // rejected before the guarded fields are read.
        if (!super.equals(obj)) {
            return false;
        }
        if (!(obj instanceof DefaultGuardedInterval)) {
            return false;
        }
        DefaultGuardedInterval<?> other = (DefaultGuardedInterval<?>) obj;
        // Null-aware comparison: two null guarded bounds match, but a null bound against a
        // non-null one does not.
        if (guardMaxValue == null) {
            if (other.guardMaxValue != null) {
                return false;
            }
        } else if (!this.guardMaxValue.equals(other.guardMaxValue)) {
            return false;
        }
        if (guardMinValue == null) {
            if (other.guardMinValue != null) {
                return false;
            }
        } else if (!this.guardMinValue.equals(other.guardMinValue)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hashCode = super.hashCode();
        // Multiplication binds tighter than ^, so each step is (hash * 31) XOR the field hash,
        // with 0 for a null field. The guarded min is mixed in before the guarded max.
        hashCode = hashCode * 31 ^ (guardMinValue != null ? guardMinValue.hashCode() : 0);
        hashCode = hashCode * 31 ^ (guardMaxValue != null ? guardMaxValue.hashCode() : 0);
        return hashCode;
    }

    @Override
    public E getContingency() {
        return contingency;
    }

}
