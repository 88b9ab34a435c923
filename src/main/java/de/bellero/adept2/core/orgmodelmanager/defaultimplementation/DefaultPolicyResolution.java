/*
 * Resolves organisational policies into sets of qualified agents. A policy text is either a
 * script, which a handler first evaluates into policy text, or policy text that the parser turns
 * into an entity expression. parseResolvable checks that expression against the model's attribute
 * metadata and extends chains with path completions that end at agents. getSarQuery then has a
 * query builder emit SQL and fills any recursion tables that SQL needs, before resolvePolicy,
 * resolvePolicyIterator and the isMember variants run it. Recursion tables are flagged per
 * relation type and direction and rebuilt only while flagged invalid. Script handlers come from
 * static plugin configuration, from a local map guarded by a read-write lock, or from a dynamic
 * registry whose entries are mirrored into the database.
 */
package de.bellero.adept2.core.orgmodelmanager.defaultimplementation;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.service.ADEPT2ServiceException;
import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.service.DynamicServiceRegistration;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.orgmodelmanager.AttributeMetaData;
import de.bellero.adept2.core.orgmodelmanager.ModelExplorer;
import de.bellero.adept2.core.orgmodelmanager.OrgPolicyScriptHandler;
import de.bellero.adept2.core.orgmodelmanager.OrgPolicyScriptService;
import de.bellero.adept2.core.orgmodelmanager.PolicyResolution;
import de.bellero.adept2.core.orgmodelmanager.PolicyResolutionException;
import de.bellero.adept2.core.orgmodelmanager.parser.AtomicEntityExpression;
import de.bellero.adept2.core.orgmodelmanager.parser.AtomicSelection;
import de.bellero.adept2.core.orgmodelmanager.parser.ComplexEntityExpression;
import de.bellero.adept2.core.orgmodelmanager.parser.ComplexSelection;
import de.bellero.adept2.core.orgmodelmanager.parser.DynamicEntityExpression;
import de.bellero.adept2.core.orgmodelmanager.parser.EntityExpression;
import de.bellero.adept2.core.orgmodelmanager.parser.NavFunctionInstance;
import de.bellero.adept2.core.orgmodelmanager.parser.OrgPolicyParser;
import de.bellero.adept2.core.orgmodelmanager.parser.Selection;
import de.bellero.adept2.core.orgmodelmanager.parser.TokenInfo;
import de.bellero.adept2.core.orgmodelmanager.parser.TokenInfoContainer;
import de.bellero.adept2.core.orgmodelmanager.parser.TransitivityType;
import de.bellero.adept2.core.transactionmanager.ManagedExtendedConnection;
import de.bellero.adept2.core.transactionmanager.ManagedPreparedStatement;
import de.bellero.adept2.core.transactionmanager.ManagedResultSet;
import de.bellero.adept2.core.transactionmanager.ResultSetRemoteIterator;
import de.bellero.adept2.core.transactionmanager.TxManager;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.common.paramref.ParameterRef;
import de.bellero.adept2.model.communication.ServiceConnectionException;
import de.bellero.adept2.model.orgmodel.CmpOperator;
import de.bellero.adept2.model.orgmodel.DataType;
import de.bellero.adept2.model.orgmodel.EntityType;
import de.bellero.adept2.model.orgmodel.NavFunction;
import de.bellero.adept2.model.orgmodel.OrgPolicyReport;
import de.bellero.adept2.model.orgmodel.PathCompletion;
import de.bellero.adept2.model.orgmodel.RelationType;
import de.bellero.adept2.model.scripts.Script;
import de.bellero.adept2.model.scripts.ScriptEnvironmentException;
import de.bellero.adept2.model.scripts.ScriptEvaluationException;
import de.bellero.adept2.model.scripts.ScriptException;
import de.bellero.adept2.model.scripts.ScriptTools;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.UriTools;
import de.bellero.adept2.util.types.Pair;

import java.net.URI;
import java.net.URISyntaxException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Function;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;

/**
 * The default implementation of the PolicyResolution interface.
 */
public class DefaultPolicyResolution extends AbstractSubService<DefaultOrgModelManager> implements PolicyResolution {

    /**
     * Upper bound on how many levels prepareRecTable adds beyond depth 0; filling stops earlier as
     * soon as one level inserts no rows.
     */
    protected final int maxRecursionDepth;
    /**
     * Per recursive relation type, whether its left-to-right recursion table holds current
     * contents. The constructor puts a FALSE entry for every recursive type, so the unboxing in
     * prepareRecTable always finds a value for those types.
     */
    protected final Map<RelationType, Boolean> recTableValidLeftToRight;
    /**
     * Same flag for the right-to-left direction. invalidateRecTables resets both flags of a type
     * together, but prepareRecTable sets them one direction at a time.
     */
    protected final Map<RelationType, Boolean> recTableValidRightToLeft;
    /**
     * Parser shared by checkSyntax and parseResolvable; it turns policy text into an entity
     * expression and fills an OrgPolicyReport.
     */
    protected final OrgPolicyParser parser;
    /**
     * When true, isMemberInternal intersects the two policies in a single resolution joined by
     * AND; otherwise it resolves both sides and compares the resulting sets.
     */
    protected final boolean intersectSupported;
    /**
     * Always holds the same value as REM_IT_INIT_ALIVE_TIME, because the constructor assigns it
     * right after that field.
     */
    @Deprecated(since = "15.0.0", forRemoval = true)
    protected final long ITERATOR_ALIVE_TIME;
    /**
     * Initial alive time handed to each QualifiedAgentResSetIterator. It is read from
     * "IteratorAliveTime" if that key exists, else from "RemItInitAliveTime".
     */
    protected final long REM_IT_INIT_ALIVE_TIME;
    /**
     * Alive-time extension handed to each iterator; it falls back to the initial alive time when
     * "RemItAliveTimeExtension" is absent.
     */
    protected final long ITERATOR_ALIVE_TIME_EXTENSION;
    /**
     * Inactivity period from the configuration, passed to the dynamic service registration for
     * script services.
     */
    protected final long orgPolicyScriptServiceInactive;
    /**
     * Completion rules that checkResolvability and getSarQuery apply to atomic expressions whose
     * chain does not yet end at an agent.
     */
    protected PathCompletion pathCompletion;

    /**
     * Guards orgPolicyScriptHandler: getHandlerForType reads under the read lock, register and
     * unregister write under the write lock. The same instance is also passed to the dynamic
     * service registration.
     */
    protected final ReadWriteLock handlerAccess;
    /**
     * Script handlers registered locally, at most one per script type; getHandlerForType consults
     * this map after the static plugin lookup and before the dynamic registry.
     */
    protected final Map<String, OrgPolicyScriptHandler> orgPolicyScriptHandler;
    /**
     * Registry of remote script services keyed by script type. It is seeded from the database in
     * the constructor and persists later changes through DynamicOpssDbStorage.
     */
    protected final DynamicServiceRegistration<String, OrgPolicyScriptService> dsr;

    /**
     * Mirrors registry changes into the database so that rereadOrgPolicyScriptServices can restore
     * them; each callback runs its own transaction with the session it is given.
     */
    protected class DynamicOpssDbStorage implements DynamicServiceRegistration.DynamicServiceNotification<String> {

        @Override
        public void addedService(SessionToken session, String type, int index, URI[] uris, long lastContactTime) {
            // Stores the service's URIs under its type and index; a non-positive contact time is
            // written as NULL.
            insertOrgPolicyScriptServiceUris(session, type, index, uris, lastContactTime);
        }

        /**
         * Contact updates are not persisted, so the stored contact time stays the one written on
         * insertion.
         */
        @Override
        public void updatedServiceContact(SessionToken session, String type, int index, URI[] uris, long lastContactTime) {
        }

