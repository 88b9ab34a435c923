package de.bellero.adept2.core.worklistmanager.storage.dbstorage;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.SQLTools;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.core.transactionmanager.defaultimplementation.ThreadTxManager;
import de.bellero.adept2.core.worklistmanager.storage.WorklistItemStorage;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.worklistmodel.ActivityGroupReference;
import de.bellero.adept2.model.worklistmodel.IndividualWorklistItemSettings;
import de.bellero.adept2.model.worklistmodel.InternalWorklistItem;
import de.bellero.adept2.model.worklistmodel.WorklistItem;
import de.bellero.adept2.model.worklistmodel.WorklistModelFactory;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.io.IoTools;
import de.bellero.adept2.util.types.Pair;
import java.net.URISyntaxException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Logger;

/**
 * Database-backed storage of worklist items. Item IDs are UUIDs kept as two long columns, the high
 * and the low 64 bits. While loading, grouping items fill groupIds and groupDetails, which map
 * group name and execution context to group ID and back.
 */
public class DBWorklistItemStorage implements WorklistItemStorage
{

    /**
     * the activity group ids
     */
    protected final Map<Pair<String, String>, UUID> groupIds;

    /**
     * a map ids to names and execution contexts
     */
    protected final Map<UUID, Pair<String, String>> groupDetails;

    /**
     * the logger
     */
    protected final Logger logger;

    /**
     * lock guarding the worklist item cache
     */
    private final ReentrantReadWriteLock worklistItemsLock;

    /**
     * the set of all worklist item IDs in the database
     */
    protected Set<UUID> itemIDs;

    /**
     * factory for creating delegations
     */
    protected final WorklistModelFactory wlm;

    /**
     * factory instance for creating enquiries
     */
    protected final ExecutionFactory execFact;

    /**
     * manager for transaction control
     */
    protected final ThreadTxManager txMgr;

    /**
     * the worklist manager storage
     */
    protected final DBWorklistManagerStorage worklistManagerStorage;

    /**
     * Removes the activity of the given worklist item from
     * <code>wl_act</code>.
     *
     * @param worklistItemID
     *            the worklist item ID
     * @param con
     *            the connection to possibly use for the DB access
     * @throws DataSourceException
     *             in case of database errors
     */
    protected void removeActivityFromDb(UUID worklistItemID, ExtendedConnection con) throws DataSourceException
    {
        // Read once, so that the branch below and the finally block agree on who closes the
        // statement.
        boolean batchProc = worklistManagerStorage.batchProcessing();

        PreparedStatement stmt = null;
        try
        {
            stmt = con.prepareStatement("DELETE FROM wl_act WHERE idH = ? AND idL = ?");
            // The UUID is split into two signed longs, high bits first. For example,
            // 00000000-0000-0001-0000-000000000002 gives idH = 1 and idL = 2. wl_act names these
            // columns idH/idL, while the other tables use itemID_h/itemID_l.
            stmt.setLong(1, worklistItemID.getMostSignificantBits());
            stmt.setLong(2, worklistItemID.getLeastSignificantBits());

            if (batchProc)
            {
                // In batch mode the statement goes to the worklist manager storage and has to stay
                // open until the batch runs, so it is not closed here.
                worklistManagerStorage.addBatch(stmt);
            }
            else
            {
                stmt.execute();
                // A DELETE that matches no row is not an error, so removing an item without an
                // activity row succeeds.
                stmt = txMgr.close(stmt);
            }
        }
        catch (SQLException ex)
        {
            throw new DataSourceException(ex);
        }
        finally
        {
            if (!batchProc)
            {
                // Closes the statement if setting a parameter or executing it threw.
                txMgr.closeQuietly(stmt);
            }
        }
    }

    /**
     * Removes the state worklist IDs for the given worklist item from
     * <code>wl_asw</code>.
     *
     * @param worklistItemID
     *            the worklist item's id
     * @param con
     *            the connection to possibly use for the DB access
     * @throws DataSourceException
     *             in case of database errors
     */
    protected void removeStateIdsFromDb(UUID worklistItemID, ExtendedConnection con) throws DataSourceException
    {
        // Same batch and closing rules as removeActivityFromDb; only the table and key columns
        // differ.
        boolean batchProc = worklistManagerStorage.batchProcessing();

        PreparedStatement stmt = null;
        try
        {
            stmt = con.prepareStatement("DELETE FROM wl_asw WHERE itemID_h = ? AND itemID_l = ?");
            stmt.setLong(1, worklistItemID.getMostSignificantBits());
            stmt.setLong(2, worklistItemID.getLeastSignificantBits());

            if (batchProc)
            {
                worklistManagerStorage.addBatch(stmt);
            }
            else
            {
                stmt.execute();
                stmt = txMgr.close(stmt);
            }
        }
        catch (SQLException ex)
        {
            throw new DataSourceException(ex);
        }
        finally
        {
            if (!batchProc)
            {
                txMgr.closeQuietly(stmt);
            }
        }
    }

