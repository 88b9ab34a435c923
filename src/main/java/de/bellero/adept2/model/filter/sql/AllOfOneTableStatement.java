/*
 * SQL statement for every row of one table, with no parameters and no joins.
 */
package de.bellero.adept2.model.filter.sql;

import de.bellero.adept2.util.types.Pair;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Selects the given columns of all rows of a table.
 */
public class AllOfOneTableStatement extends SQLStatement
{
	protected final String table;
	protected final String[] columns;

	public AllOfOneTableStatement(String table, String[] columns)
	{
		this.table = table;
		this.columns = columns.clone();
	}

	@Override
	public List<Serializable> getValues()
	{
		return new ArrayList<>();
	}

	@Override
	public Map<String, Pair<String, String>> getJoinedTables()
	{
		return new LinkedHashMap<>();
	}

	/**
	 * A condition true for every row, so adding it to a caller's condition with AND does not
	 * change the rows.
	 */
	@Override
	public String getWhere()
	{
		// all rows
		return "1=1";
	}

	@Override
	public String getStandAloneSql()
	{
		// Columns are qualified with the table's alias if one was added, e.g. table orders with
		// alias o and columns id, name give SELECT o.id, o.name FROM orders o.
		StringBuilder sb = new StringBuilder("SELECT ");
		for (int i = 0; i < columns.length; i++)
		{
			if (i > 0)
				sb.append(", ");
			sb.append(column(table, columns[i]));
		}
		return sb.append(" FROM ").append(declare(table)).toString();
	}
}
