package de.bellero.adept2.core.processrepository.storage.atomic;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.core.processmanager.storage.sqlstorage.atomic.SQLConstants;
import de.bellero.adept2.core.processmanager.storage.sqlstorage.atomic.SQLHelpWrite;
import de.bellero.adept2.core.processmanager.storage.sqlstorage.atomic.SQLWriteConstants;
import de.bellero.adept2.core.processrepository.abstractimplementation.TemplateStatusWrapper;
import de.bellero.adept2.core.transactionmanager.defaultimplementation.ThreadTxManager;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.DataSourceException;

import java.net.URI;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

/**
 * Helper class for PR specific changes.
 */
public class SqlHelpWritePr extends SQLHelpWrite {

    /**
     * Used to generate new IDs.
     */
    protected static final String SEQUENCE_ID = "PR_ProcessTypeId";

    /**
     * Inserts a new process type.
     */
    protected static final String INSERT_PROCESS_TYPE = "INSERT INTO PR_ProcessType (ProcessTypeID, Name, TemplateIDHigh, TemplateIDLow) VALUES (?, ?, ?, ?)";

    /**
     * Selects a process type via its name.
     */
    protected static final String GET_PROCESS_TYPE_BY_NAME = "SELECT t.ProcessTypeID, t.Name, t.TemplateIDHigh, t.TemplateIDLow FROM PR_ProcessType t WHERE t.Name = ?";

    /**
     * Insert a new template to a given process type.
     */
    protected static final String INSERT_TEMPLATE_META_DATA = "INSERT INTO PR_Proxy (TemplateIDHigh, TemplateIDLow, ProcessTypeID,ParentTemplateIDHigh, ParentTemplateIDLow, CreationTime, ModificationTime, InternalVersion) VALUES(?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * Updates the modification time of a template.
     */
    protected static final String UPDATE_MODIFICATION_TIME = "UPDATE PR_Proxy SET ModificationTime = ? WHERE TemplateIDHigh = ? AND TemplateIDLow = ?";

    /**
     * Retrieves a deployed URI entry for a given template.
     */
    protected static final String QUERY_DEPLOYED_URI_FOR_TEMPLATE = "SELECT d.TemplateIDHigh, d.TemplateIDLow, d.SetPosition, d.ArrPosition, d.URI "
            + "FROM PR_Deployment d WHERE d.TemplateIDHigh = ? AND d.TemplateIDLow = ? AND d.SetPosition = ? AND d.ArrPosition = ?";

    /**
     * Inserts a new deployed URI array for a given template.
     */
    protected static final String INSERT_DEPLOYED_URIS_FOR_TEMPLATE = "INSERT INTO PR_Deployment (URI, TemplateIDHigh, TemplateIDLow, SetPosition, ArrPosition) "
            + "VALUES (?, ?, ?, ?, ?)";

    /**
     * Updates an existing deployed URI array for a given template.
     */
    protected static final String UPDATE_DEPLOYED_URIS_FOR_TEMPLATE = "UPDATE PR_Deployment SET URI = ? WHERE TemplateIDHigh = ? AND TemplateIDLow = ? AND SetPosition = ? AND ArrPosition = ?";

    /**
     * Deletes all currently deployed URI arrays after a certain set position for a given template.
     */
    protected static final String DELETE_DEPLOYED_URI_ARRAYS_FOR_TEMPLATE = "DELETE FROM PR_Deployment WHERE TemplateIDHigh = ? AND TemplateIDLow = ? AND SetPosition >= ?";

    /**
     * Deletes all entries of a deployed URI array after a certain array position for a given template.
     */
    protected static final String DELETE_DEPLOYED_URIS_FOR_TEMPLATE = "DELETE FROM PR_Deployment "
            + "WHERE TemplateIDHigh = ? AND TemplateIDLow = ? AND SetPosition = ? AND ArrPosition >= ?";

