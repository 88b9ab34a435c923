/*
 * Reads and writes data element values of process instances over JDBC, outside the normal process
 * flow, with each public method bracketed by sessionActive and a finally-block sessionFinished.
 * External values live in an append-only table: every write inserts a timestamped row and reads
 * take the newest row. Latest values come from the newest valid savepoint. The instance ID is
 * first mapped to a log ID, whose two 64-bit halves key all rows. Typed getters and setters
 * delegate to private helpers that compare the stored data type with the expected one, and two
 * bulk methods reuse prepared statements across many elements.
 */
package de.bellero.adept2.core.datamanager.dbimplementation;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.ExtendedPreparedStatement;
import de.bellero.adept2.base.dbaccess.JDBCTools;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.datamanager.ProcessUnawareAccess;
import de.bellero.adept2.model.datamanagement.InputDataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.ServerUDTInputStream;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.datamanagement.defaultimplementation.SimpleInputDataContainer;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.io.IoTools;
import de.bellero.adept2.util.io.IoTools.Quiet;

import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Default implementation of the business method
 * {@link de.bellero.adept2.core.datamanager.ProcessUnawareAccess} from the general data manager.<br>
 * <br>
 * Further information may be found in the documentation of the corresponding interface.
 */
@Deprecated
public class DbProcessUnAwareAccessBm extends DbDataAccessBm implements ProcessUnawareAccess
{

  /**
   * Factory used to create parameter data contexts.
   */
  protected final ExecutionFactory exFact;


  /**
   * Constructs a new {@link DbProcessUnAwareAccessBm} instance
   * 
   * @param dataManager
   *          the data manager
   * @param exFact
   *          the execution factory used to create data contexts
   */
  public DbProcessUnAwareAccessBm( DbDataManager dataManager, ExecutionFactory exFact )
  {
    // Passes the implemented interface to the base class with the data manager; the execution
    // factory is only needed later, when getPublicDataContext builds its result.
    super( dataManager, ProcessUnawareAccess.class );
    this.exFact = exFact;
  }


  /**
   * Reports whether the newest external value row for the element is flagged NULL. Unlike
   * isLatestValueNull, a missing row is an error here: an element that never had an external value
   * written throws InternalServiceException instead of counting as NULL.
   */
  @Override
  public boolean isExternalValueNull( SessionToken session, UUID instanceID, int dataElementID )
  {
    dataManager.sessionActive( session );
    try
    {
      try ( Quiet<ExtendedConnection> qCon = IoTools.quiet( logger, getDataSource().getConnection( true ) ) )
      {
        ExtendedConnection con = qCon.getWrapped();
        // Rows are keyed by the log ID, not the instance ID itself; its halves fill the first two
        // parameters, so a UUID with most significant bits 1 and least significant bits 2 matches
        // instanceID_hi = 1 and instanceID_lo = 2.
        UUID instanceLogID = dataManager.getLogIDForInstanceID( con, instanceID );
        boolean result;
        try ( Quiet<PreparedStatement> qps = IoTools.quiet( logger, con.prepareStatement(
                "SELECT isNull_ AS nullVal FROM externalDataValues ev"
                    + " WHERE ev.instanceID_hi = ? AND ev.instanceID_lo = ?"
                    + " AND ev.dataElementID = ? ORDER BY createTime DESC" ) ) )
        {
          PreparedStatement stmt = qps.getWrapped();
          // Each write appends a row, so ordering by createTime descending and keeping one row
          // selects the newest entry while older rows for the element stay in the table.
          stmt.setMaxRows( 1 );
          stmt.setLong( 1, instanceLogID.getMostSignificantBits() );
          stmt.setLong( 2, instanceLogID.getLeastSignificantBits() );
          stmt.setInt( 3, dataElementID );
          try ( Quiet<ResultSet> qrs = IoTools.quiet( logger, stmt.executeQuery() ) )
          {
            ResultSet rs = qrs.getWrapped();
            if ( !rs.next() )
            {
              throw new InternalServiceException( "Data element does not exist." );
            }
            result = rs.getBoolean( "nullVal" );
          }
        }
        // Commit is reached only on the success path; the exception for a missing row leaves the
        // block before it, and the try-with-resources still releases the connection wrapper.
        con.commit();

        return result;
      }
      catch ( SQLException e )
      {
        // Only SQLException is translated; the InternalServiceException for a missing row passes
        // through unchanged.
        throw new InternalServiceException( "Database access failed when retrieving external NULL.", e );
      }
    }
    finally
    {
      // Runs on every exit path, so each sessionActive above is matched by exactly one
      // sessionFinished even when the lookup or query throws.
      dataManager.sessionFinished( session );
    }
  }


  /**
   * The typed external getters share one pattern: session bracket, retrieveExternalValue with the
   * expected type, then an instanceof check. A database type mismatch surfaces as
   * InvalidDataTypeException, a NULL or absent value as IllegalStateException or
   * InternalServiceException from the helper, and an object of an unexpected Java class as
   * InternalServiceException here.
   */
  @Override
  public boolean retrieveExternalBooleanValue( SessionToken session, UUID instanceID, int dataElementID )
          throws InvalidDataTypeException
  {
    dataManager.sessionActive( session );
    try
    {
      Object obj = retrieveExternalValue( instanceID, dataElementID, AdeptDataType.BOOLEAN );
      if ( obj instanceof Boolean )
      {
        return ( (Boolean) obj ).booleanValue();
      }
      else
      {
        // Reached only if the helper returned an object of another class for BOOLEAN; the helper
        // itself never returns null.
        throw new InternalServiceException( "Value could not be retrieved." );
      }
    }
    finally
    {
      dataManager.sessionFinished( session );
    }
  }


  /**
   * Same pattern with DATE expected; the Date object produced by the helper is returned as is.
   */
  @Override
  public Date retrieveExternalDateValue( SessionToken session, UUID instanceID, int dataElementID )
          throws InvalidDataTypeException
  {
    dataManager.sessionActive( session );
    try
    {
      Object retValue = retrieveExternalValue( instanceID, dataElementID, AdeptDataType.DATE );
      if ( retValue instanceof Date )
      {
        return (Date) retValue;
      }
      else
      {
        throw new InternalServiceException( "Value could not be retrieved." );
      }
    }
    finally
    {
      dataManager.sessionFinished( session );
    }
  }


