package de.bellero.adept2.core.orgmodelmanager.defaultimplementation;

import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationDescriptionTools;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.ConfigurationValidator;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.JDBCTools;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.orgmodelmanager.AttributeMetaData;
import de.bellero.adept2.core.orgmodelmanager.ModelExplorer;
import de.bellero.adept2.core.orgmodelmanager.OrgModelException;
import de.bellero.adept2.model.orgmodel.CmpOperator;
import de.bellero.adept2.model.orgmodel.DataType;
import de.bellero.adept2.model.orgmodel.Entity;
import de.bellero.adept2.model.orgmodel.EntityType;
import de.bellero.adept2.model.orgmodel.NavFunction;
import de.bellero.adept2.model.orgmodel.RelationType;
import de.bellero.adept2.util.Adept2ThreadFactory;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.ExecutorTools;
import de.bellero.adept2.util.HashCalc;
import de.bellero.adept2.util.LoggerTools;

import java.lang.reflect.Constructor;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapName;

import org.apache.commons.configuration2.Configuration;

/**
 * Declares the four configuration properties and the validator class. SyncInterval is in minutes
 * with a default of 1800; a value of 0 makes start() schedule only one run instead of a repeating
 * one. BaseDN is required, AutoGenOrgPosForAgents defaults to false, and RelationResolver names an
 * optional resolver class checked by ConfValidator.
 */
@ConfigurationDescription(properties = {
        @Property(name = LdapSynchroniser.CFG_SYNC_PERIOD, description = "The time between two synchronisation runs in minutes. 0: don't synchronise", type = Property.Type.INT, defaultValue = "1800", restrictions = "range: 0 to x"),
        @Property(name = LdapSynchroniser.CFG_BASE_DN, isRequired = true),
        @Property(name = LdapSynchroniser.CFG_AUTOGEN_ORGPOS_FOR_AGENTS, type = Property.Type.BOOLEAN, defaultValue = "false"),
        @Property(name = LdapSynchroniser.CFG_RELATION_RESOLVER)
}, validator = LdapSynchroniser.ConfValidator.class)
class LdapSynchroniser {

    // Shared by the synchronisation run, the task wrapper and the thread factory created in
    // start().
    final Logger                 logger                              = LoggerTools.getLogger(this);

    // Key names used both in the annotation above and when reading values in the constructor and
    // in ConfValidator, so renaming one here changes both.
    protected static final String CFG_SYNC_PERIOD                    = "SyncInterval";
    protected static final String CFG_BASE_DN                        = "BaseDN";
    protected static final String CFG_AUTOGEN_ORGPOS_FOR_AGENTS      = "AutoGenOrgPosForAgents";
    protected static final String CFG_RELATION_RESOLVER              = "RelationResolver";

    // Name of the database sequence that hands each run its own sync update ID.
    public static final String    SEQID_SYNC_UPDATE_ID               = "currentLDAPSyncUpdateID";
    public static final String    ATTR_LDAP_DN                       = "ldapDN";
    // Every entity touched in a run is stamped with that run's ID; after the import, entities
    // whose stamp is lower than the current ID are deleted.
    public static final String    ATTR_LDAP_SYNC_UPDATE_ID           = "ldapSyncUpdateID";

    // Supplies the session token, model explorer, change operations, LDAP adapter and data source
    // for each run; set to null by both shutdown methods.
    private DefaultOrgModelManager orgModelManager;
    // Created only in start(), so start() must run before synchronise(boolean), shutdown() or
    // emergencyShutdown().
    private ScheduledExecutorService executor;

    // In minutes; start() converts it to seconds for the executor.
    private final int              syncInterval;
    private final String           baseDN;
    private final boolean          autoGenOrgPosForAgents;

    // Stays null when no resolver class is configured, which skips both the relation-building
    // phase and the relation-removal phase of a run.
    private LdapRelationResolver relationResolver;

    // syncLock guards the check-and-set of isSynchronising at the start of a run; the flag itself
    // stays true for the whole run and is reset in the run's finally block.
    private final ReentrantLock  syncLock  = new ReentrantLock();
    private boolean              isSynchronising   = false;


