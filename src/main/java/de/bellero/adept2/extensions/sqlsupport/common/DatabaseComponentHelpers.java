package de.bellero.adept2.extensions.sqlsupport.common;

import static de.bellero.adept2.base.dbaccess.JDBCTools.createUTCCalendar;
import static de.bellero.adept2.util.StringTools.hasValue;

import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.MemoryResultSet;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.common.paramref.ParameterRef;
import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.datamanagement.AdeptDataConversion;
import de.bellero.adept2.model.datamanagement.ConversionException;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.SystemDataConstants;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.runtimeenvironment.ActivityData;
import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.model.runtimeenvironment.DataContext;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.CollectionTools;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.io.IoTools;
import de.bellero.adept2.util.types.Pair;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Static helpers for binding process parameters to JDBC statements and for copying result set
 * columns into activity output parameters. All column indices passed between these methods are
 * 0-based, except where they are handed to JDBC.
 */
public final class DatabaseComponentHelpers {

	/**
	 * <p>
	 * Sets the given input parameter accordingly at the provided {@link PreparedStatement} using the provided index.
	 * Dependent on the set type, the respective setX method will be used.
	 * </p>
	 * <p>
	 * The value comes from the input parameter in the provided activity data context.
	 * </p>
	 * <p>
	 * This method is a convenience wrapper method for {@link #setInputParam(String, AdeptDataType, String, Object, PreparedStatement, ParameterMetaData, int, Logger)}.
	 * </p>
	 *
	 * @param inParam the process model parameter to be set
	 * @param activityData the activity data context from which to retrieve the value of the given parameter
	 * @param pstmt the prepared statement to receive the value of the given parameter
	 * @param columnIndex The column index (1,2,...).
	 * @param logger a logger
	 * @throws SQLException if any database access error occurs
	 */
	public static void setInputParam(ProcessModelParameter inParam, ActivityData activityData, PreparedStatement pstmt, int columnIndex, Logger logger) throws SQLException {
		// The metadata is optional. With null metadata, the type comes only from the
		// configuration, and the string length check is skipped.
		ParameterMetaData metaData = null;
		try {
			metaData = pstmt.getParameterMetaData();
		} catch (SQLException e) {
			// There are DBMS without support for this method (see also its documentation).
		}

		setInputParam(
				inParam.getName(),
				inParam.getDataType(),
				inParam.getConfiguration().getString("Type"),
				activityData.getInputValue(inParam.getName()),
				pstmt, metaData, columnIndex, logger);
	}

	/**
	 * <p> Sets the given input parameter accordingly at the provided {@link PreparedStatement} using the provided index.
	 * Dependent on the set type, the respective setX method will be used. </p> <p> The value comes from the input
	 * parameter of matching name and data type in the provided data context. </p>
	 * <p>
	 * This method is a convenience wrapper method for {@link #setInputParam(String, AdeptDataType, String, Object, PreparedStatement, ParameterMetaData, int, Logger)}.
	 * </p>
	 *
	 * @param inParam the parameter reference to get the value of
	 * @param dataContext the data context from which to retrieve the value of the given parameter
	 * @param pstmt the prepared statement to receive the value of the given parameter
	 * @param metaData The parameter meta data of {@link PreparedStatement#getParameterMetaData()} of {@code pstmt},
	 *        or {@code null} if that cannot be obtained. If available, it is used to perform additional consistency checks between parameters and columns.
	 * @param columnIndex The column index (1,2,...).
	 * @param logger a logger
	 * @throws SQLException if any database access error occurs
	 */
	public static void setInputParam(ParameterRef inParam, DataContext dataContext, PreparedStatement pstmt, ParameterMetaData metaData, int columnIndex, Logger logger)
			throws SQLException {
		String paramName = inParam.getName();
		AdeptDataType paramType = inParam.getDataType();
		Object valueObject = getInputParameterValue(paramName, paramType, dataContext, logger);
		// No JDBC type string is configured for parameter references, so the type comes from
		// metaData when available, otherwise from the Java type of the value.
		setInputParam(paramName, paramType, null, valueObject, pstmt, metaData, columnIndex, logger);
	}

