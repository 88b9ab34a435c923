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
 * This class provides access to the BelleRo OrgModel, for example, for creating new entities and relations,
 * resolving org policies, or, finding agents and roles by names.
 *
 * <p>
 * <b>NOTE:</b>
 * All BelleRo entities in the OrgModel with negative id values
 * are considered system entities and cannot be manipulated by this extension.
 * This also results in those entities not being returned by <code>find</code> and <code>findByName</code>.
 * Also, system entities are omitted from the results of <code>getRelated</code>,
 * and relations from and to any such system entities cannot be added or removed.
 * Note that the super user with id 0 is treated like any other agent and can be found,
 * modified, and deleted like any other agent entity.
 *
 * <p>
 * However, note that this only concerns entities with negative ids.
 * An Entity object that is created externally, i.e., not in the scripting environment,
 * but is (re-)attached to the script, is not considered to be an internal system
 * entity, unless its id is negative.
 *
 * <p>
 * For using this extension, name imports are loaded for the classes
 * <code>Entity</code>, and the static classes <code>EntityType</code> and
 * <code>RelationType</code>.
 *
 * @see Entity
 * @see EntityType
 * @see RelationType
 */
public class OrgModelExtension extends AbstractScriptingExtension {

	public OrgModelExtension() {
		super("orgModel");
	}

	@Override
	public String getDescription() {
		return "Provides access to the AristFlow OrgModel.";
	}

	@Override
	public boolean hasDocumentation() {
		return true;
	}

	@Override
	public Map<String, String> getConfigurationKeys() {
		// This extension has no configuration keys.
		return null;
	}

	@Override
	public Contribution createContribution(ContributionContext context) throws ScriptEnvironmentException {
		try {
			SessionToken session = context.getSession();
			// The manager is looked up once per contribution and is kept for all calls made by
			// that script.
			OrgModelManager omm = context.getServiceAccess().getServiceOfType(
					session, "OrgModelManager", OrgModelManager.class);

			return new OrgModel(session, omm);
		}
		catch (ServiceNotKnownException ex) {
			throw new ScriptEnvironmentException("OrgModelManager could not be found", ex);
		}
	}

	@Override
	public List<String> getClassImports() {
		// Lets scripts name Entity without its package.
		return List.of(Entity.class.getName());
	}

	@Override
	public List<String> getStaticClassImports() {
		// Registered as static imports so that scripts can refer to the entity and relation type
		// constants by their short names.
		return List.of(EntityType.class.getName(), RelationType.class.getName());
	}



	/**
	 * Script-facing view of the org model. Every call runs with the session of the contribution
	 * context. Every write refuses negative ids, and every read that returns entities removes
	 * them.
	 */
	public static class OrgModel implements Contribution {

		private SessionToken session;
		private OrgModelManager orgModelManager;

		/**
		 * Shared message for every refusal caused by a negative entity id.
		 */
		private static final String OM_MAN_DENIED = "System entities and their relations cannot be manipulated by this Scripting Extension.";


		public OrgModel(SessionToken session, OrgModelManager orgModelManager) {
			this.session = session;
			this.orgModelManager = orgModelManager;
		}


		/**
		 * Attempts to find an entity with the specified name and type.
		 * Note that this will return only single matching entities.
		 * If <code>findByName(EntityType.ROLE, "Reviewer")</code> matches more than one
		 * entity, an <code>OrgModelException</code> is thrown. For retrieving all entities with that name use
		 * <code>find</code>, you need to iterate through the list and only keep the entities with the desired name and
		 * eliminate the rest. Use the <code>Entity.getName()</code> method in a loop for that.
		 *
		 * @param entityType Type of entity being searched for. Has to correspond to the type of the Entity used as the return type.
		 * @param name Name of the entity to be found.
		 * @return <code>entity</code> object, <code>null</code> if none was found.
		 * @throws OrgModelException
		 * @throws DataSourceException
		 */
		public Entity findByName(EntityType entityType, String name) throws OrgModelException, DataSourceException {
			// Unlike find, this overload includes disabled entities by default.
			return findByName(entityType, name, false);
		}