    // Values are read only after validation, and the resolver instance is kept for all later runs.
    public LdapSynchroniser(DefaultOrgModelManager orgModelManager, Configuration configuration)
            throws ConfigurationException {

        this.orgModelManager = orgModelManager;

        // Validation against this class's annotated description happens before any value is read,
        // so missing required values fail here rather than later.
        ConfigurationDescriptionTools.validateConfiguration(configuration, LdapSynchroniser.class, "LdapSynchroniser");

        this.syncInterval = configuration.getInt(CFG_SYNC_PERIOD);
        this.baseDN = configuration.getString(CFG_BASE_DN);
        this.autoGenOrgPosForAgents = configuration.getBoolean(CFG_AUTOGEN_ORGPOS_FOR_AGENTS);

        // try to instantiate the LdapRelationResolver, if one is configured
        final String relationResolverClass = configuration.getString(CFG_RELATION_RESOLVER);
        // An empty class name means no resolver, and relationResolver then stays null.
        if (relationResolverClass.length() > 0) {

            // Commons Configuration's subset strips the prefix, so a key "RelationResolver.url"
            // reaches the resolver as "url".
            Configuration resolverConfiguration = configuration.subset(CFG_RELATION_RESOLVER);

            try {
                Class<?> clazz = Class.forName(relationResolverClass);
                // A class that does not implement LdapRelationResolver leaves relationResolver
                // null here; ConfValidator is what reports it as an illegal value.
                if (LdapRelationResolver.class.isAssignableFrom(clazz)) {

                    Class<? extends LdapRelationResolver> resolverClass = clazz.asSubclass(LdapRelationResolver.class);

                    // The resolver needs a public constructor taking a single Configuration;
                    // getConstructor finds only public ones.
                    Constructor<? extends LdapRelationResolver> resolverConstructor = resolverClass.getConstructor(Configuration.class);
                    relationResolver = resolverConstructor.newInstance(resolverConfiguration);

                }
            }
            catch (Exception ex) {
                // Any reflection failure, including a missing class or an exception thrown by the
                // resolver's constructor, is wrapped with the original as the cause.
                throw new ConfigurationException("", ex);
            }

        }

    }


    // The executor has one thread, so scheduled runs and runs submitted by synchronise(boolean)
    // always execute one after another, never in parallel.
    void start() {

    	Adept2ThreadFactory factory = new Adept2ThreadFactory("LdapSychroniser", logger);
    	executor = ExecutorTools.createScheduledExecutor(1, factory);

        if (syncInterval > 0) {
            // The first run starts 10 seconds after start(); with fixed delay the interval counts
            // from the end of one run to the start of the next. The 60L forces long arithmetic,
            // e.g. SyncInterval 30 gives 1800 seconds.
            executor.scheduleWithFixedDelay(new SynchroniserTask(), 10, syncInterval * 60L, TimeUnit.SECONDS);
        }
        else {
            // With an interval of 0 a single run still happens 10 seconds after start().
            executor.schedule(new SynchroniserTask(), 10, TimeUnit.SECONDS);
        }
    }

    // shutdownNow interrupts a running run; the run notices through its Thread.interrupted checks,
    // throws InterruptedException and logs the cancellation. The manager reference is cleared only
    // after the executor has terminated.
    void shutdown() {
    	executor.shutdownNow();
    	ExecutorTools.awaitTermination(executor);
    	orgModelManager = null;
    }

    /**
     * Shuts down the LDAP synchronisation task if it is running and waits for its termination.
     */
    void emergencyShutdown() {
    	// Performs the same steps as shutdown(): interrupt, wait for termination, then drop the
    	// manager reference.
    	executor.shutdownNow();
    	ExecutorTools.awaitTermination(executor);
    	orgModelManager = null;
    }


    /**
     * Schedule an execution of a single {@link SynchroniserTask}.
     *
     * @param blockUntilDone
     *            Specifies whether the method should block the calling thread until the LDAP synchronisation has
     *            finished.
     */
    public void synchronise(boolean blockUntilDone) {

        // Because the executor is single-threaded, this task waits behind a run already in
        // progress and starts after it, when isSynchronising has been reset.
        Future<?> future = executor.submit(new SynchroniserTask());

        if (blockUntilDone) {
            boolean syncFinished = false;

            // An interrupt of the calling thread is caught and waiting simply continues, so with
            // blockUntilDone the call returns only when the run has completed, failed or been
            // cancelled.
            while (!syncFinished) {
                try {
                	future.get();
                    syncFinished = true;
                }
                catch (CancellationException e) {
                    // was cancelled, still, we cannot block unlimitedly, otherwise we have to care about a possible
                    // restart
                    syncFinished = true;

                }
                catch (InterruptedException e1) {
                    // keep waiting until the synchronisation has finished
                    syncFinished = false;
                }
                catch (ExecutionException e) {

                    // the SynchroniserTask logs its own exceptions
                    syncFinished = true;
                }
            }
        }
    }


