package de.bellero.adept2.extensions.sqlsupport.environments;

import de.bellero.adept2.base.dbaccess.JDBCTools;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.extensions.sqlsupport.common.DatabaseAccessTools;
import de.bellero.adept2.extensions.sqlsupport.common.DatabaseComponentHelpers;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.common.paramref.IOParameterRef;
import de.bellero.adept2.model.common.paramref.IOParameterRefReplacer;
import de.bellero.adept2.model.common.paramref.ParameterRef;
import de.bellero.adept2.model.common.paramref.ParameterRefReplacer;
import de.bellero.adept2.model.common.paramref.ParameterRefTools;
import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.io.RereadableContent;
import de.bellero.adept2.util.io.RereadableContentBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

/**
 * Runtime component executing SQL statements for an {@link ActivityInstance}.
 * 
 * <p>The operation <em>executeStatements</em> executes the configured SQL statements (including stored
 * procedure calls) one after another. Parameter references within the statements are replaced by
 * placeholders and bound to the corresponding input parameters; output parameters of stored procedure
 * calls are written to the referenced output parameters. The result set of the final statement is either
 * written to the output parameters of the activity or, if serialisation is activated, written as a whole
 * into a single user-defined output parameter of type <em>java.sql.ResultSet</em>.</p>
 * 
 * <p>The operation <em>dynamicInsert</em> inserts the values of all input parameters into the configured
 * table, using the names of the input parameters as column names.</p>
 */

public class DatabaseAccessComponent extends AbstractDatabaseComponent
{
	/**
	 * Creates a new component for the given activity instance.
	 * 
	 * @param activityInstance
	 *                The ActivityInstance object for the current activity instance.
	 */
	public DatabaseAccessComponent(ActivityInstance activityInstance)
	{
		super(activityInstance);
	}

	/**
	 * Creates a new component for the given activity instance using the given registry.
	 * 
	 * @param activityInstance
	 *                The ActivityInstance object for the current activity instance.
	 * @param reg             The registry passed to the super constructor.
	 */
	public DatabaseAccessComponent(ActivityInstance activityInstance, Registry reg)
	{
		super(activityInstance, reg);
	}

	/**
	 * Runs the work to be done by this step. Detects current operation and invokes the corresponding method. Is
	 * responsible for closing the environment.
	 * 
	 * @throws ApplicationEnvironmentException
	 *                 in case the operation is unknown
	 */
	@Override
	public void run()
	{
		// determine the operation to be executed
		// NOTE: currently unsupported operation types result in a failure
		String opName = this.activityInstance.getOperationName();
		if (opName.equals("executeStatements"))
		{
			op_executeStatements();
		}
		else if (opName.equals("dynamicInsert"))
		{
			op_dynamicInsert();
		}
		else
		{
			// Given operation could not be interpreted
			throw new ApplicationEnvironmentException("Unknown operation encountered: " + opName, 0);
		}

		// Make sure the environment is terminated
		this.sessionContext.getRuntimeEnvironment().applicationClosed();
	}

	/* ************************************* Operation Implementations ************************************* */