		/**
		 * Attempts to find an entity with the specified name and type.
		 * Note that this will return only single matching entities.
		 * If <code>findByName(EntityType.ROLE, "Reviewer")</code> matches more than one
		 * entity, an <code>OrgModelException</code> is thrown. If you want to get all the entities with, use <code>find</code>
		 * and eliminate non matching entities from the resulting list, by using the <code>Entity.getName()</code> method.
		 *
		 * @param entityType Type of entity being searched for. Has to correspond to the type of the Entity used as the return type.
		 * @param name Name of the entity to be found.
		 * @param excludeDisabled If <code>true</code>, the method will not return disabled (but unarchived) entities.
		 * @return <code>entity</code> object, <code>null</code> if none was found.
		 * @throws OrgModelException
		 * @throws DataSourceException
		 */
		public Entity findByName(EntityType entityType, String name, boolean excludeDisabled) throws OrgModelException, DataSourceException {
			if (entityType == EntityType.AGENT) {
				try {
					// Any OrgModelException from this lookup is caught below, and that includes
					// the denial thrown for a negative id. On the agent branch, an unknown name
					// and a system agent therefore both yield null instead of an exception. The
					// match is on the user name, not on the "name" attribute, and excludeDisabled
					// plays no part here.
					Entity agent = orgModelManager.getModelExplorer().getAgentForUserName(session, name);

					if (agent.getInteger("id") < 0)
						throw new OrgModelException(OM_MAN_DENIED);

					return agent;
				} catch (OrgModelException e) {
					return null;
				}
			}
			else {
				// Unlike the agent branch, a system entity found by name raises the denial to the
				// caller instead of returning null. Disabled entities are filtered by the query
				// itself, so excludeDisabled decides whether a disabled duplicate counts towards
				// the ambiguity check.
				List<Entity> entities = orgModelManager.getModelExplorer().getEntities(session, entityType, "name", CmpOperator.EQUAL, name, excludeDisabled, new String[0]);
				if (entities.isEmpty())
					return null;
				// More than one match always fails, even when some of the matches are system
				// entities. Filtering those out first would change which names count as ambiguous.
				if (entities.size() == 1) {
					Entity ret = entities.get(0);
					if (ret.getInteger("id") < 0)
						throw new OrgModelException(OM_MAN_DENIED);
					return ret;
				}
				else
					throw new OrgModelException(String.format("Multiple %s entities found with name '%s'.", entityType, name));
			}
		}

		/**
		 * Executes an org policy and returns the matching entities.
		 *
		 * @param orgPolicy The org policy to execute.
		 * @return Returns a list of <code>Entity</code> objects, containing all entities that
		 * resulted from the execution of the org policy, excluding disabled entities.
		 * @throws OrgModelException
		 * @throws DataSourceException
		 */
		public List<Entity> find(String orgPolicy) throws OrgModelException, PolicyResolutionException, DataSourceException {
			// Disabled entities are excluded by default, which is the opposite of the findByName
			// default.
			return find(orgPolicy, true);
		}

		/**
		 * Executes an org policy and returns the matching entities.
		 *
		 * @param orgPolicy The org policy to execute.
		 * @param excludeDisabled If <code>true</code>, disabled (but unarchived) entities are explicitly excluded from the result list, even when
		 * the org policy tries to explicitly include them. Default: <code>true</code>.
		 * @return Returns a list of <code>Entity</code> objects, containing all entities that
		 * resulted from the execution of the org policy
		 * @throws OrgModelException
		 * @throws DataSourceException
		 */
		public List<Entity> find(String orgPolicy, boolean excludeDisabled) throws OrgModelException, PolicyResolutionException, DataSourceException {
			List<Entity> entities = orgModelManager.getModelExplorer().getEntities(session, orgPolicy, excludeDisabled, new String[0]);
			// The negative-id filter runs after the query, so disabled entities are excluded by
			// the manager while system entities are removed here. The list returned by the manager
			// is modified in place.
			entities.removeIf((Entity e) -> (e.getInteger("id") < 0));
			return entities;
		}