	/**
	 * <p>
	 * Sets the given input parameter accordingly at the provided {@link PreparedStatement} using the provided index.
	 * Dependent on the set type, the respective setX method will be used.
	 * </p>
	 *
	 * @param paramName name of the parameter
	 * @param paramType {@link AdeptDataType type} of the parameter
	 * @param typeString The JDBC data type for {@code pstmt}. Typically, {@code null} can be used, which makes sense especially if {@code metaData} is provided. Otherwise,
	 *        the value can be the name of any JDBC data type field defined in {@link Types},
	 *        or {@code null} in which case use the standard Java -> JDBC type conversion (where the determination can also make use of {@code metaData}).
	 * @param valueObject the value as object that shall be set at {@code pstmt}
	 * @param pstmt the prepared statement to receive the value of the given parameter
	 * @param metaData The parameter meta data of {@link PreparedStatement#getParameterMetaData()} of {@code pstmt},
	 *        or {@code null} if that cannot be obtained. If available, it is used to perform additional consistency checks between parameters and columns.
	 * @param columnIndex The column index (1,2,...).
	 * @param logger a logger
	 * @throws SQLException if any database access error occurs
	 */
	private static void setInputParam(String paramName, AdeptDataType paramType, String typeString, Object valueObject, PreparedStatement pstmt, ParameterMetaData metaData,
			int columnIndex, Logger logger) throws SQLException {
		Integer typeCode = null;

		// Determine the JDBC data type.
		if (typeString != null) {
			try {
				typeCode = stringToTypeCode(typeString);
			} catch (IllegalArgumentException e) {
				String msg = "The JDBC type '%s' specified in the configuration of input parameter '%s' is not recognised.";
				msg = String.format(msg, typeString, paramName);
				throw new ApplicationEnvironmentException(msg, 0L);
			}
		}
		// A JDBC type configured explicitly takes precedence. The statement's parameter metadata
		// is only consulted when nothing was configured.
		if (metaData != null && typeCode == null) {
			try {
				typeCode = metaData.getParameterType(columnIndex);
			} catch (SQLException e) {
				// There are DBMS without support for this method (see also its documentation).
			}
		}
		// A driver reporting Types.NULL gives no usable target type. Resetting it to null makes
		// the switch below call setObject without a target type, or use the TIMESTAMP default for
		// dates.
		if (typeCode != null && typeCode.intValue() == Types.NULL) {
			typeCode = null;
		}

		// Make a basic consistency check between parameter and column size.
		try {
			if (metaData != null && paramType == AdeptDataType.STRING && valueObject instanceof String) {
				int columnWidth = metaData.getPrecision(columnIndex);
				// Per JDBC, a precision of 0 means the size is unknown or not applicable, so no
				// check is possible. An oversized string is only logged, never truncated or
				// rejected, and the database decides what happens.
				if (columnWidth > 0) {
					// String.length() counts UTF-16 units. For example, a 12-character value
					// against a reported width of 10 produces the warning.
					int stringLength = ((String) valueObject).length();
					if (stringLength > columnWidth) {
						String msg = "The string value of parameter '%s' might be too large to be stored in the database (string length: %d; reported column width: %d).";
						msg = String.format(msg, paramName, stringLength, columnWidth);
						logger.warning(msg);
					}
				}
			}
		} catch (SQLException e) {
			// There are DBMS without support for this method (see also its documentation).
		}

		// Use the generic setObject() where possible.
		switch (paramType) {
		case INTEGER:
		case FLOAT:
		case STRING:
		case BOOLEAN:
			if (typeCode == null) {
				pstmt.setObject(columnIndex, valueObject);
			} else {
				pstmt.setObject(columnIndex, valueObject, typeCode.intValue());
			}
			break;
		case DATE: {
			Date value = (Date) valueObject;
			// Long.MIN_VALUE is never passed to a driver. Every branch below checks value for null
			// first and sets SQL NULL instead.
			long valueMillis = (value == null) ? Long.MIN_VALUE : value.getTime();
			if (typeCode == null) { // Standard behaviour
				if (value == null) {
					// A null is passed together with Types.TIMESTAMP, so the driver has a SQL type
					// for the NULL value, matching the Timestamp used for non-null dates.
					pstmt.setObject(columnIndex, null, Types.TIMESTAMP);
				} else {
					pstmt.setObject(columnIndex, new Timestamp(valueMillis));
				}
			} else if (typeCode.intValue() == Types.DATE) {
				java.sql.Date date = (value == null) ? null : new java.sql.Date(valueMillis);
				// The UTC calendar makes the driver interpret the epoch milliseconds in UTC rather
				// than the JVM default time zone. The read side uses the same calendar, so a date
				// written and read back keeps its milliseconds.
				pstmt.setDate(columnIndex, date, createUTCCalendar());
			} else if (typeCode.intValue() == Types.TIME) {
				java.sql.Time time = (value == null) ? null : new java.sql.Time(valueMillis);
				pstmt.setTime(columnIndex, time, createUTCCalendar());
			} else { // Fall back to Types.TIMESTAMP if wrong SQL types such as Types.DECIMAL are given.
				java.sql.Timestamp timestamp = (value == null) ? null : new java.sql.Timestamp(valueMillis);
				pstmt.setTimestamp(columnIndex, timestamp, createUTCCalendar());
			}
			break; }
		case URI: {
			URI value = (URI) valueObject;
			String valueString = (value == null) ? null : value.toString();
			pstmt.setString(columnIndex, valueString);
			break; }
		case USERDEFINED: {
			UDTValue value = (UDTValue) valueObject;
			try {
				byte[] valueBytes = (value == null) ? null : value.getBytes();
				pstmt.setBytes(columnIndex, valueBytes);
			} catch (IOException e) {
				String msg = "Failed to retrieve the value of UDT '%1$s' for input parameter '%2$s' as byte[].";
				msg = String.format(msg, value.getUserDefinedType(), paramName);
				throw new ApplicationEnvironmentException(msg, 0L);
			}
			break; }
		default:
			// Every type in getInputParameterValue has a branch here. Any other data type signals
			// a programming error rather than a data problem.
			throw new AssertionError(paramType + " not supported/implemented");
		}
	}

