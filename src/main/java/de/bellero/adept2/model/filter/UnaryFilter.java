package de.bellero.adept2.model.filter;

/**
 * A filter applying an operation to one other filter (e.g. negation).
 */
public interface UnaryFilter extends Filter
{
	/**
	 * @return the filter operated on
	 */
	public Filter getOperand();
}
