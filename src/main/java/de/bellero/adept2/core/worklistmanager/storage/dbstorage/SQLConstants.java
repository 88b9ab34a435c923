/*
 * Names the tables, columns and sequences of the worklist store and builds from them the SQL text
 * of its statements: two CREATE TABLEs for the substitution tables, plus inserts, selects, updates
 * and deletes. Most rows are keyed by an identifier split into a high and a low column. A row's
 * own key is idH/idL, and references use itemID_h/itemID_l, worklistID_h/worklistID_l or
 * groupID_h/groupID_l, so nearly every statement binds these halves in pairs. Statements use ?
 * placeholders that callers bind by position, in the order the column lists give. Two methods need
 * a connection: getEmUriType reads the type of the execution-manager URI column, and getUuidByEbp
 * takes a type and a length to build an activity lookup whose last condition the connection
 * writes.
 */
package de.bellero.adept2.core.worklistmanager.storage.dbstorage;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;

import java.sql.SQLException;

/**
 * Holds only static members and keeps no state. Constants built from literals and other constants
 * with + alone are compile-time constants, which javac copies into every class that uses them, so
 * changing one means recompiling those classes. Constants built with String.format are computed
 * when this class initializes.
 */
public class SQLConstants {

    // Table names

    public static final String	TABLE_WORKLIST						     = "wl_iwl";
    /**
     * Worklist item rows are keyed by idH/idL, and other tables point at them through
     * itemID_h/itemID_l. Per the DDL below, deleting an item row cascades into wl_iwlsi and from
     * there into wl_iwlso.
     */
    public static final String	TABLE_WORKLISTITEM					 = "wl_iwli";
    /**
     * Threshold rows use idH/idL to hold the owning worklist's key, next to priority and
     * interval_. Every statement here selects or deletes them by that worklist key alone.
     */
    public static final String	TABLE_THRESHOLDS					   = "wl_thres";
    /**
     * Links items to worklists. idH/idL hold the worklist key and itemID_h/itemID_l the item, the
     * order in which QUERY_INSERT_AVAILABLESTATEWORKLISTIDs binds them.
     */
    public static final String	TABLE_AVAILABLESTATEWORKLISTS = "wl_asw";
    /**
     * Rows are addressed by a worklist and item pair: QUERY_UPDATE_INDIVIDUALSETTINGS matches on
     * all four ID columns, and QUERY_GET_WORKLISTITEMIDS takes a worklist's items from here.
     */
    public static final String	TABLE_INDIVIDUALSETTINGS			 = "wl_iwlis";
    /**
     * Delegation rows and their recipient rows in wl_hasdr share the item key plus seqNr. The
     * history queries join on all three, so one delegation appears once per recipient.
     */
    public static final String	TABLE_DELEGATION					     = "wl_del";
    /**
     * Enquiries pair with recipient rows in wl_haser the same way, by item key and seqNr.
     */
    public static final String	TABLE_ENQUIRY						       = "wl_enq";
    public static final String	TABLE_HASDELEGATIONRECIPIENTS	 = "wl_hasdr";
    public static final String	TABLE_HASENQUIRYRECIPIENTS		   = "wl_haser";
    /**
     * Activity rows share idH/idL with their worklist item row, and every join to wl_iwli here
     * links the two on exactly that pair.
     */
    public static final String	TABLE_ACTIVITY					           = "wl_act";
    /**
     * Groups are keyed by groupID_h/groupID_l, the same pair a worklist item row carries to name
     * its group.
     */
    public static final String	TABLE_GROUPS					         = "wl_groups";
    /**
     * Grouping items tie a worklist, an item and a group together and keep their own serialized
     * user attributes.
     */
    public static final String	TABLE_GROUPING_ITEMS			     = "wl_iwligroups";
    /**
     * Substituted items have a surrogate ID_ that the caller supplies on insert. The UNIQUE
     * constraint in the DDL below allows one row per item and worklist.
     */
    public static final String	TABLE_SUBSTITUTED_ITEMS			   = "wl_iwlsi";
    /**
     * Originator rows hang off a wl_iwlsi row through iwlsiID and record which absent agent and
     * position, at which level, caused the substitution.
     */
    public static final String	TABLE_SUBSTITUTION_ORIGINATORS = "wl_iwlso";

    // Column names

    public static final String COL_SEQNR                      = "seqNr";
    /**
     * Item references are split into a high and a low half. Every lookup by item binds both, high
     * half first.
     */
    public static final String COL_ITEMIDL                    = "itemID_l";
    public static final String COL_ITEMIDH                    = "itemID_h";

    /**
     * Stored per worklist and rewritten by QUERY_UPDATE_WORKLIST together with the absence and
     * substitution settings.
     */
    public static final String COL_NEXT_CWL_ID                      = "nextClientWorklistId";
    public static final String COL_AGENTID                           = "agentID";
    public static final String COL_ORGPOSID                          = "orgPositionID";
    public static final String COL_AGENTNAME                         = "agentName";
    public static final String COL_ORGPOSNAME                        = "orgPositionName";
    /**
     * Own-key halves of wl_iwl and wl_iwli; the substitution DDL's foreign keys target these two
     * columns in both tables.
     */
    public static final String COL_UUIDH                             = "idH";
    public static final String COL_UUIDL                             = "idL";
    public static final String COL_REVISION                          = "revision";
    public static final String COL_ABSENCEFROM                       = "absenceFrom";
    public static final String COL_ABSENCETO                         = "absenceTo";
    public static final String COL_SUBSTITUTIONRULE                  = "substitutionRule";
    public static final String COL_NO_SUBSTITUTION                   = "noSubstitution";
    public static final String COL_SERIALIZEDUSERATTRIBUTES          = "serializedUserAttributes";
    public static final String COL_SERIALIZEDWORKLISTCONFIGURATION   = "serializedWorklistConfig";
    /**
     * These three update settings are always written and read as a group, and
     * QUERY_CLEAR_WORKLISTUPDATECONFIGURATION sets all three to null at once.
     */
    public static final String COL_UPDATE_THRESHOLD                  = "updateThreshold";
    public static final String COL_INC_UPDATE_THRESHOLD              = "incUpdateThreshold";
    public static final String COL_UPDATE_SERIALIZEDUSERATTRIBUTES   = "updateUserAttributes";

    public static final String COL_PRIORITY          = "priority";
    /**
     * The trailing underscore keeps the name apart from the SQL keyword INTERVAL, so it can be
     * used without quoting.
     */
    public static final String COL_INTERVAL          = "interval_";

    public static final String COL_TITLE            = "title";
    public static final String COL_DESCRIPTION      = "description";
    public static final String COL_ICONIDHIGH       = "iconIDH";
    public static final String COL_ICONIDLOW        = "iconIDL";
    /**
     * Group reference on a worklist item. QUERY_GET_GROUP_COUNT, QUERY_GET_GROUP_AND_USAGE and
     * QUERY_GET_EMPTY_GROUPING_ITEMS count or test items through this pair.
     */
    public static final String COL_GROUPIDHIGH      = "groupID_h";
    public static final String COL_GROUPIDLOW       = "groupID_l";
    public static final String COL_PROCESSTYPE      = "processType";
    public static final String COL_PROCESSTEMPLATEVERSION  = "processTemplateVersion";
    public static final String COL_PROCESSTEMPLATE      = "processTemplateName";
    public static final String COL_PROCESSINSTANCE      = "processInstanceName";
    public static final String COL_STATE                = "state";
    /**
     * Compared with <> in QUERY_GET_WORKLISTITEMIDS_SUPPR. A row whose value is null fails that
     * test under SQL's three-valued logic and is left out as well.
     */
    public static final String COL_SUPPRESSED           = "suppressed";
    public static final String COL_COMPLEXITY           = "complexity";
    public static final String COL_ACTIVATIONDATE       = "activationDate";
    public static final String COL_ASSIGNMENTDATE       = "assignmentDate";
    public static final String COL_ESCALATIONDATE       = "escalationDate";
    public static final String COL_DUEDATE              = "dueDate";
    public static final String COL_ASSIGNEDAGENTID      = "assignedAgentID";
    public static final String COL_ASSIGNEDORGPOSID     = "assignedOrgPositionID";
    public static final String COL_ASSIGNEDAGENTNAME    = "assignedAgentName";
    public static final String COL_ASSIGNEDORGPOSNAME   = "assignedOrgPositionName";
    public static final String COL_CURESCALATIONLEVEL   = "currentEscalationLevel";
    public static final String COL_CURDELEGATIONLEVEL   = "currentDelegationLevel";
    public static final String COL_STAFFASSIGNMENTRULE  = "staffAssignmentRule";
    public static final String COL_ESCALACTIONHANDPROCID = "escalationHandlingProcedureID";
    public static final String COL_DUEDATEESCALATIONID      = "dueDateEscalationID";
    public static final String COL_DISTRIBUTIONHANDPROCID   = "distribHandlingProcedureID";
    public static final String COL_DELEGATIONHANDPROCID     = "delegationHandlingProcedureID";
    public static final String COL_AVAILABLESTATEDELINDEX   = "availableStateDelegationIndex";
    public static final String COL_PARAMETERCONTEXT         = "parameterDataContext";
    public static final String COL_ACTIVITYTYPE             = "activityType";
    public static final String COL_ITEMSTORED               = "itemStored";