	/**
	 * Converts the given type name such as {@code VARCHAR} to the respective type code of the class
	 * {@link Types}.
	 *
	 * @param typeName case-sensitive type name, has to be one of the field names of the class {@link Types}
	 * @return The respective type code defined in the class {@link Types}.
	 * @throws IllegalArgumentException If no such type can be found, i.e. the respective type is not recognised.
	 */
	public static int stringToTypeCode(String typeName) throws IllegalArgumentException {
		// The strategy is to use the fields of the class Types.
		Field[] fields = Types.class.getFields();
		for (Field field : fields) {
			// The Types constants are public static int fields. The type check skips any other
			// public field, so only those constants can match. The match is case-sensitive, so
			// "varchar" is rejected while "VARCHAR" returns Types.VARCHAR.
			if (field.getType() == int.class && Modifier.isStatic(field.getModifiers())) { // Requires a static int field
				try {
					if (typeName.equals(field.getName())) {
						int fieldTypeCode = field.getInt(null);
						return fieldTypeCode;
					}
				} catch (IllegalAccessException e) {
					// Ignore this field.
				}
			}
		}
		String msg = "the type name '%s' is not recognised";
		msg = String.format(msg, typeName);
		throw new IllegalArgumentException(msg);
	}

	/**
	 * Converts the given JDBC type code to an equivalent {@link AdeptDataType} value.
	 *
	 * @param jdbcType JDBC SQL type code for which to determine the equivalent {@link AdeptDataType}
	 * @return Any of the {@link AdeptDataType} values other than {@link AdeptDataType#URI}, based on the given
	 *         {@code jdbcType} the most equivalent value is returned (as not each JDBC SQL type has an equivalent
	 *         AdeptDataType, this method is mostly useful for heuristic purposes and cannot guarantee meaningful
	 *         results).
	 * @throws IllegalArgumentException If no such type can be found, i.e. the respective type is not recognised.
	 */
	public static AdeptDataType typeCodeToAdeptDataType(int jdbcType) {
		AdeptDataType ret;
		// URI is never returned, because no JDBC type maps to it. Binary and otherwise unmappable
		// types, including the time zone types, all become USERDEFINED. Any code not listed, for
		// example a vendor-specific type code, throws IllegalArgumentException.
		switch(jdbcType) {
		case Types.OTHER:
		case Types.ARRAY:
		case Types.BLOB:
		case Types.CLOB:
		case Types.DATALINK:
		case Types.DISTINCT:
		case Types.JAVA_OBJECT:
		case Types.NULL:
		case Types.REF:
		case Types.REF_CURSOR:
		case Types.ROWID:
		case Types.STRUCT:
		case Types.NCLOB:
		case Types.SQLXML:
		case Types.TIME_WITH_TIMEZONE:
		case Types.TIMESTAMP_WITH_TIMEZONE:
			ret = AdeptDataType.USERDEFINED;
			break;
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
		case Types.BIGINT:
			ret = AdeptDataType.INTEGER;
			break;
		case Types.NUMERIC:
		case Types.DECIMAL:
		case Types.FLOAT:
		case Types.REAL:
		case Types.DOUBLE:
			ret = AdeptDataType.FLOAT;
			break;
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
			ret = AdeptDataType.USERDEFINED;
			break;
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.LONGVARCHAR:
		case Types.NCHAR:
		case Types.NVARCHAR:
		case Types.LONGNVARCHAR:
			ret = AdeptDataType.STRING;
			break;
		case Types.BIT:
		case Types.BOOLEAN:
			ret = AdeptDataType.BOOLEAN;
			break;
		case Types.DATE:
		case Types.TIME:
		case Types.TIMESTAMP:
			ret = AdeptDataType.DATE;
			break;
		default: {
			String msg = "The SQL type name '%s' is not recognised and cannot be converted to ADEPTDataType.";
			msg = String.format(msg, jdbcType);
			throw new IllegalArgumentException(msg); }
		}
		return ret;
	}

	private static Serializable getInputParameterValue(String paramName, AdeptDataType paramType, DataContext dataContext, Logger logger) {
		// Keeping the value as Object lets each retrieve method assign directly. The single cast
		// to Serializable happens on return.
		Object value = null; // NO "Serializable value = null" FOR NOT EXCESSIVELY MANY TYPE-CASTS IN THE NEXT SECTION

		try {
			// A parameter that is null in the data context yields null without calling any
			// retrieve method. setInputParam then binds SQL NULL.
			if (!dataContext.isNull(paramName)) {
				switch (paramType) {
				case INTEGER:
					value = dataContext.retrieveIntegerParameterValue(paramName);
					break;
				case FLOAT:
					value = dataContext.retrieveFloatParameterValue(paramName);
					break;
				case STRING:
					value = dataContext.retrieveStringParameterValue(paramName);
					break;
				case BOOLEAN:
					value = dataContext.retrieveBooleanParameterValue(paramName);
					break;
				case DATE:
					value = dataContext.retrieveDateParameterValue(paramName);
					break;
				case URI:
					value = dataContext.retrieveURIParameterValue(paramName);
					break;
				case USERDEFINED:
					value = dataContext.retrieveUDTParameterValue(paramName);
					break;
				default:
					assert false : String.format("Data type '%1$s' of parameter '%2$s' not supported.", paramType, paramName);
					break;
				}
			}
		} catch (NoSuchParameterException ex) {
			// Should be practically impossible.
			String msg = "There is no input parameter of name '%s' in the data context.";
			msg = String.format(msg, paramName);
			logger.log(Level.WARNING, msg, ex);
		} catch (InvalidDataTypeException ex) {
			// Should be practically impossible.
			String msg = "The input parameter '%s' is of type '%s' in the data context.";
			msg = String.format(msg, paramName, paramType);
			logger.log(Level.WARNING, msg, ex);
		}

		return (Serializable) value;
	}

