package de.bellero.adept2.core.orgmodelmanager.extension.filero;

import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.orgmodelmanager.AttributeMetaData;
import de.bellero.adept2.core.orgmodelmanager.OrgModelException;
import de.bellero.adept2.core.orgmodelmanager.extension.OrgModelSyncAccess;
import de.bellero.adept2.model.orgmodel.Entity;
import de.bellero.adept2.model.orgmodel.EntityType;
import de.bellero.adept2.model.orgmodel.RelationType;
import de.bellero.adept2.util.CollectionTools;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.types.Pair;
import de.bellero.filero.datasource.FileroUser;
import de.bellero.filero.datasource.FileroUserGroup;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Synchronises the FILERO data source with the organisation model.
 * <p>
 * Groups/users of FILERO will result in roles/agents in the org model. Furthermore, the org position description
 * relations for each group will be created. For each group, a role is created which resembles the group name and
 * description. Each role has corresponding org position descriptions for the agents of all group members.
 */
public class SynchroniseFileroData implements BiConsumer<Long, SessionToken> {

    /**
     * The logger used by this class.
     */
    protected final Logger logger;

    /**
     * The FILERO extension providing the FILERO data. So this object may not be <code>null</code>.
     */
    protected final FileroExtension fileroExt;

    /**
     * The name of the FILERO data source to which to synchronise with.
     */
    protected final String fdsName;

    /**
     * The organisation model synchronisation access to the org model manager.
     */
    protected final OrgModelSyncAccess omsa;

    /**
     * @param fileroExt The FILERO extension providing the FILERO data.
     * @param fdsName The name of the FILERO data source to which to synchronise with.
     * @param omsa The organisation model synchronisation access to the org model manager.
     * @param logService The log service providing the logger.
     */
    protected SynchroniseFileroData(FileroExtension fileroExt, String fdsName, OrgModelSyncAccess omsa,
            LogService logService) {
        // getClass() gives a subclass its own logger name.
        this.logger = logService.getClassSpecificJulLogger(getClass());
        this.fileroExt = fileroExt;
        this.fdsName = fdsName;
        this.omsa = omsa;
    }

    @Override
    public void accept(Long syncRun, SessionToken session) {
        // This is done before any group or user is read in this run.
        fileroExt.invalidatePrincipalCache(session);

        if (logger.isLoggable(Level.INFO)) {
            // "%,d" uses grouping separators, so run 12345 is printed as "12,345" in an English
            // locale.
            String msg = "Synchronising org model with FILERO data source '%s', this is run %,d.";
            msg = String.format(msg, fdsName, syncRun);
            logger.info(msg);
        }

        try {
            /*
             * The map maps the role IDs of synchronised groups to the corresponding Pair: The group name (not the role
             * name) maps to a collection of user names of the users which are members of the group.
             */
            Map<Long, Pair<String, Collection<String>>> groups = synchroniseGroups(session, syncRun);

            // Cancellation is only checked between the phases, so a phase that has started always
            // runs to completion. Thread.interrupted() also clears the interrupt flag.
            if (Thread.interrupted()) {
                String msg = "FILERO synchronisation was cancelled after synchronising groups"
                        + " but before synchronising users.";
                throw new InterruptedException(msg);
            }

            /*
             * The map maps the user names to the agent and the org position ID. So it may be used to determine the org
             * positions relevant for a group/role.
             */
            Map<String, Pair<Long, Long>> agentMap = synchroniseUsers(session, syncRun);

            if (Thread.interrupted()) {
                String msg = "FILERO synchronisation was cancelled after synchronising groups and agents"
                        + " but but before synchronising relations.";
                throw new InterruptedException(msg);
            }

            // Relations need both maps: role IDs from the groups phase and org position IDs from
            // the users phase. This is why the phases run in this order.
            synchroniseRelations(session, groups, agentMap, syncRun);
        } catch (InterruptedException e) {
            if (logger.isLoggable(Level.WARNING)) {
                String msg = "Synchronising org model with FILERO at '%s'" + " run %,d has been interrupted.";
                msg = String.format(msg, fdsName, syncRun);
                logger.warning(msg);
            }
        } catch (DataSourceException | RuntimeException ex) {
            // An OrgModelException from reading the entities of previous runs also ends up in this
            // handler. The whole run then stops and the later phases are skipped.
            String msg = "An error occurred while synchronising the org model with FILERO."
                    + " Synchronisation run %,d aborted.";
            msg = String.format(msg, syncRun);
            logger.log(Level.SEVERE, msg, ex);
        }
    }

