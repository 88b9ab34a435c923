/*
 * Runs one of two SQL operations, chosen by the activity's operation name. The first executes a
 * configured list of plain statements and stored procedure calls. The second builds an INSERT from
 * the activity's input parameters. In statement text, parameter references become "?" placeholders
 * that are bound by position from the data context, and stored procedure calls also register and
 * read OUT parameters. Only the final statement's result set is mapped to output parameters:
 * either column by column through DatabaseComponentHelpers, or as one serialised CachedRowSet.
 * Connections come from the base class, so init must have completed before run.
 */
package de.bellero.adept2.extensions.sqlsupport.environments;

import javax.sql.rowset.RowSetProvider;

import de.bellero.adept2.base.dbaccess.JDBCTools;
import de.bellero.adept2.base.dbaccess.SQLTools;
import de.bellero.adept2.extensions.sqlsupport.Constants;
import de.bellero.adept2.extensions.sqlsupport.DatabaseComponentHelpers;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.paramref.IOParameterRef;
import de.bellero.adept2.model.common.paramref.IOParameterRefReplacer;
import de.bellero.adept2.model.common.paramref.ParameterRef;
import de.bellero.adept2.model.common.paramref.ParameterRefReplacer;
import de.bellero.adept2.model.common.paramref.ParameterRefTools;
import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.model.runtimeenvironment.DataContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.sql.rowset.CachedRowSet;

public class DatabaseAccessComponent extends AbstractDatabaseComponent {

	public DatabaseAccessComponent(ActivityInstance activityInstance) {
		super(activityInstance);
	}

	/**
	 * applicationClosed is reached only when an operation returns normally; an unknown operation
	 * name or any exception thrown by an operation skips it.
	 */
	@Override
	public void run() {
		String opName = activityInstance.getOperationName();
		if (opName.equals("executeStatements")) {
			op_executeStatements();
		}
		else if (opName.equals("dynamicInsert")) {
			op_dynamicInsert();
		}
		else {
			String msg = new StringBuilder("Unknown operation encountered: ").append(opName).toString();
			throw new ApplicationEnvironmentException(msg, 0);
		}
		sessionContext.getRuntimeEnvironment().applicationClosed();
	}

