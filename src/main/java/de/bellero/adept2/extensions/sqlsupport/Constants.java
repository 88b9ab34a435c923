/*
 * Shared constants for the SQL support extension: configuration keys for the database connection
 * and statements, two operation names, error state strings with numeric codes, and regex patterns
 * that classify a statement text as a query or a stored procedure call.
 */
package de.bellero.adept2.extensions.sqlsupport;

import de.bellero.adept2.model.common.paramref.ParameterRefTools;

import java.util.regex.Pattern;

public class Constants {

  public static final String CONF_DB_DATASOURCE_NAME = "DB.DataSourceName";

  public static final String CONF_DB_DRIVER = "DB.Driver";

  public static final String CONF_DB_CONNECTION_URL = "DB.ConnectionURL";

  public static final String CONF_DB_USERNAME = "DB.UserName";

  public static final String CONF_DB_PASSWORD = "DB.Password";

  public static final String EC_NAME = "de.bellero.db.SQL";

  public static final String OP_EXECUTE_STATEMENTS = "executeStatements";

  public static final String OP_DYNAMIC_INSERT = "dynamicInsert";

  public static final String CONF_SQL_STATEMENTS = "SQLStatements";

  public static final String CONF_SERIALISE_RESULTSET = "SerialiseResultSet";

  public static final String PCONF_OUT_COLUMN_INDEX = "ColumnIndex";

  public static final String PCONF_OUT_COLUMN_NAME = "ColumnName";

  public static final String CONF_TABLE_NAME = "TableName";

  /**
   * Case-insensitive; allows leading whitespace before SELECT, so "  select * from t" matches.
   */
  public static final Pattern SELECT_PATTERN = Pattern.compile("^\\s*SELECT\\s*.*", Pattern.CASE_INSENSITIVE);

  /**
   * Matches the JDBC escape form "{call ...}" or "{ref = call ...}", where the optional return
   * target must fit the parameter reference pattern; the brace must be the first character.
   */
  public static final Pattern STORED_PROCEDURE_CALL_PATTERN = Pattern
      .compile("^\\{(\\s*" + ParameterRefTools.IO_PARAMETER_REF_PATTERN.pattern() + "\\s*=)?\\s*call\\s*.*", Pattern.CASE_INSENSITIVE);

  /**
   * Paired with the numeric code on the next constant.
   */
  public static final String HANDLER_RESULT_SET_SQL_EXCEPTION_STATE = "BelleRo:SQLSupport:ActivityEventHandler:ResultSet:SQLException";

  public static final long HANDLER_RESULT_SET_SQL_EXCEPTION_CODE = 1300001L;

  public static final String HANDLER_APPLICATION_ENVIRONMENT_EXCEPTION = "BelleRo:SQLSupport:ActivityEventHandler:ApplicationEnvironmentException";

  public static final String HANDLER_MANDATORY_OUTPUT_REQUIRED_STATE = "BelleRo:SQLSupport:ActivityEventHandler:MandatoryOutputParameterRequired";

  public static final long HANDLER_MANDATORY_OUTPUT_REQUIRED_CODE = 1100005L;

  /**
   * Private so the class only serves as a holder of static values.
   */
  private Constants() {
  }

}
