package de.bellero.adept2.model.filter;

/**
 * A condition on objects.
 */
public interface Filter
{
	/**
	 * @param obj
	 *          the object to test, may be <code>null</code>
	 * @return whether the object fulfils the condition
	 */
	public boolean matches(Object obj);
}