  /**
   * FLOAT values are expected as Double, so the check is against Double and the result is unboxed
   * to a primitive double.
   */
  @Override
  public double retrieveExternalFloatValue( SessionToken session, UUID instanceID, int dataElementID )
          throws InvalidDataTypeException
  {
    dataManager.sessionActive( session );
    try
    {
      Object obj = retrieveExternalValue( instanceID, dataElementID, AdeptDataType.FLOAT );
      if ( obj instanceof Double )
      {
        return ( (Double) obj ).doubleValue();
      }
      else
      {
        throw new InternalServiceException( "Value could not be retrieved." );
      }
    }
    finally
    {
      dataManager.sessionFinished( session );
    }
  }


  /**
   * INTEGER values are expected as Long and returned as a primitive long.
   */
  @Override
  public long retrieveExternalIntegerValue( SessionToken session, UUID instanceID, int dataElementID )
          throws InvalidDataTypeException
  {
    dataManager.sessionActive( session );
    try
    {
      Object obj = retrieveExternalValue( instanceID, dataElementID, AdeptDataType.INTEGER );
      if ( obj instanceof Long )
      {
        return ( (Long) obj ).longValue();
      }
      else
      {
        throw new InternalServiceException( "Value could not be retrieved." );
      }
    }
    finally
    {
      dataManager.sessionFinished( session );
    }
  }


  /**
   * A stored NULL is never returned as a null String; it fails inside the helper before this
   * check.
   */
  @Override
  public String retrieveExternalStringValue( SessionToken session, UUID instanceID, int dataElementID )
          throws InvalidDataTypeException
  {
    dataManager.sessionActive( session );
    try
    {
      Object obj = retrieveExternalValue( instanceID, dataElementID, AdeptDataType.STRING );
      if ( obj instanceof String )
      {
        return (String) obj;
      }
      else
      {
        throw new InternalServiceException( "Value could not be retrieved." );
      }
    }
    finally
    {
      dataManager.sessionFinished( session );
    }
  }


  /**
   * USERDEFINED elements yield a UDTValue that is returned without being closed;
   * retrieveExternalUDTValueIncrementally shows a caller closing it.
   */
  @Override
  public UDTValue retrieveExternalUDTValue( SessionToken session, UUID instanceID, int dataElementID )
          throws InvalidDataTypeException
  {
    dataManager.sessionActive( session );
    try
    {
      Object obj = retrieveExternalValue( instanceID, dataElementID, AdeptDataType.USERDEFINED );
      if ( obj instanceof UDTValue )
      {
        return (UDTValue) obj;
      }
      else
      {
        throw new InternalServiceException( "Value could not be retrieved." );
      }
    }
    finally
    {
      dataManager.sessionFinished( session );
    }
  }


  /**
   * Has no session bracket of its own because retrieveExternalUDTValue already opens and finishes
   * the session. The fetched value is wrapped in a ServerUDTInputStream using the data manager's
   * initial alive time and extension, and the try-with-resources closes the UDTValue when the
   * block exits, after the stream object has been constructed.
   */
  @Override
  public ServerUDTInputStream retrieveExternalUDTValueIncrementally( SessionToken session, UUID instanceId,
          int dataElementId )
          throws InvalidDataTypeException
  {
    UDTValue value = retrieveExternalUDTValue( session, instanceId, dataElementId );
    try ( UDTValue val = value )
    {
      return new ServerUDTInputStream( val, dataManager.INITIAL_SERVER_STREAM_ALIVE_TIME,
                                       dataManager.SERVER_STREAM_ALIVE_TIME_EXTENSION );
    }
    catch ( IOException ioe )
    {
      // An IOException from building the stream or closing the value is reported with UDT name,
      // element and instance; %2$,d groups digits, so element 12345 prints as 12,345 in an English
      // locale.
      String msg =
              "Failed to retrieve input stream for the external value of the UDT '%1$s' (data element %2$,d, process instance %3$s).";
      msg = String.format( msg, value.getUserDefinedType(), dataElementId, instanceId );
      throw new InternalServiceException( msg, ioe );
    }
  }


  /**
   * URI elements follow the same error mapping as the other typed external getters.
   */
  @Override
  public URI retrieveExternalURIValue( SessionToken session, UUID instanceID, int dataElementID )
          throws InvalidDataTypeException
  {
    dataManager.sessionActive( session );
    try
    {
      Object obj = retrieveExternalValue( instanceID, dataElementID, AdeptDataType.URI );
      if ( obj instanceof URI )
      {
        return (URI) obj;
      }
      else
      {
        throw new InternalServiceException( "Value could not be retrieved." );
      }
    }

    finally
    {
      dataManager.sessionFinished( session );
    }
  }


