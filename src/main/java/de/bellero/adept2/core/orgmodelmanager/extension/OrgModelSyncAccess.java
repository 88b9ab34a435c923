package de.bellero.adept2.core.orgmodelmanager.extension;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.orgmodelmanager.AttributeMetaData;
import de.bellero.adept2.core.orgmodelmanager.Filter;
import de.bellero.adept2.core.orgmodelmanager.OrgModelException;
import de.bellero.adept2.model.orgmodel.DataType;
import de.bellero.adept2.model.orgmodel.Entity;
import de.bellero.adept2.model.orgmodel.EntityType;
import de.bellero.adept2.model.orgmodel.RelationType;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.types.Pair;

import java.io.Serializable;
import java.util.Collection;
import java.util.Locale;
import java.util.function.BiConsumer;

/**
 * An instances of this class must be used to synchronise the attributes of the entities in the Org-Model with the data source.
 * All write operations (create, change and delete) only edit the Org-Model without storing the change in the data source!
 * This means write operations must not trigger an Org-Model-Refresh! Do not store precomputed member variables from the Org-Model
 * (or an synchronization cycle has ended!
 */
public interface OrgModelSyncAccess {

    /**
     * UIDs of entities generated during synchronisation start with this prefix. Changing it breaks
     * matching against entities stored with the old prefix.
     */
    public static final String GENERATED_ENTITY_UID_PREFIX = "AutoGenFor:";

    /**
     * Creates a new {@link SessionToken}. The given token must be passed to all the other methods of the given {@link OrgModelSyncAccess}
     * instance, until this {@link OrgModelSyncAccess}instance is no longer used!
     *
     * @return the new token for the session
     */
    public SessionToken createSession();

    /**
     * Returns which attributes exist for the given entity type and their meta-data.
     * <p>
     * Please note that this function might be an expensive function, why it should only be used when the result is cached for reuse.
     *
     * @param session
     *            the session
     * @param type
     *            the entity type for which the information is to be retrieved
     * @return the attribute information matching the given entity type
     * @throws DataSourceException
     *             if the data source had an error
     */
    public AttributeMetaData getAttributeMetaData(SessionToken session, EntityType type) throws DataSourceException;

    /**
     * This method should be called if the attributes given as argument are needed.
     * If one or more of the attributes are not found in the Org-Model-Data source the attribute is created in the data source.
     * <p>
     * Please note that this function might be an expensive function, needing to run SQL queries!
     *
     * @param session
     *            the session for the definition of the given attributes
     * @param entType
     *            the entity type for which the attributes must exist
     * @param attribs
     *            the attributes that must be defined
     * @throws OrgModelException
     *             if at least one of the attributes is not capable of being stored and loaded lateron.
     * @throws DataSourceException
     *             if the data source had an error
     */
    public void ensureAttributes(SessionToken session, EntityType entType, Collection<OmExtAttribute> attribs) throws OrgModelException,
            DataSourceException;

    /**
     * @param session
     *            the session for data manipulation
     * @param type
     *            the type of the entity
     * @param withTransfer
     *            changes of attributes that are supposed to write some information back to the data source is also loaded if withTransfer is
     *            set to TRUE
     * @return the collection of entities marked as from a previous sync run. On error NULL is returned!
     * @throws OrgModelException
     *             if an error with the Org-Model occurs
     * @throws DataSourceException
     *             if the data source had an error
     */
    public Collection<Entity> getEntitiesFromPreviousRuns(SessionToken session, EntityType type, boolean withTransfer)
            throws OrgModelException, DataSourceException;

    /**
     * @param session
     *            the session for data manipulation
     * @param entType
     *            the type of the entity
     * @param filter
     *            defines the entities of which properties are fetched. If it is NULL all entities from this
     *            table with the external prefix are returned
     * @param withTransfer
     *            changes of attributes that are supposed to write some information back to the data source is also loaded if withTransfer is
     *            set to TRUE
     * @return the collection of entities matching the given entType. On error NULL is returned!
     * @throws OrgModelException
     *             if an error with the Org-Model occurs
     * @throws DataSourceException
     *             if the data source had an error
     */
    public Collection<Entity> getEntities(SessionToken session, EntityType entType, Filter filter, boolean withTransfer)
            throws OrgModelException, DataSourceException;

    /**
     *
     * @param session
     *            the session for data manipulation
     * @param relType
     *            the type of the source entity
     * @param srcIsSource
     *            true, if and only if the entities for the source of the relations should be returned
     * @param localId
     *            the ID of the source of the wanted relations
     * @param removeEnabledTest
     *            the enabled flag is not considered when filtering the related entities if set to true
     * @return the collection of related entities matching the given filter. On error NULL is returned!
     * @throws OrgModelException
     *             if an error occurs in the model
     * @throws DataSourceException
     *             if the data source had an error
     */
    public Collection<Entity> getRelatedEntities(SessionToken session, RelationType relType, boolean srcIsSource, long localId,
            boolean removeEnabledTest) throws OrgModelException, DataSourceException;

