/*
 * Holds immutable snapshots of the current row of a JDBC ResultSet. Each snapshot also stores a
 * caller-supplied instance-log UUID, split into its two 64-bit halves. Columns are looked up by
 * label at fixed positions in SQLConstants name arrays. The constructors only read the current row
 * and never move the cursor.
 */
package de.bellero.adept2.core.processmanager.storage.sqlstorage.atomic;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

public class ResultSetHelper {
  public static class NidRtUriRow {
    public final long instLogIdHigh;
    public final long instLogIdLow;
    public final int nodeId;
    public final String uri;

    public NidRtUriRow(UUID instLogId, ResultSet rs) throws SQLException {
      this.instLogIdHigh = instLogId.getMostSignificantBits();
      this.instLogIdLow = instLogId.getLeastSignificantBits();
      // Only positions 2 and 3 of the column array are read from the row. getInt yields 0 for a
      // NULL node id.
      this.nodeId = rs.getInt(SQLConstants.COL_NODEINSTANCEDATARUNTIMEMANAGERURIS_ALL[2]);
      this.uri = rs.getString(SQLConstants.COL_NODEINSTANCEDATARUNTIMEMANAGERURIS_ALL[3]);
    }
  }

  public static class LwpInstRow {
    public final long instLogIdHigh;
    public final long instLogIdLow;
    public final int nodeId;
    public final int iteration;
    public final int listIndex;
    /**
     * Boxed Long, so that a NULL column can be kept as null instead of 0.
     */
    public final Long childInstIdHigh;
    public final Long childInstIdLow;

    public LwpInstRow(UUID instLogId, ResultSet rs) throws SQLException {
      this.instLogIdHigh = instLogId.getMostSignificantBits();
      this.instLogIdLow = instLogId.getLeastSignificantBits();
      this.nodeId = rs.getInt(SQLConstants.COL_LWPINSTANCE_ALL[2]);
      this.iteration = rs.getInt(SQLConstants.COL_LWPINSTANCE_ALL[3]);
      this.listIndex = rs.getInt(SQLConstants.COL_LWPINSTANCE_ALL[4]);
      // getLong returns 0 for NULL. wasNull must be checked right after this read, before any
      // other getter, to tell NULL apart from a real 0.
      long l = rs.getLong(SQLConstants.COL_LWPINSTANCE_ALL[5]);
      this.childInstIdHigh = (rs.wasNull() ? null : l);
      l = rs.getLong(SQLConstants.COL_LWPINSTANCE_ALL[6]);
      // Each half is null-checked on its own, so one half can be null while the other holds a
      // value.
      this.childInstIdLow = (rs.wasNull() ? null : l);
    }
  }
}
