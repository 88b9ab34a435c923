package de.bellero.adept2.model.filter.sql;

import de.bellero.adept2.model.filter.ComparisonFilter;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.filter.FilterNotSupportedException;

import java.util.Collection;

/**
 * Transforms the filters of a specific storage to SQL, see {@link FilterToSQLTransformer}.
 */
public interface SpecificSQLTransformer
{
	/**
	 * @return the keyword of the set difference of the database (e.g. EXCEPT or MINUS)
	 */
	public String getExceptKeyword();

	/**
	 * @return <code>null</code> if the filter can be transformed with the given initial tables, else
	 *         the reason why not
	 */
	public String filterSupported(Collection<String> initialTables, Filter filter);

	/**
	 * @return the statement of the comparison
	 */
	public SQLStatement getSQLStatement(Collection<String> initialTables, ComparisonFilter compFilter) throws FilterNotSupportedException;

	/**
	 * @return the statement of a filter of the storage
	 */
	public SQLStatement getSQLStatement(Collection<String> initialTables, Filter arbFilter) throws FilterNotSupportedException;
}
