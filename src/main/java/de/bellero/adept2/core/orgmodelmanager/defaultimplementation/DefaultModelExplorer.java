/*
 * Reads the org model from database tables through the owning org model manager's transaction
 * manager, and turns the rows into Entity objects. Nearly every public method wraps its work in
 * sessionActive and sessionFinished. Inside, it loads the entity type's AttributeMetaData, which
 * is cached per type in a concurrent map unless caching is off, and narrows the requested
 * attribute names with filterAttributes. It then builds SQL and runs it through queryEntities for
 * a list or through queryEntitiesIterator for a remote iterator. Filters become WHERE clauses
 * whose values go into a parameter list that setParameters binds in order. Org policies are parsed
 * by the policy resolution and compiled to SQL by OrgPolicyQueryBuilder, whose recursion tables
 * are prepared before the final query runs.
 */
package de.bellero.adept2.core.orgmodelmanager.defaultimplementation;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.MetaDataTools;
import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.RichAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.orgmodelmanager.AttributeMetaData;
import de.bellero.adept2.core.orgmodelmanager.Filter;
import de.bellero.adept2.core.orgmodelmanager.ModelExplorer;
import de.bellero.adept2.core.orgmodelmanager.OrgModelException;
import de.bellero.adept2.core.orgmodelmanager.PolicyResolutionException;
import de.bellero.adept2.core.orgmodelmanager.parser.EntityExpression;
import de.bellero.adept2.core.orgmodelmanager.parser.OrgPolicyParser;
import de.bellero.adept2.core.transactionmanager.ManagedExtendedConnection;
import de.bellero.adept2.core.transactionmanager.ManagedPreparedStatement;
import de.bellero.adept2.core.transactionmanager.ManagedResultSet;
import de.bellero.adept2.core.transactionmanager.TxManager;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.orgmodel.CmpOperator;
import de.bellero.adept2.model.orgmodel.DataType;
import de.bellero.adept2.model.orgmodel.Entity;
import de.bellero.adept2.model.orgmodel.EntityType;
import de.bellero.adept2.model.orgmodel.NavFunction;
import de.bellero.adept2.model.orgmodel.OrgPolicyReport;
import de.bellero.adept2.model.orgmodel.RelationType;
import de.bellero.adept2.model.scripts.ScriptTools;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LocaleTools;
import de.bellero.adept2.util.types.Pair;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.configuration2.Configuration;

/**
 * Default implementation of the {@link ModelExplorer}: reads the org model from the tables of the
 * org model manager. The attribute meta data of each entity type is cached until a change operation
 * invalidates it. Values of selections are always passed to the database as statement parameters.
 */
public class DefaultModelExplorer extends AbstractSubService<DefaultOrgModelManager> implements ModelExplorer {

    /**
     * The parser for the org policies of {@link #getEntities(SessionToken, String, boolean, String...)}.
     */
    protected final OrgPolicyParser parser;

    /**
     * The initial alive time of the remote iterators.
     */
    protected final long REM_IT_INIT_ALIVE_TIME;

    /**
     * The extension of the alive time of the remote iterators with each access.
     */
    protected final long ITERATOR_ALIVE_TIME_EXTENSION;

    /**
     * Whether user names are compared case sensitively.
     */
    protected final boolean caseSensitiveUserNames;

    /**
     * Whether the attribute meta data is cached.
     */
    protected final boolean caching;

    /**
     * The cached attribute meta data per entity type.
     */
    private final Map<EntityType, AttributeMetaData> cachedAttributes = new ConcurrentHashMap<>();

    /**
     * Reads the two iterator alive times and two flags once into final fields, so later
     * configuration changes don't reach an existing instance. Example: with only
     * RemItInitAliveTime set to 600 and no RemItAliveTimeExtension, both the initial alive time
     * and the extension become 600.
     */
    protected DefaultModelExplorer(DefaultOrgModelManager orgModelManager, OrgPolicyParser parser,
            Configuration configuration) {
        super(orgModelManager);
        this.parser = parser;

        // Same keys as the policy resolution: "IteratorAliveTime" takes precedence over
        // "RemItInitAliveTime"; without an extension the initial alive time is used.
        Object obj = configuration.get(Object.class, "IteratorAliveTime", null);
        // Commons Configuration's getLong without a default fails for a missing key, so the key's
        // presence is tested first. If neither alive time key is set, the getLong in the else
        // branch fails and construction aborts.
        if (obj != null) {
            REM_IT_INIT_ALIVE_TIME = configuration.getLong("IteratorAliveTime");
        } else {
            REM_IT_INIT_ALIVE_TIME = configuration.getLong("RemItInitAliveTime");
        }
        obj = configuration.get(Object.class, "RemItAliveTimeExtension", null);
        if (obj != null) {
            ITERATOR_ALIVE_TIME_EXTENSION = configuration.getLong("RemItAliveTimeExtension");
        } else {
            ITERATOR_ALIVE_TIME_EXTENSION = REM_IT_INIT_ALIVE_TIME;
        }
        // Both flags have defaults: user names are compared ignoring case, and caching is on
        // unless configured otherwise.
        this.caseSensitiveUserNames = configuration.getBoolean(DefaultOrgModelManager.CONF_CASE_SENSITIVE_USERNAME, false);
        this.caching = configuration.getBoolean(DefaultOrgModelManager.CFG_CACHING, true);
    }

    /**
     * All database access in this class goes through this transaction manager, with each
     * transaction tied to the caller's session token.
     */
    private TxManager<SessionToken> getTxManager() {
        return service.getTxManager();
    }

    /**
     * Drops the cached attribute meta data of the entity type, so that it is read again on next use.
     */
    public void invalidateCachedEntityAttributes(EntityType entType) {
        // Null is ignored, and removing a type that isn't cached has no effect; the next
        // getAttributeMetaData call reads the type from the meta tables again.
        if (entType != null) {
            this.cachedAttributes.remove(entType);
        }
    }

