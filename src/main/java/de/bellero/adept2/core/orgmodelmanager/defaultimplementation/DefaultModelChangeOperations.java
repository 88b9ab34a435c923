/*
 * Carries out the schema and data changes on the organisational model held in SQL tables: adding,
 * remapping and dropping entity attributes, creating, updating and deleting entities, and adding
 * and removing relations. The mutating operations validate their arguments, bracket their work
 * with sessionActive/sessionFinished, open a transaction through the service's TxManager, run
 * their statements, finish the transaction, and then invalidate the model explorer's attribute
 * cache or the policy resolution's recursion tables so later reads see the change. Attribute
 * changes keep three stores in step: the entity table's columns, one meta-table row per attribute,
 * and a mapping table that ties attributes to OM extensions with a priority and a write-back flag.
 * All entity writes funnel into one private createOrUpdateEntity, which hashes agent passwords,
 * rates them with an optional strength estimator, and pushes changed mapped values back to OM
 * extensions.
 */
package de.bellero.adept2.core.orgmodelmanager.defaultimplementation;

import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.JDBCTools;
import de.bellero.adept2.base.dbaccess.ParentToChildConnection;
import de.bellero.adept2.base.security.PasswordPolicyException;
import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.orgmodelmanager.AttributeMetaData;
import de.bellero.adept2.core.orgmodelmanager.ModelChangeOperations;
import de.bellero.adept2.core.orgmodelmanager.OrgModelException;
import de.bellero.adept2.core.orgmodelmanager.PasswordStrengthEstimator;
import de.bellero.adept2.core.orgmodelmanager.extension.OrgModelExtension;
import de.bellero.adept2.core.transactionmanager.TxManager;
import de.bellero.adept2.model.orgmodel.DataType;
import de.bellero.adept2.model.orgmodel.Entity;
import de.bellero.adept2.model.orgmodel.EntityType;
import de.bellero.adept2.model.orgmodel.OmeAttributes;
import de.bellero.adept2.model.orgmodel.OrgModelTools;
import de.bellero.adept2.model.orgmodel.PasswordStrength;
import de.bellero.adept2.model.orgmodel.PasswordUtils;
import de.bellero.adept2.model.orgmodel.RelationType;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.NullArgumentException;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.UUIDTools;
import de.bellero.adept2.util.threading.ExceptionConvertingCallable;
import de.bellero.adept2.util.threading.ThrowableCreatingCallable;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.SerialisablePair;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;

/**
 * Sub-service of DefaultOrgModelManager; the inherited service field gives access to the registry,
 * the transaction manager, the model explorer, policy resolution and the session capability checks
 * used throughout.
 */
public class DefaultModelChangeOperations extends AbstractSubService<DefaultOrgModelManager> implements ModelChangeOperations {

    /**
     * Read from the "MaxRecursionDepth" configuration key and passed to createRecursionTable in
     * addRelation, so it limits how deep the cycle check follows a 1:m hierarchy.
     */
    private final int maxRecursionDepth;

    /**
     * Every password that createOrUpdateEntity writes is hashed with this algorithm, and its name
     * is stored alongside in the internal_hashalg column.
     */
    protected final DefaultOrgModelManager.HashAlg defaultHashAlg;

    /**
     * Null when password estimation is disabled, when no estimator plugin is configured, or when
     * the plugin lookup failed; in that case passwords are stored without any strength check.
     */
    protected final PasswordStrengthEstimator passwordStrengthEstimator;

    /**
     * Constructor
     *
     * @param defaultHashAlg   default hash algorithm used to hash passwords when creating or updating entities
     */
    protected DefaultModelChangeOperations(final DefaultOrgModelManager.HashAlg defaultHashAlg,
                                           final DefaultOrgModelManager orgModelManager,
                                           final Configuration configuration) throws ConfigurationException {
        super(orgModelManager);
        this.defaultHashAlg = defaultHashAlg;
        // The configuration must supply MaxRecursionDepth and PasswordEstimationEnabled; no
        // defaults are given for either.
        this.maxRecursionDepth = configuration.getInt("MaxRecursionDepth");

        PasswordStrengthEstimator passwordEstimator = null;
        if (configuration.getBoolean("PasswordEstimationEnabled")) {
            try {
                final Map<String, PasswordStrengthEstimator> estimatorPlugins =
                        service.getRegistry().getConfiguredPlugins(service.createSession(), service,
                                "PasswordStrengthEstimator", PasswordStrengthEstimator.class);
                // Exactly one configured plugin is used. With zero plugins the estimator stays
                // null, and with two or more a ConfigurationException is thrown, which the
                // ServiceNotKnownException handler below does not catch, so construction fails.
                if (1 == estimatorPlugins.size()) {
                    passwordEstimator = estimatorPlugins.values().iterator().next();
                } else if (1 < estimatorPlugins.size()) {
                    String msg = "Only one plugin of type '%s' could be used for the model change operations of " +
                            "the org model manager.";
                    msg = String.format(msg, "PasswordStrengthEstimator");
                    throw new ConfigurationException(msg);
                }
            } catch (final ServiceNotKnownException e) {
                // A lookup failure is downgraded to a warning, so the service still starts but
                // without password rating.
                String msg = "The plugin '%s' is not configured correctly, therefore password quality will not be " +
                        "checked: %s";
                msg = String.format(msg, "PasswordStrengthEstimator", e.getMessage());
                logger.warning(msg);
            }
        }
        // Assigned once after the try block so the final field gets a value on every path that
        // does not throw.
        passwordStrengthEstimator = passwordEstimator;
    }

    /**
     * Rates a password without storing anything. When no estimator is configured the result is
     * ACCEPTED paired with a null PasswordStrength, so callers must handle a null second element.
     * The session is marked active only around the estimator call.
     */
    @Override
    public Pair<PasswordStrength.PasswordQuality, PasswordStrength> getPasswordQuality(final SessionToken session,
                                                                      final String password,
                                                                      final Collection<String> blacklist,
                                                                      final Locale locale) {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(password, "password");
        ArgChecks.notNull(locale, "locale");
        if (null != passwordStrengthEstimator) {
            sessionActive(session);
            try {
                return passwordStrengthEstimator.estimatePasswordStrength(password, blacklist, locale);
            } finally {
                sessionFinished(session);
            }
        }
        else {
            return new SerialisablePair<>(PasswordStrength.PasswordQuality.ACCEPTED, null);
        }
    }

    /**
     * Overload chain: a sizeHint of -1 means "no hint". Because the main method demands a positive
     * hint for STRING, this form works only for non-STRING data types.
     */
    @Override
    public void addAttribute(final SessionToken session,
                             final EntityType entType, final String attrName, final DataType dataType)
            throws OrgModelException, DataSourceException {
        addAttribute(session, entType, attrName, dataType, -1);
    }

    /**
     * Forwards with sizeHint -1, so, like the overload above, it is meant for non-STRING types.
     */
    @Override
    public void addAttribute(final SessionToken session,
                             final EntityType entType, final String attrName, final DataType dataType,
                             final String omExtension, final String mappedTo, final boolean isImported,
                             final boolean isReadOnly)
            throws OrgModelException, DataSourceException {
        addAttribute(session, entType, attrName, dataType, -1, omExtension, mappedTo, isImported, isReadOnly);
    }

    /**
     * Forwards the multi-extension form with sizeHint -1; STRING attributes need
     * addStringAttribute, which carries a size.
     */
    @Override
    public void addAttribute(final SessionToken session, final EntityType entType, final String attrName,
                             final DataType dataType, final boolean readOnly,
                             final Map<String, String> omExtMapping, final Collection<String> writeBackOmExts)
            throws OrgModelException, DataSourceException {
        addAttribute(session, entType, attrName, dataType, -1, readOnly, omExtMapping, writeBackOmExts);
    }

    /**
     * Adds an attribute without OM-extension mapping, not read-only.
     */
    @Override
    public void addAttribute(final SessionToken session,
                             final EntityType entType, final String attrName, final DataType dataType,
                             final int sizeHint)
            throws OrgModelException, DataSourceException {
        addAttribute(session, entType, attrName, dataType, sizeHint, null, null, false, false);
    }

    /**
     * The single-extension form becomes a one-entry mapping only when both omExtension and
     * mappedTo are non-null; otherwise the attribute is added without any mapping, and no
     * write-back extension is set.
     */
    @Override
    public void addAttribute(final SessionToken session,
                             final EntityType entType, final String attrName, final DataType dataType,
                             final int sizeHint, final String omExtension, final String mappedTo,
                             final boolean isImported, final boolean isReadOnly)
            throws OrgModelException, DataSourceException {
        addAttribute(session, entType, attrName, dataType, sizeHint, isReadOnly,
            (null != omExtension && null != mappedTo) ? Collections.singletonMap(omExtension, mappedTo) : null, null);
    }

    /**
     * STRING-specific entry point; the caller must pass a positive sizeHint or the main method
     * rejects it.
     */
    @Override
    public void addStringAttribute(final SessionToken session, final EntityType entType, final String attrName,
                                   int sizeHint, final boolean readOnly, final Map<String, String> omExtMapping,
                                   final Collection<String> writeBackOmExts)
            throws OrgModelException, DataSourceException {
        addAttribute(session, entType, attrName, DataType.STRING, sizeHint, readOnly, omExtMapping, writeBackOmExts);
    }