        @Override
        public void removedService(SessionToken session, String type, int index, URI[] uris) {
            // Removes only the row for this type and index; the remaining rows keep their stored
            // indices until the next reread renumbers them.
            deleteOrgPolicyScriptService(session, type, index);
        }

        @Override
        public void removedServices(SessionToken session, String type) {
            // Removes every stored row of the script type.
            deleteOrgPolicyScriptServices(session, type);
        }

    }

    /**
     * Reads the alive times, the recursion depth and the inactivity period from the configuration.
     * It then flags the tables of every recursive relation as invalid and builds the dynamic
     * registry from the services stored in the database.
     */
    protected DefaultPolicyResolution(DefaultOrgModelManager orgModelManager, OrgPolicyParser parser,
            boolean intersectSupported, Configuration configuration) {

        super(orgModelManager);

        this.parser = parser;
        this.intersectSupported = intersectSupported;

        // The key "IteratorAliveTime", if present, takes precedence over "RemItInitAliveTime".
        Object obj = configuration.get(Object.class, "IteratorAliveTime", null);
        // Probing with Object.class and a null default only tests whether the key exists, whatever
        // its type. For example, with IteratorAliveTime=60000 and no extension key, both the
        // initial alive time and the extension become 60000.
        if (obj != null) {
            REM_IT_INIT_ALIVE_TIME = configuration.getLong("IteratorAliveTime");
        } else {
            REM_IT_INIT_ALIVE_TIME = configuration.getLong("RemItInitAliveTime");
        }
        ITERATOR_ALIVE_TIME = REM_IT_INIT_ALIVE_TIME;

        // Same presence probe for the extension key; the initial alive time is already set at this
        // point and serves as the fallback.
        obj = configuration.get(Object.class, "RemItAliveTimeExtension", null);
        if (obj != null) {
            ITERATOR_ALIVE_TIME_EXTENSION = configuration.getLong("RemItAliveTimeExtension");
        } else {
            ITERATOR_ALIVE_TIME_EXTENSION = REM_IT_INIT_ALIVE_TIME;
        }

        maxRecursionDepth = configuration.getInt("MaxRecursionDepth");
        recTableValidLeftToRight = new HashMap<>();
        recTableValidRightToLeft = new HashMap<>();
        pathCompletion = new PathCompletion();

        // The lock has to exist before dsr is created, because the registry receives it as a
        // constructor argument.
        handlerAccess = new ReentrantReadWriteLock();
        orgPolicyScriptHandler = new HashMap<>();

        //Ensure that all recursion tables are flagged as invalid
        for (RelationType relType : RelationType.values()) {

            // Only recursive types get flag entries; invalidateRecTables would skip the others
            // anyway.
            if (relType.isRecursive()) {
                invalidateRecTables(relType);
            }
        }

        orgPolicyScriptServiceInactive = configuration.getLong("OrgPolicyScriptServiceInactive");
        // Registry operations receive a child session of the session they were called with.
        Function<SessionToken, SessionToken> f = s -> orgModelManager.createChildSession(s);
        // The stored services are reread here through a fresh session, so the database is accessed
        // while this sub-service is being constructed.
        dsr = new DynamicServiceRegistration<>(rereadOrgPolicyScriptServices(service.createSession()), handlerAccess,
                orgPolicyScriptServiceInactive, OrgPolicyScriptService.class, orgModelManager.getRegistry(), f,
                new DynamicOpssDbStorage(), orgModelManager);

    }

    @Override
    public void shutdown(boolean emergency) {
        // Delegates to the registry and passes the emergency flag through unchanged.
        dsr.shutdown(emergency);
    }

    @Override
    public OrgPolicyReport checkSyntax(String orgPolicy, boolean fullReport, boolean rejectParamRefs) {
        ArgChecks.notNull(orgPolicy, "orgPolicy");

        // A script declaration is validated by its handler; any other text is checked only by the
        // parser, with no lookups against the org model.
        OrgPolicyReport report = new OrgPolicyReport();
        if (ScriptTools.isScript(orgPolicy)) {

            checkScript(report, orgPolicy, rejectParamRefs);

        } else {

            // Report-only mode is set, and binary reporting is used whenever a full report is not
            // requested. No token info container is passed, because only parseResolvable needs
            // token ranges for its semantic errors.
            parser.parse(orgPolicy, report, true, fullReport == false, rejectParamRefs, null);
        }

        return report;
    }

    @Override
    public OrgPolicyReport checkResolvability(SessionToken session, String orgPolicy, boolean fullReport, boolean rejectParamRefs) throws DataSourceException {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(orgPolicy, "orgPolicy");
        // Each sessionActive in this class is matched by sessionFinished in a finally block, so
        // the session is released even when a check throws.
        sessionActive(session);
        try {
            OrgPolicyReport report = new OrgPolicyReport();

            if (ScriptTools.isScript(orgPolicy)) {

                checkScript(report, orgPolicy, rejectParamRefs);

            } else {

                // Unlike checkSyntax, this runs semantic checks against the org model and applies
                // path completion. With reportOnly true the expression is discarded and only the
                // report is returned.
                parseResolvable(session, orgPolicy, pathCompletion, report, true, fullReport == false, rejectParamRefs);
            }

            return report;
        } finally {
            sessionFinished(session);
        }
    }

    /**
     * Invalidates both recursion tables of each recursive relation type whose left-hand entity
     * type is entType; all other relation types keep their flags.
     */
    void invalidateRecTablesFor(EntityType entType) {
        for (RelationType relType : RelationType.values()) {

            if (relType.isRecursive() == false) {
                continue;
            }

            if (relType.leftHandEntityType() == entType) {
                invalidateRecTables(relType);
            }
        }
    }

    /**
     * Sets the status of the recursion tables for the specified relation type to invalid ("!valid").
     *
     * @param relType
     *          the relation type whose associated recursion tables will be invalidated
     */
    void invalidateRecTables(RelationType relType) {
        // Non-recursive types have no recursion tables, so no flags are written and the flag maps
        // hold recursive types only.
        if (relType.isRecursive() == false) {
            return;
        }
        // Both directions are invalidated together, so the next prepareRecTable call for either
        // direction rebuilds that table from scratch.
        recTableValidLeftToRight.put(relType, Boolean.FALSE);
        recTableValidRightToLeft.put(relType, Boolean.FALSE);
    }

