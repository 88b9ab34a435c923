/*
 * Base of the SQL forms of filters. It holds the table aliases used by the rendering helpers and
 * leaves values, joins, condition and stand-alone query to subclasses. Aliases must be added
 * before rendering, because subclasses build their SQL from ref, declare and column each time it
 * is requested.
 */
package de.bellero.adept2.model.filter.sql;

import de.bellero.adept2.util.types.Pair;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The SQL form of a filter (see {@link FilterToSQLTransformer}). It can be used in two ways: as
 * stand-alone query ({@link #getStandAloneSql()}) selecting the keys of the matching rows, or as
 * part of a query of the caller that already contains some tables (the initial tables): the tables
 * to join ({@link #getJoinedTables()}) and the condition to add ({@link #getWhere()}). Values are
 * passed as parameters ('?') in the order of {@link #getValues()}.
 */
public abstract class SQLStatement
{
	/** The aliases of the tables by table name. */
	protected final Map<String, String> aliases = new HashMap<>();

	/**
	 * Refers to the given table by the given alias.
	 */
	public void addAlias(String table, String alias)
	{
		// A later alias for the same table replaces the earlier one.
		aliases.put(table, alias);
	}

	/**
	 * @return the alias of the table if given, else the table name
	 */
	protected String ref(String table)
	{
		String alias = aliases.get(table);
		return alias != null ? alias : table;
	}

	/**
	 * @return the table followed by its alias if given
	 */
	protected String declare(String table)
	{
		String alias = aliases.get(table);
		return alias != null ? table + " " + alias : table;
	}

	/**
	 * @return the qualified name of the column of the table
	 */
	protected String column(String table, String column)
	{
		// E.g. with alias o for orders, ref gives o, declare gives orders o and column(orders, id)
		// gives o.id; without an alias all three use orders.
		return ref(table) + "." + column;
	}

	/**
	 * @return the values of the parameters in the order of their occurrence
	 */
	public abstract List<Serializable> getValues();

	/**
	 * @return the tables to join to the initial tables: the table (with its alias) by the join
	 *         keyword (e.g. "JOIN") and the join condition
	 */
	public abstract Map<String, Pair<String, String>> getJoinedTables();

	/**
	 * @return the condition on the initial and joined tables
	 */
	public abstract String getWhere();

	/**
	 * @return a query selecting the keys of the matching rows
	 */
	public abstract String getStandAloneSql();
}