    /**
     * Removes all enquiries belonging to the given worklist item from
     * <code>wl_enq</code>.
     *
     * @param worklistItemID
     *            the worklist item's id
     * @param con
     *            the connection to possibly use for the DB access
     * @throws DataSourceException
     *             in case of database errors
     */
    protected void removeEnquiryStackFromDb(UUID worklistItemID, ExtendedConnection con) throws DataSourceException
    {
        // Same batch and closing rules as removeActivityFromDb. All enquiry rows of the item go,
        // replied or not.
        boolean batchProc = worklistManagerStorage.batchProcessing();

        PreparedStatement stmt = null;
        try
        {
            stmt = con.prepareStatement("DELETE FROM wl_enq WHERE itemID_h = ? AND itemID_l = ?");
            stmt.setLong(1, worklistItemID.getMostSignificantBits());
            stmt.setLong(2, worklistItemID.getLeastSignificantBits());

            if (batchProc)
            {
                worklistManagerStorage.addBatch(stmt);
            }
            else
            {
                stmt.execute();
                stmt = txMgr.close(stmt);
            }
        }
        catch (SQLException ex)
        {
            throw new DataSourceException(ex);
        }
        finally
        {
            if (!batchProc)
            {
                txMgr.closeQuietly(stmt);
            }
        }
    }

    /**
     * Removes all delegations attached to the given worklist item from
     * <code>wl_del</code>.
     *
     * @param worklistItemID
     *            the item ID
     * @param con
     *            the connection to possibly use for the DB access
     * @throws DataSourceException
     *             in case of database errors
     */
    protected void removeDelegationHistoryFromDb(UUID worklistItemID, ExtendedConnection con) throws DataSourceException
    {
        // Same batch and closing rules as removeActivityFromDb. Only wl_del is cleared here; the
        // recipient rows in wl_hasdr are not touched by this statement.
        boolean batchProc = worklistManagerStorage.batchProcessing();

        PreparedStatement stmt = null;
        try
        {
            stmt = con.prepareStatement("DELETE FROM wl_del WHERE itemID_h = ? AND itemID_l = ?");
            stmt.setLong(1, worklistItemID.getMostSignificantBits());
            stmt.setLong(2, worklistItemID.getLeastSignificantBits());

            if (batchProc)
            {
                worklistManagerStorage.addBatch(stmt);
            }
            else
            {
                stmt.execute();
                stmt = txMgr.close(stmt);
            }
        }
        catch (SQLException ex)
        {
            throw new DataSourceException(ex);
        }
        finally
        {
            if (!batchProc)
            {
                txMgr.closeQuietly(stmt);
            }
        }
    }

    /**
     * Removes the substitution originators belonging to the given worklist
     * item from <code>wl_iwlsi</code>.
     *
     * @param worklistItemID
     *            the worklist item's id
     * @param con
     *            the connection to possibly use for the DB access
     * @throws DataSourceException
     *             in case of database errors
     */
    protected void removeSubstitutionOriginatorsFromDb(UUID worklistItemID, ExtendedConnection con) throws DataSourceException
    {
        // Same batch and closing rules as removeActivityFromDb.
        boolean batchProc = worklistManagerStorage.batchProcessing();

        PreparedStatement stmt = null;
        try
        {
            stmt = con.prepareStatement("DELETE FROM wl_iwlsi WHERE itemID_h = ? AND itemID_l = ?");
            stmt.setLong(1, worklistItemID.getMostSignificantBits());
            stmt.setLong(2, worklistItemID.getLeastSignificantBits());

            if (batchProc)
            {
                worklistManagerStorage.addBatch(stmt);
            }
            else
            {
                stmt.execute();
                stmt = txMgr.close(stmt);
            }
        }
        catch (SQLException ex)
        {
            throw new DataSourceException(ex);
        }
        finally
        {
            if (!batchProc)
            {
                txMgr.closeQuietly(stmt);
            }
        }
    }