    /**
     * Prepares the recursion table associated with the given relation type and
     * direction.
     *
     * @param relType
     *          the relation type whose associated recursion table will be prepared
     * @param leftToRight
     *          specifies the direction of subsumption the recursion table will
     *          reflect
     * @throws SQLException
     */
    synchronized void prepareRecTable(SessionToken session, RelationType relType, boolean leftToRight) throws SQLException {

        // Synchronized on this instance, so the validity check and the rebuild of a table cannot
        // interleave with another caller's rebuild.
        ArgChecks.notNull(relType, "relType");

        if (relType.isRecursive() == false) {
            throw new IllegalArgumentException("The given relation type " + relType + " is not recursive!");
        }

        // The table name depends on both the relation type and the direction; each direction has
        // its own table and its own flag map.
        String recTableName = OmmDefImplTools.getRecTableName(relType, leftToRight);

        // If this recursion table is already valid, we are done.
        if (leftToRight && recTableValidLeftToRight.get(relType).booleanValue()) {
            return;
        } else if (leftToRight == false && recTableValidRightToLeft.get(relType).booleanValue()) {
            return;
        }

        ExtendedConnection con = null;
        Statement stmt = null;
        String query;
        int insertedRows;

        try {
            // Empty the recursion table.
            con = getTxManager().startTransaction(session, false, false);
            stmt = con.createStatement();
            stmt.executeUpdate("DELETE FROM " + recTableName);

            // The id of a right hand entity must always be a subsumed by the
            // entity itself (depth = 0 and origin = id).
            String rightHandEntityTypeTableName = SQLTableNames.getTableNameFor(relType.rightHandEntityType());
            // The seed level copies each row of the right-hand entity table as depth 0, with
            // origin equal to its own id and its own enabled flag. Every later level grows only
            // from the rows of the level before it.
            query = "INSERT INTO %1$s (depth, origin, %2$s, %3$s) SELECT 0, %2$s, %2$s, %3$s FROM %4$s";
            query = String.format(query, recTableName, "id", "enabled", rightHandEntityTypeTableName);
            stmt.executeUpdate(query);

            // Fill the recursion table from the left to the right.
            if (leftToRight) {
                // Process all levels of the recursion table.
                for (int i = 0; i < maxRecursionDepth; i++) {
                    // Insert all directly subsumed entities.
                    query = "INSERT INTO %1$s (depth, origin, %2$s, %3$s) SELECT %4$d, R.origin, E.%2$s, CASE WHEN (R.%3$s = 1 AND E.%3$s = 1) THEN 1 ELSE 0 END FROM %1$s R JOIN %5$s E ON R.%2$s = E.%6$s WHERE depth = %7$d";
                    // Left to right: for each depth-d row, each entity E whose reference attribute
                    // holds that row's id adds a depth d+1 row with E's id and the same origin, so
                    // E reaches origin by following the reference d+1 times. Enabled is 1 only if
                    // both the previous row and E are enabled. With a limit of 3, depth 0 is
                    // seeded and i=0..2 adds depths 1 to 3.
                    query = String.format(query, recTableName, "id", "enabled", i + 1, rightHandEntityTypeTableName, relType.oneToMReferenceAttribute(), i);
                    insertedRows = stmt.executeUpdate(query);
                    // If the statement inserted no rows, we can stop right here.
                    if (insertedRows == 0) {
                        // An empty level ends the filling, because a deeper level is built only
                        // from the level before it and would also be empty.
                        break;
                    }
                }
                // The flag is set only after every level was inserted without an exception; if a
                // statement throws, it stays FALSE and the next call rebuilds the table.
                recTableValidLeftToRight.put(relType, Boolean.TRUE);

            } else {
                // Process all levels of the recursion table.
                for (int i = 0; i < maxRecursionDepth; i++) {
                    // Insert all directly subsuming entities.
                    query = "INSERT INTO %1$s (depth, origin, %2$s, %3$s) SELECT %4$d, R.origin, E2.%2$s, CASE WHEN (R.%3$s = 1 AND E1.%3$s = 1 AND E2.%3$s = 1) THEN 1 ELSE 0 END FROM %1$s R JOIN %5$s E1 ON R.%2$s = E1.%2$s JOIN %5$s E2 ON E1.%6$s = E2.%2$s WHERE depth = %7$d";
                    // Right to left: E1 is the entity of the depth-d row and E2 the entity that
                    // E1's reference attribute points to. Row (origin, E2) at depth d+1 therefore
                    // means origin reaches E2 by following the reference d+1 times. Enabled
                    // requires the previous row, E1 and E2 all to be enabled.
                    query = String.format(query, recTableName, "id", "enabled", i + 1, rightHandEntityTypeTableName, relType.oneToMReferenceAttribute(), i);
                    insertedRows = stmt.executeUpdate(query);
                    // If the statement inserted no rows, we can stop right here.
                    if (insertedRows == 0) {
                        break;
                    }
                }
                recTableValidRightToLeft.put(relType, Boolean.TRUE);
            }

            // The statement is closed and the transaction finished only on success; the finally
            // block closes the transaction on every path, including after an exception.
            stmt = getTxManager().close(stmt);
            getTxManager().finishTransaction(session);
        } finally {
            getTxManager().closeTransaction(stmt, session);
        }
    }

    @Override
    public Set<QualifiedAgent> resolvePolicy(SessionToken session, String orgPolicy) throws PolicyResolutionException, DataSourceException {

        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(orgPolicy, "orgPolicy");
        sessionActive(session);
        try {
            ExtendedConnection con = null;
            PreparedStatement pstmt = null;
            ResultSet rs = null;
            Set<QualifiedAgent> ret = new HashSet<>();

            // Any SQLException from running the generated query is wrapped in a
            // DataSourceException; the transaction is closed in the finally block either way.
            try {
                con = getTxManager().startTransaction(session, false, false);
                pstmt = con.prepareStatement(getSarQuery(session, orgPolicy));

                // The driver fetches rows in batches of 200. All rows are collected into a
                // HashSet, so duplicate rows collapse according to QualifiedAgent equality.
                pstmt.setFetchSize(200);

                rs = pstmt.executeQuery();

                while (rs.next()) {

                    // Column 2 may be NULL and then becomes an empty string. The agent is created
                    // from columns 3, 4, 1 and 2, in that order.
                    String orgPosName = rs.getString(2);
                    if (orgPosName == null) {
                        orgPosName = "";
                    }
                    ret.add(QualifiedAgent.create(rs.getLong(3), rs.getString(4), rs.getLong(1), orgPosName));

                }
                // The transaction is finished before the set is returned; closeTransaction in the
                // finally block still runs afterwards.
                getTxManager().finishTransaction(rs, pstmt, session);
                return ret;
            } catch (SQLException ex) {
                throw new DataSourceException(ex);
            } finally {
                getTxManager().closeTransaction(rs, pstmt, session);
            }
        } finally {
            sessionFinished(session);
        }

    }

    @Override
    public RemoteIterator<List<QualifiedAgent>> resolvePolicyIterator(SessionToken session, String orgPolicy)
            throws PolicyResolutionException, DataSourceException {

        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(orgPolicy, "orgPolicy");
        sessionActive(session);
        try {
            ResultSetRemoteIterator<QualifiedAgent> ret;
            // The query is built, and any recursion tables it needs are prepared, before the
            // iterator transaction starts.
            String sarQuery = getSarQuery(session, orgPolicy);

            ManagedExtendedConnection con = null;
            ManagedPreparedStatement pstmt = null;
            ManagedResultSet rs = null;
            try {
                // The result set is not read here; it is handed to the returned iterator together
                // with the initial alive time and the extension.
                con = getTxManager().startIteratorTransaction(session);
                pstmt = con.prepareStatement(sarQuery);
                pstmt.setFetchSize(200);
                rs = pstmt.executeQuery();
                ret = new QualifiedAgentResSetIterator(rs, REM_IT_INIT_ALIVE_TIME, ITERATOR_ALIVE_TIME_EXTENSION,
                        logger);
            } catch (SQLException ex) {
                throw new DataSourceException(ex);
            } finally {
                // closeIteratorTransaction runs on success and on failure alike, after the
                // iterator has been built or the exception raised.
                getTxManager().closeIteratorTransaction(rs, pstmt, session);
            }
            return ret;
        } finally {
            sessionFinished(session);
        }
    }