    /**
     * Core of attribute creation. It validates the name, data type and size hint, rejects existing
     * or hidden attributes, then in one transaction adds the column to the entity table, inserts
     * the meta row, inserts one mapping row per OM extension, and adds any "enabled" and
     * source-OME helper columns the mapping needs. The explorer's attribute cache is invalidated
     * only after the transaction has finished.
     */
    protected void addAttribute(final SessionToken session,
                             final EntityType entType, final String attrName, final DataType dataType,
                             final int sizeHint, final boolean readOnly, final Map<String, String> omExtMapping,
                             final Collection<String> writeBackOmExts)
            throws OrgModelException, DataSourceException {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(entType, "entType");
        ArgChecks.notNull(attrName, "attrName");
        // Lower-casing with Locale.ENGLISH keeps the prefix and suffix checks independent of the
        // JVM default locale, for example a Turkish locale changing how 'I' is lower-cased.
        final String lAttrName = attrName.toLowerCase(Locale.ENGLISH);
        // The condition singles out names that contain '_' and do not fall into the exempt
        // patterns: names starting with enabled, syncuid or syncrun, or ending with srcome. The
        // message reports that case.
        ArgChecks.check(lAttrName.contains("_") &&
                !lAttrName.startsWith("enabled".toLowerCase(Locale.ENGLISH)) &&
                !lAttrName.startsWith("syncUid".toLowerCase(Locale.ENGLISH)) &&
                !lAttrName.startsWith("syncRun".toLowerCase(Locale.ENGLISH)) &&
                !lAttrName.endsWith("srcOme".toLowerCase(Locale.ENGLISH)),
            "attrName", "The attribute name must not contain '_'.");
        // The condition matches names equal to syncUid or srcOme, compared case-insensitively;
        // these names are reported as not allowed.
        ArgChecks.check("syncUid".toLowerCase(Locale.ENGLISH).equals(lAttrName) ||
            "srcOme".toLowerCase(Locale.ENGLISH).equals(lAttrName),
                "attrName", new StringBuilder("The attribute name must not be '").append(attrName).append("'.")
                        .toString());
        ArgChecks.notNull(dataType, "dataType");
        // The two size-hint checks split the cases by type. STRING with a hint below 1 (for
        // example the -1 passed by the overloads) is reported as missing a size, and a non-STRING
        // type with a positive hint, such as INTEGER with 255, is reported as not supporting one.
        ArgChecks.check(DataType.STRING == dataType && 1 > sizeHint,
                "sizeHint", "When the data type is STRING the sizeHint must be set (to a positive value)!");
        ArgChecks.check(DataType.STRING != dataType && sizeHint > 0,
                "sizeHint", new StringBuilder("The data type ").append(dataType)
                        .append(" does not support a sizeHint!").toString());
        // A null mapping or write-back collection is accepted and means "none"; a supplied one
        // must not contain nulls.
        if (null != omExtMapping)
            ArgChecks.noNulls(omExtMapping, "omExtMapping");
        if (null != writeBackOmExts)
            ArgChecks.noNulls(writeBackOmExts, "writeBackOmExts");

        sessionActive(session);
        try {
            // Rejecting NULL inside the session bracket means sessionFinished still runs for this
            // failure.
            if (DataType.NULL == dataType) {
                final String msg = "The DataType NULL can't be used as data type for an attribute!";
                throw new IllegalArgumentException(msg);
            }
            // Mapping to OM extensions is allowed only for attributes OmeAttributes accepts as
            // mappable and only for INTEGER or STRING data; an empty map skips both checks.
            if (null != omExtMapping && !omExtMapping.isEmpty()) {
                if (!OmeAttributes.isAttributeMappable(entType, attrName)) {
                    String msg = "Org model extension mapping not supported for attribute %s#%s.";
                    msg = String.format(msg, entType.policyToken(), attrName);
                    throw new IllegalArgumentException(msg);
                }
                if (DataType.INTEGER != dataType && DataType.STRING != dataType) {
                    final String msg = "Org model extension mapping is only supported for the data types " +
                            "INTEGER and STRING!";
                    throw new IllegalArgumentException(msg);
                }
            }
            // Ensure that the given attribute name is syntactically valid.
            ensureAttributeNameIsValid(attrName);
            // Ensure entity type does not have the attribute yet.
            if (exp().hasAttribute(session, entType, attrName)) {
                String msg = "Entity type '%s' already has an attribute '%s'!";
                msg = String.format(msg, entType, attrName);
                throw new OrgModelException(msg);
            }
            if (entType.hasHiddenAttribute(attrName)) {
                String msg = "Entity type '%s' already has a hidden attribute '%s'!";
                msg = String.format(msg, entType, attrName);
                throw new OrgModelException(msg);
            }

            ExtendedConnection con = null;
            PreparedStatement pstmt = null;
            try {
                // From here on every change runs inside one transaction on the session's
                // connection; closeTransaction in the finally block runs on success and on
                // failure.
                con = getTxManager().startTransaction(session, false);
                // Metadata is read before any change, so getKnownOmExts below lists only the OM
                // extensions known before this call; that is how newly referenced extensions are
                // recognised.
                AttributeMetaData amd = exp().getAttributeMetaData(session, entType);
                final String entTable = SQLTableNames.getTableNameFor(entType);
                final String sqlType = OmmDefImplTools.dataTypeToSqlType(dataType, sizeHint, con);
                // The physical column is added before the meta row is written, and both happen
                // inside the same transaction.
                con.addColumn(entTable, attrName, sqlType);
                // In _MetaTables_ the attribute is inserted into the meta table
                String sql = "INSERT INTO %1$s (id_, attrName, dataType, sizeHint, readOnly) " + "VALUES (?, ?, ?, ?, ?)";
                sql = String.format(sql, SQLTableNames.getMetaTableNameFor(entType));

                // The id_ drawn from the meta sequence is the key that links the meta row to its
                // mapping rows, and modifyAttribute later looks mapping rows up by it.
                final long id_ = con.nextID(SQLTableNames.getSeqNameMetaFor(entType));
                pstmt = con.prepareStatement(sql);
                pstmt.setLong(1, id_);
                pstmt.setString(2, attrName);
                pstmt.setString(3, dataType.toString());
                // A hint that is not positive is stored as SQL NULL rather than as -1.
                if (sizeHint > 0)
                    pstmt.setInt(4, sizeHint);
                else
                    pstmt.setNull(4, Types.INTEGER);
                pstmt.setBoolean(5, readOnly);
                pstmt.executeUpdate();

                // Mapping rows get priorities 1, 2, ... in the map's iteration order, so an
                // ordered map controls precedence. Example: {extA→cn, extB→name} with
                // writeBackOmExts {extB} inserts (id_, extA, cn, 1, false) and (id_, extB, name,
                // 2, true).
                if (null != omExtMapping && !omExtMapping.isEmpty()) {
                    final Collection<String> newOmExts = new ArrayList<>(omExtMapping.size());
                    sql = "INSERT INTO %1$s (id_, omExtension, mappedTo, priority, writeBack) VALUES (?, ?, ?, ?, ?)";
                    sql = String.format(sql, SQLTableNames.getMappingTableNameFor(entType));
                    // The meta insert statement is closed before the variable is reused, so the
                    // finally block only has to release the mapping statement.
                    pstmt = getTxManager().close(pstmt);
                    pstmt = con.prepareStatement(sql);
                    int prio = 1;
                    for (final Map.Entry<String, String> map : omExtMapping.entrySet()) {
                        pstmt.setLong(1, id_);
                        pstmt.setString(2, map.getKey());
                        pstmt.setString(3, map.getValue());
                        pstmt.setInt(4, prio++);
                        pstmt.setBoolean(5, null != writeBackOmExts && writeBackOmExts.contains(map.getKey()));
                        pstmt.addBatch();

                        if (!amd.getKnownOmExts().contains(map.getKey()))
                            newOmExts.add(map.getKey());
                    }
                    pstmt.executeBatch();

                    // Each OM extension that appears here for the first time gets its "enabled"
                    // column in the entity table.
                    for (final String newOmExt : newOmExts) {
                        final AttributeMetaData.MetaDataElement mde =
                                AttributeMetaData.getMetaDataEnabledAttr(entType, newOmExt);
                        con.addColumn(entTable, mde.getName(), OmmDefImplTools.dataTypeToSqlType(mde, con));
                    }
                    // A mapped attribute also gets a column recording which OM extension supplied
                    // its value; a null element means the attribute has no such column.
                    final AttributeMetaData.MetaDataElement mde =
                            AttributeMetaData.getMetaDataSourceAttr(entType, attrName);
                    if (null != mde)
                        con.addColumn(entTable, mde.getName(), OmmDefImplTools.dataTypeToSqlType(mde, con));
                }
                else {
                    // Without a mapping, the attribute may be the UID attribute of an OM extension
                    // (the pair's second element names it); if that extension is new, its
                    // "enabled" column is added.
                    final Pair<String, String> pair = OmeAttributes.getUidAttr2OmExt(attrName);
                    if (null != pair && !amd.getKnownOmExts().contains(pair.getSecond())) {
                        final AttributeMetaData.MetaDataElement mde =
                                AttributeMetaData.getMetaDataEnabledAttr(entType, pair.getSecond());
                        con.addColumn(entTable, mde.getName(), OmmDefImplTools.dataTypeToSqlType(mde, con));
                    }
                }
                // The cache is invalidated after the transaction has finished, so the next
                // metadata read sees the new column and meta rows.
                getTxManager().finishTransaction(pstmt, session);
                exp().invalidateCachedEntityAttributes(entType);
            } catch (final SQLException e) {
                throw new DataSourceException(e);
            } finally {
                getTxManager().closeTransaction(pstmt, session);
            }
        } finally {
            sessionFinished(session);
        }
    }

    /**
     * Changes the single existing OM-extension mapping of an attribute. It rejects read-only,
     * missing and hidden attributes, and it requires the attribute to have exactly one mapping,
     * because the extension name is not passed in. That one mapping row gets the new mappedTo
     * value and priority 1.
     */
    @Override
    public void modifyAttribute(final SessionToken session,
                             final EntityType entType, final String attrName, final String mappedTo,
                             final boolean isImported, final boolean isReadOnly)
            throws OrgModelException, DataSourceException {

        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(entType, "entType");
        ArgChecks.notNull(attrName, "attrName");

        String msg = null;
        sessionActive(session);
        try {
            // Ensure that the given attribute name is syntactically valid.
            ensureAttributeNameIsValid(attrName);
            if (entType.hasReadOnlyAttribute(attrName)) {
                msg = "The attribute '%s' of entity type '%s' cannot be mapped!";
                msg = String.format(msg, attrName, entType);
                throw new OrgModelException(msg);
            }
            // Ensure entity type has got the attribute.
            if (!exp().hasAttribute(session, entType, attrName)) {
                msg = "Entity type '%s' doesn't have an attribute '%s'!";
                msg = String.format(msg, entType, attrName);
                throw new OrgModelException(msg);
            }
            if (entType.hasHiddenAttribute(attrName)) {
                msg = "Cannot modify hidden attribute '%s' of entity type '%s'!";
                msg = String.format(msg, attrName, entType);
                throw new OrgModelException(msg);
            }
            AttributeMetaData amd = exp().getAttributeMetaData(session, entType);
            Collection<String> omExtAttrNames = amd.getAttrsMappedToOmExts().get(attrName.toLowerCase(Locale.ENGLISH));

            // Written as the priority of the updated mapping row, so the remaining mapping always
            // ends up with priority 1.
            int mappingsToModify = 1;
            // msg stays null only when exactly one mapping exists. Example: three mappings give
            // "... The attribute has 3 mappings from OM extensions."; with none, the second
            // message is used and the count argument goes unused by the format.
            if (null != omExtAttrNames && !omExtAttrNames.isEmpty()) {
                if (1 < omExtAttrNames.size()) {
                    msg = "Cannot modify the mapping of attribute '%1$s' of entity type '%2$s' without specifying which OM extension name. The attribute has %,3$d mappings from OM extensions.";
                }
            }
            else {
                msg = "Cannot modify the mapping of attribute '%1$s' of entity type '%2$s' without specifying the corresponding OM extension name.";
            }
            if (null != msg) {
                msg = String.format(msg, attrName, entType, omExtAttrNames == null ? 0 : omExtAttrNames.size());
                throw new OrgModelException(msg);
            }

            ExtendedConnection con = null;
            PreparedStatement pstmt = null;
            try {
                con = getTxManager().startTransaction(session, false);
                // The subquery resolves the attribute's meta id_ by name, so only the mapping row
                // of that attribute and extension is updated.
                String sql = "UPDATE %1$s SET mappedTo = ?, priority = ?, writeBack = ? "
                        + "WHERE omExtension = ? AND id_ = (SELECT id_ FROM %2$s WHERE attrName = ?)";
                sql = String.format(sql, SQLTableNames.getMappingTableNameFor(entType),
                        SQLTableNames.getMetaTableNameFor(entType));

                pstmt = con.prepareStatement(sql);
                pstmt.setString(1, mappedTo);
                pstmt.setInt(2, mappingsToModify);
                pstmt.setBoolean(3, isReadOnly);
                // omExtAttrNames is non-null and holds exactly one element here, because any other
                // case set msg and threw above.
                pstmt.setString(4, omExtAttrNames.iterator().next());

                pstmt.setString(5, attrName);
                pstmt.executeUpdate();
                getTxManager().finishTransaction(pstmt, session);
                exp().invalidateCachedEntityAttributes(entType);
            } catch (final SQLException ex) {
                throw new DataSourceException(ex);
            } finally {
                getTxManager().closeTransaction(pstmt, session);
            }
        } finally {
            sessionFinished(session);
        }
    }