  /**
   * Writes NULL by appending a new row whose isNull_ flag is true, leaving older rows in place;
   * its newer createTime makes it the row later reads pick. No data type check is made here,
   * unlike the store methods.
   */
  @Override
  public void setNullExternal( SessionToken session, UUID instanceID, int dataElementID )
  {
    dataManager.sessionActive( session );
    try
    {
      // This write path requests its connection with false while the read paths pass true; the
      // insert is committed explicitly below.
      try ( Quiet<ExtendedConnection> qCon = IoTools.quiet( logger, getDataSource().getConnection( false ) ) )
      {
        ExtendedConnection con = qCon.getWrapped();
        UUID instanceLogID = dataManager.getLogIDForInstanceID( con, instanceID );
        try ( Quiet<ExtendedPreparedStatement> qps = IoTools.quiet( logger, con.prepareStatement(
                "INSERT INTO externalDataValues(instanceID_hi, instanceID_lo, dataElementID, createTime, agent,"
                    + " orgPosition, isNull_, BooleanValue, IntegerValue, FloatValue, StringValue, uriValue, blob_ID)"
                    + " VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)" ) ) )
        {
          ExtendedPreparedStatement stmt = qps.getWrapped();
          // The row records its writer: the session's top-level agent supplies both the agent ID
          // and the organisational position ID.
          final QualifiedAgent qa = dataManager.getTopLevelAgent( session );
          // The timestamp is bound with a UTC calendar, so the stored createTime does not depend
          // on the JVM default time zone.
          final java.sql.Timestamp now = new java.sql.Timestamp( System.currentTimeMillis() );
          // instance ID
          stmt.setLong( 1, instanceLogID.getMostSignificantBits() );
          stmt.setLong( 2, instanceLogID.getLeastSignificantBits() );
          // data element id
          stmt.setInt( 3, dataElementID );
          // creation time
          stmt.setTimestamp( 4, now, JDBCTools.createUTCCalendar() );
          // agent
          stmt.setLong( 5, qa.getAgentID() );
          // org position
          stmt.setLong( 6, qa.getOrgPositionID() );
          // null flag, all value columns are NULL
          stmt.setBoolean( 7, true );
          // Parameters 8 and 12 use the extended statement's untyped setNull, the others name an
          // SQL type; columns 8 to 13 together hold every kind of value, including the blob
          // reference.
          stmt.setNull( 8 );
          stmt.setNull( 9, Types.BIGINT );
          stmt.setNull( 10, Types.DOUBLE );
          stmt.setNull( 11, Types.VARCHAR );
          stmt.setNull( 12 );
          stmt.setNull( 13, Types.BIGINT );

          // One row per call; repeated calls keep adding rows rather than replacing the earlier
          // one.
          stmt.executeUpdate();
        }
        con.commit();
      }
      catch ( SQLException e )
      {
        // Failures from the log ID lookup, the insert or the commit are all wrapped here; the
        // outer finally still finishes the session.
        throw new InternalServiceException( "Database access failed when setting external NULL.", e );
      }
    }
    finally
    {
      dataManager.sessionFinished( session );
    }
  }


  /**
   * The store methods box the argument as a Serializable and delegate to storeValueExternal with
   * the expected type and the session's top-level agent; the type check and insert happen there.
   */
  @Override
  public void storeBooleanExternal( SessionToken session, UUID instanceID, int dataElementID, boolean value )
          throws InvalidDataTypeException
  {
    dataManager.sessionActive( session );
    try
    {
      Serializable obj = Boolean.valueOf( value );
      storeValueExternal( instanceID, dataElementID, dataManager.getTopLevelAgent( session ), AdeptDataType.BOOLEAN,
                          obj );
    }
    finally
    {
      dataManager.sessionFinished( session );
    }
  }


  @Override
  public void storeDateExternal( SessionToken session, UUID instanceID, int dataElementID, Date value )
          throws InvalidDataTypeException
  {
    dataManager.sessionActive( session );
    try
    {
      // Dates pass through unconverted; a null Date is rejected by the ArgChecks call in
      // storeValueExternal.
      Serializable obj = value;
      storeValueExternal( instanceID, dataElementID, dataManager.getTopLevelAgent( session ), AdeptDataType.DATE, obj );
    }
    finally
    {
      dataManager.sessionFinished( session );
    }
  }


  @Override
  public void storeFloatExternal( SessionToken session, UUID instanceID, int dataElementID, double value )
          throws InvalidDataTypeException
  {
    dataManager.sessionActive( session );
    try
    {
      // Boxed to Double, the class the FLOAT getters check for on read.
      Serializable obj = Double.valueOf( value );
      storeValueExternal( instanceID, dataElementID, dataManager.getTopLevelAgent( session ), AdeptDataType.FLOAT,
                          obj );

    }
    finally
    {
      dataManager.sessionFinished( session );
    }
  }


  @Override
  public void storeIntegerExternal( SessionToken session, UUID instanceID, int dataElementID, long value )
          throws InvalidDataTypeException
  {
    dataManager.sessionActive( session );
    try
    {
      // Boxed to Long, matching the Long check in the INTEGER getters.
      Serializable obj = Long.valueOf( value );
      storeValueExternal( instanceID, dataElementID, dataManager.getTopLevelAgent( session ), AdeptDataType.INTEGER,
                          obj );
    }
    finally
    {
      dataManager.sessionFinished( session );
    }
  }


  @Override
  public void storeStringExternal( SessionToken session, UUID instanceID, int dataElementID, String value )
          throws InvalidDataTypeException
  {
    dataManager.sessionActive( session );
    try
    {
      // Strings are passed through unchanged; null is rejected downstream, so NULL has to be
      // written with setNullExternal.
      storeValueExternal( instanceID, dataElementID, dataManager.getTopLevelAgent( session ), AdeptDataType.STRING,
                          value );
    }
    finally
    {
      dataManager.sessionFinished( session );
    }
  }


  @Override
  public void storeUDTExternal( SessionToken session, UUID instanceID, int dataElementID, UDTValue value )
          throws InvalidDataTypeException
  {
    dataManager.sessionActive( session );
    try
    {
      // The UDTValue is handed on as is; this method neither closes nor reads it.
      storeValueExternal( instanceID, dataElementID, dataManager.getTopLevelAgent( session ),
                          AdeptDataType.USERDEFINED, value );

    }
    finally
    {
      dataManager.sessionFinished( session );
    }
  }


  @Override
  public void storeURIExternal( SessionToken session, UUID instanceID, int dataElementID, URI value )
          throws InvalidDataTypeException
  {
    dataManager.sessionActive( session );
    try
    {
      // URIs are passed through with the URI type; binding the value columns is left to
      // setParametersForValue.
      storeValueExternal( instanceID, dataElementID, dataManager.getTopLevelAgent( session ), AdeptDataType.URI,
                          value );
    }
    finally
    {
      dataManager.sessionFinished( session );
    }
  }