    /**
     * Retrieves an SQL statement for the selection of all agents and assigned
     * org positions for the specified OrgPolicy.
     *
     * @param orgPolicy
     *          The OrgPolicy to be applied.
     * @return The requested SQL statement.
     * @throws PolicyResolutionException
     *           If the is an error with the org policy.
     * @throws DataSourceException
     */
    protected String getSarQuery(SessionToken session, String orgPolicy) throws PolicyResolutionException, DataSourceException {

        OrgPolicyReport report = new OrgPolicyReport();

        // Check whether the given OrgPolicy is in fact a script, in which case
        // it needs to get evaluated first.
        if (ScriptTools.isScript(orgPolicy)) {
            // A script is replaced by the policy text its handler returns, and that text is then
            // parsed like any other policy. The error message below therefore shows the evaluated
            // text, not the script.
            orgPolicy = evaluateScript(session, orgPolicy);
        }

        // Parsed with reportOnly false so the completed expression comes back, with full
        // reporting, and with parameter references rejected.
        EntityExpression entExp = parseResolvable(session, orgPolicy, pathCompletion, report, false, false, true);

        // An ERROR result also covers the case where parseResolvable returned null. For example,
        // two unknown attribute names produce two error entries, and the message quotes only the
        // first.
        if (report.getOverallResult() == OrgPolicyReport.ResultType.ERROR) {
            String details = "";

            // For missing entity/attribute/... names there can be multiple entries but
            // it is sufficient to report one of those as exception details.
            for (OrgPolicyReport.Entry entry : report.getEntries()) {
                if (entry.getResultType() == OrgPolicyReport.ResultType.ERROR) {
                    details = entry.getDescription();
                    break;
                }
            }
            String msg = "The OrgPolicy \"%s\" is not resolvable. Reason: %s";
            msg = String.format(msg, orgPolicy, details);

            throw new PolicyResolutionException(msg);
        }
        try {
            // The SQL is built in one transaction while the builder records which recursion tables
            // it references. Those tables are prepared afterwards in a separate transaction,
            // before the query goes back to the caller.
            ExtendedConnection con = getTxManager().startTransaction(session, true);
            String query;
            RecTableRef[] recTables;
            try {
                OrgPolicyQueryBuilder builder = new OrgPolicyQueryBuilder(con, service);
                query = builder.buildSqlForSar(entExp, true);

                recTables = builder.getRequiredRecursionTables();
                getTxManager().finishTransaction(session);
            } finally {
                getTxManager().closeTransaction(session);
            }
            // Only queries that use recursive relations trigger the second transaction;
            // prepareRecTable returns at once for tables already flagged valid.
            if (recTables.length > 0) {
                getTxManager().startTransaction(session, false);
                try {
                    for (RecTableRef rec : recTables) {
                        prepareRecTable(session, rec.relType, rec.leftToRight);
                    }
                    getTxManager().finishTransaction(session);
                } finally {
                    getTxManager().closeTransaction(session);
                }
            }
            return query;
        } catch (SQLException ex) {
            throw new DataSourceException(ex);
        }

    }

    @Override
    public boolean isMember(SessionToken session, long orgPositionID, String agentUserName, String orgPolicy)
            throws PolicyResolutionException, DataSourceException {
        // A blank user name is rejected here, whereas the policy only has to be non-null.
        ArgChecks.notBlank(agentUserName, "agentUserName");
        ArgChecks.notNull(orgPolicy, "orgPolicy");
        sessionActive(session);
        try {
            // The user name is inserted between single quotes into policy text that is parsed
            // again later, its quotes doubled as the literal needs. The result is the member
            // policy for exactly one org position and agent.
            String memberPolicy = "OrgPosition(%s=%d).getAgents(%s='%s')";
            memberPolicy = String.format(memberPolicy, "id", orgPositionID, "userName", agentUserName.replace("'", "''"));
            return isMemberInternal(session, orgPolicy, memberPolicy);
        } finally {
            sessionFinished(session);
        }

    }

    @Override
    public boolean isMember(SessionToken session, long orgPositionID, String orgPolicy)
            throws PolicyResolutionException, DataSourceException {
        ArgChecks.notNull(orgPolicy, "orgPolicy");

        sessionActive(session);

        try {
            // Selects exactly the org position with this id; path completion during resolution
            // extends it to that position's agents.
            String memberPolicy = "OrgPosition(%s=%d)";
            memberPolicy = String.format(memberPolicy, "id", orgPositionID);
            return isMemberInternal(session, orgPolicy, memberPolicy);
        } finally {
            sessionFinished(session);
        }
    }

    @Override
    public boolean isMember(SessionToken session, String agentUserName, String orgPolicy)
            throws PolicyResolutionException, DataSourceException {
        ArgChecks.notBlank(agentUserName, "agentUserName");
        ArgChecks.notNull(orgPolicy, "orgPolicy");
        sessionActive(session);
        try {
            String memberPolicy = "Agent(%s='%s')";
            // Doubling single quotes keeps a quote inside the string literal; for example a'b
            // becomes 'a''b' in the member policy.
            memberPolicy = String.format(memberPolicy, "userName", agentUserName.replace("'", "''"));
            return isMemberInternal(session, orgPolicy, memberPolicy);
        } finally {
            sessionFinished(session);
        }
    }

    /**
     * A generic method that derives whether an agent or org position/agent
     * combination is associated with the users resolved by an OrgPolicy.
     *
     * @param orgPolicy
     *          The org policy to be applied as a filter.
     * @param memberPolicy
     *          The policy unambiguously narrowing down the given agent or
     *          agent/org position combination.
     * @return True if the participant is a matching user, otherwise false.
     * @throws PolicyResolutionException
     *           If there is the possibility that the result is wrong.
     * @throws DataSourceException
     */
    private boolean isMemberInternal(SessionToken session, String orgPolicy, String memberPolicy)
            throws PolicyResolutionException, DataSourceException {

        boolean ret = false;

        // If intersection is supported by the OrgPolicyParser, we can simple apply
        // the calling OrgPolicy as a filtering OrgPolicy to derive a result.
        if (intersectSupported) {
            // The capacity covers both texts plus 7 characters for "(" and ") AND ". The
            // parentheses keep an OR inside orgPolicy from binding with the AND; for example, A OR
            // B becomes (A OR B) AND memberPolicy.
            StringBuilder sb = new StringBuilder(orgPolicy.length() + memberPolicy.length() + 7);
            sb.append("(").append(orgPolicy).append(") AND ");
            sb.append(memberPolicy);
            // A non-empty result means at least one agent satisfies both policies, although
            // resolvePolicy still builds the full set.
            ret = resolvePolicy(session, sb.toString()).size() > 0;
        } else {
            // If intersection is not supported by the OrgPolicyParser, the calling
            // OrgPolicy must be resolved and filtered accordingly.
            Set<QualifiedAgent> users = resolvePolicy(session, memberPolicy);
            // An empty member resolution ends the check without resolving orgPolicy at all.
            if (users.size() == 0) {
                ret = false;

                // If the user is to be resolved directly via the Agent entity,
                // it is already known whether an agent is contained.
            } else if ((EntityType.AGENT.name().equalsIgnoreCase(orgPolicy)) || (EntityType.AGENT.name() + "()").equalsIgnoreCase(orgPolicy)) {
                ret = true;
            } else {
                // The comparison relies on QualifiedAgent equality through contains, and the loop
                // stops at the first shared element.
                Set<QualifiedAgent> results = resolvePolicy(session, orgPolicy);
                ret = false;

                for (QualifiedAgent qa : users) {
                    if (results.contains(qa)) {
                        ret = true;
                        break;
                    }

                }
            }
        }

        return ret;
    }

