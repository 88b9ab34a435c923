package de.bellero.adept2.extensions.scripting.ext.orgmodel;

import de.bellero.adept2.base.security.PasswordPolicyException;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.orgmodelmanager.OrgModelException;
import de.bellero.adept2.core.orgmodelmanager.OrgModelManager;
import de.bellero.adept2.core.orgmodelmanager.PolicyResolutionException;
import de.bellero.adept2.extensions.scripting.common.AbstractScriptingExtension;
import de.bellero.adept2.extensions.scripting.common.ScriptEnvironmentException;
import de.bellero.adept2.extensions.scripting.common.ScriptExecutionException;
import de.bellero.adept2.extensions.scripting.common.ScriptingExtension;
import de.bellero.adept2.model.common.paramref.ParameterRef;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.orgmodel.CmpOperator;
import de.bellero.adept2.model.orgmodel.DataType;
import de.bellero.adept2.model.orgmodel.Entity;
import de.bellero.adept2.model.orgmodel.EntityType;
import de.bellero.adept2.model.orgmodel.NavFunction;
import de.bellero.adept2.model.orgmodel.OrgPolicySystemDataFormatter;
import de.bellero.adept2.model.orgmodel.RelationType;
import de.bellero.adept2.util.DataSourceException;

import groovy.lang.GString;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Scripting extension providing access to the org model.
 */
public class OrgModelExtension extends AbstractScriptingExtension
{

	/**
	 * Constructs a new org model scripting extension.
	 */
	public OrgModelExtension()
	{
		super("orgModel");
	}

	@Override
	public String getDescription()
	{
		return "Provides access to the AristFlow OrgModel.";
	}

	@Override
	public boolean hasDocumentation()
	{
		return true;
	}

	@Override
	public Map<String, String> getConfigurationKeys()
	{
		return null;
	}

	@Override
	public ScriptingExtension.Contribution createContribution(ScriptingExtension.ContributionContext context) throws ScriptEnvironmentException
	{
		try
		{
			SessionToken session = context.getSession();
			// Each contribution is bound to the session of its context. The manager is looked up
			// per contribution rather than shared.
			OrgModelManager omm = context.getServiceAccess().getServiceOfType(session, "OrgModelManager", OrgModelManager.class);
			return new OrgModel(session, omm);
		} catch(ServiceNotKnownException ex)
		{
			// A missing manager is reported as an environment problem, so no contribution is
			// created at all.
			throw new ScriptEnvironmentException("OrgModelManager could not be found", ex);
		}
	}

	@Override
	public List<String> getClassImports()
	{
		// Entity is imported by class name for scripts.
		return List.of(Entity.class.getName());
	}

	@Override
	public List<String> getStaticClassImports()
	{
		// The static imports let scripts use the constants of EntityType and RelationType
		// unqualified.
		return List.of(EntityType.class.getName(), RelationType.class.getName());
	}

	/**
	 * This is the object scripts see. Every call runs with the session it was created with.
	 */
	public static class OrgModel implements ScriptingExtension.Contribution
	{

		private SessionToken session;
		private OrgModelManager orgModelManager;

		/**
		 * Throughout this class a negative id marks a system entity. Such entities are filtered
		 * out of every query result, and any call that would read, change, delete or relate one by
		 * id is rejected with this message.
		 */
		private static final String OM_MAN_DENIED = "System entities and their relations cannot be manipulated by this Scripting Extension.";

		/**
		 * Constructs a new <code>OrgModel</code> that uses the provided <code>session</code> to
		 * use the provided <code>orgModelmanager</code>'s functions.
		 *
		 * @param session         the session to use
		 * @param orgModelManager the org model manager instance that implements the functions to use
		 */
		public OrgModel(SessionToken session, OrgModelManager orgModelManager)
		{
			this.session = session;
			this.orgModelManager = orgModelManager;
		}

		/**
		 * Finds an entity by its name, including disabled entities.
		 *
		 * @param entityType which type of entity to search
		 * @param name       the name to search for
		 * @return the entity with the given name and type or <code>null</code> if no such entity exists
		 * @throws OrgModelException   if multiple entities with the given name exist or the entity is a system entity
		 * @throws DataSourceException if interaction with the backend failed
		 */
		public Entity findByName(EntityType entityType, String name) throws OrgModelException, DataSourceException
		{
			// This overload includes disabled entities, whereas the single-argument find overloads
			// exclude them.
			return findByName(entityType, name, false);
		}