		/**
		 * Executes an org policy and returns the matching entities.
		 * All <code>gstring</code> parameters interpolated into the string are considered being
		 * parameterized parts and will therefore end up in the <code>params</code> array of
		 * the method call.
		 *
		 * @param orgPolicy The org policy to execute. Parameterizable strings can just be used in placeholders. They will be resolved and transferred automatically.
		 * @return Returns a list of <code>Entity</code> objects, containing all entities that
		 * resulted from the execution of the org policy, excluding disabled entities.
		 * @throws ScriptExecutionException
		 * @throws OrgModelException
		 * @throws DataSourceException
		 */
		public List<Entity> find(GString orgPolicy) throws ScriptExecutionException, OrgModelException, PolicyResolutionException, DataSourceException {
			return find(orgPolicy, true);
		}

		/**
		 * Executes an org policy and returns the matching entities.
		 * All <code>gstring</code> parameters interpolated into the string are considered being
		 * parameterized parts and will therefore end up in the <code>params</code> array of
		 * the method call.
		 *
		 * @param orgPolicy The org policy to execute. Parameterizable strings can just be used in placeholders. They will be resolved and transferred automatically.
		 * @param excludeDisabled If <code>true</code>, disabled (but unarchived) entities are explicitly excluded from the result list, even when
		 * the org policy tries to explicitly include them. Default: <code>true</code>.
		 * @return Returns a list of <code>Entity</code> objects, containing all entities that
		 * resulted from the execution of the org policy
		 * @throws ScriptExecutionException
		 * @throws OrgModelException
		 * @throws DataSourceException
		 */
		public List<Entity> find(GString orgPolicy, boolean excludeDisabled) throws ScriptExecutionException, OrgModelException, PolicyResolutionException, DataSourceException {
			String formattedPolicy = toFormattedOrgPolicy(orgPolicy);
			return find(formattedPolicy, excludeDisabled);
		}

		/**
		 * Executes an org policy. However, it only returns actual agents matching the query.
		 * Contrary to <code>find</code>, this is thus a safe solution to find agents since it
		 * does not return any of the dreaded system agents.
		 *
		 * @param orgPolicy The org policy to execute.
		 * @return Returns a list of <code>Entity</code> objects of type <code>EntityType.AGENT</code>,
		 * containing all of those entities that resulted from the execution of the org policy.
		 * @throws PolicyResolutionException
		 * @throws DataSourceException
		 */
		public List<Entity> findAgents(String orgPolicy) throws PolicyResolutionException, DataSourceException {
			// Agents are resolved through the policy resolution, not through the model explorer.
			// Each remaining agent is then loaded with its own lookup, which is one extra call per
			// agent. An OrgModelException from any single lookup aborts the whole call.
			Set<QualifiedAgent> resolvedPolicy = orgModelManager.getPolicyResolution().resolvePolicy(session, orgPolicy);
			List<Entity> agents = new ArrayList<>();
			for (QualifiedAgent qa : resolvedPolicy) {
				// Id 0, the super user, is kept; only negative ids are skipped.
				if (qa.getAgentID() >= 0)
					agents.add(orgModelManager.getModelExplorer().getEntity(session, EntityType.AGENT, qa.getAgentID(), new String[0]));
			}
			return agents;
		}

		/**
		 * Executes an org policy. However, it only returns actual agents matching the query.
		 * Contrary to <code>find</code>, this is thus a safe solution to find agents since it
		 * does not return any of the dreaded system agents.
		 * All <code>gstring</code> parameters interpolated into the string are considered being
		 * parameterized parts and will therefore end up in the <code>params</code> array of
		 * the method call.
		 *
		 * @param orgPolicy The org policy to execute. Parameterizable strings can just be used in placeholders. They will be resolved and transferred automatically.
		 * @return Returns a list of <code>Entity</code> objects of type <code>EntityType.AGENT</code>,
		 * containing all of those entities that resulted from the execution of the org policy.
		 * @throws ScriptExecutionException
		 * @throws PolicyResolutionException
		 * @throws DataSourceException
		 */
		public List<Entity> findAgents(GString orgPolicy) throws ScriptExecutionException, PolicyResolutionException, DataSourceException {
			String formattedPolicy = toFormattedOrgPolicy(orgPolicy);
			return findAgents(formattedPolicy);
		}