	/**
	 * Executes one or more SQL statements.
	 */
	private void op_executeStatements()
	{
		String rawStatementsString, statement;
		List<String> rawStatements;
		int s, size;
		boolean isFinalStatment, isStoredProcedureCall;
		Connection con = null;

		PreparedStatement pstmt;
		CallableStatement cstmt;

		ParameterRef[] pRefs;
		IOParameterRef[] ioRefs;

		Collection<ProcessModelParameter> outParams;

		/*
		 * Prepare for execution
		 */

		// obtain the statement(s) from the configuration
		rawStatementsString = this.actData.getConfString("SQLStatements");
		rawStatements = DatabaseAccessTools.parseSQLStringToStatements(rawStatementsString, null);

		/*
		 * Get a connection and run statment(s)
		 */
		try
		{
			// get a connection
			con = this.getConnection();
			// Auto-commit is switched off so the statements below are not committed one by one as
			// each executes.
			con.setAutoCommit(false);

			// foreach supplied statement,
			// prepare and run it with the prepared statement or callable statement
			size = rawStatements.size();
			for (s = 0; s < size; ++s)
			{
				// set default for current run
				String rawStatement = rawStatements.get(s);
				// Only the last statement's result set feeds the output parameters. Earlier
				// statements only bind inputs and, for procedure calls, write their OUT
				// parameters.
				isFinalStatment = s == size - 1;

				// replace all parameter references by placeholders
				isStoredProcedureCall = DatabaseAccessTools.isStoredProcedureCall(rawStatement);
				if (isStoredProcedureCall)
				{
					// Procedure calls use the IO replacer because a reference there may also name
					// an output parameter.
					IOParameterRefReplacer replacer = ParameterRefTools.getIOReplacer(rawStatement, null);
					while (replacer.findNext())
					{
						replacer.replaceWith("?");
					}
					statement = replacer.getProcessedString();
				}
				else
				{
					ParameterRefReplacer replacer = ParameterRefTools.getReplacer(rawStatement, null);
					while (replacer.findNext())
					{
						replacer.replaceWith("?");
					}
					statement = replacer.getProcessedString();
				}

				// run the query
				outParams = this.actData.getOutputParams();

				try
				{

					if (isStoredProcedureCall)
					{

						// try-with-resources closes each statement before the next one is
						// prepared.
						try (CallableStatement stmt = con.prepareCall(statement))
						{
							cstmt = stmt;

							ioRefs = ParameterRefTools.listIOParameterReferences(rawStatement, null);
							// Inputs must be bound and outputs registered before execute. Each
							// reference became exactly one "?", so the i-th reference is the
							// (i+1)-th placeholder.
							setInputParamsFromReferences(ioRefs, cstmt);
							registerStoredProcOutputParams(ioRefs, cstmt);
							cstmt.execute();

							if (isFinalStatment)
							{
								// The result set is consumed before the OUT parameters are read,
								// the order JDBC recommends for portable retrieval of both.
								processResultSet(cstmt, outParams);
							}

							// This relies on registerStoredProcOutputParams having run for the
							// same references, which already rejected unknown output names.
							readStoredProcOutputParams(ioRefs, cstmt);
						}

					}
					else
					{

						try (PreparedStatement stmt = con.prepareStatement(statement))
						{
							pstmt = stmt;

							pRefs = ParameterRefTools.listParameterReferences(rawStatement, null);
							setInputParamsFromReferences(pRefs, pstmt);
							pstmt.execute();

							if (isFinalStatment)
							{
								processResultSet(pstmt, outParams);
							}
						}
					}
				}
				catch (SQLException ex)
				{

					{
						String msg;
						msg = "Failed to execute SQL.\nError: %s [SQLSTATE: %s, SQLCODE: %s]\nSQL: %s";

						// The processed statement is logged, with "?" in place of references, so
						// no parameter values appear in the message.
						String loggedStmt = statement;
						// Long statements are cut for the message, e.g. a 1500-character statement
						// logs its first 1000 characters plus "... (truncated)".
						if (loggedStmt.length() > 1000)
						{
							loggedStmt = loggedStmt.substring(0, 1000) + "... (truncated)";
						}
						msg = String.format(msg, ex.getMessage(), ex.getSQLState(), ex.getErrorCode(), loggedStmt);

						throw new ApplicationFailedException(msg, null, 0, ex);
					}
				}
				catch (RuntimeException ex)
				{
					String msg;
					msg = "Failed to execute SQL.\nSQL: %s";

					String loggedStmt = statement;
					if (loggedStmt.length() > 1000)
					{
						loggedStmt = loggedStmt.substring(0, 1000) + "... (truncated)";
					}
					msg = String.format(msg, loggedStmt);

					throw new ApplicationFailedException(msg, null, 0, ex);
				}
			}

			con.commit();
			con = JDBCTools.close(con);

		}
		catch (SQLException ex)
		{
			String msg = "An error occured while executing the SQL statements!";
			throw new ApplicationFailedException(msg, null, 0, ex);
		}
		finally
		{
			// con is still set only after a failure: undo the open transaction first
			JDBCTools.rollbackQuietly(con);
			JDBCTools.closeQuietly(con);
		}
	}