		/**
		 * Finds an entity by its name. Agents are looked up by their user name.
		 *
		 * @param entityType      which type of entity to search
		 * @param name            the name to search for
		 * @param excludeDisabled whether to exclude disabled entities
		 * @return the entity with the given name and type or <code>null</code> if no such entity exists
		 * @throws OrgModelException   if multiple entities with the given name exist or the entity is a system entity
		 * @throws DataSourceException if interaction with the backend failed
		 */
		public Entity findByName(EntityType entityType, String name, boolean excludeDisabled) throws OrgModelException, DataSourceException
		{
			if(entityType == EntityType.AGENT)
			{
				try
				{
					Entity agent = orgModelManager.getModelExplorer().getAgentForUserName(session, name);
					// The OrgModelException thrown for a system agent is caught just below. For
					// agents, both a system entity and an unknown user name therefore end as null
					// rather than an exception.
					if(agent.getInteger("id") < 0)
						throw new OrgModelException(OM_MAN_DENIED);
					return agent;
				} catch(OrgModelException ex)
				{
					return null;
				}
			}
			// Non-agent types are matched on the "name" attribute. The result may hold several
			// entities, which is an error below rather than a pick of the first.
			List<Entity> entities = orgModelManager.getModelExplorer().getEntities(session, entityType, "name", CmpOperator.EQUAL, name, excludeDisabled);
			if(entities.isEmpty())
			{
				return null;
			}
			if(entities.size() == 1)
			{
				Entity ret = entities.get(0);
				// A single match that is a system entity is refused instead of being returned.
				if(ret.getInteger("id") < 0)
					throw new OrgModelException(OM_MAN_DENIED);
				return ret;
			}
			throw new OrgModelException(String.format("Multiple %s entities found with name '%s'.", entityType, name));
		}

		/**
		 * Finds entities that satisfy the given organizational policy.
		 *
		 * @param orgPolicy the org policy to search for
		 * @return a list of entities that satisfy the org policy
		 * @throws OrgModelException   if an org model error occurred
		 * @throws DataSourceException if interaction with the backend failed
		 */
		public List<Entity> find(String orgPolicy) throws OrgModelException, DataSourceException
		{
			// This overload excludes disabled entities by default.
			return find(orgPolicy, true);
		}

		/**
		 * Finds entities that satisfy the given organizational policy.
		 *
		 * @param orgPolicy       the org policy to search for
		 * @param excludeDisabled whether to exclude disabled entities
		 * @return a list of entities that satisfy the org policy
		 * @throws OrgModelException   if an org model error occurred
		 * @throws DataSourceException if interaction with the backend failed
		 */
		public List<Entity> find(String orgPolicy, boolean excludeDisabled) throws OrgModelException, DataSourceException
		{
			List<Entity> entities = orgModelManager.getModelExplorer().getEntities(session, orgPolicy, excludeDisabled);
			// This removes entries in place, so it relies on the manager returning a modifiable
			// list. System entities never reach the script.
			entities.removeIf(entity -> (entity.getInteger("id") < 0));
			return entities;
		}

		/**
		 * Finds entities that satisfy the given organizational policy.
		 *
		 * @param orgPolicy the org policy to search for
		 * @return a list of entities that satisfy the org policy
		 * @throws ScriptExecutionException if a value within the GString is <code>null</code> or
		 *                                  of an unsupported data type
		 * @throws OrgModelException        if an org model error occurred
		 * @throws DataSourceException      if interaction with the backend failed
		 */
		public List<Entity> find(GString orgPolicy) throws ScriptExecutionException, OrgModelException,
				DataSourceException
		{
			return find(orgPolicy, true);
		}