	/**
	 * Uses the provided result set to automatically write values into the activity data context using all activity
	 * parameters. If a parameter has a configuration entry with key {@code ColumnName} its value needs to match one of
	 * the column labels of the metadata of the result set. Additionally a key of {@code ColumnIndex} is supported.
	 * Having matched one of these values the parameter value will be retrieved as the result of the SQL SELECT
	 * statement. In case of a URI or a USERDEFINED parameter type the value string will be validated as a {@link URI} or
	 * converted to the defined USER Type.
	 *
	 * @param rs the SQL result set to be processed
	 * @throws ApplicationEnvironmentException if either the activity configuration does not match the SQL result set in
	 *         any way or if writing the result set into the activity data context of the BelleRo system fails for any
	 *         reason.
	 * @deprecated as of BelleRo ADEPT2 15.0.0, use {@link #processResultSet(ResultSet, ActivityData, String, Logger)} instead. This method can be removed in any future version.
	 */
	@Deprecated(since = "15.0.0", forRemoval = true)
	public static void processResultSet(ResultSet rs, ActivityData activityData, String activityInstanceName) {
		Logger logger = LoggerTools.getLogger(DatabaseComponentHelpers.class);
		processResultSet(rs, activityData, activityInstanceName, logger);
	}

	/**
	 * Uses the provided result set to automatically write values into the activity data context using all activity
	 * parameters. If a parameter has a configuration entry with key {@code ColumnName} its value needs to match one of
	 * the column labels of the metadata of the result set. Additionally a key of {@code ColumnIndex} is supported.
	 * Having matched one of these values the parameter value will be retrieved as the result of the SQL SELECT
	 * statement. In case of a URI or a USERDEFINED parameter type the value string will be validated as a {@link URI} or
	 * converted to the defined USER Type.
	 *
	 * @param rs the SQL result set to be processed 
	 * @param activityData the activity data in which the results of {@code rs} shall be added
	 * @param activityInstanceName the name of the activity instance that produced the SQL result set
	 * @param logger a logger
	 * @throws ApplicationEnvironmentException if either the activity configuration does not match the SQL result set in
	 *         any way or if writing the result set into the activity data context of the BelleRo system fails for any
	 *         reason.
	 */
	public static void processResultSet(ResultSet rs, ActivityData activityData, String activityInstanceName, Logger logger) {
		ArgChecks.notNull(rs, "rs");
		ArgChecks.notNull(activityData, "dataContext");
		ArgChecks.notBlank(activityInstanceName, "activityInstanceName");
		ArgChecks.notNull(logger, "logger");

		// Exactly one of the two result sets is passed as non-null. The private method
		// distinguishes the sources by testing rs for null.
		processResultSet(rs, null, activityData, activityInstanceName, logger);
	}

	/**
	 * Uses the provided memory result set to automatically write values into the activity data context using all
	 * activity parameters. If a parameter has a configuration entry with key {@code ColumnName} its value needs to match
	 * one of the column labels of the metadata of the memory result set. Additionally a key of {@code ColumnIndex} is
	 * supported. Having matched one of these values the parameter value will be retrieved as the result of the SQL
	 * SELECT statement. In case of a URI or a USERDEFINED parameter type the value string will be validated as a
	 * {@link URI} or converted to the defined USER Type.
	 *
	 * @param mrs the memory result set to be processed
	 * @throws ApplicationEnvironmentException if either the activity configuration does not match the memory result set
	 *         in any way or if writing the result set into the activity data context of the BelleRo system fails for
	 *         any reason.
	 * @deprecated as of BelleRo ADEPT2 15.0.0, use {@link #processMemoryResultSet(MemoryResultSet, ActivityData, String, Logger)} instead. This method can be removed in any future version.
	 */
	@Deprecated(since = "15.0.0", forRemoval = true)
	public static void processMemoryResultSet(MemoryResultSet mrs, ActivityData activityData, String activityInstanceName) {
		Logger logger = LoggerTools.getLogger(DatabaseComponentHelpers.class);
		processMemoryResultSet(mrs, activityData, activityInstanceName, logger);
	}

	/**
	 * Uses the provided memory result set to automatically write values into the activity data context using all
	 * activity parameters. If a parameter has a configuration entry with key {@code ColumnName} its value needs to match
	 * one of the column labels of the metadata of the memory result set. Additionally a key of {@code ColumnIndex} is
	 * supported. Having matched one of these values the parameter value will be retrieved as the result of the SQL
	 * SELECT statement. In case of a URI or a USERDEFINED parameter type the value string will be validated as a
	 * {@link URI} or converted to the defined USER Type.
	 *
	 * @param mrs the memory result set to be processed
	 * @param activityData the activity data in which the results of {@code rs} shall be added
	 * @param activityInstanceName the name of the activity instance that produced the SQL result set
	 * @param logger a logger
	 * @throws ApplicationEnvironmentException if either the activity configuration does not match the memory result set
	 *         in any way or if writing the result set into the activity data context of the BelleRo system fails for
	 *         any reason.
	 */
	public static void processMemoryResultSet(MemoryResultSet mrs, ActivityData activityData, String activityInstanceName, Logger logger) {
		ArgChecks.notNull(mrs, "mrs");
		ArgChecks.notNull(activityData, "activityData");
		ArgChecks.notBlank(activityInstanceName, "activityInstanceName");
		ArgChecks.notNull(logger, "logger");

		// Here rs is null, so the private method reads from mrs and uses its row index.
		processResultSet(null, mrs, activityData, activityInstanceName, logger);
	}