    /**
     * COMMENT is a keyword in some SQL dialects, hence the trailing underscore.
     */
    public static final String COL_COMMENT                  = "comment_";
    /**
     * Process instance key halves. Together with nodeID and iteration they identify an activity in
     * both UUID lookups, QUERY_GET_UUIDBYEBP_PK_ONLY and getUuidByEbp.
     */
    public static final String COL_INSTANCEID_H             = "instanceID_h";
    public static final String COL_INSTANCEID_L             = "instanceID_l";
    public static final String COL_INSTANCE_LOG_ID_H        = "instanceLogId_h";
    public static final String COL_INSTANCE_LOG_ID_L        = "instanceLogId_l";
    public static final String COL_BASETEMPLATEID_H         = "baseTemplateID_h";
    public static final String COL_BASETEMPLATEID_L         = "baseTemplateID_l";
    public static final String COL_NODEID                   = "nodeID";
    public static final String COL_ITERATION                = "iteration";
    /**
     * getEmUriType asks the connection for this column's type, because getUuidByEbp compares it
     * through a connection-written condition instead of a plain = ?.
     */
    public static final String COL_EXECUTIONMANAGER_URIS    = "executionManagerURIs";
    public static final String COL_RUNTIMEMANAGER_URIS      = "runtimeManagerURIs";
    public static final String COL_EBP_TYPE                 = "ebpType";
    public static final String COL_ISSUSPENSABLE            = "isSuspensable";
    public static final String COL_ISRESETABLE              = "isResetable";
    public static final String COL_ISCLOSEABLE              = "isCloseable";
    public static final String COL_VIEWSUPPORT              = "supportsViewOnly";
    public static final String COL_EXECUTABLECOMPONENTNAME  = "executableComponentName";
    public static final String COL_GUICONTEXTID             = "guiContextID";

    public static final String COL_WORKLISTID_H             = "worklistID_h";
    public static final String COL_WORKLISTID_L             = "worklistID_l";

    public static final String COL_RESUBMISSIONDATE         = "resubmissionDate";
    public static final String COL_SUPPORTEDPLUGINS         = "supportedPlugins";
    public static final String COL_PLUGINDATAS              = "pluginDatas";

    public static final String COL_ORIGINATORAGENTID        = "originatorAgentID";
    public static final String COL_ORIGINATORORGPOSID       = "originatorOrgPositionID";
    public static final String COL_ORIGINATORAGENTNAME      = "originatorAgentName";
    public static final String COL_ORIGINATORORGPOSNAME     = "originatorOrgPositionName";

    public static final String COL_QUESTION                  = "question";
    public static final String COL_REPLY                    = "reply";
    public static final String COL_HASREPLY                 = "hasReply";
    public static final String COL_REPLIERAGENTID           = "replierAgentID";
    public static final String COL_REPLIERORGPOSID          = "replierOrgPositionID";
    public static final String COL_REPLIERAGENTNAME         = "replierAgentName";
    public static final String COL_REPLIERORGPOSNAME        = "replierOrgPositionName";

    public static final String COL_DELEGATORAGENTID         = "delegatorAgentID";
    public static final String COL_DELEGATORORGPOSID        = "delegatorOrgPositionID";
    public static final String COL_DELEGATORAGENTNAME       = "delegatorAgentName";
    public static final String COL_DELEGATORORGPOSNAME      = "delegatorOrgPositionName";

    /**
     * Surrogate key of wl_iwlsi; the underscore keeps the column name distinct from a bare ID.
     */
    public static final String COL_ID                       = "ID_";
    public static final String COL_IS_EMPTY                 = "isEmpty";
    /**
     * Foreign key from wl_iwlso to wl_iwlsi.ID_, declared with ON DELETE CASCADE in the DDL below.
     */
    public static final String COL_IWLSIID_FK               = "iwlsiID";
    public static final String COL_ABSENTAGENTID            = "absentAgentID";
    public static final String COL_ABSENTORGPOSITIONID      = "absentOrgPositionID";
    public static final String COL_ABSENTAGENTNAME          = "absentAgentName";
    public static final String COL_ABSENTORGPOSITIONNAME    = "absentOrgPositionName";
    /**
     * Part of the originator primary key, so the same absent agent and position may appear once
     * for each level. Enquiries store a level in this column too, which
     * QUERY_UPDATE_SUBST_LEVEL_AFTER_ENQUIRY rewrites.
     */
    public static final String COL_SUBST_LEVEL              = "substLevel";

    /**
     * Groups are looked up by this name in QUERY_GET_GROUP_BY_NAME, with the execution context
     * next to it.
     */
    public static final String COL_GROUP_NAME                   = "groupName";
    public static final String COL_GROUP_EXECUTION_CONTEXT      = "groupExecutionContext";

    // Sequence names

    public static final String SEQ_CLIENTID     = "ClientID";
    /**
     * Sequence names only; nothing in this class reads them.
     */
    public static final String SEQ_WL_IWLSIID   = "WL_IwlsiID";

    // Queries

    public static final String QUERY_CREATE_SUBSTITUTED_ITEMS_TABLE = "CREATE TABLE "+TABLE_SUBSTITUTED_ITEMS+" ("+

            COL_ID +                      "                      {type BIGINT}     NOT NULL, "+
            COL_WORKLISTID_H+             "             {type BIGINT}     NOT NULL, "+
            COL_WORKLISTID_L+             "             {type BIGINT}     NOT NULL, "+
            COL_ITEMIDH+                  "                 {type BIGINT}     NOT NULL, "+
            COL_ITEMIDL+                  "                 {type BIGINT}     NOT NULL, "+

            "CONSTRAINT WL_Iwlsi_PK PRIMARY KEY("+COL_ID+"), "+
            "CONSTRAINT WL_Iwlsi_UNI UNIQUE (" + COL_ITEMIDH + ", "+ COL_ITEMIDL + ", "+ COL_WORKLISTID_H + ", "+ COL_WORKLISTID_L+"), "+
            "CONSTRAINT WL_Iwlsi_Iwl_FK FOREIGN KEY("+COL_WORKLISTID_H+", "+COL_WORKLISTID_L+") REFERENCES "+TABLE_WORKLIST+"("+COL_UUIDH+", "+COL_UUIDL+") ON DELETE CASCADE, "+
            "CONSTRAINT WL_Iwlsi_Iwli_FK FOREIGN KEY("+COL_ITEMIDH+", "+COL_ITEMIDL+") REFERENCES "+TABLE_WORKLISTITEM+"("+COL_UUIDH+", "+COL_UUIDL+") ON DELETE CASCADE"+
            ")";

    /**
     * As in the substituted-items DDL above, column types are written as {type ...} markers rather
     * than database type names, so both CREATE strings rely on a layer that translates the
     * markers. The primary key spans iwlsiID, absent agent, absent position and level. The cascade
     * chain is wl_iwl or wl_iwli, then wl_iwlsi, then wl_iwlso: deleting a worklist or an item
     * also removes its substitution rows and their originators.
     */
    public static final String QUERY_CREATE_SUBSTITUTION_ORIGINATORS_TABLE = "CREATE TABLE "+TABLE_SUBSTITUTION_ORIGINATORS+" ("+