    /**
     * Legacy single-extension form. A one-entry map is built only when both omExt and mappedTo are
     * non-null; otherwise the mapping is left untouched. The read-only flag is always supplied,
     * and since no write-back collection is passed, the existing write-back flags are kept (false
     * for a new extension).
     */
    @Override
    public void modifyAttribute(final SessionToken session,
                             final EntityType entType, final String attrName, final String omExt,
                             final String mappedTo, final boolean isImported, final boolean isReadOnly)
            throws OrgModelException, DataSourceException {
        modifyAttribute(session, entType, attrName, Boolean.valueOf(isReadOnly),
                (null != omExt && null != mappedTo) ? Collections.singletonMap(omExt, mappedTo) : null, null);
    }

    /**
     * Adapts the map-plus-collection form to the pair form. A null writeBackOmExts becomes a null
     * flag per extension, which the core method reads as "keep the stored flag", while a non-null
     * collection sets true or false for every extension.
     */
    @Override
    public void modifyAttribute(final SessionToken session, final EntityType entType, final String attrName,
                                final Boolean readOnly, final Map<String, String> omExtMapping,
                                final Collection<String> writeBackOmExts)
                throws OrgModelException, DataSourceException {
        final Map<String, Pair<String, Boolean>> oem;
        if (null != omExtMapping) {
            // A LinkedHashMap keeps the caller's iteration order, which the core method turns into
            // priority order.
            oem = new LinkedHashMap<>(omExtMapping.size());
            for (final Map.Entry<String, String> om : omExtMapping.entrySet()) {
                final Boolean writeBack;
                if (null == writeBackOmExts)
                    writeBack = null;
                else
                    writeBack = writeBackOmExts.contains(om.getKey());
                oem.put(om.getKey(), new Pair<>(om.getValue(), writeBack));
            }
        }
        else {
            oem = null;
        }
        modifyAttribute(session, entType, attrName, readOnly, oem);
    }

    /**
     * Core attribute modification. A null readOnly leaves the flag unchanged; a null mapping
     * leaves all mapping rows and helper columns untouched; an empty mapping removes every
     * mapping. Otherwise mapping rows for dropped extensions are deleted, kept and new ones are
     * rewritten in the given order with fresh priorities, and the source-OME and "enabled" columns
     * are added or dropped to match.
     */
    @Override
    public void modifyAttribute(final SessionToken session, final EntityType entType, final String attrName,
                                final Boolean readOnly, final Map<String, Pair<String, Boolean>> omExtMapping)
                throws OrgModelException, DataSourceException {

        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(entType, "entType");
        ArgChecks.notBlank(attrName, "attrName");

        sessionActive(session);
        try {
            // A null data type is the "attribute does not exist" signal checked below; it also
            // feeds the INTEGER/STRING check for mappings.
            final DataType dataType = exp().getAttributeDataTypeInternal(session, entType, attrName);
            String msg;
            if (entType.hasReadOnlyAttribute(attrName)) {
                msg = "The attribute '%s' of entity type '%s' cannot be modified!";
                msg = String.format(msg, attrName, entType);
                throw new OrgModelException(msg);
            }

            // Ensure entity type has got the attribute.
            if (null == dataType) {
                msg = "Entity type '%s' doesn't have an attribute '%s'!";
                msg = String.format(msg, entType, attrName);
                throw new OrgModelException(msg);
            }
            if (entType.hasHiddenAttribute(attrName)) {
                msg = "Cannot modify hidden attribute '%s' of entity type '%s'!";
                msg = String.format(msg, attrName, entType);
                throw new OrgModelException(msg);
            }
            if (null != omExtMapping && !omExtMapping.isEmpty()) {
                if (!OmeAttributes.isAttributeMappable(entType, attrName)) {
                    String msg1 = "Org model extension mapping not supported for attribute %s#%s.";
                    msg1 = String.format(msg1, entType.policyToken(), attrName);
                    throw new IllegalArgumentException(msg1);
                }
                if (DataType.INTEGER != dataType && DataType.STRING != dataType) {
                    final String msg1 = "Org model extension mapping is only supported for the data types " +
                            "INTEGER and STRING!";
                    throw new IllegalArgumentException(msg1);
                }
            }

            ExtendedConnection con = null;
            PreparedStatement pstmt = null;
            try {
                con = getTxManager().startTransaction(session, false);
                final String metaTable = SQLTableNames.getMetaTableNameFor(entType);
                final String entTable = SQLTableNames.getTableNameFor(entType);

                // Select the meta data row of the attribute
                String sql = "SELECT id_, readOnly FROM %1$s WHERE attrName = ?";
                sql = String.format(sql, metaTable);
                // An updatable forward-only result set lets the readOnly flag be changed in place
                // through updateRow; one row is enough because attrName identifies the meta row.
                pstmt = con.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
                pstmt.setMaxRows(1);
                pstmt.setString(1, attrName);
                ResultSet rs = null;
                long id_;
                try {
                    rs = pstmt.executeQuery();

                    // The meta row can be missing even though the explorer reported a data type;
                    // that case is reported as a non-existent attribute.
                    if (!rs.next()) {
                        msg = "Cannot modify attribute \'%1$s\' of entity type \'%2$s\' since it does not exist yet.";
                        msg = String.format(msg, attrName, entType);
                        throw new OrgModelException(msg);
                    }

                    id_ = rs.getLong("id_");
                    if (null != readOnly) {
                        rs.updateBoolean("readOnly", readOnly);
                        rs.updateRow();
                    }

                    // On the normal path the result set is closed through close, whose result
                    // replaces the variable; closeQuietly in the finally block handles exits by
                    // exception.
                    rs = getTxManager().close(rs);
                } finally {
                    getTxManager().closeQuietly(rs);
                }
                pstmt = getTxManager().close(pstmt);

                if (null != omExtMapping) {
                    final String lAttrName = attrName.toLowerCase(Locale.ENGLISH);
                    final AttributeMetaData amd = exp().getAttributeMetaData(session, entType);
                    // The old set of mapped extensions comes from the explorer's metadata, while
                    // existingsMappings below is filled from the mapping table itself.
                    Collection<String> oldAttrOmExts = amd.getAttrsMappedToOmExts().get(lAttrName);
                    if (null == oldAttrOmExts)
                        oldAttrOmExts = Collections.emptySet();

                    // update mapping: delete, update, insert rows in mapping table
                    final List<String> allAttrOmExts = new LinkedList<>(omExtMapping.keySet());
                    final Collection<String> existingsMappings = new HashSet<>();

                    boolean prevAttrMapping = false;
                    final String mapTableName = SQLTableNames.getMappingTableNameFor(entType);
                    sql = "SELECT id_, omExtension, writeBack, priority FROM %1$s WHERE id_ = ? ORDER BY priority";
                    sql = String.format(sql, mapTableName);
                    pstmt = con.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
                    pstmt.setLong(1, id_);
                    // Both stay -1 until the first row is read, so -1 means "no previous mapping
                    // rows".
                    int oldMinPrio = -1;
                    int oldMaxPrio = -1;
                    final Map<String, Boolean> oldWriteBacks = new HashMap<>();
                    // Write-back flag for an extension: the caller's explicit flag if given, else
                    // the flag stored in the old row, else false for an extension that had no row.
                    final BiFunction<String, Pair<String, Boolean>, Boolean> getWriteBack = (s, p) ->
                        Optional.ofNullable(p.getSecond()).orElseGet(() ->
                                Optional.ofNullable(oldWriteBacks.get(s)).orElse(Boolean.FALSE) );

                    try {
                        rs = pstmt.executeQuery();
                        // Rows arrive in priority order. Each one is recorded as an existing
                        // mapping with its write-back flag, and rows whose extension is missing
                        // from the new mapping are deleted through the updatable result set. The
                        // deleted rows still count towards the old priority range.
                        while (rs.next()) {
                            prevAttrMapping = true;
                            final String omExtName = rs.getString("omExtension");
                            existingsMappings.add(omExtName);
                            // Because of ORDER BY priority the first row supplies the minimum;
                            // later rows can only raise the maximum.
                            if (-1 >= oldMinPrio) {
                                oldMinPrio = rs.getInt("priority");
                                oldMaxPrio = oldMinPrio;
                            }
                            else {
                                oldMaxPrio = Math.max(oldMaxPrio, rs.getInt("priority"));
                            }
                            oldWriteBacks.put(omExtName, rs.getBoolean("writeBack"));

                            if (!allAttrOmExts.contains(omExtName))
                                rs.deleteRow();
                        }
                        rs = getTxManager().close(rs);
                        pstmt = getTxManager().close(pstmt);
                    } finally {
                        getTxManager().closeQuietly(rs, pstmt);
                    }

                    // Base for the new priorities, which are base+1, base+2, ... If the new list
                    // is shorter than the old minimum, the base is 0. Example: old priorities 5..7
                    // and two extensions give 1 and 2. Otherwise the base is the next multiple of
                    // ten above the old maximum: old 1..3 gives 10, so 11 and 12. With no old
                    // rows, (-1/10) is 0 in integer division, so the base is 10.
                    int prio = allAttrOmExts.size() < oldMinPrio ? 0 : ((oldMaxPrio / 10) + 1) * 10;

                    if (0 < allAttrOmExts.size()) {
                        PreparedStatement updateStmt = null;
                        PreparedStatement insertStmt = null;
                        try {
                            // Extensions that already have a row are updated and the others
                            // inserted. Each statement is prepared lazily on first use, so a
                            // mapping with only new extensions never prepares the UPDATE.
                            for (final String omExtName : allAttrOmExts) {
                                final Pair<String, Boolean> omAttribute = omExtMapping.get(omExtName);
                                if (existingsMappings.contains(omExtName)) {
                                    if (null == updateStmt) {
                                        sql = "UPDATE %1$s SET priority = ?, mappedTo = ?, writeBack = ? " +
                                                "WHERE id_ = ? AND omExtension = ?";
                                        sql = String.format(sql, mapTableName);
                                        updateStmt = con.prepareStatement(sql);
                                    }

                                    // prio is incremented before use, so the first extension gets
                                    // base+1, and existing and new extensions share one running
                                    // sequence in the caller's order.
                                    prio++;
                                    updateStmt.setInt(1, prio);
                                    updateStmt.setString(2, omAttribute.getFirst());
                                    updateStmt.setBoolean(3, getWriteBack.apply(omExtName, omAttribute));
                                    updateStmt.setLong(4, id_);
                                    updateStmt.setString(5, omExtName);
                                    updateStmt.addBatch();
                                } else {
                                    if (null == insertStmt) {
                                        sql = "INSERT INTO %1$s (id_, omExtension, mappedTo, priority, writeBack) " +
                                                "VALUES (?, ?, ?, ?, ?)";
                                        sql = String.format(sql, mapTableName);
                                        insertStmt = con.prepareStatement(sql);
                                    }

                                    insertStmt.setLong(1, id_);
                                    insertStmt.setString(2, omExtName);
                                    insertStmt.setString(3, omAttribute.getFirst());
                                    prio++;
                                    insertStmt.setInt(4, prio);
                                    insertStmt.setBoolean(5, getWriteBack.apply(omExtName, omAttribute));
                                    insertStmt.addBatch();
                                }
                            }

                            // The updates run before the inserts, each as a single batch.
                            if (null != updateStmt) {
                                updateStmt.executeBatch();
                                updateStmt = getTxManager().close(updateStmt);
                            }
                            if (null != insertStmt) {
                                insertStmt.executeBatch();
                                insertStmt = getTxManager().close(insertStmt);
                            }
                        } finally {
                            getTxManager().closeQuietly(updateStmt);
                            getTxManager().closeQuietly(insertStmt);
                        }
                    }

                    // Removed and new extensions are computed against the metadata's old set, not
                    // against the rows read above.
                    final Collection<String> removedAttrOmExts = new HashSet<>(oldAttrOmExts);
                    removedAttrOmExts.removeAll(omExtMapping.keySet());
                    final Collection<String> newAttrOmExts = new HashSet<>(omExtMapping.keySet());
                    newAttrOmExts.removeAll(oldAttrOmExts);

                    // drop unused columns
                    if (omExtMapping.isEmpty()) {
                        final String srcAttrName = OmeAttributes.getSourceOmeAttr(attrName);
                        if (null != srcAttrName && con.columnExists(srcAttrName, entTable))
                            con.dropColumn(entTable, srcAttrName);
                    }
                    else if (!prevAttrMapping) {
                        // add column for source OME if not exist
                        final AttributeMetaData.MetaDataElement mde =
                                AttributeMetaData.getMetaDataSourceAttr(entType, attrName);
                        if (null != mde)
                            con.addColumn(entTable, mde.getName(), OmmDefImplTools.dataTypeToSqlType(mde, con));
                    }

                    // add new columns for enablement
                    for (final String newOmExt : newAttrOmExts) {
                        if (!amd.getKnownOmExts().contains(newOmExt)) {
                            final AttributeMetaData.MetaDataElement mde =
                                    AttributeMetaData.getMetaDataEnabledAttr(entType, newOmExt);
                            con.addColumn(entTable, mde.getName(), OmmDefImplTools.dataTypeToSqlType(mde, con));
                        }
                    }

                    // A removed extension's "enabled" column is dropped only when the extension
                    // has no UID attribute and no other attribute maps to it. Example: if only
                    // this attribute maps to it, the mapped set is {lAttrName} and the column is
                    // dropped; if a second attribute also maps to it, the column is kept.
                    for (final String remOmExt : removedAttrOmExts) {
                        final Collection<String> remMappedAttrs = amd.getOmExtsMappingAttrs().get(remOmExt);
                        if (!amd.getOmExtUidAttrs().containsKey(remOmExt) &&
                                (null == remMappedAttrs || remMappedAttrs.isEmpty()
                                        || (1 == remMappedAttrs.size() && remMappedAttrs.contains(lAttrName))))
                            con.dropColumn(entTable, OmeAttributes.getEnabledAttr(remOmExt));
                    }
                }
                // All statements were closed above, so the transaction is finished without passing
                // one; the finally still releases pstmt if an exception left it open.
                getTxManager().finishTransaction(session);
                exp().invalidateCachedEntityAttributes(entType);
            } catch (final SQLException ex) {
                throw new DataSourceException(ex);
            } finally {
                getTxManager().closeTransaction(pstmt, session);
            }
        } finally {
            sessionFinished(session);
        }
    }