  /**
   * Reads the savepoint store, not the external table: only savepoints with Valid = 1 count, and
   * the newest by createTime decides. The log ID is left null so the private overload resolves it
   * through the statement's connection.
   */
  @Override
  public boolean isLatestValueNull( SessionToken session, UUID instanceID, int dataElementID )
  {
    dataManager.sessionActive( session );
    UUID instanceLogID = null;
    try
    {
      try ( Quiet<ExtendedConnection> qCon = IoTools.quiet( logger, getDataSource().getConnection( true ) ) )
      {
        ExtendedConnection con = qCon.getWrapped();
        boolean ret;
        try ( Quiet<PreparedStatement> qps = IoTools.quiet( logger, con.prepareStatement(
                "SELECT dv.isNull_ AS nullVal FROM DM_Savepoint sp JOIN DM_DataValue dv"
                    + " ON sp.ID_ = dv.savepoint_ID"
                    + " WHERE sp.instanceID_hi = ? AND sp.instanceID_lo = ?"
                    + " AND dv.dataElementID = ? AND sp.Valid = 1 ORDER BY sp.createTime DESC" ) ) )
        {
          PreparedStatement stmt = qps.getWrapped();
          ret = isLatestValueNull( stmt, instanceID, instanceLogID, dataElementID );
        }
        // Ends the read transaction; reached only when the query succeeded.
        con.commit();

        return ret;
      }
      catch ( SQLException e )
      {
        throw new InternalServiceException( "Database access failed when retrieving whether the latest value is NULL.",
                                            e );
      }
    }
    finally
    {
      dataManager.sessionFinished( session );
    }
  }


  /**
   * Binds and runs a prepared NULL-check query, so bulk callers can reuse one statement for many
   * elements. When no valid savepoint holds a value for the element the result is true, so
   * never-written and explicitly NULL values look the same. Reassigning instanceLogID is local, so
   * a caller passing null pays a lookup on every call.
   */
  private boolean isLatestValueNull( PreparedStatement isNullStmt, UUID instanceID, UUID instanceLogID,
          int dataElementID )
          throws SQLException
  {

    if ( instanceLogID == null )
    {
      instanceLogID = dataManager.getLogIDForInstanceID( isNullStmt.getConnection(), instanceID );
    }
    // Set on every call, whether the statement is fresh or reused, so only the newest row is
    // fetched.
    isNullStmt.setMaxRows( 1 );
    isNullStmt.setLong( 1, instanceLogID.getMostSignificantBits() );
    isNullStmt.setLong( 2, instanceLogID.getLeastSignificantBits() );
    isNullStmt.setInt( 3, dataElementID );

    try ( Quiet<ResultSet> qrs = IoTools.quiet( logger, isNullStmt.executeQuery() ) )
    {
      ResultSet rs = qrs.getWrapped();
      // The default of true covers the empty result set.
      boolean isNull = true;

      if ( rs.next() )
      {
        isNull = rs.getBoolean( "nullVal" );
      }

      return isNull;
    }
  }


  /**
   * Latest-value getters pass null for connection, check statement and log ID, so
   * retrieveLatestValue opens, looks up and commits on its own. The instanceof check then matches
   * the Java class per type: Boolean, Date, Double, Long, String, UDTValue or URI.
   */
  @Override
  public boolean retrieveLatestBooleanValue( SessionToken session, UUID instanceID, int dataElementID )
          throws InvalidDataTypeException
  {
    dataManager.sessionActive( session );
    try
    {
      Object obj = retrieveLatestValue( null, null, instanceID, null, dataElementID, AdeptDataType.BOOLEAN );
      if ( obj instanceof Boolean )
      {
        return ( (Boolean) obj ).booleanValue();
      }
      else
      {
        throw new InternalServiceException( "Value could not be retrieved." );
      }
    }
    catch ( SQLException e )
    {
      // Wraps any SQLException that escapes the helper, which already converts those raised inside
      // its own block.
      throw new InternalServiceException( "Database access failed when retrieving latest value.", e );
    }
    finally
    {
      dataManager.sessionFinished( session );
    }
  }


  @Override
  public Date retrieveLatestDateValue( SessionToken session, UUID instanceID, int dataElementID )
          throws InvalidDataTypeException
  {
    dataManager.sessionActive( session );
    try
    {
      Object obj = retrieveLatestValue( null, null, instanceID, null, dataElementID, AdeptDataType.DATE );
      if ( obj instanceof Date )
      {
        return (Date) obj;
      }
      else
      {
        throw new InternalServiceException( "Value could not be retrieved." );
      }
    }
    catch ( SQLException e )
    {
      throw new InternalServiceException( "Database access failed when retrieving latest value.", e );
    }
    finally
    {
      dataManager.sessionFinished( session );
    }
  }


  @Override
  public double retrieveLatestFloatValue( SessionToken session, UUID instanceID, int dataElementID )
          throws InvalidDataTypeException
  {
    dataManager.sessionActive( session );
    try
    {
      // FLOAT arrives as Double and is unboxed, as with the external getter.
      Object obj = retrieveLatestValue( null, null, instanceID, null, dataElementID, AdeptDataType.FLOAT );
      if ( obj instanceof Double )
      {
        return ( (Double) obj ).doubleValue();
      }
      else
      {
        throw new InternalServiceException( "Value could not be retrieved." );
      }
    }
    catch ( SQLException e )
    {
      throw new InternalServiceException( "Database access failed when retrieving latest value.", e );
    }
    finally
    {
      dataManager.sessionFinished( session );
    }
  }


  @Override
  public long retrieveLatestIntegerValue( SessionToken session, UUID instanceID, int dataElementID )
          throws InvalidDataTypeException
  {
    dataManager.sessionActive( session );
    try
    {
      Object obj = retrieveLatestValue( null, null, instanceID, null, dataElementID, AdeptDataType.INTEGER );
      if ( obj instanceof Long )
      {
        return ( (Long) obj ).longValue();
      }
      else
      {
        throw new InternalServiceException( "Value could not be retrieved." );
      }
    }
    catch ( SQLException e )
    {
      throw new InternalServiceException( "Database access failed when retrieving latest value.", e );
    }
    finally
    {
      dataManager.sessionFinished( session );
    }
  }


