package de.bellero.adept2.base.dbaccess.providers;

import de.bellero.adept2.base.dbaccess.DatabaseName;
import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.JDBCTools;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.io.IoTools;
import de.bellero.adept2.util.io.IoTools.Quiet;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

/**
 * This class provides access to a Microsoft Azure SQL database
 *
 */
public class AzureSQLAccessProvider extends SQLServerAccessProvider {
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public DatabaseName getDatabaseName() {
		return DatabaseName.AZURE;
	}
	
	/**
	 * String.format puts the name between quotes without escaping, so the name must not contain a
	 * quote.
	 */
	public static final String PROCEDURE_EXISTS = "SELECT Routine_Name FROM information_schema.Routines WHERE Routine_Name = '%s'";
	public static final String CHANGE_PK_NAME = "changePK";	

	@Override
	public void upgradeTo5(ExtendedConnection connection) throws SQLException {
		super.upgradeTo5(connection);
		
		dropPkRenameProcedure(connection);
	}
	
	/**
	 * Returns true when the query yields at least one row.
	 */
	protected boolean procedureExists(ExtendedConnection eCon, String procedureName) throws SQLException {
		boolean exists = false;
		final String sql = String.format(PROCEDURE_EXISTS, procedureName);
		try (Quiet<PreparedStatement> quietStmt = IoTools.quiet(logger, eCon.prepareStatement(sql))) {
			try (Quiet<ResultSet> quietRs = IoTools.quiet(logger, quietStmt.getWrapped().executeQuery())) {
				exists = quietRs.getWrapped().next();
			}
		}
		
		return exists;
	}
	
	private static final String NEXT_ID_1 = "UPDATE %s SET id = id + inc";
	/**
	 * TABLOCKX with HOLDLOCK keeps an exclusive table lock until the transaction ends, so no other
	 * transaction can touch the counter between this select and the update.
	 */
	private static final String NEXT_ID_2 = "SELECT id FROM %s WITH (TABLOCKX, HOLDLOCK)";

	@Override
	public String toUpperCase(String s) {
		String ret = s;
		if (s != null) {
			Set<Integer> pos = new HashSet<>();
			for (int i = 0; s.length() > i; i++) {
				if ('\u0229' == s.charAt(i)) {
					pos.add(i);
				}
			}
			
			StringBuilder sb = new StringBuilder(super.toUpperCase(s));
			for (Integer i : pos) {
				sb.replace(i, i + 1, "\u0229");
			}
			
			ret = sb.toString();
		}
		
		return ret;
	}

	/**
	 * Drops the changePK procedure if it exists.
	 *
	 * @param eCon
	 *            Active and valid connection to the database.
	 * @throws SQLException
	 *             If dropping the procedure failed.
	 */
	protected void dropPkRenameProcedure(final ExtendedConnection eCon) throws SQLException {
		// Checking first keeps the upgrade from failing where the procedure does not exist.
		if (procedureExists(eCon, CHANGE_PK_NAME)) {
			try (Quiet<PreparedStatement> quietStmt = IoTools.quiet(logger, eCon.prepareStatement("DROP PROCEDURE [dbo].[changePK];"))) {
				quietStmt.getWrapped().execute();
			}
		}
	}
	
	/**
	 * Retrieves the ID to assign to the next object.
	 * 
	 * @param connection
	 *          A connection to the database [mandatory]
	 * @param tableName
	 *          The table name to use for ID generation [mandatory]
	 * @throws SQLException
	 *           if a database access error occurs
	 */
	@Override
	protected long nextIDOld(ExtendedConnection connection, String tableName) throws SQLException {
		// Returns the counter as read before the increment: with id 100 and inc 10 the call
		// returns 100 and leaves 110 in the table.
		ArgChecks.notNull(connection, "connection");
		
		ArgChecks.notNull(tableName, "tableName");
		
		final String getId = String.format(NEXT_ID_2, tableName);
		final String updtId = String.format(NEXT_ID_1, tableName);
		
		try {				
			long id;
			// With auto-commit off, the locked select and the update stay in one transaction.
			Boolean previousAutoCommit = JDBCTools.turnOffAutoCommit(connection);
			
			try (Quiet<PreparedStatement> quietStmt = IoTools.quiet(logger, connection.prepareStatement(getId))) {
				try (Quiet<ResultSet> quietRs = IoTools.quiet(logger, quietStmt.getWrapped().executeQuery())) {
					ResultSet rs = quietRs.getWrapped();
					rs.next();
					id = rs.getLong(1);
				}
			}
			
			try (Quiet<PreparedStatement> quietStmt = IoTools.quiet(logger, connection.prepareStatement(updtId))) {
				quietStmt.getWrapped().executeUpdate();
			}
			
			connection = JDBCTools.restoreAutoCommit(connection, previousAutoCommit);
			
			return id;
		}
		finally {
			JDBCTools.rollbackLogged(logger, connection);
		}
	}

}