    protected void checkScript(OrgPolicyReport report, String scriptDeclaration, boolean rejectParamRefs) {
        Script script = null;
        try {
            // Parameter references are accepted exactly when rejectParamRefs is false. A parse
            // failure is reported and leaves script null, so no handler is looked up.
            script = ScriptTools.parseScriptDeclaration(scriptDeclaration, ! rejectParamRefs);
        } catch (ScriptException e) {
            String msg = "The org policy '%s' seemed to be a script but its declaration could not be successfully parsed.";
            msg = String.format(msg, scriptDeclaration);
            report.addEntry(OrgPolicyReport.ResultType.ERROR, msg);
        }
        if (script != null) {
            // Problems are collected in the report instead of being thrown; a fresh session serves
            // the replacement lookups in this method.
            SessionToken session = service.createSession();
            try {
                Pair<OrgPolicyScriptHandler, Boolean> handlerPair = getHandlerForType(script.getType());
                OrgPolicyScriptHandler handler = handlerPair.getFirst();
                boolean dynamic = handlerPair.getSecond();

                // The loop repeats only after a connection failure on a dynamically registered
                // handler for which the registry supplies a replacement; a static handler gets a
                // single attempt.
                while (handler != null) {
                    try {
                        List<String> errors = handler.validateScript(script);
                        // The contact time is refreshed only for handlers that came from the
                        // registry, and each validation error becomes an ERROR entry.
                        if (dynamic) {
                            dsr.updateContactData(service.createSession(), script.getType(), System.currentTimeMillis());
                        }
                        for (String error : errors) {
                            report.addEntry(OrgPolicyReport.ResultType.ERROR, error);
                        }
                        handler = null;
                    } catch (ServiceConnectionException sce) {
                        if (dynamic) {
                            // If the registry has no further service, getNewServiceFor throws
                            // ServiceNotKnownException; that leaves the loop and is reported by
                            // the catch below.
                            handler = dsr.getNewServiceFor(session, script.getType()).getOrgPolicyScriptHandler();
                        } else {
                            handler = null;
                        }
                        if (handler == null) {
                            String msg = "No valid script handler could be contacted for the script type '%s'.";
                            msg = String.format(msg, script.getType());
                            report.addEntry(OrgPolicyReport.ResultType.ERROR, msg);
                            logger.log(Level.WARNING, msg, sce);
                        }
                    }
                }
            } catch (ServiceNotKnownException ex) {
                String msg = "No valid script handler could be found for the script type '%s'.";
                msg = String.format(msg, script.getType());
                report.addEntry(OrgPolicyReport.ResultType.ERROR, msg);
                // Besides the report entry, the failure is logged as a warning together with its
                // cause.
                logger.log(Level.WARNING, msg, ex);
            } catch (ADEPT2ServiceException ex) {
                String msg = "An internal error occurred while trying to acquire the script handler for the script type '%s'.";
                msg = String.format(msg, script.getType());
                report.addEntry(OrgPolicyReport.ResultType.ERROR, msg);
                logger.log(Level.WARNING, msg, ex);
            }
        }
    }

    protected String evaluateScript(SessionToken session, String scriptDeclaration) throws PolicyResolutionException {
        // Parse the script declaration.
        Script script;
        try {
            // Uses the single-argument parse, unlike checkScript; a parse failure becomes a
            // PolicyResolutionException that carries the declaration text.
            script = ScriptTools.parseScriptDeclaration(scriptDeclaration);
        } catch (ScriptException ex) {
            String msg = "The org policy '%s' seemed to be a script but its declaration could not be successfully parsed.";
            msg = String.format(msg, scriptDeclaration);
            throw new PolicyResolutionException(msg, ex);
        }
        // Find a valid script handler.
        Pair<OrgPolicyScriptHandler, Boolean> handlerPair;
        try {
            // Lookup failures become PolicyResolutionException with the script type in the
            // message, so callers see a single exception type.
            handlerPair = getHandlerForType(script.getType());
        } catch (ServiceNotKnownException ex) {
            String msg = "No script handler could be found for the script type '%s'.";
            msg = String.format(msg, script.getType());
            throw new PolicyResolutionException(msg, ex);
        } catch (ADEPT2ServiceException ex) {
            String msg = "An internal error occurred while trying to acquire the script handler for the script type '%s'.";
            msg = String.format(msg, script.getType());
            throw new PolicyResolutionException(msg, ex);
        }
        OrgPolicyScriptHandler handler = handlerPair.getFirst();
        boolean dynamic = handlerPair.getSecond();

        // Actually evaluate the script: several things could happen...
        String ret = null;
        // The loop runs again only when a connection failure produced a replacement handler from
        // the registry; every other outcome either sets ret or throws.
        while (ret == null) {
            try {
                // Here we have a valid script handler and can try to evaluate the script.
                SessionToken subSession = service.createChildSession(session);
                ret = handler.evaluateScript(subSession, script);
                // Update the contact data for the used service.
                dsr.updateContactData(subSession, script.getType(), System.currentTimeMillis());

                // A null result would make the loop call the same handler again; the
                // ScriptEnvironmentException thrown here is caught below and wrapped in a
                // PolicyResolutionException.
                if (ret == null) {
                    String msg = "The script handler '%s' returned null.";
                    msg = String.format(msg, handler.getClass().getSimpleName());
                    throw new ScriptEnvironmentException(script, msg);
                }
            } catch (ServiceConnectionException sce) {
                // We could not connect... is the script handler dynamically registered?
                if (dynamic) {
                    try {
                        // Maybe another script handler is registered and can handle the request.
                        handler = dsr.getNewServiceFor(session, script.getType()).getOrgPolicyScriptHandler();
                    } catch (ServiceNotKnownException snke) {
                        // No further handler present.
                        String msg = "No registered script handler could be contacted for the script type '%s' as alias for the currently used one .";
                        msg = String.format(msg, script.getType());
                        throw new PolicyResolutionException(msg, snke);
                    }
                } else {
                    // We are not dynamic... that means we know just one URI and that could
                    // not be contacted.
                    handler = null;
                }

                // Reached when a static handler could not be contacted, or when the registry
                // returned a service without a handler.
                if (handler == null) {
                    String msg = "No registered script handler could be contacted for the script type '%s'.";
                    msg = String.format(msg, script.getType());
                    throw new PolicyResolutionException(msg, sce);
                }
            } catch (ScriptException e) {
                ScriptException ex = e;
                // The custom script handling problems have custom exceptions.
                if (ex instanceof ScriptEnvironmentException || ex instanceof ScriptEvaluationException) {
                    // They are okay.
                } else {
                    // But everything else is logged and repackaged.
                    String msg = "An error occurred while evaluating the org policy script '%s'. The following exception was repackaged to avoid potential serialisation issues.";
                    msg = String.format(msg, script.getBody());
                    logger.log(Level.WARNING, msg, ex);
                    // Any other script exception is logged with its stack trace and replaced by a
                    // plain ScriptException that keeps only the message, so the original exception
                    // class is dropped from the cause chain.
                    ex = new ScriptException(script, ex.getMessage());
                }

                String msg = "The org policy script '%s' failed to evaluate.";
                msg = String.format(msg, scriptDeclaration);
                throw new PolicyResolutionException(msg, ex);
            } catch (RuntimeException ex) {
                // This must be something internally like a NullPointer, since it definitely is not a ScriptException
                String msg = "An error occurred while evaluating the org policy script '%s'. The following exception was repackaged to avoid potential serialisation issues.";
                // Runtime exceptions are logged and reduced to a ScriptException with their
                // message, in the same way as the unexpected script exceptions above.
                msg = String.format(msg, script.getBody());
                logger.log(Level.WARNING, msg, ex);
                ScriptException cause = new ScriptException(script, ex.getMessage());
                msg = "The org policy script '%s' failed to evaluate.";
                msg = String.format(msg, scriptDeclaration);
                throw new PolicyResolutionException(msg, cause);
            }

        }

        return ret;
    }

