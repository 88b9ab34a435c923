/*
 * Brings the org model in line with a FILERO data source. FILERO groups become org units, users
 * become agents, and group membership becomes org positions that link an agent to an org unit.
 * run() opens one session and gets a run id, then calls synchroniseGroups, synchroniseUsers and
 * synchroniseRelations in that order. The maps returned by the first two (org unit id to group
 * name and to members, user name to agent id) are the input to the third. Org units and agents
 * this sync creates or changes are stamped with the run id in FILERO_SyncUpdateID. Model entities
 * whose FILERO record is gone are disabled or deleted, depending on disableDeleted.
 */
package de.bellero.adept2.core.orgmodelmanager.extension.filero;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.orgmodelmanager.ModelChangeOperations;
import de.bellero.adept2.core.orgmodelmanager.ModelExplorer;
import de.bellero.adept2.core.orgmodelmanager.defaultimplementation.DefaultOrgModelManager;
import de.bellero.adept2.core.orgmodelmanager.extension.AbstractSyncService;
import de.bellero.adept2.model.orgmodel.CmpOperator;
import de.bellero.adept2.model.orgmodel.Entity;
import de.bellero.adept2.model.orgmodel.EntityType;
import de.bellero.adept2.model.orgmodel.RelationType;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.types.Pair;
import de.bellero.filero.datasource.FileroUser;
import de.bellero.filero.datasource.FileroUserGroup;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SynchroniseFileroData implements Runnable
{
   /**
    * Name of the uid column for this extension, looked up once from the manager. Groups get
    * "Group_" plus the name, users get "User_" plus the name, and org position uids come from
    * fileroExt.
    */
   protected final String UID_ATTR_NAME;

   protected final Logger logger;

   /**
    * When true, entities with no FILERO counterpart are kept with enabled set to 0. When false,
    * they are deleted outright.
    */
   protected final boolean disableDeleted;

   protected final FileroExtension fileroExt;

   /**
    * Used here only to obtain the run id at the start of run().
    */
   protected final AbstractSyncService<?> syncService;

   protected final DefaultOrgModelManager omm;

   /**
    * omm is dereferenced at once for the logger, so a null omm makes construction throw
    * NullPointerException.
    */
   protected SynchroniseFileroData(boolean disableDeleted, FileroExtension fileroExt,
         AbstractSyncService<?> syncService, DefaultOrgModelManager omm)
   {
      this.logger = omm.getClassSpecificJulLogger(getClass());

      this.disableDeleted = disableDeleted;

      this.fileroExt = fileroExt;

      this.syncService = syncService;

      this.omm = omm;

      // Depends on fileroExt.getId(), so fileroExt must be set up before this sync object is
      // built.
      UID_ATTR_NAME = omm.getUidColNameFor(fileroExt.getId());
   }

   @Override
   public void run()
   {
      // This single session is passed to every read and write of the run.
      SessionToken session = omm.createSession();

      // The run id serves two purposes: org units and agents are only loaded if their stamp is
      // below it, and it is the stamp written on each entity this run creates or changes.
      long syncUpdateId = syncService.getRunId(session);

      // The guard skips the String.format work when INFO is off. %,d prints the run id with
      // grouping separators, for example 12345 as "12,345" in an English locale.
      if (logger.isLoggable(Level.INFO))
      {
         String msg = "Synchronising org model with FILERO data source '%s', this is run %,d.";
         msg = String.format(msg, fileroExt.getDataSourceUri(), syncUpdateId);
         logger.info(msg);
      }

      try
      {
         Pair<Map<Long, String>, Map<Long, Collection<String>>> groups = synchroniseGroups(session, syncUpdateId);

         // Thread.interrupted() both tests and clears the flag. The catch below only logs, so the
         // flag is not set again when run returns.
         if (Thread.interrupted())
         {
            String msg = "FILERO synchronisation was cancelled after synchronising groups but before synchronising users.";
            throw new InterruptedException(msg);
         }

         // Group changes are already written at this point. A cancel here leaves org units updated
         // while agents and relations are untouched.
         Map<String, Long> agentMap = synchroniseUsers(session, syncUpdateId);

         if (Thread.interrupted())
         {
            String msg = "FILERO synchronisation was cancelled after synchronising groups and agents but "
                  + "but before synchronising relations.";
            throw new InterruptedException(msg);
         }

         // getFirst maps org unit id to group name, and getSecond maps org unit id to member user
         // names.
         synchroniseRelations(session, groups.getFirst(), groups.getSecond(), agentMap, syncUpdateId);
      }
      catch (InterruptedException ex)
      {
         // Interrupts are only checked between the three steps, so a step that has started always
         // runs to its end before cancellation takes effect.
         if (logger.isLoggable(Level.WARNING))
         {
            String msg = "Synchronising org model with FILERO at '%s' run %,d has been interrupted.";
            msg = String.format(msg, fileroExt.getDataSourceUri(), syncUpdateId);
            logger.warning(msg);
         }
      }
      catch (DataSourceException ex)
      {
         String msg = "An error occurred while synchronising.";
         logger.log(Level.SEVERE, msg, ex);
      }
      catch (RuntimeException re)
      {
         // Here we need to catch the exception, since the synchronisation is running in a separate thread and
         // we're not going to throw the exception up to anyone who could handle it.
         String msg = "An error occurred while synchronising.";
         logger.log(Level.SEVERE, msg, re);
      }
   }

   /**
    * Matches each FILERO group to an org unit by name, updating, re-enabling or creating as
    * needed, then disables or deletes the unmatched org units. Matched units are removed from the
    * loaded list, so whatever is left at the end has no group. The work is quadratic: each group
    * scans the remaining list.
    */
   protected Pair<Map<Long, String>, Map<Long, Collection<String>>> synchroniseGroups(SessionToken session,
         long syncUpdateId) throws DataSourceException
   {
      ModelExplorer exp = omm.getModelExplorer();
      ModelChangeOperations chop = omm.getModelChangeOperations();

      // The requested attributes are "id", the stamp, then every orgUnitAttr entry; an orgUnitAttr
      // of length 2 gives 4 attributes. Index 0 is read as the name and index 1 as the
      // description, so at least two entries are required.
      String[] attrs = new String[2 + fileroExt.orgUnitAttr.length];
      attrs[0] = "id";
      attrs[1] = "FILERO_SyncUpdateID";
      System.arraycopy(fileroExt.orgUnitAttr, 0, attrs, 2, fileroExt.orgUnitAttr.length);

      // Only org units whose stamp is below the current run id are loaded, so units already
      // stamped by this run are not in the list.
      Collection<Entity> orgUnits = exp.getEntities(session, EntityType.ORG_UNIT, //
            "FILERO_SyncUpdateID", CmpOperator.LESS_THAN, syncUpdateId, false, attrs);

      Collection<? extends FileroUserGroup> groups = fileroExt.getAllGroups(session);

      Map<Long, String> groupNamesById = new HashMap<>(groups.size());
      Map<Long, Collection<String>> groupMembersById = new HashMap<>(groups.size());

      for (FileroUserGroup group : groups)
      {
         boolean orgUnitExists = false;

         Iterator<Entity> ouIterator = orgUnits.iterator();
         while (ouIterator.hasNext())
         {
            Entity orgUnit = ouIterator.next();

            long orgUnitId = orgUnit.getInteger("id");
            String orgUnitName = orgUnit.getString(fileroExt.orgUnitAttr[0]);
            String orgUnitDesc = orgUnit.getString(fileroExt.orgUnitAttr[1]);

            // Matching is an exact, case-sensitive comparison of the group name with
            // orgUnitAttr[0].
            if (!group.getName().equals(orgUnitName))
            {
               continue;
            }

            orgUnitExists = true;

            // Both maps are keyed by the existing org unit's id, so later relation work uses the
            // model id, not a FILERO value.
            groupNamesById.put(orgUnitId, group.getName());
            groupMembersById.put(orgUnitId, group.getMembers());

            // Removing the matched unit through the iterator means it cannot match a second group
            // and is not treated as deleted by the cleanup loop below.
            ouIterator.remove();

            boolean update = false;

            // A null FILERO description clears a stored one. A non-null one is written only when
            // it differs: "Sales" against a stored null fails equals and is set.
            if (group.getDescription() == null)
            {
               if (orgUnitDesc != null)
               {
                  orgUnit.setNull(fileroExt.orgUnitAttr[1]);
                  update = true;
               }
            }
            else if (!group.getDescription().equals(orgUnitDesc))
            {
               orgUnit.setString(fileroExt.orgUnitAttr[1], group.getDescription());
               update = true;
            }

            // Any enabled value of 0 or below counts as disabled, so a group that reappears
            // re-enables its org unit.
            if (0L >= orgUnit.getInteger("enabled"))
            {
               orgUnit.setInteger("enabled", 1L);
               update = true;
            }

            // The stamp and the write happen only when a field changed, so unchanged units keep
            // their older stamp.
            if (update)
            {
               orgUnit.setInteger("FILERO_SyncUpdateID", syncUpdateId);
               chop.updateEntity(session, orgUnit);
            }

            break;
         }

         if (!orgUnitExists)
         {
            // No remaining org unit had this name, so a new one is created with the stamp, name,
            // uid and, when present, the description.
            Entity orgUnit = new Entity(EntityType.ORG_UNIT, 3);
            orgUnit.setInteger("FILERO_SyncUpdateID", syncUpdateId);
            orgUnit.setString(fileroExt.orgUnitAttr[0], group.getName());

            // For example, group "Sales" gets the uid "Group_Sales".
            orgUnit.setString(UID_ATTR_NAME, "Group_" + group.getName());

            if (group.getDescription() != null)
            {
               orgUnit.setString(fileroExt.orgUnitAttr[1], group.getDescription());
            }

            // The id returned by createEntity becomes the key for this group in both returned
            // maps.
            long orgUnitId = chop.createEntity(session, orgUnit);

            groupNamesById.put(orgUnitId, group.getName());
            groupMembersById.put(orgUnitId, group.getMembers());
         }
      }

      // remainder orgUnits have been deleted from FILERO
      Iterator<Entity> ouIterator = orgUnits.iterator();
      while (ouIterator.hasNext())
      {
         Entity orgUnit = ouIterator.next();

         // Units that are already disabled are skipped, so they are neither updated again nor
         // deleted.
         if (0L >= orgUnit.getInteger("enabled"))
         {
            continue;
         }

         long orgUnitId = orgUnit.getInteger("id");

         if (disableDeleted)
         {
            orgUnit.setInteger("enabled", 0L);
            chop.updateEntity(session, orgUnit);
         }
         else
         {
            chop.deleteEntity(session, EntityType.ORG_UNIT, orgUnitId);
         }
      }

      return Pair.pair(groupNamesById, groupMembersById);
   }

   /**
    * Does for FILERO users and agents what synchroniseGroups does for groups, matching by user
    * name in agentAttr[0]. It returns user name to agent id for every FILERO user, whether matched
    * or newly created. Indexes 1 to 11 of agentAttr hold first name, last name, disabled flag,
    * business phone, mobile, email, office, country, floor, room and the field-search-disabled
    * flag, so agentAttr needs at least 12 entries.
    */
   protected Map<String, Long> synchroniseUsers(SessionToken session, long syncUpdateId) throws DataSourceException
   {
      ModelExplorer exp = omm.getModelExplorer();
      ModelChangeOperations chop = omm.getModelChangeOperations();

      String[] attrs = new String[2 + fileroExt.agentAttr.length];
      attrs[0] = "id";
      attrs[1] = "FILERO_SyncUpdateID";
      System.arraycopy(fileroExt.agentAttr, 0, attrs, 2, fileroExt.agentAttr.length);

      Collection<Entity> agents = exp.getEntities(session, EntityType.AGENT, //
            "FILERO_SyncUpdateID", CmpOperator.LESS_THAN, syncUpdateId, false, attrs);

      Collection<? extends FileroUser> users = fileroExt.getAllUsers(session);

      Map<String, Long> ret = new HashMap<>(users.size());

      for (FileroUser user : users)
      {
         Iterator<Entity> agentIterator = agents.iterator();
         while (agentIterator.hasNext())
         {
            Entity agent = agentIterator.next();

            long agentId = agent.getInteger("id");
            String agentName = agent.getString(fileroExt.agentAttr[0]);

            if (!user.getUserName().equals(agentName))
            {
               continue;
            }

            // Recording the match in ret also tells the check after the loop that no new agent is
            // needed.
            ret.put(user.getUserName(), agentId);

            agentIterator.remove();

            boolean update = false;

            if (user.getFirstName() == null)
            {
               // Clearing uses agent.get for the null test, while the non-null branch compares
               // against getString.
               if (agent.get(fileroExt.agentAttr[1]) != null)
               {
                  agent.setNull(fileroExt.agentAttr[1]);
                  update = true;
               }
            }
            else if (!user.getFirstName().equals(agent.getString(fileroExt.agentAttr[1])))
            {
               agent.setString(fileroExt.agentAttr[1], user.getFirstName());
               update = true;
            }

            if (user.getLastName() == null)
            {
               if (agent.get(fileroExt.agentAttr[2]) != null)
               {
                  agent.setNull(fileroExt.agentAttr[2]);
                  update = true;
               }
            }
            else if (!user.getLastName().equals(agent.getString(fileroExt.agentAttr[2])))
            {
               agent.setString(fileroExt.agentAttr[2], user.getLastName());
               update = true;
            }

            // disabled is 1 for a disabled user and 0 otherwise. When the stored flag differs,
            // enabled is set to its inverse: a newly disabled user gets the flag 1 and enabled 0.
            long disabled = user.isDisabled() ? 1L : 0L;

            if (disabled != agent.getInteger(fileroExt.agentAttr[3]))
            {
               agent.setInteger(fileroExt.agentAttr[3], disabled);

               agent.setInteger("enabled", 1L - disabled);

               update = true;
            }

            // This catches enabled drifting out of step even when the flag agrees. With disabled 0
            // and enabled 0, false ^ true is true and enabled becomes 1. With disabled 1 and
            // enabled 0, true ^ true is false and nothing changes.
            if ((0L < disabled) ^ (1L > agent.getInteger("enabled")))
            {
               agent.setInteger("enabled", 1L - disabled);

               update = true;
            }

            if (user.getPhoneBusiness() == null)
            {
               if (agent.get(fileroExt.agentAttr[4]) != null)
               {
                  agent.setNull(fileroExt.agentAttr[4]);
                  update = true;
               }
            }
            else if (!user.getPhoneBusiness().equals(agent.getString(fileroExt.agentAttr[4])))
            {
               agent.setString(fileroExt.agentAttr[4], user.getPhoneBusiness());
               update = true;
            }

            if (user.getPhoneMobile() == null)
            {
               if (agent.get(fileroExt.agentAttr[5]) != null)
               {
                  agent.setNull(fileroExt.agentAttr[5]);
                  update = true;
               }
            }
            else if (!user.getPhoneMobile().equals(agent.getString(fileroExt.agentAttr[5])))
            {
               agent.setString(fileroExt.agentAttr[5], user.getPhoneMobile());
               update = true;
            }

            if (user.getEmail() == null)
            {
               if (agent.get(fileroExt.agentAttr[6]) != null)
               {
                  agent.setNull(fileroExt.agentAttr[6]);
                  update = true;
               }
            }
            else if (!user.getEmail().equals(agent.getString(fileroExt.agentAttr[6])))
            {
               agent.setString(fileroExt.agentAttr[6], user.getEmail());
               update = true;
            }

            if (user.getOffice() == null)
            {
               if (agent.get(fileroExt.agentAttr[7]) != null)
               {
                  agent.setNull(fileroExt.agentAttr[7]);
                  update = true;
               }
            }
            else if (!user.getOffice().equals(agent.getString(fileroExt.agentAttr[7])))
            {
               agent.setString(fileroExt.agentAttr[7], user.getOffice());
               update = true;
            }

            if (user.getCountry() == null)
            {
               if (agent.get(fileroExt.agentAttr[8]) != null)
               {
                  agent.setNull(fileroExt.agentAttr[8]);
                  update = true;
               }
            }
            else if (!user.getCountry().equals(agent.getString(fileroExt.agentAttr[8])))
            {
               agent.setString(fileroExt.agentAttr[8], user.getCountry());
               update = true;
            }

            if (user.getFloor() == null)
            {
               if (agent.get(fileroExt.agentAttr[9]) != null)
               {
                  agent.setNull(fileroExt.agentAttr[9]);
                  update = true;
               }
            }
            else if (!user.getFloor().equals(agent.getString(fileroExt.agentAttr[9])))
            {
               agent.setString(fileroExt.agentAttr[9], user.getFloor());
               update = true;
            }

            if (user.getRoom() == null)
            {
               if (agent.get(fileroExt.agentAttr[10]) != null)
               {
                  agent.setNull(fileroExt.agentAttr[10]);
                  update = true;
               }
            }
            else if (!user.getRoom().equals(agent.getString(fileroExt.agentAttr[10])))
            {
               agent.setString(fileroExt.agentAttr[10], user.getRoom());
               update = true;
            }

            // The variable is reused for the field-search flag, which unlike the disabled flag
            // does not touch enabled.
            disabled = user.isFieldSearchDisabled() ? 1L : 0L;

            if (disabled != agent.getInteger(fileroExt.agentAttr[11]))
            {
               agent.setInteger(fileroExt.agentAttr[11], disabled);

               update = true;
            }

            if (update)
            {
               agent.setInteger("FILERO_SyncUpdateID", syncUpdateId);
               chop.updateEntity(session, agent);
            }

            break;
         }

         // The user was matched above. A user name listed twice by FILERO also lands here on its
         // second occurrence, so no duplicate agent is created.
         if (ret.containsKey(user.getUserName()))
         {
            continue;
         }

         // Only non-null FILERO values are written. The disabled flag, enabled and the
         // field-search flag are always set on a new agent.
         Entity agent = new Entity(EntityType.AGENT, 13);
         agent.setInteger("FILERO_SyncUpdateID", syncUpdateId);
         agent.setString(fileroExt.agentAttr[0], user.getUserName());

         // For example, user "jdoe" gets the uid "User_jdoe".
         agent.setString(UID_ATTR_NAME, "User_" + user.getUserName());

         if (user.getFirstName() != null)
         {
            agent.setString(fileroExt.agentAttr[1], user.getFirstName());
         }
         if (user.getLastName() != null)
         {
            agent.setString(fileroExt.agentAttr[2], user.getLastName());
         }

         long disabled = user.isDisabled() ? 1L : 0L;
         agent.setInteger(fileroExt.agentAttr[3], disabled);
         agent.setInteger("enabled", 1L - disabled);

         if (user.getPhoneBusiness() != null)
         {
            agent.setString(fileroExt.agentAttr[4], user.getPhoneBusiness());
         }
         if (user.getPhoneMobile() != null)
         {
            agent.setString(fileroExt.agentAttr[5], user.getPhoneMobile());
         }
         if (user.getEmail() != null)
         {
            agent.setString(fileroExt.agentAttr[6], user.getEmail());
         }
         if (user.getOffice() != null)
         {
            agent.setString(fileroExt.agentAttr[7], user.getOffice());
         }
         if (user.getCountry() != null)
         {
            agent.setString(fileroExt.agentAttr[8], user.getCountry());
         }
         if (user.getFloor() != null)
         {
            agent.setString(fileroExt.agentAttr[9], user.getFloor());
         }
         if (user.getRoom() != null)
         {
            agent.setString(fileroExt.agentAttr[10], user.getRoom());
         }
         agent.setInteger(fileroExt.agentAttr[11], user.isFieldSearchDisabled() ? 1L : 0L);

         long agentId = chop.createEntity(session, agent);
         ret.put(user.getUserName(), agentId);
      }

      // remainder agents have been deleted in FILERO
      Iterator<Entity> agentIterator = agents.iterator();
      while (agentIterator.hasNext())
      {
         Entity agent = agentIterator.next();

         // Agents that are already disabled are left alone, and so are the org positions they
         // occupy.
         if (0L >= agent.getInteger("enabled"))
         {
            continue;
         }

         long agentId = agent.getInteger("id");

         // The agent's org positions, with id and uid, are collected before the agent itself is
         // disabled or deleted.
         List<Entity> orgPos = exp.getRelatedEntities(session, EntityType.AGENT, agentId, //
               RelationType.ORG_POSITION_OCCUPATION, false, true, "id", UID_ATTR_NAME);

         if (disableDeleted)
         {
            agent.setInteger("enabled", 0L);
            chop.updateEntity(session, agent);
         }
         else
         {
            chop.deleteEntity(session, EntityType.AGENT, agentId);
         }

         // remove only generated org positions
         for (Entity op : orgPos)
         {
            String orgPosUid = op.getString(UID_ATTR_NAME);

            // The uid is first decoded in the org-unit form. A Long.MIN_VALUE result is treated as
            // no result, and the uid is then decoded in the no-org-unit form.
            long orgPosAgentId = fileroExt.getAgentIdFromOrgPosUid(orgPosUid);
            if (Long.MIN_VALUE == orgPosAgentId)
            {
               orgPosAgentId = fileroExt.getAgentIdFromOrgPosUidNoOrgUnit(orgPosUid);
            }

            // Only positions whose uid decodes to this agent's id are touched. Positions occupied
            // by the agent under any other uid are kept.
            if (agentId == orgPosAgentId)
            {
               if (disableDeleted)
               {
                  op.setInteger("enabled", 0L);
                  chop.updateEntity(session, op);
               }
               else
               {
                  long orgPosId = op.getInteger("id");

                  chop.deleteEntity(session, EntityType.ORG_POSITION, orgPosId);
               }
            }
         }
      }

      return ret;
   }

   /**
    * Rebuilds org positions from the maps produced by the first two steps. Existing sync-generated
    * positions are checked and kept, disabled or deleted. Agents in no group get one standalone
    * position. Each group member gets a position that the agent occupies and that is affiliated
    * with the group's org unit. Disabled positions are re-enabled by name instead of creating new
    * ones.
    */
   protected void synchroniseRelations(SessionToken session, Map<Long, String> groups,
         Map<Long, Collection<String>> groupMembers, Map<String, Long> agentMap, long syncUpdateId)
         throws DataSourceException
   {
      ModelExplorer exp = omm.getModelExplorer();
      ModelChangeOperations chop = omm.getModelChangeOperations();

      // those agents that are not in any group
      Map<String, Long> agentsWoGroupMap = new HashMap<>(agentMap);
      // Member names with no agent in agentMap are removed without effect, so what remains is
      // exactly the agents listed in no group.
      for (Collection<String> members : groupMembers.values())
      {
         for (String member : members)
         {
            agentsWoGroupMap.remove(member);
         }
      }

      // swap key and values
      Map<Long, String> agentsWoGroup = new HashMap<>(agentsWoGroupMap.size());
      // Keying by agent id lets the uid-decoded agent id below be looked up directly.
      for (Map.Entry<String, Long> entry : agentsWoGroupMap.entrySet())
      {
         agentsWoGroup.put(entry.getValue(), entry.getKey());
      }

      // Org positions are selected by their FILERO_SyncUpdateID compared NOT_EQUAL to null, with
      // no run restriction, and only id and uid are requested.
      Collection<Entity> orgPosEnts = exp.getEntities(session, EntityType.ORG_POSITION, //
            "FILERO_SyncUpdateID", CmpOperator.NOT_EQUAL, null, false, "id", UID_ATTR_NAME);

      // disabledOrgPosEnts is keyed by position name and supplies positions to re-enable.
      // orgPositions is keyed by uid and holds positions confirmed valid for a group member.
      Map<String, Entity> disabledOrgPosEnts = new HashMap<>(), orgPositions = new HashMap<>(orgPosEnts.size());
      Iterator<Entity> opIterator = orgPosEnts.iterator();
      while (opIterator.hasNext())
      {
         Entity orgPosEnt = opIterator.next();

         // Disabled positions are only collected for reuse. They are never checked against groups
         // or occupants.
         if (0L >= orgPosEnt.getInteger("enabled"))
         {
            disabledOrgPosEnts.put(orgPosEnt.getString("name"), orgPosEnt);
            continue;
         }

         long orgPosId = orgPosEnt.getInteger("id");
         String orgPosUid = orgPosEnt.getString(UID_ATTR_NAME);

         long orgUnitId = fileroExt.getOrgUnitIdFromOrgPosUid(orgPosUid);
         // A value above -2147483648 counts as a decoded org unit id. Anything else falls through
         // to the no-org-unit form below.
         if (-2147483648L < orgUnitId)
         {
            long agentId = fileroExt.getAgentIdFromOrgPosUid(orgPosUid);

            // The org unit is not among this run's groups, so its generated position is disabled
            // or deleted.
            if (!groupMembers.containsKey(orgUnitId))
            {
               if (disableDeleted)
               {
                  orgPosEnt.setInteger("enabled", 0L);
                  chop.updateEntity(session, orgPosEnt);
               }
               else
               {
                  chop.deleteEntity(session, EntityType.ORG_POSITION, orgPosId);
               }
               continue;
            }

            Collection<String> members = groupMembers.get(orgUnitId);
            // These are the agents currently occupying this position.
            Collection<Entity> agents = exp.getRelatedEntities(session, EntityType.ORG_POSITION, orgPosId, //
                  RelationType.ORG_POSITION_OCCUPATION, true, true, "id", "userName", "FILERO_SyncUpdateID");

            boolean occupied = false;
            for (Entity agent : agents)
            {
               // An occupant is kept only if it is the agent encoded in the uid and its user name
               // is still a group member; every other occupancy is removed. For example, with a
               // uid for unit 7 and agent 42 and occupants 42 and 43, relation 43 is deleted and
               // 42 stays if its name is in group 7.
               if ((agentId == agent.getInteger("id")) && members.contains(agent.getString("userName")))
               {
                  occupied = true;
                  orgPositions.put(orgPosUid, orgPosEnt);
               }
               else
               {
                  chop.deleteRelation(session, RelationType.ORG_POSITION_OCCUPATION, orgPosId,
                        agent.getInteger("id"));
               }
            }

            // A position without a valid occupant is not put in orgPositions, so the member loop
            // below treats that member as lacking a position.
            if (!occupied)
            {
               if (disableDeleted)
               {
                  orgPosEnt.setInteger("enabled", 0L);
                  chop.updateEntity(session, orgPosEnt);
               }
               else
               {
                  chop.deleteEntity(session, EntityType.ORG_POSITION, orgPosId);
               }
            }

            continue;
         }

         // A uid that cannot be decoded in either form is left untouched.
         long agentId = fileroExt.getAgentIdFromOrgPosUidNoOrgUnit(orgPosUid);
         if (Long.MIN_VALUE < agentId)
         {
            // the agent still has no group, so keep its org position and do not create another one
            if (null != agentsWoGroup.remove(agentId))
            {
               continue;
            }

            // remove returned null: the agent now has a group, is unknown to this run, or already
            // kept an earlier standalone position. In every case this position is dropped.
            if (disableDeleted)
            {
               orgPosEnt.setInteger("enabled", 0L);
               chop.updateEntity(session, orgPosEnt);
            }
            else
            {
               chop.deleteEntity(session, EntityType.ORG_POSITION, orgPosId);
            }
         }
      }

      // The remaining entries are agents in no group that have no kept standalone position.
      for (Map.Entry<Long, String> entry : agentsWoGroup.entrySet())
      {
         long agentId = entry.getKey();

         long opId;
         // A disabled position whose name equals the user name is re-enabled instead of creating a
         // new one.
         if (disabledOrgPosEnts.containsKey(entry.getValue()))
         {
            Entity orgPos = disabledOrgPosEnts.get(entry.getValue());
            orgPos.setInteger("enabled", 1L);
            opId = orgPos.getInteger("id");
            chop.updateEntity(session, orgPos);
         }
         else
         {
            Entity orgPos = new Entity(EntityType.ORG_POSITION, 3);
            orgPos.setInteger("FILERO_SyncUpdateID", syncUpdateId);

            orgPos.setString("name", entry.getValue());
            orgPos.setString(UID_ATTR_NAME, fileroExt.getGeneratedOrgPosUidNoOrgUnit(agentId));

            opId = chop.createEntity(session, orgPos);
         }

         // In both branches the agent is made to occupy the position.
         chop.addRelation(session, RelationType.ORG_POSITION_OCCUPATION, opId, agentId);
      }

      // For each group member known to agentMap, this makes sure a position with the generated uid
      // exists, is occupied by the agent and is affiliated with exactly this org unit.
      for (Map.Entry<Long, Collection<String>> entry : groupMembers.entrySet())
      {
         long orgUnitId = entry.getKey();
         Collection<String> members = entry.getValue();

         for (String member : members)
         {
            if (!agentMap.containsKey(member))
            {
               // FILERO doesn't know this user
               continue;
            }

            long agentId = agentMap.get(member);

            // The uid is generated from the org unit id and the agent id. Only positions confirmed
            // in the scan above are found in orgPositions.
            String orgPosUid = fileroExt.getGeneratedOrgPosUid(orgUnitId, agentId);
            if (!orgPositions.containsKey(orgPosUid))
            {
               long opId;

               // The name comes from the group name and the member name. A disabled position with
               // that name is reused.
               String orgPosName = fileroExt.getGeneratedOrgPosName(groups.get(orgUnitId), member);
               if (disabledOrgPosEnts.containsKey(orgPosName))
               {
                  Entity orgPos = disabledOrgPosEnts.get(orgPosName);
                  orgPos.setInteger("enabled", 1L);
                  opId = orgPos.getInteger("id");
                  chop.updateEntity(session, orgPos);
               }
               else
               {
                  Entity orgPos = new Entity(EntityType.ORG_POSITION, 3);
                  orgPos.setInteger("FILERO_SyncUpdateID", syncUpdateId);

                  orgPos.setString("name", orgPosName);
                  orgPos.setString(UID_ATTR_NAME, orgPosUid);

                  opId = chop.createEntity(session, orgPos);
               }
               // Occupancy relates position to agent, while affiliation relates org unit to
               // position. The argument order differs between the two.
               chop.addRelation(session, RelationType.ORG_POSITION_OCCUPATION, opId, agentId);
               chop.addRelation(session, RelationType.ORG_POSITION_AFFILIATION, orgUnitId, opId);
            }
            else
            {
               Entity orgPosEnt = orgPositions.get(orgPosUid);

               long orgPosId = orgPosEnt.getInteger("id");
               // These are the org units this kept position currently belongs to.
               Collection<Entity> orgUnits = exp.getRelatedEntities(session, EntityType.ORG_POSITION, //
                     orgPosId, RelationType.ORG_POSITION_AFFILIATION, false, true, "id");

               boolean affiliated = false;
               for (Entity orgUnitEnt : orgUnits)
               {
                  // Affiliations with any other org unit are deleted. If none matched this unit,
                  // one is added below.
                  if (orgUnitId == orgUnitEnt.getInteger("id"))
                  {
                     affiliated = true;
                  }
                  else
                  {
                     chop.deleteRelation(session, RelationType.ORG_POSITION_AFFILIATION, //
                           orgUnitEnt.getInteger("id"), orgPosId);
                  }
               }

               if (!affiliated)
               {
                  chop.addRelation(session, RelationType.ORG_POSITION_AFFILIATION, orgUnitId, orgPosId);
               }
            }
         }
      }
   }
}
