/*
 * Stores and reads byte-array session states tied to savepoints, where a savepoint is identified
 * by an instance log UUID, a node ID, an iteration and an optional name, using the tables
 * DM_Savepoint, DM_SessionState and DM_BlobPool. Each public method checks its arguments, marks
 * the session active, opens a connection, delegates to a protected overload that takes an
 * ExtendedConnection, commits, and marks the session finished in a finally block. SQL failures are
 * rethrown as InternalServiceException. The protected overloads hold the SQL, so other code with
 * an open transaction can call them directly. Every lookup splits the UUID into two longs stored
 * as instanceID_hi and instanceID_lo.
 */
package de.bellero.adept2.core.datamanager.dbimplementation;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.datamanager.SessionStateManager;
import de.bellero.adept2.model.common.communication.ServerInputStream;
import de.bellero.adept2.model.common.communication.ServerStream;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.io.IoTools;
import de.bellero.adept2.util.types.Pair;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Uses logger, dataManager, getDataSource and the session bookkeeping methods inherited from
 * DbDataAccess.
 */
public class DbSessionStateManager extends DbDataAccess implements SessionStateManager {

    public DbSessionStateManager(DbDataManager dataManager) {
        super(dataManager, SessionStateManager.class);
    }

    @Override
    public String getLastSavepoint(SessionToken session, UUID instanceLogId, int nodeId, int iteration) {
        ArgChecks.notNull(instanceLogId, "instanceLogId");
        // Called before the try block, so the finally block's sessionFinished runs only after
        // sessionActive has returned.
        super.sessionActive(session);
        // The connection is closed when the try block ends; reads pass true to getConnection,
        // while storeSessionState passes false.
        try (IoTools.Quiet<ExtendedConnection> quietCon = IoTools.quiet(logger, getDataSource().getConnection(true))) {
            ExtendedConnection con = quietCon.getWrapped();
            String ret = getLastSavepoint(con, instanceLogId, nodeId, iteration);
            // Commits even though only reading, which ends the transaction before the connection
            // is closed.
            con.commit();
            return ret;
        }
        catch (SQLException e) {
            String msg = "Database access failed when getting the name of the last savepoint.";
            throw new InternalServiceException(msg, e);
        }
        finally {
            super.sessionFinished(session);
        }
    }

    /**
     * Variant of {@link #getLastSavepoint(SessionToken, UUID, int, int)} that assumes an open connection.
     * This allows to use this method within a running transaction.
     */
    protected String getLastSavepoint(ExtendedConnection con, UUID instanceLogId, int nodeId, int iteration) throws SQLException {
        // Rows without a name are excluded, and rows are ordered newest first, so with the row
        // limit below the result is the most recently created named savepoint.
        try (IoTools.Quiet<PreparedStatement> quietStmt =
            IoTools.quiet(logger, con.prepareStatement("SELECT savepointName FROM DM_Savepoint sp WHERE "
                + "sp.instanceID_hi = ? AND sp.instanceID_lo = ? AND sp.nodeID = ? AND sp.iteration = ? AND savepointName IS NOT NULL "
                + "ORDER BY createTime DESC"))) {
            PreparedStatement stmt = quietStmt.getWrapped();
            // The UUID's most significant 64 bits match instanceID_hi and its least significant 64
            // bits match instanceID_lo.
            stmt.setLong(1, instanceLogId.getMostSignificantBits());
            stmt.setLong(2, instanceLogId.getLeastSignificantBits());
            stmt.setInt(3, nodeId);
            stmt.setInt(4, iteration);
            stmt.setMaxRows(1);
            try (IoTools.Quiet<ResultSet> quietRs = IoTools.quiet(logger, stmt.executeQuery())) {
                ResultSet rs = quietRs.getWrapped();
                // Stays null when the node and iteration have no named savepoint.
                String ret = null;
                if (rs.next()) {
                    ret = rs.getString(1);
                }
                return ret;
            }
        }
    }

    @Override
    public List<String> getSavepoints(SessionToken session, UUID instanceLogId, int nodeId, int iteration) {
        ArgChecks.notNull(instanceLogId, "instanceLogId");
        super.sessionActive(session);
        try (IoTools.Quiet<ExtendedConnection> quietCon = IoTools.quiet(logger, getDataSource().getConnection(true))) {
            ExtendedConnection con = quietCon.getWrapped();
            List<String> ret = getSavepoints(con, instanceLogId, nodeId, iteration);
            con.commit();
            return ret;
        }
        catch (SQLException e) {
            String msg = "Database access failed when getting stored savepoints.";
            throw new InternalServiceException(msg, e);
        }
        finally {
            super.sessionFinished(session);
        }
    }