    /**
     * Synchronises the groups of the FILERO data source with the given synchronisation run ID and returns the IDs
     * of the synchronised roles and the members of each group.
     *
     * @param session The session to be used to query the organisation model.
     * @param syncRun The synchronisation run ID to be used during the synchronisation.
     * @return A map which maps the role IDs of the synchronised groups to the corresponding group names and set of user
     *         names.
     * @throws DataSourceException If reading the FILERO user group data fails.
     * @throws OrgModelException If role can not be queried from the organisation model.
     */
    protected Map<Long, Pair<String, Collection<String>>> synchroniseGroups(SessionToken session,
            long syncRun) throws DataSourceException, OrgModelException {
        // read all known FILERO roles from org model
        Map<String, ? extends Entity> roles = CollectionTools.transformCollToMap(
                omsa.getEntitiesFromPreviousRuns(session, EntityType.ROLE, false),
                e -> new Pair<>(e.getString("syncUid"), e));

        // read FILERO groups
        Collection<? extends FileroUserGroup> groups = fileroExt.getAllGroups(session);
        Map<Long, Pair<String, Collection<String>>> ret = new HashMap<>(groups.size());
        for (FileroUserGroup group : groups) {
            String groupName = group.getName();
            // For a group with ID 42 this gives "Group_42", which is the same key as the "syncUid"
            // read from roles of previous runs.
            String uid = new StringBuilder("Group_").append(group.getId()).toString();
            // Matching uses the FILERO ID, not the name, so renaming a group keeps its role.
            // Whatever is left in the map after this loop has no group any more and is deleted
            // below. If a group ID appears twice, the second one finds nothing here and a further
            // role is created.
            Entity role = roles.remove(uid);
            if (role != null) {
                // Only the description is kept in step for existing roles, and a null description
                // clears the stored value. The other group attributes are written only when the
                // role is created.
                setStringValueIfChanged(role, "description", group, fileroExt.groupFunctions);
                // The role is added to the result before the update, so its relations are still
                // synchronised even if the update below fails.
                ret.put(role.getInteger("id"), new Pair<>(groupName, group.getMembers()));

                // A role disabled earlier is enabled again when its group reappears; 0 or less
                // counts as disabled.
                if (0 >= role.getInteger("enabled")) {
                    role.setInteger("enabled", 1L);
                }
                try {
                    // The update is sent even when nothing changed. If it fails, the role keeps
                    // its old values but is still part of the result.
                    omsa.updateEntity(session, role);
                } catch (OrgModelException ome) {
                    if (logger.isLoggable(Level.WARNING)) {
                        String msg = "The role '%s' with ID %d could not be updated"
                                + " in the org model in synchronisation run %,d."
                                + " The role remains unchanged and may be changed in the next run.";
                        msg = String.format(msg, groupName, role.getInteger("id"), syncRun);
                        logger.log(Level.WARNING, msg, ome);
                    }
                }
            } else {
                // group is not known, create it
                role = new Entity(EntityType.ROLE, fileroExt.roleAttrs.size() + 1);
                role.setString("syncUid", uid);

                for (Map.Entry<String, Function<FileroUserGroup, String>> attrValue : fileroExt.groupFunctions.entrySet()) {
                    String value = attrValue.getValue().apply(group);
                    // Null values are not set, so the new role simply lacks those attributes.
                    if (value != null) {
                        role.setString(attrValue.getKey(), value);
                    }
                }

                try {
                    // If creation fails the group is missing from the result, so no relations are
                    // created for it in this run.
                    ret.put(omsa.createEntity(session, role), new Pair<>(groupName, group.getMembers()));
                } catch (OrgModelException ome) {
                    if (logger.isLoggable(Level.WARNING)) {
                        String msg = "The role '%s' with ID %d could not be created"
                                + " in the org model in synchronisation run %,d."
                                + " The role may be created in the next run.";
                        msg = String.format(msg, groupName, role.getInteger("id"), syncRun);
                        logger.log(Level.WARNING, msg, ome);
                    }
                }
            }
        }

        // The roles which remain in the map have no group in FILERO anymore, disable/delete them in the org model.
        for (Map.Entry<String, ? extends Entity> entry : roles.entrySet()) {
            Entity role = entry.getValue();

            try {
                // This covers roles whose group no longer exists in FILERO. If it fails, the role
                // stays and deletion is tried again in the next run.
                omsa.deleteEntity(session, role);
            } catch (OrgModelException ome) {
                if (logger.isLoggable(Level.WARNING)) {
                    String msg = "The role '%1$s' with ID %2$d could not be disabled in or deleted from the org model"
                            + " in synchronisation run %3$,d."
                            + " The role may be disabled or deleted in the next run.";
                    msg = String.format(msg, role.getString("userName"), role.getInteger("id"), syncRun);
                    logger.log(Level.WARNING, msg, ome);
                }
            }
        }

        return ret;
    }

