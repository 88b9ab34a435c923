package de.bellero.adept2.core.orgmodelmanager;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.RichAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.communication.ProxyAllow;
import de.bellero.adept2.model.orgmodel.CmpOperator;
import de.bellero.adept2.model.orgmodel.DataType;
import de.bellero.adept2.model.orgmodel.Entity;
import de.bellero.adept2.model.orgmodel.EntityType;
import de.bellero.adept2.model.orgmodel.NavFunction;
import de.bellero.adept2.model.orgmodel.RelationType;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.types.Pair;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Reads the org model: the attribute meta data of the entity types, entities (agents, org
 * positions, org units, roles, ...) and the relations between them. Where attribute names are
 * given, only these attributes (and the ID) are loaded; none means all attributes. Entities that
 * are disabled can be left out (excludeDisabled).
 */
@ProxyAllow
public interface ModelExplorer
{
	/** @return the attribute meta data of the entity type */
	AttributeMetaData getAttributeMetaData(SessionToken session, EntityType entType) throws DataSourceException;

	/** @return the names of the attributes of the entity type */
	String[] getAttributeNames(SessionToken session, EntityType entType) throws DataSourceException;

	/** @return whether the entity type has the attribute (case-insensitive) */
	boolean hasAttribute(SessionToken session, EntityType entType, String attrName) throws DataSourceException;

	/** @return the data type of the attribute */
	DataType getAttributeDataType(SessionToken session, EntityType entType, String attrName)
			throws OrgModelException, DataSourceException;

	/** @return whether the entity exists (first) and whether it is enabled (second) */
	Pair<Boolean, Boolean> entityExistsEnabled(SessionToken session, EntityType entType, long id)
			throws DataSourceException;

	/** @return the entity with all attributes */
	Entity getEntity(SessionToken session, EntityType entType, long id) throws DataSourceException;

	/** @return the entity with the given attributes */
	Entity getEntity(SessionToken session, EntityType entType, long id, String... attrs)
			throws OrgModelException, DataSourceException;

	/** @return the agent with the given user name, null if there is none */
	Entity getAgentForUserName(SessionToken session, String agentUserName) throws OrgModelException, DataSourceException;

	/** @return all entities of the type */
	List<Entity> getEntities(SessionToken session, EntityType entType, boolean excludeDisabled, String... attrs)
			throws OrgModelException, DataSourceException;

	/** @return the entities of the type whose attribute compares with the value as given */
	List<Entity> getEntities(SessionToken session, EntityType entType, String attrName, CmpOperator operator,
			Object value, boolean excludeDisabled, String... attrs) throws OrgModelException, DataSourceException;

	/** @return the entities of the type whose attribute compares with the value as given */
	List<Entity> getEntities(SessionToken session, EntityType entType, String attrName, CmpOperator operator,
			Object value, String... attrs) throws OrgModelException, DataSourceException;

	/** @return the entities of the type the filter accepts */
	List<Entity> getEntities(SessionToken session, EntityType entType, Filter filter, boolean excludeDisabled,
			String... attrs) throws OrgModelException, DataSourceException;

	/** @return the entities the org policy yields */
	List<Entity> getEntities(SessionToken session, String orgPolicy, boolean excludeDisabled, String... attrs)
			throws OrgModelException, PolicyResolutionException, DataSourceException;

	/** @return an iterator over the pages of all entities of the type */
	RemoteIterator<List<Entity>> getEntitiesIterator(SessionToken session, EntityType entType,
			boolean excludeDisabled, String... attrs) throws OrgModelException, DataSourceException;

	/** @return an iterator over the pages of the entities of the type the filter accepts */
	RemoteIterator<List<Entity>> getEntitiesIterator(SessionToken session, EntityType entType, Filter filter,
			boolean excludeDisabled, String... attrs) throws OrgModelException, DataSourceException;

	/** @return the number of entities of the type */
	int getEntityCount(SessionToken session, EntityType entType, boolean excludeDisabled) throws DataSourceException;

	/**
	 * @return the entities related to the given entity by the relation type, in the given
	 *         direction (leftToRight: the given entity is the left hand side)
	 */
	List<Entity> getRelatedEntities(SessionToken session, EntityType entType, long id, RelationType relType,
			boolean leftToRight, boolean excludeDisabled, String... attrs) throws OrgModelException, DataSourceException;

	/** @return the entities related to the given entity by the relation type, disabled ones included */
	List<Entity> getRelatedEntities(SessionToken session, EntityType entType, long id, RelationType relType,
			boolean leftToRight, String... attrs) throws OrgModelException, DataSourceException;

	/** @return the entities the navigation function leads to from the given entity, disabled ones included */
	List<Entity> getRelatedEntities(SessionToken session, EntityType entType, long id, NavFunction navFunction,
			String... attrs) throws OrgModelException, DataSourceException;

	/** @return the entities the navigation function leads to from the given entity */
	List<Entity> getRelatedEntities(SessionToken session, EntityType entType, long id, NavFunction navFunction,
			boolean excludeDisabled, String... attrs) throws OrgModelException, DataSourceException;

	/** @return an iterator over the pages of the related entities */
	RemoteIterator<List<Entity>> getRelatedEntitiesIterator(SessionToken session, EntityType entType, long id,
			RelationType relType, boolean leftToRight, boolean excludeDisabled, String... attrs)
			throws OrgModelException, DataSourceException;

	/** @return whether the relation exists between the two entities */
	boolean relationExists(SessionToken session, RelationType relType, long id1, long id2) throws DataSourceException;

	/** @return whether the relation exists between the two entities (both enabled if excludeDisabled) */
	boolean relationExists(SessionToken session, RelationType relType, long id1, long id2, boolean excludeDisabled)
			throws DataSourceException;

	/** @return the agent with its names, mail address and locale */
	RichAgent getRichAgent(SessionToken session, QualifiedAgent agent) throws DataSourceException;

	/** @return the given agents (agent ID, org position ID) with names, mail addresses and locales */
	Collection<RichAgent> getRichAgents(SessionToken session, Collection<Pair<Long, Long>> agents)
			throws DataSourceException;

	/** @return the given agents with names, mail addresses and locales */
	Map<QualifiedAgent, RichAgent> getRichAgent(SessionToken session, Collection<QualifiedAgent> agents)
			throws DataSourceException;
}