  @Override
  public String retrieveLatestStringValue( SessionToken session, UUID instanceID, int dataElementID )
          throws InvalidDataTypeException
  {
    dataManager.sessionActive( session );
    try
    {
      Object obj = retrieveLatestValue( null, null, instanceID, null, dataElementID, AdeptDataType.STRING );
      if ( obj instanceof String )
      {
        return (String) obj;
      }
      else
      {
        throw new InternalServiceException( "Value could not be retrieved." );
      }
    }
    catch ( SQLException e )
    {
      throw new InternalServiceException( "Database access failed when retrieving latest value.", e );
    }
    finally
    {
      dataManager.sessionFinished( session );
    }
  }


  @Override
  public UDTValue retrieveLatestUDTValue( SessionToken session, UUID instanceID, int dataElementID )
          throws InvalidDataTypeException
  {
    dataManager.sessionActive( session );
    try
    {
      // The returned UDTValue stays open for the caller, as in the external variant.
      Object obj = retrieveLatestValue( null, null, instanceID, null, dataElementID, AdeptDataType.USERDEFINED );
      if ( obj instanceof UDTValue )
      {
        return (UDTValue) obj;
      }
      else
      {
        throw new InternalServiceException( "Value could not be retrieved." );
      }
    }
    catch ( SQLException e )
    {
      throw new InternalServiceException( "Database access failed when retrieving latest value.", e );
    }
    finally
    {
      dataManager.sessionFinished( session );
    }
  }


  /**
   * Same structure as the external incremental read, built on retrieveLatestUDTValue, which
   * handles the session; the value is closed on leaving the try block once the stream has been
   * constructed.
   */
  @Override
  public ServerUDTInputStream retrieveLatestUDTValueIncrementally( SessionToken session, UUID instanceId,
          int dataElementId )
          throws InvalidDataTypeException
  {
    UDTValue value = retrieveLatestUDTValue( session, instanceId, dataElementId );
    try ( UDTValue val = value )
    {
      return new ServerUDTInputStream( val, dataManager.INITIAL_SERVER_STREAM_ALIVE_TIME,
                                       dataManager.SERVER_STREAM_ALIVE_TIME_EXTENSION );
    }
    catch ( IOException ioe )
    {
      // Same message layout as the external variant, naming the latest value instead.
      String msg =
              "Failed to retrieve input stream for the latest value of the UDT '%1$s' (data element %2$,d, process instance %3$s).";
      msg = String.format( msg, value.getUserDefinedType(), dataElementId, instanceId );
      throw new InternalServiceException( msg, ioe );
    }
  }


  @Override
  public URI retrieveLatestURIValue( SessionToken session, UUID instanceID, int dataElementID )
          throws InvalidDataTypeException
  {
    dataManager.sessionActive( session );
    try
    {
      // URI values from the newest valid savepoint, with the same error mapping as the other
      // latest-value getters.
      Object obj = retrieveLatestValue( null, null, instanceID, null, dataElementID, AdeptDataType.URI );
      if ( obj instanceof URI )
      {
        return (URI) obj;
      }
      else
      {
        throw new InternalServiceException( "Value could not be retrieved." );
      }
    }
    catch ( SQLException e )
    {
      throw new InternalServiceException( "Database access failed when retrieving latest value.", e );
    }
    finally
    {
      dataManager.sessionFinished( session );
    }
  }


  /**
   * Builds a parameter data context from every public data element of the instance's template.
   * Types are recorded for each public element, but a value only when the latest savepoint value
   * is not NULL, so NULL or never-written elements appear in the type map without a value entry. A
   * type mismatch aborts the whole context.
   */
  @Override
  public ParameterDataContext getPublicDataContext( SessionToken session, Instance instance )
  {
    dataManager.sessionActive( session );
    // Declared before the try so the finally block can pass every collected value to closeLogged
    // even when building fails midway.
    Map<String, Serializable> parameters = new HashMap<>();
    try
    {
      UUID instanceID = instance.getID();
      // The log ID comes from the Instance object, so the loop needs no per-element lookup query.
      UUID instanceLogID = instance.getLogID();

      Map<String, AdeptDataType> parameterTypes = new HashMap<>();

      try ( Quiet<ExtendedConnection> qCon = IoTools.quiet( logger, getDataSource().getConnection( true ) ) )
      {
        ExtendedConnection con = qCon.getWrapped();
        // private methods of this class use the prepared statements to avoid repeated parsing
        try ( Quiet<PreparedStatement> qde = IoTools.quiet( logger, con.prepareStatement(
                "SELECT dataType, udtName FROM dataElements de WHERE"
                    + " de.instanceID_hi = ? AND de.instanceID_lo = ? AND de.dataElementID = ?" ) ); Quiet<PreparedStatement> qnull = IoTools.quiet( logger, con.prepareStatement(
                        "SELECT dv.isNull_ AS nullVal FROM DM_Savepoint sp JOIN DM_DataValue dv"
                            + " ON sp.ID_ = dv.savepoint_ID"
                            + " WHERE sp.instanceID_hi = ? AND sp.instanceID_lo = ?"
                            + " AND dv.dataElementID = ? AND sp.Valid = 1 ORDER BY sp.createTime DESC" ) ) )
        {
          for ( final DataElement de : instance.getTemplate().getDataElements() )
          {
            if ( de.isPublic() )
            {
              final String paramName = de.getName();
              parameterTypes.put( paramName, de.getDataType() );
              // Checking NULL first avoids the IllegalStateException that retrieveLatestValue
              // throws for NULL values; qnull and qde are the statements prepared once above.
              if ( !isLatestValueNull( qnull.getWrapped(), instanceID, instanceLogID, de.getID() ) )
              {
                Serializable value;
                try
                {
                  // Passing the open connection keeps the read on this method's connection, which
                  // retrieveLatestValue neither closes nor commits; qde is only used when no value
                  // row is found.
                  value = retrieveLatestValue( con, qde.getWrapped(), instanceID, instanceLogID, de.getID(),
                                               de.getDataType() );
                }
                catch ( InvalidDataTypeException typeMismatch )
                {
                  // Unchecked, so one mismatched public element fails the whole call instead of
                  // being skipped as in getInputDataContainer.
                  throw new RuntimeException(
                                              "InvalidDataTypeException while trying to create a data context.",
                                              typeMismatch );
                }
                parameters.put( paramName, value );
              }
            }
          }
        }
        con.commit();

        Logger lgr = dataManager.getClassSpecificJulLogger( ParameterDataContext.class );
        // The context receives the type and value maps, the three null arguments as they stand,
        // and a logger specific to ParameterDataContext.
        return exFact.createParameterDataContext( parameterTypes, parameters, null, null, null, lgr );
      }
      catch ( SQLException e )
      {
        throw new InternalServiceException( "Database access failed when retrieving public data container.", e );
      }
    }
    finally
    {
      // Runs on success and failure alike, and before sessionFinished, so values are handed to
      // closeLogged while the session is still active.
      IoTools.closeLogged( logger, parameters.values() );
      dataManager.sessionFinished( session );
    }
  }