		/**
		 * Finds entities that satisfy the given organizational policy.
		 *
		 * @param orgPolicy       the org policy to search for
		 * @param excludeDisabled whether to exclude disabled entities
		 * @return a list of entities that satisfy the org policy
		 * @throws ScriptExecutionException if a value within the GString is <code>null</code> or
		 *                                  of an unsupported data type
		 * @throws OrgModelException        if an org model error occurred
		 * @throws DataSourceException      if interaction with the backend failed
		 */
		public List<Entity> find(GString orgPolicy, boolean excludeDisabled) throws ScriptExecutionException,
				OrgModelException, DataSourceException
		{
			// The GString form is parameterised first and then resolved through the same path as a
			// plain string policy.
			String formattedPolicy = toFormattedOrgPolicy(orgPolicy);
			return find(formattedPolicy, excludeDisabled);
		}

		/**
		 * Finds agents that satisfy the given organizational policy.
		 *
		 * @param orgPolicy the org policy to search for
		 * @return a list of entities that satisfy the org policy
		 * @throws PolicyResolutionException if an error occurs during the policy resolution
		 * @throws DataSourceException       if interaction with the backend failed
		 */
		public List<Entity> findAgents(String orgPolicy) throws PolicyResolutionException,
				DataSourceException
		{
			Set<QualifiedAgent> resolvedPolicy = orgModelManager.getPolicyResolution().resolvePolicy(session,
					orgPolicy);
			List<Entity> agents = new ArrayList<>();
			for(QualifiedAgent qa : resolvedPolicy)
			{
				// System agents are skipped before loading. Each remaining agent costs one further
				// getEntity call.
				if(qa.getAgentID() >= 0)
					agents.add(orgModelManager.getModelExplorer().getEntity(session, EntityType.AGENT,
							qa.getAgentID()));
			}
			return agents;
		}

		/**
		 * Finds agents that satisfy the given organizational policy.
		 *
		 * @param orgPolicy the org policy to search for
		 * @return a list of entities that satisfy the org policy
		 * @throws ScriptExecutionException  if a value within the GString is <code>null</code> or
		 *                                   of an unsupported data type
		 * @throws PolicyResolutionException if an error occurs during the policy resolution
		 * @throws DataSourceException       if interaction with the backend failed
		 */
		public List<Entity> findAgents(GString orgPolicy) throws ScriptExecutionException,
				PolicyResolutionException, DataSourceException
		{
			// The GString form is parameterised first and then resolved through the same path as a
			// plain string policy.
			String formattedPolicy = toFormattedOrgPolicy(orgPolicy);
			return findAgents(formattedPolicy);
		}

		/**
		 * Turns the given GString into an org policy in which the embedded values are passed as
		 * typed parameters instead of being inserted as plain text.
		 */
		private String toFormattedOrgPolicy(GString orgPolicy) throws ScriptExecutionException
		{
			StringBuilder parameterizedPolicy = new StringBuilder();
			String[] strings = orgPolicy.getStrings();
			Object[] values = orgPolicy.getValues();
			Map<String, Serializable> valuesMap = new HashMap<>();
			for(int i = 0; i < strings.length; i++)
			{
				parameterizedPolicy.append(strings[i]);
				// This is the same as i < values.length. A GString has one more string part than
				// values, so the last string part gets no placeholder after it. For "name = ${n}
				// and x = ${m}" the parts are "name = ", " and x = " and "", and the result is
				// "name = " + ref(value0) + " and x = " + ref(value1).
				if((i + 1) <= values.length)
				{
					// The index in the parameter name keeps each placeholder paired with its entry
					// in valuesMap. Two values that are equal still get separate names.
					String paramName = "value" + i;
					Object value = values[i];

					// A null value has no data type to derive, so it is rejected here rather than
					// producing an untyped placeholder.
					if(value == null)
						throw new ScriptExecutionException("null-values currently not supported in parameterized org policies.");

					DataType omDataType = DataType.getDataTypeForObject(value);
					if(omDataType == null)
						throw new ScriptExecutionException("Data type not supported in parameterized org policy: " + value.getClass().getName());

					// Integral and floating values are widened to one Java type per data type. For
					// example, Integer 5 becomes Long 5 and Float 1.5f becomes Double 1.5, so the
					// formatter sees a single type for each.
					if(omDataType == DataType.INTEGER)
						value = ((Number) value).longValue();
					else if(omDataType == DataType.FLOAT)
						value = ((Number) value).doubleValue();

					ProcessConstants.AdeptDataType adeptDataType = DataType.toAdeptDataType(omDataType);
					// Only the placeholder text enters the policy string. The value itself goes
					// through valuesMap, so quotes or operators inside a script value are not read
					// as policy syntax.
					parameterizedPolicy.append(new ParameterRef(adeptDataType, paramName).toString());
					valuesMap.put(paramName, (Serializable) value);
				}
			}

			// The formatter combines the placeholder text with the collected values. An empty map
			// is passed when the GString has no embedded values.
			return new OrgPolicySystemDataFormatter().format(parameterizedPolicy.toString(), valuesMap);
		}