	/**
	 * All statements run on one connection in one transaction. Stored procedure OUT parameters
	 * are read after every call, but only the final statement's result set is mapped to output
	 * parameters.
	 */
	private void op_executeStatements() {
		ActivityConfiguration conf = activityInstance.getConfiguration();
		String rawStatementsString = conf.getString("SQLStatements");
		List<String> rawStatements;
		Connection con;
		PreparedStatement pstmt;
		try {
			// Splits the configured text into individual statements; a parse failure reports the
			// whole raw text.
			rawStatements = SQLTools.parseSQLStringToStatements(rawStatementsString, null);
			// Both variables are assigned inside the try so they are definitely assigned
			// afterwards; the catch always throws.
			con = null;
			pstmt = null;
		}
		catch (IOException ex) {
			String msg = "The SQL statements string '%s' could not be parsed!";
			msg = String.format(msg, rawStatementsString);
			throw new ApplicationEnvironmentException(msg, 0, ex);
		}
		try {
			con = getConnection();
			// With autocommit off, every statement joins a single transaction that lasts until the
			// commit below.
			con.setAutoCommit(false);
			int size = rawStatements.size();
			for (int i = 0; i < size; i++) {
				String rawStatement = rawStatements.get(i);
				// Example: with three statements only i == 2 is final, so the result sets of
				// statements 0 and 1 are never read.
				boolean isFinalStatment = i == size-1;
				// matches() requires the whole statement to fit the call pattern, not just a
				// prefix.
				boolean isStoredProcedureCall = Constants.STORED_PROCEDURE_CALL_PATTERN.matcher(rawStatement).matches();
				String statement;
				if (isStoredProcedureCall) {
					// Each reference, input or output, becomes exactly one "?", so the reference
					// at array position i corresponds to JDBC parameter index i+1.
					IOParameterRefReplacer replacer = ParameterRefTools.getIOReplacer(rawStatement, null);
					while (replacer.findNext()) {
						replacer.replaceWith("?");
					}
					statement = replacer.getProcessedString();
				}
				else {
					ParameterRefReplacer replacer = ParameterRefTools.getReplacer(rawStatement, null);
					while (replacer.findNext()) {
						replacer.replaceWith("?");
					}
					statement = replacer.getProcessedString();
				}
				Collection<ProcessModelParameter> outParams = activityInstance.getParameters(ActivityConstants.AccessType.WRITE);
				try {

					if (isStoredProcedureCall) {
						CallableStatement cstmt = con.prepareCall(statement);
						// pstmt also holds the callable statement, so the finally block can close
						// it if a later step throws.
						pstmt = cstmt;
						IOParameterRef[] refs = ParameterRefTools.listIOParameterReferences(rawStatement, null);
						setInputParamsFromReferences(refs, cstmt);
						registerStoredProcOutputParams(refs, cstmt);
						cstmt.execute();
						if (isFinalStatment) {
							// The result set is processed before the OUT parameters are read,
							// following the JDBC rule that results should be consumed before OUT
							// values are retrieved.
							processResultSet(pstmt, outParams);
						}
						readStoredProcOutputParams(refs, cstmt);
						cstmt = JDBCTools.close(cstmt);
						// Clearing pstmt after closing keeps the finally block from closing the
						// same statement again.
						pstmt = null;
					}
					else {
						pstmt = con.prepareStatement(statement);
						ParameterRef[] refs = ParameterRefTools.listParameterReferences(rawStatement, null);
						setInputParamsFromReferences(refs, pstmt);
						pstmt.execute();
						if (isFinalStatment) {
							processResultSet(pstmt, outParams);
						}
						pstmt = JDBCTools.close(pstmt);
					}
				}
				catch (SQLException ex) {
					String msg = "An error occured while executing the SQL statement '%s'!";
					// The message shows the placeholder form of the statement, not the raw text
					// with parameter references.
					msg = String.format(msg, statement);
					throw new ApplicationFailedException(msg, null, 0, ex);
				}
				catch (RuntimeException ex) {
					// Unchecked exceptions thrown while binding or mapping results are wrapped the
					// same way, together with the failing statement.
					String msg = "An error occured while executing the SQL statement '%s'!";
					msg = String.format(msg, statement);
					throw new ApplicationFailedException(msg, null, 0, ex);
				}
			}
			// The statements are committed together; closing here lets a close failure surface
			// as an SQLException, the finally block covers only the paths that left early.
			con.commit();
			con = JDBCTools.close(con);
		}
		catch (SQLException ex) {
			String msg = "An error occured while executing the SQL statements!";
			throw new ApplicationFailedException(msg, null, 0, ex);
		}
		finally {
			// On an early exit this rolls back statements that already executed, so a failure in
			// statement 3 also undoes statements 1 and 2.
			JDBCTools.rollbackQuietly(con);
			JDBCTools.closeQuietly(con, pstmt);
		}
	}

	/**
	 * Builds and runs one INSERT with a column for each input parameter. The autocommit setting is
	 * left as the connection provides it.
	 */
	private void op_dynamicInsert() {
		ActivityConfiguration conf = activityInstance.getConfiguration();
		String tableName = conf.getString("TableName");
		Collection<ProcessModelParameter> inParams = activityInstance.getParameters(ActivityConstants.AccessType.READ);
		StringBuilder stmt = new StringBuilder();
		// The table name and column names are concatenated into the SQL as configured; only the
		// values are bound. Example: inputs a and b with table T give "INSERT INTO T (a, b) VALUES
		// (?, ?)".
		stmt.append("INSERT INTO ").append(tableName);
		stmt.append(" (");
		{
			boolean first = true;
			// With no input parameters the text becomes "INSERT INTO T () VALUES ()".
			for (ProcessModelParameter inParam : inParams) {
				if (first) {
					first = false;
				}
				else {
					stmt.append(", ");
				}
				stmt.append(inParam.getName());
			}
		}
		stmt.append(") VALUES (");
		{
			int parameterCount = inParams.size();
			for (int i = 0; i < parameterCount; i++) {
				if (i > 0) {
					stmt.append(", ");
				}
				stmt.append("?");
			}
		}
		stmt.append(")");
		Connection con = null;
		PreparedStatement pstmt = null;
		try {
			con = getConnection();
			pstmt = con.prepareStatement(stmt.toString());
			// Binding walks inParams in the same order as the column list loop, so the k-th column
			// receives the k-th parameter at index k.
			int columnIndex = 1;
			for (ProcessModelParameter inParam : inParams) {
				DatabaseComponentHelpers.setInputParam(inParam, sessionContext.getDataContext(), pstmt, columnIndex, activityInstance.getName());
				columnIndex++;
			}
			pstmt.execute();
			pstmt = JDBCTools.close(pstmt);
			con = JDBCTools.close(con);
		}
		catch (SQLException ex) {
			String msg = "An error occured while executing the INSERT statement!";
			throw new ApplicationFailedException(msg, null, 0, ex);
		}
		finally {
			JDBCTools.closeQuietly(con, pstmt);
		}
	}