  /**
   * Collects latest values for the requested element IDs only, resolved through the instance's
   * template; an empty set yields an empty container. Elements whose stored type mismatches are
   * logged and dropped entirely, while NULL elements keep their type but get no value.
   */
  @Override
  public InputDataContainer getInputDataContainer( SessionToken session, Instance instance,
          Set<Integer> dataElementIDs )
  {
    dataManager.sessionActive( session );
    try
    {
      Template template = instance.getTemplate();
      // Both maps are sized for the number of requested IDs, the most entries either can receive.
      Map<String, AdeptDataType> parameterTypes = new HashMap<>( dataElementIDs.size() );
      Map<String, Serializable> parameterValues = new HashMap<>( dataElementIDs.size() );
      try
      {
        UUID instanceID = instance.getID();
        UUID instanceLogID = instance.getLogID();
        try ( Quiet<ExtendedConnection> qCon = IoTools.quiet( logger, getDataSource().getConnection( true ) ) )
        {
          ExtendedConnection con = qCon.getWrapped();
          // private methods of this class use the prepared statements to avoid repeated parsing
          try ( Quiet<PreparedStatement> qde = IoTools
                  .quiet( logger, con.prepareStatement( "SELECT dataType, udtName FROM dataElements de WHERE"
                      + " de.instanceID_hi = ? AND de.instanceID_lo = ? AND de.dataElementID = ?" ) );
                  Quiet<PreparedStatement> qnull = IoTools.quiet( logger, con.prepareStatement(
                                  "SELECT dv.isNull_ AS nullVal FROM DM_Savepoint sp JOIN DM_DataValue dv"
                                      + " ON sp.ID_ = dv.savepoint_ID"
                                      + " WHERE sp.instanceID_hi = ? AND sp.instanceID_lo = ?"
                                      + " AND dv.dataElementID = ? AND sp.Valid = 1 ORDER BY sp.createTime DESC" ) ) )
          {
            for ( Integer id : dataElementIDs )
            {
              DataElement de = template.getDataElement( id.intValue() );
              try
              {
                Serializable value;
                // The NULL check runs first, so retrieveLatestValue is only called for elements
                // with a non-NULL latest value.
                if ( !isLatestValueNull( qnull.getWrapped(), instanceID, instanceLogID, id.intValue() ) )
                {
                  // The Integer id is unboxed for the int parameter; the shared connection and
                  // check statement are reused as in getPublicDataContext.
                  value =
                          retrieveLatestValue( con, qde.getWrapped(), instanceID, instanceLogID, id, de.getDataType() );
                  parameterValues.put( de.getName(), value );
                }
                // Placed after the value fetch, so a type mismatch skips both type and value for
                // this element; moving it above the fetch would record a type with no value.
                parameterTypes.put( de.getName(), de.getDataType() );
              }
              catch ( InvalidDataTypeException idte )
              {
                // The warning names the declared type, the element name and ID, and the type
                // reported by the exception; the loop then continues with the next ID.
                String msg =
                        "The data type '%s' of data element '%s' (%d) does not match the stored type '%s'."
                            + " Ignoring this data element.";
                msg =
                        String.format( msg, de.getDataType(), de.getName(), id, idte.getActualDataType() );
                logger.log( Level.WARNING, msg, idte );
              }
            }
          }
          // One commit covers all reads made through the shared connection.
          con.commit();

          Logger lgr = dataManager.getClassSpecificJulLogger( InputDataContainer.class );
          return new SimpleInputDataContainer( parameterTypes, parameterValues, lgr );
        }
        catch ( SQLException e )
        {
          throw new InternalServiceException( "Database access failed when retrieving input data container.", e );
        }
      }
      finally
      {
        // Inner finally over the values map, as in getPublicDataContext; it runs before the outer
        // finally finishes the session.
        IoTools.closeLogged( logger, parameterValues.values() );
      }
    }
    finally
    {
      dataManager.sessionFinished( session );
    }
  }