    /**
     * Inserts a new modification lock for a given template and an agent.
     */
    protected static final String INSERT_LOCK = "INSERT INTO PR_Lock "
            + "(LockCount, TemplateIDHigh, TemplateIDLow, LockingAgentID, LockingOrgPosID, LockingAgentName, LockingOrgPosName) "
            + "VALUES (?, ?, ?, ?, ?, ?, ?)";

    /**
     * Updates a modification lock for a given template, agent and organizational position.
     */
    protected static final String UPDATE_LOCK_AGENT = "UPDATE PR_Lock SET LockCount = ? "
            + "WHERE TemplateIDHigh = ? AND TemplateIDLow = ? AND LockingAgentID = ? AND LockingOrgPosID = ?";

    /**
     * Updates a modification lock for a given template.
     */
    protected static final String UPDATE_LOCK = "UPDATE PR_Lock SET LockCount = ? WHERE TemplateIDHigh = ? AND TemplateIDLow = ?";

    /**
     * Deletes a modification lock for a given template.
     */
    protected static final String DELETE_LOCK = "DELETE FROM PR_Lock WHERE TemplateIDHigh = ? AND TemplateIDLow = ?";

    /**
     * Initializes a new <code>SqlHelpWritePr</code>.
     *
     * @param sqlConstants
     *            the SQL constants
     * @param writeConstants
     *            the write constants
     * @param dataSource
     *            the data source
     * @param logService
     *            the log service
     */
    public SqlHelpWritePr(SQLConstants sqlConstants, SQLWriteConstants writeConstants, ThreadTxManager dataSource,
            LogService logService) {
        super(sqlConstants, writeConstants, dataSource, logService);
    }

    /**
     * Inserts the given template into the given process type and saves some meta data.
     *
     * @param templateId
     *            Template id
     * @param parentTemplateId
     *            Parent template id
     * @param processType
     *            Process type name
     * @param internalVersion
     *            Internal version
     * @throws DataSourceException
     *             If any SQL error occurs or if the given process type does not exist
     */
    public void insertTemplateInType(UUID templateId, UUID parentTemplateId, String processType, String internalVersion)
            throws DataSourceException {
        this.logService.logMethodEntry("SqlHelpWritePr.insertTemplateInType()", null, "method entry");

        ExtendedConnection con = null;
        PreparedStatement stmt = null;

        try {
            con = this.txMgr.startTransaction(false);
            try {

                // One timestamp is used for both creation and modification time, so the two are
                // equal right after the insert.
                long now = System.currentTimeMillis();
                long typeId;

                // A missing parent marks a root template, so a new process type named processType
                // is created with this template as its root. A child template needs an existing
                // type of that name, otherwise getProcessTypeId throws.
                if (parentTemplateId == null) {
                    /*
                     * If there is no parent template, this is a root template, so we need to insert a new process type.
                     */
                    typeId = insertProcessType(processType, templateId);
                } else {
                    /*
                     * If there is a parent, there should already be an existing process type for it.
                     */
                    typeId = getProcessTypeId(processType);
                }

                // Each UUID is stored as two BIGINT columns: high holds the most significant 64
                // bits and low the least significant. The parameters are set in the column order
                // of INSERT_TEMPLATE_META_DATA.
                stmt = con.prepareStatement(INSERT_TEMPLATE_META_DATA);
                int i = 0;

                // Insert process template into type
                stmt.setLong(++i, templateId.getMostSignificantBits());
                stmt.setLong(++i, templateId.getLeastSignificantBits());
                stmt.setLong(++i, typeId);


                // Parent template (if any)
                if (parentTemplateId != null) {
                    stmt.setLong(++i, parentTemplateId.getMostSignificantBits());
                    stmt.setLong(++i, parentTemplateId.getLeastSignificantBits());
                } else {
                    // A root template stores NULL in both parent columns.
                    stmt.setNull(++i, java.sql.Types.BIGINT);
                    stmt.setNull(++i, java.sql.Types.BIGINT);
                }

                // Creation and modification time
                stmt.setLong(++i, now);
                stmt.setLong(++i, now);

                // Internal version format
                stmt.setString(++i, internalVersion);

                // Zero inserted rows counts as a failure. The exception skips finishTransaction,
                // while closeTransaction still runs in the finally block.
                if (stmt.executeUpdate() == 0) {
                    String msg = String.format("Inserting process template '%s' into process type '%s' failed.",
                            templateId, processType);
                    throw new DataSourceException(msg);
                }

                this.txMgr.finishTransaction(stmt);
            } finally {
                this.txMgr.closeTransaction(stmt);
            }
        } catch (SQLException e) {
            throw new DataSourceException("SQLException", e);
        } finally {
            this.logService.logMethodExit("method exit");
        }
    }