		/**
		 * Creates the given entity in the org model and sets its new id.
		 *
		 * @param entity the entity to create
		 * @return the id of the created entity
		 */
		public long create(Entity entity) throws OrgModelException, PasswordPolicyException, DataSourceException
		{
			long newEntityId = orgModelManager.getModelChangeOperations().createEntity(session, entity);
			// The generated id is written back into the caller's object, so the same object can be
			// passed to update or delete afterwards.
			entity.setInteger("id", newEntityId);
			return newEntityId;
		}

		/**
		 * Retrieves the entity with the given id from the org model.
		 *
		 * @param entityType the type of the entity
		 * @param id         the key to query the entity repository
		 * @return the entity with the given key or <code>null</code> if it could not be retrieved
		 * @throws OrgModelException   if the id belongs to a system entity
		 * @throws DataSourceException If the datasource is not accessible
		 */
		public Entity get(EntityType entityType, long id) throws OrgModelException, DataSourceException
		{
			// A negative id is refused outright. Any other lookup failure is turned into a null
			// result below.
			if(id < 0L)
				throw new OrgModelException(OM_MAN_DENIED);
			try
			{
				return orgModelManager.getModelExplorer().getEntity(session, entityType, id);
			} catch(OrgModelException ex)
			{
				return null;
			}
		}

		/**
		 * Saves changes made to the given entity.
		 *
		 * @param entity the entity to save
		 */
		public void update(Entity entity) throws OrgModelException, PasswordPolicyException,
				DataSourceException
		{
			// The system-entity check applies only when the entity carries an id attribute.
			// Without one, the entity is handed to the manager unchecked.
			if(entity.hasIdAttr() && entity.getInteger("id") < 0)
				throw new OrgModelException(OM_MAN_DENIED);
			orgModelManager.getModelChangeOperations().updateEntity(session, entity);
		}

		/**
		 * Deletes the given entity from the org model.
		 *
		 * @param entity the entity to delete
		 */
		public void delete(Entity entity) throws OrgModelException, DataSourceException
		{
			// The system-entity check applies only when the entity carries an id attribute.
			if(entity.hasIdAttr() && entity.getInteger("id") < 0)
				throw new OrgModelException(OM_MAN_DENIED);
			orgModelManager.getModelChangeOperations().deleteEntity(session, entity.getType(),
					entity.getInteger("id"));
		}

		/**
		 * Deletes the entity with the given id from the org model.
		 *
		 * @param entityType the type of the entity
		 * @param id         the key to query the entity repository
		 * @throws OrgModelException   if the id belongs to a system entity or the deletion fails
		 * @throws DataSourceException If the datasource is not accessible
		 */
		public void delete(EntityType entityType, long id) throws OrgModelException, DataSourceException
		{
			// A negative id marks a system entity, so the deletion is refused before the manager
			// is called.
			if(id < 0)
				throw new OrgModelException(OM_MAN_DENIED);
			orgModelManager.getModelChangeOperations().deleteEntity(session, entityType, id);
		}

		/**
		 * Calculates the resolution of the given org policy.
		 *
		 * @param orgPolicy The org policy to be resolved
		 * @return A set specifying the fetched agents.
		 * @throws DataSourceException       if interaction with backend failed
		 * @throws PolicyResolutionException if policy could not be resolved
		 */
		public Set<QualifiedAgent> resolvePolicy(String orgPolicy)
				throws PolicyResolutionException, DataSourceException
		{
			Set<QualifiedAgent> qualAgents = orgModelManager.getPolicyResolution().resolvePolicy(session, orgPolicy);
			// This filters in place, so it relies on the returned set being modifiable. Qualified
			// agents with a negative agent id are dropped.
			qualAgents.removeIf(agent -> agent.getAgentID() < 0);
			return qualAgents;
		}