    /**
     * Deletes an attribute after rejecting mandatory, hidden and missing ones. It drops the entity
     * column, then its source-OME column and any OM-extension "enabled" columns that become
     * unused, then removes the meta row, all in one transaction.
     */
    @Override
    public void deleteAttribute(final SessionToken session, final EntityType entType, final String attrName)
            throws OrgModelException, DataSourceException {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(entType, "entType");
        ArgChecks.notNull(attrName, "attrName");

        String msg;
        sessionActive(session);
        try {
            // Ensure that the given attribute name is syntactically valid.
            ensureAttributeNameIsValid(attrName);
            // Ensure that the attribute to be deleted isn't mandatory!
            if (entType.hasMandatoryAttribute(attrName)) {
                msg = "The attribute '%s' is mandatory in '%s' and can't be deleted!";
                msg = String.format(msg, attrName, entType);
                throw new OrgModelException(msg);
            }
            if (entType.hasHiddenAttribute(attrName)) {
                msg = "Cannot delete hidden attribute '%s' of entity type '%s'!";
                msg = String.format(msg, attrName, entType);
                throw new OrgModelException(msg);
            }
            // Ensure that the attribute is actually in the OrgModel
            if (!exp().hasAttribute(session, entType, attrName)) {
                msg = "Entity type '%s' doesn't have an attribute '%s'!";
                msg = String.format(msg, entType, attrName);
                throw new OrgModelException(msg);
            }
            ExtendedConnection con = null;
            PreparedStatement pstmt = null;
            try {
                con = getTxManager().startTransaction(session, false);
                final String entTable = SQLTableNames.getTableNameFor(entType);
                con.dropColumn(entTable, attrName);

                // The meta row is deleted only at the end of this method, so the metadata read
                // here still shows this attribute's mappings even though its column is already
                // gone.
                final AttributeMetaData amd = exp().getAttributeMetaData(session, entType);
                Collection<String> srcOmExts = amd.getAttrsMappedToOmExts().get(attrName.toLowerCase(Locale.ENGLISH));
                // For a mapped attribute, the source-OME column is dropped, and then each source
                // extension's "enabled" column is dropped under the same rule modifyAttribute
                // uses: no UID attribute, and mapped by no attribute other than this one.
                if (null != srcOmExts && !srcOmExts.isEmpty()) {
                    String lAttrName = OmeAttributes.getSourceOmeAttr(attrName);
                    if (null != lAttrName)
                        con.dropColumn(entTable, lAttrName);

                    lAttrName = attrName.toLowerCase(Locale.ENGLISH);
                    for (final String srcOmExt : srcOmExts) {
                        final Collection<String> remMappedAttrs = amd.getOmExtsMappingAttrs().get(srcOmExt);
                        if (!amd.getOmExtUidAttrs().containsKey(srcOmExt) &&
                                (null == remMappedAttrs || remMappedAttrs.isEmpty()
                                        || (1 == remMappedAttrs.size() && remMappedAttrs.contains(lAttrName))))
                            con.dropColumn(entTable, OmeAttributes.getEnabledAttr(srcOmExt));
                    }
                }
                else {
                    // An unmapped attribute may be an extension's UID attribute; in that case that
                    // extension's "enabled" column is dropped with it.
                    Pair<String, String> pair = OmeAttributes.getUidAttr2OmExt(attrName);
                    if (null != pair)
                        con.dropColumn(entTable, OmeAttributes.getEnabledAttr(pair.getSecond()));
                }

                // The meta row is matched by name, so the delete depends on attrName having the
                // same spelling as the stored attrName.
                String query = "DELETE FROM %1$s WHERE attrName = \'%2$s\'";
                query = String.format(query, SQLTableNames.getMetaTableNameFor(entType), attrName);
                pstmt = con.prepareStatement(query);
                pstmt.executeUpdate();
                pstmt = getTxManager().close(pstmt);

                getTxManager().finishTransaction(session);
                exp().invalidateCachedEntityAttributes(entType);
            } catch (final SQLException ex) {
                throw new DataSourceException(ex);
            } finally {
                getTxManager().closeTransaction(pstmt, session);
            }
        } finally {
            sessionFinished(session);
        }
    }

    /**
     * Builds an AGENT entity with the given user name and password and runs it through
     * createEntity, so it receives the full password check, hashing, default enablement and the
     * licence checks.
     */
    @Override
    public long createAgent(final SessionToken session, final String agentUserName, final String password)
            throws OrgModelException, PasswordPolicyException, DataSourceException {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(agentUserName, "agentUserName");
        ArgChecks.notEmpty(password, "password");

        sessionActive(session);
        try {
            final Entity agent = new Entity(EntityType.AGENT);
            agent.setString("userName", agentUserName);
            agent.setString("password", password);
            return createEntity(session, agent);
        } finally {
            sessionFinished(session);
        }
    }

