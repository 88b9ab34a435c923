/*
 * A Filter comparing the value read by the left-hand Attribute with a constant Comparable
 * according to the ComparisonOperator.
 */
package de.bellero.adept2.model.filter;

/**
 * Compares the value of an attribute of an object with a constant.
 */
public interface ComparisonFilter extends Filter
{
	public ComparisonOperator getOperator();

	/**
	 * @return the attribute whose value is compared
	 */
	public Attribute getLeftHandSide();

	/**
	 * @return the constant the value is compared with
	 */
	public Comparable<?> getRightHandSide();
}