    protected Pair<OrgPolicyScriptHandler, Boolean> getHandlerForType(String scriptType)
            throws ServiceNotKnownException, ADEPT2ServiceException {
        // Lookup order is the statically configured plugin, then the local map, then the dynamic
        // registry. The second pair element is TRUE only when the registry supplied the handler;
        // for type js, the plugin instance OrgPolicyScriptHandler_js is tried first.
        OrgPolicyScriptHandler opsh = null;
        Boolean dynamic = Boolean.FALSE;
        ServiceNotKnownException snke = null;
        ADEPT2ServiceException ase = null;

        // A single top-level session serves both the plugin lookup and the registry lookup.
        SessionToken tlSession = service.createSession();

        try {

            // Try static registration

            String instName = new StringBuilder("OrgPolicyScriptHandler_").append(scriptType).toString();
            opsh = service.getRegistry().getConfiguredPlugin(tlSession, service, "OrgPolicyScriptHandler",
                    OrgPolicyScriptHandler.class, instName);

            if (logger.isLoggable(Level.FINE) && null != opsh) {
                String msg = "Using org policy script handler '%s' registered as plugin '%s' for script type '%s'.";
                msg = String.format(msg, opsh, instName, scriptType);
                logger.fine(msg);
            }

        } catch (ServiceNotKnownException ssnke) {
            // Exceptions from the static lookup are remembered rather than thrown, so the local
            // map and the registry still get a chance.
            snke = ssnke;
        } catch (ADEPT2ServiceException sase) {
            ase = sase;
        }
        if (opsh == null) {

            // Try dynamic registration

            handlerAccess.readLock().lock();
            try {
                if (orgPolicyScriptHandler.containsKey(scriptType)) {
                    opsh = orgPolicyScriptHandler.get(scriptType);

                    if (logger.isLoggable(Level.FINE)) {
                        String msg = "Using org policy script handler '%s' dynamically registered for script type '%s'.";
                        msg = String.format(msg, opsh, scriptType);
                        logger.fine(msg);
                    }
                }
            } finally {
                handlerAccess.readLock().unlock();
            }
        }

        if (opsh == null) {
            // Try other script handler
            dynamic = Boolean.TRUE;
            // Unlike the static lookup, a ServiceNotKnownException from the registry propagates
            // directly to the caller.
            opsh = dsr.getServiceFor(tlSession, scriptType).getOrgPolicyScriptHandler();

        }

        // When every source yields null, the remembered exception from the static lookup is
        // thrown, preferring the not-known one. If none was recorded, a pair with a null handler
        // is returned.
        if (null == opsh) {
            if (snke != null) {
                throw snke;
            } else {
                if (ase != null) {
                    throw ase;
                }
            }
        }

        return new Pair<>(opsh, dynamic);
    }

    @Override
    public SortedMap<Integer, URI[]> registerOrgPolicyScriptService(SessionToken session, String scriptType,
            URI[] orgPolicyScriptService, boolean replace, boolean append) {
        // REPLACE wins over APPEND when both flags are set; with neither flag set, ADD_IF_ABSENT
        // is used.
        DynamicServiceRegistration.RegistrationMode mode = DynamicServiceRegistration.RegistrationMode.ADD_IF_ABSENT;
        if (replace) {
            mode = DynamicServiceRegistration.RegistrationMode.REPLACE;
        } else if (append) {
            mode = DynamicServiceRegistration.RegistrationMode.APPEND;
        }
        return dsr.registerService(session, scriptType, orgPolicyScriptService, mode);
    }

    @Override
    public SortedMap<Integer, URI[]> unregisterOrgPolicyScriptService(SessionToken session, String scriptType,
            URI[] orgPolicyScriptService) {
        // Delegates to the registry and returns its map of indices to URIs for the script type.
        return dsr.unregisterService(session, scriptType, orgPolicyScriptService);
    }

    @Override
    public boolean registerOrgPolicyHandler(SessionToken session, String scriptType, OrgPolicyScriptHandler handler,
            boolean replace) {
        ArgChecks.notNull(session, "session");
        ArgChecks.notBlank(scriptType, "scriptType");
        ArgChecks.notNull(handler, "handler");

        // Stores the handler if the type has none or replace is set, and returns whether it was
        // stored. A second registration without replace returns false and keeps the first handler.
        boolean ret = false;
        handlerAccess.writeLock().lock();
        try {
            if (!orgPolicyScriptHandler.containsKey(scriptType) || replace) {
                orgPolicyScriptHandler.put(scriptType, handler);
                ret = true;
            }
        } finally {
            handlerAccess.writeLock().unlock();
        }

        return ret;
    }

    @Override
    public boolean unregisterOrgPolicyHandler(SessionToken session, String scriptType, OrgPolicyScriptHandler handler) {
        ArgChecks.notNull(session, "session");
        ArgChecks.notBlank(scriptType, "scriptType");
        ArgChecks.notNull(handler, "handler");

        boolean ret = false;
        // Removes whatever handler is stored under the script type and returns whether one was
        // present.
        handlerAccess.writeLock().lock();
        try {
            if (orgPolicyScriptHandler.containsKey(scriptType)) {
                orgPolicyScriptHandler.remove(scriptType);
                ret = true;
            }
        } finally {
            handlerAccess.writeLock().unlock();
        }

        return ret;
    }

    // **** interaction with database ****
    protected Map<String, List<Pair<URI[], Long>>> rereadOrgPolicyScriptServices(SessionToken session) {
        // Builds, for each script type, the list of stored services in row order; the index
        // updates below make each stored index equal the service's list position.
        Map<String, List<Pair<URI[], Long>>> ret = new HashMap<>();
        try {
            ExtendedConnection con = getTxManager().startTransaction(session, false);
            try (
                    PreparedStatement stmt = con.prepareStatement(SQLQueries.SELECT_ALL_DYNAMIC_POLICY_SCRIPT_SERVICES);
                    ResultSet rs = stmt.executeQuery()) {
                // Grouping relies on all rows of one script type arriving one after another. The
                // builder list is reused for each type and copied into the map.
                String scriptType = null;

                List<Pair<URI[], Long>> pairListBuilder = new ArrayList<>();

                boolean more = rs.next();
                if (more) {
                    try (PreparedStatement updStmt = con
                            .prepareStatement(SQLQueries.UPDATE_DYNAMIC_POLICY_SCRIPT_SERVICE_INDEX)) {
                        do {
                            pairListBuilder.clear();

                            String currentType = rs.getString("scriptType");
                            do {
                                String uris = rs.getString("serviceUris");
                                long contactTime = rs.getLong("contactTime");
                                try {
                                    pairListBuilder.add(new Pair<>(UriTools.getURIsFromString(uris, logger), contactTime));
                                } catch (URISyntaxException urise) {
                                    // An unparsable URI string is logged and left out of the list,
                                    // so the registry is seeded without that service.
                                    String msg = "Could not convert the org policy script service URIs '%s' registered for script type '%s' to valid URIs. Ignoring them but this will unregister the org policy script service.";
                                    msg = String.format(msg, uris, currentType);
                                    logger.log(Level.WARNING, msg, urise);
                                }

                                // Keep the stored indices consecutive for the services actually read.
                                if ((pairListBuilder.size() - 1) != rs.getInt("ind")) {
                                    // For example, stored indices 0, 2 and 5 for one type become
                                    // 0, 1 and 2. The row with 2 is read when the list holds two
                                    // entries and is set to 1; the row with 5 is read at three
                                    // entries and set to 2.
                                    updStmt.setInt(1, (pairListBuilder.size() - 1));
                                    updStmt.setString(2, currentType);
                                    updStmt.setInt(3, rs.getInt("ind"));
                                    updStmt.executeUpdate();
                                }

                                // The next row's type is read only when a row exists. The inner
                                // loop ends at the last row or at a type change, and the outer
                                // loop then starts the next group with that row.
                                more = rs.next();
                                if (more) {
                                    scriptType = rs.getString("scriptType");
                                }
                            } while (more && currentType.equals(scriptType));

                            // Copied because pairListBuilder is cleared for the next type.
                            ret.put(currentType, new ArrayList<>(pairListBuilder));

                        } while (more);
                    }
                }
            }
            // The index updates and the read are committed together; a SQLException becomes an
            // InternalServiceException.
            getTxManager().finishTransaction(session);
        } catch (SQLException sqle) {
            String msg = "An SQLException was thrown when rereading all known org policy script services.";
            throw new InternalServiceException(msg, sqle);
        } finally {
            getTxManager().closeTransaction(session);
        }

        return ret;
    }