            COL_IWLSIID_FK+                  "                  {type BIGINT}     NOT NULL, "+
            COL_ABSENTAGENTID+               "            {type BIGINT}     NOT NULL, "+
            COL_ABSENTORGPOSITIONID+         "      {type BIGINT}     NOT NULL, "+
            COL_ABSENTAGENTNAME+             "          {type LONGVARCHAR}     NOT NULL, "+
            COL_ABSENTORGPOSITIONNAME+       "    {type LONGVARCHAR}     NOT NULL, "+
            COL_SUBST_LEVEL+                      "                    {type INTEGER}    NOT NULL, "+

            "CONSTRAINT WL_Iwlso_PK PRIMARY KEY("+COL_IWLSIID_FK+", "+COL_ABSENTAGENTID+", "+COL_ABSENTORGPOSITIONID+", "+COL_SUBST_LEVEL+"), "+
            "CONSTRAINT WL_Iwlso_Iwlsi_FK FOREIGN KEY("+COL_IWLSIID_FK+") REFERENCES "+TABLE_SUBSTITUTED_ITEMS+"("+COL_ID+") ON DELETE CASCADE"+
            ")";

    /**
     * Parameters 1 and 2 are the worklist's key halves and the last three are the update settings.
     * The remaining columns keep the order of the argument list that follows, so a new column
     * needs both a %s and a ? added in matching positions.
     */
    public static final String QUERY_INSERT_INTERNALWORKLIST =

            String.format("INSERT INTO %s (%s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s) "+
                          "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                                        TABLE_WORKLIST, COL_UUIDH, COL_UUIDL, COL_NEXT_CWL_ID, COL_AGENTID, COL_ORGPOSID, COL_AGENTNAME, COL_ORGPOSNAME,
                                        COL_REVISION, COL_ABSENCEFROM, COL_ABSENCETO, COL_SUBSTITUTIONRULE, COL_NO_SUBSTITUTION, COL_SERIALIZEDUSERATTRIBUTES,
                                        COL_SERIALIZEDWORKLISTCONFIGURATION, COL_UPDATE_THRESHOLD, COL_INC_UPDATE_THRESHOLD, COL_UPDATE_SERIALIZEDUSERATTRIBUTES
            );

    /**
     * Unlike most inserts here, the key halves come last: parameters 1 and 2 are priority and
     * interval, and 3 and 4 are the worklist key.
     */
    public static final String QUERY_INSERT_THRESHOLDS =
        "INSERT INTO "+TABLE_THRESHOLDS+" ("+COL_PRIORITY+", "+COL_INTERVAL+", "+COL_UUIDH+", "+COL_UUIDL+") VALUES(?, ?, ?, ?)";

    /**
     * Indexed placeholders let the table name sit last in the argument list. The statement has no
     * WHERE, so it returns key and owner columns for every worklist.
     */
    public static final String QUERY_GET_ALLWORKLISTIDS =
        String.format("SELECT %1$s, %2$s, %3$s, %4$s, %5$s, %6$s FROM %7$s",COL_UUIDH,COL_UUIDL,COL_AGENTID,COL_ORGPOSID,COL_AGENTNAME,COL_ORGPOSNAME,TABLE_WORKLIST);

    public static final String QUERY_GET_WORKLIST =
        "SELECT * FROM "+TABLE_WORKLIST+" WHERE "+COL_UUIDH+" = ? AND "+COL_UUIDL+" = ?";

    /**
     * A worklist's items are the items that have a settings row for it. Parameters 1 and 2 are the
     * worklist key.
     */
    public static final String QUERY_GET_WORKLISTITEMIDS =
        "SELECT "+COL_ITEMIDH+", "+COL_ITEMIDL+" FROM "+ TABLE_INDIVIDUALSETTINGS+" WHERE "+COL_WORKLISTID_H+" = ? AND "+COL_WORKLISTID_L+" = ?";

    /**
     * Same as QUERY_GET_WORKLISTITEMIDS, but inner-joined to wl_iwli and filtered on suppressed.
     * Parameter 3 is the value to exclude, so items whose suppressed equals it are dropped, and so
     * are settings rows with no matching item row.
     */
    public static final String QUERY_GET_WORKLISTITEMIDS_SUPPR =
        "SELECT "+COL_ITEMIDH+", "+COL_ITEMIDL+" FROM "+ TABLE_INDIVIDUALSETTINGS +" ins "
                + "JOIN "+TABLE_WORKLISTITEM+" wi ON ins."+COL_ITEMIDH+" = wi."+COL_UUIDH+" AND ins."+COL_ITEMIDL+" = wi."+COL_UUIDL+" WHERE "
                +COL_WORKLISTID_H+" = ? AND "+COL_WORKLISTID_L+" = ? AND "+COL_SUPPRESSED+"<> ?";

    public static final String QUERY_GET_WORKLISTCONFIGURATION =
        "SELECT "+COL_SERIALIZEDWORKLISTCONFIGURATION+" FROM "+TABLE_WORKLIST+" WHERE "+COL_UUIDH+" = ? AND "+COL_UUIDL+" = ?";

    /**
     * Result columns come in the same order as QUERY_UPDATE_WORKLISTUPDATECONFIGURATION sets them:
     * updateThreshold, incUpdateThreshold, updateUserAttributes.
     */
    public static final String QUERY_GET_WORKLISTUPDATECONFIGURATION =
            String.format("SELECT %s, %s, %s FROM %s WHERE %s = ? AND %s = ?",
                    COL_UPDATE_THRESHOLD, COL_INC_UPDATE_THRESHOLD, COL_UPDATE_SERIALIZEDUSERATTRIBUTES, TABLE_WORKLIST, COL_UUIDH, COL_UUIDL);

    /**
     * Returns every threshold row stored for the worklist key in parameters 1 and 2.
     */
    public static final String QUERY_GET_WORKLISTUPDATTHRESHOLD =
            "SELECT * FROM "+TABLE_THRESHOLDS+" WHERE "+COL_UUIDH+" = ? AND "+COL_UUIDL+" = ?";

    /**
     * Parameters 1 to 6 are nextClientWorklistId, absenceFrom, absenceTo, substitutionRule,
     * noSubstitution and serializedUserAttributes; 7 and 8 are the key. Agent, position, revision
     * and configuration are left unchanged.
     */
    public static final String QUERY_UPDATE_WORKLIST =
        String.format("UPDATE %s SET %s = ?, %s = ?, %s = ?, %s = ?, %s = ?, %s = ? WHERE %s = ? AND %s = ?",
                TABLE_WORKLIST, COL_NEXT_CWL_ID, COL_ABSENCEFROM, COL_ABSENCETO, COL_SUBSTITUTIONRULE,
                COL_NO_SUBSTITUTION, COL_SERIALIZEDUSERATTRIBUTES, COL_UUIDH, COL_UUIDL);

    /**
     * Parameters 1 to 3 set the three update settings and 4 and 5 are the key. The clearing
     * variant below binds only the key, as parameters 1 and 2.
     */
    public static final String QUERY_UPDATE_WORKLISTUPDATECONFIGURATION =
            String.format("UPDATE %s SET %s = ?, %s = ?, %s = ? WHERE %s = ? AND %s = ?",
                    TABLE_WORKLIST, COL_UPDATE_THRESHOLD, COL_INC_UPDATE_THRESHOLD, COL_UPDATE_SERIALIZEDUSERATTRIBUTES, COL_UUIDH, COL_UUIDL);

    public static final String QUERY_CLEAR_WORKLISTUPDATECONFIGURATION =
            String.format("UPDATE %s SET %s = null, %s = null, %s = null WHERE %s = ? AND %s = ?",
                    TABLE_WORKLIST, COL_UPDATE_THRESHOLD, COL_INC_UPDATE_THRESHOLD, COL_UPDATE_SERIALIZEDUSERATTRIBUTES, COL_UUIDH, COL_UUIDL);

    /**
     * Parameter 1 is the serialized configuration and 2 and 3 are the key.
     */
    public static final String QUERY_UPDATE_WORKLISTCONFIGURATION =
        "UPDATE "+TABLE_WORKLIST+" SET "+COL_SERIALIZEDWORKLISTCONFIGURATION+" = ?  WHERE "+COL_UUIDH+" = ? AND "+COL_UUIDL+" = ?";