    /**
     * Removes all individual worklist settings belonging to the given worklist
     * item from <code>wl_iwlis</code>.
     *
     * @param worklistItemID
     *            the worklist item's id
     * @param con
     *            the connection to possibly use for the DB access
     * @throws DataSourceException
     *             in case of database errors
     */
    protected void removeIndividualSettingsFromDb(UUID worklistItemID, ExtendedConnection con) throws DataSourceException
    {
        // Same batch and closing rules as removeActivityFromDb.
        boolean batchProc = worklistManagerStorage.batchProcessing();

        PreparedStatement stmt = null;
        try
        {
            stmt = con.prepareStatement("DELETE FROM wl_iwlis WHERE itemID_h = ? AND itemID_l = ?");
            stmt.setLong(1, worklistItemID.getMostSignificantBits());
            stmt.setLong(2, worklistItemID.getLeastSignificantBits());

            if (batchProc)
            {
                worklistManagerStorage.addBatch(stmt);
            }
            else
            {
                stmt.execute();
                stmt = txMgr.close(stmt);
            }
        }
        catch (SQLException ex)
        {
            throw new DataSourceException(ex);
        }
        finally
        {
            if (!batchProc)
            {
                txMgr.closeQuietly(stmt);
            }
        }
    }

    /**
     * Get all IDs of worklist items currently stored in the database and cache
     * them.
     *
     * @throws DataSourceException
     *             if any DB problem occurred
     */
    protected void initWorklistItemIdCache() throws DataSourceException
    {
        // Held for the whole reload, including the database read.
        worklistItemsLock.readLock().lock();

        try
        {
            ExtendedConnection con = null;
            Set<UUID> uuids;
            try
            {
                con = txMgr.startTransaction(true);

                try
                {
                    // Collected into a new set and assigned to itemIDs only after the read
                    // succeeded. On a database error the previous set stays in place.
                    Set<UUID> ret = new HashSet<>();
                    PreparedStatement stmt = null;
                    ResultSet rs = null;
                    try
                    {
                        stmt = con.prepareStatement("SELECT idH, idL FROM wl_iwli");
                        // A hint to fetch up to 500 rows per round trip rather than all IDs at
                        // once.
                        stmt.setFetchSize(500);
                        rs = stmt.executeQuery();
                        while (rs.next())
                        {
                            long msb = rs.getLong("idH");
                            long lsb = rs.getLong("idL");
                            UUID worklistItemID = new UUID(msb, lsb);
                            ret.add(worklistItemID);
                        }
                        rs = txMgr.close(rs);
                        stmt = txMgr.close(stmt);
                    }
                    catch (SQLException ex)
                    {
                        throw new DataSourceException(ex);
                    }
                    finally
                    {
                        txMgr.closeQuietly(rs, stmt);
                    }

                    uuids = ret;

                    // Reached only if the query succeeded. closeTransaction in the finally block
                    // runs either way, so a failed read ends the transaction without finishing it.
                    txMgr.finishTransaction();
                }
                finally
                {
                    txMgr.closeTransaction();
                }
            }
            catch (SQLException e)
            {
                String msg = "Cannot retreive the worklist item IDs. An error during a database access occurred.";
                throw new DataSourceException(msg, e);
            }

            this.itemIDs = uuids;
        }
        finally
        {
            worklistItemsLock.readLock().unlock();
        }
    }

