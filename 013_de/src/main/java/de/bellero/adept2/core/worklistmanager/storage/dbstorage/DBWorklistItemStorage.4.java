package de.bellero.adept2.core.worklistmanager.storage.dbstorage;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.SQLTools;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.core.transactionmanager.defaultimplementation.ThreadTxManager;
import de.bellero.adept2.core.worklistmanager.storage.WorklistItemStorage;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.worklistmodel.ActivityGroupReference;
import de.bellero.adept2.model.worklistmodel.IndividualWorklistItemSettings;
import de.bellero.adept2.model.worklistmodel.InternalWorklistItem;
import de.bellero.adept2.model.worklistmodel.WorklistItem;
import de.bellero.adept2.model.worklistmodel.WorklistModelFactory;
import de.bellero.adept2.model.worklistmodel.xml.WorklistModelXMLExport;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.CollectionTools;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.io.IoTools;
import de.bellero.adept2.util.types.Pair;
import java.net.URISyntaxException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.UUID;
import java.util.logging.Logger;

import org.w3c.dom.Document;

/**
 * Worklist item storage backed by a database.
 */
public class DBWorklistItemStorage implements WorklistItemStorage {

    protected final Logger           logger;
    protected final WorklistModelFactory wlm;
    protected final ExecutionFactory execFact;
    protected final ThreadTxManager txMgr;
    private final WorklistModelXMLExport xmlExport;

    /**
     * Moves the cursor once. With no row the result is null; otherwise the cursor stays on that
     * row while the related tables are read over the same connection and the item is built from
     * it.
     */
    protected InternalWorklistItem getWorklistItemFromResultSet(UUID worklistItemID, ResultSet rs, ExtendedConnection con)
            throws DataSourceException {
        try {
            if (!rs.next()) {
                return null;
            }

            List<WorklistItem.Delegation> delegationHistory = getDelegationHistoryFromDb(worklistItemID, con);
            Pair<Map<Enquiry, Integer>, Enquiry> enquries = getEnquriesFromDb(worklistItemID, con);
            Map<Enquiry, Integer> enquiryStack = enquries.getFirst();
            Enquiry repliedEnquiry = enquries.getSecond();

            UUID[] stateWorklistIDs = getAvailableStateWorklistIDFromDb(worklistItemID, con);

            Pair<Set<IndividualWorklistItemSettings>, UUID[]> itemSettings = getIndividualSettingsFromDb(worklistItemID,
                    con);
            UUID[] worklistIDs = itemSettings.getSecond();
            Set<IndividualWorklistItemSettings> individualSettings = itemSettings.getFirst();
            Map<UUID, SortedMap<Integer, Collection<QualifiedAgent>>> substitutionOriginators = this.getSubstOriginsFromDb(worklistItemID, con);
            
            InternalWorklistItem ret = createWorklistItemFromResultSet(rs, worklistItemID, delegationHistory, enquiryStack, repliedEnquiry,
                    stateWorklistIDs, worklistIDs, individualSettings, substitutionOriginators);
            
            return ret;

        } catch (SQLException ex) {
            throw new DataSourceException(ex);
        } catch (URISyntaxException urise) {
            throw new DataSourceException(urise);
        }
    }