	private void op_dynamicInsert()
	{
		String tableName, stmt;

		Collection<ProcessModelParameter> inParams;
		Connection con;
		PreparedStatement pstmt;
		int parameterCount, i;
		StringBuilder buffer;
		int columnIndex;

		/*
		 * Prepare operation
		 */

		// table name to insert into
		tableName = this.actData.getConfString("TableName");

		// get the input parameter of this INSERT statement
		inParams = this.actData.getInputParams();

		/*
		 * Dynamically build the desired INSERT-INTO query
		 */

		// the query takes the following parts
		// INSERT INTO <t> (<Params>)
		// VALUES (<placeholders>)
		buffer = new StringBuilder();
		buffer.append("INSERT INTO ").append(tableName).append(" (");

		// assemble names of input parameter
		boolean first = true;
		// Column names are listed in the iteration order of inParams. The binding loop below
		// iterates the same collection again and must see the same order.
		for (ProcessModelParameter inParam : inParams)
		{
			if (first)
			{
				first = false;
			}
			else
			{
				buffer.append(", ");
			}
			buffer.append(inParam.getName());
		}

		// append VALUES stuff
		// supply questionmarks for the prepared statement
		buffer.append(") VALUES (");
		// One placeholder per input parameter, e.g. three parameters give "(?, ?, ?)". With no
		// input parameters both lists stay empty: "INSERT INTO t () VALUES ()".
		for (parameterCount = inParams.size(), i = 0; i < parameterCount; i++)
		{
			if (i > 0)
			{
				buffer.append(", ");
			}
			buffer.append("?");
		}
		buffer.append(")");

		stmt = buffer.toString();

		/*
		 * Run the dynamically generated query
		 */
		con = null;
		pstmt = null;
		try
		{
			con = this.getConnection();
			pstmt = con.prepareStatement(stmt);

			// set input parameters
			columnIndex = 1;
			// Placeholders are 1-based, so the n-th parameter in iteration order is bound to index
			// n.
			for (ProcessModelParameter inParam : inParams)
			{
				DatabaseComponentHelpers.setInputParam(inParam, this.actData, pstmt, columnIndex, logger);
				columnIndex++;
			}

			// run DML INSERT command
			pstmt.execute();

			pstmt = (PreparedStatement) JDBCTools.close(pstmt);
			con = JDBCTools.close(con);

		}
		catch (SQLException ex)
		{
			String msg = "An error occured while executing the INSERT statement!";
			throw new ApplicationFailedException(msg, null, 0, ex);
		}
		finally
		{
			// On the exception path this closes whatever the try block left open.
			JDBCTools.closeQuietly(con, pstmt);
		}
	}

	/* ********************************************* Helpers ********************************************* */

	private void setInputParamsFromReferences(ParameterRef[] paramRefs, PreparedStatement pstmt) throws SQLException
	{
		ParameterRef ref;
		ProcessModelParameter param;
		int length, i, columnIndex;
		String msg;

		// References with a null name are skipped, leaving their placeholder unbound here. Their
		// index still counts, so later references keep position i + 1.
		for (length = paramRefs.length, i = 0; i < length; ++i)
		{
			// get reference object for turn.
			ref = paramRefs[i];

			// skip input parameters where no reference name present.
			if (ref.getName() != null)
			{
				// get input parameter for reference and sanity-check it.
				param = this.actData.getInputParam(ref.getName());
				if (param == null)
				{
					msg = "The referenced input parameter '%s' does not exist!";
					msg = String.format(msg, ref.getName());
					throw new ApplicationEnvironmentException(msg, 0);
				}

				// A reference must declare the same data type as the parameter it names. Otherwise
				// the activity fails before anything is bound.
				if (param.getDataType() != ref.getDataType())
				{
					msg = "The input parameter '%s' and its reference have different data types: %s != %s!";
					msg = String.format(msg, param.getName(), param.getDataType(), ref.getDataType());
					throw new ApplicationEnvironmentException(msg, 0);
				}

				columnIndex = i + 1;
				DatabaseComponentHelpers.setInputParam(param, this.actData, pstmt, columnIndex, logger);
			}
		}
	}

