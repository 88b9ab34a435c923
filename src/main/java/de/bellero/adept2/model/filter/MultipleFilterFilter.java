package de.bellero.adept2.model.filter;

/**
 * A filter combining several other filters (e.g. conjunction or disjunction).
 */
public interface MultipleFilterFilter extends Filter
{
	/**
	 * @return the combined filters
	 */
	public Filter[] getOperands();
}
