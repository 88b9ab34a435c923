/*
 * A benchmarking variant of the session-state manager that reads saved session states and typed
 * data values straight from the savepoint, session-state and blob-pool tables.
 * retrieveSessionState finds one savepoint row by instance id, node, iteration and optional
 * savepoint name, and prefers a pooled blob over the inline column. getValueFrom turns one
 * result-set column into a Java value chosen by the ADEPT data type, and reports separately
 * whether SQL NULL was read.
 */
package de.bellero.adept2.core.datamanager.dbimplementation;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.SQLTools;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.StreamTools;
import de.bellero.adept2.util.io.IoTools;
import de.bellero.adept2.util.types.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URI;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.UUID;

/**
 * The database implementation of the SessionStateManager.
 * <p>
 * !!! Only for use in benchmarking !!!
 * <br>
 * Provides same methods for data retrieval as {@code DbSessionStateManager} but
 * without temporary tables.
 */
@Deprecated
public class DbSessionStateManagerBm extends DbSessionStateManager {

  public DbSessionStateManagerBm(DbDataManager dm) {
    super(dm);
  }

  /**
   * Looks up the state of one savepoint and never returns null: if no row matches, or neither the
   * pooled blob nor the inline session state is set, the result is an empty array, so callers
   * cannot tell a missing savepoint from an empty state.
   */
  @Override
  @Deprecated
  protected byte[] retrieveSessionState(ExtendedConnection con, String savepoint, UUID instanceLogId, int nodeId, int iteration)
      throws SQLException {

    // Checked first because the two id halves are read from it when the parameters are bound.
    ArgChecks.notNull(instanceLogId, "instanceLogId"); //$NON-NLS-1$

    // Without a savepoint name, only savepoints having no name match.
    try (IoTools.Quiet<PreparedStatement> qps = (null != savepoint) ? IoTools.quiet(logger, con
        .prepareStatement("SELECT bp.blob, ss.sessionState FROM DM_SessionState ss JOIN DM_Savepoint sp ON ss.savepoint_ID = sp.ID_ LEFT OUTER JOIN DM_BlobPool bp ON ss.blob_ID = bp.ID_ WHERE sp.instanceID_hi = ? AND sp.instanceID_lo = ? AND sp.nodeID = ? AND sp.iteration = ? AND sp.savepointName = ?")) //$NON-NLS-1$
        : IoTools.quiet(logger, con
            .prepareStatement("SELECT bp.blob, ss.sessionState FROM DM_SessionState ss JOIN DM_Savepoint sp ON ss.savepoint_ID = sp.ID_ LEFT OUTER JOIN DM_BlobPool bp ON ss.blob_ID = bp.ID_ WHERE sp.instanceID_hi = ? AND sp.instanceID_lo = ? AND sp.nodeID = ? AND sp.iteration = ? AND sp.savepointName IS NULL"))) //$NON-NLS-1$
    {
      PreparedStatement pstmt = qps.getWrapped();
      // The UUID is stored as two longs, so the most significant half binds to instanceID_hi and
      // the least significant half to instanceID_lo.
      pstmt.setLong(1, instanceLogId.getMostSignificantBits());
      pstmt.setLong(2, instanceLogId.getLeastSignificantBits());
      pstmt.setInt(3, nodeId);
      pstmt.setInt(4, iteration);
      // Parameter 5 exists only in the first statement; the second uses IS NULL because "= ?"
      // bound to NULL never matches in SQL.
      if (null != savepoint) {
        pstmt.setString(5, savepoint);
      }
      // Only the first matching row is read, so if several rows match, the others are never
      // fetched.
      pstmt.setMaxRows(1);

      try (IoTools.Quiet<ResultSet> qrs = IoTools.quiet(logger, pstmt.executeQuery())) {
        ResultSet rs = qrs.getWrapped();

        if (rs.next()) {
          byte[] ret = rs.getBytes("blob"); //$NON-NLS-1$
          if (rs.wasNull()) {
            // fall back to the session state stored directly
            ret = rs.getBytes("sessionState"); //$NON-NLS-1$
            if (rs.wasNull()) {
              ret = new byte[0];
            }
          }
          return ret;
        } else {
          return new byte[0];
        }
      }
    }
  }


  /**
   * Reads the column for the given type and returns (wasSqlNull, value); for every type except
   * USERDEFINED a SQL NULL yields a null value.
   */
  @Override
  @Deprecated
  protected Pair<Boolean, Serializable> getValueFrom(ResultSet rs, ProcessConstants.AdeptDataType type) throws SQLException {
    String dbField = getDBField(type);
    Serializable value = null;
    switch (type) {
      case INTEGER:
        // getLong, getDouble and getBoolean return 0 or false for SQL NULL, which is why the value
        // is reset to null after the switch.
        value = Long.valueOf(rs.getLong(dbField));
        break;
      case FLOAT:
        value = Double.valueOf(rs.getDouble(dbField));
        break;
      case STRING:
        value = SQLTools.getString(rs, dbField);
        break;
      case BOOLEAN:
        value = Boolean.valueOf(rs.getBoolean(dbField));
        break;
      case DATE:
        // The column holds milliseconds since the epoch; a NULL reads as 0 and is discarded after
        // the switch.
        value = new Date(rs.getLong(dbField));
        break;
      case URI:
        try (InputStream uriStream = rs.getBinaryStream(dbField)) {
          // A NULL column leaves value null; a non-null column must deserialize to a URI,
          // otherwise an InternalServiceException is thrown.
          if (null != uriStream && !rs.wasNull()) {
            Object res = StreamTools.fromInputStream(uriStream);
            if (res instanceof URI) {
              value = (URI) res;
            } else {
              String msg = "Object in database is not of type URI as it should be."; //$NON-NLS-1$
              throw new InternalServiceException(msg);
            }
          }
        } catch (ClassNotFoundException e) {
          String msg = "Object in database is not of type URI as it should be."; //$NON-NLS-1$
          throw new InternalServiceException(msg, e);
        } catch (IOException e) {
          String msg = "IOException occurred."; //$NON-NLS-1$
          throw new InternalServiceException(msg, e);
        }
        break;
      case USERDEFINED:
        String udtName = rs.getString("udtName"); //$NON-NLS-1$
        try (InputStream blobInput = rs.getBinaryStream(dbField)) {
          if (null != blobInput && !rs.wasNull()) {
            value = new ADEPT2UDTValue(blobInput, udtName);
          } else {
            // When the type's own column is NULL, the URI column is tried before falling back to
            // an empty value.
            try (InputStream altBlobInput = rs.getBinaryStream(getDBField(ProcessConstants.AdeptDataType.URI))) {
              if (null != altBlobInput && !rs.wasNull()) {
                value = new ADEPT2UDTValue(altBlobInput, udtName);
              } else {
                value = new ADEPT2UDTValue(new byte[0], udtName);
              }
            }
          }
        } catch (IOException e) {
          String msg = "IOException occurred."; //$NON-NLS-1$
          throw new InternalServiceException(msg, e);
        }
        break;
      default:
        throw new AssertionError(type);
    }
    // wasNull refers to the column read last, which for USERDEFINED may be the URI column rather
    // than dbField.
    boolean sqlNull = rs.wasNull();
    // A user-defined value is kept even when NULL was read, so the caller still gets an
    // ADEPT2UDTValue carrying the type name.
    if (sqlNull && ProcessConstants.AdeptDataType.USERDEFINED != type) {
      value = null;
    }
    return new Pair<>(Boolean.valueOf(sqlNull), value);
  }
}