    /**
     * By the DDL above this also removes the worklist's wl_iwlsi rows and their originators.
     * Threshold rows are deleted by their own statement, with the same key.
     */
    public static final String QUERY_REMOVE_WORKLIST =
        "DELETE FROM "+TABLE_WORKLIST+" WHERE "+COL_UUIDH+" = ? AND "+COL_UUIDL+" = ?";

    public static final String QUERY_REMOVE_WORKLIST_UPDATEINTERVALS =
            "DELETE FROM "+TABLE_THRESHOLDS+" WHERE "+COL_UUIDH+" = ? AND "+COL_UUIDL+" = ?";

    /**
     * Keys of all items, with no filter or ordering.
     */
    public static final String QUERY_GET_ALLWORKLISTITEMS = "SELECT "+COL_UUIDH+", "+COL_UUIDL+" FROM "+TABLE_WORKLISTITEM;

    /**
     * The LEFT OUTER JOIN still returns an item that has no activity row, with null activity
     * columns. Both tables have serializedUserAttributes, so the activity's copy is also selected
     * as actserializedUserAttributes to keep it apart from the item's.
     */
    public static final String QUERY_GET_WORKLISTITEM =
        "SELECT WLI.*, A.*, A."+COL_SERIALIZEDUSERATTRIBUTES+" AS act"+COL_SERIALIZEDUSERATTRIBUTES+" FROM "+TABLE_WORKLISTITEM+" WLI LEFT OUTER JOIN "
                + TABLE_ACTIVITY+" A ON WLI."+COL_UUIDH+" = A."+COL_UUIDH+" AND WLI."+COL_UUIDL+" = A."+COL_UUIDL+" WHERE WLI."+COL_UUIDH+" = ? AND WLI."+COL_UUIDL+" = ?";

    /**
     * Parameters 1 and 2 are the group key and 3 and 4 the worklist key. %9$ to %12$ join the item
     * row on the grouping row's itemID pair, and the grouping row's own attributes come back as
     * actserializedUserAttributes, the same alias the activity queries use.
     */
    public static final String QUERY_GET_GROUPING_ITEM =
            String.format("SELECT WLI.*, G.%1$s, G.%2$s, G.%3$s, G.%4$s, GI.%5$s AS act%5$s FROM %6$s G JOIN %7$s GI ON G.%1$s = GI.%1$s " +
                    "AND G.%2$s = GI.%2$s JOIN %8$s WLI ON WLI.%9$s = GI.%11$s AND WLI.%10$s = GI.%12$s " +
                    "WHERE GI.%1$s = ? AND GI.%2$s = ? AND GI.%13$s = ? AND GI.%14$s = ?",
                        COL_GROUPIDHIGH, COL_GROUPIDLOW, COL_GROUP_NAME, COL_GROUP_EXECUTION_CONTEXT, COL_SERIALIZEDUSERATTRIBUTES,
                            TABLE_GROUPS, TABLE_GROUPING_ITEMS, TABLE_WORKLISTITEM, COL_UUIDH, COL_UUIDL, COL_ITEMIDH, COL_ITEMIDL,
                            COL_WORKLISTID_H, COL_WORKLISTID_L);

    // If an optimization for the groupIteration and/or the nextNodeID is necessary ,
    // one could directly retrieve the next node id and latest group iteration for each wl item.
    public static final String QUERY_GET_ALL_NG_WORKLISTITEMS =
            "SELECT WLI.*, A.*, A."+COL_SERIALIZEDUSERATTRIBUTES+" AS act"+COL_SERIALIZEDUSERATTRIBUTES+" FROM "+TABLE_WORKLISTITEM+" WLI JOIN "
            + TABLE_ACTIVITY+" A ON WLI."+COL_UUIDH+" = A."+COL_UUIDH+" AND WLI."+COL_UUIDL+" = A."+COL_UUIDL + " ORDER BY " + "WLI." + COL_UUIDH + " ASC, " + "WLI." + COL_UUIDL + " ASC";

    // If an optimization for the groupIteration or the nextNodeID is necessary,
    // one could directly retrieve the next node id and latest group iteration for each wl item.
    public static final String QUERY_GET_ALL_GROUPING_ITEMS =
            String.format("SELECT WLI.*, G.%1$s AS ref%1$s, G.%2$s AS ref%2$s, G.%3$s, G.%4$s, GI.%5$s, GI.%6$s, GI.%7$s AS act%7$s FROM %8$s G JOIN %9$s GI ON G.%1$s = GI.%1$s " +
                            "AND G.%2$s = GI.%2$s JOIN %10$s WLI " +
                    "ON WLI.%11$s = GI.%13$s AND WLI.%12$s = GI.%14$s ORDER BY WLI.%11$s ASC, WLI.%12$s ASC",
                     COL_GROUPIDHIGH, COL_GROUPIDLOW, COL_GROUP_NAME,
                                COL_GROUP_EXECUTION_CONTEXT, COL_WORKLISTID_H,
                                COL_WORKLISTID_L, COL_SERIALIZEDUSERATTRIBUTES,
                                TABLE_GROUPS, TABLE_GROUPING_ITEMS, TABLE_WORKLISTITEM, COL_UUIDH, COL_UUIDL, COL_ITEMIDH, COL_ITEMIDL
                                );

    /**
     * The doubled %% survives the first format as %s, so the constant is itself a template. A
     * caller must format it once more to insert a further condition. For example, after this class
     * loads the text ends "WHERE G.groupName = ? AND %s".
     */
    public static final String QUERY_GET_GROUP_BY_NAME =
            String.format("SELECT G.%1$s, G.%2$s, G.%3$s, G.%4$s FROM %5$s G " +
                            "WHERE G.%3$s = ? AND %%s",
                    COL_GROUPIDHIGH, COL_GROUPIDLOW, COL_GROUP_NAME,
                    COL_GROUP_EXECUTION_CONTEXT, TABLE_GROUPS);

    /**
     * Parameters 1 and 2 are the group key; the result columns are the same as in the lookup by
     * name.
     */
    public static final String QUERY_GET_GROUP_BY_ID =
            String.format("SELECT G.%1$s, G.%2$s, G.%3$s, G.%4$s FROM %5$s G " +
                    "WHERE G.%1$s = ? AND G.%2$s = ?",
                    COL_GROUPIDHIGH, COL_GROUPIDLOW, COL_GROUP_NAME,
                    COL_GROUP_EXECUTION_CONTEXT, TABLE_GROUPS);

    /**
     * Parameters 1 and 2 are an item key. For each grouping row of that item, it counts worklist
     * items in the same group plus other items' grouping rows for that group. Both outer joins
     * multiply rows, so the sum is not a plain count. It is zero only when neither kind of row
     * exists, which is how an unused group shows.
     */
    public static final String QUERY_GET_GROUP_AND_USAGE =
            String.format("SELECT GI.%3$s, GI.%4$s, GI.%5$s, GI.%6$s, COUNT(WI.%9$s) + COUNT(GI2.%7$s)" +
                            " FROM %1$s GI LEFT OUTER JOIN %1$s GI2 ON GI.%3$s = GI2.%3$s AND GI.%4$s = GI2.%4$s " +
                            "AND (GI.%7$s <> GI2.%7$s OR GI.%8$s <> GI2.%8$s) " +
                            "LEFT OUTER JOIN %2$s WI ON GI.%3$s = WI.%3$s AND GI.%4$s = WI.%4$s " +
                            "WHERE GI.%7$s = ? AND GI.%8$s = ? " +
                            "GROUP BY GI.%3$s, GI.%4$s, GI.%5$s, GI.%6$s",
                    TABLE_GROUPING_ITEMS, TABLE_WORKLISTITEM, COL_GROUPIDHIGH, COL_GROUPIDLOW, COL_WORKLISTID_H,
                    COL_WORKLISTID_L, COL_ITEMIDH, COL_ITEMIDL, COL_UUIDH);

    /**
     * Parameters 1 and 2 are a group key; the result counts the wl_iwli rows that reference it.
     */
    public static final String QUERY_GET_GROUP_COUNT =
            String.format("SELECT COUNT(*) FROM %1$s WI WHERE WI.%2$s = ? AND WI.%3$s = ? ",
                    TABLE_WORKLISTITEM, COL_GROUPIDHIGH, COL_GROUPIDLOW);

