package de.bellero.adept2.core.datamanager.dbimplementation;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.JDBCDataSource;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.datamanager.UDTManager;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.util.ConstraintViolationException;
import de.bellero.adept2.util.io.IoTools;
import de.bellero.adept2.util.io.IoTools.Quiet;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.logging.Logger;

import lombok.SneakyThrows;

public class DbUDTManager implements UDTManager {

	protected final Logger logger;

	protected DbDataManager dataManager;

	public DbUDTManager(DbDataManager dataManager) {
		// getClass() names the logger after the runtime class, so a subclass logs under its own
		// name.
		this.logger = dataManager.getClassSpecificJulLogger(getClass());
		this.dataManager = dataManager;
	}

	protected JDBCDataSource getDataSource() {
		return dataManager.getDataSource();
	}

	@Override
	@SneakyThrows
	public void createDataType(SessionToken session, String userDefinedDataType) throws ConstraintViolationException {
		dataManager.sessionActive(session);
		try {
			// Only -1 (unknown type) allows creation. A count of 0 or more means the name already
			// exists, whether it is used or not.
			if (-1 != isTypeInUse(userDefinedDataType)) {
				throw new ConstraintViolationException();
			}
			try (Quiet<ExtendedConnection> con = IoTools.quiet(logger, getDataSource().getConnection(false))) {
				try (Quiet<PreparedStatement> stmt = IoTools.quiet(logger, con.getWrapped()
					.prepareStatement("INSERT INTO " + SQLConstants.TABLE_DATA_TYPES + "(dataType, isUserDefined)"
						+ " VALUES(?, 1)"))) {
					stmt.getWrapped().setString(1, userDefinedDataType);
					stmt.getWrapped().executeUpdate();
					// The connection is used for this one insert, so committing here makes it
					// final before the connection is closed.
					con.getWrapped().commit();
				}
			}
		} catch (SQLException ex) {
			String msg = "Database access failed when creating user-defined data type.";
			throw new InternalServiceException(msg, ex);
		} finally {
			// Runs on every exit, including the ConstraintViolationException, so each session
			// marked active here is finished. If sessionActive itself throws, this is not reached.
			dataManager.sessionFinished(session);
		}
	}
	
	@Override
	@SneakyThrows
	public void deleteDataType(SessionToken session, String userDefinedDataType) throws ConstraintViolationException {
		dataManager.sessionActive(session);
		try {
			// Only rows of kind USERDEFINED that exist and have no data elements may go. An
			// unknown type (-1) is rejected as well as a used one (>0).
			if ((ProcessConstants.AdeptDataType.USERDEFINED != DbDataAccess.getType(userDefinedDataType))
				|| (0 != isTypeInUse(userDefinedDataType))) {
				throw new ConstraintViolationException();
			}
			try (Quiet<ExtendedConnection> con = IoTools.quiet(logger, getDataSource().getConnection(false))) {
				try (Quiet<PreparedStatement> stmt = IoTools.quiet(logger, con.getWrapped()
					.prepareStatement("DELETE FROM " + SQLConstants.TABLE_DATA_TYPES + " WHERE dataType = ? AND isUserDefined = 1"))) {
					stmt.getWrapped().setString(1, userDefinedDataType);
					stmt.getWrapped().executeUpdate();
					con.getWrapped().commit();
				}
			}
		} catch (SQLException ex) {
			String msg = "Database access failed when deleting user-defined data type.";
			throw new InternalServiceException(msg, ex);
		} finally {
			dataManager.sessionFinished(session);
		}
	}
	
	@Override
	@SneakyThrows
	public void createUDF(SessionToken session, String userDefinedDataType, String functionName,
			ProcessConstants.AdeptDataType returnType, String function, String language) throws ConstraintViolationException {
		dataManager.sessionActive(session);
		try (Quiet<ExtendedConnection> con = IoTools.quiet(logger, getDataSource().getConnection(false))) {
			// With checkTemplates false the result is only -1 or 0, so any existing function of
			// that name on that type blocks creation.
			if (-1 != isFunctionInUse(userDefinedDataType, functionName, false)) {
				throw new ConstraintViolationException();
			}
			try (Quiet<PreparedStatement> stmt = IoTools.quiet(logger, con.getWrapped()
					.prepareStatement("INSERT INTO " + SQLConstants.TABLE_USER_DEFINED_FUNCTIONS
							+ "(userDefinedtype, functionName, returnType, body, implLang)"
							+ " VALUES(?, ?, ?, ?, ?)"))) {
				stmt.getWrapped().setString(1, userDefinedDataType);
				stmt.getWrapped().setString(2, functionName);
				// A missing return type is stored as SQL NULL. Otherwise the textual type
				// representation is stored.
				if (null == returnType) {
					stmt.getWrapped().setNull(3, Types.CLOB);
				} else {
					stmt.getWrapped().setString(3, DbDataAccess.getTypeRepresentation(returnType));
				}
				stmt.getWrapped().setString(4, function);
				stmt.getWrapped().setString(5, language);
				stmt.getWrapped().executeUpdate();
				con.getWrapped().commit();
			}
		} catch (SQLException ex) {
			String msg = "Database access failed when creating user-defined function.";
			throw new InternalServiceException(msg, ex);
		} finally {
			dataManager.sessionFinished(session);
		}
	}
	