		/*
		 * Helper method. Turns the GString into an org policy in which every
		 * interpolated value is passed as a parameter.
		 */
		private String toFormattedOrgPolicy(GString orgPolicy) throws ScriptExecutionException {
			StringBuilder parameterizedPolicy = new StringBuilder();
			String[] strings = orgPolicy.getStrings();
			Object[] values = orgPolicy.getValues();
			Map<String, Serializable> valuesMap = new HashMap<>();

			for (int i = 0; i < strings.length; i++) {
				parameterizedPolicy.append(strings[i]);
				// A GString holds one more literal part than values: for "a ${x} b ${y}" the
				// strings are ["a ", " b ", ""] and the values are [x, y]. A reference is
				// therefore appended after every literal part except the last, and the final part
				// may be empty.
				if (i+1 <= values.length) {
					// Parameter names follow the value index, so the example above gives "value0"
					// and "value1". The same name is used for the reference and for the map key,
					// and the formatter depends on the two matching.
					String paramName = new StringBuilder("value").append(i).toString();
					Object value = values[i];

					// Null has no org model data type, so it cannot be turned into a typed
					// reference.
					if (value == null) {
						throw new ScriptExecutionException("null-values currently not supported in parameterized org policies.");
					}

					// Integer and float numbers are normalised to Long and Double.
					DataType omDataType = DataType.getDataTypeForObject(value);

					if (omDataType == null)
						throw new ScriptExecutionException(new StringBuilder("Data type not supported in parameterized org policy: ")
																			.append(value.getClass().getName())
																			.toString());
					// The value is widened so that its Java type fits the long or double type of
					// the data type. For example, Integer 5 becomes Long 5 and Float 1.5f becomes
					// Double 1.5.
					if (omDataType == DataType.INTEGER) {
						value = ((Number)value).longValue();
					} else if (omDataType == DataType.FLOAT) {
						value = ((Number)value).doubleValue();
					}

					ProcessConstants.AdeptDataType adeptDataType = DataType.toAdeptDataType(omDataType);
					parameterizedPolicy.append(new ParameterRef(adeptDataType, paramName).toString());
					valuesMap.put(paramName, (Serializable)value);
				}
			}
			// The formatter receives the policy with its parameter references together with the
			// values keyed by the same names. Its result is passed to find(String) or
			// findAgents(String) like any hand-written policy, so the system-entity filtering
			// there still applies.
			return new OrgPolicySystemDataFormatter().format(parameterizedPolicy.toString(), valuesMap);
		}

		/**
		 * Persists the new <code>entity</code> and returns its internal ID.
		 *
		 * @param entity The entity to persist
		 * @return The newly generated ID of the entity (which is also set as the id of <code>entity</code>).
		 * @throws OrgModelException
		 * @throws PasswordPolicyException
		 * @throws DataSourceException
		 */
		public long create(Entity entity) throws OrgModelException, PasswordPolicyException, DataSourceException {
			long newEntityId = orgModelManager.getModelChangeOperations().createEntity(session, entity);

			// The generated id is written back into the passed entity, so a later update or delete
			// with the same object addresses the new record.
			entity.setInteger("id", newEntityId);

			return newEntityId;
		}

		/**
		 * Re-requests an Entity by its <code>type</code> and <code>id</code>.
		 *
		 * @param entityType
		 * @param id
		 * @return The <code>Entity</code> object requested by its <code>type</code>
		 * and <code>id</code>. Returns null if non existent. For system entities
		 * (entities with negative IDs) an <code>OrgModelException</code> is thrown.
		 * @throws OrgModelException
		 * @throws DataSourceException
		 */
		public Entity get(EntityType entityType, long id) throws OrgModelException, DataSourceException {
			// Negative ids are rejected before the lookup, so they raise the denial instead of
			// returning null. Any OrgModelException from the lookup itself, not only "not found",
			// turns into null.
			if (id < 0)
				throw new OrgModelException(OM_MAN_DENIED);
			try {
				return orgModelManager.getModelExplorer().getEntity(session, entityType, id, new String[0]);
			} catch (OrgModelException e) {
				return null;
			}
		}