		/**
		 * Checks whether a relation of the given type exists.
		 *
		 * @param relationType      the type of the relation
		 * @param leftHandEntityId  the left-hand entity's id
		 * @param rightHandEntityId the right-hand entity's id
		 * @return <code>true</code> if the relation exists, <code>false</code> if it does not
		 */
		public boolean hasRelation(RelationType relationType, long leftHandEntityId, long rightHandEntityId)
				throws OrgModelException, DataSourceException
		{
			// Unlike the change operations, this check does not reject negative ids.
			return orgModelManager.getModelExplorer().relationExists(session, relationType, leftHandEntityId,
					rightHandEntityId, false);
		}

		/**
		 * Checks whether a relation of the given type exists.
		 *
		 * @param entityType      the Type of the entity the <code>navFunctionName</code> is for
		 * @param navFunctionName The name of the navFunction to traverse
		 * @param id1             the id of the entity the navFunction starts from
		 * @param id2             the id of the entity the navFunction leads to
		 * @return <code>true</code> if the relation exists, <code>false</code> if it does not
		 */
		public boolean hasRelation(EntityType entityType, String navFunctionName, long id1, long id2) 
				throws OrgModelException, DataSourceException
		{
			NavFunction navFunction = NavFunction.getFunction(entityType, navFunctionName);
			// Nav functions may run against the relation's direction. When one does, the ids are
			// swapped so the relation is always queried as (left-hand, right-hand). For example, a
			// right-to-left function with id1 = 7 and id2 = 3 queries relationExists(type, 3, 7).
			if(!navFunction.isLeftToRight())
			{
				long temp = id1;
				id1 = id2;
				id2 = temp;
			}
			return orgModelManager.getModelExplorer().relationExists(session, navFunction.relationType(), id1, id2, false);
		}

		/**
		 * Adds a relation of the given type from the left-hand entity to the right-hand entity.
		 *
		 * @param relationType      the type of the relation
		 * @param leftHandEntityId  the left-hand entity's id
		 * @param rightHandEntityId the right-hand entity's id
		 */
		public void addRelation(RelationType relationType, long leftHandEntityId, long rightHandEntityId)
				throws OrgModelException, DataSourceException
		{
			// The relation is refused if either end is a system entity.
			if(leftHandEntityId < 0 || rightHandEntityId < 0)
				throw new OrgModelException(OM_MAN_DENIED);
			orgModelManager.getModelChangeOperations().addRelation(session, relationType, leftHandEntityId,
					rightHandEntityId);
		}

		/**
		 * Adds a relation along the given navFunction between the two entities.
		 *
		 * @param entityType      the Type of the entity the <code>navFunctionName</code> is for
		 * @param navFunctionName The name of the navFunction to traverse
		 * @param id1             the id of the entity the navFunction starts from
		 * @param id2             the id of the entity the navFunction leads to
		 */
		public void addRelation(EntityType entityType, String navFunctionName, long id1, long id2)
				throws OrgModelException, DataSourceException
		{
			// Both ids are checked before any swap, so the order of the check and the swap does
			// not matter.
			if(id1 < 0 || id2 < 0)
				throw new OrgModelException(OM_MAN_DENIED);
			NavFunction navFunction = NavFunction.getFunction(entityType, navFunctionName);
			// The ids are swapped into (left-hand, right-hand) order for a right-to-left nav
			// function, as in hasRelation.
			if(!navFunction.isLeftToRight())
			{
				long temp = id1;
				id1 = id2;
				id2 = temp;
			}
			orgModelManager.getModelChangeOperations().addRelation(session, navFunction.relationType(), id1, id2);
		}

		/**
		 * Removes a relation of the given type from the left-hand entity to the right-hand entity.
		 *
		 * @param relationType      the type of the relation
		 * @param leftHandEntityId  the left-hand entity's id
		 * @param rightHandEntityId the right-hand entity's id
		 */
		public void removeRelation(RelationType relationType, long leftHandEntityId, long rightHandEntityId)
				throws OrgModelException, DataSourceException
		{
			// The relation is refused if either end is a system entity.
			if(leftHandEntityId < 0 || rightHandEntityId < 0)
				throw new OrgModelException(OM_MAN_DENIED);
			orgModelManager.getModelChangeOperations().deleteRelation(session, relationType, leftHandEntityId,
					rightHandEntityId);
		}