    /**
     * New IDs always come from the sequence: an id attribute is accepted only when it is absent or
     * null. The write is attributed to the _SYSTEM source.
     */
    @Override
    public long createEntity(final SessionToken session, final Entity entity)
            throws OrgModelException, PasswordPolicyException, DataSourceException {
        ArgChecks.notNull(entity, "entity");
        if (entity.containsAttribute("id") &&
                !entity.isNull("id")) {
            String msg = "The entity ID cannot be explicitly set.";
            throw new IllegalArgumentException(msg);
        }

        sessionActive(session);
        try {
            return createOrUpdateEntity(session, entity, true, "_SYSTEM");
        } finally {
            sessionFinished(session);
        }
    }

    /**
     * Creates a system entity. The entity must provide a negative ID and only privileged users (having any of
     * the capabilities <code>SystemRole, SupervisorRole, LocalSystemRole</code>) may create system entities.
     */
    void createSystemEntity(final SessionToken session, final Entity entity) throws OrgModelException,
        DataSourceException {

        sessionActive(session);
        try {
            // The ID must be present and negative: -5 passes, while 0 or 7 are rejected.
            if (!entity.hasIdAttr() || 0 <= entity.getInteger("id")) {
                String msg = "ID for system entity is missing or not negative.";
                throw new IllegalArgumentException(msg);
            }
            if (!isPrivileged(session)) {
                final String msg = "System entities can only be created by privileged users.";
                throw new OrgModelException(msg);
            }

            // Runs as a create with writeReadOnly false and systemEntity true, so a refused
            // password is only logged, and the password locale stays English.
            createOrUpdateEntity(session, entity, true, false, "_SYSTEM", true);
        } catch (PasswordPolicyException e) {
            // Refused passwords are logged for system entities, and the caller was checked as
            // privileged, so a policy exception here is treated as an internal error.
            String msg = "Unexpected password policy exception while trying to create a system entity.";
            throw new RuntimeException(msg, e);
        } finally {
            sessionFinished(session);
        }
    }

    /**
     * Updates require an ID. Negative (system) IDs need a privileged session, and this check runs
     * before the session is marked active. The _SYSTEM source means attributes flagged read-only
     * in the metadata are not written, and changed mapped values are written back to OM
     * extensions.
     */
    @Override
    public void updateEntity(final SessionToken session, final Entity entity)
            throws OrgModelException, PasswordPolicyException, DataSourceException {

        if (!entity.hasIdAttr()) {
            String msg = "The attribute '%s' must be provided as Long in the given entity!";
            msg = String.format(msg, "id");
            throw new IllegalArgumentException(msg);
        }
        if (0 > entity.getInteger("id") && !isPrivileged(session)) {
            String msg = "System entities can only be modified by privileged users.";
            throw new OrgModelException(msg);
        }

        sessionActive(session);
        try {
            createOrUpdateEntity(session, entity, false, "_SYSTEM");
        } finally {
            sessionFinished(session);
        }
    }

    /**
     * Lets the caller choose writeReadOnly explicitly while attributing the write to _SYSTEM as a
     * non-system entity.
     */
    @Deprecated(since = "13.0.0", forRemoval = true)
    public long createOrUpdateEntity(final SessionToken session, final Entity entity, final boolean create,
                     final boolean writeReadOnly)
            throws OrgModelException, PasswordPolicyException, DataSourceException {
        return createOrUpdateEntity(session, entity, create, writeReadOnly, "_SYSTEM", false);
    }

    /**
     * writeReadOnly is derived from the source: writes from any OM extension (any source other
     * than _SYSTEM) may overwrite attributes flagged read-only in the metadata.
     */
    protected long createOrUpdateEntity(final SessionToken session, final Entity entity, final boolean create,
                     final String srcOme)
            throws OrgModelException, PasswordPolicyException, DataSourceException {
        return createOrUpdateEntity(session, entity, create, !"_SYSTEM".equals(srcOme),
                srcOme, false);
    }

    long createOrUpdateSyncEntity(final SessionToken session, final Entity entity, final boolean create,
                                  final String srcOme) throws OrgModelException, DataSourceException {
        // The password is removed from the caller's own Entity object, before the core method
        // clones it, so the caller sees the removal.
        if (entity.containsAttribute("password")) {
            String msg = "The password cannot be changed via this method, therefore the password attribute will be " +
                    "removed before creating or updating entity '%1$s' for OM extension '%2$s'!";
            msg = String.format(msg, getRepresentingString(entity), srcOme);
            logger.warning(msg);
            entity.removeAttribute("password");
        }

        try {
            return createOrUpdateEntity(session, entity, create, !"_SYSTEM".equals(srcOme),
                    srcOme, false);
        } catch (PasswordPolicyException e) {
            String msg = "Unexpected PasswordPolicyException while trying to create or update entity '%1$s' for " +
                    "OM extension '%2$s'!";
            msg = String.format(msg, getRepresentingString(entity), srcOme);
            throw new IllegalArgumentException(msg, e);
        }
    }