	/**
	 * References whose name is null are skipped, but the index i+1 is still consumed, which keeps
	 * placeholder positions aligned with reference positions. Example: with references [x,
	 * unnamed, z], x binds to 1 and z binds to 3.
	 */
	private void setInputParamsFromReferences(ParameterRef[] paramRefs, PreparedStatement pstmt) throws SQLException {
		int length = paramRefs.length;
		for (int i = 0; i < length; i++) {
			ParameterRef ref = paramRefs[i];
			if (ref.getName() != null) {
				ProcessModelParameter param = activityInstance.getParameter(ref.getName(), ActivityConstants.AccessType.READ);
				if (param == null) {
					String msg = "The referenced input parameter '%s' does not exist!";
					msg = String.format(msg, ref.getName());
					throw new ApplicationEnvironmentException(msg, 0);
				}
				// The reference's declared type must equal the parameter's type exactly; otherwise
				// binding stops with an environment error.
				if (param.getDataType() != ref.getDataType()) {
					String msg = "The input parameter '%s' and its reference have different data types: %s != %s!";
					msg = String.format(msg, param.getName(), param.getDataType(), ref.getDataType());
					throw new ApplicationEnvironmentException(msg, 0);
				}
				int columnIndex = i+1;
				DatabaseComponentHelpers.setInputParam(param, sessionContext.getDataContext(), pstmt, columnIndex, activityInstance.getName());
			}
		}
	}

	/**
	 * Registers an OUT parameter for every reference that has an output name, at that reference's
	 * own position i+1. It checks existence and type just as the input binding does.
	 */
	private void registerStoredProcOutputParams(IOParameterRef[] paramRefs, CallableStatement cstmt) throws SQLException {
		int length = paramRefs.length;
		for (int i = 0; i < length; i++) {
			IOParameterRef ref = paramRefs[i];
			if (ref.getOutputName() != null) {
				ProcessModelParameter param = activityInstance.getParameter(ref.getOutputName(), ActivityConstants.AccessType.WRITE);
				if (param == null) {
					String msg = "The referenced output parameter '%s' does not exist!";
					msg = String.format(msg, ref.getOutputName());
					throw new ApplicationEnvironmentException(msg, 0);
				}
				if (param.getDataType() != ref.getDataType()) {
					String msg = "The output parameter '%s' and its reference have different data types: %s != %s!";
					msg = String.format(msg, param.getName(), param.getDataType(), ref.getDataType());
					throw new ApplicationEnvironmentException(msg, 0);
				}
				// Maps the process type to a JDBC type: INTEGER to BIGINT, FLOAT to DOUBLE, STRING
				// and URI to VARCHAR, BOOLEAN to BIT, USERDEFINED to BLOB.
				switch (param.getDataType()) {
					case INTEGER: {
						cstmt.registerOutParameter(i+1, Types.BIGINT);
						break;
					}
					case FLOAT: {
						cstmt.registerOutParameter(i+1, Types.DOUBLE);
						break;
					}
					case STRING:
					case URI: {
						cstmt.registerOutParameter(i+1, Types.VARCHAR);
						break;
					}
					case BOOLEAN: {
						cstmt.registerOutParameter(i+1, Types.BIT);
						break;
					}
					case DATE: {
						// Asks the driver for the declared parameter type; any code other than
						// DATE, TIME or TIMESTAMP falls back to TIMESTAMP.
						int typeCode = cstmt.getParameterMetaData().getParameterType(i+1);
						if (typeCode != Types.DATE && typeCode != Types.TIME && typeCode != Types.TIMESTAMP) {
							typeCode = Types.TIMESTAMP;
						}
						cstmt.registerOutParameter(i+1, typeCode);
						break;
					}
					case USERDEFINED: {
						cstmt.registerOutParameter(i+1, Types.BLOB);
						break;
					}
					default:
						throw new AssertionError(param.getDataType() + " not supported/implemented");
				}
			}
		}
	}