		/**
		 * Updates the <code>entity</code> in persistence.
		 *
		 * @param entity
		 * @throws OrgModelException
		 * @throws PasswordPolicyException
		 * @throws DataSourceException
		 */
		public void update(Entity entity) throws OrgModelException, PasswordPolicyException, DataSourceException {
			// An entity without an id attribute skips the system check and is passed straight to
			// the manager.
			if (entity.hasIdAttr() && entity.getInteger("id") < 0)
				throw new OrgModelException(OM_MAN_DENIED);

			orgModelManager.getModelChangeOperations().updateEntity(session, entity);
		}

		/**
		 * Deletes the <code>entity</code>
		 *
		 * @param entity
		 * @throws OrgModelException
		 * @throws DataSourceException
		 */
		public void delete(Entity entity) throws OrgModelException, DataSourceException {
			// The denial is raised only when an id attribute is present; otherwise the id is read
			// for the delete call without this check.
			if (entity.hasIdAttr() && entity.getInteger("id") < 0)
				throw new OrgModelException(OM_MAN_DENIED);

			orgModelManager.getModelChangeOperations().deleteEntity(session, entity.getType(), entity.getInteger("id"));
		}

		/**
		 * Deletes an Entity by its <code>entityType</code> and <code>id</code>.
		 *
		 * @param entityType
		 * @param id
		 * @throws OrgModelException
		 * @throws DataSourceException
		 */
		public void delete(EntityType entityType, long id) throws OrgModelException, DataSourceException {
			// Id 0 passes, so the super user can be deleted like any other agent.
			if (id < 0)
				throw new OrgModelException(OM_MAN_DENIED);

			orgModelManager.getModelChangeOperations().deleteEntity(session, entityType, id);
		}

		/**
		 * Resolves a raw org policy.
		 *
		 * @param orgPolicy The org policy to execute.
		 * @return Set of <code>QualifiedAgents</code> that were matching the org policy,
		 * without system agents.
		 * @throws PolicyResolutionException
		 * @throws DataSourceException
		 */
		public Set<QualifiedAgent> resolvePolicy(String orgPolicy) throws PolicyResolutionException, DataSourceException {
			Set<QualifiedAgent> qualAgents = orgModelManager.getPolicyResolution().resolvePolicy(session, orgPolicy);
			// Only negative agent ids are removed; the rest of the resolved set is returned as the
			// manager built it, modified in place.
			qualAgents.removeIf((QualifiedAgent qa) -> (qa.getAgentID() < 0));
			return qualAgents;
		}

		/**
		 * Checks if both entities have relation of <code>relationType</code> to each other.
		 * Note that the direction of the relation matters.
		 *
		 * @param relationType Type of relation to be analyzed.
		 * @param leftHandEntityId Left hand side entity of the relation.
		 * @param rightHandEntityId Right hand side entity of the relation.
		 * @return <code>True</code> if the relation exists. <code>False</code> if not.
		 * @throws OrgModelException
		 * @throws DataSourceException
		 */
		public boolean hasRelation(RelationType relationType, long leftHandEntityId, long rightHandEntityId) throws OrgModelException, DataSourceException {
			// Reading a relation is not restricted, so system entity ids are accepted here, unlike
			// in addRelation and removeRelation.
			return orgModelManager.getModelExplorer().relationExists(session, relationType, leftHandEntityId, rightHandEntityId, false);
		}

		/**
		 * Checks if both entities have relation to each other.
		 * Note that the definition of the navigation function, which provides both entity types,
		 * and defines the direction of the relationship, needs to be known.
		 *
		 * @param entityType Class of entity on which the navigation function can be applied.
		 * @param navFunctionName Navigation function leading from the entity to the related one.
		 * @param id1 ID of entity which the navigation function is called on.
		 * @param id2 ID of entity found when calling the navigation function on the first one.
		 * @return <code>True</code> if the relation exists. <code>False</code> if not.
		 * @throws OrgModelException
		 * @throws DataSourceException
		 */
		public boolean hasRelation(EntityType entityType, String navFunctionName, long id1, long id2) throws OrgModelException, DataSourceException {
			NavFunction navFunction = NavFunction.getFunction(entityType, navFunctionName);

			// The relation is always queried left-hand id first. A navigation function that runs
			// right to left has its ids swapped. For example, id1 = 7 and id2 = 3 become a query
			// for (3, 7).
			if (!navFunction.isLeftToRight()) {
				long temp = id1;
				id1 = id2;
				id2 = temp;
			}

			return orgModelManager.getModelExplorer().relationExists(session, navFunction.relationType(), id1, id2, false);
		}