  /**
   * Retrieves the value of the external data element with the given instance ID and data element ID. The expected
   * ADEPT data type is specified by <code>expectedType</code> and actual type and expected type have to be equal.
   * 
   * @param instanceID
   * @param dataElementID
   * @param expectedType
   * @return Object
   * @throws InvalidDataTypeException
   */
  private Object retrieveExternalValue( UUID instanceID, int dataElementID, AdeptDataType expectedType )
          throws InvalidDataTypeException
  {
    // Always opens and commits its own connection; unlike retrieveLatestValue it cannot reuse a
    // caller's connection.
    try ( Quiet<ExtendedConnection> qCon = IoTools.quiet( logger, getDataSource().getConnection( true ) ) )
    {
      ExtendedConnection con = qCon.getWrapped();
      UUID instanceLogID = dataManager.getLogIDForInstanceID( con, instanceID );
      // One query returns the newest external row with the element's declared type and, via the
      // outer join, the blob contents when blob_ID is set; the inner join to dataElements hides
      // rows without an element definition.
      try ( Quiet<PreparedStatement> qps = IoTools.quiet( logger, con.prepareStatement(
              "SELECT ev.isNull_, ev.BooleanValue, ev.IntegerValue, ev.FloatValue, ev.StringValue, ev.uriValue,"
                  + " bp.blob, de.dataType, de.udtName FROM dataElements de JOIN externalDataValues ev"
                  + " ON de.instanceID_hi = ev.instanceID_hi AND de.instanceID_lo = ev.instanceID_lo"
                  + " AND de.dataElementID = ev.dataElementID LEFT OUTER JOIN DM_BlobPool bp"
                  + " ON ev.blob_ID = bp.ID_ WHERE ev.instanceID_hi = ? AND ev.instanceID_lo = ?"
                  + " AND ev.dataElementID = ? ORDER BY createTime DESC" ) ) )
      {
        PreparedStatement stmt = qps.getWrapped();
        // setMaxRows(1) plus the descending createTime order reduces the result to the latest
        // write.
        stmt.setMaxRows( 1 );
        stmt.setLong( 1, instanceLogID.getMostSignificantBits() );
        stmt.setLong( 2, instanceLogID.getLeastSignificantBits() );
        stmt.setInt( 3, dataElementID );
        try ( Quiet<ResultSet> qrs = IoTools.quiet( logger, stmt.executeQuery() ) )
        {
          ResultSet rs = qrs.getWrapped();
          Object result = null;
          // An empty result means either no such element or no external value yet;
          // checkDataElementAndType separates these, and a known element falls through with result
          // still null.
          if ( !rs.next() )
          {
            if ( !checkDataElementAndType( con, instanceID, instanceLogID, dataElementID, expectedType ) )
            {
              String msg = "Data element does not exist.";
              throw new InternalServiceException( msg );
            }
          }
          else
          {
            // check type using the value returned by the database
            AdeptDataType actualDataType = AdeptDataType.valueOf( rs.getInt( "dataType" ) );
            // The type stored with the element, decoded from its integer code, must equal the
            // expected type exactly; no conversion between types is attempted.
            if ( actualDataType != expectedType )
            {
              throw new InvalidDataTypeException( instanceID, dataElementID, expectedType, actualDataType );
            }

            // A row flagged NULL leaves result null; otherwise getValueFrom reads the columns for
            // the expected type and only the second part of its result is used.
            if ( !rs.getBoolean( "isNull_" ) )
            {
              result = getValueFrom( rs, expectedType ).getSecond();
            }
          }

          // Null here covers both a NULL flag and an existing element with no external row, so
          // callers never receive null.
          if ( result == null )
          {
            String msg = "Data element value is null and cannot be returned.";
            throw new IllegalStateException( msg );
          }

          // Commit only after a value was found; every failure above leaves before it.
          con.commit();
          return result;
        }
      }
    }
    catch ( SQLException e )
    {
      // SQLExceptions become InternalServiceException; InvalidDataTypeException and
      // IllegalStateException propagate unchanged to the typed getter.
      throw new InternalServiceException( "Database access failed when retrieving external value.", e );
    }
  }


  /**
   * Stores <code>value</code> as the new external value in the data element denoted by
   * <code>(instanceID, dataElementID)</code>.
   * 
   * @param instanceID
   * @param dataElementID
   * @param agent
   * @param expectedType
   * @param value
   * @throws InvalidDataTypeException
   */
  private void storeValueExternal( UUID instanceID, int dataElementID, QualifiedAgent agent,
          AdeptDataType expectedType, Object value ) throws InvalidDataTypeException
  {
    // Rejects null before any connection is opened; NULL values go through setNullExternal
    // instead.
    ArgChecks.notNull( value, "value" );

    try ( Quiet<ExtendedConnection> qCon = IoTools.quiet( logger, getDataSource().getConnection( false ) ) )
    {
      ExtendedConnection con = qCon.getWrapped();
      UUID instanceLogID = dataManager.getLogIDForInstanceID( con, instanceID );
      // The element must exist with the expected type before the insert; a false result is
      // reported as InvalidDataTypeException with no actual type, since the check yields only a
      // boolean.
      if ( !checkDataElementAndType( con, instanceID, instanceLogID, dataElementID, expectedType ) )
      {
        throw new InvalidDataTypeException( instanceID, dataElementID, expectedType, null );
      }

      try ( Quiet<ExtendedPreparedStatement> qps = IoTools.quiet( logger, con.prepareStatement(
              "INSERT INTO externalDataValues(instanceID_hi, instanceID_lo, dataElementID, createTime, agent,"
                  + " orgPosition, isNull_, BooleanValue, IntegerValue, FloatValue, StringValue, uriValue, blob_ID)"
                  + " VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)" ) ) )
      {
        ExtendedPreparedStatement stmt = qps.getWrapped();
        // createTime and agent columns are bound as in setNullExternal, so rows from both writers
        // are ordered against each other by createTime.
        final java.sql.Timestamp now = new java.sql.Timestamp( System.currentTimeMillis() );

        // instance ID
        stmt.setLong( 1, instanceLogID.getMostSignificantBits() );
        stmt.setLong( 2, instanceLogID.getLeastSignificantBits() );
        // data element id
        stmt.setInt( 3, dataElementID );
        // creation time
        stmt.setTimestamp( 4, now, JDBCTools.createUTCCalendar() );
        // agent
        stmt.setLong( 5, agent.getAgentID() );
        // org position
        stmt.setLong( 6, agent.getOrgPositionID() );
        // null flag
        stmt.setBoolean( 7, false );
        // value columns
        setParametersForValue( value, expectedType, stmt, 8, false );

        // setParametersForValue has filled the value columns from index 8 on for the expected type
        // before this single insert runs.
        stmt.executeUpdate();
      }
      // Committed explicitly on the connection obtained with false, as in setNullExternal.
      con.commit();
    }
    catch ( SQLException e )
    {
      throw new InternalServiceException( "Database access failed when storing external value.", e );
    }
    catch ( IOException e )
    {
      // An IOException raised while binding the value is wrapped the same way as database errors.
      throw new InternalServiceException( "IOException occurred.", e );
    }
  }