    protected void insertOrgPolicyScriptServiceUris(SessionToken session, String scriptType, int index, URI[] opss,
            long contactTime) {
        ExtendedConnection con = null;
        PreparedStatement stmt = null;
        try {
            con = getTxManager().startTransaction(session, false);
            stmt = con.prepareStatement(SQLQueries.INSERT_DYNAMIC_POLICY_SCRIPT_SERVICE);
            stmt.setString(1, scriptType);
            stmt.setInt(2, index);
            // All URIs of the service are stored joined into a single column and split again by
            // rereadOrgPolicyScriptServices.
            stmt.setString(3, UriTools.getStringFromURIs(opss, logger));
            // A non-positive contact time is stored as SQL NULL.
            if (0 < contactTime) {
                stmt.setLong(4, contactTime);
            } else {
                stmt.setNull(4, Types.BIGINT);
            }
            stmt.executeUpdate();
            // The statement is closed before the transaction is finished; the finally block closes
            // the transaction on every path.
            stmt = getTxManager().close(stmt);
            getTxManager().finishTransaction(stmt, session);
        } catch (SQLException sqle) {
            String msg = "An SQLException was thrown when inserting the URIs of org policy script service '%s' for script type '%s' at index %,d.";
            msg = String.format(msg, Arrays.toString(opss), scriptType, index);
            throw new InternalServiceException(msg, sqle);
        } finally {
            getTxManager().closeTransaction(stmt, session);
        }
    }

    protected void deleteOrgPolicyScriptService(SessionToken session, String scriptType, int index) {
        ExtendedConnection con = null;
        PreparedStatement stmt = null;
        try {
            con = getTxManager().startTransaction(session, false);
            // Deletes only the row for this type and index; the indices of other rows are left
            // unchanged.
            stmt = con.prepareStatement(SQLQueries.DELETE_DYNAMIC_POLICY_SCRIPT_SERVICE);
            stmt.setString(1, scriptType);
            stmt.setInt(2, index);
            stmt.executeUpdate();
            stmt = getTxManager().close(stmt);
            getTxManager().finishTransaction(stmt, session);
        } catch (SQLException sqle) {
            String msg = "An SQLException was thrown when deleting the org policy script service for script type '%s' at index %,d.";
            msg = String.format(msg, scriptType, index);
            throw new InternalServiceException(msg, sqle);
        } finally {
            getTxManager().closeTransaction(stmt, session);
        }
    }

    protected void deleteOrgPolicyScriptServices(SessionToken session, String scriptType) {
        ExtendedConnection con = null;
        PreparedStatement stmt = null;
        try {
            con = getTxManager().startTransaction(session, false);
            // Deletes every row stored for the script type, whatever its index.
            stmt = con.prepareStatement(SQLQueries.DELETE_DYNAMIC_POLICY_SCRIPT_SERVICES);
            stmt.setString(1, scriptType);
            stmt.executeUpdate();
            stmt = getTxManager().close(stmt);
            getTxManager().finishTransaction(stmt, session);
        } catch (SQLException sqle) {
            String msg = "An SQLException was thrown when deleting the org policy script services for script type '%s'.";
            msg = String.format(msg, scriptType);
            throw new InternalServiceException(msg, sqle);
        } finally {
            getTxManager().closeTransaction(stmt, session);
        }
    }

    private TxManager<SessionToken> getTxManager() {
        // All transactions in this class go through the owning manager's transaction manager,
        // keyed by session.
        return service.getTxManager();
    }

    protected EntityExpression parseResolvable(SessionToken session, String orgPolicy, PathCompletion completion, OrgPolicyReport report,
            boolean reportOnly, boolean binaryReport, boolean rejectParameterReferences) throws DataSourceException {

        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(orgPolicy, "orgPolicy");
        ArgChecks.notNull(report, "report");
        sessionActive(session);
        try {
            // Token infos record the source columns of parsed parts so semantic errors can point
            // at them. Keys are either parsed objects or strings built from an object plus a
            // suffix such as ".attributeName".
            TokenInfoContainer tokenInfos = new TokenInfoContainer();
            EntityExpression policy = parser.parse(orgPolicy, report, false, binaryReport, rejectParameterReferences, tokenInfos);

            // get an instance of ModelExplorer for further analysis
            ModelExplorer explorer = service.getModelExplorer();

            boolean failed = false;

            // Semantic checks run only when the parser reported no error; otherwise failed is set
            // and the parser's entries stand.
            if (report.getOverallResult() != OrgPolicyReport.ResultType.ERROR) {
                /*
                 * Check selections (and path completions) for semantic correctness.
                 */
                List<EntityExpression> entStack = new ArrayList<>();
                List<Selection> selStack = new ArrayList<>();
                Map<EntityExpression, ComplexEntityExpression> parentage = new HashMap<>();
                entStack.add(policy);

                while (entStack.size() > 0) {
                    EntityExpression exp = entStack.remove(entStack.size() - 1);

                    if (exp instanceof ComplexEntityExpression) {
                        ComplexEntityExpression complexExp = (ComplexEntityExpression) exp;
                        int count = complexExp.getSubExpressionCount();

                        for (int i = 0; i < count; i++) {
                            EntityExpression subExp = complexExp.getSubExpressionAt(i);

                            parentage.put(subExp, complexExp);
                            entStack.add(subExp);
                        }
                    } else if (exp instanceof AtomicEntityExpression) {
                        AtomicEntityExpression atomicExp = (AtomicEntityExpression) exp;
                        // Each link of the chain may carry a selection; nested selections are
                        // flattened with a second stack, and only atomic ones are checked.
                        int count = atomicExp.getChainLength();

                        for (int typeIndex = 0; typeIndex < count; typeIndex++) {
                            EntityType entType = atomicExp.getEntityTypeAt(typeIndex);

                            if (atomicExp.getSelectionAt(typeIndex) != null) {
                                selStack.add(atomicExp.getSelectionAt(typeIndex));
                            }

                            while (selStack.size() > 0) {
                                Selection sel = selStack.remove(selStack.size() - 1);

                                if (sel instanceof ComplexSelection) {
                                    ComplexSelection complexSel = (ComplexSelection) sel;
                                    int selCount = complexSel.getSubSelectionCount();

                                    for (int j = 0; j < selCount; j++) {
                                        selStack.add(complexSel.getSubSelectionAt(j));
                                    }
                                } else {
                                    if (sel instanceof AtomicSelection) {
                                        AtomicSelection atomicSel = (AtomicSelection) sel;
                                        EntityType localEntType = atomicSel.getEntityType();
                                        String attrName = atomicSel.getAttributeName();
                                        CmpOperator cmpOperator = atomicSel.getCmpOperator();
                                        Object value = atomicSel.getValue();
                                        EntityType entityTypeToCheck = entType;

                                        // Check the entity type
                                        if (localEntType != null && entType != localEntType) {
                                            // A selection that names another entity type than its
                                            // link fails, except a ROLE selection on a
                                            // SUBSTITUTION_RULE link, whose attribute is then
                                            // checked against ROLE.
                                            if (entType == EntityType.SUBSTITUTION_RULE && localEntType == EntityType.ROLE) {
                                                entityTypeToCheck = localEntType;
                                            } else {
                                                entityTypeToCheck = null;
                                                failed = true;

                                                if (binaryReport == false) {
                                                    // The error points at the selection's type token and
                                                    // at either the chain's start entity or the
                                                    // navigation function that leads to this link.
                                                    if (typeIndex == 0) {
                                                        reportError(
                                                                report,
                                                                "The entity type " + localEntType + " cannot be used within a selection on the entity type " + entType + "!",
                                                                tokenInfoToRange(tokenInfos.get(atomicSel + ".entityType")),
                                                                tokenInfoToRange(tokenInfos.get(atomicExp + ".startEntityType")));
                                                    } else {
                                                        NavFunctionInstance funcInst = atomicExp.getFunctionAt(typeIndex - 1);
                                                        reportError(
                                                                report,
                                                                "The entity type " + localEntType + " cannot be used within a selection on the entity type " + entType + "!",
                                                                tokenInfoToRange(tokenInfos.get(atomicSel + ".entityType")),
                                                                tokenInfoToRange(tokenInfos.get(funcInst)));
                                                    }
                                                }
                                            }
                                        }

                                        // With the entity type rejected, entityTypeToCheck is null
                                        // and the attribute and value checks are skipped for this
                                        // selection.
                                        if (entityTypeToCheck != null) {
                                            // Check the attribute name
                                            AttributeMetaData meta = explorer.getAttributeMetaData(session, entityTypeToCheck);
                                            AttributeMetaData.MetaDataElement attr = meta.get(attrName);

                                            if (attr == null) {
                                                failed = true;

                                                if (binaryReport == false) {
                                                    reportError(
                                                            report,
                                                            "The entity type " + entityTypeToCheck + " doesn't have an attribute '" + attrName + "'",
                                                            tokenInfoToRange(tokenInfos.get(atomicSel + ".attributeName")));
                                                }
                                                // Moves on to the next selection, skipping the value
                                                // check, which needs the attribute's data type.
                                                continue;
                                            }
                                            // Check the value type
                                            DataType odt;
                                            // A parameter reference is typed by its declared data
                                            // type, a literal by the type of its runtime value.
                                            if (value instanceof ParameterRef) {
                                                odt = DataType.fromAdeptDataType(((ParameterRef) value).getDataType());
                                            } else {
                                                odt = DataType.getDataTypeForObject(value);
                                            }
                                            DataType adt = attr.getDataType();

                                            // A selection without a comparison operator skips the
                                            // type compatibility check.
                                            if (cmpOperator != null && !cmpOperator.canCompare(adt, odt)) {
                                                String valueMetaType;

                                                if (value instanceof ParameterRef) {
                                                    valueMetaType = "parameter";
                                                } else {
                                                    valueMetaType = "literal";
                                                }
                                                failed = true;

                                                if (binaryReport == false) {
                                                    String msg = "The given %s type %s is not comparable to the attribute type %s!";
                                                    msg = String.format(msg, valueMetaType, odt, adt);

                                                    reportError(report, msg,
                                                            tokenInfoToRange(tokenInfos.get(atomicSel + ".attributeName")),
                                                            tokenInfoToRange(tokenInfos.get(atomicSel + ".value")));
                                                }
                                            }
                                        }
                                    } else {
                                        String msg = "Unrecognised/unknown subclass of Selection encountered: "
                                                + sel.getClass();
                                        throw new AssertionError(msg);
                                    }
                                }
                            }
                        }

                        // Check the path completion
                        if (completion != null && atomicExp.getEndOfChainEntityType() != EntityType.AGENT) {
                            // Expressions already ending at AGENT are left unchanged; the others
                            // get navigation functions appended until they end there.
                            EntityExpression result = completePath(atomicExp, completion, report, tokenInfos);

                            // When a single completion chain suffices, completePath returns the
                            // same object, extended in place, and nothing is swapped. A new result
                            // replaces the expression in its parent, or becomes the whole policy
                            // when there is no parent.
                            if (result != atomicExp) {
                                ComplexEntityExpression parent = parentage.get(atomicExp);

                                if (parent == null) {
                                    policy = result;
                                } else {
                                    boolean found = false;
                                    int subExpCount = parent.getSubExpressionCount();

                                    for (int i = 0; i < subExpCount; i++) {
                                        if (parent.getSubExpressionAt(i) == atomicExp) {
                                            parent.replaceSubExpressionAt(i, result);
                                            found = true;
                                            break;
                                        }
                                    }
                                    if (!found) {
                                        // Should never occur!
                                        throw new AssertionError("Sorry, I screwed up!");
                                    }
                                }
                            }
                        }
                    } else if (exp instanceof DynamicEntityExpression) {
                        // Is simply ignored for the time being!
                    } else {
                        String msg = "Unrecognised/unknown subclass of EntityExpression encountered: " + exp.getClass();
                        throw new IllegalStateException(msg);
                    }
                }
            } else {
                // Report is already filled -> no need to report the error
                failed = true;
            }

            // In binary mode the detailed entries were suppressed, so one generic error entry is
            // added instead.
            if (failed == true && binaryReport == true) {
                report.addEntry(OrgPolicyReport.ResultType.ERROR, "The parsing failed!");
            }

            // Returns null on failure or in report-only mode; callers then rely on the report.
            if (failed == true || reportOnly == true) {
                return null;
            }

            return policy;
        } finally {
            sessionFinished(session);
        }
    }