		/**
		 * Adds a relation of <code>relationType</code> between two entities.
		 * Note that the direction of the relation matters.
		 * Can cause cardinality violations
		 *
		 * @param relationType Type of relation to be added.
		 * @param leftHandEntityId Left hand side entity of the relation.
		 * @param rightHandEntityId Right hand side entity of the relation.
		 * @throws OrgModelException
		 * @throws DataSourceException
		 */
		public void addRelation(RelationType relationType, long leftHandEntityId, long rightHandEntityId) throws OrgModelException, DataSourceException {
			if (leftHandEntityId < 0 || rightHandEntityId < 0)
				throw new OrgModelException(OM_MAN_DENIED);

			orgModelManager.getModelChangeOperations().addRelation(session, relationType, leftHandEntityId, rightHandEntityId);
		}

		/**
		 * Adds a relation via a navigation function between two entities.
		 * Can cause cardinality violations.
		 *
		 * @param entityType Class of entity on which the navigation function can be applied.
		 * @param navFunctionName Navigation function name leading from the entity to the related one.
		 * @param id1 ID of entity which the navigation function is called on.
		 * @param id2 ID of entity found when calling the navigation function on the first one.
		 * @throws OrgModelException
		 * @throws DataSourceException
		 */
		public void addRelation(EntityType entityType, String navFunctionName, long id1, long id2) throws OrgModelException, DataSourceException {
			// Both ids are checked before the swap, so the order of the check has no effect.
			if (id1 < 0 || id2 < 0)
				throw new OrgModelException(OM_MAN_DENIED);

			NavFunction navFunction = NavFunction.getFunction(entityType, navFunctionName);

			if (!navFunction.isLeftToRight()) {
				long temp = id1;
				id1 = id2;
				id2 = temp;
			}

			orgModelManager.getModelChangeOperations().addRelation(session, navFunction.relationType(), id1, id2);
		}

		/**
		 * Removes a relation of <code>relationType</code> between two entities.
		 * Note that the direction of the relation matters.
		 * Can create cardinality violations.
		 *
		 * @param relationType Type of relation to be removed.
		 * @param leftHandEntityId Left hand side entity of the relation.
		 * @param rightHandEntityId Right hand side entity of the relation.
		 * @throws OrgModelException
		 * @throws DataSourceException
		 */
		public void removeRelation(RelationType relationType, long leftHandEntityId, long rightHandEntityId) throws OrgModelException, DataSourceException {
			if (leftHandEntityId < 0 || rightHandEntityId < 0)
				throw new OrgModelException(OM_MAN_DENIED);

			orgModelManager.getModelChangeOperations().deleteRelation(session, relationType, leftHandEntityId, rightHandEntityId);
		}

		/**
		 * Removes a relation via a navigation function between two entities.
		 * Can create cardinality violations
		 *
		 * @param entityType Class of entity on which the navigation function can be applied.
		 * @param navFunctionName Navigation function leading from the entity to the related one.
		 * @param id1 ID of entity which the navigation function is called on.
		 * @param id2 ID of entity found when calling the navigation function on the first one.
		 * @throws OrgModelException
		 * @throws DataSourceException
		 */
		public void removeRelation(EntityType entityType, String navFunctionName, long id1, long id2) throws OrgModelException, DataSourceException {
			if (id1 < 0 || id2 < 0)
				throw new OrgModelException(OM_MAN_DENIED);

			NavFunction navFunction = NavFunction.getFunction(entityType, navFunctionName);

			if (!navFunction.isLeftToRight()) {
				long temp = id1;
				id1 = id2;
				id2 = temp;
			}

			orgModelManager.getModelChangeOperations().deleteRelation(session, navFunction.relationType(), id1, id2);
		}