    /**
     * Binds the group key twice: parameters 1 and 2 pick the grouping rows, and 3 and 4 feed the
     * uncorrelated NOT EXISTS. The result lists the items' keys only when no worklist item
     * references the group, and is empty otherwise.
     */
    public static final String QUERY_GET_EMPTY_GROUPING_ITEMS =
            String.format("SELECT G.%3$s, G.%4$s FROM %1$s G " +
                            "WHERE G.%5$s = ? AND G.%6$s = ? " +
                            "AND NOT EXISTS " +
                            "(SELECT 1 FROM %2$s I " +
                            "WHERE I.%5$s = ? AND I.%6$s = ?)",
                    TABLE_GROUPING_ITEMS, TABLE_WORKLISTITEM, COL_ITEMIDH,
                    COL_ITEMIDL, COL_GROUPIDHIGH, COL_GROUPIDLOW);

    /**
     * Each delegation comes back once per recipient, ordered by seqNr. Consecutive rows with the
     * same seqNr therefore form one delegation with its recipients.
     */
    public static final String QUERY_GET_DELEGATIONHISTORY =
        "SELECT * FROM "+TABLE_DELEGATION+" DEL"
        +" JOIN "+TABLE_HASDELEGATIONRECIPIENTS+" REC"
        +" ON DEL."+COL_ITEMIDH+" = REC."+COL_ITEMIDH+" AND DEL."+COL_ITEMIDL+" = REC."+COL_ITEMIDL+" AND DEL."+COL_SEQNR+" = REC."+COL_SEQNR
        +" WHERE DEL."+COL_ITEMIDH+" = ? AND DEL."+COL_ITEMIDL+" = ?"
        +" ORDER BY DEL."+COL_SEQNR+" ASC";

    /**
     * Sorted by item then seqNr, so the rows of one item, and within it of one delegation, are
     * adjacent. itemID_l carries no ASC, but ascending is SQL's default.
     */
    public static final String QUERY_GET_ALL_DELEGATIONHISTORIES =
            "SELECT * FROM "+TABLE_DELEGATION+" DEL "
                    +" JOIN "+TABLE_HASDELEGATIONRECIPIENTS+" REC "
                    +" ON DEL."+COL_ITEMIDH+" = REC."+COL_ITEMIDH+" AND DEL."+COL_ITEMIDL+" = REC."+COL_ITEMIDL+" AND DEL."+COL_SEQNR+" = REC."+COL_SEQNR
                    +" ORDER BY "
                        +"DEL."+COL_ITEMIDH+" ASC, "
                        +"DEL."+COL_ITEMIDL+", "
                        +"DEL."+COL_SEQNR+" ASC";

    /**
     * Returns the worklist keys linked to the item given in parameters 1 and 2.
     */
    public static final String QUERY_GET_AVAILABLESTATEWORKLISTS =
        "SELECT "+COL_UUIDH+", "+COL_UUIDL
        +" FROM "+TABLE_AVAILABLESTATEWORKLISTS+" ASW"
        +" WHERE ASW."+COL_ITEMIDH+" = ? AND ASW."+COL_ITEMIDL+" = ?";

    /**
     * Ordered by item so the worklists of one item arrive together.
     */
    public static final String QUERY_GET_ALL_AVAILABLESTATEWORKLISTS =
        "SELECT ASW."+COL_ITEMIDH+", ASW."+COL_ITEMIDL+","+COL_UUIDH+", "+COL_UUIDL
        +" FROM "+TABLE_AVAILABLESTATEWORKLISTS+" ASW"
        +" ORDER BY ASW."+COL_ITEMIDH+" ASC, ASW."+COL_ITEMIDL+" ASC";

    /**
     * Adds the item's activityType to the activity columns. The inner join returns nothing when
     * either row is missing.
     */
    public static final String QUERY_GET_ACTIVITY =
        "SELECT wi."+COL_ACTIVITYTYPE+", a.* FROM "+TABLE_WORKLISTITEM+" wi JOIN "
                + TABLE_ACTIVITY+" a ON wi."+COL_UUIDH+" = a."+COL_UUIDH+" AND wi."+COL_UUIDL+" = a."+COL_UUIDL
                +" WHERE wi."+COL_UUIDH+" = ? AND wi."+COL_UUIDL+" = ?";

    /**
     * All settings rows of one item, across every worklist.
     */
    public static final String QUERY_GET_INDIVUDUALSETTINGS =
        "SELECT * FROM "+TABLE_INDIVIDUALSETTINGS+" WHERE "+COL_ITEMIDH+" = ? AND "+COL_ITEMIDL+" = ?";

    public static final String QUERY_GET_ALL_INDIVUDUALSETTINGS =
            "SELECT * FROM "+TABLE_INDIVIDUALSETTINGS+" ORDER BY "+COL_ITEMIDH+" ASC, "+COL_ITEMIDL+" ASC";

    /**
     * Ordered by worklist, so the originator rows of one substituted item for one worklist are
     * adjacent.
     */
    public static final String QUERY_GET_SUBSTITUTION_ORIGINATORS_FOR_ITEM =
            "SELECT ORIG.*, ITEMS.* FROM "+TABLE_SUBSTITUTION_ORIGINATORS+" ORIG"
                    +" JOIN "+TABLE_SUBSTITUTED_ITEMS+" ITEMS"
                    +" ON ORIG."+COL_IWLSIID_FK+" = ITEMS."+COL_ID
                    +" WHERE ITEMS."+COL_ITEMIDH+" = ? AND ITEMS."+COL_ITEMIDL+" = ? "
                    +" ORDER BY "+COL_WORKLISTID_H+" ASC, "+COL_WORKLISTID_L+" ASC";

    /**
     * Parameters 1 and 2 are the item key, 3 and 4 the worklist key.
     */
    public static final String QUERY_GET_SUBSTITUTION_ORIGINATORS_FOR_WORKLIST =
            "SELECT ORIG.*, ITEMS.* FROM "+TABLE_SUBSTITUTION_ORIGINATORS+" ORIG"
                    +" JOIN "+TABLE_SUBSTITUTED_ITEMS+" ITEMS"
                    +" ON ORIG."+COL_IWLSIID_FK+" = ITEMS."+COL_ID
                    +" WHERE ITEMS."+COL_ITEMIDH+" = ? AND ITEMS."+COL_ITEMIDL+" = ? AND ITEMS."+COL_WORKLISTID_H+" = ? AND ITEMS."+COL_WORKLISTID_L+" = ?";

    /**
     * Sorted by item then worklist, grouping each wl_iwlsi row with its originators.
     */
    public static final String QUERY_GET_ALL_SUBSTITUTION_ORIGINATORS =
            "SELECT ORIG.*, ITEMS.* FROM "+TABLE_SUBSTITUTION_ORIGINATORS+" ORIG"
                    +" JOIN "+TABLE_SUBSTITUTED_ITEMS+" ITEMS"
                    +" ON ORIG."+COL_IWLSIID_FK+" = ITEMS."+COL_ID+" ORDER BY "+
                    "ITEMS."+COL_ITEMIDH+" ASC, "+
                    "ITEMS."+COL_ITEMIDL+" ASC, "+
                    "ITEMS."+COL_WORKLISTID_H+" ASC, "+
                    "ITEMS."+COL_WORKLISTID_L+" ASC";

    /**
     * One row per recipient of each enquiry of the item, ordered by seqNr.
     */
    public static final String QUERY_GET_ENQUIRIES =
        "SELECT ENQ.*, "+COL_AGENTID+", "+COL_ORGPOSID+", "+COL_AGENTNAME+", "+COL_ORGPOSNAME
        +" FROM "+TABLE_ENQUIRY+" ENQ"
        +" JOIN "+TABLE_HASENQUIRYRECIPIENTS+" REC"
        +" ON ENQ."+COL_ITEMIDH+" = REC."+COL_ITEMIDH+" AND ENQ."+COL_ITEMIDL+" = REC."+COL_ITEMIDL+" AND ENQ."+COL_SEQNR+" = REC."+COL_SEQNR
        +" WHERE ENQ."+COL_ITEMIDH+" = ? AND ENQ."+COL_ITEMIDL+" = ?"
        +" ORDER BY ENQ."+COL_SEQNR+" ASC";

