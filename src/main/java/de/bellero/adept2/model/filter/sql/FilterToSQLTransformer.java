/*
 * Turns a filter tree into an SQLStatement by recursion. Every node is first offered to the
 * storage's transformer for a support check; comparisons and storage-specific filters are handed
 * to the transformer, and AND and OR nodes are rebuilt from the statements of their operands. The
 * private CombinedStatement keeps the child statements and renders them on request, either as one
 * WHERE condition joined by AND or OR or as stand-alone queries joined by INTERSECT or UNION.
 * Children stay in operand order in both forms, so their parameter values line up with the
 * placeholders.
 */
package de.bellero.adept2.model.filter.sql;

import de.bellero.adept2.model.filter.ComparisonFilter;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.filter.FilterNotSupportedException;
import de.bellero.adept2.model.filter.defaultimplementation.AndFilter;
import de.bellero.adept2.model.filter.defaultimplementation.OrFilter;
import de.bellero.adept2.util.types.Pair;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Transforms filters to SQL statements. Comparisons and the filters specific to a storage are
 * transformed by the storage ({@link SpecificSQLTransformer}); conjunctions become intersections,
 * disjunctions unions of the statements of their operands.
 */
public final class FilterToSQLTransformer
{
	private FilterToSQLTransformer()
	{
	}

	/**
	 * @param initialTables
	 *          the tables available in the query the statement is used in
	 * @param filter
	 *          the filter
	 * @param transformer
	 *          the transformer of the storage
	 * @return the statement
	 * @throws FilterNotSupportedException
	 *           if the filter or one of its operands cannot be transformed
	 */
	public static SQLStatement toSqlStatement(Collection<String> initialTables, Filter filter, SpecificSQLTransformer transformer)
			throws FilterNotSupportedException
	{
		// The support check runs on every node, including conjunctions and disjunctions, before
		// any statement is built; a non-null reason stops the whole transformation.
		String reason = transformer.filterSupported(initialTables, filter);
		if (reason != null)
			throw new FilterNotSupportedException(reason);

		if (filter instanceof ComparisonFilter)
			return transformer.getSQLStatement(initialTables, (ComparisonFilter) filter);

		if (filter instanceof AndFilter || filter instanceof OrFilter)
		{
			boolean and = filter instanceof AndFilter;
			Filter[] operands = ((de.bellero.adept2.model.filter.MultipleFilterFilter) filter).getOperands();
			// An empty AND or OR has no statement to build from, so it is rejected; any operand
			// that cannot be transformed also makes the recursion throw.
			if (operands.length == 0)
			{
				String msg = "The %s filter without operands is not supported.";
				throw new FilterNotSupportedException(String.format(msg, and ? "AND" : "OR"));
			}
			List<SQLStatement> statements = new ArrayList<>(operands.length);
			for (Filter operand : operands)
				statements.add(toSqlStatement(initialTables, operand, transformer));
			// The statement of a single operand is returned without wrapping.
			return statements.size() == 1 ? statements.get(0) : new CombinedStatement(and, statements);
		}

		return transformer.getSQLStatement(initialTables, filter);
	}

	/**
	 * The conjunction or disjunction of statements: within a query their conditions are combined by
	 * AND or OR, stand-alone their rows are intersected or united.
	 */
	private static final class CombinedStatement extends SQLStatement
	{
		private final boolean and;
		private final List<SQLStatement> statements;

		CombinedStatement(boolean and, List<SQLStatement> statements)
		{
			this.and = and;
			this.statements = statements;
		}

		@Override
		public void addAlias(String table, String alias)
		{
			// Children render their own columns, so the alias is passed down to each of them.
			super.addAlias(table, alias);
			for (SQLStatement statement : statements)
				statement.addAlias(table, alias);
		}

		@Override
		public List<Serializable> getValues()
		{
			List<Serializable> ret = new ArrayList<>();
			for (SQLStatement statement : statements)
				ret.addAll(statement.getValues());
			return ret;
		}

		@Override
		public Map<String, Pair<String, String>> getJoinedTables()
		{
			Map<String, Pair<String, String>> ret = new LinkedHashMap<>();
			// Joins from all children are merged; when several children declare the same table,
			// the join condition of the last one is kept.
			for (SQLStatement statement : statements)
				ret.putAll(statement.getJoinedTables());
			return ret;
		}

		@Override
		public String getWhere()
		{
			StringBuilder sb = new StringBuilder();
			for (SQLStatement statement : statements)
			{
				if (sb.length() > 0)
					sb.append(and ? " AND " : " OR ");
				// Each child condition is put in parentheses, e.g. a and b under OR give (a) OR
				// (b).
				sb.append('(').append(statement.getWhere()).append(')');
			}
			return sb.toString();
		}

		@Override
		public String getStandAloneSql()
		{
			StringBuilder sb = new StringBuilder();
			for (SQLStatement statement : statements)
			{
				if (sb.length() > 0)
					sb.append(and ? " INTERSECT " : " UNION ");
				sb.append(statement.getStandAloneSql());
			}
			return sb.toString();
		}
	}
}