    /**
     * Synchronise the LDAP directory to the OrgModel.
     */
    private void synchronise() {
        // Taking the lock makes the check and the setting of isSynchronising one step, so only one
        // caller can find the flag false and claim the run.
        syncLock.lock();
        if (isSynchronising)
            return;

        // acquire lock, if the scheduled task is called while previous execution has not yet finished (enforcement of
        // desired sync interval)
        isSynchronising = true;
        // The lock is released before the long work; from here on the flag, not the lock, marks a
        // run in progress.
        syncLock.unlock();

        // The outer try catches the InterruptedException thrown at any cancellation checkpoint,
        // and its finally block always clears isSynchronising.
        try {
            logger.info("synchronisation run started");

            // One session token and one set of helper objects are used for the whole run.
            SessionToken session = orgModelManager.createSessionToken();
            ModelExplorer exp = orgModelManager.getModelExplorer();
            DefaultModelChangeOperations chop = orgModelManager.getModelChangeOperations();
            // Kept null until opened so the inner finally block closes only what was actually
            // opened.
            ExtendedConnection con = null;
            Statement stmt = null;
            DirContext ctx = null;

            try {

                String msg;

                // create the running number sync update ID
                ctx = orgModelManager.getLdapAdapter().createContext();

                con = orgModelManager.getDataSource().getConnection();
                // The sequence is created lazily on the first run. The deletion phase relies on
                // each run's ID being greater than the IDs stamped by earlier runs.
                if (!con.sequenceExists(SEQID_SYNC_UPDATE_ID)) {
                    con.createSequence(SEQID_SYNC_UPDATE_ID, 1, 1);
                }
                long syncUpdateID = con.nextID(SEQID_SYNC_UPDATE_ID);

                // add required attributes and indexes to all entity types
                for (EntityType entityType : EntityType.values()) {

                    // The index is created only in the same step that adds the ldapDN attribute,
                    // so it is built once per entity type. Its name is "IDX_" followed by the
                    // entity type's string form.
                    if (! exp.hasAttribute(session, entityType, ATTR_LDAP_DN)) {
                        chop.addAttribute(session, entityType, ATTR_LDAP_DN,
                                DataType.STRING, 200);

                        stmt = con.createStatement();
                        String update = "CREATE INDEX IDX_%s_LDAP_DN ON %s (%s)";
                        update = String.format(update, entityType,
                                SQLTableNames.getTableNameFor(entityType), ATTR_LDAP_DN);
                        stmt.executeUpdate(update);
                        // JDBCTools.close returns the value stored back into stmt, and the finally
                        // block only releases what is still held at that point.
                        stmt = JDBCTools.close(stmt);
                    }
                    if (! exp.hasAttribute(session, entityType, ATTR_LDAP_SYNC_UPDATE_ID)) {
                        chop.addAttribute(session, entityType, ATTR_LDAP_SYNC_UPDATE_ID, DataType.INTEGER);
                    }

                }
                // The database connection is needed only for the sequence and the schema changes,
                // so it is released before the LDAP work.
                con = JDBCTools.close(con);

                // stop this SynchroniserTask, if the thread is going to be interrupted
                if (Thread.interrupted()) {
                    throw new InterruptedException("LDAP synchronisation was cancelled.");
                }

                // If agent import is skipped, agents and org positions must be excluded from
                // deletion later, because none of their stamps were refreshed.
                boolean agentSyncSkipped = false;

                // find all entities to synchronise and set their attribute values
                for (EntityType entityType : EntityType.values()) {

                    // Entity types without any LDAP mapping are neither imported nor considered by
                    // the relation phase.
                    Set<LdapAdapter.LdapMapping> mappings = orgModelManager.getLdapAdapter().getMappings(entityType);

                    if (mappings.isEmpty())
                        continue;

                    msg = "synchronising %ss";
                    msg = String.format(msg, entityType.policyToken());
                    logger.info(msg);

                    // Agents are matched and named by userName, so without an imported userName no
                    // agent is imported in this run.
                    if (entityType == EntityType.AGENT) {
                        // check if there is a mapping for the user name attribute
                        AttributeMetaData.MetaDataElement agentMeta = exp.getAttributeMetaData(session, entityType).get("userName");
                        if (! agentMeta.isImported()) {
                            msg = "To synchronise agents a mapping for the 'userName' attribute is required! Skipping agent synchronisation.";
                            logger.severe(msg);
                            agentSyncSkipped = true;
                            continue;
                        }
                    }

                    // loop over all LdapMappings in the configuration
                    for (LdapAdapter.LdapMapping mapping : mappings) {

                        if (Thread.interrupted()) {
                            throw new InterruptedException("LDAP synchronisation was cancelled.");
                        }

                        // get all nodes for the current search context and filter
                        SearchControls constraints = new SearchControls();
                        // The search base, filter and scope come from the mapping; each mapping is
                        // searched separately, so one node can be reached by more than one
                        // mapping.
                        constraints.setSearchScope(mapping.contextSearchScope);
                        NamingEnumeration<SearchResult> nodes = ctx.search(mapping.contextDN,
                                mapping.contextFilter, constraints);
                        // The same attribute metadata applies to every node of this mapping; only
                        // attributes marked as imported are copied.
                        AttributeMetaData meta = exp.getAttributeMetaData(session, entityType);

                        // loop over nodes of the current mapping
                        while (nodes.hasMore()) {

                            if (Thread.interrupted()) {
                                throw new InterruptedException("LDAP synchronisation was cancelled.");
                            }

                            SearchResult sr = nodes.next();
                            Attributes attrs = sr.getAttributes();

                            // A fresh entity per node holds only the imported attribute values,
                            // the stamp and, where needed, the DN and id, so untouched columns
                            // keep their stored values on update.
                            Entity syncEntity = new Entity(entityType);

                            for (AttributeMetaData.MetaDataElement omAttr : meta) {

                                if (! omAttr.isImported())
                                    continue;

                                String omName = omAttr.getName();
                                DataType dataType = omAttr.getDataType();

                                String ldapName = omAttr.getMappedTo();
                                // A missing LDAP attribute yields null. Attribute.get() returns a
                                // single value, so a multi-valued LDAP attribute contributes only
                                // one of its values.
                                Attribute attribute = attrs.get(ldapName);
                                Object ldapValue = null;
                                if (attribute != null)
                                    ldapValue = attribute.get();

                                String ldapValueString = null;
                                if (ldapValue != null)
                                    ldapValueString = ldapValue.toString();

                                // set the attribute value in the entity we are meant to synchronise
                                switch (dataType) {
                                case NULL:
                                    throw new IllegalArgumentException("NULL as data type not allowed here");
                                // A value that fails to parse is logged and stored as null rather
                                // than aborting the node; for example "12a" stores null and "42"
                                // stores 42.
                                case INTEGER:
                                    Long integer = null;
                                    if (ldapValueString != null) {
                                        try {
                                            integer = Long.valueOf(ldapValueString);
                                        }
                                        catch (NumberFormatException e) {
                                            msg = "The LDAP node '%s' has a value in its attribute '%s' that can't be mapped to the data type INTEGER: '%s'";
                                            msg = String.format(msg, sr.getNameInNamespace(), ldapName, ldapValueString);
                                            logger.severe(msg);
                                        }
                                    }
                                    syncEntity.set(omName, integer);
                                    break;
                                case STRING:
                                    syncEntity.setString(omName, ldapValueString);
                                    break;
                                // Any data type other than INTEGER or STRING throws. This is not
                                // caught inside the run, so it ends the run before deletion, and
                                // SynchroniserTask.run logs it.
                                default:
                                    throw new IllegalArgumentException("data type " + dataType + " not yet implemented");
                                }

                            }

                            // set the current LDAP sync update ID in the entity we want to store
                            syncEntity.setInteger(ATTR_LDAP_SYNC_UPDATE_ID, syncUpdateID);

                            // An agent without userName is skipped and not stamped, so a
                            // previously stored agent for this DN has an older stamp and is
                            // deleted in the deletion phase.
                            if (entityType == EntityType.AGENT && syncEntity.getString("userName") == null) {
                                msg = "The user name for '%s' is not set in LDAP, therefore the agent cannot be synchronised.";
                                msg = String.format(msg, sr.getNameInNamespace());
                                logger.warning(msg);
                                continue;
                            }


                            // check if the entity already exists in the OrgModel and find out its entity and sync update ID
                            List<Entity> result = exp.getEntities(session, entityType, ATTR_LDAP_DN,
                                    CmpOperator.EQUAL, sr.getNameInNamespace(), "id", ATTR_LDAP_DN);

                            // For agents only, a second lookup by userName lets LDAP take over an
                            // agent that was created under a different DN or by hand.
                            if (entityType == EntityType.AGENT && result.isEmpty()) {

                                // find out if there is an unsynchronised agent with the same userName; this agent
                                // will then be claimed by LDAP sync by setting the synchronised LDAP DN attribute

                                String userName = syncEntity.getString("userName");
                                result = exp.getEntities(session, entityType, "userName", CmpOperator.EQUAL,
                                        userName, "id", ATTR_LDAP_DN);

                                if (!result.isEmpty()) {
                                    // agent was found
                                    Entity existingAgent = result.get(0);
                                    // An agent with a null DN is left alone and the node skipped.
                                    // Once an administrator sets any non-null DN, the next run
                                    // takes the else branch and overwrites it with the node's real
                                    // DN, so later runs match the agent by DN.
                                    if (existingAgent.get(ATTR_LDAP_DN) == null) {
                                        msg = "The user name '%s' is already used for an unsynchronised agent. "
                                                + "If the LDAP synchronisation should from now on update this agent, "
                                                + "simply set its attribute '%s' to an arbitrary value.";
                                        msg = String.format(msg, userName, ATTR_LDAP_DN);
                                        logger.warning(msg);
                                        continue;
                                    }
                                    else {
                                        syncEntity.setString(ATTR_LDAP_DN, sr.getNameInNamespace());
                                    }
                                }
                            }
                            long entityID;

                            if (!result.isEmpty()) {

                                // the entity already exists in the OrgModel
                                entityID = result.get(0).getInteger("id");

                                // The existing row is updated through its id with the gathered
                                // values, while the insert path below passes true and takes the id
                                // returned by the call.
                                if (syncEntity.getAttributeCount() > 0) {
                                    // if there is at least one attribute that could be retrieved from LDAP, update the
                                    // attributes of the entity in the OrgModel

                                    syncEntity.set("id", entityID);
                                    chop.createOrUpdateEntity(session, syncEntity, false, true);
                                }
                            }
                            else {
                                // the entity does not yet exist in the OrgModel, so add it
                                syncEntity.setString(ATTR_LDAP_DN, sr.getNameInNamespace());

                                // A failed insert skips only this node; the run continues with the
                                // next one.
                                try {
                                    entityID = chop.createOrUpdateEntity(session, syncEntity, true, true);
                                }
                                catch (OrgModelException ex) {
                                    msg = "The LDAP entity '%s' could not be synchronised to the OrgModel.";
                                    msg = String.format(msg, sr.getNameInNamespace());
                                    logger.log(Level.WARNING, msg, ex);
                                    continue;
                                }
                            }

                            // The per-agent auto org position is keyed by "AutoGenFor:Agent(<DN>)"
                            // and named after the userName. A null relation type and otherID -1
                            // limit the lookup in createDummyOrgPosition to that key.
                            if (autoGenOrgPosForAgents && entityType == EntityType.AGENT) {
                                // also update an automatically generated org position for the agent, if configured

                                String autoOrgPosKey = new StringBuilder("AutoGenFor:Agent(").append(sr.getNameInNamespace()).append(")").toString();
                                createDummyOrgPosition(autoOrgPosKey, syncEntity.getString("userName"), entityID,
                                        syncUpdateID, null, -1, exp, chop, session);
                            }

                        }

                        // The enumeration is closed after it is fully read; when an exception
                        // leaves the loop early, it is left to the closing of the context.
                        nodes.close();

                    }
                }

                // LdapRelationResolvers

                Map<RelationType, Set<Tuple>> allRelations = new HashMap<RelationType, Set<Tuple>>();

                // Relations are derived only for mapped entity types and only through the
                // configured resolver.
                if (relationResolver != null) {
                    for (EntityType entityType : EntityType.values()) {

                        if (orgModelManager.getLdapAdapter().getMappings(entityType).isEmpty())
                            continue;

                        // org positions are auto-generated, so they don't have to be synchronised
                        if (entityType == EntityType.ORG_POSITION && relationResolver.getAutoGenerateOrgPositions())
                            continue;

                        msg = "synchronising %s relations";
                        msg = String.format(msg, entityType.policyToken());
                        logger.info(msg);

                        // NOT_EQUAL null selects the entities that carry an ldapDN, so entities
                        // without one never take part in relation synchronisation.
                        List<Entity> entities = exp.getEntities(session, entityType,
                                ATTR_LDAP_DN, CmpOperator.NOT_EQUAL, null, "id", ATTR_LDAP_DN);
                        for (Entity entity : entities) {
                            for (NavFunction navFunction : entityType.getNavFunctions()) {

                                if (Thread.interrupted()) {
                                    throw new InterruptedException("LDAP synchronisation was cancelled.");
                                }

                                // ask LdapRelationResolver whether it can provide relatedEntities for this
                                // RelationType
                                if (relationResolver.canProvideRelatedEntities(navFunction)) {
                                    Set<Tuple> relations = allRelations.get(navFunction.relationType());
                                    if (relations == null) {
                                        relations = new HashSet<>();
                                        allRelations.put(navFunction.relationType(), relations);
                                    }

                                    EntityType targetEntityType = navFunction.target();
                                    boolean insertOrgPosition = false;

                                    if (targetEntityType == EntityType.ORG_POSITION && relationResolver.getAutoGenerateOrgPositions()) {
                                        // org positions are auto-generated, so insert a agent/org unit pair into the
                                        // org model
                                        insertOrgPosition = true;
                                        if (entityType == EntityType.AGENT) {
                                            targetEntityType = EntityType.ORG_UNIT;
                                        } else {
                                            targetEntityType = EntityType.AGENT;
                                        }
                                    }

                                    // get relations for the current LDAP entity
                                    List<String> relEntities = relationResolver.getRelatedEntities(
                                            entity.getString(ATTR_LDAP_DN), navFunction, ctx);

                                    // The resolver returns DNs; each must already exist in the
                                    // model under the expected target type, or it is logged and
                                    // skipped.
                                    for (String relEntityDN : relEntities) {

                                        if (Thread.interrupted()) {
                                            throw new InterruptedException("LDAP synchronisation was cancelled.");
                                        }

                                        // THIS will probably give lots of db calls, could be improved with a join...TODO

                                        // get target entity
                                        List<Entity> targetEntity = exp.getEntities(session, targetEntityType,
                                                ATTR_LDAP_DN, CmpOperator.EQUAL, relEntityDN, "id");

                                        if (targetEntity.size() == 0) {
                                            msg = "The LdapRelationResolver returned the entity DN '%s' which has not been mapped into the OrgModel or at least not as %s.";
                                            msg = String.format(msg, relEntityDN, targetEntityType);
                                            logger.warning(msg);
                                            continue;
                                        }

                                        long sourceID = entity.getInteger("id");
                                        long targetID;

                                        // Builds a dummy position between the agent and the other
                                        // entity. The swap ensures dn1 and name1 always belong to
                                        // the non-agent side. For an agent "cn=Ann,ou=People" and
                                        // unit "ou=Sales", the key is
                                        // "AutoGenFor:<type>(ou=Sales+cn=Ann,ou=People)" and the
                                        // name is "Sales: Ann".
                                        if (insertOrgPosition) {

                                            // get the details to create a dummy OrgPosition for the current
                                            // relationship

                                            String dn1 = entity.getString(ATTR_LDAP_DN);
                                            LdapName name1 = new LdapName(dn1);
                                            String dn2 = relEntityDN;
                                            LdapName name2 = new LdapName(dn2);
                                            long agentID;
                                            long otherID;

                                            if (entityType == EntityType.AGENT) {
                                                agentID = entity.getInteger("id");
                                                otherID = targetEntity.get(0).getInteger("id");

                                                // invert
                                                String tempDN = dn1;
                                                dn1 = dn2;
                                                dn2 = tempDN;
                                                LdapName tempName = name1;
                                                name1 = name2;
                                                name2 = tempName;

                                            } else {
                                                agentID = targetEntity.get(0).getInteger("id");
                                                otherID = entity.getInteger("id");
                                            }

                                            String autoOrgPosKey = "AutoGenFor:%s(%s+%s)";
                                            autoOrgPosKey = String.format(autoOrgPosKey, navFunction.relationType(), dn1, dn2);

                                            // getRdn(size() - 1) is the leftmost, most specific
                                            // RDN, so "cn=Ann,ou=People" contributes "Ann".
                                            String autoOrgPosName = name1.getRdn(name1.size() - 1).getValue() + ": "
                                                    + name2.getRdn(name2.size() - 1).getValue();

                                            // The dummy position becomes the relation target, so
                                            // the source entity is related to the position rather
                                            // than directly to the counterpart.
                                            targetID = createDummyOrgPosition(autoOrgPosKey, autoOrgPosName, agentID,
                                                    syncUpdateID, navFunction.relationType(), otherID, exp, chop,
                                                    session);

                                        } else {
                                            targetID = targetEntity.get(0).getInteger("id");
                                        }

                                        // get the IDs in the correct order
                                        long id1, id2;
                                        // Relations are stored in the direction of the relation
                                        // type, so for a right-to-left function the target id
                                        // comes first.
                                        if (navFunction.isLeftToRight()) {
                                            id1 = sourceID;
                                            id2 = targetID;
                                        } else {
                                            id1 = targetID;
                                            id2 = sourceID;
                                        }

                                        // create the relation in the OrgModel if it does not yet exist
                                        if (!exp.relationExists(session, navFunction.relationType(), id1, id2)) {
                                            chop.addRelation(session, navFunction.relationType(), id1, id2);
                                        }

                                        // Pairs are recorded even when the relation already
                                        // existed, so the removal phase keeps them.
                                        relations.add(new Tuple(id1, id2));
                                    }
                                }
                            }
                        }
                    }
                }


                // Deletion phase: anything of a synchronised type that this run did not stamp is
                // removed.
                for (EntityType entityType : EntityType.values()) {

                    if (Thread.interrupted()) {
                        throw new InterruptedException("LDAP synchronisation was cancelled.");
                    }

                    // Without this skip, every agent and org position would look obsolete because
                    // none was stamped in this run.
                    if (agentSyncSkipped && (entityType == EntityType.AGENT
                            || entityType == EntityType.ORG_POSITION))
                        continue;

                    // check if there is at least one mapping for the current entity type
                    if (orgModelManager.getLdapAdapter().getMappings(entityType).isEmpty()
                            && !(entityType == EntityType.ORG_POSITION && autoGenOrgPosForAgents))
                        continue;

                    // remove obsolete entities (they missed the current sync update ID)
                    List<Entity> obsoleteEntities = exp.getEntities(session, entityType,
                            ATTR_LDAP_SYNC_UPDATE_ID, CmpOperator.LESS_THAN, syncUpdateID, "id");

                    for (Entity entity : obsoleteEntities) {

                        if (Thread.interrupted()) {
                            throw new InterruptedException("LDAP synchronisation was cancelled.");
                        }

                        msg = "deleting %s #%d";
                        msg = String.format(msg, entityType.policyToken(), entity.get("id"));
                        logger.info(msg);
                        chop.deleteEntity(session, entityType, entity.getInteger("id"));
                    }
                }

                // Relation removal uses only relation types the resolver confirmed pairs for in
                // this run; other relation types are never touched.
                if (relationResolver != null) {
                    // remove old relations
                    for (EntityType entityType : EntityType.values()) {
                        for (NavFunction navFunction : entityType.getNavFunctions()) {

                            if (Thread.interrupted()) {
                                throw new InterruptedException("LDAP synchronisation was cancelled.");
                            }

                            // No entry means the resolver produced nothing for this relation type
                            // in this run, so its relations are not touched.
                            Set<Tuple> relations = allRelations.get(navFunction.relationType());
                            if (relations == null)
                                continue;

                            // Only relations starting from entities that carry an ldapDN are
                            // candidates for removal.
                            List<Entity> entities = exp.getEntities(session, entityType,
                                    ATTR_LDAP_DN, CmpOperator.NOT_EQUAL, null, "id");

                            for (Entity entity : entities) {

                                if (Thread.interrupted()) {
                                    throw new InterruptedException("LDAP synchronisation was cancelled.");
                                }

                                long id1 = entity.getInteger("id");
                                List<Entity> relatedEntities = exp.getRelatedEntities(session, entityType, id1,
                                    navFunction, "id");
                                for (Entity relatedEntity : relatedEntities) {

                                    if (Thread.interrupted()) {
                                        throw new InterruptedException("LDAP synchronisation was cancelled.");
                                    }

                                    long id2 = relatedEntity.getInteger("id");
                                    // The entity's id is the first stored id only for
                                    // left-to-right functions. Otherwise the pair is reversed for
                                    // the lookup and the deletion, e.g. entity 5 with related 9
                                    // checks (9,5).
                                    if (navFunction.isLeftToRight()) {
                                        if (!relations.contains(new Tuple(id1, id2))) {
                                            msg = "deleting relation %s #%d -> %s #%d";
                                            msg = String.format(msg, navFunction.source(), id1, navFunction.target(),
                                                    id2);
                                            logger.info(msg);
                                            chop.deleteRelation(session, navFunction.relationType(), id1, id2);
                                        }
                                    } else {
                                        if (!relations.contains(new Tuple(id2, id1))) {
                                            msg = "deleting relation %s #%d -> %s #%d";
                                            msg = String.format(msg, navFunction.source(), id1, navFunction.target(),
                                                    id2);
                                            logger.info(msg);
                                            chop.deleteRelation(session, navFunction.relationType(), id2, id1);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Closed and set to null here so the finally block does not close it a second
                // time.
                ctx.close();
                ctx = null;

            }
            catch (DataSourceException ex) {
                String msg = "An error occurred while synchronising.";
                logger.log(Level.SEVERE, msg, ex);
            }
            catch (NamingException ex) {
                String msg = "An error occurred while synchronising.";
                logger.log(Level.SEVERE, msg, ex);
            }
            catch (SQLException ex) {
                String msg = "An error occurred while synchronising.";
                logger.log(Level.SEVERE, msg, ex);
            }
            finally {
                // Releases whatever connection or statement is still held when an exception left
                // the try early.
                JDBCTools.closeQuietly(con, stmt);
                if (ctx != null)
                    try {
                        ctx.close();
                    }
                    catch (NamingException e) {
                        // Ignore
                    }
            }

            // Also logged after one of the caught errors above, since those do not leave the
            // method.
            logger.info("synchronisation run ended");
        }
        catch (InterruptedException e) {

            // the executor has been shutdown while the synchronisation was running

            logger.info("synchronisation run has been cancelled");
        }
        finally {

            // allow the application to start the next LDAP synchronisation
            isSynchronising = false;
        }

    }


    /**
     * Creates or updates an automatically generated org position occupied by the given agent and returns its ID.
     */
    private long createDummyOrgPosition(String orgPosKey, String orgPosName, long agentID, long syncUpdateID,
            RelationType relType, long otherID, ModelExplorer exp, DefaultModelChangeOperations chop, SessionToken session)
            throws OrgModelException, DataSourceException {

        // find the org position mapped under this name

        Entity orgPos = new Entity(EntityType.ORG_POSITION);
        // When no name is given, neither the name nor the key is written, so an update leaves both
        // stored values unchanged.
        if (orgPosName != null) {
            // don't touch the org pos name otherwise
            orgPos.setString("name", orgPosName);
            orgPos.setString(ATTR_LDAP_DN, orgPosKey);
        }
        // The stamp is always written, which keeps the position from the deletion phase of this
        // run.
        orgPos.setInteger(ATTR_LDAP_SYNC_UPDATE_ID, syncUpdateID);

        // Candidates are limited to the positions the agent currently occupies, with their id, DN
        // or key, and stamp.
        List<Entity> foundOrgPositions = exp.getRelatedEntities(session, EntityType.AGENT, agentID,
                RelationType.ORG_POSITION_OCCUPATION, false, "id", ATTR_LDAP_DN, ATTR_LDAP_SYNC_UPDATE_ID);

        long orgPosID = -1;
        // First pass: match by key, but only positions stamped by an earlier run qualify, so a
        // position already refreshed in this run is not picked again.
        for (Entity foundOrgPos : foundOrgPositions) {
            if (!foundOrgPos.isNull(ATTR_LDAP_DN)) {

                if (foundOrgPos.getInteger(ATTR_LDAP_SYNC_UPDATE_ID) != syncUpdateID
                        && foundOrgPos.getString(ATTR_LDAP_DN).equals(orgPosKey)) {
                    // Find the sync org position id in old entities
                    orgPosID = foundOrgPos.getInteger("id");
                    break;
                }
            }
        }

        // Second pass, only for relation-derived positions: an older position related to the same
        // counterpart by the same relation type is reused. This keeps the position when a DN
        // change alters the key.
        if (relType != null && orgPosID < 0) {
            // try to find created org position mapped under a previous name by looking for an old org position with the
            // same relationship
            for (Entity foundOrgPos : foundOrgPositions) {
                if (!foundOrgPos.isNull(ATTR_LDAP_DN)) {
                    if (foundOrgPos.getInteger(ATTR_LDAP_SYNC_UPDATE_ID) != syncUpdateID) {
                        List<Entity> relatedEntities = exp.getRelatedEntities(session, EntityType.ORG_POSITION,
                                foundOrgPos.getInteger("id"), relType, false, "id");

                        for (Entity relEntity : relatedEntities) {
                            if (relEntity.getInteger("id") == otherID) {
                                // this is an old dummy org position with the same relation
                                orgPosID = foundOrgPos.getInteger("id");
                                break;
                            }
                        }
                    }
                }
            }
        }

        // An unmatched position is inserted and its new id taken; a matched one is updated in
        // place under its old id.
        if (orgPosID < 0) {
            orgPosID = chop.createOrUpdateEntity(session, orgPos, true, true);
        } else {
            orgPos.setInteger("id", orgPosID);
            chop.createOrUpdateEntity(session, orgPos, false, true);
        }

        // create the relation in the OrgModel if it does not yet exist
        if (!exp.relationExists(session, RelationType.ORG_POSITION_OCCUPATION, orgPosID, agentID)) {
        	chop.addRelation(session, RelationType.ORG_POSITION_OCCUPATION, orgPosID, agentID);
        }

        // Returned so the caller can use the position as the target of the relation it is
        // building.
        return orgPosID;
    }


    // Copies only the keys that start with "RelationResolver." and strips that prefix, e.g.
    // "RelationResolver.url" becomes "url"; all other keys are dropped.
    @Deprecated
	static Properties parseRelationResolverConfiguration(final Properties configuration) {

        final Properties resolverConfiguration = new Properties();

        final String prefix = CFG_RELATION_RESOLVER + ".";

        for (Object keyObj : configuration.keySet()) {
            String key = keyObj.toString();
            if (key.startsWith(prefix)) {
                // remove the prefix from the property name before adding to the new configuration
                resolverConfiguration.setProperty(key.substring(prefix.length()), configuration.getProperty(key));
            }
        }

        return resolverConfiguration;
    }


    // Repeats the constructor's reflection steps but reports problems through rebukeIllegalValue.
    // The resolver instance built here is discarded, so its constructor runs once just to prove it
    // works.
    public static class ConfValidator extends ConfigurationValidator {

		@Override
		protected void validate(Configuration configuration) throws ConfigurationException {

	        // try to instantiate the LdapRelationResolver, if one is configured
	        final String relationResolverClass = configuration.getString(LdapSynchroniser.CFG_RELATION_RESOLVER);
	        // An empty class name means no resolver and passes validation.
	        if (relationResolverClass.length() > 0) {

	            Configuration resolverConfiguration = configuration.subset(LdapSynchroniser.CFG_RELATION_RESOLVER);

				try {
					Class<?> clazz = Class.forName(relationResolverClass);
					if (LdapRelationResolver.class.isAssignableFrom(clazz)) {

						Class<? extends LdapRelationResolver> resolverClass = clazz.asSubclass(LdapRelationResolver.class);

						Constructor<? extends LdapRelationResolver> resolverConstructor = resolverClass.getConstructor(Configuration.class);
						resolverConstructor.newInstance(resolverConfiguration);
					}
					else {
						// Unlike the constructor, a class that does not implement the interface is
						// reported as an illegal value.
						rebukeIllegalValue(configuration, LdapSynchroniser.CFG_RELATION_RESOLVER, "no implementation of LdapRelationResolver");
					}
				}
				catch (ConfigurationException ex) {
					throw ex;
				}
				catch (NoSuchMethodException e) {
					// getConstructor sees only public constructors, so a non-public constructor
					// taking a Configuration also ends up here.
					rebukeIllegalValue(configuration, LdapSynchroniser.CFG_RELATION_RESOLVER, "appropriate constructor not found; maybe it's not public?");
				}
				catch (Exception ex) {
					// Covers a missing class and failures inside the resolver's constructor; the
					// report carries the exception's simple class name followed by its message.
					rebukeIllegalValue(configuration, LdapSynchroniser.CFG_RELATION_RESOLVER, ex.getClass().getSimpleName() + ": " + ex.getMessage());
				}
	        }
		}
    }


    ///////////////////////////////////
    // INNER CLASSES
    ///////////////////////////////////

    class SynchroniserTask implements Runnable {

        SynchroniserTask() {
        }

        /**
         * Catching every Exception matters for periodic runs: with scheduleWithFixedDelay, a task
         * that throws suppresses all later executions.
         */
        @Override
        public void run() {
            try {
                synchronise();
            }
            catch (Exception ex) {
                String msg = "An error occurred while synchronising.";
                logger.log(Level.SEVERE, msg, ex);
            }
        }

    }

    /**
     * A tool for testing the existence of relations in a set of relations.
     */
    private static class Tuple {

        /**
         * The ids in the order passed to addRelation, so (1,2) and (2,1) describe different
         * relations.
         */
        long id1, id2;

        public Tuple(long id1, long id2) {
            this.id1 = id1;
            this.id2 = id2;
        }

        @Override
        public boolean equals(Object obj) {
            // Returns false for null and for any non-Tuple object.
            if (!(obj instanceof Tuple)) {
                return false;
            }

            Tuple otherTuple = (Tuple) obj;
            // Both ids must match in the same order, matching how pairs are stored in allRelations
            // and looked up in the removal phase.
            if (id1 == otherTuple.id1 && id2 == otherTuple.id2) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            // Built from the same two fields that equals compares, which keeps equal tuples in the
            // same HashSet bucket.
            return new HashCalc(Tuple.class).feed(id1).feed(id2).hashCode();
        }

        @Override
        public String toString() {
            // Produces text such as "(3,7)".
            return new StringBuilder("(").append(id1).append(",").append(id2).append(")").toString();
        }

    }

}
