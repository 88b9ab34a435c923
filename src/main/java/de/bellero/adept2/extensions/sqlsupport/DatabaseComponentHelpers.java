package de.bellero.adept2.extensions.sqlsupport;

import de.bellero.adept2.base.dbaccess.JDBCTools;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;
import de.bellero.adept2.model.runtimeenvironment.DataContext;
import de.bellero.adept2.util.LoggerTools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class provides static methods which can be used in the implementation of database
 * components.
 *
 */
public final class DatabaseComponentHelpers {

  private static Logger logger = LoggerTools.getLogger(DatabaseComponentHelpers.class);

  // pattern to determine list input/output parameters
  private static final Pattern LIST_PATTERN = Pattern.compile("^java\\.util\\.List<(.*)>$");


  /**
   * Sets the specified input parameter for the specified SQL query.
   *
   * @param inParam          Input parameter that should be set
   * @param dataContext      Data context of the activity calling the query
   * @param pstmt            Prepared statement which is to be executed
   * @param columnIndex      Position of the parameter for which the value should be set
   * @param activityInstName Name of the activity instance calling the query
   * @throws SQLException {@code pstmt} throws an exception.
   */
  public static void setInputParam(ProcessModelParameter inParam, DataContext dataContext,
      PreparedStatement pstmt, int columnIndex, String activityInstName) throws SQLException {

    Object valueObject = getInputParameterValue(inParam, dataContext, activityInstName);

    // Some drivers cannot describe statement parameters. A null type code makes the binding below
    // fall back to setObject without a target SQL type.
    Integer typeCode;
    try {
      typeCode = pstmt.getParameterMetaData().getParameterType(columnIndex);
    } catch (SQLException e) {
      typeCode = null;
    }

    try {
      // This check only logs a warning; the value is bound anyway. A 12-character string with a
      // reported precision of 10 logs a warning, and the database decides whether it fits.
      if (inParam.getDataType() == AdeptDataType.STRING &&
          valueObject instanceof String &&
          pstmt.getParameterMetaData().getPrecision(columnIndex) > 0) {
        int stringLength = ((String) valueObject).length();
        int columnWidth = pstmt.getParameterMetaData().getPrecision(columnIndex);
        if (stringLength > pstmt.getParameterMetaData().getPrecision(columnIndex)) {
          String msg = "The string value of parameter '%s' might be too large to be " +
              "stored in the database (string length: %d; reported column width: %d).";
          msg = String.format(msg,
              inParam.getName(),
              stringLength,
              columnWidth);
          logger.warning(msg);
        }
      }
    } catch (SQLException e) {
      // ignored, the length check is only informative
    }

    switch (inParam.getDataType()) {
      case INTEGER:
      case FLOAT:
      case STRING:
      case BOOLEAN:
        // these are the same, except for automagic boxing
        if (typeCode == null) {
          pstmt.setObject(columnIndex, valueObject);
        } else {
          pstmt.setObject(columnIndex, valueObject, typeCode);
        }
        break;
      case DATE:
        Date value = (Date) valueObject;
        // Long.MIN_VALUE is never read: every use of valueMillis is guarded by a non-null check on
        // value.
        long valueMillis = value == null ? Long.MIN_VALUE : value.getTime();

        if (typeCode == null) {
          if (value == null) {
            // A null is bound with an explicit TIMESTAMP type because, without a value, the driver
            // has no other hint for the SQL type.
            pstmt.setObject(columnIndex, null, Types.TIMESTAMP);
          } else {
            pstmt.setObject(columnIndex, new java.sql.Timestamp(valueMillis));
          }
        } else if (typeCode == Types.DATE) {
          java.sql.Date date = value == null ? null : new java.sql.Date(valueMillis);
          // The UTC calendar from JDBCTools sets the time zone used for the conversion, so the
          // stored value does not depend on the JVM's default zone. The same calendar is used when
          // reading, in readColumnByIndex and readColumnByName.
          pstmt.setDate(columnIndex, date, JDBCTools.createUTCCalendar());
        } else if (typeCode == Types.TIME) {
          java.sql.Time time = value == null ? null : new java.sql.Time(valueMillis);
          pstmt.setTime(columnIndex, time, JDBCTools.createUTCCalendar());
        } else {
          java.sql.Timestamp timestamp = value == null ? null : new java.sql.Timestamp(valueMillis);
          pstmt.setTimestamp(columnIndex, timestamp, JDBCTools.createUTCCalendar());
        }
        break;
      case URI:
        URI value2 = (URI) valueObject;
        String valueString = value2 == null ? null : value2.toString();
        pstmt.setString(columnIndex, valueString);
        break;
      case USERDEFINED:
        UDTValue value3 = (UDTValue) valueObject;
        byte[] valueBytes = value3 == null ? null : value3.getValueAsArray();
        pstmt.setBytes(columnIndex, valueBytes);
        break;
      default:
        throw new AssertionError(inParam.getDataType() + " not supported/implemented");
    }
  }