		/**
		 * Returns all entities having relation of <code>relationType</code> with <code>entityId</code>.
		 *
		 * @param relationType Relation type on which the entity relations should be explored.
		 * @param leftToRight If true, entity will be analyzed from left to right
		 * @param entityId ID of entity which entity relations should be found for.
		 * @return A list of <code>Entity</code> objects, containing all entities that
		 * have relation with <code>entityId</code>, excluding disabled entities.
		 * @throws OrgModelException
		 * @throws DataSourceException
		 */
		public List<Entity> getRelated(RelationType relationType, boolean leftToRight, long entityId) throws OrgModelException, DataSourceException {
			return getRelated(relationType, leftToRight, entityId, true);
		}

		/**
		 * Returns all entities having relation of <code>relationType</code> with <code>entityId</code>.
		 *
		 * @param relationType Relation type on which the entity relations should be explored.
		 * @param leftToRight If true, entity will be analyzed from left to right
		 * @param entityId ID of entity which entity relations should be found for.
		 * @param excludeDisabled If <code>true</code>, disabled (but unarchived) entities are explicitly excluded from the result list.
		 * @return A list of <code>Entity</code> objects, containing all entities that
		 * have relation with <code>entityId</code>.
		 * @throws OrgModelException
		 * @throws DataSourceException
		 */
		public List<Entity> getRelated(RelationType relationType, boolean leftToRight, long entityId, boolean excludeDisabled) throws OrgModelException, DataSourceException {
			// The type passed with entityId is the type of the starting entity: the left-hand type
			// when exploring left to right, otherwise the right-hand type.
			EntityType entityType = leftToRight ? relationType.leftHandEntityType() : relationType.rightHandEntityType();

			// entityId itself is not checked, so relations of a system entity can be explored.
			// Only the system entities among the results are dropped.
			List<Entity> entities = orgModelManager.getModelExplorer().getRelatedEntities(session, entityType, entityId, relationType, leftToRight,  excludeDisabled, new String[0]);
			entities.removeIf((Entity e) -> (e.getInteger("id") < 0));
			return entities;
		}

		/**
		 * Returns all entities related with <code>entityId</code> via the navigation function <code>navFunctionName</code>.
		 *
		 * @param entityType Entity type on which the navigation function can be applied.
		 * @param navFunctionName Navigation function leading from the entity to the related ones.
		 * @param entityId ID of entity which the navigation function is called on.
		 * @return A list of <code>Entity</code> objects, containing all entities that
		 * have relation with <code>entityId</code>, excluding disabled entities.
		 * @throws OrgModelException
		 * @throws DataSourceException
		 */
		public List<Entity> getRelated(EntityType entityType, String navFunctionName, long entityId) throws OrgModelException, DataSourceException {
			return getRelated(entityType, navFunctionName, entityId, true);
		}

		/**
		 * Returns all entities related with <code>entityId</code> via the navigation function <code>navFunctionName</code>.
		 *
		 * @param entityType Entity type on which the navigation function can be applied.
		 * @param navFunctionName Navigation function leading from the entity to the related ones.
		 * @param entityId ID of entity which the navigation function is called on.
		 * @param excludeDisabled If <code>true</code>, disabled (but unarchived) entities are explicitly excluded from the result list.
		 * @return A list of <code>Entity</code> objects, containing all entities that
		 * have relation with <code>entityId</code>.
		 * @throws OrgModelException
		 * @throws DataSourceException
		 */
		public List<Entity> getRelated(EntityType entityType, String navFunctionName, long entityId, boolean excludeDisabled) throws OrgModelException, DataSourceException {
			NavFunction navFunction = NavFunction.getFunction(entityType, navFunctionName);

			// The navigation function carries both the relation type and the direction, so no
			// direction flag is passed here, unlike the RelationType overload.
			List<Entity> entities = orgModelManager.getModelExplorer().getRelatedEntities(session, entityType, entityId, navFunction, excludeDisabled, new String[0]);
			entities.removeIf((Entity e) -> (e.getInteger("id") < 0));
			return entities;
		}

		@Override
		public void _close() throws ScriptEnvironmentException {
			// Nothing to release.
		}

	}

}