    /**
     * Checks if there is an agent that can be set as pre-assignment for the generated orgpos for the given agent
     *
     * @param session
     *            a session for the Org-Model
     * @param agent
     *            the agent to create the generated orgpos for
     * @return the local id and external uid of the orgpos
     */
    public Pair<Long, String> getAgentForAutoGenOrgPos(SessionToken session, Entity agent);

    /**
     * Creates a new entity in the Org-Model including all needed relationships.
     *
     * @param session
     *            the session for data manipulation
     * @param agent
     *            the agent to create
     * @return the local id and ome id of the local id of the pre-assingment
     * @throws OrgModelException
     *             if an error with the Org-Model occurs
     * @throws DataSourceException
     *             if the data source had an error
     */
    public Pair<Long, Long> createAgent(SessionToken session, Entity agent) throws OrgModelException, DataSourceException;

    /**
     * Updates an existing entity in the Org-Model without changing any relationships
     *
     * @param session
     *            the session for data manipulation
     * @param agent
     *            the agent to update
     * @throws OrgModelException
     *             if an error with the Org-Model occurs
     * @throws DataSourceException
     *             if the data source had an error
     */
    public Pair<Long, Long> updateAgent(SessionToken session, Entity agent) throws OrgModelException, DataSourceException;

    /**
     * Deletes an existing entity in the Org-Model
     *
     * @param session
     *            the session for data manipulation
     * @param userOrRole
     *            the user or role to delete
     * @throws OrgModelException
     *             if an error with the Org-Model occurs
     * @throws DataSourceException
     *             if the data source had an error
     */
    public Pair<Long, Long> deleteAgent(SessionToken session, Entity userOrRole) throws OrgModelException, DataSourceException;

    /**
     * Creates a new entity in the Org-Model
     *
     * @param session
     *            the session for data manipulation
     * @param nonAgent
     *            the non-agent entity to create
     * @return the local id of the created entity
     * @throws OrgModelException
     *             if an error with the Org-Model occurs
     * @throws DataSourceException
     *             if the data source had an error
     */
    public long createEntity(SessionToken session, Entity nonAgent) throws OrgModelException, DataSourceException;

    /**
     * Updates an existing entity in the Org-Model
     *
     * @param session
     *            the session for data manipulation
     * @param nonAgent
     *            the non-agent entity to update
     * @throws OrgModelException
     *             if an error with the Org-Model occurs
     * @throws DataSourceException
     *             if the data source had an error
     */
    public void updateEntity(SessionToken session, Entity nonAgent) throws OrgModelException, DataSourceException;

    /**
     * Deletes an existing entity in the Org-Model
     *
     * @param session
     *            the session for data manipulation
     * @param nonAgent
     *            the non-agent entity to delete
     * @throws OrgModelException
     *             if an error with the Org-Model occurs
     * @throws DataSourceException
     *             if the data source had an error
     */
    public void deleteEntity(SessionToken session, Entity nonAgent) throws OrgModelException, DataSourceException;

    /**
     * Adds a new relation to the Org-Model
     *
     * @param session
     *            the session for data manipulation
     * @param type
     *            the type of the relation
     * @param srcId
     *            the ID of the entity that is referred by the source side of the relation
     * @param tgtId
     *            the ID of the entity that is referred by the target side of the relation
     * @return true if the call added a relation
     * @throws OrgModelException
     *             if an error with the Org-Model occurs
     * @throws DataSourceException
     *             if the data source had an error
     */
    public boolean addRelation(SessionToken session, RelationType type, long srcId, long tgtId) throws OrgModelException, DataSourceException;

    /**
     * Removes a relation from the Org-Model
     *
     * @param session
     *            the session for data manipulation
     * @param type
     *            the type of the relation
     * @param srcId
     *            the ID of the entity that is referred by the source side of the relation
     * @param tgtId
     *            the ID of the entity that is referred by the target side of the relation
     * @return true if the call removed a relation
     * @throws OrgModelException
     *             if an error with the Org-Model occurs
     * @throws DataSourceException
     *             if the data source had an error
     */
    public boolean deleteRelation(SessionToken session, RelationType type, long srcId, long tgtId) throws OrgModelException, DataSourceException;