	/**
	 * Uses the provided result set (exactly one of {@code rs} or {@code mrs} must be {@code null}) to automatically
	 * write values into the activity data context using all activity parameters. If a parameter has a configuration
	 * entry with key {@code ColumnName} its value needs to match one of the column labels of the metadata of the result
	 * set. Additionally a key of {@code ColumnIndex} is supported. Having matched one of these values the parameter
	 * value will be retrieved as the result of the SQL SELECT statement. In case of a URI or a USERDEFINED parameter
	 * type the value string will be validated as a {@link URI} or converted to the defined USER Type.
	 *
	 * @param rs the SQL result set to be processed
	 * @param mrs the memory result set to be processed
	 * @param activityData the activity data in which the results of {@code rs} shall be added
	 * @param activityInstanceName the name of the activity instance that produced the SQL result set
	 * @param logger a logger
	 * @throws ApplicationEnvironmentException if either the activity configuration does not match the SQL oder memory result set
	 *         in any way or if writing the result set into the activity data context of the BelleRo system fails for
	 *         any reason.
	 */
	private static void processResultSet(ResultSet rs, MemoryResultSet mrs, ActivityData activityData, String activityInstanceName, Logger logger) {
		Collection<ProcessModelParameter> outParams = activityData.getOutputParams();

		// Normal output parameters are written in the same way as single objects; list output parameters need to be
		// filled in a separate step because the value has to be added to the existing list.
		// Key = the output parameter, value = pair of currentColumn and list of values of that parameter
		Map<Parameter, Pair<Integer, List<Serializable>>> listOutput = new HashMap<>(outParams.size());
		String paramName = null;
		AdeptDataType paramDataType = null;
		int currentRow = 0; // Only used for mrs
		// -1 means no column has been determined yet. The check before reading skips the parameter
		// while currentColumn is negative.
		int currentColumn = -1; // 0-based
		try {
			for (Parameter param : outParams) {
				paramName = param.getName();
				paramDataType = param.getDataType();
				currentColumn = -1;

				ActivityConfiguration pConf = param.getConfiguration();

				// Determine the column index either directly or by searching for the column name
				if (hasValue(pConf.getString("ColumnIndex"))) {
					int columnCount;
					if (rs != null) {
						columnCount = rs.getMetaData().getColumnCount();
					} else {
						columnCount = mrs.getColumnCount();
					}
					Long colInd = pConf.getInteger("ColumnIndex");
					// ColumnIndex is 0-based. With 3 columns, the valid indices are 0 to 2, and 3
					// is rejected. A ColumnIndex entry that cannot be read as an integer also
					// fails here.
					if (colInd == null || colInd >= columnCount) {
						String msg = "The result set produced by the SQL statement of activity '%s' only contains %d columns, but the output parameter '%s' requires the column with the (0-based) index %d!";
						msg = String.format(msg, activityInstanceName, columnCount, paramName, colInd);
						throw new ApplicationEnvironmentException(msg, 0L);
					}
					currentColumn = colInd.intValue();
				} else if (hasValue(pConf.getString("ColumnName"))) {
					String columnName = pConf.getString("ColumnName");
					if (rs == null) {
						int i;
						for (i = 0; i < mrs.getColumnCount(); i++) {
							// Column labels of a memory result set are matched ignoring case. The
							// first matching column wins.
							if (columnName.equalsIgnoreCase(mrs.getColumnLabel(i))) {
								currentColumn = i;
								break;
							}
						}
						// i only reaches the column count when no label matched, since the loop
						// breaks on the first match.
						if (i >= mrs.getColumnCount()) {
							String msg = "The column '%s' is not part of the memory result set of activity '%s'. Check the corresponding SQL statement regarding column labels and/or change the parameter configuration.";
							msg = String.format(msg, columnName, activityInstanceName);
							throw new ApplicationEnvironmentException(msg, 0L);
						}
					} else {
						try {
							// N.B.: findColumn is 1-indexed, so a Column index 1 means the first of the columns
							currentColumn = rs.findColumn(columnName) - 1; // -1 for 0-based
						} catch (SQLException e) {
							String msg = "The result set produced by the SQL statement of activity '%s' apparently does not contain a column with the name '%s' as required by the output parameter '%s'!";
							msg = String.format(msg, activityInstanceName, columnName, paramName);
							throw new ApplicationEnvironmentException(msg, 0L);
						}
					}
				}

				boolean isListParam = false;
				Pair<AdeptDataType, String> innerType = null;
				if (paramDataType == AdeptDataType.USERDEFINED) {
					// A non-null inner type marks a list-valued UDT parameter. Its column, if one
					// was determined, is remembered here, and the values are collected row by row
					// only after all parameters have been processed.
					innerType = SystemDataConstants.getInnerType(param.getUDTName());
					if (innerType != null && currentColumn >= 0) {
						try {
							// If registering the list fails with IllegalArgumentException,
							// isListParam stays false and the parameter is read as a single value
							// instead.
							listOutput.put(param, new Pair<>(currentColumn, new ArrayList<>())); // Needed later on
							isListParam = true;
						} catch (IllegalArgumentException e) {
							// NOP
						}
					}
				}

				// Do not process the actual column values in case we have a list parameter. That's done after processing
				// all (list and non-list) parameters.
				if (!isListParam && currentColumn >= 0) {
					// Depending on the type the value needs to be read from the result set
					if (rs != null) { // First try for the actual result set
						readColumnByIndex(rs, activityData, param, currentColumn);
					} else { // Second try for the memory result set
						readAndStoreValue(mrs, activityData, param, currentColumn, currentRow, logger);
					}
				}
			}

			// Process the list parameters.
			Collection<AutoCloseable> closeables = CollectionTools.identitySet();
			try {
				if (listOutput.isEmpty()) {
					// Nothing to do.
				} else {
					// The loop reads the current row before advancing, so a ResultSet must already
					// be positioned on its first row when this method is called. A memory result
					// set starts at row 0. Every list receives exactly one element per row,
					// including null elements, so all lists stay aligned by row.
					while (true) {
						// Process every row.
						for (Entry<Parameter, Pair<Integer, List<Serializable>>> entry : listOutput.entrySet()) {
							Parameter param = entry.getKey();
							currentColumn = entry.getValue().getFirst().intValue();
							List<Serializable> list = entry.getValue().getSecond();
							Pair<AdeptDataType, String> innerType = SystemDataConstants.getInnerType(param.getUDTName());

							Serializable value = null;
							if (rs != null) {
								// For a ResultSet, the element is read by the inner type of the
								// list. For USERDEFINED elements, readValueFromColumn returns the
								// raw bytes.
								value = readValueFromColumn(rs, innerType.getFirst(), currentColumn);
							} else {
								Serializable oldValue = mrs.getValues(currentRow)[currentColumn];
								try {
									// A ConversionException is rethrown as
									// InvalidDataTypeException. The outer catch then reports it as
									// ApplicationEnvironmentException.
									value = AdeptDataConversion.convert(oldValue, innerType.getFirst());
								} catch (ConversionException ex) {
									// This code should be removed eventually in favour of throwing ex to the client code.
									throw new InvalidDataTypeException(ex.getMessage(), param.getName(), param.getDataType());
								} finally {
									// Only a conversion result that is a new instance and is
									// AutoCloseable is collected. The original cell value belongs
									// to the memory result set and is not closed here. The
									// identity set keeps one instance from being added twice.
									if (oldValue != value && value instanceof AutoCloseable) {
										closeables.add((AutoCloseable) value);
									}
								}
							}

							list.add(value);
						}

						// Advance the row
						if (rs != null && rs.next()) {
							// stay in loop
						} else if (rs == null) {
							currentRow++;
							// currentRow was already incremented, so this compares the next row
							// index to be read against the row count of the memory result set.
							if (currentRow >= mrs.getRowCount()) {
								break; // while (true)
							}
						} else {
							break; // while (true)
						}
					}
				}

				// Write the lists back into the activity data
				for (Entry<Parameter, Pair<Integer, List<Serializable>>> entry : listOutput.entrySet()) {
					Parameter param = entry.getKey();
					List<?> list = entry.getValue().getSecond();
					// Try to write the populated list to the data context
					activityData.writeOutputList(param.getName(), list);
				}
			} finally {
				// The converted values are closed only after writeOutputList has consumed the
				// lists. This also happens when reading or writing throws.
				IoTools.closeLogged(logger, closeables);
			}
		} catch (InvalidDataTypeException ex) {
			String msg = "The data context of activity '%s' doesn't accept the data type %s of parameter '%s' or the value could not be converted to the required type.";
			msg = String.format(msg, activityInstanceName, paramDataType, paramName);
			throw new ApplicationEnvironmentException(msg, 0L, ex);
		} catch (URISyntaxException ex) {
			// A malformed URI in the data is reported as ApplicationFailedException. Configuration
			// and conversion problems use ApplicationEnvironmentException instead.
			String msg = "The string value retrieved from the SQL SELECT statement for parameter '%s' in activity '%s' is no valid URI!";
			msg = String.format(msg, paramName, activityInstanceName);
			throw new ApplicationFailedException(msg, "", 0L, ex);
		} catch (IOException ioe) {
			String msg = "Failed to create a UDTValue for the byte[] value retrieved from the SQL SELECT statement for parameter '%1$s' in activity '%2$s'!";
			msg = String.format(msg, paramName, activityInstanceName);
			throw new ApplicationEnvironmentException(msg, 0L, ioe);
		} catch (SQLException ex) {
			String msg = "An error occured while reading a value from the result set produced by the SQL SELECT statement of activity '%s' for parameter '%s'! Maybe the column isn't compatible to the expected data type %s?";
			msg = String.format(msg, activityInstanceName, paramName, paramDataType);
			throw new ApplicationFailedException(msg, "", 0L, ex);
		}
	}

