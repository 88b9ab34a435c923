/*
 * Builds the condition templates and parameter values for single comparisons. getComparison maps
 * an operator to its SQL symbol, getWherePart chooses the template by the kind of value and
 * collects the values for its ? markers, and toLikePattern converts the wildcard syntax of LIKE
 * comparisons.
 */
package de.bellero.adept2.model.filter.sql;

import de.bellero.adept2.model.filter.ComparisonOperator;
import de.bellero.adept2.model.filter.FilterNotSupportedException;
import de.bellero.adept2.util.types.Pair;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

/**
 * Tools to transform comparisons to SQL conditions. Values are always passed as parameters.
 */
public final class SQLTransformationTools
{
	private SQLTransformationTools()
	{
	}

	/**
	 * @param operator
	 *          the operator of the comparison
	 * @param value
	 *          the value compared with
	 * @return the SQL comparison operator (with surrounding spaces where needed)
	 * @throws FilterNotSupportedException
	 *           if the operator has no SQL form for the value
	 */
	public static String getComparison(ComparisonOperator operator, Object value) throws FilterNotSupportedException
	{
		switch (operator)
		{
			case EQUALS:
				return "=";
			case NOTEQUALS:
				return "<>";
			case LESS:
				return "<";
			case LESSEQUAL:
				return "<=";
			case GREATER:
				return ">";
			case GREATEREQUAL:
				return ">=";
			case LIKE:
				// LIKE has an SQL form only for a string; other values, and operators without a
				// case, fall through to the exception.
				if (value instanceof String)
					return " LIKE ";
				break;
			default:
				break;
		}
		String msg = "The operator %s is not supported in SQL for the value '%s'.";
		throw new FilterNotSupportedException(String.format(msg, operator, value));
	}

	/**
	 * Creates the condition comparing a column with the value. A UUID takes two columns (the most and
	 * the least significant bits), all other values one. The condition is a template whose "%s" are to
	 * be replaced by the columns.
	 *
	 * @return the condition template and the values of its parameters
	 * @throws FilterNotSupportedException
	 *           if the comparison has no SQL form
	 */
	public static Pair<String, Collection<Serializable>> getWherePart(ComparisonOperator operator, Serializable value)
			throws FilterNotSupportedException
	{
		List<Serializable> values = new ArrayList<>(2);
		String where;
		// A null value needs IS NULL or IS NOT NULL with no parameter, because an SQL comparison
		// with a null parameter never holds.
		if (value == null)
		{
			if (operator == ComparisonOperator.EQUALS)
				where = "%s IS NULL";
			else if (operator == ComparisonOperator.NOTEQUALS)
				where = "%s IS NOT NULL";
			else
				throw new FilterNotSupportedException(String.format("The operator %s is not supported for null.", operator));
		}
		else if (value instanceof UUID)
		{
			UUID id = (UUID) value;
			// A UUID is compared as two longs, so its template takes two columns, most significant
			// bits first, and the values are added in the same order.
			values.add(id.getMostSignificantBits());
			values.add(id.getLeastSignificantBits());
			if (operator == ComparisonOperator.EQUALS)
				where = "(%s=? AND %s=?)";
			else if (operator == ComparisonOperator.NOTEQUALS)
				where = "NOT (%s=? AND %s=?)";
			else
				throw new FilterNotSupportedException(String.format("The operator %s is not supported for IDs.", operator));
		}
		else if (operator == ComparisonOperator.LIKE)
		{
			// Called only for its check: it throws unless the value is a string, which is what
			// makes the cast below hold.
			getComparison(operator, value);
			// like the in-memory filter: '*' any characters, '?' one character, ignoring case
			values.add(toLikePattern((String) value));
			where = "UPPER(%s) LIKE UPPER(?) ESCAPE '\\'";
		}
		else
		{
			// An enum is passed by its name, so the column is compared with the name of the
			// constant.
			values.add(value instanceof Enum<?> ? ((Enum<?>) value).name() : value);
			where = "%s" + getComparison(operator, value) + "?";
		}
		return new Pair<>(where, values);
	}

	/**
	 * @return the SQL LIKE pattern of the wildcard pattern ('*' any characters, '?' one character)
	 */
	public static String toLikePattern(String wildcard)
	{
		StringBuilder sb = new StringBuilder();
		for (char c : wildcard.toCharArray())
		{
			// E.g. a*b?_ becomes a%b_\_: wildcards map to their SQL forms, and a literal %, _ or
			// backslash is escaped with the backslash named in the ESCAPE clause.
			switch (c)
			{
				case '*':
					sb.append('%');
					break;
				case '?':
					sb.append('_');
					break;
				case '%':
				case '_':
				case '\\':
					sb.append('\\').append(c);
					break;
				default:
					sb.append(c);
			}
		}
		return sb.toString();
	}
}
