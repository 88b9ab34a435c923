/*
 * Supplies the PostgreSQL behaviour of the database access layer: it accepts "postgresql"
 * connection URLs, maps JDBC type codes to PostgreSQL column types, formats literals, classifies
 * SQLExceptions by SQLSTATE and builds DDL for sequences and NOT NULL changes. Locking ties
 * several methods together: lockTable may call setLockTimeout, which reads the current
 * lock_timeout with SHOW, converts it to milliseconds through parseLockTimeout and then applies
 * the new value through internalSetLockTimeout. That last step uses SET LOCAL, so the value lasts
 * only for the current transaction. Everything else is left to DefaultDBAccessProvider.
 */
package de.bellero.adept2.base.dbaccess.providers;

import static de.bellero.adept2.util.io.IoTools.quiet;

import de.bellero.adept2.base.dbaccess.DatabaseName;
import de.bellero.adept2.base.dbaccess.DefaultDBAccessProvider;
import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.ParentToChildConnection;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.io.IoTools.Quiet;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Locale;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PostgreSQLAccessProvider extends DefaultDBAccessProvider
{
	/**
	 * The placeholders take the sequence name, the start value and the increment, with both
	 * numbers given as long values.
	 */
	private static final String CREATE_SEQUENCE = "CREATE SEQUENCE %s START WITH %d INCREMENT BY %d";

	public PostgreSQLAccessProvider()
	{
		super();
	}

	@Override
	public DatabaseName getDatabaseName()
	{
		return DatabaseName.POSTGRES;
	}

	@Override
	public boolean isSupportedConnectionURL(String subProtocol, String subName)
	{
		return "postgresql".equalsIgnoreCase(subProtocol);
	}

	@Override
	public String getCurrentSchema(Connection con) throws SQLException
	{
		try(Quiet<PreparedStatement> stmt = quiet(logger, con.prepareStatement("SELECT current_schema()"))) {
			stmt.getWrapped().setFetchSize(2);
			try (Quiet<ResultSet> rs = quiet(logger, stmt.getWrapped().executeQuery()))
			{
				rs.getWrapped().next();
				return rs.getWrapped().getString(1);
			}
		}
	}

	@Override
	public String getNextIdString(String seqName)
	{
		// The name goes inside single quotes, so "seq_a" becomes nextval('seq_a').
		return String.format("nextval('%1$s')", seqName);
	}

	@Override
	public String getCorrespondingDBType(int jdbcTypeCode, int size, int scale)
	{
		// This check sees the caller's original type code, before any national type is remapped
		// below.
		checkTypeSizeAndScale(jdbcTypeCode, size, scale);
		
		// map the national character types to their plain counterparts
		switch (jdbcTypeCode)
		{
			case Types.LONGNVARCHAR:
				jdbcTypeCode = Types.LONGVARCHAR;
				break;
			case Types.NCHAR:
				jdbcTypeCode = Types.CHAR;
				break;
			case Types.NVARCHAR:
				jdbcTypeCode = Types.VARCHAR;
				break;
			case Types.NCLOB:
				jdbcTypeCode = Types.CLOB;
				break;
		}
			
		// The codes are normalized here, so NCLOB reaches this switch as CLOB and maps to "TEXT",
		// and NVARCHAR goes to the default mapping as VARCHAR.
		switch (jdbcTypeCode)
		{
			case Types.BIT:
			case Types.TINYINT:
				return "SMALLINT";
			case Types.LONGVARCHAR:
			case Types.CLOB:
				return "TEXT";
			case Types.BLOB:
			case Types.BINARY:
			case Types.VARBINARY:
			case Types.LONGVARBINARY:
				return "BYTEA";
		}

		// let the default implementation handle the type mapping
		return super.getCorrespondingDBType(jdbcTypeCode, size, scale);
	}

	@Override
	public String formatValue(Object value, int typeCode)
	{
		if (value == null)
		{
			return "null";
		}
		else
		{
			switch (typeCode)
			{
				case Types.BOOLEAN:
				{
					// booleans are written as the literals true/false
					String ret;
					if (value instanceof Boolean)
					{
						// Boolean.TRUE gives "true". Any other object, such as the string "t", is
						// passed through toString without quoting.
						ret = (boolean) value ? "true" : "false";
					}
					else
					{
						ret = value.toString();
					}
					return ret;
				}
				default:
					// let the default implementation handle the remaining types
					return super.formatValue(value, typeCode);
			}
		}
	}

	@Override
	public void updateColumnsNullable(ExtendedConnection con, String tableName, boolean nullable, String... columns) throws SQLException
	{
		ArgChecks.notNull(con, "con");
		ArgChecks.notEmpty(tableName, "tableName");
		ArgChecks.notNull(columns, "columns");

		// The %%s becomes %s in the first format and stays a placeholder for each column. For
		// table T with nullable true, the result is "ALTER TABLE T ALTER COLUMN %s DROP NOT NULL".
		String alter = String.format("ALTER TABLE %s ALTER COLUMN %%s %s NOT NULL", tableName, nullable ? "DROP" : "SET");
		try (Quiet<Statement> stmt = quiet(logger, con.createStatement()))
		{
			// Each column gets its own statement, and all of them are sent in one batch. An empty
			// columns array gives an empty batch.
			for (String column : columns)
			{
				stmt.getWrapped().addBatch(String.format(alter, column));
			}
			stmt.getWrapped().executeBatch();
		}
	}

	@Override
	public boolean isTableMissing(SQLException ex)
	{
		// The literal is compared to the SQLSTATE, so a null state gives false, not an exception.
		// 42P01 is PostgreSQL's undefined_table code.
		return "42P01".equals(ex.getSQLState());
	}

	@Override
	public boolean isUniqueViolation(SQLException ex)
	{
		return "23505".equals(ex.getSQLState());
	}

	@Override
	public boolean isForeignKeyViolation(SQLException ex)
	{
		return "23503".equals(ex.getSQLState());
	}

	@Override
	public boolean isLockTimeout(SQLException ex)
	{
		return "55P03".equals(ex.getSQLState());
	}

	@Override
	public boolean isSyntaxError(SQLException ex)
	{
		return "42601".equals(ex.getSQLState());
	}

	@Override
	protected void createSequence(Statement stmt, String sequenceName, long start, long increment) throws SQLException
	{
		String query = String.format(CREATE_SEQUENCE, sequenceName, start, increment);
		stmt.executeUpdate(query);
	}

	@Override
	public void lockTable(ExtendedConnection con, String tableName, long timeout) throws TimeoutException, SQLException
	{
		ArgChecks.notNull(con, "con");
		ArgChecks.notNull(tableName, "tableName");
		ArgChecks.check(con.getAutoCommit(), "con", "Auto Commit is not allowed");

		String wait = "";
		// With a timeout of 0, NOWAIT makes PostgreSQL fail at once with SQLSTATE 55P03 if the
		// lock is held elsewhere.
		if (0 == timeout)
		{
			wait = " NOWAIT";
		}

		String query = String.format("LOCK TABLE %s IN ACCESS EXCLUSIVE MODE%s", tableName, wait);
		try (Quiet<Statement> stmt = quiet(logger, con.createStatement());)
		{
			try
			{
				// A nonzero timeout is applied to this transaction first. The previous value
				// returned by setLockTimeout is ignored here.
				if (0 != timeout)
				{
					setLockTimeout(con, timeout);
				}
				stmt.getWrapped().execute(query);
			}
			catch (SQLException sqle)
			{
				// On a lock timeout the transaction is rolled back and the error becomes a
				// TimeoutException. Any other SQLException is rethrown unchanged.
				if (isLockTimeout(sqle))
				{
					con.rollback();
					String msg = "Retrieved a timeout while trying to acquire the table lock '%s' with a timeout of %d.";
					throw new TimeoutException(String.format(msg, tableName, timeout));
				}
				throw sqle;
			}
		}
	}

	@Override
	public String useLockTimeout(ExtendedConnection con, String query, long timeout) throws SQLException
	{
		StringBuilder ret = new StringBuilder(query);
		// Only a timeout of zero changes the query. Any other value returns it as given.
		if (timeout == 0L)
		{
			ret.append(" NOWAIT");
		}

		return ret.toString();
	}

	@Override
	public long setLockTimeout(ExtendedConnection con, long timeout) throws SQLException
	{
		// The previous setting is returned in milliseconds, and it stays 0 when SHOW gives no row
		// or a NULL value.
		long ret = 0L;
		try (Quiet<PreparedStatement> stmt = quiet(logger, con.prepareStatement("SHOW lock_timeout"));
			Quiet<ResultSet> rs = quiet(logger, stmt.getWrapped().executeQuery());) {
			if (rs.getWrapped().next())
			{
				String value = rs.getWrapped().getString(1);
				if (rs.getWrapped().wasNull())
				{
					ret = 0L;
				}
				else
				{
					ret = parseLockTimeout(value);
				}
			}
		}

		// In PostgreSQL a lock_timeout of 0 turns the timeout off. So a negative timeout means
		// waiting without limit, and 0 is raised to 1 ms so it fails almost at once. A positive
		// value is used as given, in milliseconds.
		if (timeout < 0L)
		{
			timeout = 0L;
		}
		else if (timeout == 0L)
		{
			timeout = 1L;
		}
		internalSetLockTimeout(con, timeout);

		return ret;
	}

	protected long parseLockTimeout(String value) throws SQLException
	{
		long ret;
		// For example, "5s" gives 5000, "2min" gives 120000 and "300" with no unit gives 300. A
		// value with any other unit, or with a space before the unit, does not match and raises
		// SQLException.
		Pattern pattern = Pattern.compile("^(\\d+)(ms|s|min|h|d)?$");
		Matcher matcher = pattern.matcher(value);
		if (matcher.find())
		{
			ret = Long.parseLong(matcher.group(1));
			String unit = matcher.group(2);
			if ("s".equals(unit))
			{
				ret *= 1000;
			}
			else if ("min".equals(unit))
			{
				ret = ret * 60 * 1000;
			}
			else if ("h".equals(unit))
			{
				ret = ret * 60 * 60 * 1000;
			}
			else if ("d".equals(unit))
			{
				ret = ret * 24 * 60 * 60 * 1000;
			}
		}
		else
		{
			String msg = "The string '%s' for the lock timeout cannot be parsed to a valid long value. Maybe the time unit is wrong.";
			throw new SQLException(String.format(msg, value));
		}
		return ret;
	}

	@Override
	public void setDefaultLockTimeout(ExtendedConnection con) throws SQLException
	{
		// A value of 0 turns off the lock timeout for the rest of the current transaction.
		internalSetLockTimeout(con, 0L);
	}

	protected void internalSetLockTimeout(ExtendedConnection con, long timeout) throws SQLException
	{
		// The number is written without a unit, which PostgreSQL reads as milliseconds.
		try (Quiet<PreparedStatement> stmt = quiet(logger, con.prepareStatement(String.format("SET LOCAL lock_timeout = %d", timeout))))
		{
			stmt.getWrapped().execute();
		}
	}

	@Override
	protected String createRecursionTableInternal(ExtendedConnection connection, String[] selectAttributes,
		String[] rootAttributes, String tableName, String startCondition, ParentToChildConnection[] parentToChildConnections,
		Integer maxDepth) throws SQLException
	{
		// The work is handed to the inherited createRecursionTable.
		return createRecursionTable(connection, selectAttributes,
			rootAttributes, tableName, startCondition, parentToChildConnections, maxDepth);
	}

	@Override
	protected int getColumnType(ResultSet rs) throws SQLException
	{
		// The rs must be positioned on a row that has DATA_TYPE and TYPE_NAME columns.
		int ret = rs.getInt("DATA_TYPE");
		if (Types.BIT == ret)
		{
			// boolean columns are reported as BIT, so check the type name to tell them apart
			String jdbcTypeString = rs.getString("TYPE_NAME");
			// A TYPE_NAME of "bool" becomes BOOLEAN, while "bit" stays BIT.
			if (jdbcTypeString.toLowerCase(Locale.ENGLISH).startsWith("bool"))
			{
				ret = Types.BOOLEAN;
			}
		}

		return ret;
	}

	@Override
	public void dropRecursionTable(ExtendedConnection connection, String tableName) throws SQLException
	{
		// Dropping is handed to the inherited dropRecursionTableTable.
		dropRecursionTableTable(connection, tableName);
	}
}