  /**
   * Retrieves the latest value of data element (<code>instanceID</code>, <code>dataElementID</code>).<br>
   * <br>
   * The data type stored with the data element is compared with the data type passed as a parameter. If they
   * conflict, an exception is thrown. Otherwise a serializable object is created out of the retrieved data value and
   * returned.
   * 
   * @param con
   *          Optional existing connection; if <code>null</code>, a new connection is obtained and committed
   * @param checkDataElementStmt
   *          Optional prepared statement to check whether the data element exists; if <code>null</code>, the check
   *          uses the connection
   * @param instanceID
   *          ID of the instance for which to retrieve the value
   * @param instanceLogID
   *          Log ID for the <code>instanceID</code>; if <code>null</code>, it is looked up for the instance ID
   * @param dataElementID
   *          Data element ID for the data element for which to retrieve the value
   * @param expectedType
   *          Data type of the data element to expect as is defined in its data element template
   * @return the latest value for the data element denoted by (instanceID, dataElementID)
   * @throws InvalidDataTypeException
   *           If {@code expectedType} does not match the real type of the data element
   * @throws SQLException
   *           Upon any database problems
   */
  private Serializable retrieveLatestValue( ExtendedConnection con, PreparedStatement checkDataElementStmt,
          UUID instanceID,
          UUID instanceLogID, int dataElementID, AdeptDataType expectedType )
          throws InvalidDataTypeException, SQLException
  {
    // A single statement returns the stored type together with the value (as Blob or otherwise), so the type
    // returned by the database can be compared with the expected type as early as possible.
    Serializable result = null;
    // Create and/or get the necessary connection; a passed connection is not closed
    try ( Quiet<ExtendedConnection> qCon = con == null ? IoTools.quiet( logger, getDataSource().getConnection( true ) )
            : IoTools.quiet( logger, () -> false, con ) )
    {
      // Whether fresh or passed in, this connection runs every query below, so a passed connection
      // keeps the caller's transaction.
      ExtendedConnection eCon = qCon.getWrapped();
      if ( instanceLogID == null )
      {
        // Looked up only when the caller did not supply a log ID; the bulk methods pass
        // instance.getLogID() and skip this query.
        instanceLogID = dataManager.getLogIDForInstanceID( eCon, instanceID );
      }
      // Joins element definitions, valid savepoints and their data values, with the blob
      // outer-joined; no row limit is set, but only the first row, from the newest valid
      // savepoint, is read.
      try ( Quiet<PreparedStatement> qps = IoTools.quiet( logger, eCon.prepareStatement(
              "SELECT dv.isNull_, dv.BooleanValue, dv.IntegerValue, dv.FloatValue, dv.StringValue, dv.uriValue,"
                  + " bp.blob, de.dataType,de.udtName FROM dataElements de JOIN DM_Savepoint sp"
                  + " ON de.instanceID_hi = sp.instanceID_hi AND de.instanceID_lo = sp.instanceID_lo"
                  + " JOIN DM_DataValue dv ON sp.ID_ = dv.savepoint_ID AND de.dataElementID = dv.dataElementID"
                  + " LEFT OUTER JOIN DM_BlobPool bp ON dv.blob_ID = bp.ID_ WHERE sp.instanceID_hi = ?"
                  + " AND sp.instanceID_lo = ? AND dv.dataElementID = ? AND sp.Valid = 1 ORDER BY sp.createTime DESC" ) ) )
      {
        PreparedStatement stmt = qps.getWrapped();
        stmt.setLong( 1, instanceLogID.getMostSignificantBits() );
        stmt.setLong( 2, instanceLogID.getLeastSignificantBits() );
        stmt.setInt( 3, dataElementID );
        try ( Quiet<ResultSet> qrs = IoTools.quiet( logger, stmt.executeQuery() ) )
        {
          ResultSet rs = qrs.getWrapped();
          if ( !rs.next() )
          {
            boolean deExists;
            // A caller-supplied statement avoids preparing the check query again; otherwise the
            // connection-based overload runs it.
            if ( checkDataElementStmt != null )
            {
              deExists =
                      checkDataElementAndType( checkDataElementStmt, instanceID, instanceLogID, dataElementID,
                                               expectedType );
            }
            else
            {
              deExists = checkDataElementAndType( eCon, instanceID, instanceLogID, dataElementID, expectedType );
            }
            if ( !deExists )
            {
              String msg = "Data element does not exist.";
              throw new InternalServiceException( msg );
            }
          }
          else
          {
            // check type using the value returned by the database
            AdeptDataType actualDataType = AdeptDataType.valueOf( rs.getInt( "dataType" ) );
            // Exact match required: an element declared FLOAT requested as INTEGER throws, naming
            // both types.
            if ( actualDataType != expectedType )
            {
              throw new InvalidDataTypeException( instanceID, dataElementID, expectedType, actualDataType );
            }

            if ( !rs.getBoolean( "isNull_" ) )
            {
              result = getValueFrom( rs, expectedType ).getSecond();
            }
          }

          // Covers NULL flags and elements that exist but have no value in any valid savepoint.
          if ( result == null )
          {
            String msg = "Data element value is null and cannot be returned.";
            throw new IllegalStateException( msg );
          }
        }
      }
      // If no connection has been passed, we obtained the connection by ourselves
      if ( con == null )
      {
        // Only self-opened connections are committed here; with a passed connection the caller
        // commits, as getPublicDataContext and getInputDataContainer do.
        eCon.commit();
      }
    }
    catch ( SQLException e )
    {
      // SQLExceptions from the queries or the commit are wrapped here, so they reach the caller as
      // InternalServiceException.
      throw new InternalServiceException( "Database access failed when retrieving external value.", e );
    }

    // Never null here; every null case has already thrown above.
    return result;
  }
}