    /**
     * Reads the individual worklist item settings and the IDs of the worklists to which the item belongs from the database.
     * Settings are only read for rows which are not marked as empty.
     * 
     * @param id the worklist item ID
     * @param con the connection
     * @return {@link Pair}<{@link Set}<{@link IndividualWorklistItemSettings}>, {@link UUID}[]> containing the individual settings and the worklist IDs
     * @throws DataSourceException
     */
    protected Pair<Set<IndividualWorklistItemSettings>, UUID[]> getIndividualSettingsFromDb(UUID id,
            ExtendedConnection con) throws DataSourceException {
        Set<IndividualWorklistItemSettings> settings = new HashSet<>();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<UUID> worklistIDs = new ArrayList<>();
        try {
            stmt = con.prepareStatement("SELECT * FROM wl_iwlis WHERE itemID_h = ? AND itemID_l = ?");
            stmt.setFetchSize(25);
            // UUIDs are stored as two signed longs, with the most significant half in the _h
            // column and the least significant half in the _l column.
            stmt.setLong(1, id.getMostSignificantBits());
            stmt.setLong(2, id.getLeastSignificantBits());
            rs = stmt.executeQuery();
            while (rs.next()) {
                long msb = rs.getLong("worklistID_h");
                long lsb = rs.getLong("worklistID_l");
                UUID worklistID = new UUID(msb, lsb);

                // Rows flagged empty still record worklist membership. Only their settings are
                // skipped, so the ID array can be longer than the settings set.
                if (!rs.getBoolean("isEmpty")) {
                    readIndItemSettings(settings, worklistID, rs);
                }

                worklistIDs.add(worklistID);
            }
            // The normal path closes explicitly and keeps what close hands back, and closeQuietly
            // in finally covers the exception path.
            rs = txMgr.close(rs);
            stmt = txMgr.close(stmt);
        } catch (SQLException ex) {
            throw new DataSourceException(ex);
        } finally {
            txMgr.closeQuietly(rs, stmt);
        }
        return new Pair<>(settings, (UUID[]) ArrayTools.toArray(worklistIDs, UUID.class));
    }

    @Deprecated(since="16.0.0", forRemoval=true)
    protected Map<UUID, Set<QualifiedAgent>> getSubstitutionOriginatorsFromDb(UUID id, ExtendedConnection con) throws DataSourceException {
    	Map<UUID, SortedMap<Integer, Collection<QualifiedAgent>>> worklists = this.getSubstOriginsFromDb(id, con);
    	Map<UUID, Set<QualifiedAgent>> ret = new HashMap<>(worklists.size());
    	for (Map.Entry<UUID, SortedMap<Integer, Collection<QualifiedAgent>>> worklist : worklists.entrySet()) {
    		// Merges the recipients of all substitution levels into one set per worklist. The
    		// level information is lost, and an agent present on several levels appears once.
    		Collection<QualifiedAgent> origins = worklist.getValue().values().stream().reduce(new HashSet<>(), (r, c) -> {r.addAll(c); return r;});
    		ret.put(worklist.getKey(), CollectionTools.castOrCreateSet(origins));
    	}
    	return ret;
    }
    
    /**
     * Retrieves the originators for substitution from the database for the given item ID.
     */
    protected Map<UUID, SortedMap<Integer, Collection<QualifiedAgent>>> getSubstOriginsFromDb(UUID id, ExtendedConnection con) throws DataSourceException {
    	// Map.get returns null when the loaded map has no entry for this item ID.
    	return this.getSubstitutionOriginators(con, id).get(id);
    }