    /**
     * Adds or modifies the template status.
     *
     * @param status
     *            the template status to add or modify
     * @param newState
     *            if not null the template state will be modified to this value
     * @throws DataSourceException
     *             Thrown in case of error
     */
    public void updateTemplateStatus(TemplateStatus status, ProcessConstants.TemplateBuildtimeState newState)
            throws DataSourceException {
        this.logService.logMethodEntry("SqlHelpWritePr.updateTemplateStatus()", null, "method entry");

        try {
            super.insertOrUpdateTemplateStatus(new TemplateStatusWrapper(status, newState));
        } finally {
            this.logService.logMethodExit("method exit");
        }
    }

    /**
     * Updates the template modification time.
     *
     * @param templateId
     *            the template id
     * @throws DataSourceException
     *             Thrown in case of error
     */
    public void updateTemplateModification(UUID templateId) throws DataSourceException {
        this.logService.logMethodEntry("SqlHelpWritePr.updateTemplateModification()", null, "method entry");

        ExtendedConnection con = null;
        PreparedStatement stmt = null;

        try {
            con = this.txMgr.startTransaction(false);
            try {

                long now = System.currentTimeMillis();
                stmt = con.prepareStatement(UPDATE_MODIFICATION_TIME);
                stmt.setLong(1, now);
                stmt.setLong(2, templateId.getMostSignificantBits());
                stmt.setLong(3, templateId.getLeastSignificantBits());

                // This fails when there is no PR_Proxy row for the template, such as the one
                // written by insertTemplateInType.
                if (stmt.executeUpdate() == 0) {
                    String msg = String.format("Updating modification time for process template '%s' failed.",
                            templateId);
                    throw new DataSourceException(msg);
                }

                this.txMgr.finishTransaction(stmt);
            } finally {
                this.txMgr.closeTransaction(stmt);
            }
        } catch (SQLException e) {
            throw new DataSourceException("SQLException", e);
        } finally {
            this.logService.logMethodExit("method exit");
        }
    }

