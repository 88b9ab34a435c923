/*
 * Reads process repository data over JDBC on top of the inherited SQLHelpRead template reading:
 * deployed URI sets, modification locks, embedded template IDs, template proxies and process
 * types. Every public method follows one pattern. txMgr.startTransaction(true) yields the
 * connection, statements are prepared and read, finishTransaction runs on success, and
 * closeTransaction always runs in finally. SQLException is rethrown as DataSourceException. UUIDs
 * are stored as two long columns, High holding the most significant bits and Low the least.
 * Composite reads nest: getAllProcessTypes calls getProcessType, which calls getTemplateProxy,
 * which calls getDeployedUris and the inherited status and reference reads, each opening its own
 * transaction.
 */
package de.bellero.adept2.core.processrepository.storage.atomic;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.core.processmanager.storage.sqlstorage.atomic.SQLConstants;
import de.bellero.adept2.core.processmanager.storage.sqlstorage.atomic.SQLHelpRead;
import de.bellero.adept2.core.processmanager.storage.sqlstorage.atomic.SQLReadConstants;
import de.bellero.adept2.core.transactionmanager.defaultimplementation.ThreadTxManager;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ProcessType;
import de.bellero.adept2.model.processmodel.TemplateProxy;
import de.bellero.adept2.model.processmodel.TemplateReference;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.util.DataSourceException;

import java.net.URI;
import java.net.URISyntaxException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Reads the data of the process repository: the templates through {@link SQLHelpRead} and the
 * repository's own tables (process types, template proxies, deployments and locks).
 */
public class SqlHelpReadPr extends SQLHelpRead {

    /**
     * Selects all deployed URIs of a template, ordered by set and position in the set.
     */
    protected static final String QUERY_DEPLOYED_URIS = "SELECT d.SetPosition, d.ArrPosition, d.URI FROM PR_Deployment d "
            + "WHERE d.TemplateIDHigh = ? AND d.TemplateIDLow = ? ORDER BY d.SetPosition, d.ArrPosition";

    /**
     * Selects all modification locks.
     */
    protected static final String QUERY_LOCKS = "SELECT l.TemplateIDHigh, l.TemplateIDLow, l.LockingAgentID, l.LockingAgentName, "
            + "l.LockingOrgPosID, l.LockingOrgPosName FROM PR_Lock l WHERE l.LockCount > 0";

    /**
     * Selects the repository data of a template.
     */
    protected static final String QUERY_PROXY = "SELECT p.ParentTemplateIDHigh, p.ParentTemplateIDLow, p.CreationTime, p.ModificationTime, "
            + "p.InternalVersion FROM PR_Proxy p WHERE p.TemplateIDHigh = ? AND p.TemplateIDLow = ?";

    /**
     * Selects the templates derived from a template.
     */
    protected static final String QUERY_CHILD_TEMPLATES = "SELECT p.TemplateIDHigh, p.TemplateIDLow FROM PR_Proxy p "
            + "WHERE p.ParentTemplateIDHigh = ? AND p.ParentTemplateIDLow = ? ORDER BY p.CreationTime";

    /**
     * Selects the agent that holds the modification lock of a template.
     */
    protected static final String QUERY_LOCK = "SELECT l.LockingAgentID, l.LockingAgentName, l.LockingOrgPosID, l.LockingOrgPosName "
            + "FROM PR_Lock l WHERE l.TemplateIDHigh = ? AND l.TemplateIDLow = ? AND l.LockCount > 0";

    /**
     * Selects a process type by its ID.
     */
    protected static final String QUERY_PROCESS_TYPE = "SELECT t.Name, t.TemplateIDHigh, t.TemplateIDLow FROM PR_ProcessType t WHERE t.ProcessTypeID = ?";

    /**
     * Selects the IDs of all process types.
     */
    protected static final String QUERY_PROCESS_TYPE_IDS = "SELECT t.ProcessTypeID FROM PR_ProcessType t ORDER BY t.Name";

    /**
     * Type of the subprocess entries of embedded templates.
     */
    protected static final int SUBPROCESS_TYPE_EMBEDDED = 3;