    protected List<WorklistItem.Delegation> getDelegationHistoryFromDb(UUID id, ExtendedConnection con) throws DataSourceException {
        List<WorklistItem.Delegation> history = new ArrayList<WorklistItem.Delegation>();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // @formatter:off
            stmt = con.prepareStatement("SELECT * FROM wl_del DEL"
                                      + " JOIN wl_hasdr REC"
                                      + " ON DEL.itemID_h = REC.itemID_h AND DEL.itemID_l = REC.itemID_l AND DEL.seqNr = REC.seqNr"
                                      + " WHERE DEL.itemID_h = ? AND DEL.itemID_l = ?"
                                      + " ORDER BY DEL.seqNr ASC");
            // @formatter:on
            stmt.setFetchSize(20000);
            stmt.setLong(1, id.getMostSignificantBits());
            stmt.setLong(2, id.getLeastSignificantBits());
            rs = stmt.executeQuery();
            // The join yields one row per recipient and rows arrive ordered by seqNr, so
            // consecutive rows with the same seqNr make up one delegation. For example, seqNr
            // values 1, 1, 2 give two delegations, with two recipients and one recipient. A
            // delegation with no recipient row produces no joined row and is not returned.
            boolean more = rs.next();
            while (more) {
                // Delegator and comment are taken from the first row of a group. After the inner
                // loop ends, the cursor already sits on the first row of the next group, so the
                // outer loop must not call next() again.
                int seqNr = rs.getInt("seqNr");
                long delAgentID = rs.getLong("delegatorAgentID");
                long delOrgPosID = rs.getLong("delegatorOrgPositionID");
                String delAgentName = rs.getString("delegatorAgentName");
                String delOrgPosName = rs.getString("delegatorOrgPositionName");
                String delComment = SQLTools.readEmptyEscapedString(rs, "comment_");
                QualifiedAgent delQA = QualifiedAgent.create(delAgentID, delAgentName, delOrgPosID, delOrgPosName);

                Set<QualifiedAgent> recipients = new HashSet<>();
                int newSeqNr = seqNr;
                while (true) {
                    long recAgentID = rs.getLong("agentID");
                    long recOrgPosID = rs.getLong("orgPositionID");
                    String recAgentName = rs.getString("agentName");
                    String recOrgPosName = rs.getString("orgPositionName");
                    QualifiedAgent recipient = QualifiedAgent.create(recAgentID, recAgentName, recOrgPosID, recOrgPosName);
                    recipients.add(recipient);
                    more = rs.next();
                    if (more) {
                        newSeqNr = rs.getInt("seqNr");
                    }
                    // The group is complete when the rows run out or the seqNr changes. The
                    // collected recipients go into one delegation, and a fresh set is built for
                    // the next group.
                    if (!more || (seqNr != newSeqNr)) {
                        history.add(wlm.createDelegation(delQA, recipients, delComment));
                        break;
                    }
                }
            }
            rs = txMgr.close(rs);
            stmt = txMgr.close(stmt);
        } catch (SQLException ex) {
            throw new DataSourceException(ex);
        } finally {
            txMgr.closeQuietly(rs, stmt);
        }