    public static final String QUERY_GET_ALL_ENQUIRIES =
        "SELECT ENQ.*, "+COL_AGENTID+", "+COL_ORGPOSID+", "+COL_AGENTNAME+", "+COL_ORGPOSNAME
        +" FROM "+TABLE_ENQUIRY+" ENQ"
        +" JOIN "+TABLE_HASENQUIRYRECIPIENTS+" REC"
        +" ON ENQ."+COL_ITEMIDH+" = REC."+COL_ITEMIDH+" AND ENQ."+COL_ITEMIDL+" = REC."+COL_ITEMIDL+" AND ENQ."+COL_SEQNR+" = REC."+COL_SEQNR
        +" ORDER BY ENQ."+COL_ITEMIDH+" ASC, ENQ."+COL_ITEMIDL+" ASC, ENQ."+COL_SEQNR+" ASC";

    /**
     * Matches an activity on instance key, node and iteration only, binding four parameters.
     * getUuidByEbp adds the base template and the URI comparison to this match.
     */
    public static final String QUERY_GET_UUIDBYEBP_PK_ONLY =
        String.format("SELECT %1$s, %2$s FROM %3$s WHERE %4$s = ? AND %5$s = ? " +
                "AND %6$s = ? AND %7$s = ?", COL_UUIDH, COL_UUIDL, TABLE_ACTIVITY,
                COL_INSTANCEID_H, COL_INSTANCEID_L, COL_NODEID, COL_ITERATION);

    /**
     * Parameters 1 and 2 are the item key and the last is itemStored. The value columns follow in
     * the same order as in QUERY_UPDATE_WORKLISTITEM.
     */
    public static final String QUERY_INSERT_WORKLISTITEM =
            "INSERT INTO "+TABLE_WORKLISTITEM+" ("+COL_UUIDH+", "+COL_UUIDL+", "+COL_TITLE+", "+COL_DESCRIPTION+", "+COL_ICONIDHIGH+
                ", "+COL_ICONIDLOW+", "+COL_GROUPIDHIGH+", "+COL_GROUPIDLOW+", "+COL_PROCESSTYPE+", "+COL_PROCESSTEMPLATEVERSION+
                ", "+COL_PROCESSTEMPLATE+", "+COL_PROCESSINSTANCE+", "+COL_STATE+", "+COL_SUPPRESSED+
                ", "+COL_PRIORITY+", "+COL_COMPLEXITY+", "+COL_ACTIVATIONDATE+", "+COL_ASSIGNMENTDATE+", "+COL_ESCALATIONDATE+
                ", "+COL_DUEDATE+", "+COL_ASSIGNEDAGENTID+", "+COL_ASSIGNEDORGPOSID+", "+COL_ASSIGNEDAGENTNAME+", "+
                COL_ASSIGNEDORGPOSNAME+", "+COL_CURESCALATIONLEVEL+", "+COL_CURDELEGATIONLEVEL+", "+COL_SERIALIZEDUSERATTRIBUTES+
                ", "+COL_STAFFASSIGNMENTRULE+", "+COL_ESCALACTIONHANDPROCID+", "+COL_DISTRIBUTIONHANDPROCID+", "+COL_DELEGATIONHANDPROCID+
                ", "+COL_AVAILABLESTATEDELINDEX+", "+COL_PARAMETERCONTEXT+", "+COL_ACTIVITYTYPE+", "+COL_SUPPORTEDPLUGINS+", "+COL_PLUGINDATAS+
                ", "+COL_ITEMSTORED+") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * Columns come in the same order as QUERY_UPDATE_INDIVIDUALSETTINGS: parameters 1 to 11 are
     * the value columns in both statements, and 12 to 15 are worklist high, worklist low, item
     * high and item low.
     */
    public static final String QUERY_INSERT_INDIVIDUALSETTINGS =
        "INSERT INTO "+TABLE_INDIVIDUALSETTINGS+" ("+COL_IS_EMPTY+", "+COL_TITLE+", "+COL_DESCRIPTION+", "+COL_PRIORITY+", "+COL_DUEDATE+", "+COL_DUEDATEESCALATIONID+", "
                +COL_RESUBMISSIONDATE+", "+COL_ESCALATIONDATE+", "+COL_SERIALIZEDUSERATTRIBUTES+", "
                +COL_SUPPORTEDPLUGINS+", "+COL_PLUGINDATAS+", "+COL_WORKLISTID_H+", "+COL_WORKLISTID_L+", "+COL_ITEMIDH+", "+COL_ITEMIDL+") VALUES (?, ?, ?, ?,"
                +" ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    public static final String QUERY_UPDATE_INDIVIDUALSETTINGS =
            "UPDATE "+TABLE_INDIVIDUALSETTINGS+" SET "+COL_IS_EMPTY+"=?, "+COL_TITLE+"=?, "+COL_DESCRIPTION+"=?, "+COL_PRIORITY+"=?, "+COL_DUEDATE+"=?, "+COL_DUEDATEESCALATIONID+"=?, "
                    +COL_RESUBMISSIONDATE+"=?, "+COL_ESCALATIONDATE+"=?, "+COL_SERIALIZEDUSERATTRIBUTES+"=?, "
                    +COL_SUPPORTEDPLUGINS+"=?, "+COL_PLUGINDATAS+"=? WHERE "+COL_WORKLISTID_H+"=? AND "+COL_WORKLISTID_L+"=? AND "+COL_ITEMIDH+"=? AND "+COL_ITEMIDL+"=?";

    /**
     * ID_ is bound explicitly as parameter 1, since the DDL above declares no generated key.
     * Parameters 2 and 3 are the worklist key and 4 and 5 the item key.
     */
    public static final String QUERY_INSERT_SUBSTITUTED_ITEMS =
            "INSERT INTO "+ TABLE_SUBSTITUTED_ITEMS +" ("+COL_ID+", "+COL_WORKLISTID_H+", "+COL_WORKLISTID_L+", "+COL_ITEMIDH+", "+COL_ITEMIDL+")" +
            " VALUES (?, ?, ?, ?, ?)";

    /**
     * Parameter 1 is the wl_iwlsi ID_, which must already exist because of the foreign key in the
     * originator DDL.
     */
    public static final String QUERY_INSERT_SUBSTITUTION_ORIGINATOR =
            "INSERT INTO "+ TABLE_SUBSTITUTION_ORIGINATORS +" ("+COL_IWLSIID_FK+", "+COL_ABSENTAGENTID+", "+COL_ABSENTORGPOSITIONID+", "+
               COL_ABSENTAGENTNAME+", "+COL_ABSENTORGPOSITIONNAME+", "+COL_SUBST_LEVEL+") VALUES (?, ?, ?, ?, ?, ?)";

    /**
     * Here the key halves are parameters 18 and 19 and guiContextID is 20. In
     * QUERY_UPDATE_ACTIVITY, guiContextID is 18 and the key is 19 and 20, so the two cannot share
     * binding positions.
     */
    public static final String QUERY_INSERT_ACTIVITY =
        "INSERT INTO "+TABLE_ACTIVITY+" ("+COL_INSTANCEID_H+", "+COL_INSTANCEID_L+", "+COL_INSTANCE_LOG_ID_H+", "+COL_INSTANCE_LOG_ID_L+", "+COL_BASETEMPLATEID_H+", "+COL_BASETEMPLATEID_L+", "
                +COL_NODEID+", "+COL_ITERATION+", "+COL_EXECUTIONMANAGER_URIS+", "+COL_RUNTIMEMANAGER_URIS+", "
                +COL_EBP_TYPE+", "+COL_ISSUSPENSABLE+", "+COL_ISRESETABLE+", "+COL_ISCLOSEABLE+", "+COL_SERIALIZEDUSERATTRIBUTES+", "+COL_VIEWSUPPORT+", "
                +COL_EXECUTABLECOMPONENTNAME+", "+COL_UUIDH+", "+COL_UUIDL+", "+COL_GUICONTEXTID
                +") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * Parameters are the worklist key, item key, group key and the grouping row's serialized
     * attributes, in that order.
     */
    public static final String QUERY_INSERT_GROUPING_ITEM =
            String.format("INSERT INTO %1$s (%2$s, %3$s, %4$s, %5$s, %6$s, %7$s, %8$s) VALUES (?, ?, ?, ?, ?, ?, ?)",
                    TABLE_GROUPING_ITEMS, COL_WORKLISTID_H, COL_WORKLISTID_L, COL_ITEMIDH,
                    COL_ITEMIDL, COL_GROUPIDHIGH, COL_GROUPIDLOW, COL_SERIALIZEDUSERATTRIBUTES);