	private void registerStoredProcOutputParams(IOParameterRef[] paramRefs, CallableStatement cstmt) throws SQLException
	{
		IOParameterRef ref;
		ProcessModelParameter param;

		int length, i, columnIndex, typeCode;
		String msg;

		ProcessConstants.AdeptDataType type;

		for (length = paramRefs.length, i = 0; i < length; ++i)
		{
			// get IO reference object for turn.
			ref = paramRefs[i];

			// skip output parameters where no reference name present.
			if (ref.getOutputName() != null)
			{
				// get output parameter for reference and sanity-check it.
				param = this.actData.getOutputParam(ref.getOutputName());
				if (param == null)
				{
					msg = "The referenced output parameter '%s' does not exist!";
					msg = String.format(msg, ref.getOutputName());
					throw new ApplicationEnvironmentException(msg, 0);
				}

				if (param.getDataType() != ref.getDataType())
				{
					msg = "The output parameter '%s' and its reference have different data types: %s != %s!";
					msg = String.format(msg, param.getName(), param.getDataType(), ref.getDataType());
					throw new ApplicationEnvironmentException(msg, 0);
				}

				// register received param by type according to its data type
				type = param.getDataType();
				columnIndex = i + 1;
				// The SQL type registered here must match the getter used in
				// readStoredProcOutputParams: BIGINT/getLong, DOUBLE/getDouble, VARCHAR/getString,
				// BIT/getBoolean, BLOB/getBytes.
				switch (type)
				{
				case INTEGER:
					cstmt.registerOutParameter(columnIndex, java.sql.Types.BIGINT);
					break;
				case FLOAT:
					cstmt.registerOutParameter(columnIndex, java.sql.Types.DOUBLE);
					break;
				// URIs travel as VARCHAR and are parsed back with new URI when read.
				case URI:
				case STRING:
					cstmt.registerOutParameter(columnIndex, java.sql.Types.VARCHAR);
					break;
				case BOOLEAN:
					cstmt.registerOutParameter(columnIndex, java.sql.Types.BIT);
					break;
				case DATE:

					// use type code reported by database, falling back to TIMESTAMP
					typeCode = cstmt.getParameterMetaData().getParameterType(columnIndex);
					if (typeCode != java.sql.Types.DATE && typeCode != java.sql.Types.TIME
							&& typeCode != java.sql.Types.TIMESTAMP)
					{
						typeCode = java.sql.Types.TIMESTAMP;
					}

					cstmt.registerOutParameter(columnIndex, typeCode);
					break;
				case USERDEFINED:
					cstmt.registerOutParameter(columnIndex, java.sql.Types.BLOB);
					break;
				default:
					throw new AssertionError(type + " not supported/implemented");
				}
			}
		}
	}