  /**
   * Retrieves the value of the specified input parameter from the data context of the activity that
   * is currently being executed.
   *
   * @param param            Input parameter whose value should be returned
   * @param dataContext      Data context of the activity that is currently being executed
   * @param activityInstName Name of the activity that is currently being executed
   * @return A value object of the Java type corresponding to {@code param}'s data type as returned
   * by {@code Parameter.getDataType}, e.g., for a URI parameter the result is a  {@code
   * java.net.URI} object. If the data type is {@code USERDEFINED} the Java class name of the value
   * object is the same as {@code Parameter.getUDTName}, only that UDT parameters are wrapped in a
   * {@code UDTValue}. Returns {@code null} if {@code param} is a parameter determined by a data
   * flow element with empty value or if no parameter with the specified name exists in the data
   * context.
   */
  public static Object getInputParameterValue(ProcessModelParameter param,
      DataContext dataContext, String activityInstName) {
    AdeptDataType type = param.getDataType();
    Object value = null;
    try {
      // A parameter whose value is null is never retrieved, so the result stays null.
      if (!dataContext.isNull(param.getName())) {
        switch (type) {
          case INTEGER:
            value = dataContext.retrieveIntegerParameterValue(param.getName());
            break;
          case FLOAT:
            value = dataContext.retrieveFloatParameterValue(param.getName());
            break;
          case STRING:
            value = dataContext.retrieveStringParameterValue(param.getName());
            break;
          case BOOLEAN:
            value = dataContext.retrieveBooleanParameterValue(param.getName());
            break;
          case DATE:
            value = dataContext.retrieveDateParameterValue(param.getName());
            break;
          case URI:
            value = dataContext.retrieveURIParameterValue(param.getName());
            break;
          case USERDEFINED:
            value = dataContext.retrieveUDTParameterValue(param.getName());
            break;
          default:
            // With assertions disabled this is a no-op and the method returns null.
            assert false : String.format(
                "Data type '%1$s' of parameter '%2$s' not supported.",
                type, param.getName());
        }
      }
    } catch (NoSuchParameterException ex) {
      // Both lookup failures are only logged. The method then returns null, so setInputParam binds
      // SQL NULL rather than failing.
      String msg = "There is no input parameter of name '%1$s' " +
          "in the data context of activity '%2$s'.";
      msg = String.format(msg, param.getName(), activityInstName);
      logger.log(Level.WARNING, msg, ex);
    } catch (InvalidDataTypeException ex) {
      String msg = "The input parameter '%1$s' is of type '%2$s' " +
          "in the data context of activity '%3$s.";
      msg = String.format(msg, param.getName(), ex.getActualDataType(), activityInstName);
      logger.log(Level.WARNING, msg, ex);
    }
    return value;
  }