    private EntityExpression completePath(AtomicEntityExpression origAtomicExp, PathCompletion completion,
            OrgPolicyReport report, TokenInfoContainer tokenInfos) {

        // Expands an atomic expression until every branch ends at AGENT, with forks as a stack of
        // open branches. Of n completion functions, the last extends the current expression in
        // place and the others extend duplicates. For example, with completions f1 and f2, a copy
        // with f1 and the original with f2 are pushed; if both reach AGENT, the result is a UNION
        // of the two.
        boolean failed = false;
        AtomicEntityExpression atomicExp = origAtomicExp;
        List<AtomicEntityExpression> forks = new ArrayList<>(2);
        ComplexEntityExpression cmplExp = null;

        forks.add(atomicExp);

        do {
            atomicExp = forks.remove(forks.size() - 1);

            // A branch whose appended function still does not end at AGENT is popped again later
            // and extended further.
            EntityType endOfPathType = atomicExp.getEntityTypeAt(atomicExp.getChainLength() - 1);

            if (endOfPathType != EntityType.AGENT) {
                NavFunction[] functions = completion.getCompletionsFor(endOfPathType);

                // Without completions for the end type the path cannot reach agents. The error is
                // reported and the remaining branches are still processed, but the method returns
                // null.
                if (functions == null) {
                    failed = true;

                    // Without a report, the method gives up at the first such type.
                    if (report == null) {
                        return null;
                    }
                    reportError(report,
                            "There is no path completion defined for the entity type " + endOfPathType + "!",
                            tokenInfoToRange(tokenInfos.get(origAtomicExp)));
                    continue;
                }

                for (int i = 0; i < functions.length; i++) {
                    NavFunction func = functions[i];

                    if (i == functions.length - 1) {
                        atomicExp.appendFunction(func, TransitivityType.NONE, null);
                        forks.add(atomicExp);
                    } else {
                        AtomicEntityExpression copy = atomicExp.duplicate();
                        copy.appendFunction(func, TransitivityType.NONE, null);
                        forks.add(copy);
                    }
                }
            } else {
                // A union is created when a finished branch leaves other branches open; a single
                // branch that finishes alone is returned directly.
                if ((forks.size() > 0) && (cmplExp == null)) {
                    cmplExp = new ComplexEntityExpression(ComplexEntityExpression.Type.UNION);
                }
                // Once the union exists, every later finished branch joins it.
                if (cmplExp != null) {
                    cmplExp.addSubExpression(atomicExp);
                }
            }
        } while (forks.size() > 0);

        if (failed) {
            return null;
        }

        if (cmplExp == null) {
            return atomicExp;
        }

        return cmplExp;
    }

    private static OrgPolicyReport.Range tokenInfoToRange(TokenInfo info) {
        // Converts a token's begin and end columns into a report range; the token info has to
        // exist for the key used.
        return new OrgPolicyReport.Range(info.getBeginColumn(), info.getEndColumn());
    }

    private void reportWarning(OrgPolicyReport report, String message, OrgPolicyReport.Range... ranges) {
        // Adds nothing when no report is given.
        if (report != null) {
            report.addEntry(OrgPolicyReport.ResultType.WARNING, message, ranges);
        }
    }

    private void reportError(OrgPolicyReport report, String message, OrgPolicyReport.Range... ranges) {
        // Adds nothing when no report is given, so callers can pass null to suppress errors.
        if (report != null) {
            report.addEntry(OrgPolicyReport.ResultType.ERROR, message, ranges);
        }
    }
}