	/**
	 * Reads the value of a column from {@code rs} and writes it into {@code activityData}. The value is automatically
	 * converted to the type {@code param} has, so the column has always to be transformable to that type.
	 *
	 * @param rs the result set to retrieve the column value from
	 * @param activityData where to store the retrieved value
	 * @param param defines the output parameter which will get the value and also contains the information of the
	 *        target type
	 * @param columnIndex the 0-based index of the column (might be changed to 1-based for the internal use of {@code rs}
	 *        calls since its methods are 1-based)
	 * @throws SQLException like {@link ResultSet}
	 * @throws URISyntaxException like {@link URI#URI(String)}
	 * @throws IOException like {@link ADEPT2UDTValue#ADEPT2UDTValue(byte[], String)}
	 */
	public static void readColumnByIndex(ResultSet rs, ActivityData activityData, Parameter param, int columnIndex) throws SQLException, URISyntaxException, IOException {
		// Callers pass a 0-based index, and ResultSet methods are 1-based. For example, column 0
		// is read as column 1.
		columnIndex++; // ResultSet uses 1-based indices. :-P
		switch (param.getDataType()) {
		case INTEGER: {
			long value = rs.getLong(columnIndex);
			// getLong returns 0 for SQL NULL, so wasNull is the only way to tell NULL from 0. On
			// NULL, the output is unwritten rather than set to 0.
			if (rs.wasNull()) {
				activityData.unwriteOutputValue(param.getName());
			} else {
				activityData.writeOutputInteger(param.getName(), value);
			}
			break; }
		case FLOAT: {
			double value = rs.getDouble(columnIndex);
			if (rs.wasNull()) {
				activityData.unwriteOutputValue(param.getName());
			} else {
				activityData.writeOutputFloat(param.getName(), value);
			}
			break; }
		case STRING: {
			String value = rs.getString(columnIndex);
			if (rs.wasNull()) {
				activityData.unwriteOutputValue(param.getName());
			} else {
				activityData.writeOutputString(param.getName(), value);
			}
			break; }
		case BOOLEAN: {
			boolean value = rs.getBoolean(columnIndex);
			if (rs.wasNull()) {
				activityData.unwriteOutputValue(param.getName());
			} else {
				activityData.writeOutputBoolean(param.getName(), value);
			}
			break; }
		case DATE: {
			// The column's own JDBC type selects the getter, so DATE and TIME columns are not read
			// as timestamps. Any other type falls back to getTimestamp.
			int typeCode = rs.getMetaData().getColumnType(columnIndex);
			Date value;
			if (typeCode == Types.DATE) {
				value = rs.getDate(columnIndex, createUTCCalendar());
			} else if (typeCode == Types.TIME) {
				value = rs.getTime(columnIndex, createUTCCalendar());
			} else { // Fall back to Types.TIMESTAMP if wrong SQL types such as Types.DECIMAL are given.
				value = rs.getTimestamp(columnIndex, createUTCCalendar());
			}
			if (rs.wasNull()) {
				activityData.unwriteOutputValue(param.getName());
			} else {
				activityData.writeOutputDate(param.getName(), value);
			}
			break; }
		case URI: {
			String valueString = rs.getString(columnIndex);
			// The URI is built before wasNull is checked. A null string yields a null URI, and the
			// output is then unwritten.
			URI value = (valueString == null) ? null : new URI(valueString);
			if (rs.wasNull()) {
				activityData.unwriteOutputValue(param.getName());
			} else {
				activityData.writeOutputURI(param.getName(), value);
			}
			break; }
		case USERDEFINED: {
			byte[] valueBytes = rs.getBytes(columnIndex);
			// The UDT value is created even for NULL bytes. Try-with-resources closes it after it
			// has been written or the output has been unwritten.
			try (UDTValue value = new ADEPT2UDTValue(valueBytes, param.getUDTName())) {
				if (rs.wasNull()) {
					activityData.unwriteOutputValue(param.getName());
				} else {
					activityData.writeOutputUDT(param.getName(), value);
				}
			}
			break; }
		default:
			throw new AssertionError(param.getDataType() + " not supported/implemented");
		}
	}