    /**
     * Either inserts the set of reserved URIs into the database, if that template does not already have an array fitting
     * that position, or updates the existing array.
     *
     * @param templateId
     *            the template id for which URIs should be inserted or updated
     * @param serviceUris
     *            the URI arrays to set
     * @throws DataSourceException
     *             Thrown in case of error
     */
    public void insertOrUpdateDeployedUris(UUID templateId, Set<URI[]> serviceUris) throws DataSourceException {
        this.logService.logMethodEntry("SqlHelpWritePr.insertOrUpdateDeployedUris()", null, "method entry");

        try {
            // Null is handled like an empty set, so all deployed URIs of the template are deleted.
            if (serviceUris == null) {
                serviceUris = Collections.emptySet();
            }

            ExtendedConnection con = null;

            PreparedStatement ins = null;
            PreparedStatement upd = null;
            PreparedStatement delArr = null;
            PreparedStatement delUri = null;
            PreparedStatement query = null;
            ResultSet rs = null;

            try {
                con = this.txMgr.startTransaction(false);
                try {
                    ins = con.prepareStatement(INSERT_DEPLOYED_URIS_FOR_TEMPLATE);
                    try {
                        upd = con.prepareStatement(UPDATE_DEPLOYED_URIS_FOR_TEMPLATE);
                        try {
                            delArr = con.prepareStatement(DELETE_DEPLOYED_URI_ARRAYS_FOR_TEMPLATE);
                            delArr.setLong(1, templateId.getMostSignificantBits());
                            delArr.setLong(2, templateId.getLeastSignificantBits());
                            // Every array whose set position is at or past the new set size is
                            // removed. A template that had three arrays and now gets two loses set
                            // position 2, and a null or empty set gives 0, which removes all
                            // arrays of the template.
                            delArr.setInt(3, serviceUris.size());
                            delArr.addBatch();
                            try {
                                delUri = con.prepareStatement(DELETE_DEPLOYED_URIS_FOR_TEMPLATE);
                                try {
                                    query = con.prepareStatement(QUERY_DEPLOYED_URI_FOR_TEMPLATE);
                                    query.setFetchSize(2);
                                    int i = 0;
                                    // Set positions follow the iteration order of serviceUris, so
                                    // a given array keeps the same set position between calls only
                                    // if the Set iterates in a fixed order.
                                    for (Iterator<URI[]> iterator = serviceUris.iterator(); iterator.hasNext(); ++i) {
                                        delUri.setLong(1, templateId.getMostSignificantBits());
                                        delUri.setLong(2, templateId.getLeastSignificantBits());
                                        delUri.setInt(3, i);
                                        URI[] arr = iterator.next();
                                        if (arr != null) {
                                            // Entries at or past the new array length are removed
                                            // for this set position. An array that shrinks from
                                            // five to three URIs loses array positions 3 and 4.
                                            delUri.setInt(4, arr.length);
                                            for (int j = 0; arr.length > j; ++j) {
                                                query.setLong(1, templateId.getMostSignificantBits());
                                                query.setLong(2, templateId.getLeastSignificantBits());
                                                query.setInt(3, i);
                                                query.setInt(4, j);
                                                // This lookup decides for each entry whether an
                                                // existing row is updated or a new one is inserted.
                                                // The batches only run after the loop, so the query
                                                // sees the rows as they were before this call.
                                                rs = query.executeQuery();
                                                PreparedStatement relevant;
                                                if (rs.next()) {
                                                    relevant = upd;
                                                } else {
                                                    relevant = ins;
                                                }
                                                rs = this.txMgr.close(rs);

                                                URI uri = arr[j];
                                                if (uri != null) {
                                                    relevant.setString(1, uri.toString());
                                                } else {
                                                    // A null URI inside an array is stored as a NULL
                                                    // value rather than skipped, so later entries keep
                                                    // their array positions.
                                                    relevant.setNull(1, java.sql.Types.VARCHAR);
                                                }
                                                relevant.setLong(2, templateId.getMostSignificantBits());
                                                relevant.setLong(3, templateId.getLeastSignificantBits());
                                                // The insert and update statements take the same
                                                // parameter order (URI, id high, id low, set
                                                // position, array position), so these calls fill
                                                // whichever one was picked.
                                                relevant.setInt(4, i);
                                                relevant.setInt(5, j);
                                                relevant.addBatch();
                                            }
                                        } else {
                                            // A null array keeps no entries, so every row at this
                                            // set position is deleted. The position itself still
                                            // counts, so later arrays keep their positions.
                                            delUri.setInt(4, 0);
                                        }
                                        delUri.addBatch();
                                    }
                                    query = this.txMgr.close(query);
                                } finally {
                                    this.txMgr.closeQuietly(query);
                                }
                                // Deletes only touch positions at or past the new lengths, while
                                // updates and inserts only touch positions below them. The order
                                // of the four batches therefore does not change the outcome.
                                delUri.executeBatch();
                                delUri = this.txMgr.close(delUri);

                            } finally {
                                this.txMgr.closeQuietly(delUri);
                            }
                            delArr.executeBatch();
                            delArr = this.txMgr.close(delArr);
                        } finally {
                            this.txMgr.closeQuietly(delArr);
                        }
                        upd.executeBatch();
                        upd = this.txMgr.close(upd);
                    } finally {
                        this.txMgr.closeQuietly(upd);
                    }
                    ins.executeBatch();
                    this.txMgr.finishTransaction(rs, ins);
                } finally {
                    this.txMgr.closeTransaction(rs, ins);
                }
            } catch (SQLException e) {
                throw new DataSourceException("SQLException", e);
            }
        } finally {
            this.logService.logMethodExit("method exit");
        }
    }