	private void readStoredProcOutputParams(IOParameterRef[] paramRefs, CallableStatement cstmt) throws SQLException
	{
		IOParameterRef ref;
		ProcessModelParameter param;
		ProcessConstants.AdeptDataType type;

		int length, i, columnIndex;
		long lValue;
		double dValue;
		String sValue, msg;
		boolean bValue;
		Date dtValue;
		URI uValue;
		byte[] buValue;

		int typeCode;
		String valueString;

		for (length = paramRefs.length, i = 0; i < length; ++i)
		{
			// get IO reference object for turn.
			ref = paramRefs[i];

			// skip output parameters where no reference name present.
			if (ref.getOutputName() != null)
			{
				// get output parameter for reference.
				param = this.actData.getOutputParam(ref.getOutputName());

				try
				{
					// get value according to its data type
					type = param.getDataType();
					columnIndex = i + 1;
					switch (type)
					{
					case INTEGER:
						lValue = cstmt.getLong(columnIndex);
						// getLong returns 0 for SQL NULL, so wasNull is the only way to tell. A
						// NULL unwrites the output instead of writing 0.
						if (cstmt.wasNull())
						{
							this.actData.unwriteOutputValue(param.getName());
						}
						else
						{
							this.actData.writeOutputInteger(param.getName(), lValue);
						}
						break;
					case FLOAT:
						dValue = cstmt.getDouble(columnIndex);
						if (cstmt.wasNull())
						{
							this.actData.unwriteOutputValue(param.getName());
						}
						else
						{
							this.actData.writeOutputFloat(param.getName(), dValue);
						}
						break;
					case STRING:
						sValue = cstmt.getString(columnIndex);
						if (cstmt.wasNull())
						{
							this.actData.unwriteOutputValue(param.getName());
						}
						else
						{
							this.actData.writeOutputString(param.getName(), sValue);
						}
						break;
					case BOOLEAN:
						bValue = cstmt.getBoolean(columnIndex);
						if (cstmt.wasNull())
						{
							this.actData.unwriteOutputValue(param.getName());
						}
						else
						{
							this.actData.writeOutputBoolean(param.getName(), bValue);
						}
						break;
					case DATE:
						// use type code reported by database
						typeCode = cstmt.getParameterMetaData().getParameterType(columnIndex);
						if (typeCode == java.sql.Types.DATE)
						{
							// All date values are read with a UTC calendar.
							dtValue = cstmt.getDate(columnIndex, JDBCTools.createUTCCalendar());
						}
						else if (typeCode == java.sql.Types.TIME)
						{
							dtValue = cstmt.getTime(columnIndex, JDBCTools.createUTCCalendar());
						}
						else
						{
							// TIMESTAMP and any other type code
							dtValue = cstmt.getTimestamp(columnIndex, JDBCTools.createUTCCalendar());
						}

						if (cstmt.wasNull())
						{
							this.actData.unwriteOutputValue(param.getName());
						}
						else
						{
							this.actData.writeOutputDate(param.getName(), dtValue);
						}
						break;

					case URI:
						valueString = cstmt.getString(columnIndex);
						if (cstmt.wasNull())
						{
							this.actData.unwriteOutputValue(param.getName());
						}
						else
						{
							// A string that is not a valid URI throws URISyntaxException, reported
							// below as ApplicationEnvironmentException.
							uValue = new URI(valueString);
							this.actData.writeOutputURI(param.getName(), uValue);
						}
						break;
					case USERDEFINED:
						buValue = cstmt.getBytes(columnIndex);
						if (cstmt.wasNull())
						{
							this.actData.unwriteOutputValue(param.getName());
						}
						else
						{
                            // The UDT value is closed once it has been written to the output.
                            try ( UDTValue value = new ADEPT2UDTValue(buValue, param.getUDTName());) {
                                this.actData.writeOutputUDT(param.getName(), value);
                            }
                        }
						break;
					default:
						throw new AssertionError(type + " not supported/implemented");
					}

				}
				catch (URISyntaxException ex)
				{
					msg = "The string value retrieved from the SQL SELECT statement for parameter '%s' in activity '%s' is no valid URI!";
					msg = String.format(msg, param.getName(), this.activityInstance.getName());
					throw new ApplicationEnvironmentException(msg, 0L, ex);
				}
				catch (IOException ioe)
				{
					msg = "Failed to create a UDTValue for the byte[] value retrieved from the SQL SELECT statement for parameter '%1$s' in activity '%2$s'!";
					msg = String.format(msg, param.getName(), this.activityInstance.getName());
					throw new ApplicationFailedException(msg, "", 0, ioe);
				}
			}
		}

	}

