/*
 * Extends an interval with flexible and guarded bounds on both sides, plus a contingency value.
 */
package de.bellero.adept2.model.timemodel;

public interface GuardedInterval<E> extends Interval<E> {

	public E getFlexibleMinimum();

	public E getGuardedMinimum();

	public E getGuardedMaximum();

	public E getFlexibleMaximum();

	public E getContingency();

}