    /**
     * Variant of {@link #getSavepoints(SessionToken, UUID, int, int)} that assumes an open connection.
     * This allows to use this method within a running transaction.
     */
    protected List<String> getSavepoints(ExtendedConnection con, UUID instanceLogId, int nodeId, int iteration)
            throws SQLException {
        // Checked here as well, since this overload can be called directly with an open
        // connection.
        ArgChecks.notNull(instanceLogId, "instanceLogId");
        List<String> names = new ArrayList<>();
        try (IoTools.Quiet<PreparedStatement> quietStmt =
            IoTools.quiet(logger, con.prepareStatement("SELECT savepointName FROM DM_Savepoint sp WHERE "
                + "sp.instanceID_hi = ? AND sp.instanceID_lo = ? AND sp.nodeID = ? AND sp.iteration = ? AND savepointName IS NOT NULL "
                + "ORDER BY createTime ASC"))) {
            PreparedStatement stmt = quietStmt.getWrapped();
            stmt.setLong(1, instanceLogId.getMostSignificantBits());
            stmt.setLong(2, instanceLogId.getLeastSignificantBits());
            stmt.setInt(3, nodeId);
            stmt.setInt(4, iteration);
            // Fetch size 50 is only a hint for how many rows the driver fetches per round trip;
            // all rows are still read.
            stmt.setFetchSize(50);
            try (IoTools.Quiet<ResultSet> quietRs = IoTools.quiet(logger, stmt.executeQuery())) {
                ResultSet rs = quietRs.getWrapped();
                while (rs.next()) {
                    names.add(rs.getString(1));
                }
            }
        }
        return names;
    }

    @Override
    public void storeSessionState(SessionToken session, String savepoint, UUID instanceLogId, int nodeId, int iteration,
            byte[] sessionState) {
        // A null savepoint is accepted; reads treat null as the savepoint whose name IS NULL.
        ArgChecks.nullOrNotEmpty(savepoint, "savepoint");
        ArgChecks.notNull(instanceLogId, "instanceLogId");
        super.sessionActive(session);
        try (IoTools.Quiet<ExtendedConnection> quietCon = IoTools.quiet(logger, getDataSource().getConnection(false))) {
            ExtendedConnection con = quietCon.getWrapped();
            // The pair's first element is used as the savepoint row ID and its second as the
            // checkExistence flag for the overload below.
            Pair<Long, Boolean> sp = createSavepoint(session, con, savepoint, instanceLogId, nodeId, iteration);
            storeSessionState(con, sp.getFirst(), sp.getSecond(), sessionState);
            // The savepoint and the session-state row are committed together in one transaction.
            con.commit();
        }
        catch (SQLException | IOException e) {
            String msg = "Database access failed when storing the session state.";
            throw new InternalServiceException(msg, e);
        }
        finally {
            super.sessionFinished(session);
        }
    }

    /**
     * Variant of {@link #storeSessionState(SessionToken, String, UUID, int, int, byte[])} that assumes an open connection.
     * This allows to use this method within a running transaction.
     */
    protected void storeSessionState(ExtendedConnection con, long sp, boolean checkExistence, byte[] sessionState)
            throws SQLException, IOException {

        // store blob
        Long newBlobId = null;
        // A null sessionState stores no blob, so newBlobId stays null and the state row ends up
        // with no blob reference.
        if (sessionState != null) {
            newBlobId = insertOrRetrieveBlobValue(con, sessionState);
        }

        // Set once an existing row has been updated or deleted, so that the insert at the end is
        // skipped.
        boolean updated = false;

        // handle existing session state savepoint
        if (checkExistence) {
            // When checkExistence is false, this lookup is skipped and a new row is inserted
            // directly.
            try (IoTools.Quiet<PreparedStatement> quietStmt =
                IoTools.quiet(logger, con.prepareStatement("SELECT ss.blob_ID FROM DM_SessionState ss WHERE ss.savepoint_ID = ?"))) {
                PreparedStatement stmt = quietStmt.getWrapped();
                stmt.setMaxRows(1);
                stmt.setLong(1, sp);
                try (IoTools.Quiet<ResultSet> quietRs = IoTools.quiet(logger, stmt.executeQuery())) {
                    ResultSet rs = quietRs.getWrapped();
                    if (rs.next()) {
                        // getLong returns 0 for SQL NULL, so wasNull is needed to tell a missing
                        // blob reference from ID 0.
                        Long oldBlobId = rs.getLong("blob_ID");
                        if (rs.wasNull()) {
                            oldBlobId = null;
                        }
                        
                        // An existing row is repointed to the new blob; if the new state is null
                        // the row is deleted instead of being set to NULL, and both cases read
                        // back as an empty array.
                        if (newBlobId != null) {
                            try (IoTools.Quiet<PreparedStatement> quietUpd = IoTools.quiet(logger, con.prepareStatement("UPDATE DM_SessionState SET blob_ID = ? WHERE savepoint_ID = ?"))) {
                                PreparedStatement update = quietUpd.getWrapped();
                                update.setLong(1, newBlobId);
                                update.setLong(2, sp);
                                update.executeUpdate();
                            }
                        }
                        else {
                            try (IoTools.Quiet<PreparedStatement> quietDel = IoTools.quiet(logger, con.prepareStatement("DELETE FROM DM_SessionState WHERE savepoint_ID = ?"))) {
                                PreparedStatement delete = quietDel.getWrapped();
                                delete.setLong(1, sp);
                                delete.executeUpdate();
                            }
                        }

                        // clean up blob, if no longer referenced
                        if (oldBlobId != null && (newBlobId == null || oldBlobId != newBlobId.longValue())) {
                            dataManager.cleanupBlobPool(oldBlobId);
                        }
                        
                        // Marks the row as handled even after a delete, so a null state for an
                        // existing row leaves no row at all.
                        updated = true;
                    }
                }
            }
        }

        // insert only if no update was performed before
        if (!updated) {
            // Reached when checkExistence is false or no row exists for this savepoint ID.
            try (IoTools.Quiet<PreparedStatement> quietStmt = IoTools.quiet(logger, con.prepareStatement("INSERT INTO DM_SessionState (savepoint_ID, blob_ID) VALUES(?, ?)"))) {
                PreparedStatement stmt = quietStmt.getWrapped();
                stmt.setLong(1, sp);
                if (newBlobId != null) {
                    stmt.setLong(2, newBlobId);
                }
                else {
                    // Without a blob the row is inserted with a NULL blob_ID.
                    stmt.setNull(2, Types.BIGINT);
                }
                stmt.executeUpdate();
            }
        }
    }

