package de.bellero.adept2.model.filter;

/**
 * Tests whether the value of an attribute of an object is <code>null</code> (or not).
 */
public interface NullFilter extends Filter
{
	/**
	 * @return the attribute whose value is tested
	 */
	public Attribute getAttribute();

	/**
	 * @return <code>true</code> if the filter matches <code>null</code> values, <code>false</code>
	 *         if it matches values other than <code>null</code>
	 */
	public boolean isNull();
}