    /**
     * Finds the local id for the Agent and OrgPos username and password, respectively from the Org-Model
     *
     * @param session
     *            a session for the Org-Model
     * @param agentName
     *            the name of the agent
     * @return the local id of the wanted user or {@code null} if an error occurs or the wanted user cannot be found.
     * @throws OrgModelException
     *             if an error with the Org-Model occurs
     * @throws DataSourceException
     *             if the data source had an error
     */
    public Entity getAgentForUserName(SessionToken session, String agentName) throws OrgModelException, DataSourceException;

    /**
     * Checks if there is an generated orgpos for the given agent
     *
     * @param session
     *            a session for the Org-Model
     * @param agentId
     *            the id of the agent to get the generated orgpos for
     * @return the local id of the orgpos
     * @throws OrgModelException
     *             if an error with the Org-Model occurs
     * @throws DataSourceException
     *             if the data source had an error
     */
    public Long getGeneratedOrgPosIdFor(SessionToken session, long agentId) throws OrgModelException, DataSourceException;

    /**
     * This is the UID counterpart of getGeneratedOrgPosIdFor. Unlike that method it declares no
     * checked exceptions, so failures must surface another way.
     */
    public String getGeneratedOrgPosUidFor(SessionToken session, long agentId);

    /**
     * Initialises the attributes for the given entity types; delegates with {@code null} as name.
     *
     * @param session
     *            the session for data manipulation
     * @param disableDeleted
     *            whether deleted entities are to be disabled
     * @param uidColSizeHint
     *            the size hint for the UID column
     * @param entTypes
     *            the entity types for which the attributes are initialised
     * @throws DataSourceException
     *             if the data source had an error
     */
    @Deprecated(since = "14.1.0", forRemoval = true)
    public default void initAttributes(SessionToken session, boolean disableDeleted, int uidColSizeHint,
            Collection<EntityType> entTypes) throws DataSourceException {
        // Only kept for old callers. It forwards to the full overload with a null name, which that
        // overload allows.
        initAttributes(session, disableDeleted, null, uidColSizeHint, entTypes);
    }

    /**
     * Initialises the attributes for the given entity types.
     *
     * @param session
     *            the session for data manipulation
     * @param disableDeleted
     *            whether deleted entities are to be disabled
     * @param name
     *            an optional name, may be {@code null}
     * @param uidColSizeHint
     *            the size hint for the UID column
     * @param entTypes
     *            the entity types for which the attributes are initialised
     * @throws DataSourceException
     *             if the data source had an error
     */
    public void initAttributes(SessionToken session, boolean disableDeleted, String name, int uidColSizeHint,
            Collection<EntityType> entTypes) throws DataSourceException;

    /**
     * Starts a synchronisation service for this Org-Model synchronisation.
     *
     * @param agentId
     *            the id of the agent that starts the synchronisation
     * @param timeStamp
     *            the time stamp to sign the changes made by the synchronisation
     * @return the specialised synchronisation task for starting the synchronisation process from the outside
     * @throws AbortServiceException
     *             if the creation of the synchronisation task failed
     */
    public SyncService initSyncService(long agentId, long timeStamp, BiConsumer<Long, SessionToken> syncServiceLoop)
            throws AbortServiceException;

    /**
     * An immutable, serializable description of one synchronised attribute. All public
     * constructors reject a blank omExtAttrName and then delegate to the protected constructor.
     */
    public static class OmExtAttribute implements Serializable {

        /**
         * This is kept fixed so serialized instances stay readable. Adding, removing or retyping
         * fields needs a new value.
         */
        private static final long serialVersionUID = 1L;
        public final String attrName;
        public final DataType dataType;
        public final int sizeHint;
        public final String omExtAttrName;
        public final boolean readOnly;
        public final boolean writeBack;

        /**
         * <ul>
         * <li>attrName: the name of the attribute in the Org-Model</li>
         * <li>dataType: the data type of the default attribute to be used for it, if not yet existing</li>
         * <li>omExtAttrName: the name of the attribute as displayed in the Org-Model view</li>
         * <li>writeBack: true, if and only changed to this attribute in the Org-Model should write back to the data source</li>
         * </ul>
         * The attribute is set to be not read-only when created, which means it's values can be changed inside the Org-Model-Manager and only
         * changed again after during a synchronisation
         *
         * @param attrName
         *            the non-blank attribute name
         * @param dataType
         *            the data type of the attribute
         * @param omExtAttrName
         *            the non-blank external name of the attribute as displayed in the Org-Model view
         * @param writeBack
         *            set to true if modification of this attribute inside the Org-Model is to write back to the data source
         */
        public OmExtAttribute(String attrName, DataType dataType, String omExtAttrName, boolean writeBack) {
            // There is no size hint for this data type, so -1 is passed. The attribute is never
            // read-only through this constructor.
            this(attrName, dataType, -1, ArgChecks.notBlank(omExtAttrName, "omExtAttrName"), false, writeBack, null);
        }