		/**
		 * Removes a relation along the given navFunction between the two entities.
		 *
		 * @param entityType      the Type of the entity the <code>navFunctionName</code> is for
		 * @param navFunctionName The name of the navFunction to traverse
		 * @param id1             the id of the entity the navFunction starts from
		 * @param id2             the id of the entity the navFunction leads to
		 */
		public void removeRelation(EntityType entityType, String navFunctionName, long id1, long id2)
				throws OrgModelException, DataSourceException
		{
			if(id1 < 0 || id2 < 0)
				throw new OrgModelException(OM_MAN_DENIED);
			NavFunction navFunction = NavFunction.getFunction(entityType, navFunctionName);
			// The ids are swapped into (left-hand, right-hand) order for a right-to-left nav
			// function, as in hasRelation.
			if(!navFunction.isLeftToRight())
			{
				long temp = id1;
				id1 = id2;
				id2 = temp;
			}
			orgModelManager.getModelChangeOperations().deleteRelation(session, navFunction.relationType(), id1, id2);
		}

		/**
		 * Retrieves all entities having a relation of the given type with the entity having the given id.
		 *
		 * @param relationType the type of the relation to use in the search
		 * @param leftToRight  specifies in which direction the relationType should be followed
		 * @param entityId     the id of the entity from which to search for related entities
		 * @return a list of related entities
		 */
		public List<Entity> getRelated(RelationType relationType, boolean leftToRight, long entityId)
				throws OrgModelException, DataSourceException
		{
			return getRelated(relationType, leftToRight, entityId, true);
		}

		/**
		 * Retrieves all entities having a relation of the given type with the entity having the given id.
		 *
		 * @param relationType    the type of the relation to use in the search
		 * @param leftToRight     specifies in which direction the relationType should be followed
		 * @param entityId        the id of the entity from which to search for related entities
		 * @param excludeDisabled whether to exclude disabled entities
		 * @return a list of related entities
		 */
		public List<Entity> getRelated(RelationType relationType, boolean leftToRight, long entityId,
				boolean excludeDisabled) throws OrgModelException, DataSourceException
		{
			EntityType entityType = leftToRight ? relationType.leftHandEntityType() : relationType.rightHandEntityType();
			List<Entity> entities = orgModelManager.getModelExplorer().getRelatedEntities(session, entityType, entityId,
					relationType, leftToRight, excludeDisabled);
			// Related system entities are removed from the result. The start entity's own id is
			// not checked.
			entities.removeIf(entity -> (entity.getInteger("id") < 0));
			return entities;
		}

		/**
		 * Retrieves all entities reachable via the given navFunction from the entity having the given id.
		 *
		 * @param entityType      the Type of the entity the <code>navFunctionName</code> is for
		 * @param navFunctionName The name of the navFunction to traverse
		 * @param entityId     the id of the entity from which to search for related entities
		 * @return a list of related entities
		 */
		public List<Entity> getRelated(EntityType entityType, String navFunctionName, long entityId)
				throws OrgModelException, DataSourceException
		{
			return getRelated(entityType, navFunctionName, entityId, true);
		}

		/**
		 * Retrieves all entities reachable via the given navFunction from the entity having the given id.
		 *
		 * @param entityType      the Type of the entity the <code>navFunctionName</code> is for
		 * @param navFunctionName The name of the navFunction to traverse
		 * @param entityId        the id of the entity from which to search for related entities
		 * @param excludeDisabled whether to exclude disabled entities
		 * @return a list of related entities
		 */
		public List<Entity> getRelated(EntityType entityType, String navFunctionName, long entityId,
				boolean excludeDisabled) throws OrgModelException, DataSourceException
		{
			NavFunction navFunction = NavFunction.getFunction(entityType, navFunctionName);
			List<Entity> entities = orgModelManager.getModelExplorer().getRelatedEntities(session, entityType, entityId,
					navFunction, excludeDisabled);
			// Related system entities are removed from the result, as in the RelationType variant.
			entities.removeIf(entity -> (entity.getInteger("id") < 0));
			return entities;
		}

		/**
		 * The contribution holds no resources of its own, so there is nothing to release here.
		 */
		@Override
		public void _close() throws ScriptEnvironmentException
		{
		}

	}

}
