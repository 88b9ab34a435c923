/*
 * Set difference of two statements that can only be rendered as stand-alone SQL joined by the
 * database's own keyword; the join and condition forms throw. Aliases and parameter values are
 * passed to both parts so that the combined query stays consistent.
 */
package de.bellero.adept2.model.filter.sql;

import de.bellero.adept2.util.types.Pair;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The rows of one statement except those of another one (set difference). It can only be used
 * stand-alone.
 */
public class AndNotStatement extends SQLStatement
{
	protected final String exceptKeyword;
	protected final SQLStatement statement;
	protected final SQLStatement except;

	/**
	 * @param exceptKeyword
	 *          the keyword of the set difference of the database (e.g. EXCEPT or MINUS)
	 * @param statement
	 *          the rows to take
	 * @param except
	 *          the rows to leave out
	 */
	public AndNotStatement(String exceptKeyword, SQLStatement statement, SQLStatement except)
	{
		this.exceptKeyword = exceptKeyword;
		this.statement = statement;
		this.except = except;
	}

	@Override
	public void addAlias(String table, String alias)
	{
		// Both parts render their own columns, so an alias must reach them as well as this object.
		super.addAlias(table, alias);
		statement.addAlias(table, alias);
		except.addAlias(table, alias);
	}

	@Override
	public List<Serializable> getValues()
	{
		// Values of the taken rows come first and those of the left-out rows second, in the same
		// order as the two queries appear in the stand-alone SQL.
		List<Serializable> ret = new ArrayList<>(statement.getValues());
		ret.addAll(except.getValues());
		return ret;
	}

	@Override
	public Map<String, Pair<String, String>> getJoinedTables()
	{
		throw new UnsupportedOperationException("A set difference can only be used stand-alone.");
	}

	@Override
	public String getWhere()
	{
		throw new UnsupportedOperationException("A set difference can only be used stand-alone.");
	}

	@Override
	public String getStandAloneSql()
	{
		return statement.getStandAloneSql() + " " + exceptKeyword + " " + except.getStandAloneSql();
	}
}