    /**
     * Passes every argument to SQLHelpRead unchanged; the inherited fields txMgr and sqlConstants
     * used below come from there.
     */
    public SqlHelpReadPr(SQLConstants sqlConstants, SQLReadConstants readConstants, ThreadTxManager txMgr, LogService logService,
            int maxStatementLength) {
        super(sqlConstants, readConstants, txMgr, logService, maxStatementLength);
    }

    /**
     * @return the sets of process manager URIs the given template is deployed to, each in its order
     */
    public Set<URI[]> getDeployedUris(UUID templateId) throws DataSourceException {
        // Declared outside the inner try so the finally block can hand them to closeTransaction,
        // even when prepare or execute fails.
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            ExtendedConnection con = txMgr.startTransaction(true);
            try {
                stmt = con.prepareStatement(QUERY_DEPLOYED_URIS);
                // The template ID binds as two longs, the most significant bits for TemplateIDHigh
                // and the least for TemplateIDLow. setId does the same for the other queries.
                stmt.setLong(1, templateId.getMostSignificantBits());
                stmt.setLong(2, templateId.getLeastSignificantBits());
                rs = stmt.executeQuery();
                // Because of the query's ORDER BY, insertion order follows SetPosition and the
                // rows of one set arrive consecutively, which the grouping below depends on.
                Set<URI[]> ret = new LinkedHashSet<>();
                List<URI> current = null;
                // Sentinel only: the current == null test makes the first row start a group
                // whatever its SetPosition.
                int currentSet = -1;
                while (rs.next()) {
                    int set = rs.getInt(1);
                    // A new SetPosition closes the previous group. For example, rows (0,0,a),
                    // (0,1,b), (1,0,c) give the arrays [a, b] and [c].
                    if (current == null || set != currentSet) {
                        if (current != null) {
                            ret.add(current.toArray(new URI[current.size()]));
                        }
                        current = new ArrayList<>();
                        currentSet = set;
                    }
                    // Column 2, ArrPosition, is never read; element order comes from the ORDER BY
                    // alone. A malformed URI string raises URISyntaxException, and a NULL one
                    // raises NullPointerException from the URI constructor.
                    current.add(new URI(rs.getString(3)));
                }
                // Flushes the last group. With no rows, current stays null and an empty set is
                // returned.
                if (current != null) {
                    ret.add(current.toArray(new URI[current.size()]));
                }
                // Finish is called before returning, and closeTransaction in the finally block
                // runs after it as well as on any exception.
                txMgr.finishTransaction(rs, stmt);
                return ret;
            } finally {
                txMgr.closeTransaction(rs, stmt);
            }
        } catch (SQLException | URISyntaxException e) {
            // Both SQL failures and URI parsing failures reach callers as DataSourceException with
            // the cause attached.
            throw new DataSourceException(e);
        }
    }

    /**
     * @return the modification locks of all templates with their locking agents
     */
    public Map<UUID, QualifiedAgent> getTemplateLocks() throws DataSourceException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            ExtendedConnection con = txMgr.startTransaction(true);
            try {
                stmt = con.prepareStatement(QUERY_LOCKS);
                rs = stmt.executeQuery();
                // Keyed by template ID, so if several rows share an ID the last one read wins.
                // NULL agent or position IDs read as 0 through getLong.
                Map<UUID, QualifiedAgent> ret = new HashMap<>();
                while (rs.next()) {
                    ret.put(new UUID(rs.getLong(1), rs.getLong(2)),
                            QualifiedAgent.create(rs.getLong(3), rs.getString(4), rs.getLong(5), rs.getString(6)));
                }
                txMgr.finishTransaction(rs, stmt);
                return ret;
            } finally {
                txMgr.closeTransaction(rs, stmt);
            }
        } catch (SQLException e) {
            throw new DataSourceException(e);
        }
    }

    /**
     * @return the IDs of the templates embedded in the given template
     */
    public List<UUID> getEmbeddedTemplatesOf(UUID containingTemplId) throws DataSourceException {
        // Column names come from the static SQLConstants.COL_SUBPROCESS_ALL array and the table
        // name from this instance's sqlConstants. Entries 3 and 4 are selected as the high and low
        // halves of each result UUID, entries 1 and 2 are matched against the containing template
        // ID, and entry 6 is matched against the subprocess type.
        String sql = String.format("SELECT %1$s, %2$s FROM %3$s WHERE %4$s = ? AND %5$s = ? AND %6$s = ?", SQLConstants.COL_SUBPROCESS_ALL[3],
                SQLConstants.COL_SUBPROCESS_ALL[4], sqlConstants.TABLE_SUBPROCESS, SQLConstants.COL_SUBPROCESS_ALL[1],
                SQLConstants.COL_SUBPROCESS_ALL[2], SQLConstants.COL_SUBPROCESS_ALL[6]);
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            ExtendedConnection con = txMgr.startTransaction(true);
            try {
                stmt = con.prepareStatement(sql);
                stmt.setLong(1, containingTemplId.getMostSignificantBits());
                stmt.setLong(2, containingTemplId.getLeastSignificantBits());
                stmt.setInt(3, SUBPROCESS_TYPE_EMBEDDED);
                rs = stmt.executeQuery();
                List<UUID> ret = new ArrayList<>();
                while (rs.next()) {
                    ret.add(new UUID(rs.getLong(1), rs.getLong(2)));
                }
                txMgr.finishTransaction(rs, stmt);
                return ret;
            } finally {
                txMgr.closeTransaction(rs, stmt);
            }
        } catch (SQLException e) {
            throw new DataSourceException(e);
        }
    }
    /**
     * @return the proxy of the given template: its reference with its status, the template it is
     *         derived from, the templates derived from it, where it is deployed and who locks it;
     *         <code>null</code> if the repository holds no such template
     */
    public TemplateProxy getTemplateProxy(UUID templateId, ProcessModelFactory pmf) throws DataSourceException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            ExtendedConnection con = txMgr.startTransaction(true);
            try {
                stmt = con.prepareStatement(QUERY_PROXY);
                setId(stmt, 1, templateId);
                rs = stmt.executeQuery();
                // No proxy row means the repository does not hold the template. The transaction is
                // finished before returning null, and the finally block still closes it.
                if (!rs.next()) {
                    txMgr.finishTransaction(rs, stmt);
                    return null;
                }
                long parentHigh = rs.getLong(1);
                // wasNull refers to the last column read, so it must come right after getLong(1)
                // and before column 2 is read. A NULL high half of the parent ID yields a null
                // parent ID.
                UUID parentId = rs.wasNull() ? null : new UUID(parentHigh, rs.getLong(2));
                // NULL creation or modification times read as 0 through getLong.
                long creationTime = rs.getLong(3);
                long modificationTime = rs.getLong(4);
                String internalVersion = rs.getString(5);
                // The first result is closed before the next statement reuses the variables. They
                // take txMgr.close's return value, and that is what the later finish and close
                // calls receive.
                rs = txMgr.close(rs);
                stmt = txMgr.close(stmt);

                // Child IDs come in CreationTime order; an empty list means no template names this
                // one as its parent.
                List<UUID> children = new ArrayList<>();
                stmt = con.prepareStatement(QUERY_CHILD_TEMPLATES);
                setId(stmt, 1, templateId);
                rs = stmt.executeQuery();
                while (rs.next()) {
                    children.add(new UUID(rs.getLong(1), rs.getLong(2)));
                }
                rs = txMgr.close(rs);
                stmt = txMgr.close(stmt);

                QualifiedAgent lockingAgent = null;
                stmt = con.prepareStatement(QUERY_LOCK);
                setId(stmt, 1, templateId);
                rs = stmt.executeQuery();
                // At most one lock row is read. If no row has a LockCount above zero, the proxy
                // gets a null locking agent.
                if (rs.next()) {
                    lockingAgent = QualifiedAgent.create(rs.getLong(1), rs.getString(2), rs.getLong(3), rs.getString(4));
                }
                rs = txMgr.close(rs);
                stmt = txMgr.close(stmt);

                TemplateStatus status;
                try {
                    // The status comes from the inherited getTemplateStatus. Only
                    // IllegalArgumentException falls back to a default status; any other exception
                    // propagates.
                    status = getTemplateStatus(templateId, pmf);
                } catch (IllegalArgumentException iae) {
                    // no status stored
                    status = pmf.createDefaultTemplateStatus(templateId);
                }
                TemplateReference reference = getTemplateReference(templateId, status, pmf);
                // getDeployedUris starts its own transaction while this one is still open. Its
                // DataSourceException passes through unchanged, since only SQLException is caught
                // here.
                TemplateProxy ret = pmf.createTemplateProxy(reference, parentId, children, getDeployedUris(templateId), creationTime,
                        modificationTime, internalVersion, lockingAgent);
                txMgr.finishTransaction(rs, stmt);
                return ret;
            } finally {
                txMgr.closeTransaction(rs, stmt);
            }
        } catch (SQLException e) {
            throw new DataSourceException(e);
        }
    }

    /**
     * @return the process type with the given ID and the proxy of its root template,
     *         <code>null</code> if there is no such type
     */
    public ProcessType getProcessType(long processTypeId, ProcessModelFactory pmf) throws DataSourceException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            ExtendedConnection con = txMgr.startTransaction(true);
            try {
                stmt = con.prepareStatement(QUERY_PROCESS_TYPE);
                stmt.setLong(1, processTypeId);
                rs = stmt.executeQuery();
                ProcessType ret = null;
                if (rs.next()) {
                    String name = rs.getString(1);
                    long rootHigh = rs.getLong(2);
                    // A NULL high half of the root ID means the type has no root template, and
                    // createProcessType then receives a null proxy.
                    UUID rootId = rs.wasNull() ? null : new UUID(rootHigh, rs.getLong(3));
                    // Closed before getTemplateProxy runs its own statements in its own
                    // transaction.
                    rs = txMgr.close(rs);
                    stmt = txMgr.close(stmt);
                    // getTemplateProxy can itself return null when no proxy row exists for the
                    // root ID, so the proxy argument may be null even when rootId is set.
                    ret = pmf.createProcessType(name, (rootId == null) ? null : getTemplateProxy(rootId, pmf));
                }
                // When no type row matched, rs and stmt are still the open ones and are handed to
                // finish and close as they are.
                txMgr.finishTransaction(rs, stmt);
                return ret;
            } finally {
                txMgr.closeTransaction(rs, stmt);
            }
        } catch (SQLException e) {
            throw new DataSourceException(e);
        }
    }

    /**
     * @return all process types, ordered by name
     */
    public Set<ProcessType> getAllProcessTypes(ProcessModelFactory pmf) throws DataSourceException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            ExtendedConnection con = txMgr.startTransaction(true);
            try {
                stmt = con.prepareStatement(QUERY_PROCESS_TYPE_IDS);
                rs = stmt.executeQuery();
                // All IDs are collected and the statement closed before any per-type lookup, so no
                // result set is left open while getProcessType issues its queries.
                List<Long> ids = new ArrayList<>();
                while (rs.next()) {
                    ids.add(rs.getLong(1));
                }
                rs = txMgr.close(rs);
                stmt = txMgr.close(stmt);
                // Keeps the name order of QUERY_PROCESS_TYPE_IDS. Whether two types collapse into
                // one element depends on ProcessType's equals.
                Set<ProcessType> ret = new LinkedHashSet<>();
                for (long id : ids) {
                    ret.add(getProcessType(id, pmf));
                }
                txMgr.finishTransaction(rs, stmt);
                return ret;
            } finally {
                txMgr.closeTransaction(rs, stmt);
            }
        } catch (SQLException e) {
            throw new DataSourceException(e);
        }
    }

    /**
     * Binds two consecutive parameters, index for the high half and index + 1 for the low half.
     * For example, setId(stmt, 1, id) fills parameters 1 and 2, so every query using it must list
     * High directly before Low.
     */
    private static void setId(PreparedStatement stmt, int index, UUID id) throws SQLException {
        stmt.setLong(index, id.getMostSignificantBits());
        stmt.setLong(index + 1, id.getLeastSignificantBits());
    }
}