  /**
   * Read the values of the result to the output parameters stated in {@code outParams} and store
   * them in the data context.
   *
   * @param rs               Result set from which the output parameters values should be retrieved
   * @param outParams        List of all output parameters that can be found in the data context and
   *                         whose values should be retrieved from the result set
   * @param dataContext      Data context which is filled with the values read from the result set
   * @param activityInstName Name of the activity executing the SQL component which called this
   *                         method
   * @throws ApplicationEnvironmentException
   *                                  Result set columns couldn't be read or aren't compatible with
   *                                  the parameter's configuration.
   */
  public static void processResultSet(ResultSet rs,
      Collection<ProcessModelParameter> outParams,
      DataContext dataContext,
      String activityInstName) {

    // Keys are either Integer column indexes or String column names, depending on how the
    // parameter is configured; each value collects one element per row read.
    Map<Object, List<Object>> listOutput = new HashMap<Object, List<Object>>();
    // List parameters found in the first pass, and the parameter whose element type is used to
    // read each list column.
    List<ProcessModelParameter> listParams = new ArrayList<ProcessModelParameter>();
    Map<Object, ProcessModelParameter> listReaders = new HashMap<Object, ProcessModelParameter>();

    // Created once and reused through reset() for every parameter.
    Matcher listMatcher = LIST_PATTERN.matcher("");

    // Declared outside the try so the catch blocks can name the parameter that was being processed
    // when the exception was thrown.
    String paramName = null;
    AdeptDataType paramDataType = null;

    try {
      // determine all columns we have to read from the ResultSet
      for (ProcessModelParameter param : outParams) {
        paramName = param.getName();
        paramDataType = param.getDataType();

        // do we have a list parameter at hand? we have to be as precise as possible when it comes
        // to false matches. it is not valid to have a list parameter whose UDT name is
        // 'java.util.List<foo>', but whose data type field says that this is a string.
        boolean isListParam = false;
        // A parameter counts as a list only if it is USERDEFINED, its UDT name matches
        // LIST_PATTERN, and the captured element name is an AdeptDataType constant. For example
        // "java.util.List<INTEGER>" is a list, while "java.util.List<Foo>" is read as an ordinary
        // UDT column.
        if (param.getDataType() == AdeptDataType.USERDEFINED &&
            listMatcher.reset(param.getUDTName()).matches()) {
          String elementDataTypeString = listMatcher.group(1);
          try {
            AdeptDataType.valueOf(elementDataTypeString);
            isListParam = true;
          } catch (IllegalArgumentException e) {
            // just act like we don't have a list
          }
        }

        // ColumnIndex wins over ColumnName when both are configured; a parameter with neither is
        // never read and keeps whatever the data context holds.
        if (param.getConfiguration().getString("ColumnIndex") != null) {
          int columnCount = rs.getMetaData().getColumnCount();
          int columnIndex = Integer.parseInt(param.getConfiguration().getString("ColumnIndex"));
          // The configured index is 0-based, so with 3 columns only 0 to 2 pass; 3 is rejected
          // here.
          if (columnIndex >= columnCount) {
            String msg = "The result set produced by the SQL statement of activity '%s' " +
                "only contains %d columns, but the output parameter '%s' " +
                "requires the column with the (0-based) index %d!";
            msg = String.format(msg, activityInstName, columnCount, param.getName(), columnIndex);
            throw new ApplicationEnvironmentException(msg, 0L);
          }
          if (isListParam) {
            listOutput.put(columnIndex, new ArrayList<Object>());
            listParams.add(param);
            listReaders.put(columnIndex, param);
          } else {
            // Reads the row the cursor is on now; this method never advances the result set, so
            // the caller must have positioned it on a row already.
            readColumnByIndex(rs, dataContext, param, columnIndex);
          }

        } else if (param.getConfiguration().getString("ColumnName") != null) {
          String columnName = param.getConfiguration().getString("ColumnName");
          try {
            rs.findColumn(columnName);
          } catch (SQLException e) {
            String msg = "The result set produced by the SQL statement of activity '%s' " +
                "apparently does not contain a column with the name '%s' " +
                "as required by the output parameter '%s'!";
            msg = String.format(msg, activityInstName, columnName, param.getName());
            throw new ApplicationEnvironmentException(msg, 0L);
          }
          if (isListParam) {
            listOutput.put(columnName, new ArrayList<Object>());
            listParams.add(param);
            listReaders.put(columnName, param);
          } else {
            readColumnByName(rs, dataContext, param, columnName);
          }

        }
      }

      // read list parameters from the result set if we have found any
      if (listOutput.size() > 0) {
        // don't call next in the initial iteration
        do {
          // The do-while reads the current row before rs.next() is called, so each list starts
          // with the row the cursor is on and runs to the last row.
          for (ProcessModelParameter param : outParams) {
            paramName = param.getName();
            paramDataType = param.getDataType();

            // A key of type Integer came from ColumnIndex and a String key from ColumnName; the
            // unused one stays -1 or null, and readColumnForList chooses by columnName being
            // non-null.
            for (Map.Entry<Object, List<Object>> entry : listOutput.entrySet()) {
              if (listReaders.get(entry.getKey()) != param) {
                continue;
              }
              String columnName = null;
              int columnIndex = -1;
              if (entry.getKey() instanceof Integer) {
                columnIndex = (Integer) entry.getKey();
              } else {
                columnName = (String) entry.getKey();
              }

              entry.getValue().add(readColumnForList(rs, param, columnName, columnIndex));
            }
          }
        } while (rs.next());
      }

      // store the generated list output parameters in the activity data context
      for (ProcessModelParameter param : outParams) {
        paramName = param.getName();
        paramDataType = param.getDataType();

        if (listParams.contains(param)) {
          List<Object> list;
          if (param.getConfiguration().getString("ColumnIndex") != null) {
            int columnIndex = Integer.parseInt(param.getConfiguration().getString("ColumnIndex"));
            // Autoboxing turns the int into an Integer, which equals the Integer keys stored in
            // the ColumnIndex branch; a String key with the same digits would not match.
            list = listOutput.get(columnIndex);
          } else {
            String columnName = param.getConfiguration().getString("ColumnName");
            list = listOutput.get(columnName);
          }

          // we have to write the list into a byte array and wrap this in a UDT value object
          try {
            // The list is stored with Java serialization and wrapped in a UDT value carrying the
            // parameter's UDT name. Its elements are Long, Double, String, Boolean, Date, URI,
            // byte[] or null, as returned by readColumnForList.
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(byteOut);
            out.writeObject(list);
            UDTValue value = new ADEPT2UDTValue(param.getUDTName(), byteOut.toByteArray());
            dataContext.storeUDTParameterValue(param.getName(), value);
          } catch (IOException e) {
            // cannot happen here (the list is internally consistent)
          }
        }
      }

    } catch (NoSuchParameterException ex) {
      String msg = "The data context of activity '%s' is missing the " +
          "expected output parameter '%s'!";
      msg = String.format(msg, activityInstName, paramName);
      throw new ApplicationEnvironmentException(msg, 0L, ex);
    } catch (InvalidDataTypeException ex) {
      String msg = "The data context of activity '%s' doesn't accept the data type %s " +
          "of parameter '%s'!";
      msg = String.format(msg, activityInstName, paramDataType, paramName);
      throw new ApplicationEnvironmentException(msg, 0L, ex);
    } catch (URISyntaxException ex) {
      String msg = "The string value retrieved from the SQL SELECT statement for " +
          "parameter '%s' in activity '%s' is no valid URI!";
      msg = String.format(msg, paramName, activityInstName);
      throw new ApplicationEnvironmentException(msg, 0L, ex);
    } catch (SQLException ex) {
      String msg = "An error occured while reading a value from the result set produced " +
          "by the SQL SELECT statement of activity '%s' for parameter '%s'! " +
          "Maybe the column isn't compatible to the expected data type %s?";
      msg = String.format(msg, activityInstName, paramName, paramDataType);
      throw new ApplicationEnvironmentException(msg, 0L, ex);
    }
  }