    /**
     * Synchronises the users of the FILERO data source with the given synchronisation run ID and returns the map
     * which maps each user name to the pair of agent ID and org position ID in the organisation model.
     *
     * @param session The session to be used to query the organisation model.
     * @param syncRun The synchronisation run ID to be used during the synchronisation.
     * @return A map which maps the agent names to the corresponding agent and org position ID.
     * @throws DataSourceException If reading the FILERO user data fails.
     * @throws OrgModelException If agents can not be queried from the organisation model.
     */
    protected Map<String, Pair<Long, Long>> synchroniseUsers(SessionToken session,
            long syncRun) throws DataSourceException, OrgModelException {

        // retrieve attribute meta data from org model
        AttributeMetaData amd = omsa.getAttributeMetaData(session, EntityType.AGENT);
        // read the FILERO agents from the org model
        Map<String, ? extends Entity> agents = CollectionTools.transformCollToMap(
                omsa.getEntitiesFromPreviousRuns(session, EntityType.AGENT, false),
                e -> new Pair<>(e.getString("syncUid"), e));

        // read FILERO users
        Collection<? extends FileroUser> users = fileroExt.getAllUsers(session);
        Map<String, Pair<Long, Long>> ret = new HashMap<>(users.size());
        for (FileroUser user : users) {
            // Deleted users are skipped before their agent is taken out of the agents map, so such
            // an agent is left there and is deleted with the agents that have no user at all.
            if (user.isDeleted()) {
                continue;
            }

            String userName = user.getUserName();
            String uid = new StringBuilder("User_").append(user.getId()).toString();
            Entity agent = agents.remove(uid);

            // The FILERO flag is mapped to 1/0, and "enabled" is its complement: a disabled user
            // gives disabled = 1 and enabled = 0.
            long disabled = user.isDisabled() ? 1 : 0;
            boolean create = (agent == null);
            if (create) {
                agent = new Entity(EntityType.AGENT, fileroExt.agentAttrs.size() + 2);
                agent.setString("syncUid", uid);
            }
            // The value is written only for new agents or when it differs, so unchanged agents
            // keep their stored value.
            if (create || 1 - disabled != agent.getInteger("enabled")) {
                agent.setInteger("enabled", 1 - disabled);
            }

            for (String attrName : fileroExt.agentAttrs.keySet()) {
                if ("disabled".equals(attrName)) {
                    // "disabled" is written only if the agent attribute metadata of the org model
                    // defines it. Both numeric flags skip the string handling below through
                    // "continue".
                    if (amd.get("disabled") != null) {
                        // The containsAttribute check keeps getInteger from reading an attribute
                        // the agent does not have yet.
                        if (create || !agent.containsAttribute("disabled") || disabled != agent.getInteger(attrName)) {
                            agent.setInteger("disabled", disabled);
                        }
                    }
                    continue;
                } else if ("fieldSearchDisabled".equals(attrName)) {
                    long searchDisabled = user.isFieldSearchDisabled() ? 1 : 0;
                    if (create || searchDisabled != agent.getInteger(attrName)) {
                        agent.setInteger(attrName, searchDisabled);
                    }
                    continue;
                }

                // New agents leave null values unset, while existing agents have their value
                // cleared when FILERO supplies null.
                if (create) {
                    setNotNullValue(agent, attrName, user, fileroExt.userFunctions);
                } else {
                    setStringValueIfChanged(agent, attrName, user, fileroExt.userFunctions);
                }
            }

            try {
                Pair<Long, Long> idPair;
                if (create) {
                    idPair = omsa.createAgent(session, agent);
                } else {
                    idPair = omsa.updateAgent(session, agent);
                }

                // Only agents created or updated successfully are put in the result, so users that
                // failed get no role relations below.
                ret.put(userName, idPair);
            } catch (OrgModelException ome) {
                if (logger.isLoggable(Level.WARNING)) {
                    String msg = "The agent '%1$s' %2$sor the corresponding org position could not be %3$s"
                            + " in the org model in synchronisation run %4$,d."
                            + " The agent/org position may be %3$s in the next run.";
                    if (create) {
                        msg = String.format(msg, userName, "", "created", syncRun);
                    } else {
                        msg = String.format(msg, userName, String.format("with ID %1$d ", agent.getInteger("id")),
                                "updated", syncRun);
                    }
                    logger.log(Level.WARNING, msg, ome);
                }
            }
        }

        // The agents which remain in the map have no user in FILERO anymore, disable/delete them
        for (Map.Entry<String, ? extends Entity> entry : agents.entrySet()) {
            Entity agent = entry.getValue();

            if (logger.isLoggable(Level.FINE)) {
                String msg = "Agent '%s' with ID %d is no longer in FILERO. Disabling in/deleting from org model.";
                msg = String.format(msg, agent.getString("userName"), agent.getInteger("id"));
                logger.fine(msg);
            }

            try {
                // If deleting the agent or its org position fails, the agent stays enabled until a
                // later run succeeds.
                omsa.deleteAgent(session, agent);
            } catch (OrgModelException ome) {
                if (logger.isLoggable(Level.WARNING)) {
                    String msg = "The agent '%s' with ID %d or the generated org position could not be deleted"
                            + " from the org model in synchronisation run %,d."
                            + " The agent remains enabled and may be deleted in the next run.";
                    msg = String.format(msg, agent.getString("userName"), agent.getInteger("id"), syncRun);
                    logger.log(Level.WARNING, msg, ome);
                }
            }
        }

        return ret;
    }