        return history;
    }

    protected Pair<Map<Enquiry, Integer>, Enquiry> getEnquriesFromDb(UUID id, ExtendedConnection con) throws DataSourceException {
        Map<Enquiry, Integer> enquiries = new LinkedHashMap<>();
        Enquiry repliedEnquiry = null;

        // Statement and result set are wrapped so try-with-resources closes them, with close
        // failures going to the logger instead of replacing an exception thrown in the body.
        try (IoTools.Quiet<PreparedStatement> qs = IoTools.quiet(logger,
                con.prepareStatement("SELECT ENQ.*, agentID, orgPositionID, agentName, orgPositionName FROM wl_enq ENQ JOIN wl_haser REC ON ENQ.itemID_h = REC.itemID_h AND ENQ.itemID_l = REC.itemID_l AND ENQ.seqNr = REC.seqNr WHERE ENQ.itemID_h = ? AND ENQ.itemID_l = ? ORDER BY ENQ.seqNr ASC"))) {
            PreparedStatement stmt = qs.getWrapped();
            stmt.setFetchSize(25);
            stmt.setLong(1, id.getMostSignificantBits());
            stmt.setLong(2, id.getLeastSignificantBits());

            try (IoTools.Quiet<ResultSet> qrs = IoTools.quiet(logger, stmt.executeQuery())) {
                ResultSet rs = qrs.getWrapped();
                boolean more = rs.next();
                while (more) {
                    long originatorAgentID = rs.getLong("originatorAgentID");
                    long originatorOrgPosID = rs.getLong("originatorOrgPositionID");
                    String originatorAgentName = rs.getString("originatorAgentName");
                    String originatorOrgPosName = rs.getString("originatorOrgPositionName");
                    String question = rs.getString("question");
                    int seqNr = rs.getInt("seqNr");
                    // getInt returns 0 for SQL NULL, so wasNull is needed to keep "no substitution
                    // level" distinct from level 0.
                    Integer substLevel = rs.getInt("substLevel");
                    if(rs.wasNull()){
                    	substLevel = null;
                    }
                    QualifiedAgent originator = QualifiedAgent.create(originatorAgentID, originatorAgentName, originatorOrgPosID,
                            originatorOrgPosName);
                    boolean hasReply = rs.getBoolean("hasReply");
                    String reply = null;
                    QualifiedAgent replier = null;
                    if (hasReply) {
                        reply = rs.getString("reply");
                        // A stored reply may be NULL. It becomes "" so that a replied enquiry
                        // always carries a non-null reply.
                        if (reply == null) {
                            reply = "";
                        }

                        long replierAgentID = rs.getLong("replierAgentID");
                        long replierOrgPosID = rs.getLong("replierOrgPositionID");
                        String replierAgentName = rs.getString("replierAgentName");
                        String replierOrgPosName = rs.getString("replierOrgPositionName");
                        replier = QualifiedAgent.create(replierAgentID, replierAgentName, replierOrgPosID, replierOrgPosName);
                    }

                    // Recipients are grouped by seqNr just as in the delegation history. When the
                    // do-while ends, the cursor is on the next enquiry's first row, or past the
                    // end.
                    Set<QualifiedAgent> recipients = new HashSet<>();
                    int newSeqNr = seqNr;
                    do {
                        long agentID = rs.getLong("agentID");
                        long orgPosID = rs.getLong("orgPositionID");
                        String agentName = rs.getString("agentName");
                        String orgPosName = rs.getString("orgPositionName");
                        recipients.add(QualifiedAgent.create(agentID, agentName, orgPosID, orgPosName));

                        more = rs.next();
                        if (more) {
                            newSeqNr = rs.getInt("seqNr");
                        }
                    } while (more && (newSeqNr == seqNr));

                    // Only one replied enquiry is returned. If several rows have a reply, the one
                    // with the highest seqNr wins. Unreplied enquiries keep seqNr order because
                    // the map is a LinkedHashMap.
                    if (hasReply) {
                        repliedEnquiry = execFact.createEnquiry(originator, recipients, question, reply, replier);
                    } else {
                        enquiries.put(execFact.createEnquiry(originator, recipients, question), substLevel);
                    }
                }
            }
        } catch (SQLException ex) {
            throw new DataSourceException(ex);
        }
        return new Pair<>(enquiries, repliedEnquiry);
    }

    /**
     * Returns null rather than an empty array when the item has no available state worklists.
     * createWorklistItemInDb stores this distinction as the itemStored flag.
     */
    protected UUID[] getAvailableStateWorklistIDFromDb(UUID id, ExtendedConnection con) throws DataSourceException {
        PreparedStatement stmt = null;
        ResultSet rs = null;

        UUID[] availabeStateWorklistIDs;
        try {
            stmt = con.prepareStatement("SELECT idH, idL FROM wl_asw ASW WHERE ASW.itemID_h = ? AND ASW.itemID_l = ?");
            stmt.setFetchSize(500);
            stmt.setLong(1, id.getMostSignificantBits());
            stmt.setLong(2, id.getLeastSignificantBits());
            rs = stmt.executeQuery();

            List<UUID> worklistIDs = new ArrayList<>();
            while (rs.next()) {
                worklistIDs.add(new UUID(rs.getLong("idH"), rs.getLong("idL")));
            }

            availabeStateWorklistIDs = new UUID[worklistIDs.size()];
            for (int i = 0; i < worklistIDs.size(); i++) {
                availabeStateWorklistIDs[i] = worklistIDs.get(i);
            }
            rs = txMgr.close(rs);
            stmt = txMgr.close(stmt);
        } catch (SQLException ex) {
            throw new DataSourceException(ex);
        } finally {
            txMgr.closeQuietly(rs, stmt);
        }

        if (availabeStateWorklistIDs.length == 0) {
            // if there are no available state worklists for this item, availabeStateWorklistIDs will be null,
            // not an empty array
            availabeStateWorklistIDs = null;
        }
        return availabeStateWorklistIDs;
    }

    /**
     * Empty maps are stored as NULL blobs rather than empty XML documents, so the read side must
     * treat a NULL blob as an empty map.
     */
    protected void createWorklistItemInDb(InternalWorklistItem worklistItem, ExtendedConnection con) throws DataSourceException {
        PreparedStatement stmt = null;
        try {
            Map<String, String> attributes = worklistItem.getUserAttributes();
            Document userAttributes = null;
            if (attributes.size() > 0) {
                userAttributes = xmlExport.getDocumentForUserAttributes(attributes);
            }
            Map<String, Set<String>> plugins = worklistItem.getSupportedPlugins();
            Document supportedPlugins = null;
            if (plugins.size() > 0) {
                supportedPlugins = xmlExport.getDocumentForSupportedPlugins(plugins);
            }
            Map<String, PluginData> pluginDatas = worklistItem.getPluginDatas();
            Document pluginData = null;
            if (pluginDatas.size() > 0) {
                pluginData = xmlExport.getDocumentForPluginDatas(pluginDatas);
            }
            long assignedAgentID = 0;
            long assignedOrgPosID = 0;
            String assignedAgentName = null;
            String assignedOrgPosName = null;
            QualifiedAgent assignedAgent = worklistItem.getAssignedAgent();
            if (assignedAgent != null) {
                assignedAgentID = assignedAgent.getAgentID();
                assignedOrgPosID = assignedAgent.getOrgPositionID();
                assignedAgentName = assignedAgent.getAgentUserName();
                assignedOrgPosName = assignedAgent.getOrgPositionName();
            }

            // The 37 placeholders are bound by position in the order of this column list. Adding
            // or moving a column means renumbering every later index below.
            stmt = con.prepareStatement("INSERT INTO wl_iwli (idH, idL, title, description, iconIDH, iconIDL, groupID_h, groupID_l, processType, processTemplateVersion, processTemplateName, processInstanceName, state, suppressed, priority, complexity, activationDate, assignmentDate, escalationDate, dueDate, assignedAgentID, assignedOrgPositionID, assignedAgentName, assignedOrgPositionName, currentEscalationLevel, currentDelegationLevel, serializedUserAttributes, staffAssignmentRule, escalationHandlingProcedureID, distribHandlingProcedureID, delegationHandlingProcedureID, availableStateDelegationIndex, parameterDataContext, activityType, supportedPlugins, pluginDatas, itemStored) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
            stmt.setLong(1, worklistItem.getID().getMostSignificantBits());
            stmt.setLong(2, worklistItem.getID().getLeastSignificantBits());
            stmt.setString(3, worklistItem.getTitle());

            if (worklistItem.getDescription() != null) {
                stmt.setString(4, worklistItem.getDescription());
            } else {
                stmt.setNull(4, java.sql.Types.VARCHAR);
            }
            if (worklistItem.getIconID() != null) {
                stmt.setLong(5, worklistItem.getIconID().getMostSignificantBits());
                stmt.setLong(6, worklistItem.getIconID().getLeastSignificantBits());
            } else {
                stmt.setNull(5, java.sql.Types.BIGINT);
                stmt.setNull(6, java.sql.Types.BIGINT);
            }

            if (worklistItem.getGroupId() != null) {
                stmt.setLong(7, worklistItem.getGroupId().getMostSignificantBits());
                stmt.setLong(8, worklistItem.getGroupId().getLeastSignificantBits());
            } else {
                stmt.setNull(7, java.sql.Types.BIGINT);
                stmt.setNull(8, java.sql.Types.BIGINT);
            }
            if (worklistItem.getProcessType() != null) {
                stmt.setString(9, worklistItem.getProcessType());
            } else {
                stmt.setNull(9, java.sql.Types.VARCHAR);
            }
            if (worklistItem.getProcessTemplateVersion() != null) {
                stmt.setString(10, worklistItem.getProcessTemplateVersion());
            } else {
                stmt.setNull(10, java.sql.Types.VARCHAR);
            }
            stmt.setString(11, worklistItem.getProcessTemplateName());
            stmt.setString(12, worklistItem.getProcessInstanceName());

            // The state goes in as its toString text, so the reader must parse the same
            // representation.
            stmt.setString(13, worklistItem.getState().toString());
            stmt.setBoolean(14, worklistItem.isSuppressed());

            stmt.setInt(15, worklistItem.getPriority());
            stmt.setLong(16, worklistItem.getComplexity());
            stmt.setLong(17, worklistItem.getActivationDate());
            stmt.setLong(18, worklistItem.getAssignmentDate());
            stmt.setLong(19, worklistItem.getEscalationDate());
            stmt.setLong(20, worklistItem.getDueDate());
            // Without an assigned agent, both IDs are written as SQL NULL instead of the 0
            // defaults, and setString stores the null names as NULL.
            if (assignedAgent == null) {
                stmt.setNull(21, java.sql.Types.BIGINT);
                stmt.setNull(22, java.sql.Types.BIGINT);
            } else {
                stmt.setLong(21, assignedAgentID);
                stmt.setLong(22, assignedOrgPosID);
            }
            stmt.setString(23, assignedAgentName);
            stmt.setString(24, assignedOrgPosName);
            stmt.setInt(25, worklistItem.getCurrentEscalationLevel());
            stmt.setInt(26, worklistItem.getCurrentDelegationLevel());

            DBStorageTools.setStatementBlobParameter(stmt, 27, userAttributes);

            stmt.setString(28, worklistItem.getStaffAssignmentRule());
            if (worklistItem.getEscalationHandlingProcedureID() != null) {
                stmt.setString(29, worklistItem.getEscalationHandlingProcedureID());
            } else {
                stmt.setNull(29, java.sql.Types.LONGVARCHAR);
            }
            if (worklistItem.getDistributionHandlingProcedureID() != null) {
                stmt.setString(30, worklistItem.getDistributionHandlingProcedureID());
            } else {
                stmt.setNull(30, java.sql.Types.LONGVARCHAR);
            }
            if (worklistItem.getDelegationHandlingProcedureID() != null) {
                stmt.setString(31, worklistItem.getDelegationHandlingProcedureID());
            } else {
                stmt.setNull(31, java.sql.Types.LONGVARCHAR);
            }
            stmt.setInt(32, worklistItem.getAvailableStateDelegationIndex());
            // parameterDataContext is always written as NULL here.
            DBStorageTools.setStatementBlobParameter(stmt, 33, null);
            stmt.setString(34, worklistItem.getActivityReference().getActivityReferenceType());
            DBStorageTools.setStatementBlobParameter(stmt, 35, supportedPlugins);
            DBStorageTools.setStatementBlobParameter(stmt, 36, pluginData);
            // itemStored is derived from the item's available state worklist IDs being non-null,
            // matching the null-for-empty rule of getAvailableStateWorklistIDFromDb.
            stmt.setBoolean(37, (worklistItem.getAvailableStateWorklistIDs() != null));
            stmt.execute();
            stmt = txMgr.close(stmt);

        } catch (SQLException ex) {
            throw new DataSourceException(ex);
        } finally {
            txMgr.closeQuietly(stmt);
        }
    }

    /**
     * Precondition: the item's activity reference must be an ActivityGroupReference, or the cast
     * fails with ClassCastException. Its user attributes are taken from the activity reference,
     * not from the item.
     */
    protected void createGroupingItemInDb(InternalWorklistItem item, UUID worklistId, ExtendedConnection con)
            throws DataSourceException {
        PreparedStatement stmt = null;
        try {
            Map<String, String> attributes = item.getActivityReference().getUserAttributes();
            Document userAttributes = null;
            if (attributes.size() > 0) {
                userAttributes = xmlExport.getDocumentForUserAttributes(attributes);
            }

            stmt = con.prepareStatement(SQLConstants.QUERY_INSERT_GROUPING_ITEM);
            ActivityGroupReference ref = (ActivityGroupReference) item.getActivityReference();
            // Bound in order: worklist ID at 1-2, item ID at 3-4, group ID at 5-6, and the
            // attribute blob at 7. The variable id is reused for each pair.
            UUID id = worklistId;
            stmt.setLong(1, id.getMostSignificantBits());
            stmt.setLong(2, id.getLeastSignificantBits());
            id = item.getID();
            stmt.setLong(3, id.getMostSignificantBits());
            stmt.setLong(4, id.getLeastSignificantBits());
            id = ref.getGroupId();
            stmt.setLong(5, id.getMostSignificantBits());
            stmt.setLong(6, id.getLeastSignificantBits());
            DBStorageTools.setStatementBlobParameter(stmt, 7, userAttributes);
            stmt.execute();
            stmt = txMgr.close(stmt);
        } catch (SQLException ex) {
            throw new DataSourceException(ex);
        } finally {
            txMgr.closeQuietly(stmt);
        }
    }

}