    /**
     * Load the worklist item cache initially from the database!
     *
     * @param con
     *            connection to use for DB access
     * @throws DataSourceException
     *             if any DB problem occurred
     */
    protected void initWorklistItemCache(ExtendedConnection con) throws DataSourceException
    {
        // Each related table is read in full once and keyed by item ID. Building an item then
        // takes map lookups instead of one query per item.
        Map<UUID, List<WorklistItem.Delegation>> allDelegationHistories = this.getAllDelegationHistoriesFromDb(con);
        Map<UUID, Pair<Map<Enquiry, Integer>, Enquiry>> allEnquiries = this.getAllEnquriesFromDb(con);
        Map<UUID, UUID[]> allStateWorklistIDs = this.getAllStateWorklistIDFromDb(con);
        Map<UUID, Pair<Set<IndividualWorklistItemSettings>, UUID[]>> allItemSettings = this.getAllIndividualSettingsFromDb(con);
        Map<UUID, Map<UUID, SortedMap<Integer, Collection<QualifiedAgent>>>> allSubstitutionOriginators = this
                .getAllSubstOriginsFromDb(con);

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            /*
             * Read in all the available worklist item data: first the items
             * joined with their activities, then the grouping items.
             */
            String[] sqls = new String[2];
            // The inner join loads only items that have a wl_act row.
            sqls[0] = "SELECT WLI.*, A.*, A.serializedUserAttributes AS actserializedUserAttributes FROM wl_iwli WLI JOIN wl_act A ON WLI.idH = A.idH AND WLI.idL = A.idL ORDER BY WLI.idH ASC, WLI.idL ASC";
            sqls[1] = SQLConstants.QUERY_GET_ALL_GROUPING_ITEMS;

            // False while the first query (plain items) runs and set to true only after it is
            // finished, so only rows of the second query are handled as grouping items. Swapping
            // the two queries would cast plain items to ActivityGroupReference.
            boolean grouping = false;
            for (String sql : sqls)
            {
                stmt = con.prepareStatement(sql);
                stmt.setFetchSize(500);
                rs = stmt.executeQuery();
                while (rs.next())
                {
                    // Read the information relating to the current
                    // worklist item

                    long idh = rs.getLong("idH");
                    long idl = rs.getLong("idL");
                    UUID worklistItemID = new UUID(idh, idl);

                    List<WorklistItem.Delegation> delegationHistory = allDelegationHistories.get(worklistItemID);
                    // Items missing from the preloaded maps get empty defaults here and below.
                    if (delegationHistory == null)
                    {
                        // Some items don't have any entry
                        delegationHistory = new ArrayList<>();
                    }

                    Pair<Map<Enquiry, Integer>, Enquiry> enquiries = allEnquiries.get(worklistItemID);
                    Map<Enquiry, Integer> enquiryStack;
                    Enquiry repliedEnquiry;

                    if (enquiries != null)
                    {
                        enquiryStack = enquiries.getFirst();
                        repliedEnquiry = enquiries.getSecond();
                    }
                    else
                    {
                        // This map cannot be modified. Every item without enquiries gets this
                        // unmodifiable map.
                        enquiryStack = Collections.emptyMap();
                        repliedEnquiry = null;
                    }

                    // No default here: an item without state worklist rows passes null on.
                    UUID[] stateWorklistIDs = allStateWorklistIDs.get(worklistItemID);

                    Pair<Set<IndividualWorklistItemSettings>, UUID[]> itemSettings = allItemSettings.get(worklistItemID);
                    UUID[] worklistIDs;
                    Set<IndividualWorklistItemSettings> individualSettings;
                    if (itemSettings != null)
                    {
                        worklistIDs = itemSettings.getSecond();
                        individualSettings = itemSettings.getFirst();
                    }
                    else
                    {
                        // An item without settings gets no worklist IDs and a new, modifiable
                        // settings set.
                        worklistIDs = new UUID[0];
                        individualSettings = new HashSet<>();
                    }

                    Map<UUID, SortedMap<Integer, Collection<QualifiedAgent>>> substitutionOriginators = allSubstitutionOriginators
                            .get(worklistItemID);
                    if (substitutionOriginators == null)
                    {
                        substitutionOriginators = new HashMap<>();
                    }

                    // Stays null for plain items. Only grouping items carry a worklist ID, read
                    // from their own row.
                    UUID worklistId = null;
                    InternalWorklistItem worklistItem = this.createWorklistItemFromResultSet(rs, worklistItemID, delegationHistory,
                            enquiryStack, repliedEnquiry, stateWorklistIDs, worklistIDs, individualSettings, substitutionOriginators);

                    if (grouping)
                    {
                        // Read the grouping specific information and cache
                        // it, but only if something relevant is available.

                        ActivityGroupReference agr = (ActivityGroupReference) worklistItem.getActivityReference();

                        UUID groupId = agr.getGroupId();
                        if (groupId != null)
                        {
                            // groupIds and groupDetails map in both directions. Several items of
                            // the same group write the same pair again. If two group IDs share
                            // name and execution context, groupIds keeps only the last ID, while
                            // groupDetails keeps both.
                            Pair<String, String> pair = Pair.pair(agr.getGroupName(), agr.getGroupExecutionContext());

                            this.groupIds.put(pair, groupId);
                            this.groupDetails.put(groupId, pair);
                        }

                        long worklistIDh = rs.getLong("worklistID_h");
                        long worklistIDl = rs.getLong("worklistID_l");
                        worklistId = new UUID(worklistIDh, worklistIDl);
                    }

                    this.createWorklistItemCacheEntry(worklistItem, worklistId);
                }

                rs = txMgr.close(rs);
                stmt = txMgr.close(stmt);

                // Everything read after the first query is grouping data.
                grouping = true;
            }
        }
        catch (SQLException ex)
        {
            throw new DataSourceException(ex);
        }
        catch (URISyntaxException urise)
        {
            throw new DataSourceException(urise);
        }
        finally
        {
            txMgr.closeQuietly(rs, stmt);
        }
    }


    /**
     * Get delegation histories for all worklist items.
     *
     * @param con
     *            connection used for data access
     * @return delegation histories belonging to the respective IDs
     * @throws DataSourceException
     *             if any DB problem occurred
     */
    protected Map<UUID, List<WorklistItem.Delegation>> getAllDelegationHistoriesFromDb(ExtendedConnection con) throws DataSourceException
    {
        Map<UUID, List<WorklistItem.Delegation>> res = new HashMap<>();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            // The grouping below depends on this ordering. All rows of one item must be adjacent
            // and in ascending seqNr order; otherwise one item's history would be split and a
            // later put would replace the earlier part. A delegation without any wl_hasdr row is
            // dropped by the inner join.
            stmt = con.prepareStatement("SELECT * "
                    + "FROM wl_del DEL "
                    + " JOIN wl_hasdr REC "
                    + " ON DEL.itemID_h = REC.itemID_h "
                    + "AND DEL.itemID_l = REC.itemID_l "
                    + "AND DEL.seqNr = REC.seqNr "
                    + "ORDER BY DEL.itemID_h ASC, DEL.itemID_l, DEL.seqNr ASC");
            stmt.setFetchSize(500);
            rs = stmt.executeQuery();

            // Rows arrive sorted by item, then by sequence number, with one row per recipient
            // because of the join with wl_hasdr. The outer loop builds one item's history, the
            // middle loop one delegation and the inner loop its recipients. Each loop stops once
            // the row just fetched has a different key, so that row starts the next group instead
            // of being skipped.
            boolean more = rs.next();
            while (more)
            {
                long idh = rs.getLong("itemID_h");
                long idl = rs.getLong("itemID_l");
                UUID currentItemID = new UUID(idh, idl);
                UUID newItemID = currentItemID;
                List<WorklistItem.Delegation> history = new ArrayList<>();;

                do
                {
                    // The delegator columns are read only from the first row of a delegation; the
                    // following rows with the same seqNr differ only in the recipient columns.
                    int seqNr = rs.getInt("seqNr");
                    long delAgentID = rs.getLong("delegatorAgentID");
                    long delOrgPosID = rs.getLong("delegatorOrgPositionID");
                    String delAgentName = rs.getString("delegatorAgentName");
                    String delOrgPosName = rs.getString("delegatorOrgPositionName");
                    String delComment = SQLTools.readEmptyEscapedString(rs, "comment_");

                    Set<QualifiedAgent> recipients = new HashSet<>();
                    int newSeqNr = seqNr;
                    do
                    {
                        long recAgentID = rs.getLong("agentID");
                        long recOrgPosID = rs.getLong("orgPositionID");
                        String recAgentName = rs.getString("agentName");
                        String recOrgPosName = rs.getString("orgPositionName");

                        QualifiedAgent recipient = QualifiedAgent.create(recAgentID, recAgentName, recOrgPosID, recOrgPosName);

                        recipients.add(recipient);

                        more = rs.next();
                        if (more)
                        {
                            long newIDh = rs.getLong("itemID_h");
                            long newIDl = rs.getLong("itemID_l");
                            newItemID = new UUID(newIDh, newIDl);
                            newSeqNr = rs.getInt("seqNr");
                        }
                    }
                    while (more && seqNr == newSeqNr && currentItemID.equals(newItemID));

                    QualifiedAgent delQA = QualifiedAgent.create(delAgentID, delAgentName, delOrgPosID, delOrgPosName);
                    history.add(wlm.createDelegation(delQA, recipients, delComment));

                    // The current row already belongs to the next item, or no row is left, so the
                    // finished history is stored. The outer loop then reads the item ID from that
                    // row.
                    if (!more || !currentItemID.equals(newItemID))
                    {
                        res.put(currentItemID, history);
                        break;
                    }
                }
                while (true);
            }

            rs = txMgr.close(rs);
            stmt = txMgr.close(stmt);

            return res;
        }
        catch (SQLException ex)
        {
            throw new DataSourceException(ex);
        }
        finally
        {
            txMgr.closeQuietly(rs, stmt);
        }
    }

    /**
     * Retrieves all enquiries and replied enquiries for all worklist items.
     *
     * @param con
     *            connection used for data access
     * @return the respective enquiry stack and replied enquiry
     * @throws DataSourceException
     *             if any DB problem occurred
     */
    protected Map<UUID, Pair<Map<Enquiry, Integer>, Enquiry>> getAllEnquriesFromDb(ExtendedConnection con) throws DataSourceException
    {
        try
        {
            Map<UUID, Pair<Map<Enquiry, Integer>, Enquiry>> res = new HashMap<>();

            String sql = "SELECT ENQ.*, agentID, orgPositionID, agentName, orgPositionName "
                    + "FROM wl_enq ENQ JOIN wl_haser REC ON ENQ.itemID_h = REC.itemID_h AND ENQ.itemID_l = REC.itemID_l AND ENQ.seqNr = REC.seqNr "
                    + "ORDER BY ENQ.itemID_h ASC, ENQ.itemID_l ASC, ENQ.seqNr ASC";

            // the wrappers close the statement and result set quietly, logging problems
            try (IoTools.Quiet<PreparedStatement> quietStmt = IoTools.quiet(logger, con.prepareStatement(sql)))
            {
                PreparedStatement stmt = quietStmt.getWrapped();
                stmt.setFetchSize(500);

                try (IoTools.Quiet<ResultSet> quietRs = IoTools.quiet(logger, stmt.executeQuery()))
                {
                    ResultSet rs = quietRs.getWrapped();
                    // Same nested grouping as the delegation histories: item, then enquiry seqNr,
                    // then one row per recipient from wl_haser. The query's ORDER BY keeps each
                    // group's rows adjacent.
                    boolean more = rs.next();
                    while (more)
                    {
                        long idh = rs.getLong("itemID_h");
                        long idl = rs.getLong("itemID_l");
                        UUID currentItemID = new UUID(idh, idl);
                        UUID newItemID = currentItemID;
                        // Keeps the open enquiries in ascending seqNr order, the order the query
                        // returns them. Each value is the substitution level, or null if none was
                        // stored.
                        Map<Enquiry, Integer> enquiries = new LinkedHashMap<>();
                        Enquiry repliedEnquiry = null;

                        do
                        {
                            int seqNr = rs.getInt("seqNr");
                            long originatorAgentID = rs.getLong("originatorAgentID");
                            long originatorOrgPosID = rs.getLong("originatorOrgPositionID");
                            String originatorAgentName = rs.getString("originatorAgentName");
                            String originatorOrgPosName = rs.getString("originatorOrgPositionName");
                            String question = rs.getString("question");
                            Integer substLevel = rs.getInt("substLevel");
                            // getInt returns 0 for SQL NULL, so wasNull is what tells a missing
                            // level apart from a real level of 0.
                            if (rs.wasNull())
                            {
                                substLevel = null;
                            }

                            QualifiedAgent originator = QualifiedAgent.create(originatorAgentID, originatorAgentName, originatorOrgPosID,
                                    originatorOrgPosName);

                            boolean hasReply = rs.getBoolean("hasReply");
                            String reply = null;
                            QualifiedAgent replier = null;
                            if (hasReply)
                            {
                                reply = rs.getString("reply");
                                // A replied enquiry whose reply text is NULL keeps an empty reply,
                                // so hasReply alone decides which kind of enquiry is built.
                                if (reply == null)
                                {
                                    reply = "";
                                }

                                long replierAgentID = rs.getLong("replierAgentID");
                                long replierOrgPosID = rs.getLong("replierOrgPositionID");
                                String replierAgentName = rs.getString("replierAgentName");
                                String replierOrgPosName = rs.getString("replierOrgPositionName");

                                replier = QualifiedAgent.create(replierAgentID, replierAgentName, replierOrgPosID, replierOrgPosName);
                            }

                            Set<QualifiedAgent> recipients = new HashSet<>();
                            int newSeqNr = seqNr;
                            do
                            {
                                long agentID = rs.getLong("agentID");
                                long orgPosID = rs.getLong("orgPositionID");
                                String agentName = rs.getString("agentName");
                                String orgPosName = rs.getString("orgPositionName");

                                QualifiedAgent recipient = QualifiedAgent.create(agentID, agentName, orgPosID, orgPosName);

                                recipients.add(recipient);

                                more = rs.next();
                                if (more)
                                {
                                    long newIDh = rs.getLong("itemID_h");
                                    long newIDl = rs.getLong("itemID_l");
                                    newItemID = new UUID(newIDh, newIDl);
                                    newSeqNr = rs.getInt("seqNr");
                                }
                            }
                            while (more && newSeqNr == seqNr && currentItemID.equals(newItemID));

                            // Only one replied enquiry is kept per item. If there are several, the
                            // one with the highest seqNr wins because each overwrites the one
                            // before. Replied enquiries never enter the stack.
                            if (hasReply)
                            {
                                repliedEnquiry = execFact.createEnquiry(originator, recipients, question, reply, replier);
                            }
                            else
                            {
                                enquiries.put(execFact.createEnquiry(originator, recipients, question), substLevel);
                            }

                            // Put again after every enquiry with the same map object, so the entry
                            // ends up with the full stack and the last replied enquiry.
                            res.put(currentItemID, new Pair<>(enquiries, repliedEnquiry));
                        }
                        while (more && currentItemID.equals(newItemID));
                    }
                }
            }
            catch (SQLException ex)
            {
                throw new DataSourceException(ex);
            }

            return res;
        }
        catch (Throwable undeclared)
        {
            throw rethrow$(undeclared);
        }
    }

    /**
     * Get the state worklist IDs of all worklist items.
     *
     * @param con
     *            connection used for database access
     * @return a map of the worklist item IDs to their state worklist IDs
     * @throws DataSourceException
     *             if any DB problem occurred
     */
    protected Map<UUID, UUID[]> getAllStateWorklistIDFromDb(ExtendedConnection con) throws DataSourceException
    {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Map<UUID, UUID[]> res = new HashMap<>();

        try
        {
            // Sorted by item only, so the IDs of one item come in whatever order the database
            // returns them.
            stmt = con.prepareStatement("SELECT ASW.itemID_h, ASW.itemID_l,idH, idL "
                    + "FROM wl_asw ASW "
                    + "ORDER BY ASW.itemID_h ASC, ASW.itemID_l ASC");
            stmt.setFetchSize(500);
            rs = stmt.executeQuery();

            boolean more = rs.next();
            while (more)
            {
                long idh = rs.getLong("itemID_h");
                long idl = rs.getLong("itemID_l");
                UUID currentItemID = new UUID(idh, idl);
                UUID newItemID = currentItemID;
                List<UUID> worklistIDs = new ArrayList<>();

                do
                {
                    worklistIDs.add(new UUID(rs.getLong("idH"), rs.getLong("idL")));
                    more = rs.next();
                    if (more)
                    {
                        long newIDh = rs.getLong("itemID_h");
                        long newIDl = rs.getLong("itemID_l");
                        newItemID = new UUID(newIDh, newIDl);
                    }
                }
                while (more && currentItemID.equals(newItemID));

                // Copies the collected IDs in the order they were read.
                UUID[] availabeStateWorklistIDs = new UUID[worklistIDs.size()];
                for (int i = 0; i < worklistIDs.size(); i++)
                {
                    availabeStateWorklistIDs[i] = worklistIDs.get(i);
                }

                if (availabeStateWorklistIDs.length == 0)
                {
                    availabeStateWorklistIDs = null;
                }

                // Items without any wl_asw row get no entry here, so a lookup for them yields
                // null.
                res.put(currentItemID, availabeStateWorklistIDs);
            }

            rs = txMgr.close(rs);
            stmt = txMgr.close(stmt);

            return res;
        }
        catch (SQLException ex)
        {
            throw new DataSourceException(ex);
        }
        finally
        {
            txMgr.closeQuietly(rs, stmt);
        }
    }
}
