/*
 * Statement built from a condition template on columns of several tables, with the joins it needs
 * attached to a base table. Templates hold %s markers that fill replaces in order with columns
 * qualified through the current aliases. The SQL text is produced only when getWhere,
 * getJoinedTables or getStandAloneSql is called, so it uses the aliases added before that call.
 * All public constructors lead to the protected one, which copies every collection into an
 * insertion-ordered container and replaces null maps and lists with empty ones.
 */
package de.bellero.adept2.model.filter.sql;

import de.bellero.adept2.util.types.Pair;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A statement made of a condition on columns of some tables, with the tables needed for it joined
 * to a base table. The condition and the join conditions are templates whose "%s" are replaced by
 * the (aliased) columns given in order.
 */
public class ComparableStatement extends SQLStatement
{
	/** The selected columns with their table, in order. */
	protected final Map<String, String> selectedColumns;
	/** The initial tables used, the first is the base table. */
	protected final Set<String> usedInitialTables;
	/** The join keyword and the template of the join condition by joined table. */
	protected final Map<String, Pair<String, String>> joinConditions;
	/** The (table, column) pairs filling the join condition templates by joined table. */
	protected final Map<String, List<Pair<String, String>>> joinColumns;
	/**
	 * May be null, which makes the condition empty and leaves out the WHERE clause of the
	 * stand-alone SQL.
	 */
	protected final String whereTemplate;
	protected final List<Pair<String, String>> whereColumns;
	/**
	 * Parameter values in the order of the ? markers of the condition; getValues returns them as a
	 * new list.
	 */
	protected final List<Serializable> values;

	/**
	 * @param selectedColumns
	 *          the columns of the base table selected by the stand-alone query
	 * @param baseTable
	 *          the base table
	 * @param joinConditions
	 *          the join keyword and join condition template by joined table, may be <code>null</code>
	 * @param joinColumns
	 *          the columns filling the join condition templates by joined table, may be
	 *          <code>null</code>
	 * @param whereTemplate
	 *          the template of the condition
	 * @param whereColumns
	 *          the columns filling the condition template
	 * @param values
	 *          the values of the parameters of the condition
	 */
	public ComparableStatement(List<String> selectedColumns, String baseTable, Map<String, Pair<String, String>> joinConditions,
			Map<String, List<Pair<String, String>>> joinColumns, String whereTemplate, List<Pair<String, String>> whereColumns,
			List<Serializable> values)
	{
		// Set.of rejects a null base table, and every selected column is mapped to the base table.
		this(columnsOf(selectedColumns, baseTable), Set.of(baseTable), joinConditions, joinColumns, whereTemplate, whereColumns,
				values);
	}

	/**
	 * A statement to be used with initial tables; the stand-alone query selects all columns of the
	 * first initial table.
	 */
	public ComparableStatement(Collection<String> usedInitialTables, Map<String, Pair<String, String>> joinConditions,
			Map<String, List<Pair<String, String>>> joinColumns, String whereTemplate, List<Pair<String, String>> whereColumns,
			List<Serializable> values)
	{
		this(null, usedInitialTables, joinConditions, joinColumns, whereTemplate, whereColumns, values);
	}

	/**
	 * A statement without joins.
	 *
	 * @param selectedColumns
	 *          the selected columns with their table, in order
	 */
	public ComparableStatement(Map<String, String> selectedColumns, Collection<String> usedInitialTables, String whereTemplate,
			List<Pair<String, String>> whereColumns, List<Serializable> values)
	{
		this(selectedColumns, usedInitialTables, null, null, whereTemplate, whereColumns, values);
	}