    /**
     * The worklist key (idH/idL) comes first and the item key second.
     */
    public static final String QUERY_INSERT_AVAILABLESTATEWORKLISTIDs =
        "INSERT INTO "+TABLE_AVAILABLESTATEWORKLISTS+" ("+COL_UUIDH+", "+COL_UUIDL+", "+COL_ITEMIDH+", "+COL_ITEMIDL+") VALUES (?, ?, ?, ?)";

    /**
     * seqNr is bound as parameter 6, before the item key; the recipient inserts must reuse the
     * same item key and seqNr for the history joins to find them.
     */
    public static final String QUERY_INSERT_DELEGATION =
        "INSERT INTO "+TABLE_DELEGATION+" ("+COL_DELEGATORAGENTID+", "+COL_DELEGATORORGPOSID+", "+COL_DELEGATORAGENTNAME+", "+COL_DELEGATORORGPOSNAME
        +", "+COL_COMMENT+", "+COL_SEQNR+", "+COL_ITEMIDH+", "+COL_ITEMIDL+") VALUES (?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * Recipient rows need the same item key and seqNr as their delegation row for the history
     * queries to join them.
     */
    public static final String QUERY_INSERT_DELEGATIONRECIPIENT =
        "INSERT INTO "+TABLE_HASDELEGATIONRECIPIENTS+" ("+COL_ITEMIDH+", "+COL_ITEMIDL+", "+COL_SEQNR
        +", "+COL_AGENTID+", "+COL_ORGPOSID+", "+COL_AGENTNAME+", "+COL_ORGPOSNAME+") VALUES (?, ?, ?, ?, ?, ?, ?)";

    /**
     * Fifteen parameters; seqNr, item key and substLevel are the last four.
     */
    public static final String QUERY_INSERT_ENQUIRY =
            "INSERT INTO "+TABLE_ENQUIRY+"( "+COL_ORIGINATORAGENTID+", "+COL_ORIGINATORORGPOSID+", "+COL_ORIGINATORAGENTNAME+", "+COL_ORIGINATORORGPOSNAME
            +", "+COL_QUESTION+", "+COL_REPLY+", "+COL_HASREPLY+", "+COL_REPLIERAGENTID+", "+COL_REPLIERORGPOSID
            +", "+COL_REPLIERAGENTNAME+", "+COL_REPLIERORGPOSNAME+", "+COL_SEQNR+", "+COL_ITEMIDH+", "+COL_ITEMIDL+", "+COL_SUBST_LEVEL+") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    public static final String QUERY_INSERT_ENQUIRYRECIPIENT =
        "INSERT INTO "+TABLE_HASENQUIRYRECIPIENTS+" ("+COL_ITEMIDH+", "+COL_ITEMIDL+", "+COL_SEQNR
        +", "+COL_AGENTID+", "+COL_ORGPOSID+", "+COL_AGENTNAME+", "+COL_ORGPOSNAME+") VALUES (?, ?, ?, ?, ?, ?, ?)";

    /**
     * Parameters are the group key halves, the name and the execution context.
     */
    public static final String QUERY_INSERT_GROUP =
            String.format("INSERT INTO %1$s (%2$s, %3$s, %4$s, %5$s) VALUES (?, ?, ?, ?)",
                    TABLE_GROUPS, COL_GROUPIDHIGH, COL_GROUPIDLOW, COL_GROUP_NAME,
                    COL_GROUP_EXECUTION_CONTEXT);

    /**
     * Sets every value column of QUERY_INSERT_WORKLISTITEM in the same order, minus the key. So a
     * column at position n in the insert is at n-2 here (title: 3 there, 1 here), and the key
     * moves to the last two parameters.
     */
    public static final String QUERY_UPDATE_WORKLISTITEM =
        "UPDATE "+TABLE_WORKLISTITEM+" SET "+COL_TITLE+" = ?, "+COL_DESCRIPTION+" = ?, "+COL_ICONIDHIGH+" = ?, "+COL_ICONIDLOW+" = ?, "
                +COL_GROUPIDHIGH+" = ?, "+COL_GROUPIDLOW+" = ?, "+COL_PROCESSTYPE+" = ?, "
                +COL_PROCESSTEMPLATEVERSION+" = ?, "+COL_PROCESSTEMPLATE+" = ?, "+COL_PROCESSINSTANCE+" = ?, "
                +COL_STATE+" = ?, "+COL_SUPPRESSED+" = ?, "+COL_PRIORITY+" = ?, "+COL_COMPLEXITY+" = ?, "
                +COL_ACTIVATIONDATE+" = ?, "+COL_ASSIGNMENTDATE+" = ?, "+COL_ESCALATIONDATE+" = ?, "+COL_DUEDATE+" = ?, "
                +COL_ASSIGNEDAGENTID+" = ?, "+COL_ASSIGNEDORGPOSID+" = ?, "+COL_ASSIGNEDAGENTNAME+" = ?, "
                +COL_ASSIGNEDORGPOSNAME+" = ?, "+COL_CURESCALATIONLEVEL+" = ?, "+COL_CURDELEGATIONLEVEL+" = ?, "
                +COL_SERIALIZEDUSERATTRIBUTES+" = ?, "+COL_STAFFASSIGNMENTRULE+" = ?, "
                +COL_ESCALACTIONHANDPROCID+" = ?, "+COL_DISTRIBUTIONHANDPROCID+" = ?, "
                +COL_DELEGATIONHANDPROCID+" = ?, "+COL_AVAILABLESTATEDELINDEX+" = ?, "+COL_PARAMETERCONTEXT+" = ?, "+COL_ACTIVITYTYPE
                +" = ?, "+COL_SUPPORTEDPLUGINS+" = ?, "+COL_PLUGINDATAS+" = ?, "+COL_ITEMSTORED+" = ? WHERE "
                +COL_UUIDH+" = ? AND "+COL_UUIDL+" = ?";

    /**
     * Key halves are the last two parameters; see QUERY_INSERT_ACTIVITY for the different
     * positions on insert.
     */
    public static final String QUERY_UPDATE_ACTIVITY =
        "UPDATE "+TABLE_ACTIVITY+" SET "+COL_INSTANCEID_H+" = ?, "+COL_INSTANCEID_L+" = ?, "+COL_INSTANCE_LOG_ID_H+" = ?, "+COL_INSTANCE_LOG_ID_L+" = ?, "+COL_BASETEMPLATEID_H+" = ?, "+COL_BASETEMPLATEID_L+" = ?, "
                +COL_NODEID+" = ?, "+COL_ITERATION+" = ?, "+COL_EXECUTIONMANAGER_URIS+" = ?, "+COL_RUNTIMEMANAGER_URIS+" = ?, "
                +COL_EBP_TYPE+" = ?, "+COL_ISSUSPENSABLE+" = ?, "+COL_ISRESETABLE+" = ?, "+COL_ISCLOSEABLE
                +" = ?, "+COL_SERIALIZEDUSERATTRIBUTES+" = ?, "+COL_VIEWSUPPORT+" = ?, "+COL_EXECUTABLECOMPONENTNAME
                +" = ?, "+COL_GUICONTEXTID+" = ? WHERE "+COL_UUIDH+" = ? AND "+COL_UUIDL+" = ?";

    /**
     * Parameter 1 is the new level; the enquiry is picked by item key and seqNr.
     */
    public static final String QUERY_UPDATE_SUBST_LEVEL_AFTER_ENQUIRY =
            "UPDATE "+TABLE_ENQUIRY+" SET "+COL_SUBST_LEVEL+" = ? WHERE "+
                    COL_ITEMIDH+" = ? AND "+COL_ITEMIDL+" = ? AND "+COL_SEQNR+" = ?";

    /**
     * Cascades in the DDL above remove this item's wl_iwlsi and wl_iwlso rows; settings, activity,
     * grouping, delegation and enquiry rows each have their own delete.
     */
    public static final String QUERY_REMOVE_WORKLISTITEM =
        "DELETE FROM "+TABLE_WORKLISTITEM+" WHERE "+COL_UUIDH+" = ? AND "+COL_UUIDL+" = ?";