	/**
	 * Reads back each OUT parameter at the same index it was registered with. wasNull is checked
	 * right after the getter, and a SQL NULL is recorded with ignoreValue instead of storing a
	 * value.
	 */
	private void readStoredProcOutputParams(IOParameterRef[] paramRefs, CallableStatement cstmt) throws SQLException {
		int length = paramRefs.length;
		for (int i = 0; i < length; i++) {
			IOParameterRef ref = paramRefs[i];
			if (ref.getOutputName() != null) {
				ProcessModelParameter param = activityInstance.getParameter(ref.getOutputName(), ActivityConstants.AccessType.WRITE);
				DataContext dataContext = sessionContext.getDataContext();
				try {
					switch (param.getDataType()) {
						case INTEGER: {
							long value = cstmt.getLong(i+1);
							if (cstmt.wasNull()) {
								dataContext.ignoreValue(param.getName());
							}
							else {
								dataContext.storeIntegerParameterValue(param.getName(), value);
							}
							break;
						}
						case FLOAT: {
							double value = cstmt.getDouble(i+1);
							if (cstmt.wasNull()) {
								dataContext.ignoreValue(param.getName());
							}
							else {
								dataContext.storeFloatParameterValue(param.getName(), value);
							}
							break;
						}
						case STRING: {
							String value = cstmt.getString(i+1);
							if (cstmt.wasNull()) {
								dataContext.ignoreValue(param.getName());
							}
							else {
								dataContext.storeStringParameterValue(param.getName(), value);
							}
							break;
						}
						case BOOLEAN: {
							boolean value = cstmt.getBoolean(i+1);
							if (cstmt.wasNull()) {
								dataContext.ignoreValue(param.getName());
							}
							else {
								dataContext.storeBooleanParameterValue(param.getName(), value);
							}
							break;
						}
						case DATE: {
							// Repeats the metadata lookup made during registration so that the
							// getter matches the registered type; every variant reads with a UTC
							// calendar.
							int typeCode = cstmt.getParameterMetaData().getParameterType(i+1);
							Date value;
							if (typeCode == Types.DATE) {
								value = cstmt.getDate(i+1, JDBCTools.createUTCCalendar());
							}
							else if (typeCode == Types.TIME) {
								value = cstmt.getTime(i+1, JDBCTools.createUTCCalendar());
							}
							else {
								value = cstmt.getTimestamp(i+1, JDBCTools.createUTCCalendar());
							}
							if (cstmt.wasNull()) {
								dataContext.ignoreValue(param.getName());
							}
							else {
								dataContext.storeDateParameterValue(param.getName(), value);
							}
							break;
						}
						case URI: {
							String valueString = cstmt.getString(i+1);
							if (cstmt.wasNull()) {
								dataContext.ignoreValue(param.getName());
							}
							else {
								// An unparsable string raises URISyntaxException, which is turned
								// into an environment error below.
								URI value = new URI(valueString);
								dataContext.storeURIParameterValue(param.getName(), value);
							}
							break;
						}
						case USERDEFINED: {
							byte[] valueBytes = cstmt.getBytes(i+1);
							UDTValue value = new ADEPT2UDTValue(param.getUDTName(), valueBytes);
							if (cstmt.wasNull()) {
								dataContext.ignoreValue(param.getName());
							}
							else {
								dataContext.storeUDTParameterValue(param.getName(), value);
							}
							break;
						}
						default:
							throw new AssertionError(param.getDataType() + " not supported/implemented");
					}
				}
				catch (NoSuchParameterException ex) {
					String msg = "The data context of activity '%s' is missing the expected output parameter '%s'!";
					msg = String.format(msg, activityInstance.getName(), ref.getOutputName());
					throw new ApplicationEnvironmentException(msg, 0, ex);
				}
				catch (InvalidDataTypeException ex) {
					String msg = "The data context of activity '%s' doesn't accept the data type %s of parameter '%s'!";
					msg = String.format(msg, activityInstance.getName(), ref.getDataType(), ref.getOutputName());
					throw new ApplicationEnvironmentException(msg, 0, ex);
				}
				catch (URISyntaxException ex) {
					String msg = "The string value retrieved from the SQL SELECT statement for parameter '%s' in activity '%s' is no valid URI!";
					msg = String.format(msg, param.getName(), activityInstance.getName());
					throw new ApplicationEnvironmentException(msg, 0, ex);
				}
			}
		}
	}