	@Override
	@SneakyThrows
	public void deleteUDF(SessionToken session, String userDefinedDataType, String functionName)
			throws ConstraintViolationException {
		dataManager.sessionActive(session);
		try (Quiet<ExtendedConnection> con = IoTools.quiet(logger, getDataSource().getConnection(false))) {
			// Deletion needs exactly 0, the function exists and is not used. Unknown (-1) and used
			// (1) are both rejected.
			if (0 != isFunctionInUse(userDefinedDataType, functionName, true)) {
				throw new ConstraintViolationException();
			}
			try (Quiet<PreparedStatement> stmt = IoTools.quiet(logger, con.getWrapped()
					.prepareStatement("DELETE FROM " + SQLConstants.TABLE_USER_DEFINED_FUNCTIONS
							+ " WHERE userDefinedtype = ? AND functionName = ?"))) {
				stmt.getWrapped().setString(1, userDefinedDataType);
				stmt.getWrapped().setString(2, functionName);
				stmt.getWrapped().executeUpdate();
				con.getWrapped().commit();
			}
		} catch (SQLException ex) {
			String msg = "Database access failed when deleting user-defined function.";
			throw new InternalServiceException(msg, ex);
		} finally {
			dataManager.sessionFinished(session);
		}
	}
	
	/**
	 * Check whether a given user defined data type is in use (or not) or it doesn't exist at all.<br>
	 * 	<b>Note:</b>
	 * 	<ul>
	 * 		<li><b>-1</b>: Type does not exist at all. So, it is not in use, but also not available for further action.</li>
	 * 		<li><b>0</b>: Type exists and isn't used.</li>
	 * 		<li><b>&gt;0</b>: Type exists and is used (number of data elements using it). 
	 * 	</ul>
	 */
	@SneakyThrows
	private int isTypeInUse(String userDefinedDataType) {
		try (Quiet<ExtendedConnection> con = IoTools.quiet(logger, getDataSource().getConnection(true))) {
			// FIXME: Ensure that 'instanceIDMapping' and usages in both 'dataElements.dataType' and 'dataElements.referenceClass' 
			//        (the latter into templates) was checked, too!!!
			try (Quiet<PreparedStatement> stmt = IoTools.quiet(logger, con.getWrapped()
					.prepareStatement("SELECT dt.dataType, COUNT(de.dataElementID) as cnt"
							+ " FROM " + SQLConstants.TABLE_DATA_TYPES + " dt"
							+ " LEFT OUTER JOIN " + SQLConstants.TABLE_DATA_ELEMENTS + " de ON dt.dataType = de.udtName"
							+ " WHERE dt.dataType = ?"
							+ " GROUP BY dt.dataType"))) {
				stmt.getWrapped().setString(1, userDefinedDataType);
				try (Quiet<ResultSet> rs = IoTools.quiet(logger, stmt.getWrapped().executeQuery())) {
					// Note: Either, there is a record with the type and the cnt is greater than 0 -> type exists, but in use.
					//   Or, there is a record with the type and the cnt is 0 -> type exists, but is not used yet.
					//   Or, the ResultSet is empty -> type does not exist.
					int result = (rs.getWrapped().next() ? rs.getWrapped().getInt("cnt") : -1);
					// The read is committed before the connection is closed, so each call ends its
					// own transaction.
					con.getWrapped().commit();	// Commit here because we started this transaction locally only in order to call this method.
					return result;
				}
			}
		} catch (SQLException ex) {
			String msg = "Database access failed when checking for the use of a user-defined data type.";
			throw new InternalServiceException(msg, ex);
		}
	}

	/**
	 * Check whether a user defined function with the given signature is in use (or not)....or it doesn't exist at all.<br>
	 * 	<b>Note:</b>
	 * 	<ul>
	 * 		<li><b>-1</b>: Function does not exist at all. So, it is not in use, but also not available for further action.</li>
	 * 		<li><b>0</b>: Function exists and isn't used.</li>
	 * 		<li><b>1</b>: Function exists and is used. 
	 * 	</ul>
	 */
	@SneakyThrows
	private int isFunctionInUse(String userDefinedDataType, String functionName, boolean checkTemplates) throws SQLException {
		try (Quiet<ExtendedConnection> con = IoTools.quiet(logger, getDataSource().getConnection(true))) {
			// Check user defined functions.
			try (Quiet<PreparedStatement> stmt = IoTools.quiet(logger, con.getWrapped()
					.prepareStatement("SELECT COUNT(userDefinedtype) as cnt"
							+ " FROM " + SQLConstants.TABLE_USER_DEFINED_FUNCTIONS
							+ " WHERE userDefinedtype = ? AND functionName = ?"))) {
				stmt.getWrapped().setString(1, userDefinedDataType);
				stmt.getWrapped().setString(2, functionName);
				try (Quiet<ResultSet> rs = IoTools.quiet(logger, stmt.getWrapped().executeQuery())) {
					int result = -1;
					if (rs.getWrapped().next()) {
						// COUNT always returns exactly one row, so an unknown function shows up as
						// cnt 0 here and leaves this method as -1.
						boolean exists = (rs.getWrapped().getInt("cnt") > 0);
						if (exists && checkTemplates) {		// Check whether any currently active template uses that function.
							
							//FIXME: Check UDFs in process templates -> Should we only consider "active" templates?
							boolean isUsed = false;
							boolean inUseInTemplate = isUsed;
							result = inUseInTemplate ? 1 : 0;
						} else {
							result = exists ? 0 : -1;
						}
					}
					con.getWrapped().commit();	// Commit here because we started this transaction locally only in order to call this method.
					return result;
				}
			}
		}
	}
	
}