  /**
   * Write the result column specified by {@code columnIndex} to the specified output parameter
   * {@code param}.
   *
   * @param rs          Result set from which the output parameter values should be retrieved
   * @param dataContext Data context where the retrieved value is written to
   * @param param       Output parameter that should be written
   * @param columnIndex Index of the column to read
   * @throws NoSuchParameterException        The data context doesn't contain {@code param}
   * @throws InvalidDataTypeException        The datatype of the read value doesn't match with the
   *                                         data type of {@code param}.
   * @throws SQLException                    There's a problem with the result set or the contained
   *                                         value cannot be converted to the given SQL type.
   * @throws URISyntaxException              A URI parameter cannot be written, because the stored
   *                                         string is no valid URI.
   */
  public static void readColumnByIndex(ResultSet rs, DataContext dataContext,
      ProcessModelParameter param, int columnIndex)
      throws NoSuchParameterException, InvalidDataTypeException,
      SQLException, URISyntaxException {

    // columns in result sets start with 1 (!), not 0
    columnIndex++;

    // Every branch checks wasNull() right after the getter. Primitive getters return 0 or false
    // for SQL NULL, and a NULL leads to ignoreValue instead of a stored value.
    switch (param.getDataType()) {
      case INTEGER:
        long value = rs.getLong(columnIndex);
        if (rs.wasNull()) {
          dataContext.ignoreValue(param.getName());
        } else {
          dataContext.storeIntegerParameterValue(param.getName(), value);
        }
        break;

      case FLOAT:
        double value2 = rs.getDouble(columnIndex);
        if (rs.wasNull()) {
          dataContext.ignoreValue(param.getName());
        } else {
          dataContext.storeFloatParameterValue(param.getName(), value2);
        }
        break;

      case STRING:
        String value3 = rs.getString(columnIndex);
        if (rs.wasNull()) {
          dataContext.ignoreValue(param.getName());
        } else {
          dataContext.storeStringParameterValue(param.getName(), value3);
        }
        break;

      case BOOLEAN:
        boolean value4 = rs.getBoolean(columnIndex);
        if (rs.wasNull()) {
          dataContext.ignoreValue(param.getName());
        } else {
          dataContext.storeBooleanParameterValue(param.getName(), value4);
        }
        break;

      case DATE:
        // check which type of date/time object we should read
        int typeCode = rs.getMetaData().getColumnType(columnIndex);
        Date value5;
        if (typeCode == Types.DATE) {
          value5 = rs.getDate(columnIndex, JDBCTools.createUTCCalendar());
        } else if (typeCode == Types.TIME) {
          value5 = rs.getTime(columnIndex, JDBCTools.createUTCCalendar());
        } else {
          value5 = rs.getTimestamp(columnIndex, JDBCTools.createUTCCalendar());
        }

        if (rs.wasNull()) {
          dataContext.ignoreValue(param.getName());
        } else {
          dataContext.storeDateParameterValue(param.getName(), value5);
        }
        break;

      case URI:
        String valueString = rs.getString(columnIndex);
        // The URI is parsed before the NULL check, so a non-null string that is not a valid URI
        // throws URISyntaxException.
        URI value6 = valueString == null ? null : new URI(valueString);
        if (rs.wasNull()) {
          dataContext.ignoreValue(param.getName());
        } else {
          dataContext.storeURIParameterValue(param.getName(), value6);
        }
        break;

      case USERDEFINED:
        byte[] valueBytes = rs.getBytes(columnIndex);
        // The wrapper is built even for NULL bytes, but it is stored only when the column was not
        // NULL.
        UDTValue value7 = new ADEPT2UDTValue(param.getUDTName(), valueBytes);
        if (rs.wasNull()) {
          dataContext.ignoreValue(param.getName());
        } else {
          dataContext.storeUDTParameterValue(param.getName(), value7);
        }
        break;

      default:
        throw new AssertionError(param.getDataType() + " not supported/implemented");
    }
  }