    @Override
    public byte[] retrieveSessionState(SessionToken session, String savepoint, UUID instanceLogId, int nodeId, int iteration) {
        ArgChecks.nullOrNotEmpty(savepoint, "savepoint");
        ArgChecks.notNull(instanceLogId, "instanceLogId");
        super.sessionActive(session);
        try (IoTools.Quiet<ExtendedConnection> quietCon = IoTools.quiet(logger, getDataSource().getConnection(true))) {
            ExtendedConnection con = quietCon.getWrapped();
            byte[] ret = retrieveSessionState(con, savepoint, instanceLogId, nodeId, iteration);
            con.commit();
            return ret;
        }
        catch (SQLException e) {
            String msg = "Database access failed when retrieving session state.";
            throw new InternalServiceException(msg, e);
        }
        finally {
            super.sessionFinished(session);
        }
    }

    /**
     * Variant of {@link #retrieveSessionState(SessionToken, String, UUID, int, int)} that assumes an open connection.
     * This allows to use this method within a running transaction.
     */
    protected byte[] retrieveSessionState(ExtendedConnection con, String savepoint, UUID instanceLogId, int nodeId, int iteration)
            throws SQLException {
        ArgChecks.notNull(instanceLogId, "instanceLogId");
        // A null name needs IS NULL, because savepointName = NULL never matches in SQL. The left
        // outer join keeps state rows whose blob_ID is NULL and returns a NULL blob for them.
        String sql = "SELECT bp.blob "
            + "FROM DM_SessionState ss JOIN DM_Savepoint sp ON ss.savepoint_ID = sp.ID_ "
            + "LEFT OUTER JOIN DM_BlobPool bp ON ss.blob_ID = bp.ID_ "
            + "WHERE sp.instanceID_hi = ? AND sp.instanceID_lo = ? AND sp.nodeID = ? AND sp.iteration = ? AND sp."
            + (savepoint != null ? "savepointName = ?" : "savepointName IS NULL");

        try (IoTools.Quiet<PreparedStatement> quietStmt = IoTools.quiet(logger, con.prepareStatement(sql))) {
            PreparedStatement pstmt = quietStmt.getWrapped();
            pstmt.setLong(1, instanceLogId.getMostSignificantBits());
            pstmt.setLong(2, instanceLogId.getLeastSignificantBits());
            pstmt.setInt(3, nodeId);
            pstmt.setInt(4, iteration);
            // The fifth parameter exists only in the named-savepoint form of the query.
            if (savepoint != null) {
                pstmt.setString(5, savepoint);
            }
            // Only the first matching row is read.
            pstmt.setMaxRows(1);

            try (IoTools.Quiet<ResultSet> quietRs = IoTools.quiet(logger, pstmt.executeQuery())) {
                ResultSet rs = quietRs.getWrapped();
                byte[] blob;
                // A missing row and a NULL blob both yield an empty array, so this method never
                // returns null and callers cannot tell the two cases apart.
                if (rs.next()) {
                    blob = rs.getBytes("blob");
                    if (rs.wasNull()) {
                        // requested session state is explicitly stored as null
                        blob = new byte[0];
                    }
                }
                else {
                    // no session state stored for the requested savepoint
                    blob = new byte[0];
                }
                return blob;
            }
        }
    }

    @Override
    public ServerStream retrieveSessionStateIncrementally(SessionToken session, String savepoint, UUID instanceLogId, int nodeId, int iteration) {
        // The whole state is first read into memory through retrieveSessionState, which handles
        // the session bookkeeping and connection, and is then served from the byte array.
        byte[] ret = retrieveSessionState(session, savepoint, instanceLogId, nodeId, iteration);
        // The stream's initial alive time and its extension step come from the data manager's
        // constants.
        return new ServerInputStream(new ByteArrayInputStream(ret), dataManager.INITIAL_SERVER_STREAM_ALIVE_TIME,
            dataManager.SERVER_STREAM_ALIVE_TIME_EXTENSION);
    }

}