	protected ComparableStatement(Map<String, String> selectedColumns, Collection<String> usedInitialTables,
			Map<String, Pair<String, String>> joinConditions, Map<String, List<Pair<String, String>>> joinColumns,
			String whereTemplate, List<Pair<String, String>> whereColumns, List<Serializable> values)
	{
		this.selectedColumns = selectedColumns == null ? new LinkedHashMap<>() : new LinkedHashMap<>(selectedColumns);
		// Insertion order is kept because getStandAloneSql takes the first element as the base
		// table; a null collection cannot be copied and fails here.
		this.usedInitialTables = new LinkedHashSet<>(usedInitialTables);
		this.joinConditions = joinConditions == null ? new LinkedHashMap<>() : new LinkedHashMap<>(joinConditions);
		this.joinColumns = joinColumns == null ? new LinkedHashMap<>() : new LinkedHashMap<>(joinColumns);
		this.whereTemplate = whereTemplate;
		this.whereColumns = whereColumns == null ? new ArrayList<>() : new ArrayList<>(whereColumns);
		this.values = values == null ? new ArrayList<>() : new ArrayList<>(values);
	}

	private static Map<String, String> columnsOf(List<String> columns, String table)
	{
		Map<String, String> ret = new LinkedHashMap<>();
		// Column names are map keys, so a repeated name is kept only once.
		for (String column : columns)
			ret.put(column, table);
		return ret;
	}

	/**
	 * Fills the template with the qualified columns.
	 */
	protected String fill(String template, List<Pair<String, String>> columns)
	{
		// Each pair is (table, column). E.g. template %s=? with [(orders, id)] and alias o for
		// orders gives o.id=?. There must be enough pairs to fill every %s, or String.format
		// fails.
		Object[] args = new Object[columns.size()];
		for (int i = 0; i < args.length; i++)
			args[i] = column(columns.get(i).getFirst(), columns.get(i).getSecond());
		return String.format(template, args);
	}

	@Override
	public List<Serializable> getValues()
	{
		return new ArrayList<>(values);
	}

	@Override
	public Map<String, Pair<String, String>> getJoinedTables()
	{
		Map<String, Pair<String, String>> ret = new LinkedHashMap<>();
		for (Map.Entry<String, Pair<String, String>> e : joinConditions.entrySet())
		{
			String table = e.getKey();
			List<Pair<String, String>> cols = joinColumns.get(table);
			// A table without a column list gets an empty list, so its template must contain no
			// %s. The result is keyed by the declared table with its alias, as the caller's FROM
			// clause needs it.
			String condition = fill(e.getValue().getSecond(), cols == null ? new ArrayList<>() : cols);
			ret.put(declare(table), new Pair<>(e.getValue().getFirst(), condition));
		}
		return ret;
	}

	@Override
	public String getWhere()
	{
		return whereTemplate == null ? "" : fill(whereTemplate, whereColumns);
	}

	@Override
	public String getStandAloneSql()
	{
		// The first initial table is the base table; an empty set fails here, before the size
		// check.
		String baseTable = usedInitialTables.iterator().next();
		if (usedInitialTables.size() > 1)
		{
			String msg = "The statement refers to several initial tables %s and cannot be used stand-alone.";
			throw new UnsupportedOperationException(String.format(msg, usedInitialTables));
		}
		StringBuilder sb = new StringBuilder("SELECT ");
		// Without selected columns, every column of the base table is selected through its alias
		// or name.
		if (selectedColumns.isEmpty())
		{
			sb.append(ref(baseTable)).append(".*");
		}
		else
		{
			boolean first = true;
			for (Map.Entry<String, String> e : selectedColumns.entrySet())
			{
				if (!first)
					sb.append(", ");
				first = false;
				sb.append(column(e.getValue(), e.getKey()));
			}
		}
		sb.append(" FROM ").append(declare(baseTable));
		// E.g. selected {id: orders}, alias o for orders, join items with (JOIN, %s=%s) and
		// columns [(items, order_id), (orders, id)], and where %s>? with [(items, qty)] give
		// SELECT o.id FROM orders o JOIN items ON items.order_id=o.id WHERE items.qty>?.
		for (Map.Entry<String, Pair<String, String>> e : getJoinedTables().entrySet())
			sb.append(' ').append(e.getValue().getFirst()).append(' ').append(e.getKey()).append(" ON ").append(e.getValue().getSecond());
		String where = getWhere();
		if (!where.isEmpty())
			sb.append(" WHERE ").append(where);
		return sb.toString();
	}
}