    /**
     * Synchronises the org position description relations of the organisation model.
     *
     * @param session The session used to query the relations from the organisation model.
     * @param groups The map which maps the IDs of the synchronised groups (as stored in the org model) to the
     *        corresponding group name and the collection of user or agent names (<i>not</i> org positions).
     * @param agentMap The map which maps user names to the corresponding agent and org position ID it is related to.
     * @param syncUpdateId The synchronisation run ID which is used as the update ID during the synchronisation.
     * @throws DataSourceException If reading/writing from the data sources fails.
     */
    protected void synchroniseRelations(SessionToken session, Map<Long, Pair<String, Collection<String>>> groups,
            Map<String, Pair<Long, Long>> agentMap, long syncUpdateId) throws DataSourceException {
        for (Map.Entry<Long, Pair<String, Collection<String>>> group : groups.entrySet()) {
            long roleId = group.getKey().longValue();
            // This is a copy, so the removals below leave the group's own member collection
            // untouched. Duplicate names collapse into one entry.
            Collection<String> members = new HashSet<>(group.getValue().getSecond());

            // read current org position descriptions
            Collection<Entity> orgPosEnts;
            try {
                orgPosEnts = omsa.getRelatedEntities(session, RelationType.ORG_POSITION_DESCRIPTION, false, roleId,
                        false);
            } catch (OrgModelException ome) {
                // If reading fails, no description is assumed to exist, so every member is added
                // again below. Adding fails for descriptions that already exist.
                orgPosEnts = Collections.emptySet();
                if (logger.isLoggable(Level.WARNING)) {
                    String msg = "Could not determine any org position description for role with ID %d in synchronisation run %,d."
                            + " Expecting that no description exists."
                            + " However, there may be consecutive problems if specific ones do exist.";
                    msg = String.format(msg, roleId, syncUpdateId);
                    logger.log(Level.WARNING, msg, ome);
                }
            }

            // For already existing org position descriptions: Check whether they're still required
            for (Entity orgPosEnt : orgPosEnts) {
                Pair<Long, String> agent = omsa.getAgentForAutoGenOrgPos(session, orgPosEnt);
                if (agent == null || agent.getSecond() == null || members.remove(agent.getSecond())) {
                    // either the org position is not auto-generated for an agent or its user is still in the group,
                    // so the description may remain as is
                    continue;
                }

                long orgPosId = orgPosEnt.getInteger("id");

                // remove the description for this org position and role
                try {
                    omsa.deleteRelation(session, RelationType.ORG_POSITION_DESCRIPTION, orgPosId, roleId);
                } catch (OrgModelException ome) {
                    if (logger.isLoggable(Level.WARNING)) {
                        String msg = "Could not remove org position description"
                                + " for org position with ID %d and role with ID %d.";
                        msg = String.format(msg, Long.valueOf(orgPosId), Long.valueOf(roleId));
                        logger.log(Level.WARNING, msg, ome);
                    }
                }
            }

            // Finally, create the relations for the members/agents which do not have such yet
            for (String member : members) {
                Pair<Long, Long> userPair = agentMap.get(member);
                // Members without an entry in the agent map get no relation in this run. These are
                // deleted users, users whose agent could not be written, and names not among the
                // users.
                if (userPair == null) {
                    continue;
                }

                long orgPosId = userPair.getSecond().longValue();
                try {
                    omsa.addRelation(session, RelationType.ORG_POSITION_DESCRIPTION, orgPosId, roleId);
                } catch (OrgModelException ome) {
                    if (logger.isLoggable(Level.WARNING)) {
                        String msg = "Could not add org position description"
                                + " for org position with ID %d and role with ID %d.";
                        msg = String.format(msg, Long.valueOf(orgPosId), Long.valueOf(roleId));
                        logger.log(Level.WARNING, msg, ome);
                    }
                }
            }
        }
    }