        /**
         * <ul>
         * <li>attrName: the name of the attribute in the Org-Model</li>
         * <li>sizeHint: the size hint to be used for a string data type of the default attribute to be used for it, if not yet existing</li>
         * <li>omExtAttrName: the name of the attribute as displayed in the Org-Model view</li>
         * <li>writeBack: true, if and only changed to this attribute in the Org-Model should write back to the data source</li>
         * </ul>
         * The attribute is set to be not read-only when created, which means it's values can be changed inside the Org-Model-Manager and only
         * changed again after during a synchronisation
         *
         * @param attrName
         *            the non-blank attribute name
         * @param sizeHint
         *            the size hint to be used for a string data type
         * @param omExtAttrName
         *            the non-blank external name of the attribute as displayed in the Org-Model view
         * @param writeBack
         *            set to true if modification of this attribute inside the Org-Model is to write back to the data source
         */
        public OmExtAttribute(String attrName, int sizeHint, String omExtAttrName, boolean writeBack) {
            // The data type is always STRING here, so the size hint must be a positive length,
            // e.g. 50 for a user name.
            this(attrName, DataType.STRING, sizeHint, ArgChecks.notBlank(omExtAttrName, "omExtAttrName"), false, writeBack, null);
        }

        /**
         * attrName: the name of the attribute in the Org-Model
         * dataType: the data type of the default attribute to be used for it, if not yet existing
         * sizeHint: the size hint to be used for a string data type of the default attribute to be used for it, if not yet existing
         * omExtAttrName: the name of the attribute as displayed in the Org-Model view
         * readOnly: true, if and only if the value of this attribute in the Org-Model must only be changed by synchronisations
         * writeBack: true, if and only changed to this attribute in the Org-Model should write back to the data source
         *
         * @param attrName
         *            the non-blank attribute name
         * @param dataType
         *            the data type of the attribute
         * @param sizeHint
         *            the size hint to be used for a string data type
         * @param omExtAttrName
         *            the non-blank external name of the attribute as displayed in the Org-Model view
         * @param readOnly
         *            set to true if modification of this attribute inside the Org-Model cases only information, i.e. is read-only, but the write
         *            back attribute may still be used to show the difference between the value in the Org-Model and in the data source
         * @param writeBack
         *            set to true if modification of this attribute inside the Org-Model is to write back to the data source
         */
        public OmExtAttribute(String attrName, DataType dataType, Integer sizeHint, String omExtAttrName, boolean readOnly, boolean writeBack) {
            // The Integer sizeHint is unboxed in the protected constructor. Passing null therefore
            // fails with a NullPointerException, not through ArgChecks.
            this(attrName, dataType, sizeHint, ArgChecks.notBlank(omExtAttrName, "omExtAttrName"), readOnly, writeBack, null);
        }

        /**
         * This constructor does not check omExtAttrName itself. Subclasses calling it directly
         * must validate that name, as the public constructors do.
         */
        protected OmExtAttribute(String attrName, DataType dataType, Integer sizeHint, String omExtAttrName, boolean readOnly, boolean writeBack,
                Object disc) {
            // The blank check comes first so that toLowerCase is never called on null.
            ArgChecks.notBlank(attrName, "attrName");
            // Lower-casing with Locale.ENGLISH makes the prefix and suffix tests independent of
            // the default locale. For example, under a Turkish locale "I" does not lower-case to
            // "i".
            String lAttrName = attrName.toLowerCase(Locale.ENGLISH);
            ArgChecks.check(lAttrName.contains("_") && !lAttrName.startsWith("enabled".toLowerCase(Locale.ENGLISH))
                    && !lAttrName.startsWith("syncUid".toLowerCase(Locale.ENGLISH))
                    && !lAttrName.startsWith("syncRun".toLowerCase(Locale.ENGLISH))
                    && !lAttrName.endsWith("srcOme".toLowerCase(Locale.ENGLISH)), "attrName",
                    "The attribute name must not contain '_'.");
            this.attrName = attrName;
            // notNull returns its argument, so the check and the assignment happen in one step.
            this.dataType = ArgChecks.notNull(dataType, "dataType");
            ArgChecks.check(DataType.STRING == dataType && 1 > sizeHint, "sizeHint",
                    "When the data type is STRING the sizeHint must be set (to a positive value)!");
            ArgChecks.check(DataType.STRING != dataType && sizeHint > 0, "sizeHint",
                    "The data type " + dataType + " does not support a sizeHint!");
            // This is an auto-unboxing assignment; a null sizeHint fails here at the latest.
            this.sizeHint = sizeHint;
            this.omExtAttrName = omExtAttrName;
            this.readOnly = readOnly;
            this.writeBack = writeBack;
        }

    }
}