	/**
	 * Reads the value from column {@code column}, from row {@code row} of {@code mrs} as the type corresponding to
	 * parameter {@code param}. That value is stored in {@code activityData} (unwritten, only if the value is null).
	 *
	 * @param mrs the memory result set to retrieve the value from
	 * @param activityData where to store the retrieved value
	 * @param param defines the output parameter which will get the value and also contains the information of the
	 *        target type
	 * @param column 0-based
	 * @param row 0-based
	 * @param logger a logger
	 * @throws InvalidDataTypeException like {@link ActivityData}
	 */
	private static void readAndStoreValue(MemoryResultSet mrs, ActivityData activityData, Parameter param, int column, int row, Logger logger) throws InvalidDataTypeException {
		String msg = "The value '%s' of the memory result set is of type '%s' while the corresponding output parameter '%s' is of type '%s'. Check the corresponding SQL statement for whether the type of the column (index %d) conforms to the parameter type.";
		// column and row are 0-based indices into the memory result set. A null cell unwrites the
		// output instead of writing a value.
		Serializable value = mrs.getValues(row)[column];
		if (value == null) {
			activityData.unwriteOutputValue(param.getName());
		} else {
			// oldValue keeps the cell's own instance, so the finally block closes only a new
			// object produced by conversion and never the memory result set's value.
			Serializable oldValue = value;
			try {
				try {
					value = AdeptDataConversion.convert(value, param.getDataType());
				} catch (ConversionException ex) {
					// This code should be removed eventually in favour of throwing ex to the client code.
					throw new InvalidDataTypeException(ex.getMessage(), param.getName(), param.getDataType());
				}
				switch (param.getDataType()) {
				case INTEGER:
					if (!(value instanceof Long)) {
						// The column in the message is 1-based, for example index 2 is reported as
						// column 3.
						msg = String.format(msg, value, value.getClass(), param.getName(), param.getDataType(), column + 1);
						throw new InvalidDataTypeException(msg, param.getName(), param.getDataType());
					}
					activityData.writeOutputInteger(param.getName(), (Long) value);
					break;
				case FLOAT:
					if (!(value instanceof Double)) {
						msg = String.format(msg, value, value.getClass(), param.getName(), param.getDataType(), column + 1);
						throw new InvalidDataTypeException(msg, param.getName(), param.getDataType());
					}
					activityData.writeOutputFloat(param.getName(), (Double) value);
					break;
				case STRING:
					if (!(value instanceof String)) {
						msg = String.format(msg, value, value.getClass(), param.getName(), param.getDataType(), column + 1);
						throw new InvalidDataTypeException(msg, param.getName(), param.getDataType());
					}
					activityData.writeOutputString(param.getName(), (String) value);
					break;
				case BOOLEAN:
					if (!(value instanceof Boolean)) {
						msg = String.format(msg, value, value.getClass(), param.getName(), param.getDataType(), column + 1);
						throw new InvalidDataTypeException(msg, param.getName(), param.getDataType());
					}
					activityData.writeOutputBoolean(param.getName(), (Boolean) value);
					break;
				case DATE:
					// After conversion, a DATE parameter only accepts java.sql.Date values. Any
					// other Date subclass is rejected with InvalidDataTypeException.
					if (!(value instanceof java.sql.Date)) {
						msg = String.format(msg, value, value.getClass(), param.getName(), param.getDataType(), column + 1);
						throw new InvalidDataTypeException(msg, param.getName(), param.getDataType());
					}
					activityData.writeOutputDate(param.getName(), (java.sql.Date) value);
					break;
				case URI:
					if (!(value instanceof URI)) {
						msg = String.format(msg, value, value.getClass(), param.getName(), param.getDataType(), column + 1);
						throw new InvalidDataTypeException(msg, param.getName(), param.getDataType());
					}
					activityData.writeOutputURI(param.getName(), (URI) value);
					break;
				case USERDEFINED:
					if (!(value instanceof UDTValue)) {
						msg = String.format(msg, value, value.getClass(), param.getName(), param.getDataType(), column + 1);
						throw new InvalidDataTypeException(msg, param.getName(), param.getDataType());
					}
					activityData.writeOutputUDT(param.getName(), (UDTValue) value);
					break;
				default:
					throw new AssertionError(param.getDataType() + " not supported/implemented");
				}
			} finally {
				if (oldValue != value && value instanceof AutoCloseable) {
					IoTools.closeLogged(logger, (AutoCloseable) value);
				}
			}
		}
	}