    /**
     * Updates the attribute represented by the given entity and attribute name with the string value as supplied for
     * the given FILERO object by the given functions. If the value is <code>null</code>, the attribute value in
     * the entity is set to <code>null</code> as well. Returns <code>true</code>, if the value was changed, i.e. it was
     * different from the previously set one.
     * 
     * @param <T> The type of the object from which to extract the data.
     * @param entity The entity object to be updated.
     * @param attrName The name of the attribute which is to be updated.
     * @param fileroObject The FILERO object which knows the actual value to be assigned to the attribute.
     * @param valueSupplier The map of functions supplying the string values of the given FILERO object for several
     *        attributes, keyed by attribute name.
     * @return Returns <code>true</code>, if the value was changed, i.e. it was different from the previously set one.
     */
    protected <T> boolean setStringValueIfChanged(Entity entity, String attrName, T fileroObject,
            Map<String, Function<T, String>> valueSupplier) {
        boolean ret = false;

        // An attribute with no supplier function yields null, just like a function that returns
        // null. Either way an existing value is cleared.
        String value = Optional.ofNullable(valueSupplier.get(attrName)).map(f -> f.apply(fileroObject)).orElse(null);
        if (value == null) {
            // This only counts as a change when a value was actually stored, so repeated runs on
            // an already null attribute return false.
            if (entity.get(attrName) != null) {
                entity.setNull(attrName);
                ret = true;
            }
        } else if (!value.equals(entity.getString(attrName))) {
            entity.setString(attrName, value);
            ret = true;
        }

        return ret;
    }

    /**
     * Updates the attribute represented by the given entity and attribute name with the string value as supplied for
     * the given FILERO object by the given functions. If the value is <code>null</code>, the attribute value in
     * the given entity is not changed.
     * 
     * @param <T> The type of the object from which to extract the data.
     * @param entity The entity object to be updated.
     * @param attrName The name of the attribute which is to be updated.
     * @param fileroObject The FILERO object which knows the actual value to be assigned to the attribute.
     * @param valueSupplier The map of functions supplying the string values of the given FILERO object for several
     *        attributes, keyed by attribute name.
     */
    protected <T> void setNotNullValue(Entity entity, String attrName, T fileroObject,
            Map<String, Function<T, String>> valueSupplier) {
        // A missing function or a null value leaves the attribute as it is, so no attribute is set
        // to null on creation.
        String value = Optional.ofNullable(valueSupplier.get(attrName)).map(f -> f.apply(fileroObject)).orElse(null);
        if (value != null) {
            entity.setString(attrName, value);
        }
    }

}