  /**
   * Write the result column specified by {@code columnName} to the specified output parameter
   * {@code param}.
   *
   * @param rs          Result set from which the output parameter values should be retrieved
   * @param dataContext Data context where the retrieved value is written to
   * @param param       Output parameter that should be written
   * @param columnName  Name of the column to read
   * @throws NoSuchParameterException        The data context doesn't contain {@code param}
   * @throws InvalidDataTypeException        The datatype of the read value doesn't match with the
   *                                         data type of {@code param}.
   * @throws SQLException                    There's a problem with the result set or the contained
   *                                         value cannot be converted to the given SQL type.
   * @throws URISyntaxException              A URI parameter cannot be written, because the stored
   *                                         string is no valid URI.
   */
  public static void readColumnByName(ResultSet rs, DataContext dataContext,
      ProcessModelParameter param, String columnName)
      throws NoSuchParameterException, InvalidDataTypeException,
      SQLException, URISyntaxException {

    switch (param.getDataType()) {
      case INTEGER:
        long value = rs.getLong(columnName);
        if (rs.wasNull()) {
          dataContext.ignoreValue(param.getName());
        } else {
          dataContext.storeIntegerParameterValue(param.getName(), value);
        }
        break;

      case FLOAT:
        double value2 = rs.getDouble(columnName);
        if (rs.wasNull()) {
          dataContext.ignoreValue(param.getName());
        } else {
          dataContext.storeFloatParameterValue(param.getName(), value2);
        }
        break;

      case STRING:
        String value3 = rs.getString(columnName);
        if (rs.wasNull()) {
          dataContext.ignoreValue(param.getName());
        } else {
          dataContext.storeStringParameterValue(param.getName(), value3);
        }
        break;

      case BOOLEAN:
        boolean value4 = rs.getBoolean(columnName);
        if (rs.wasNull()) {
          dataContext.ignoreValue(param.getName());
        } else {
          dataContext.storeBooleanParameterValue(param.getName(), value4);
        }
        break;

      case DATE:
        // get the column index to be able to determine its type
        int columnIndex = 1;
        ResultSetMetaData meta = rs.getMetaData();
        for (int i = 1; i <= meta.getColumnCount(); i++) {
          if (meta.getColumnName(i).equalsIgnoreCase(columnName)) {
            columnIndex = i;
            break;
          }
        }

        // check which type of date/time object we should read
        int typeCode = meta.getColumnType(columnIndex);
        Date value5;
        if (typeCode == Types.DATE) {
          value5 = rs.getDate(columnName, JDBCTools.createUTCCalendar());
        } else if (typeCode == Types.TIME) {
          value5 = rs.getTime(columnName, JDBCTools.createUTCCalendar());
        } else {
          value5 = rs.getTimestamp(columnName, JDBCTools.createUTCCalendar());
        }

        if (rs.wasNull()) {
          dataContext.ignoreValue(param.getName());
        } else {
          dataContext.storeDateParameterValue(param.getName(), value5);
        }
        break;

      case URI:
        String valueString = rs.getString(columnName);
        URI value6 = valueString == null ? null : new URI(valueString);
        if (rs.wasNull()) {
          dataContext.ignoreValue(param.getName());
        } else {
          dataContext.storeURIParameterValue(param.getName(), value6);
        }
        break;

      case USERDEFINED:
        byte[] valueBytes = rs.getBytes(columnName);
        UDTValue value7 = new ADEPT2UDTValue(param.getUDTName(), valueBytes);
        if (rs.wasNull()) {
          dataContext.ignoreValue(param.getName());
        } else {
          dataContext.storeUDTParameterValue(param.getName(), value7);
        }
        break;

      default:
        throw new AssertionError(param.getDataType() + " not supported/implemented");
    }
  }