	private void processResultSet(PreparedStatement pstmt, Collection<? extends Parameter> outputParams)
			throws SQLException
	{

		boolean serialiseResultSet, hasMandatoryOutputParams;
		ResultSet rs = null;
		ActivityConfiguration conf;
		String msg;
		CachedRowSet rowSet;
		Parameter outParam;

		serialiseResultSet = this.actData.getConfBoolean("SerialiseResultSet", false);
		hasMandatoryOutputParams = false;
		// An output parameter counts as mandatory only if it is not optional and configures a
		// ColumnIndex or ColumnName.
		for (Parameter outputParam : outputParams)
		{
			conf = outputParam.getConfiguration();
			if (!outputParam.isOptional()
					&& (StringTools.hasValue(conf.getString("ColumnIndex"))
							|| StringTools.hasValue(conf.getString("ColumnName"))))
			{
				hasMandatoryOutputParams = true;
				break;
			}
		}

		try
		{
			rs = pstmt.getResultSet();

			// abort if we don't have anything to read data from
			if (rs == null)
			{
				// A statement without a result set, e.g. an update, is accepted unless
				// serialisation is on or a mandatory output expects columns.
				if (!serialiseResultSet && !hasMandatoryOutputParams)
				{
					return;
				}
				msg = "The activity '%s' has output parameters but the the SQL statement did not produce a result set!";
				msg = String.format(msg, this.activityInstance.getName());
				throw new ApplicationEnvironmentException(msg, 0L);
			}

			if (serialiseResultSet)
			{
				// in case of serialisation, there must be only one output parameter, and its user defined type
				// must be java.sql.ResultSet
				if (outputParams.size() != 1)
				{
					msg = "The activity '%s' must have exactly one output parameter!";
					msg = String.format(msg, this.activityInstance.getName());
					throw new ApplicationEnvironmentException(msg, 0L);
				}

				outParam = outputParams.iterator().next();
				if (outParam.getDataType() != ProcessConstants.AdeptDataType.USERDEFINED
						|| !outParam.getUDTName().equals("java.sql.ResultSet"))
				{
					msg = "The single output parameter '%s' of activity '%s' must have the data type %s and the user defined type %s!";
					msg = String.format(msg, outParam.getName(), this.activityInstance.getName(),
							ProcessConstants.AdeptDataType.USERDEFINED, "java.sql.ResultSet");
					throw new ApplicationEnvironmentException(msg, 0L);
				}

				// transform result set into a disconnected row set
				rowSet = RowSetProvider.newFactory().createCachedRowSet();
				// populate reads every row into memory. This makes the row set independent of rs,
				// which is closed below.
				rowSet.populate(rs);

				// now write the serialised rowSet to the output parameter
                try (RereadableContentBuilder rcb = new RereadableContentBuilder();) {

                    // write rowSet to byte[]
                    try (OutputStream os = rcb.getOutputStream();) {
                        // The object stream is closed before build so all serialised bytes are
                        // flushed into the builder.
                        try (ObjectOutputStream oos = new ObjectOutputStream(os);) {
                            oos.writeObject(rowSet);
                        }
                    }

                    // create value and write it to the output parameter
                    try (RereadableContent rc = rcb.build();
                            InputStream is = rc.getInputStream();
                            UDTValue rsValue = new ADEPT2UDTValue(is, outParam.getUDTName());) {
                        this.actData.writeOutputUDT(outParam.getName(), rsValue);
                    }
				}
				catch (IOException ex)
				{
					msg = "The result set created by activity '%s' could not be serialised!";
					msg = String.format(msg, this.activityInstance.getName());
					throw new ApplicationFailedException(msg, null, 0, ex);
				}
			}
			else
			{
				// if the result set object is not null, it should have at least one row
				if (!rs.next())
				{
					// an empty result set only fails if there are mandatory output parameters
					if (hasMandatoryOutputParams)
					{
						msg = "The result set produced by the SQL statement of activity '%s' does not contain any rows!";
						msg = String.format(msg, this.activityInstance.getName());
						throw new ApplicationFailedException(msg, null, 0);
					}
				}
				else
				{
					DatabaseComponentHelpers.processResultSet(rs, this.actData, this.activityInstance.getName(), logger);
				}
			}

			// The regular close on success; the finally block covers the exception paths.
			rs = JDBCTools.close(rs);
		}
		finally
		{
			JDBCTools.closeQuietly(rs);
		}
	}

}
