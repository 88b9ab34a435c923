/*
 * Comparable range between two atomic-element bounds, each bound marked included or excluded.
 */
package de.bellero.adept2.extensions.xorsupport.model.dynamic;

public interface Interval extends Comparable<Interval>
{
	public AtomicElement getLowerBound();

	public AtomicElement getUpperBound();

	public boolean isLowerBoundIncluded();

	public boolean isUpperBoundIncluded();
}