  /**
   * Reads a single list element for the list parameter {@code param} from the current row of the
   * result set, either by {@code columnName} or, if that is {@code null}, by the 0-based
   * {@code columnIndex}.
   */
  public static Object readColumnForList(ResultSet rs, Parameter param, String columnName,
      int columnIndex) throws NoSuchParameterException, InvalidDataTypeException,
      SQLException, URISyntaxException {

    // columns in result sets start with 1 (!), not 0
    columnIndex++;

    // determine the list element type from the UDT name of the parameter
    Matcher listMatcher = LIST_PATTERN.matcher(param.getUDTName());
    // matches() must run before group(); the caller guarantees the UDT name has the List form. An
    // element name that is not an AdeptDataType constant makes valueOf throw
    // IllegalArgumentException.
    listMatcher.matches();
    AdeptDataType dataType = AdeptDataType.valueOf(listMatcher.group(1));

    Object valueObject;
    switch (dataType) {
      case INTEGER:
        // columnIndex has already been incremented, so when columnName is set it is 0 and goes
        // unused.
        long value = (columnName != null ? rs.getLong(columnName) : rs.getLong(columnIndex));
        // SQL NULL becomes a null element instead of 0 or false; the list keeps one entry per row
        // either way.
        valueObject = rs.wasNull() ? null : value;
        break;

      case FLOAT:
        double value2 = (columnName != null ? rs.getDouble(columnName) : rs.getDouble(columnIndex));
        valueObject = rs.wasNull() ? null : value2;
        break;

      case STRING:
        String value3 = (columnName != null ? rs.getString(columnName) : rs.getString(columnIndex));
        valueObject = value3;
        break;

      case BOOLEAN:
        boolean value4 = (columnName != null ? rs.getBoolean(columnName) :
            rs.getBoolean(columnIndex));
        valueObject = rs.wasNull() ? null : value4;
        break;

      case DATE:
        Date value5;
        // check which type of date/time object we should read
        ResultSetMetaData meta = rs.getMetaData();
        if (columnName != null) {
          // get the column index to be able to determine its type
          columnIndex = 1;
          for (int i = 1; i <= meta.getColumnCount(); i++) {
            if (meta.getColumnName(i).equalsIgnoreCase(columnName)) {
              columnIndex = i;
              break;
            }
          }
        }
        int typeCode = meta.getColumnType(columnIndex);
        if (typeCode == Types.DATE) {
          value5 = (columnName != null ? rs.getDate(columnName, JDBCTools.createUTCCalendar()) :
              rs.getDate(columnIndex, JDBCTools.createUTCCalendar()));
        } else if (typeCode == Types.TIME) {
          value5 = (columnName != null ? rs.getTime(columnName, JDBCTools.createUTCCalendar()) :
              rs.getTime(columnIndex, JDBCTools.createUTCCalendar()));
        } else {
          value5 = (columnName != null ?
              rs.getTimestamp(columnName, JDBCTools.createUTCCalendar()) :
              rs.getTimestamp(columnIndex, JDBCTools.createUTCCalendar()));
        }
        valueObject = rs.wasNull() ? null : value5;
        break;

      case URI:
        String valueString = (columnName != null ? rs.getString(columnName) :
            rs.getString(columnIndex));
        URI value6 = valueString == null ? null : new URI(valueString);
        valueObject = value6;
        break;

      case USERDEFINED:
        byte[] valueBytes = (columnName != null ? rs.getBytes(columnName) :
            rs.getBytes(columnIndex));
        // List elements hold the raw bytes, not a UDTValue as in the single-value readers.
        valueObject = valueBytes;
        break;

      default:
        throw new AssertionError(param.getDataType() + " not supported/implemented");
    }

    return valueObject;
  }


  /**
   * Private so the class cannot be instantiated.
   */
  private DatabaseComponentHelpers() {
    // purely static
  }

}