    /**
     * Increases the modification lock for a given template, agent and organizational position by one.
     *
     * @param templateId
     *            the template id
     * @param agent
     *            the agent (user and org. pos.) who wants to lock the template
     * @return int the new modification lock
     * @throws DataSourceException
     *             if any SQL error occurs
     */
    public int incTemplateLock(UUID templateId, QualifiedAgent agent) throws DataSourceException {
        this.logService.logMethodEntry("SqlHelpWritePr.incTemplateLock()", null, "method entry");

        int ret = 0;
        ExtendedConnection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            con = this.txMgr.startTransaction(false);
            try {

                // Retrieve the current lock
                String sqlQuery = "SELECT l.TemplateIDHigh, l.TemplateIDLow, l.LockCount, l.LockingAgentID, l.LockingAgentName, "
                        + "l.LockingOrgPosID, l.LockingOrgPosName FROM PR_Lock l "
                        + "WHERE l.TemplateIDHigh = ? AND l.TemplateIDLow = ? " + "AND l.LockingAgentID = ? AND "
                        + "l.LockingOrgPosID = ?";
                stmt = con.prepareStatement(sqlQuery);
                stmt.setFetchSize(2);

                stmt.setLong(1, templateId.getMostSignificantBits());
                stmt.setLong(2, templateId.getLeastSignificantBits());
                stmt.setLong(3, agent.getAgentID());
                stmt.setLong(4, agent.getOrgPositionID());
                rs = stmt.executeQuery();

                if (rs.next()) {
                    // Only the first matching row is read. Without a match the count stays 0.
                    ret = rs.getInt(3);
                }
                // The lookup is closed before stmt is reused for the update or insert below.
                rs = this.txMgr.close(rs);
                stmt = this.txMgr.close(stmt);

                // Update or insert the modification lock
                if (ret > 0) {
                    stmt = con.prepareStatement(UPDATE_LOCK_AGENT);
                } else {
                    stmt = con.prepareStatement(INSERT_LOCK);
                    // Only the insert has the name columns, at positions 6 and 7. Positions 1 to 5
                    // mean the same in INSERT_LOCK and UPDATE_LOCK_AGENT, so the calls below fill
                    // either statement.
                    stmt.setString(6, agent.getAgentUserName());
                    stmt.setString(7, agent.getOrgPositionName());
                }

                // Increment Lock count by one
                stmt.setInt(1, ++ret);
                stmt.setLong(2, templateId.getMostSignificantBits());
                stmt.setLong(3, templateId.getLeastSignificantBits());
                stmt.setLong(4, agent.getAgentID());
                stmt.setLong(5, agent.getOrgPositionID());

                if (stmt.executeUpdate() == 0) {
                    String msg = String.format("Increasing lock for template '%s' and agent '%s' to %,d failed.",
                            templateId, agent, ret);
                    throw new DataSourceException(msg);
                }

                this.txMgr.finishTransaction(rs, stmt);
            } finally {
                this.txMgr.closeTransaction(rs, stmt);
            }

            return ret;
        } catch (SQLException e) {
            throw new DataSourceException("SQLException", e);
        } finally {
            this.logService.logMethodExit("method exit");
        }
    }

    /**
     * Decreases the modification lock for a given template.
     *
     * @param templateId
     *            the template id
     * @return int the new modification lock
     * @throws DataSourceException
     *             if any SQL error occurs
     */
    public int decTemplateLock(UUID templateId) throws DataSourceException {
        this.logService.logMethodEntry("SqlHelpWritePr.decTemplateLock()", null, "method entry");

        int ret = 0;
        ExtendedConnection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            con = this.txMgr.startTransaction(false);
            try {

                // Retrieve the current lock
                String sqlQuery = "SELECT l.TemplateIDHigh, l.TemplateIDLow, l.LockCount, l.LockingAgentID, l.LockingAgentName, "
                        + "l.LockingOrgPosID, l.LockingOrgPosName FROM PR_Lock l "
                        + "WHERE l.TemplateIDHigh = ? AND l.TemplateIDLow = ?";
                // The lock is looked up by template only, whatever agent or org position holds it.
                // Only the count of the first returned row is used.
                stmt = con.prepareStatement(sqlQuery);
                stmt.setFetchSize(2);

                stmt.setLong(1, templateId.getMostSignificantBits());
                stmt.setLong(2, templateId.getLeastSignificantBits());
                rs = stmt.executeQuery();

                if (rs.next()) {
                    ret = rs.getInt(3);
                }
                // The lookup is closed before stmt is reused for the update or delete below.
                rs = this.txMgr.close(rs);
                stmt = this.txMgr.close(stmt);

                // Update or delete the modification lock
                int i = 0;
                // A stored count of 3 is updated to 2. A stored count of 1 drops to 0 and the row
                // is deleted. Without a stored lock the count becomes -1 and the delete is still
                // attempted.
                if (--ret > 0) {
                    // UPDATE_LOCK takes the count first, so i moves the id parameters to positions
                    // 2 and 3. DELETE_LOCK starts with the id at position 1.
                    stmt = con.prepareStatement(UPDATE_LOCK);
                    stmt.setInt(++i, ret);
                } else {
                    stmt = con.prepareStatement(DELETE_LOCK);
                }

                stmt.setLong(++i, templateId.getMostSignificantBits());
                stmt.setLong(++i, templateId.getLeastSignificantBits());

                // Zero affected rows, for example when no lock row existed, is reported as a
                // failure. The message carries the count that was to be stored.
                if (stmt.executeUpdate() == 0) {
                    String msg = String.format("Decreasing lock for template '%s' to %,d failed.", templateId, ret);
                    throw new DataSourceException(msg);
                }

                this.txMgr.finishTransaction(rs, stmt);
            } finally {
                this.txMgr.closeTransaction(rs, stmt);
            }

            // Returns the decremented count; 0 or less means the lock row was deleted.
            return ret;
        } catch (SQLException e) {
            throw new DataSourceException("SQLException", e);
        } finally {
            this.logService.logMethodExit("method exit");
        }
    }

    /**
     * Inserts a new process type unless a process type with the given name already exists.
     *
     * @param name
     *            Name of the new type
     * @param rootTemplate
     *            UUID of the root process template of the new type
     * @return Long The ID of the new or already existing process type
     * @throws DataSourceException
     *             If any SQL error occurs
     */
    public long insertProcessTypeIfNew(String name, UUID rootTemplate) throws DataSourceException {
        ArgChecks.notEmpty(name, "name");
        ArgChecks.notNull(rootTemplate, "rootTemplate");

        this.logService.logMethodEntry("SqlHelpWritePr.insertProcessTypeIfNew()", null, "method entry");

        long ret;
        ExtendedConnection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            try {
                con = this.txMgr.startTransaction(false);
                try {

                    /*
                     * Check if process type exists. If so, return the ID of the process type.
                     */
                    stmt = con.prepareStatement(GET_PROCESS_TYPE_BY_NAME);

                    int i = 0;
                    stmt.setFetchSize(2);
                    stmt.setString(++i, name);
                    rs = stmt.executeQuery();
                    // An existing type is returned unchanged. rootTemplate is then not stored, and
                    // the type keeps its current root template.
                    if (rs.next()) {
                        ret = rs.getLong(1);
                    } else {
                        /*
                         * Insert the new type
                         */
                        rs = this.txMgr.close(rs);
                        stmt = this.txMgr.close(stmt);

                        // The new ID is taken from the PR_ProcessTypeId sequence before the row is
                        // written, and it is the value returned.
                        ret = con.nextID(SEQUENCE_ID);
                        stmt = con.prepareStatement(INSERT_PROCESS_TYPE);

                        i = 0;

                        stmt.setLong(++i, ret);
                        stmt.setString(++i, name);
                        stmt.setLong(++i, rootTemplate.getMostSignificantBits());
                        stmt.setLong(++i, rootTemplate.getLeastSignificantBits());

                        if (stmt.executeUpdate() == 0) {
                            String msg = String.format("Creating process type '%s' with root template '%s' failed.",
                                    name, rootTemplate);
                            throw new DataSourceException(msg);
                        }
                    }
                    this.txMgr.finishTransaction(rs, stmt);
                } finally {
                    this.txMgr.closeTransaction(rs, stmt);
                }
            } catch (SQLException e) {
                throw new DataSourceException("SQLException", e);
            }
            this.logger.finer("method exit");
        } finally {
            this.logService.logMethodExit("method exit");
        }
        return ret;
    }

    /**
     * Inserts a new process type.
     *
     * @param name
     *            Name of the new type
     * @param rootTemplate
     *            UUID of the root process template of the new type
     * @return Long The ID of the new process type
     * @throws DataSourceException
     *             If any SQL error occurs
     */
    protected long insertProcessType(String name, UUID rootTemplate) throws DataSourceException {
        ArgChecks.notEmpty(name, "name");
        ArgChecks.notNull(rootTemplate, "rootTemplate");

        this.logService.logMethodEntry("SqlHelpWritePr.insertProcessType()", null, "method entry");

        long ret;
        ExtendedConnection con = null;
        PreparedStatement stmt = null;

        try {
            try {
                con = this.txMgr.startTransaction(false);
                try {

                    // Unlike insertProcessTypeIfNew, this method does not check whether a type
                    // with this name already exists.
                    ret = con.nextID(SEQUENCE_ID);
                    stmt = con.prepareStatement(INSERT_PROCESS_TYPE);

                    int i = 0;

                    stmt.setLong(++i, ret);
                    stmt.setString(++i, name);
                    stmt.setLong(++i, rootTemplate.getMostSignificantBits());
                    stmt.setLong(++i, rootTemplate.getLeastSignificantBits());

                    if (stmt.executeUpdate() == 0) {
                        String msg = String.format("Creating process type '%s' with root template '%s' failed.", name,
                                rootTemplate);
                        throw new DataSourceException(msg);
                    }
                    this.txMgr.finishTransaction(stmt);
                } finally {
                    this.txMgr.closeTransaction(stmt);
                }
            } catch (SQLException e) {
                throw new DataSourceException("SQLException", e);
            }
            this.logger.finer("method exit");
        } finally {
            this.logService.logMethodExit("method exit");
        }
        return ret;
    }

    /**
     * Retrieves the process type's internal id.
     *
     * @param name
     *            The name of the type to search for
     * @return Long The internal ID of the searched process type
     * @throws DataSourceException
     *             If any SQL error occurs
     */
    protected long getProcessTypeId(String name) throws DataSourceException {
        this.logService.logMethodEntry("SqlHelpWritePr.getProcessTypeId()", null, "method entry");

        long ret;

        ExtendedConnection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            con = this.txMgr.startTransaction(true);
            try {

                stmt = con.prepareStatement(GET_PROCESS_TYPE_BY_NAME);
                int i = 0;
                stmt.setFetchSize(2);
                stmt.setString(++i, name);
                rs = stmt.executeQuery();
                // Only the first row for the name is used. A missing type is an error rather than
                // a default ID.
                if (rs.next()) {
                    ret = rs.getLong(1);
                } else {
                    String msg = "Cannot retrieve ID for process type '%s', process type not found.";
                    throw new DataSourceException(String.format(msg, name));
                }
                this.txMgr.finishTransaction(rs, stmt);
            } finally {
                this.txMgr.closeTransaction(rs, stmt);
            }
        } catch (SQLException e) {
            throw new DataSourceException("SQLException", e);
        } finally {
            this.logService.logMethodExit("method exit");
        }
        return ret;
    }
}