    public static final String QUERY_REMOVE_INDIVIDUALSETTINGS =
        "DELETE FROM "+TABLE_INDIVIDUALSETTINGS+" WHERE "+COL_ITEMIDH+" = ? AND "+COL_ITEMIDL+" = ?";

    /**
     * Removes the item's substitution rows for every worklist; the originators follow by cascade.
     */
    public static final String QUERY_REMOVE_SUBSTITUTED_ITEMS =
            "DELETE FROM "+TABLE_SUBSTITUTED_ITEMS+" WHERE "+COL_ITEMIDH+" = ? AND "+COL_ITEMIDL+" = ?";

    /**
     * Narrows the delete to one worklist: parameters 1 and 2 are the item key, 3 and 4 the
     * worklist key.
     */
    public static final String QUERY_REMOVE_SUBSTITUTIONS_WORKLIST =
            "DELETE FROM "+TABLE_SUBSTITUTED_ITEMS+" WHERE "+COL_ITEMIDH+" = ? AND "+COL_ITEMIDL+" = ? AND "+COL_WORKLISTID_H+" = ? AND "+COL_WORKLISTID_L+"=?";

    /**
     * Parameter 1 is a wl_iwlsi ID_ and 2 the level. All originators at that level go, whatever
     * agent they name.
     */
    public static final String QUERY_REMOVE_SUBSTITUTION_LEVEL_WORKLIST =
            "DELETE FROM "+TABLE_SUBSTITUTION_ORIGINATORS+" WHERE "+COL_IWLSIID_FK+" = ? AND "+COL_SUBST_LEVEL+" = ?";

    /**
     * Deletes one originator row by its full primary key.
     */
    public static final String QUERY_REMOVE_SUBSTITUTION_ORIGINATOR =
            "DELETE FROM "+TABLE_SUBSTITUTION_ORIGINATORS+" WHERE "+
                    COL_IWLSIID_FK+" = ? AND "+COL_ABSENTAGENTID+" = ? AND "+
                    COL_ABSENTORGPOSITIONID+" = ? AND "+COL_SUBST_LEVEL +" = ?";

    /**
     * Removes one item's settings for one worklist only, leaving its settings in other worklists.
     */
    public static final String QUERY_REMOVE_INDIVIDUALSETTINGS_WORKLIST =
            "DELETE FROM "+TABLE_INDIVIDUALSETTINGS+" WHERE "+COL_ITEMIDH+" = ? AND "+COL_ITEMIDL+" = ? AND "+COL_WORKLISTID_H+" = ? AND "+COL_WORKLISTID_L+"=?";

    public static final String QUERY_GET_INDIVIDUAL_WORKLIST_IDS =
            "SELECT "+COL_WORKLISTID_H+","+COL_WORKLISTID_L+" FROM "+TABLE_INDIVIDUALSETTINGS+" WHERE "+COL_ITEMIDH+" = ? AND "+COL_ITEMIDL+" = ?";

    /**
     * Worklists in which the item appears through substitution, as opposed to its own settings
     * rows.
     */
    public static final String QUERY_GET_SUBSTITUTION_WORKLIST_IDS =
            "SELECT "+COL_WORKLISTID_H+", "+COL_WORKLISTID_L+" FROM "+TABLE_SUBSTITUTED_ITEMS+" WHERE "+COL_ITEMIDH+" = ? AND "+COL_ITEMIDL+" = ?";

    public static final String QUERY_REMOVE_ACTIVITY =
        "DELETE FROM "+TABLE_ACTIVITY+" WHERE "+COL_UUIDH+" = ? AND "+COL_UUIDL+" = ?";

    /**
     * Deletes the item's grouping rows for all worklists and groups. The group rows themselves
     * stay until QUERY_REMOVE_GROUP runs.
     */
    public static final String QUERY_REMOVE_GROUPING_ITEM =
            String.format("DELETE FROM %1$s WHERE %2$s = ? AND %3$s = ?",
                    TABLE_GROUPING_ITEMS, COL_ITEMIDH, COL_ITEMIDL);

    public static final String QUERY_REMOVE_GROUP =
            String.format("DELETE FROM %1$s WHERE %2$s = ? AND %3$s = ?",
                    TABLE_GROUPS, COL_GROUPIDHIGH, COL_GROUPIDLOW);

    /**
     * Removes every worklist link of the item.
     */
    public static final String QUERY_REMOVE_AVAILABLESTATEWORKLISTIDS =
        "DELETE FROM "+TABLE_AVAILABLESTATEWORKLISTS+" WHERE "+COL_ITEMIDH+" = ? AND "+COL_ITEMIDL+" = ?";

    /**
     * Deletes delegation rows only. Recipient rows in wl_hasdr are not touched by this statement.
     */
    public static final String QUERY_REMOVE_DELEGATION =
        "DELETE FROM "+TABLE_DELEGATION+" WHERE "+COL_ITEMIDH+" = ? AND "+COL_ITEMIDL+" = ?";

    /**
     * Deletes enquiry rows only; wl_haser rows are not touched by this statement.
     */
    public static final String QUERY_REMOVE_ENQUIRY =
        "DELETE FROM "+TABLE_ENQUIRY+" WHERE "+COL_ITEMIDH+" = ? AND "+COL_ITEMIDL+" = ?";

    /**
     * Asks the connection for the type of wl_act.executionManagerURIs. A failing lookup surfaces
     * as the SQLException, and the int returned is the kind of column type getUuidByEbp takes.
     */
    public static final int getEmUriType(ExtendedConnection con) throws SQLException
    {
        return con.getColumnType(COL_EXECUTIONMANAGER_URIS,TABLE_ACTIVITY) ;
    }

    /**
     * Builds the query for the ID of an activity, comparing the execution manager URIs
     * in the way the connection requires for the given column type and length.
     */
    public static final String getUuidByEbp(ExtendedConnection con, int type, int length)
    {
        // Ten indexed slots. The first nine are column and table names, and %10$s receives a whole
        // condition, so parameters 1 to 6 are instance key, node, iteration and base template key,
        // followed by whatever placeholders that condition contains.
        String ret = "SELECT %1$s, %2$s FROM %3$s WHERE %4$s = ? AND %5$s = ? AND %6$s = ? AND %7$s = ? AND %8$s = ? AND %9$s = ? AND %10$s" ;

        // The URI comparison depends on the connection, the column type and the length, so this
        // query is built on each call rather than held as a constant.
        String where = con.getStringComparison(TABLE_ACTIVITY, COL_EXECUTIONMANAGER_URIS, null, type, length, true) ;

        // where is passed as a format argument, not as part of the pattern, so any % characters in
        // it are copied literally.
        ret = String.format(
                ret,
                COL_UUIDH,
                COL_UUIDL,
                TABLE_ACTIVITY,
                COL_INSTANCEID_H,
                COL_INSTANCEID_L,
                COL_NODEID,
                COL_ITERATION,
                COL_BASETEMPLATEID_H,
                COL_BASETEMPLATEID_L,
                where) ;
        return ret ;
    }


    /**
     * Package-private, so only classes in this package can read these values. Used as JDBC fetch
     * sizes, they are hints for how many rows to fetch per round trip and do not limit how many
     * rows a query returns.
     */
    static final int RS_FETCH_SIZE_ENTITY_EXISTS                  = 2 ;                    // we only need at most TWO ;-)
    static final int RS_FETCH_SIZE_CLIENT_URIS                    = 100;
    static final int RS_FETCH_SIZE_WORKLIST_ATTRIBUTES            = 100;                   // we SHOULD NOT have more than a hundred WLs for an agent anyway...
    static final int RS_FETCH_SIZE_WORKLIST_ITEM_CACHE_FILLER     = 500;
    static final int RS_FETCH_SIZE_AGENTS                         = 200;
    static final int RS_FETCH_SIZE_DELEGATION                     = 100;                   // we SHOULD NOT have more than a hundred delegations anyway... :-P
    static final int RS_FETCH_SIZE_TUPLES                         = 500;
    static final int RS_FETCH_SIZE_NODE_ENQUIRIES                 = 25;
    static final int RS_FETCH_SIZE_IND_ITEM_SETTINGS              = 25;


}