    /**
     * Shared create/update path. It checks the ID and the "enabled" value, clones the entity,
     * fills agent defaults, and enforces the user limit. Then, in one transaction, it collects
     * each new or changed writable attribute into changedAttrs (hashing agent passwords on the
     * way), writes mapped values back to OM extensions, and issues a single INSERT or UPDATE. For
     * agents the licence is checked afterwards.
     */
    private long createOrUpdateEntity(final SessionToken session,
            Entity entity, final boolean create, final boolean writeReadOnly, final String srcOme,
                                      final boolean systemEntity)
            throws OrgModelException, PasswordPolicyException, DataSourceException {

        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(entity, "entity");
        if (!create && !entity.hasIdAttr()) {
            String msg = "The ID of the entity to be updated must be specified (as Long).";
            throw new IllegalArgumentException(msg);
        }
        // When present, "enabled" must be a non-null Long; any other type is rejected before the
        // transaction starts.
        if (entity.containsAttribute("enabled")) {
            String msg = null;
            if (entity.isNull("enabled")) {
                msg = "The attribute '%s' is not allowed to be NULL!";
                msg = String.format(msg, "enabled");
            } else if (!(entity.get("enabled") instanceof Long)) {
                msg = "The attribute '%s' has to be of type 'Long'.";
                msg = String.format(msg, "enabled");
            }

            if (null != msg)
                throw new IllegalArgumentException(msg);
        }

        // We clone the given entity, since it will potentially be changed, e.g. if the attribute 'password' has to be hashed
        entity = entity.clone();

        sessionActive(session);
        try {
            String msg;
            final EntityType entType = entity.getType();

            if (create && entity.getType() == EntityType.AGENT) {
                // "userName" and "password" are mandatory for agents, missing ones get random values
                final String[] attrNames = new String[] { "userName",
                                                          "password" };
                for (final String reqAttr : attrNames) {
                    if (!entity.containsAttribute(reqAttr)) {
                        entity.setString(reqAttr, UUIDTools.createRandomUUID().toString());
                    }
                }
            }

            // A new entity without an "enabled" value is created enabled (1).
            if (create && !entity.containsAttribute("enabled"))
                entity.setInteger("enabled", 1L);

            // Any create or update of an agent with a positive "enabled" value is refused once the
            // known-user limit is reached, even when the stored agent was already enabled.
            if (entType == EntityType.AGENT && entity.containsAttribute("enabled") &&
                    0L < entity.getInteger("enabled") &&
                    service.knownUserLimitReached(session)) {
                msg = "Cannot create or enable agent since this would violate the known user limit. " +
                        "Disable or delete other agents before creating/enabling this agent.";
                throw new OrgModelException(msg);
            }

            ExtendedConnection con = null;
            PreparedStatement pstmt = null;
            final long entityID;
            try {
                con = getTxManager().startTransaction(session, false, false);
                Entity origEnt = null;
                final AttributeMetaData meta = exp().getAttributeMetaData(session, entType);
                // The ID drawn from the sequence is put into the entity before the attribute loop
                // runs, so on create it is inserted like any other column.
                if (!entity.hasIdAttr()) {
                    // create ID
                    final String seqName = SQLTableNames.getSequenceNameFor(entType);
                    entityID = con.nextID(seqName);
                    entity.setInteger("id", entityID);
                }
                else {
                    // ID already provided --> UPDATE
                    entityID = entity.getInteger("id");
                    // Only updates load the stored entity, with all meta attributes plus the
                    // source attributes. It is used to detect changes, to protect values supplied
                    // by OM extensions, for the password blacklist, and to find the UIDs for
                    // write-back.
                    if (!create) {
                        final String[] attrs = ArrayTools.join(meta.getNames(),
                            ArrayTools.toArray(meta.getSrcAttrs(), String.class));
                        origEnt = exp().getEntity(session, entType, entityID, attrs);
                    }
                }

                // writeBackValues collects, per OM extension id, the mapped attribute names and
                // their new values as strings; they are sent after the loop.
                final Map<String, OrgModelExtension> omExts =
                        service.getOrgModelExtsMap();
                final Map<String, Map<String, String>> writeBackValues = new HashMap<>(omExts.size());
                // Insertion order matters: it fixes the column order of the generated SQL and the
                // order in which the parameters are bound.
                final Map<String, Pair<Object, DataType>> changedAttrs = new LinkedHashMap<>(2 * entity.getAttributeCount());
                boolean enablementUpdated = false;
                final Collection<String> handledLcAttrNames = new HashSet<>(2 * entity.getAttributeCount());
                Set<Map.Entry<String, String>> mappings = Collections.emptySet();
                for (final String attrName : entity.getAttributeNames()) {
                    // Names are deduplicated case-insensitively. If an entity carries both
                    // "UserName" and "username", only the first one seen is processed. Source-OME
                    // columns set below are also marked, so a later caller-supplied value for them
                    // is skipped.
                    if (!handledLcAttrNames.add(attrName.toLowerCase(Locale.ENGLISH)))
                        continue;

                    // The exact attribute name is looked up first, then a mapped name; a name
                    // unknown in both ways fails the whole operation.
                    AttributeMetaData.MetaDataElement mde = meta.get(attrName);
                    if (null == mde) {
                        // if it doesn't have the detailed attribute name, then this may be a mapped attribute
                        mde = meta.getMetaDataElementFor(attrName);
                        if (null == mde) {
                            // the given attribute does not belong to the entity type
                            msg = "Entity type '%s' does not have an attribute '%s'.";
                            msg = String.format(msg, entType, attrName);
                            throw new OrgModelException(msg);
                        }
                    }

                    // Attributes the entity type declares read-only are skipped without error,
                    // except "id" on create. The metadata read-only flag is separate and is
                    // bypassed when writeReadOnly is set or on create.
                    if (!entType.hasReadOnlyAttribute(attrName) ||
                            ("id".equalsIgnoreCase(attrName) && create)) {
                        if (!mde.isReadOnly() || writeReadOnly || create) {
                            Object newValue = entity.get(attrName);

                            // On create origEnt is null, so every attribute passes; on update,
                            // values equal to the stored ones are left out of the statement.
                            if (null == origEnt || !origEnt.containsAttribute(attrName) ||
                                    !Objects.equals(newValue, origEnt.get(attrName))) {
                                // Mapping handling and write-back happen only for _SYSTEM writes.
                                // For other sources, mappings keeps its empty initial value, so
                                // the write-back loop below never runs for them.
                                if ("_SYSTEM".equals(srcOme)) {
                                    mappings = mde.getAttrMappings().entrySet();
                                    // Set source OME of mapped attributes only if mapping exists
                                    if (!mappings.isEmpty()) {
                                        final String srcOmeAttr = OmeAttributes.getSourceOmeAttr(attrName);
                                        // prevent overwriting local changes in mapped attributes (that are not
                                        // marked as readonly)
                                        if (null != origEnt && origEnt.containsAttribute(srcOmeAttr) &&
                                                !origEnt.isNull(srcOmeAttr) &&
                                                !"_SYSTEM".equals(origEnt.getString(srcOmeAttr)) &&
                                                origEnt.containsAttribute(attrName) &&
                                                !origEnt.isNull(attrName) &&
                                                !mde.writeBackTo(origEnt.getString(srcOmeAttr))) {
                                            mappings = Collections.emptySet();
                                            continue;
                                        }

                                        // The source-OME column is set to the writing source when
                                        // creating, or when that column is present in the stored
                                        // or incoming entity, and its name is marked handled.
                                        if (null == origEnt || origEnt.containsAttribute(srcOmeAttr) ||
                                                entity.containsAttribute(srcOmeAttr)) {
                                            final AttributeMetaData.MetaDataElement srcMde =
                                                    AttributeMetaData.getMetaDataSourceAttr(entType, attrName);
                                            changedAttrs.put(srcOmeAttr,
                                                    new Pair<>(srcOme, srcMde.getDataType()));
                                            handledLcAttrNames.add(srcOmeAttr.toLowerCase(Locale.ENGLISH));
                                        }
                                    } else {
                                        mappings = Collections.emptySet();
                                    }
                                }

                                // The value's Java type must map to a DataType that the
                                // attribute's DataType accepts; the first mismatch aborts the
                                // write.
                                final DataType odt = DataType.getDataTypeForObject(newValue);
                                if (null == odt) {
                                    msg = "The type of the value object '%1$s' could not be mapped to " +
                                            "one of the defined DataTypes!";
                                    throw new IllegalArgumentException(String.format(msg,
                                            newValue.getClass().getName()));
                                }
                                final DataType adt = mde.getDataType();
                                if (!adt.isAssignableFrom(odt)) {
                                    msg = "The encountered value object type '%s' cannot be assigned to the " +
                                            "attribute's data type '%s'!";
                                    throw new OrgModelException(String.format(msg, odt, adt));
                                }
                                // only hash the password, if it has been explicitly changed
                                if (EntityType.AGENT == entType) {
                                    if ("userName".equalsIgnoreCase(attrName)) {
                                        final String newAgentUserName = (String) newValue;
                                        if (null == newAgentUserName)
                                            throw new NullArgumentException(
                                                    "The new user name must not be null!");
                                        if (0 >= newAgentUserName.trim().length())
                                            throw new IllegalArgumentException(
                                                    "The new user name must not be an empty string!");
                                    } else if ("password".equalsIgnoreCase(attrName)) {
                                        final String newPassword = (String) newValue;
                                        if (null == newPassword)
                                            throw new NullArgumentException("The new password must not be null!");
                                        if (0 >= newPassword.trim().length())
                                            throw new IllegalArgumentException(
                                                    "The new password must not be an empty string!");

                                        // Passwords are rated only when an estimator is
                                        // configured; otherwise only the null and blank checks
                                        // above apply.
                                        if (null != passwordStrengthEstimator) {
                                            final String entString = getRepresentingString(entity);
                                            final List<String> blacklist = PasswordUtils.getBlacklist(entity, origEnt);

                                            // System entities are rated with English; other writes
                                            // use the session's preferred locale when one is set.
                                            Locale locale = Locale.ENGLISH;
                                            if (!systemEntity) {
                                                try {
                                                    final Locale preferredLocale = service.getClientAdministration()
                                                            .getPreferredLocale(session);
                                                    if (null != preferredLocale)
                                                        locale = preferredLocale;
                                                } catch (final OrgModelException ignored) {
                                                    // no preferred locale --> use default
                                                }
                                            }

                                            final Pair<PasswordStrength.PasswordQuality, PasswordStrength> pair =
                                                    passwordStrengthEstimator.estimatePasswordStrength(
                                                            newPassword, blacklist, locale);
                                            final String problem = pair.getSecond().getProblem();
                                            // REFUSED throws for ordinary entities and is only
                                            // logged for system entities.
                                            if (PasswordStrength.PasswordQuality.REFUSED == pair.getFirst()) {
                                                if (!systemEntity) {
                                                    msg = "The password for agent %s is refused.";
                                                    msg = String.format(msg, entString);
                                                    throw new PasswordPolicyException(msg, problem);
                                                }
                                                else {
                                                    msg = "The system entity %1$s uses a refused password with " +
                                                            "the following problem: %2$s";
                                                    msg = String.format(msg, entString, problem);
                                                    logger.warning(msg);
                                                }
                                            }

                                            // FORCE_ACCEPTED lets only privileged sessions keep
                                            // such a password, with a logged warning; any other
                                            // session gets a PasswordPolicyException.
                                            if (PasswordStrength.PasswordQuality.FORCE_ACCEPTED == pair.getFirst()) {
                                                if (!isPrivileged(session)) {
                                                    msg = "The password for agent %s is refused.";
                                                    msg = String.format(msg, entString);
                                                    throw new PasswordPolicyException(msg, problem);
                                                }
                                                else {
                                                    msg = "A privileged user set a refused password for agent " +
                                                            "%1$s with the following weakness: %2$s";
                                                    msg = String.format(msg, entString, problem);
                                                    logger.warning(msg);
                                                }
                                            }
                                        }
                                        
                                        // The plaintext is replaced by its hash with
                                        // defaultHashAlg, and the algorithm name goes in first, so
                                        // internal_hashalg precedes password in the generated
                                        // column list.
                                        newValue = OmmDefImplTools.hashPassword((String) newValue, defaultHashAlg);
                                        changedAttrs.put("internal_hashalg",
                                                         new Pair<>(defaultHashAlg.getAlgName(), DataType.STRING));
                                    }
                                }

                                // Remembered so the policy resolution's recursion tables are
                                // invalidated after the write.
                                if ("enabled".equalsIgnoreCase(attrName))
                                    enablementUpdated = true;

                                changedAttrs.put(attrName, new Pair<>(newValue, mde.getDataType()));
                                // Only updates write back. A value is queued for an extension when
                                // the attribute is marked write-back to it and the extension is
                                // currently loaded. Example: mapping extA→cn with write-back gives
                                // writeBackValues {extA: {cn: "newValue"}}; a null value is sent
                                // as null.
                                if (!create) {
                                    for (final Map.Entry<String, String> mapping : mappings) {
                                        final String omExtId = mapping.getKey();
                                        if (mde.writeBackTo(omExtId) && omExts.containsKey(omExtId)) {
                                            final Map<String, String> attrValue;
                                            if (writeBackValues.containsKey(omExtId))
                                                attrValue = writeBackValues.get(omExtId);
                                            else {
                                                attrValue = new HashMap<>(entity.getAttributeCount());
                                                writeBackValues.put(omExtId, attrValue);
                                            }
                                            attrValue.put(mapping.getValue(), newValue == null ? null : newValue.toString());
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // write back new values
                for (final Map.Entry<String, Map<String, String>> entry : writeBackValues.entrySet()) {
                    final String omExtId = entry.getKey();
                    final OrgModelExtension omExt = omExts.get(omExtId);
                    final String srcOmeAttr = OmeAttributes.getUidAttr(omExtId);
                    final String uid = origEnt.containsAttribute(srcOmeAttr) ? origEnt.getString(srcOmeAttr) : null;
                    // Without a UID for the extension the values cannot be addressed there; this
                    // is logged at info level and the extension is skipped, not treated as an
                    // error.
                    if (!StringTools.hasValue(uid)) {
                        msg = "Entity (ID: %1$d of type %2$s) has no UID for OM extension '%3$s'. " +
                                "Cannot write the value of attributes '%4$s' back.";
                        msg = String.format(msg, origEnt.getInteger("id"),
                                origEnt.getType(), omExtId, entry.getValue().keySet());
                        logger.info(msg);
                        continue;
                    }

                    // Each extension call runs synchronously; failures are converted by
                    // ThrowableCreatingCallableImpl.replaceThrowable.
                    new ExceptionConvertingCallable<>(new ThrowableCreatingCallableImpl(uid, omExt, entry.getValue()),
                        logger).call();
                }

                // Write back the updated org model
                if (!changedAttrs.isEmpty()) {
                    final String entityTypeTableName = SQLTableNames.getTableNameFor(entType);
                    String sql;
                    // Examples: keys userName, internal_hashalg, password give "INSERT INTO
                    // <table> (userName, internal_hashalg, password) VALUES (?, ?, ?)"; on update
                    // with ID 42 they give "UPDATE <table> SET userName = ?, internal_hashalg = ?,
                    // password = ? WHERE id = 42".
                    if (create) {
                        // INSERT new entity
                        sql = "INSERT INTO %s (%s) VALUES (%s)";
                        sql = String.format(sql, entityTypeTableName, StringTools.join(", ", changedAttrs.keySet()),
                                StringTools.repeat("?", ", ", changedAttrs.size()));
                    } else {
                        // UPDATE entity
                        sql = "UPDATE %s SET %s WHERE id = %d";
                        sql = String.format(sql, entityTypeTableName,
                                StringTools.join(", ", StringTools.suffix(" = ?", changedAttrs.keySet())), entityID);
                    }
                    pstmt = con.prepareStatement(sql);
                    // Binding walks the same changedAttrs order as the column list, so the 1-based
                    // index matches each placeholder.
                    int columnIndex = 0;
                    for (final Map.Entry<String, Pair<Object, DataType>> attr : changedAttrs.entrySet()) {
                        columnIndex++;
                        Object newValue = attr.getValue().getFirst();
                        // Nulls are bound with the JDBC type of the attribute's DataType rather
                        // than the value's type.
                        if (null == newValue)
                            pstmt.setNull(columnIndex,
                                    OmmDefImplTools.dataTypeToJdbcTypeCode(attr.getValue().getSecond()));
                        else {
                            final DataType dataType = DataType.getDataTypeForObject(newValue);
                            // Timestamps are bound with a UTC calendar; a plain java.util.Date is
                            // converted to Timestamp first.
                            if (DataType.TIMESTAMP == dataType) {
                                if (!(newValue instanceof Timestamp))
                                    newValue = new Timestamp(((Date) newValue).getTime());
                                pstmt.setTimestamp(columnIndex, (Timestamp) newValue, JDBCTools.createUTCCalendar());
                            }
                            else {
                                pstmt.setObject(columnIndex, newValue);
                            }
                        }
                    }
                    pstmt.executeUpdate();

                    if (enablementUpdated)
                        service.getPolicyResolution().invalidateRecTablesFor(entType);
                    pstmt = getTxManager().close(pstmt);
                }
                getTxManager().finishTransaction(session);
            } catch (final SQLException ex) {
                // For agents with a user name, a unique-constraint violation is reported as a
                // probable duplicate user name; every other SQL failure becomes a
                // DataSourceException.
                if (entity.getType() == EntityType.AGENT && entity.containsAttribute("userName") &&
                        null != entity.getString("userName") && null != con) {
                    if (con.isUniqueViolation(ex)) {
                        // Special case: user name has to be unique for agents
                        msg = "Unique constraint violation while creating/updating an agent. Is the user name" +
                                " '%s' already in use?";
                        msg = String.format(msg, entity.getString("userName"));
                        throw new OrgModelException(msg, ex);
                    }
                }
                throw new DataSourceException(ex);
            } finally {
                getTxManager().closeTransaction(pstmt, session);
            }

            // The licence check runs after the transaction has been closed, so it sees the
            // committed agent data.
            if (entType == EntityType.AGENT)
                service.checkLicenceViolation(session);

            return entityID;
        }
        finally {
            sessionFinished(session);
        }
    }

    /**
     * Non-recursive delete: subordinate entities are detached, not deleted.
     */
    @Override
    public void deleteEntity(final SessionToken session, final EntityType entType, final long id)
            throws OrgModelException, DataSourceException {
        deleteEntity(session, entType, id, false);
    }

    /**
     * Deletes one entity after checking privilege and existence. Before the row is removed,
     * hierarchical types (org unit, project group, role) either delete their subordinates
     * recursively or just detach them; org positions and roles also lose their substitution
     * relations.
     */
    @Override
    public void deleteEntity(final SessionToken session,
                             final EntityType entType, final long id, final boolean recursive)
            throws OrgModelException, DataSourceException {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(entType, "entType");

        String msg;
        sessionActive(session);
        try {
            // Negative IDs mark system entities and need a privileged session.
            if (0 > id && !isPrivileged(session)) {
                msg = "System entities can only be deleted by privileged users.";
                throw new OrgModelException(msg);
            }

            ensureEntityExists(session, entType, id);
            ExtendedConnection con = null;
            PreparedStatement pstmt = null;
            try {
                con = getTxManager().startTransaction(session, false, false);
                final String entityTypeTableName = SQLTableNames.getTableNameFor(entType);

                // special handling of some relation types
                if (entType == EntityType.ORG_UNIT || entType == EntityType.PROJECT_GROUP ||
                    entType == EntityType.ROLE) {
                    if (recursive) {
                        // Recursive org-unit deletion first deletes every affiliated org position
                        // (non-recursively), then descends into the subordinate units.
                        if (entType == EntityType.ORG_UNIT) {
                            // also delete all related OrgPositions and process the right hand side of the relations
                            final List<Entity> orgPositions = exp().getRelatedEntities(session, EntityType.ORG_UNIT, id,
                                RelationType.ORG_POSITION_AFFILIATION, true, false);
                            for (final Entity orgPos : orgPositions)
                                deleteEntity(session, EntityType.ORG_POSITION, orgPos.getInteger("id"));
                        }
                        // recursively delete
                        final RelationType relType;
                        // The default branch cannot be reached, because the enclosing condition
                        // admits only these three types.
                        switch (entType) {
                        case ORG_UNIT:
                            relType = RelationType.ORG_UNIT_SUBORDINATION;
                            break;
                        case PROJECT_GROUP:
                            relType = RelationType.PROJECT_GROUP_SUBORDINATION;
                            break;
                        case ROLE:
                            relType = RelationType.ROLE_SPECIALISATION;
                            break;
                        default:
                            throw new AssertionError("entity type not allowed/supported here: " + entType);
                        }
                        // Depth-first: each subordinate is deleted recursively before this
                        // entity's own row is removed.
                        final List<Entity> subEntities = exp().getRelatedEntities(session, entType, id, relType,
                            true, false);
                        for (final Entity sub : subEntities)
                            deleteEntity(session, entType, sub.getInteger("id"), true);
                    } else {
                        // delete only the relations to ...
                        RelationType relType = null;
                        switch (entType) {
                        case ORG_UNIT:
                            relType = RelationType.ORG_UNIT_SUBORDINATION;
                            break;
                        case PROJECT_GROUP:
                            relType = RelationType.PROJECT_GROUP_SUBORDINATION;
                            break;
                        case ROLE:
                            relType = RelationType.ROLE_SPECIALISATION;
                            break;
                        default:
                            msg = String.format("Nonrelevant entity type '%s' found!", entType);
                            logger.finest(msg);
                            break;
                        }
                        if (null != relType) {
                            final List<Entity> subEntities = exp().getRelatedEntities(session, entType, id, relType,
                                true, false);
                            for (final Entity sub : subEntities)
                                deleteRelation(session, relType, id, sub.getInteger("id"));
                        }
                    }
                } else if (entType == EntityType.ORG_POSITION) {
                    // Both substitution relation types starting at this position are removed
                    // before the position row is deleted.
                    List<Entity> rules = exp().getRelatedEntities(session, EntityType.ORG_POSITION, id,
                                                                  RelationType.ORG_POSITION_SUBSTITUTION, true,
                                                                  false);
                    for(Entity rule : rules) {
                        deleteRelation(session, RelationType.ORG_POSITION_SUBSTITUTION, id,
                                        rule.getInteger("id"));
                    }

                    rules = exp().getRelatedEntities(session, EntityType.ORG_POSITION, id,
                            RelationType.ORG_POSITION_SUBSTITUTE, true, false);
                    for(Entity rule : rules) {
                        deleteRelation(session, RelationType.ORG_POSITION_SUBSTITUTE, id,
                                       rule.getInteger("id"));
                    }
                }
                // Roles lose their substitution relations in both the recursive and the
                // non-recursive case, since this check stands outside the branch above.
                if (entType == EntityType.ROLE) {
                    List<Entity> rules = exp().getRelatedEntities(session, EntityType.ROLE, id,
                                                                  RelationType.ROLE_SUBSTITUTION, true,
                                                                  false);
                    for(Entity rule : rules) {
                        deleteRelation(session, RelationType.ROLE_SUBSTITUTION, id,
                                       rule.getInteger("id"));
                    }
                }

                // finally delete the entity
                String query = "DELETE FROM %s WHERE id = %d";
                query = String.format(query, entityTypeTableName, id);
                pstmt = con.prepareStatement(query);
                pstmt.executeUpdate();
                pstmt = getTxManager().close(pstmt);

                getTxManager().finishTransaction(session);
                // Recursion tables of the entity type are invalidated only after the delete has
                // been finished.
                service.getPolicyResolution().invalidateRecTablesFor(entType);
            } catch (final SQLException e) {
                throw new DataSourceException(e);
            } finally {
                getTxManager().closeTransaction(pstmt, session);
            }
        } finally {
            sessionFinished(session);
        }
    }

    /**
     * Adds a relation after checking privilege, the existence of both entities, and that the
     * relation is new. N:m relations get a row in their relation table; 1:m relations store id1 in
     * the reference column of the right-hand entity, after a cycle check for recursive types and a
     * check that the right-hand entity has no parent yet.
     */
    @Override
    public void addRelation(final SessionToken session, final RelationType relType, final long id1, final long id2)
            throws OrgModelException, DataSourceException {

        sessionActive(session);
        try {
            if (null == relType)
                throw new NullArgumentException("The parameter 'relType' must not be null!");
            // Either ID being negative (a system entity) requires a privileged session.
            if ((0 > id1 || 0 > id2) && !isPrivileged(session)) {
                String msg = "Relations between system entities can only be added by privileged users.";
                throw new OrgModelException(msg);
            }

            ensureEntityExists(session, relType.leftHandEntityType(), id1);
            ensureEntityExists(session, relType.rightHandEntityType(), id2);
            ExtendedConnection con = null;
            PreparedStatement stmt = null;
            ResultSet rs = null;
            String recTableName = null;
            try {
                // start writing to database
                con = getTxManager().startTransaction(session, false, false);
                checkRelation(session, relType, id1, id2, false); // Check if the relation already exists

                // Check very special case that an OrgPosition substitutes another OrgPosition and
                    // vice versa
                    if ((relType == RelationType.ORG_POSITION_SUBSTITUTION
                            && exp().relationExists(session, RelationType.ORG_POSITION_SUBSTITUTE, id1, id2, false))
                        || (relType == RelationType.ORG_POSITION_SUBSTITUTE
                            && exp().relationExists(session, RelationType.ORG_POSITION_SUBSTITUTION, id1, id2, false))) {
                        throw new OrgModelException(
                            String.format("An OrgPosition (id = %s) can't substitute itself!", id1));
                    }

                String query;
                // N:m relations insert one row holding both IDs in the relation type's own table.
                if (relType.isNMRelation()) {
                    final String column1 = OmmDefImplTools.getColumnNameInNMRelation(relType.leftHandEntityType());
                    final String column2 = OmmDefImplTools.getColumnNameInNMRelation(relType.rightHandEntityType());
                    final String relationTypeTableName = SQLTableNames.getTableNameFor(relType);
                    query = "INSERT INTO %s (%s, %s) VALUES( ?, ? )";
                    query = String.format(query, relationTypeTableName, column1, column2);
                    stmt = con.prepareStatement(query);
                    stmt.setLong(1, id1);
                    stmt.setLong(2, id2);
                    stmt.executeUpdate();
                    stmt = getTxManager().close(stmt);
                } else {
                    // It is a 1:m relation like org_unit-person

                    // determine if this relation requires a cycle check
                    if (relType.isRecursive()) {
                        // do cycle check via a recursion table starting at the right hand entity
                        final String attributes[] = exp().getAttributeNames(session, relType.leftHandEntityType());
                        final String startCondition = "id = " + id2;
                        final ParentToChildConnection cons[] = new ParentToChildConnection[1];
                        cons[0] = new ParentToChildConnection("id", "=", relType.oneToMReferenceAttribute());
                        recTableName = con.createRecursionTable(attributes,
                            SQLTableNames.getTableNameFor(relType.leftHandEntityType()), startCondition, cons,
                            maxRecursionDepth);
                        boolean cycleDetected;
                        try {

                            query = "SELECT id FROM %s WHERE id = ?";
                            query = String.format(query, recTableName);
                            stmt = con.prepareStatement(query);
                            stmt.setLong(1, id1);
                            rs = stmt.executeQuery();
                            cycleDetected = rs.next();
                            rs = getTxManager().close(rs);
                            stmt = getTxManager().close(stmt);

                        } finally {
                            // always delete the RecTable
                            con.dropRecursionTable(recTableName);
                        }
                        if (cycleDetected)
                            throw new OrgModelException(String.format(
                                "Adding the relation %2$s(%1$s = %3$d) -> %4$s(%1$s = %5$d) " + "of type %6$s would create a cycle!",
                                "id", relType.leftHandEntityType(), id1,
                                relType.rightHandEntityType(), id2, relType));
                    }

                    // check if right hand side is already in a relation of this type
                    final String rightHandEntityTypeTableName = SQLTableNames.getTableNameFor(relType
                        .rightHandEntityType());
                    // A 1:m relation allows one parent: a non-null reference on the right-hand
                    // entity means it is already attached.
                    query = "SELECT id FROM %s WHERE id = ? AND %s IS NOT NULL";
                    query = String.format(query, rightHandEntityTypeTableName, relType.oneToMReferenceAttribute());
                    stmt = con.prepareStatement(query);
                    stmt.setLong(1, id2);
                    rs = stmt.executeQuery();
                    final boolean inRelation = rs.next();
                    rs = getTxManager().close(rs);
                    stmt = getTxManager().close(stmt);
                    if (inRelation)
                        throw new OrgModelException(String.format(
                            "The entity %2$s(%1$s = %3$d) is already in a relation of " + "the type %4$s and can only be in one!",
                            "id", relType.rightHandEntityType(), id2, relType));

                    // execute update (= update left hand reference)
                    query = "UPDATE %s SET %s = ? WHERE id = ?";
                    query = String.format(query, rightHandEntityTypeTableName, relType.oneToMReferenceAttribute());
                    stmt = con.prepareStatement(query);
                    stmt.setLong(1, id1);
                    stmt.setLong(2, id2);
                    stmt.executeUpdate();
                    stmt = getTxManager().close(stmt);
                }

                getTxManager().finishTransaction(session);
                // Recursion tables built over this relation type are invalidated once the change
                // is finished.
                service.getPolicyResolution().invalidateRecTables(relType);
            } catch (final SQLException e) {
                throw new DataSourceException(e);
            } finally {
                getTxManager().closeTransaction(rs, stmt, session);
            }
        } finally {
            sessionFinished(session);
        }
    }

    /**
     * Removes a relation after checking that both entities and the relation exist and that the
     * session may touch system entities. N:m rows are deleted; for 1:m relations the right-hand
     * entity's reference is set to null.
     */
    @Override
    public void deleteRelation(final SessionToken session, final RelationType relType, final long id1, final long id2)
            throws OrgModelException, DataSourceException {

        sessionActive(session);
        try {
            // Check parameters
            if (null == relType)
                throw new NullArgumentException("The parameter 'relType' must not be null!");
            ensureEntityExists(session, relType.leftHandEntityType(), id1);
            ensureEntityExists(session, relType.rightHandEntityType(), id2);
            if ((0 > id1 || 0 > id2) && !isPrivileged(session)) {
                String msg = "Relations between system entities can only be deleted by privileged users.";
                throw new OrgModelException(msg);
            }

            ExtendedConnection con = null;
            PreparedStatement pstmt = null;
            try {
                con = getTxManager().startTransaction(session, false, false);
                checkRelation(session, relType, id1, id2, true); // Check if the relation exists at all

                String query;
                if (relType.isNMRelation()) {
                    final String column1 = OmmDefImplTools.getColumnNameInNMRelation(relType.leftHandEntityType());
                    final String column2 = OmmDefImplTools.getColumnNameInNMRelation(relType.rightHandEntityType());
                    final String relationTypeTableName = SQLTableNames.getTableNameFor(relType);
                    query = "DELETE FROM %s WHERE %s = %d AND %s = %d";
                    query = String.format(query, relationTypeTableName, column1, id1, column2, id2);
                    pstmt = con.prepareStatement(query);
                    pstmt.executeUpdate();
                } else {
                    // It is a 1:n relation, the reference is stored in the right hand entity
                    final String rightHandEntityTypeTableName = SQLTableNames.getTableNameFor(relType
                        .rightHandEntityType());
                    // Only id2's reference is cleared; checkRelation has already confirmed that it
                    // points at id1.
                    query = "UPDATE %s SET %s = null WHERE id = %d";
                    query = String.format(query, rightHandEntityTypeTableName, relType.oneToMReferenceAttribute(), id2);
                    pstmt = con.prepareStatement(query);
                    pstmt.executeUpdate();
                }
                pstmt = getTxManager().close(pstmt);
                getTxManager().finishTransaction(session);
                service.getPolicyResolution().invalidateRecTables(relType);
            } catch (final SQLException e) {
                throw new DataSourceException(e);
            } finally {
                getTxManager().closeTransaction(pstmt, session);
            }
        } finally {
            sessionFinished(session);
        }
    }

    /**
     * Throws an exception if the entity doesn't exist
     */
    private void ensureEntityExists(final SessionToken session, final EntityType entType, final long id)
            throws OrgModelException, DataSourceException {
        // Only the first element of the returned pair, whether the entity exists, is used here.
        if (!exp().entityExistsEnabled(session, entType, id).getFirst())
            throw new OrgModelException(String.format("The entity %2$s(%1$s = %3$d) does not exist!",
                "id", entType, id));
    }

    /**
     * Call this function to ensure that the given attribute name is syntactically valid.
     */
    private void ensureAttributeNameIsValid(final String attrName) throws IllegalArgumentException {
        // Syntax is decided by OrgModelTools.isValidAttributeName; an invalid name becomes an
        // IllegalArgumentException that echoes it.
        if (!OrgModelTools.isValidAttributeName(attrName)) {
            String msg = "The parameter 'attrName' = " + attrName + " is not a valid attribute name!";
            throw new IllegalArgumentException(msg);
        }
    }

    /**
     * Ensures that the relation exists (<code>mustExist</code> is true) or does not exist (<code>mustExist</code>
     * is false).
     */
    private void checkRelation(final SessionToken session, final RelationType relType, final long id1,
                               final long id2, final boolean mustExist)
            throws OrgModelException, DataSourceException {
        // The same lookup serves both directions; mustExist only selects which result raises an
        // OrgModelException.
        final boolean exists = exp().relationExists(session, relType, id1, id2, false);
        if (mustExist) {
            if (!exists)
                throw new OrgModelException(String.format(
                    "The relation %2$s(%1$s = %3$d) -> %4$s(%1$s = %5$d) of type " + "%6$s does not exist!",
                    "id", relType.leftHandEntityType(), id1,
                    relType.rightHandEntityType(), id2, relType));
        } else {
            if (exists)
                throw new OrgModelException(String.format("The relation %2$s(%1$s = %3$d) -> %4$s(%1$s = %5$d) of "
                    + "type %6$s already exists!", "id",
                    relType.leftHandEntityType(), id1, relType.rightHandEntityType(), id2, relType));
        }
    }


    /**
     * Fetched from the owning service on every call rather than cached in a field.
     */
    private TxManager<SessionToken> getTxManager() {
        return service.getTxManager();
    }

    /**
     * The explorer also owns the attribute cache that the schema changes above invalidate.
     */
    private DefaultModelExplorer exp() {
        return service.getModelExplorer();
    }

    private String getRepresentingString(final Entity entity) {
        // Without an "id" the number shows as null. This gives "<userName> (42)" when a userName
        // is present, else "#42".
        final Long entityId = entity.hasIdAttr() ? entity.getInteger("id") : null;
        String msg;
        if (entity.containsAttribute("userName")) {
            msg = "%s (%d)";
            msg = String.format(msg, entity.getString("userName"), entityId);
        } else {
            msg = "#%d";
            msg = String.format(msg, entityId);
        }
        return msg;
    }

    /**
     * A session counts as privileged when it has any one of the three system or supervisor
     * capabilities.
     */
    private boolean isPrivileged(final SessionToken session) {
        return service.sessionHasOneCapability(session, "SystemRole", "SupervisorRole", "LocalSystemRole");
    }

    /**
     * Pushes one batch of attribute values to a single OM extension under the entity's UID for
     * that extension; ExceptionConvertingCallable runs it and uses replaceThrowable to turn
     * failures into this service's exception types.
     */
    private final class ThrowableCreatingCallableImpl implements ThrowableCreatingCallable<Void, RuntimeException> {
        private final String uid;
        private final OrgModelExtension omExt;
        private final Map<String, String> attrValues;

        private ThrowableCreatingCallableImpl(String uid, OrgModelExtension omExt, Map<String, String> attrValues) {
            this.uid = uid;
            this.omExt = omExt;
            this.attrValues = attrValues;
        }

        @Override
        public Void call() {
            // The map holds mapped attribute names with string values, as collected in
            // createOrUpdateEntity.
            omExt.setEntityAttributes(uid, attrValues);
            return null;
        }

        @Override
        public Pair<RuntimeException, Level> replaceThrowable(String msg, Throwable thrown) {
            final Pair<RuntimeException, Level> ret;
            // An extension that throws UnsupportedOperationException is reported as an
            // OrgModelException saying it cannot take write-backs; any other failure becomes an
            // InternalServiceException that includes the original message. The Level slot is left
            // null in both cases.
            if (thrown instanceof UnsupportedOperationException) {
                msg = "The OM extension '%s' does not support writing back attribute values.";
                msg = String.format(msg, omExt.getId());
                ret = new Pair<>(new OrgModelException(msg), null);
            }
            else {
                msg = "Failed to write some values back to the OM extension '%s'.\n\nReason: " + msg;
                msg = String.format(msg, omExt.getId());
                ret = new Pair<>(new InternalServiceException(msg), null);
            }
            return ret;
        }

    }
}