	/**
	 * Reads the value of the column given by {@code columnIndex} and returns it. {@code columnIndex} is 0-based to be
	 * consistent with its usage in other methods.
	 *
	 * @param rs the result set to retrieve the column value from
	 * @param elementDataType specifies the target type (retrieving other types from the result set is done
	 *        automatically, so can generate exceptions when conversion is not possible)
	 * @param columnIndex 0-based
	 * @return obtained value from column {@code columnIndex}
	 * @throws SQLException like {@link ResultSet}
	 * @throws URISyntaxException like {@link URI#URI(String)}
	 */
	private static Serializable readValueFromColumn(ResultSet rs, AdeptDataType elementDataType, int columnIndex) throws SQLException, URISyntaxException {
		columnIndex++;
		Serializable valueObject;
		switch (elementDataType) {
		case INTEGER: {
			long value = rs.getLong(columnIndex);
			// As with readColumnByIndex, wasNull separates SQL NULL from 0. NULL becomes a null
			// list element.
			valueObject = (rs.wasNull()) ? null : value;
			break; }
		case FLOAT: {
			double value = rs.getDouble(columnIndex);
			valueObject = (rs.wasNull()) ? null : value;
			break; }
		case STRING: {
			// getString already returns null for SQL NULL, so no wasNull check is needed here.
			String value = rs.getString(columnIndex);
			valueObject = value;
			break; }
		case BOOLEAN: {
			boolean value = rs.getBoolean(columnIndex);
			valueObject = (rs.wasNull()) ? null : value;
			break; }
		case DATE: {
			ResultSetMetaData meta = rs.getMetaData();
			int typeCode = meta.getColumnType(columnIndex);
			Date value;
			if (typeCode == Types.DATE) {
				value = rs.getDate(columnIndex, createUTCCalendar());
			} else if (typeCode == Types.TIME) {
				value = rs.getTime(columnIndex, createUTCCalendar());
			} else { // Fall back to Types.TIMESTAMP if wrong SQL types such as Types.DECIMAL are given.
				value = rs.getTimestamp(columnIndex, createUTCCalendar());
			}
			if (rs.wasNull()) {
				valueObject = null;
			} else {
				valueObject = value;
			}
			break; }
		case URI: {
			String valueString = rs.getString(columnIndex);
			URI value = (valueString == null) ? null : new URI(valueString);
			valueObject = value;
			break; }
		case USERDEFINED:
			// The list element is the raw byte array, not a UDTValue. For a NULL column, it is
			// null.
			byte[] value = rs.getBytes(columnIndex);
			valueObject = value;
			break;
		default:
			throw new AssertionError(elementDataType + " not supported/implemented");
		}

		return valueObject;
	}

	/**
	 * Only static helpers, so no instances are created.
	 */
	private DatabaseComponentHelpers() {
	}
}