    /**
     * Reads the attribute meta data of the entity type (including the org model extension
     * mappings) from the meta tables.
     */
    protected AttributeMetaData readAttributeMetaData(SessionToken session, EntityType entType) throws DataSourceException {
        // The query template receives the type's meta table and mapping table; a row with a null
        // omExtension is an attribute without a mapping.
        String sql = String.format(SQLQueries.ModelExplorer_cacheAttributes, SQLTableNames.getMetaTableNameFor(entType),
                SQLTableNames.getMappingTableNameFor(entType));
        List<AttributeMetaData.MetaDataElement> mdes = new ArrayList<>();
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            ExtendedConnection con = getTxManager().startTransaction(session, true);
            pstmt = con.prepareStatement(sql);
            rs = pstmt.executeQuery();
            // The loop groups consecutive rows with the same id_ into one MetaDataElement. The
            // current attribute's state lives in these locals and is flushed when id_ changes and
            // once more after the loop. Rows of one attribute must therefore arrive next to each
            // other, or that attribute would produce several elements.
            Long curId = null;
            String name = null;
            DataType dataType = null;
            int sizeHint = 0;
            boolean readOnly = false;
            Map<String, String> mappings = new LinkedHashMap<>();
            Set<String> writeBack = new LinkedHashSet<>();
            while (rs.next()) {
                long id = rs.getLong("id_");
                // Example: rows (id_ 3, ext A), (3, ext B), (7, null) produce element 3 with
                // mappings A and B and element 7 with none. Element 3 is added only when the row
                // with id_ 7 arrives.
                if (curId == null || curId.longValue() != id) {
                    if (curId != null) {
                        mdes.add(new AttributeMetaData.MetaDataElement(entType, name, dataType, sizeHint, readOnly, mappings,
                                writeBack));
                    }
                    curId = id;
                    name = rs.getString("attrName");
                    // trim strips padding such as a fixed-width column adds. DataType.valueOf
                    // throws IllegalArgumentException for an unknown name, which the SQLException
                    // handler below doesn't catch.
                    dataType = DataType.valueOf(rs.getString("dataType").trim());
                    sizeHint = rs.getInt("sizeHint");
                    readOnly = rs.getBoolean("readOnly");
                    // Fresh collections are needed for each attribute because the previous ones
                    // were just handed to the MetaDataElement built above.
                    mappings = new LinkedHashMap<>();
                    writeBack = new LinkedHashSet<>();
                }
                String omExt = rs.getString("omExtension");
                // writeBack is only read for rows that carry an extension mapping.
                if (omExt != null) {
                    mappings.put(omExt, rs.getString("mappedTo"));
                    if (rs.getBoolean("writeBack")) {
                        writeBack.add(omExt);
                    }
                }
            }
            // Flushes the last attribute. On an empty result curId stays null and the metadata
            // holds no elements.
            if (curId != null) {
                mdes.add(new AttributeMetaData.MetaDataElement(entType, name, dataType, sizeHint, readOnly, mappings,
                        writeBack));
            }
            // finishTransaction runs only when reading succeeded, while closeTransaction in the
            // finally block runs on every path, including after an SQLException.
            getTxManager().finishTransaction(rs, pstmt, session);
        } catch (SQLException ex) {
            throw new DataSourceException(ex);
        } finally {
            getTxManager().closeTransaction(rs, pstmt, session);
        }
        return new AttributeMetaData(mdes.toArray(new AttributeMetaData.MetaDataElement[mdes.size()]));
    }

    @Override
    public AttributeMetaData getAttributeMetaData(SessionToken session, EntityType entType) throws DataSourceException {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(entType, "entType");
        // Public methods of this class call each other, so one request can enter this
        // sessionActive/sessionFinished bracket several times.
        sessionActive(session);
        try {
            // With caching off nothing is ever put, so every call reads the meta tables again. If
            // two threads miss at the same time, both read, and the later put replaces the earlier
            // one.
            AttributeMetaData ret = this.cachedAttributes.get(entType);
            if (ret == null) {
                ret = readAttributeMetaData(session, entType);
                if (this.caching) {
                    this.cachedAttributes.put(entType, ret);
                }
            }
            return ret;
        } finally {
            sessionFinished(session);
        }
    }

    @Override
    public String[] getAttributeNames(SessionToken session, EntityType entType) throws DataSourceException {
        return getAttributeMetaData(session, entType).getNames();
    }

    @Override
    public boolean hasAttribute(SessionToken session, EntityType entType, String attrName) throws DataSourceException {
        ArgChecks.notNull(attrName, "attrName");
        // Uses the same AttributeMetaData.get lookup as filterAttributes and appendSelection, so
        // name matching is consistent across them.
        return getAttributeMetaData(session, entType).get(attrName) != null;
    }

    /**
     * @return the data type of the attribute, null if the entity type has no such attribute
     */
    public DataType getAttributeDataTypeInternal(SessionToken session, EntityType entType, String attrName)
            throws DataSourceException {
        ArgChecks.notNull(attrName, "attrName");
        AttributeMetaData.MetaDataElement mde = getAttributeMetaData(session, entType).get(attrName);
        // Returns null rather than throwing; getAttributeDataType turns the null into an
        // OrgModelException.
        return mde == null ? null : mde.getDataType();
    }

    @Override
    public DataType getAttributeDataType(SessionToken session, EntityType entType, String attrName)
            throws OrgModelException, DataSourceException {
        DataType ret = getAttributeDataTypeInternal(session, entType, attrName);
        if (ret == null) {
            String msg = String.format("Entity type '%s' doesn't have an attribute '%s'!", entType, attrName);
            throw new OrgModelException(msg);
        }
        return ret;
    }

    /**
     * Determines the attributes to read: all visible attributes if none are given, else the given
     * ones (with their names as in the meta data) plus the ID.
     *
     * @throws OrgModelException
     *             if an attribute is not known for the entity type
     */
    protected String[] filterAttributes(String[] attrs, AttributeMetaData amd) throws OrgModelException {
        // Putting "id" first means entities read with any attribute list still carry their ID. The
        // LinkedHashSet drops duplicates but keeps the requested order:
        // {"lastName","firstName","lastName"} gives {"id","lastName","firstName"}.
        Set<String> ret = new LinkedHashSet<>();
        ret.add("id");
        if (attrs == null || attrs.length == 0) {
            for (AttributeMetaData.MetaDataElement mde : amd) {
                String name = mde.getName();
                // Hidden attributes are left out only when no explicit list is given; naming one
                // explicitly still reads it. "id" is compared ignoring case so that a meta entry
                // spelled differently isn't added after the leading "id".
                if ((mde.getEntityType() == null || !mde.getEntityType().hasHiddenAttribute(name))
                        && !"id".equalsIgnoreCase(name)) {
                    ret.add(name);
                }
            }
        } else {
            for (String attr : attrs) {
                // Every requested name must exist in the meta data, and the element's own name is
                // stored rather than the caller's spelling.
                AttributeMetaData.MetaDataElement mde = amd.get(attr);
                if (mde == null) {
                    String msg = String.format("The entity type doesn't have an attribute '%s'!", attr);
                    throw new OrgModelException(msg);
                }
                if (!"id".equalsIgnoreCase(mde.getName())) {
                    ret.add(mde.getName());
                }
            }
        }
        return ret.toArray(new String[ret.size()]);
    }

    /**
     * Converts the current row of the result set into an entity with the given attributes, as far
     * as the result set holds their columns.
     *
     * @param colNames
     *            the lower-case names of the columns of the result set
     */
    public Entity rowToEntity(EntityType entType, ResultSet rs, AttributeMetaData attributeMetas, String[] attributes,
            Collection<String> colNames) throws SQLException {
        // The capacity hint covers all requested attributes, even those whose columns turn out to
        // be absent.
        Entity ret = new Entity(entType, attributes.length);
        for (String attr : attributes) {
            // Attributes without a matching column are skipped, so the entity lacks them instead
            // of holding null. The name is lower-cased with the English locale to match colNames
            // and to avoid locale-specific case rules.
            if (!colNames.contains(attr.toLowerCase(Locale.ENGLISH))) {
                continue;
            }
            AttributeMetaData.MetaDataElement mde = attributeMetas.get(attr);
            // "id" usually has no meta element but is still read as INTEGER; any other attribute
            // without metadata falls back to getObject.
            DataType dataType = mde != null ? mde.getDataType() : ("id".equalsIgnoreCase(attr) ? DataType.INTEGER : null);
            Object value;
            if (dataType == null) {
                value = rs.getObject(attr);
            } else {
                switch (dataType) {
                    case INTEGER:
                        // getLong and getDouble return 0 for SQL NULL. Example: NULL in an INTEGER
                        // column yields 0 here, wasNull below is true, and the attribute is set to
                        // null rather than 0.
                        value = rs.getLong(attr);
                        break;
                    case FLOAT:
                        value = rs.getDouble(attr);
                        break;
                    case STRING:
                        value = rs.getString(attr);
                        break;
                    case TIMESTAMP: {
                        Timestamp ts = rs.getTimestamp(attr);
                        // The Timestamp becomes a plain java.util.Date holding the same
                        // milliseconds.
                        value = ts == null ? null : new Date(ts.getTime());
                        break;
                    }
                    default:
                        value = rs.getObject(attr);
                }
            }
            // wasNull reports on the last getter call, which is this iteration's single read
            // because each branch reads the column exactly once.
            if (rs.wasNull() || value == null) {
                ret.setNull(attr);
            } else {
                ret.set(attr, value);
            }
        }
        return ret;
    }

    /**
     * Runs the query with the parameters and converts every row into an entity.
     */
    protected List<Entity> queryEntities(SessionToken session, EntityType entType, String sql, List<Object> params,
            AttributeMetaData amd, String[] attributes) throws DataSourceException {
        List<Entity> ret = new ArrayList<>();
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            ExtendedConnection con = getTxManager().startTransaction(session, true);
            pstmt = con.prepareStatement(sql);
            setParameters(pstmt, params);
            rs = pstmt.executeQuery();
            // The column names are read once per result set and passed to every row, so
            // rowToEntity can skip attributes that the query didn't return.
            Collection<String> colNames = MetaDataTools.readColNamesContainedIn(rs, false);
            while (rs.next()) {
                ret.add(rowToEntity(entType, rs, amd, attributes, colNames));
            }
            getTxManager().finishTransaction(rs, pstmt, session);
        } catch (SQLException ex) {
            throw new DataSourceException(ex);
        } finally {
            getTxManager().closeTransaction(rs, pstmt, session);
        }
        return ret;
    }

    /**
     * Opens an iterator transaction for the query and hands the result set to an entity iterator.
     */
    protected RemoteIterator<List<Entity>> queryEntitiesIterator(SessionToken session, EntityType entType, String sql,
            List<Object> params, AttributeMetaData amd, String[] attributes) throws DataSourceException {
        EntityResSetIterator ret;
        ManagedPreparedStatement pstmt = null;
        ManagedResultSet rs = null;
        try {
            // Unlike queryEntities, the result set outlives this method. EntityResSetIterator
            // reads its rows on later calls, stays alive for REM_IT_INIT_ALIVE_TIME, and is
            // extended by ITERATOR_ALIVE_TIME_EXTENSION on each access.
            ManagedExtendedConnection con = getTxManager().startIteratorTransaction(session);
            pstmt = con.prepareStatement(sql);
            // Asks the driver to fetch rows in batches of 200 instead of all at once, which fits a
            // result consumed piece by piece.
            pstmt.setFetchSize(200);
            setParameters(pstmt, params);
            rs = pstmt.executeQuery();
            ret = new EntityResSetIterator(rs, REM_IT_INIT_ALIVE_TIME, ITERATOR_ALIVE_TIME_EXTENSION, this, entType, amd,
                    logger, attributes);
        } catch (SQLException ex) {
            throw new DataSourceException(ex);
        } finally {
            // closeIteratorTransaction runs on success as well, after the result set has been
            // handed to the iterator; no finishTransaction call is made on this path.
            getTxManager().closeIteratorTransaction(rs, pstmt, session);
        }
        return ret;
    }

    private static void setParameters(PreparedStatement pstmt, List<Object> params) throws SQLException {
        // JDBC placeholders are 1-based, so list index i binds placeholder i+1. The list order
        // must match the order in which appendSelection wrote the "?" marks.
        for (int i = 0; i < params.size(); i++) {
            Object value = params.get(i);
            // java.util.Date values become java.sql.Timestamp with the same milliseconds, because
            // JDBC's setObject has no standard mapping for a plain java.util.Date.
            if (value instanceof Date) {
                value = new Timestamp(((Date) value).getTime());
            }
            pstmt.setObject(i + 1, value);
        }
    }

    /**
     * Appends the condition of one selection with its value as parameter.
     */
    private void appendSelection(StringBuilder where, List<Object> params, EntityType entType, AttributeMetaData amd,
            String attrName, CmpOperator operator, Object value) throws OrgModelException {
        // Two checks run before anything is appended: the attribute must exist in the meta data,
        // and the operator must accept the value's data type. A failure throws and aborts the
        // whole query.
        AttributeMetaData.MetaDataElement mde = amd.get(attrName);
        if (mde == null) {
            String msg = String.format("Entity type '%s' doesn't have an attribute '%s'!", entType, attrName);
            throw new OrgModelException(msg);
        }
        if (!operator.canCompare(DataType.getDataTypeForObject(value))) {
            String msg = String.format("The comparison operator '%s' can't compare the value '%s'!", operator, value);
            throw new OrgModelException(msg);
        }
        // The column text comes from the meta data element, not from the caller's attribute
        // string.
        String column = mde.getName();
        // A comparison with SQL NULL never matches, so a null value turns into IS NULL, or IS NOT
        // NULL for NOT_EQUAL. No parameter is added, which keeps params aligned with the
        // placeholders.
        if (value == null) {
            where.append(column).append(CmpOperator.NOT_EQUAL == operator ? " IS NOT NULL" : " IS NULL");
            return;
        }
        String symbol = OmmDefImplTools.cmpOperatorToSqlSymbol(operator);
        // For the four case-insensitive operators both sides are upper-cased: the column through
        // UPPER in SQL, the value in Java with the English locale. Example: EQUAL_IGNORECASE on
        // userName with "abc" appends UPPER(userName), the operator symbol and "?", and binds
        // "ABC". Non-string values are passed through toString first.
        boolean ignoreCase = CmpOperator.EQUAL_IGNORECASE == operator || CmpOperator.NOT_EQUAL_IGNORECASE == operator
                || CmpOperator.LIKE_IGNORECASE == operator || CmpOperator.NOT_LIKE_IGNORECASE == operator;
        if (ignoreCase) {
            where.append("UPPER(").append(column).append(") ").append(symbol).append(" ?");
            params.add(value.toString().toUpperCase(Locale.ENGLISH));
        } else {
            where.append(column).append(' ').append(symbol).append(" ?");
            params.add(value);
        }
    }

    /**
     * Appends the condition of the filter (recursively) with its values as parameters.
     */
    private void appendFilter(StringBuilder where, List<Object> params, EntityType entType, AttributeMetaData amd,
            Filter filter) throws OrgModelException {
        // Selections are always written before sub-filters. Example: a conjunction with selection
        // a and a sub-disjunction of b and c gives "(a … ? AND (b … ? OR c … ?))", with parameters
        // in the order a, b, c.
        String junctor = filter.isConjunction() ? " AND " : " OR ";
        boolean first = true;
        where.append('(');
        for (Filter.Selection sel : filter.getSelections()) {
            if (!first) {
                where.append(junctor);
            }
            first = false;
            appendSelection(where, params, entType, amd, sel.getAttributeName(), sel.getOperator(), sel.getValue());
        }
        for (Filter sub : filter.getFilters()) {
            if (!first) {
                where.append(junctor);
            }
            first = false;
            appendFilter(where, params, entType, amd, sub);
        }
        // The constant condition keeps the parentheses non-empty so the surrounding SQL stays
        // valid.
        if (first) {
            // an empty conjunction accepts all, an empty disjunction none
            where.append(filter.isConjunction() ? "1 = 1" : "1 = 0");
        }
        where.append(')');
    }

    /**
     * Builds the query for the entities of the type, the filter (may be null) and the enabled flag.
     */
    private String buildEntitiesQuery(EntityType entType, AttributeMetaData amd, Filter filter, boolean excludeDisabled,
            List<Object> params) throws OrgModelException {
        // SELECT * returns every column; rowToEntity later keeps only the filtered attributes.
        StringBuilder sql = new StringBuilder("SELECT * FROM ").append(SQLTableNames.getTableNameFor(entType));
        StringBuilder where = new StringBuilder();
        if (filter != null) {
            appendFilter(where, params, entType, amd, filter);
        }
        // Example: a filter plus excludeDisabled gives "SELECT * FROM <table> WHERE (…) AND
        // enabled = 1 ORDER BY id". With neither, no WHERE clause is written at all.
        if (excludeDisabled) {
            if (where.length() > 0) {
                where.append(" AND ");
            }
            where.append("enabled = 1");
        }
        if (where.length() > 0) {
            sql.append(" WHERE ").append(where);
        }
        // ORDER BY id makes both list and iterator results come in ascending ID order.
        return sql.append(" ORDER BY id").toString();
    }

    @Override
    public Pair<Boolean, Boolean> entityExistsEnabled(SessionToken session, EntityType entType, long id)
            throws DataSourceException {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(entType, "entType");
        sessionActive(session);
        try {
            // Only the table name is formatted into the SQL; the ID is bound as a parameter.
            String sql = String.format(SQLQueries.ModelExplorer_checkEntity, SQLTableNames.getTableNameFor(entType));
            PreparedStatement pstmt = null;
            ResultSet rs = null;
            try {
                ExtendedConnection con = getTxManager().startTransaction(session, true);
                pstmt = con.prepareStatement(sql);
                pstmt.setLong(1, id);
                rs = pstmt.executeQuery();
                Pair<Boolean, Boolean> ret;
                // Only the first row is read. The first value means the entity exists and the
                // second that it is enabled, where any non-zero enabled value counts; a missing
                // entity gives (false, false).
                if (rs.next()) {
                    ret = new Pair<>(Boolean.TRUE, Boolean.valueOf(rs.getInt("enabled") != 0));
                } else {
                    ret = new Pair<>(Boolean.FALSE, Boolean.FALSE);
                }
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
    public Entity getEntity(SessionToken session, EntityType entType, long id) throws DataSourceException {
        // An empty attribute array makes filterAttributes select all visible attributes.
        return getEntity(session, entType, id, new String[0]);
    }

    @Override
    public Entity getEntity(SessionToken session, EntityType entType, long id, String... attrs)
            throws OrgModelException, DataSourceException {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(entType, "entType");
        sessionActive(session);
        try {
            AttributeMetaData amd = getAttributeMetaData(session, entType);
            String[] attributes = filterAttributes(attrs, amd);
            String sql = String.format(SQLQueries.ModelExplorer_getEntity, SQLTableNames.getTableNameFor(entType));
            // The ID is the only parameter and is boxed to Long inside the singleton list.
            List<Entity> ret = queryEntities(session, entType, sql, Collections.singletonList(id), amd, attributes);
            // An empty result means no entity of this type has the ID; otherwise only the first
            // row is used.
            if (ret.isEmpty()) {
                String msg = String.format("The entity of type '%s' with ID %d doesn't exist!", entType, id);
                throw new OrgModelException(msg);
            }
            return ret.get(0);
        } finally {
            sessionFinished(session);
        }
    }

    /**
     * @return the entity with all attributes, null if it doesn't exist
     */
    private Entity findEntity(SessionToken session, EntityType entType, long id) throws DataSourceException {
        // Turns any OrgModelException from getEntity, including the not-found case, into null for
        // the rich agent lookups. A DataSourceException still propagates.
        try {
            return getEntity(session, entType, id);
        } catch (OrgModelException ex) {
            return null;
        }
    }

    @Override
    public Entity getAgentForUserName(SessionToken session, String agentUserName)
            throws OrgModelException, DataSourceException {
        ArgChecks.notNull(agentUserName, "agentUserName");
        // Disabled agents are found as well, because excludeDisabled is false. If several agents
        // match, the one with the lowest ID is returned, because of ORDER BY id.
        CmpOperator op = this.caseSensitiveUserNames ? CmpOperator.EQUAL : CmpOperator.EQUAL_IGNORECASE;
        List<Entity> ret = getEntities(session, EntityType.AGENT, "userName", op, agentUserName, false);
        return ret.isEmpty() ? null : ret.get(0);
    }

    @Override
    public List<Entity> getEntities(SessionToken session, EntityType entType, boolean excludeDisabled, String... attrs)
            throws OrgModelException, DataSourceException {
        return getEntities(session, entType, (Filter) null, excludeDisabled, attrs);
    }

    @Override
    public List<Entity> getEntities(SessionToken session, EntityType entType, String attrName, CmpOperator operator,
            Object value, boolean excludeDisabled, String... attrs) throws OrgModelException, DataSourceException {
        ArgChecks.notNull(attrName, "attrName");
        ArgChecks.notNull(operator, "operator");
        return getEntities(session, entType, new Filter(attrName, operator, value), excludeDisabled, attrs);
    }

    @Override
    public List<Entity> getEntities(SessionToken session, EntityType entType, String attrName, CmpOperator operator,
            Object value, String... attrs) throws OrgModelException, DataSourceException {
        return getEntities(session, entType, attrName, operator, value, false, attrs);
    }

    @Override
    public List<Entity> getEntities(SessionToken session, EntityType entType, Filter filter, boolean excludeDisabled,
            String... attrs) throws OrgModelException, DataSourceException {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(entType, "entType");
        sessionActive(session);
        try {
            AttributeMetaData amd = getAttributeMetaData(session, entType);
            String[] attributes = filterAttributes(attrs, amd);
            // buildEntitiesQuery fills params as a side effect, so the same list must be passed on
            // to queryEntities.
            List<Object> params = new ArrayList<>();
            String sql = buildEntitiesQuery(entType, amd, filter, excludeDisabled, params);
            return queryEntities(session, entType, sql, params, amd, attributes);
        } finally {
            sessionFinished(session);
        }
    }

    @Override
    public List<Entity> getEntities(SessionToken session, String orgPolicy, boolean excludeDisabled, String... attrs)
            throws OrgModelException, PolicyResolutionException, DataSourceException {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(orgPolicy, "orgPolicy");
        sessionActive(session);
        try {
            DefaultPolicyResolution resolution = service.getPolicyResolution();
            // A script is evaluated first, and its result replaces the policy text, including in
            // later error messages.
            if (ScriptTools.isScript(orgPolicy)) {
                orgPolicy = resolution.evaluateScript(session, orgPolicy);
            }
            OrgPolicyReport report = new OrgPolicyReport();
            EntityExpression entExp = resolution.parseResolvable(session, orgPolicy, resolution.pathCompletion, report,
                    false, false, true);
            // The policy is rejected when the expression is null or the overall result is ERROR.
            // The message carries the description of the first ERROR entry, or an empty reason if
            // no entry has that type.
            if (entExp == null || report.getOverallResult() == OrgPolicyReport.ResultType.ERROR) {
                String details = "";
                for (OrgPolicyReport.Entry entry : report.getEntries()) {
                    if (entry.getResultType() == OrgPolicyReport.ResultType.ERROR) {
                        details = entry.getDescription();
                        break;
                    }
                }
                String msg = String.format("The OrgPolicy \"%s\" is not resolvable. Reason: %s", orgPolicy, details);
                throw new PolicyResolutionException(msg);
            }

            String query;
            RecTableRef[] recTables;
            try {
                // The builder needs an open connection while it compiles the expression; that
                // transaction is finished and closed before any recursion table is prepared.
                ExtendedConnection con = getTxManager().startTransaction(session, true);
                try {
                    OrgPolicyQueryBuilder builder = new OrgPolicyQueryBuilder(con, service);
                    query = builder.buildSqlForOrgPolicy(entExp, excludeDisabled);
                    recTables = builder.getRequiredRecursionTables();
                    getTxManager().finishTransaction(session);
                } finally {
                    getTxManager().closeTransaction(session);
                }
                // Recursion tables the compiled query needs are prepared in their own transaction,
                // one per relation type and direction, before the final query runs. That
                // transaction is started with false as the second argument, where the read paths
                // pass true.
                if (recTables.length > 0) {
                    getTxManager().startTransaction(session, false);
                    try {
                        for (RecTableRef rec : recTables) {
                            resolution.prepareRecTable(session, rec.relType, rec.leftToRight);
                        }
                        getTxManager().finishTransaction(session);
                    } finally {
                        getTxManager().closeTransaction(session);
                    }
                }
            } catch (SQLException ex) {
                throw new DataSourceException(ex);
            }
            // A null query means the policy resolves to nothing, so an empty list is returned
            // without loading any metadata.
            if (query == null) {
                return new ArrayList<>();
            }

            // the outer query selects from the table of the resulting entity type
            EntityType entType = null;
            // The resulting type is recognised by the query's prefix. The trailing space forces a
            // match on the full table name, so a table name that is a prefix of another can't
            // match the wrong type.
            for (EntityType et : EntityType.values()) {
                if (query.startsWith("SELECT * FROM " + SQLTableNames.getTableNameFor(et) + " ")) {
                    entType = et;
                    break;
                }
            }
            if (entType == null) {
                throw new PolicyResolutionException(String.format("The OrgPolicy \"%s\" yields no entity type.", orgPolicy));
            }
            AttributeMetaData amd = getAttributeMetaData(session, entType);
            String[] attributes = filterAttributes(attrs, amd);
            // No parameters are bound, because the builder writes everything into the SQL text.
            return queryEntities(session, entType, query, Collections.emptyList(), amd, attributes);
        } finally {
            sessionFinished(session);
        }
    }

    @Override
    public RemoteIterator<List<Entity>> getEntitiesIterator(SessionToken session, EntityType entType,
            boolean excludeDisabled, String... attrs) throws OrgModelException, DataSourceException {
        // A null filter leaves only the optional enabled condition in the query.
        return getEntitiesIterator(session, entType, null, excludeDisabled, attrs);
    }

    @Override
    public RemoteIterator<List<Entity>> getEntitiesIterator(SessionToken session, EntityType entType, Filter filter,
            boolean excludeDisabled, String... attrs) throws OrgModelException, DataSourceException {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(entType, "entType");
        sessionActive(session);
        try {
            AttributeMetaData amd = getAttributeMetaData(session, entType);
            String[] attributes = filterAttributes(attrs, amd);
            List<Object> params = new ArrayList<>();
            String sql = buildEntitiesQuery(entType, amd, filter, excludeDisabled, params);
            // Same steps as the list variant of getEntities, but the rows are delivered through a
            // remote iterator.
            return queryEntitiesIterator(session, entType, sql, params, amd, attributes);
        } finally {
            sessionFinished(session);
        }
    }

    @Override
    public int getEntityCount(SessionToken session, EntityType entType, boolean excludeDisabled)
            throws DataSourceException {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(entType, "entType");
        sessionActive(session);
        try {
            // The template receives the table name and the optional WHERE clause; no parameters
            // are bound.
            String sql = String.format(SQLQueries.ModelExplorer_getEntityCount, SQLTableNames.getTableNameFor(entType),
                    excludeDisabled ? " WHERE enabled = 1" : "");
            PreparedStatement pstmt = null;
            ResultSet rs = null;
            try {
                ExtendedConnection con = getTxManager().startTransaction(session, true);
                pstmt = con.prepareStatement(sql);
                rs = pstmt.executeQuery();
                // A query without a row counts as 0.
                int ret = rs.next() ? rs.getInt(1) : 0;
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

    /**
     * Builds the query for the entities related to the entity with the given ID.
     *
     * @return the entity type of the related entities (first) and the query (second)
     */
    private Pair<EntityType, String> buildRelatedQuery(EntityType entType, long id, RelationType relType,
            boolean leftToRight, boolean excludeDisabled) throws OrgModelException {
        ArgChecks.notNull(relType, "relType");
        // Example: a relation from left type L to right type R, read left to right, starts at L
        // and yields R entities; read right to left, it starts at R and yields L. entType must be
        // that start type.
        EntityType source = leftToRight ? relType.leftHandEntityType() : relType.rightHandEntityType();
        EntityType target = leftToRight ? relType.rightHandEntityType() : relType.leftHandEntityType();
        if (source != entType) {
            String msg = String.format("The relation type '%s' doesn't lead from entity type '%s' in this direction!",
                    relType, entType);
            throw new OrgModelException(msg);
        }
        String leftTable = SQLTableNames.getTableNameFor(relType.leftHandEntityType());
        String rightTable = SQLTableNames.getTableNameFor(relType.rightHandEntityType());
        String sql;
        // N:M relations join through a relation table that has one column per side. 1:M relations
        // use the reference attribute that relationExists shows is held by the right hand entity.
        if (relType.isNMRelation()) {
            String relTable = SQLTableNames.getTableNameFor(relType);
            String leftCol = OmmDefImplTools.getColumnNameInNMRelation(relType.leftHandEntityType());
            String rightCol = OmmDefImplTools.getColumnNameInNMRelation(relType.rightHandEntityType());
            if (leftToRight) {
                // The ID is formatted into the SQL as a long. The enabled condition uses alias E2
                // going left to right and E1 the other way.
                sql = String.format(SQLQueries.ModelExplorer_getRelatedEntitiesNMLeftToRight, leftTable, relTable, leftCol,
                        rightTable, rightCol, id, excludeDisabled ? " AND E2.enabled = 1" : "");
            } else {
                sql = String.format(SQLQueries.ModelExplorer_getRelatedEntitiesNMRightToLeft, leftTable, relTable, leftCol,
                        rightTable, rightCol, id, excludeDisabled ? " AND E1.enabled = 1" : "");
            }
        } else {
            String refAttr = relType.oneToMReferenceAttribute();
            if (leftToRight) {
                sql = String.format(SQLQueries.ModelExplorer_getRelatedEntities1MLeftToRight, leftTable, rightTable, refAttr,
                        id, excludeDisabled ? " AND E2.enabled = 1" : "");
            } else {
                sql = String.format(SQLQueries.ModelExplorer_getRelatedEntities1MRightToLeft, leftTable, rightTable, refAttr,
                        id, excludeDisabled ? " AND E1.enabled = 1" : "");
            }
        }
        return new Pair<>(target, sql);
    }

    @Override
    public List<Entity> getRelatedEntities(SessionToken session, EntityType entType, long id, RelationType relType,
            boolean leftToRight, boolean excludeDisabled, String... attrs) throws OrgModelException, DataSourceException {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(entType, "entType");
        sessionActive(session);
        try {
            // Metadata and the row conversion use the target type from the pair, not entType.
            Pair<EntityType, String> query = buildRelatedQuery(entType, id, relType, leftToRight, excludeDisabled);
            AttributeMetaData amd = getAttributeMetaData(session, query.getFirst());
            String[] attributes = filterAttributes(attrs, amd);
            return queryEntities(session, query.getFirst(), query.getSecond(), Collections.emptyList(), amd, attributes);
        } finally {
            sessionFinished(session);
        }
    }

    @Override
    public List<Entity> getRelatedEntities(SessionToken session, EntityType entType, long id, RelationType relType,
            boolean leftToRight, String... attrs) throws OrgModelException, DataSourceException {
        return getRelatedEntities(session, entType, id, relType, leftToRight, false, attrs);
    }

    @Override
    public List<Entity> getRelatedEntities(SessionToken session, EntityType entType, long id, NavFunction navFunction,
            String... attrs) throws OrgModelException, DataSourceException {
        return getRelatedEntities(session, entType, id, navFunction, false, attrs);
    }

    @Override
    public List<Entity> getRelatedEntities(SessionToken session, EntityType entType, long id, NavFunction navFunction,
            boolean excludeDisabled, String... attrs) throws OrgModelException, DataSourceException {
        ArgChecks.notNull(navFunction, "navFunction");
        // The navigation function must start at entType; its relation type and direction are then
        // passed to the relation-type variant.
        if (navFunction.source() != entType) {
            String msg = String.format("The navigation function '%s' doesn't start at entity type '%s'!", navFunction,
                    entType);
            throw new OrgModelException(msg);
        }
        return getRelatedEntities(session, entType, id, navFunction.relationType(), navFunction.isLeftToRight(),
                excludeDisabled, attrs);
    }

    @Override
    public RemoteIterator<List<Entity>> getRelatedEntitiesIterator(SessionToken session, EntityType entType, long id,
            RelationType relType, boolean leftToRight, boolean excludeDisabled, String... attrs)
            throws OrgModelException, DataSourceException {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(entType, "entType");
        sessionActive(session);
        try {
            Pair<EntityType, String> query = buildRelatedQuery(entType, id, relType, leftToRight, excludeDisabled);
            AttributeMetaData amd = getAttributeMetaData(session, query.getFirst());
            String[] attributes = filterAttributes(attrs, amd);
            return queryEntitiesIterator(session, query.getFirst(), query.getSecond(), Collections.emptyList(), amd,
                    attributes);
        } finally {
            sessionFinished(session);
        }
    }

    @Override
    public boolean relationExists(SessionToken session, RelationType relType, long id1, long id2)
            throws DataSourceException {
        return relationExists(session, relType, id1, id2, false);
    }

    /**
     * id1 is the ID of the left hand entity, id2 the one of the right hand entity.
     */
    @Override
    public boolean relationExists(SessionToken session, RelationType relType, long id1, long id2, boolean excludeDisabled)
            throws DataSourceException {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(relType, "relType");
        sessionActive(session);
        try {
            String leftTable = SQLTableNames.getTableNameFor(relType.leftHandEntityType());
            String rightTable = SQLTableNames.getTableNameFor(relType.rightHandEntityType());
            String sql;
            long param1;
            long param2;
            // For N:M the left hand ID binds first and the right hand ID second.
            if (relType.isNMRelation()) {
                String relTable = SQLTableNames.getTableNameFor(relType);
                String leftCol = OmmDefImplTools.getColumnNameInNMRelation(relType.leftHandEntityType());
                String rightCol = OmmDefImplTools.getColumnNameInNMRelation(relType.rightHandEntityType());
                if (excludeDisabled) {
                    sql = String.format(SQLQueries.ModelExplorer_checkRelationNM_exclDis, relTable, leftTable, rightTable,
                            leftCol, rightCol);
                } else {
                    sql = String.format(SQLQueries.ModelExplorer_checkRelationNM, relTable, leftCol, rightCol);
                }
                param1 = id1;
                param2 = id2;
            } else {
                // the right hand entity refers to the left hand one
                String refAttr = relType.oneToMReferenceAttribute();
                if (excludeDisabled) {
                    sql = String.format(SQLQueries.ModelExplorer_checkRelation1M_exclDis, rightTable, leftTable, refAttr);
                } else {
                    sql = String.format(SQLQueries.ModelExplorer_checkRelation1M, rightTable, refAttr);
                }
                // For 1:M the right hand ID binds first and the left hand ID second. Example: id1
                // = 5 (left), id2 = 9 (right) binds 9, then 5.
                param1 = id2;
                param2 = id1;
            }
            PreparedStatement pstmt = null;
            ResultSet rs = null;
            try {
                ExtendedConnection con = getTxManager().startTransaction(session, true);
                pstmt = con.prepareStatement(sql);
                pstmt.setLong(1, param1);
                pstmt.setLong(2, param2);
                rs = pstmt.executeQuery();
                // Only existence matters: any row means the relation exists.
                boolean ret = rs.next();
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

    /**
     * @return the readable name of the agent: first and last name, else the user name
     */
    private static String readableName(Entity agent) {
        StringBuilder ret = new StringBuilder();
        // Example: firstName " A " and lastName "B" give "A B". If both are missing, null or
        // blank, the user name is used; without one of those, the result is empty.
        for (String attr : new String[] { "firstName", "lastName" }) {
            if (agent.containsAttribute(attr) && !agent.isNull(attr)) {
                String part = String.valueOf(agent.get(attr)).trim();
                if (!part.isEmpty()) {
                    if (ret.length() > 0) {
                        ret.append(' ');
                    }
                    ret.append(part);
                }
            }
        }
        if (ret.length() == 0 && agent.containsAttribute("userName") && !agent.isNull("userName")) {
            ret.append(agent.getString("userName"));
        }
        return ret.toString();
    }

    private static RichAgent toRichAgent(Entity agent, long orgPosId, String orgPosName, String userSessionID) {
        // Email and locale are optional; a missing or null value gives null, and the locale string
        // is parsed by LocaleTools.
        String mail = agent.containsAttribute("email") && !agent.isNull("email") ? agent.getString("email") : null;
        Locale locale = agent.containsAttribute("locale") && !agent.isNull("locale")
                ? LocaleTools.parseLocaleString(agent.getString("locale")) : null;
        // A null org position name becomes an empty string, and the last RichAgent argument is
        // always null here.
        return new RichAgent(agent.getInteger("id"), agent.getString("userName"), orgPosId,
                orgPosName == null ? "" : orgPosName, userSessionID, readableName(agent), mail, locale, null);
    }

    @Override
    public RichAgent getRichAgent(SessionToken session, QualifiedAgent agent) throws DataSourceException {
        ArgChecks.notNull(agent, "agent");
        // Delegates to the batch form with a single key; the result is null when the agent doesn't
        // exist.
        Map<QualifiedAgent, RichAgent> ret = getRichAgent(session, Collections.singletonList(agent));
        return ret.get(agent);
    }

    @Override
    public Collection<RichAgent> getRichAgents(SessionToken session, Collection<Pair<Long, Long>> agents)
            throws DataSourceException {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(agents, "agents");
        sessionActive(session);
        try {
            // Each pair holds the agent ID first and the org position ID second. The maps live
            // only for this call and avoid reading the same found agent or position twice.
            List<RichAgent> ret = new ArrayList<>(agents.size());
            Map<Long, Entity> agentCache = new HashMap<>();
            Map<Long, Entity> orgPosCache = new HashMap<>();
            for (Pair<Long, Long> p : agents) {
                Entity agent = agentCache.get(p.getFirst());
                if (agent == null) {
                    agent = findEntity(session, EntityType.AGENT, p.getFirst().longValue());
                    agentCache.put(p.getFirst(), agent);
                }
                Entity orgPos = orgPosCache.get(p.getSecond());
                if (orgPos == null) {
                    orgPos = findEntity(session, EntityType.ORG_POSITION, p.getSecond().longValue());
                    orgPosCache.put(p.getSecond(), orgPos);
                }
                // Pairs whose agent or org position doesn't exist are skipped, so the result can
                // be shorter than the input; it keeps the input order.
                if (agent != null && orgPos != null) {
                    ret.add(toRichAgent(agent, p.getSecond().longValue(), orgPos.getString("name"), null));
                }
            }
            return ret;
        } finally {
            sessionFinished(session);
        }
    }

    @Override
    public Map<QualifiedAgent, RichAgent> getRichAgent(SessionToken session, Collection<QualifiedAgent> agents)
            throws DataSourceException {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(agents, "agents");
        sessionActive(session);
        try {
            // The LinkedHashMap keeps input order. Agents that aren't found are absent from the
            // map, and equal QualifiedAgent keys collapse into one entry.
            Map<QualifiedAgent, RichAgent> ret = new LinkedHashMap<>();
            for (QualifiedAgent qa : agents) {
                Entity agent = findEntity(session, EntityType.AGENT, qa.getAgentID());
                if (agent != null) {
                    // A name carried by the QualifiedAgent takes precedence, and the org position
                    // is read only when it is null. A missing position ends up as an empty name
                    // via toRichAgent.
                    String orgPosName = qa.getOrgPositionName();
                    if (orgPosName == null) {
                        Entity orgPos = findEntity(session, EntityType.ORG_POSITION, qa.getOrgPositionID());
                        orgPosName = orgPos == null ? null : orgPos.getString("name");
                    }
                    ret.put(qa, toRichAgent(agent, qa.getOrgPositionID(), orgPosName, qa.getUserSessionID()));
                }
            }
            return ret;
        } finally {
            sessionFinished(session);
        }
    }
}