	private void processResultSet(PreparedStatement pstmt, Collection<ProcessModelParameter> outputParams) throws SQLException {
		// parseBoolean treats a missing setting, and any value other than "true" in any letter
		// case, as false.
		boolean serialiseResultSet = Boolean.parseBoolean(activityInstance.getConfiguration().getString("SerialiseResultSet"));
		boolean hasMandatoryOutputParams = false;
		for (ProcessModelParameter outputParam : outputParams) {
			ActivityConfiguration conf = outputParam.getConfiguration();
			// A parameter counts as mandatory only if it is not optional and has a ColumnIndex or
			// a ColumnName configured.
			if (!outputParam.isOptional() && (conf.getString("ColumnIndex") != null || conf.getString("ColumnName") != null)) {
				hasMandatoryOutputParams = true;
				break;
			}
		}

		ResultSet rs = null;
		try {
			rs = pstmt.getResultSet();
			// getResultSet returns null when the statement produced an update count; that is
			// accepted only when neither serialisation nor a mandatory output needs rows.
			if (rs == null) {
				if (!serialiseResultSet && !hasMandatoryOutputParams) {
					return;
				}
				String msg = "The activity '%s' has output parameters but the the SQL statement did not produce a result set!";
				msg = String.format(msg, activityInstance.getName());
				throw new ApplicationEnvironmentException(msg, 0);
			}
			DataContext dataContext = sessionContext.getDataContext();
			if (serialiseResultSet) {
				// Serialisation needs exactly one output parameter, of type USERDEFINED with the
				// UDT name "java.sql.ResultSet".
				if (outputParams.size() != 1) {
					String msg = "The activity '%s' must have exactly one output parameter!";
					msg = String.format(msg, activityInstance.getName());
					throw new ApplicationEnvironmentException(msg, 0);
				}
				ProcessModelParameter outParam = outputParams.iterator().next();
				if (outParam.getDataType() != ProcessConstants.AdeptDataType.USERDEFINED || !outParam.getUDTName().equals("java.sql.ResultSet")) {
					String msg = "The single output parameter '%s' of activity '%s' must have the data type %s and the user defined type %s!";
					msg = String.format(msg, outParam.getName(), activityInstance.getName(), ProcessConstants.AdeptDataType.USERDEFINED, outParam.getUDTName());
					throw new ApplicationEnvironmentException(msg, 0);
				}
				// The CachedRowSet copies the rows into memory. It is then written with Java
				// serialisation and stored as UDT bytes, so the value does not depend on the
				// connection.
				CachedRowSet rowSet = RowSetProvider.newFactory().createCachedRowSet();
				rowSet.populate(rs);
				try {
				    ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
				    ObjectOutputStream out = new ObjectOutputStream(byteOut);
				    out.writeObject(rowSet);
					UDTValue value = new ADEPT2UDTValue(outParam.getUDTName(), byteOut.toByteArray());
					dataContext.storeUDTParameterValue(outParam.getName(), value);
				}
				catch (IOException ex) {
					String msg = "The result set created by activity '%s' could not be serialised!";
					msg = String.format(msg, activityInstance.getName());
					throw new ApplicationFailedException(msg, null, 0, ex);
				}
				catch (NoSuchParameterException ex) {
					String msg = "The data context of activity '%s' is missing the expected output parameter '%s'!";
					msg = String.format(msg, activityInstance.getName(), outParam.getName());
					throw new ApplicationEnvironmentException(msg, 0, ex);
				}
				catch (InvalidDataTypeException ex) {
					String msg = "The data context of activity '%s' doesn't accept the data type %s of parameter '%s'!";
					msg = String.format(msg, activityInstance.getName(), outParam.getDataType(), outParam.getName());
					throw new ApplicationEnvironmentException(msg, 0, ex);
				}
			}
			else {
				// next() moves the cursor to the first row before the helper maps columns. An
				// empty result is an error only when a mandatory output exists; otherwise nothing
				// is stored.
				if (!rs.next()) {
					if (hasMandatoryOutputParams) {
						String msg = "The result set produced by the SQL statement of activity '%s' does not contain any rows!";
						msg = String.format(msg, activityInstance.getName());
						throw new ApplicationFailedException(msg, null, 0);
					}
				}
				else {
					DatabaseComponentHelpers.processResultSet(rs, outputParams, dataContext, activityInstance.getName());
				}
			}
			rs = JDBCTools.close(rs);
		}
		finally {
			// Closes the result set when an exception left the try early.
			JDBCTools.closeQuietly(rs);
		}
	}
}
