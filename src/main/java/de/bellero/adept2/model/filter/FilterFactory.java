package de.bellero.adept2.model.filter;

import java.lang.reflect.Type;
import java.util.Collection;

/**
 * Creates filters and the attribute factories to build their attributes.
 */
public interface FilterFactory
{
	/**
	 * @param rootType
	 *          the type of the objects to filter
	 * @return a new attribute factory for the given type
	 */
	public AttributeFactory createAttributeFactory(Type rootType);

	/**
	 * @return a filter comparing the value of the attribute with the given constant
	 */
	public ComparisonFilter createComparisonFilter(Attribute leftHandSide, ComparisonOperator operator, Comparable<?> rightHandSide);

	/**
	 * @return a filter matching if all of the given filters match
	 */
	public Filter createAndFilter(Filter... operands);

	/**
	 * @return a filter matching if any of the given filters matches
	 */
	public Filter createOrFilter(Filter... operands);

	/**
	 * @return a filter matching if the given filter does not match
	 */
	public Filter createNotFilter(Filter operand);

	/**
	 * @param isNull
	 *          whether the filter matches <code>null</code> values or values other than
	 *          <code>null</code>
	 * @return a filter testing the value of the attribute for <code>null</code>
	 */
	public NullFilter createNullFilter(boolean isNull, Attribute attribute);

	/**
	 * @return a filter matching if the given filter matches any element of the collection or array
	 *         the attribute returns
	 */
	public ContainsFilter createContainsAnyFilter(Attribute attribute, Filter filterOnAttribute);

	/**
	 * @return a filter matching if the given filter matches all elements of the collection or array
	 *         the attribute returns
	 */
	public ContainsFilter createContainsOnlyFilter(Attribute attribute, Filter filterOnAttribute);

	/**
	 * Combines the given filters by AND or OR.
	 *
	 * @param and
	 *          <code>true</code> for AND, <code>false</code> for OR
	 * @return the combined filter, the filter itself if there is only one, <code>null</code> if
	 *         there is none
	 */
	public Filter combineFilters(boolean and, Collection<Filter> filters);

	/**
	 * Combines the given filters by AND or OR, see {@link #combineFilters(boolean, Collection)}.
	 */
	public Filter combineFilters(boolean and, Filter... filters);
}
