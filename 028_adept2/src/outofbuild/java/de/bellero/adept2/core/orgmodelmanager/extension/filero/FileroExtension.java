/*
 * Connects a FILERO data source to the org model: it reads its settings, looks up the FILERO data
 * source through the registry and builds a FileroSyncService that calls back into this class.
 * start() first makes sure the org model has the attributes that synchronisation writes (via
 * adaptOrgModel, addAttributes and addUidAttribute) and only then initialises and starts the sync
 * service. Passwords are checked against FILERO, and single users or groups are read by UID
 * prefix. The remaining helpers build and parse the UIDs and names of generated org positions. The
 * attribute name, type and size arrays are parallel and must stay aligned by index.
 */
package de.bellero.adept2.core.orgmodelmanager.extension.filero;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.GlobalProperties;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.security.AFCallbackHandler;
import de.bellero.adept2.base.security.AuthenticationException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.orgmodelmanager.AttributeMetaData;
import de.bellero.adept2.core.orgmodelmanager.ModelChangeOperations;
import de.bellero.adept2.core.orgmodelmanager.ModelExplorer;
import de.bellero.adept2.core.orgmodelmanager.defaultimplementation.DefaultOrgModelManager;
import de.bellero.adept2.core.orgmodelmanager.extension.AbstractOrgModelExtension;
import de.bellero.adept2.extensions.filerodatasource.FileroDataSource;
import de.bellero.adept2.model.orgmodel.DataType;
import de.bellero.adept2.model.orgmodel.EntityType;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.types.SerialisablePair;
import de.bellero.filero.datasource.FileroConnection;
import de.bellero.filero.datasource.FileroException;
import de.bellero.filero.datasource.FileroUser;
import de.bellero.filero.datasource.FileroUserGroup;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;

/**
 * The constructor reads both properties; SyncInterval is given in minutes and converted to
 * milliseconds there, so the default of 1800 becomes 108,000,000 ms.
 */
@ConfigurationDescription(properties = {
      @Property(//
            name = FileroExtension.CONF_SYNC_PERIOD, //
            type = Property.Type.INT, //
            defaultValue = "1800", //
            description = "The time between two synchronisation runs in  minutes. "
                  + "Use 0 or a negative value to disable synchronisation. "
                  + "The first synchronisation runs with a short delay at startup."//
      ), //
      @Property(name = FileroExtension.CONF_DISABLE_DELETED_ENTITIES, //
            type = Property.Type.BOOLEAN, //
            defaultValue = "false", //
            description = "Whether entities no longer present in FILERO "
                  + "should be disabled instead of deleted in the org model."//
      )//
})
public class FileroExtension extends AbstractOrgModelExtension {

   /** Read in constructor. */
   protected static final String CONF_SYNC_PERIOD = "SyncInterval";
   /** Read in constructor. */
   protected static final String CONF_DISABLE_DELETED_ENTITIES = "DisableDeletedEntities";

   /** The prefix for user UIDs. */
   public static final String UID_PREFIX_USER = "User_";
   /** The prefix for all automatically generated organisational unit UIDs. */
   public static final String UID_PREFIX_GROUP = "Group_";

   // Never change any of the names or properties below (or add new ones in-between).
   // Doing so puts the integrity of already stored data in danger!
   // Only append new properties to a list if necessary.

   protected final String[] agentAttr = { "userName", "firstName", "lastName", "disabled", "phone", "mobilePhone",
         "email", "office", "country", "floor", "room", "fieldSearchDisabled" };
   // FILERO names for the agent attributes, matched by index: userAttr[i] is stored as
   // agentAttr[i], e.g. "BusinessPhone" becomes "phone". getEntityAttributes picks the user getter
   // by these same indices.
   protected final String[] userAttr = { "UserName", "FirstName", "LastName", "Disabled", "BusinessPhone",
         "MobilePhone", "Email", "Office", "Country", "Floor", "Room", "FieldSearchDisabled" };
   // Column types for agentAttr by index; the two flags "disabled" and "fieldSearchDisabled" are
   // INTEGER, all others STRING.
   protected final DataType[] agentAttrTypes = { DataType.STRING, DataType.STRING, DataType.STRING, DataType.INTEGER,
         DataType.STRING, DataType.STRING, DataType.STRING, DataType.STRING, DataType.STRING, DataType.STRING,
         DataType.STRING, DataType.INTEGER };
   // Size hints by index, with -1 for the two INTEGER entries; addAttributes logs when an existing
   // column is smaller, e.g. an "email" column of size 100 against 150 here.
   protected final int[] agentAttrSize = { 50, 50, 50, -1, 50, 50, 150, 200, 50, 50, 50, -1 };

   // Org unit attribute names in the model, matched by index with the FILERO group names below.
   protected final String[] orgUnitAttr = { "name", "description" };
   // getEntityAttributes maps index 0 to the group's name and index 1 to its description.
   protected final String[] groupAttr = { "Name", "Description" };
   // Element 0 (STRING, size 50) is also used for the UID columns of org units and org positions.
   protected final DataType[] orgUnitAttrTypes = { DataType.STRING, DataType.STRING };
   protected final int[] orgUnitAttrSize = { 50, 2000 };

   // Gives access to the model explorer, change operations, sessions and UID column names.
   protected final DefaultOrgModelManager omm;
   // Looked up once in the constructor and used for authentication and for every FILERO
   // connection.
   protected final FileroDataSource fds;
   // The first URI of the data source, used to name the sync service.
   protected final String fdsName;
   // Created in the constructor, started by start() and stopped by shutdown().
   protected final FileroSyncService syncService;

   /**
    * Constructor
    * 
    * @param conf
    *           {@link de.bellero.adept2.core.orgmodelmanager.OrgModelManager}'s configuration.
    * @param omm
    *           {@link de.bellero.adept2.core.orgmodelmanager.OrgModelManager}.
    * @param registry
    *           The registry.
    * @throws ServiceNotKnownException
    *            If the FILERO data source service is not known.
    */
   public FileroExtension(Configuration conf, DefaultOrgModelManager omm, Registry registry) throws ServiceNotKnownException {
      super("Filero", conf, omm, registry);
      this.omm = omm;

      // A session from the org model manager is needed to look up the data source service in the
      // registry.
      SessionToken sesison = omm.createSession();
      fds = registry.getServiceOfType(sesison, "FileroDataSource", FileroDataSource.class);
      // Only the first URI is used, so the data source must report at least one.
      Object oo = fds.getURIs()[0];
      fdsName = oo.toString();

      // The 60L factor makes the product a long, so large minute values cannot overflow int; 30
      // minutes gives 1,800,000 ms.
      long syncPeriod = conf.getInt(CONF_SYNC_PERIOD) * 60L * 1000L;
      boolean disableDeleted = conf.getBoolean(CONF_DISABLE_DELETED_ENTITIES);
      // Must stay after fdsName is set, because the FileroSyncService constructor calls
      // getDataSourceUri() to build its name.
      syncService = new FileroSyncService(omm, this, syncPeriod, disableDeleted);
   }

   @Override
   public void start() throws AbortServiceException {
      SessionToken session = omm.createSession();
      // The schema is adapted before the sync service starts, so that the first run finds the
      // update ID, mapped and UID attributes in place.
      adaptOrgModel(session);

      // init() is called before start().
      syncService.init();
      syncService.start();
   }

   @Override
   public void shutdown() {
      syncService.shutdown(false);
   }

   /**
    * Authenticates the user {@code agentName} via FILERO. {@code authenticationData} has to contain the password.
    * 
    * @param agentName The name of the agent.
    * @param method The {@link de.bellero.adept2.base.security.PolicyToken#policyToken() policy token of the authentication method}.
    * @param authenticationData The authentication data.
    * @param callbackHandler An optional callback handler.
    * @return {@code true}, iff the password is correct.
    * @throws AuthenticationException If authentication failed.
    */
   @Override
   protected boolean authenticate_(String agentName, String method, byte[] authenticationData,
         AFCallbackHandler callbackHandler) throws AuthenticationException {
      // Empty arguments are rejected before any FILERO call is made.
      ArgChecks.notEmpty(agentName, "agentName");
      ArgChecks.notEmpty(method, "method");
      ArgChecks.notEmpty(authenticationData, "authenticationData");

      // The authentication bytes are taken to be the UTF-8 encoding of the password.
      String pwd = new String(authenticationData, GlobalProperties.getUtf8Charset());
      try {
         return fds.authenticate(agentName, pwd);
      } catch (FileroException fe) {
         String msg = "An exception occurred when trying to authenticate '%s' at FILERO.";
         msg = String.format(msg, agentName);
         if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, msg, fe);
         }
         // Only the message of the FILERO exception is passed on; the full exception is logged
         // above at INFO.
         throw new AuthenticationException(fe.getMessage(), false);
      }
   }

   // Called by the FileroSyncService constructor to build the service name "FILERO <uri>".
   protected String getDataSourceUri() {
      return fdsName;
   }

   // Brings the org model schema in line with what synchronisation needs; running it again only
   // adds what is missing. Any DataSourceException aborts the service start.
   protected void adaptOrgModel(SessionToken session) throws AbortServiceException {

      ModelExplorer exp = omm.getModelExplorer();
      ModelChangeOperations chop = omm.getModelChangeOperations();
      // Agents, positions and org units all carry the sync update ID.
      EntityType[] relevant = new EntityType[] { EntityType.AGENT, EntityType.ORG_POSITION, EntityType.ORG_UNIT };

      try {

         // Add attribute for the update id to all relevant entity types, if not yet present.
         for (EntityType entityType : relevant) {
            // The check makes the step repeatable; the attribute is added without a size.
            if (!exp.hasAttribute(session, entityType, FileroSyncService.ATTR_SYNC_UPDATE_ID)) {
               chop.addAttribute(session, entityType, FileroSyncService.ATTR_SYNC_UPDATE_ID, DataType.INTEGER);

               if (logger.isLoggable(Level.FINEST)) {
                  String msg = "Added new attribute for the synchronisation run ('%s') "//
                        + "to org model for entity type '%s'.";
                  msg = String.format(msg, FileroSyncService.ATTR_SYNC_UPDATE_ID, entityType.policyToken());
                  logger.finest(msg);
               }
            }
         }

         // Adds or remaps the twelve agent attributes mapped from FILERO user fields.
         addAttributes(session, EntityType.AGENT, agentAttr, userAttr, agentAttrTypes, agentAttrSize);
         // Agent and position UID columns take type and size from element 0 of their arrays
         // (STRING, 50).
         addUidAttribute(session, EntityType.AGENT, agentAttrTypes[0], agentAttrSize[0]);
         addUidAttribute(session, EntityType.ORG_POSITION, orgUnitAttrTypes[0], orgUnitAttrSize[0]);

         // Adds or remaps the two org unit attributes mapped from FILERO group fields.
         addAttributes(session, EntityType.ORG_UNIT, orgUnitAttr, groupAttr, orgUnitAttrTypes, orgUnitAttrSize);
         addUidAttribute(session, EntityType.ORG_UNIT, orgUnitAttrTypes[0], orgUnitAttrSize[0]);

      } catch (DataSourceException dse) {
         throw new AbortServiceException(dse);
      }
   }

   // For each index i, ensures attribute entityAttr[i] exists with entityAttrTypes[i] and is
   // mapped to this extension's ID and filAttr[i]. A missing attribute is added, an existing one
   // is remapped only when needed, and a type mismatch aborts.
   protected void addAttributes(SessionToken session, EntityType type, String[] entityAttr, String[] filAttr,
         DataType[] entityAttrTypes, int[] entityAttrSize) throws DataSourceException, AbortServiceException {

      ModelExplorer exp = omm.getModelExplorer();
      ModelChangeOperations chop = omm.getModelChangeOperations();
      // Metadata is read once before the loop; it is only searched for attributes that already
      // existed, so attributes added in this loop need not appear in it.
      AttributeMetaData meta = exp.getAttributeMetaData(session, type);

      for (int i = 0; i < entityAttr.length; ++i) {
         // Hidden attributes of the entity type cannot be used; they are logged and skipped, not
         // treated as errors.
         if (type.hasHiddenAttribute(entityAttr[i])) {
            if (logger.isLoggable(Level.INFO)) {
               String msg = "Entity type '%s' has a hidden attribute '%s'. "//
                     + "Cannot add the attribute for the synchronisation from FILERO to the org model.";
               msg = String.format(msg, type, entityAttr[i]);
               logger.info(msg);
            }
            continue;
         }
         if (exp.hasAttribute(session, type, entityAttr[i])) {
            boolean replace = false;
            for (AttributeMetaData.MetaDataElement mde : meta) {
               if (mde.getName().equals(entityAttr[i])) {
                  // An attribute that is not imported gets remapped to FILERO.
                  replace = !mde.isImported();
                  // A wrong type cannot be fixed here and aborts the whole start, e.g. "disabled"
                  // stored as STRING instead of INTEGER.
                  if (mde.getDataType() != entityAttrTypes[i]) {
                     String msg = "Attribute '%s' of '%s' is required to be of type '%s' "
                           + "but is currently of type '%s'. Aborting.";
                     msg = String.format(msg, entityAttr[i], type, entityAttrTypes[i], mde.getDataType());
                     throw new AbortServiceException(msg);
                  }
                  // A smaller size hint only logs a warning; the attribute is kept as it is.
                  if (mde.getSizeHint() < entityAttrSize[i] && logger.isLoggable(Level.INFO)) {
                     String msg = "Attribute '%s' of '%s' is of type '%s' with size '%,d'. "//
                           + "In FILERO it has the size %,d. Data may get lost.";
                     msg = String.format(msg, entityAttr[i], type, mde.getDataType(), mde.getSizeHint(), entityAttrSize[i]);
                     logger.info(msg);
                  }
                  if (!replace) {
                     // An imported attribute is remapped only when it has no mapping or is mapped
                     // to another extension or another FILERO field.
                     SerialisablePair<String, String> pair = mde.getMappedTo();
                     replace = pair == null || !pair.getFirst().equals(getId())
                           || !pair.getSecond().equals(filAttr[i]);
                  }
                  // Attribute names are taken as unique, so the search ends at the first match.
                  break;
               }
            }

            if (replace) {
               // Remaps the existing attribute to this extension's ID and the FILERO field name;
               // its type and size stay unchanged.
               chop.modifyAttribute(session, type, entityAttr[i], getId(), filAttr[i], true, false);
            }

         } else {
            // Creates the attribute with type, size and FILERO mapping in one call.
            chop.addAttribute(session, type, entityAttr[i], entityAttrTypes[i], entityAttrSize[i], getId(), filAttr[i],
                  true, false);

            if (logger.isLoggable(Level.FINEST)) {
               String msg = "Added new attribute '%s' (%s) "//
                     + "for the synchronisation from FILERO to org model for entity type '%s'.";
               msg = String.format(msg, entityAttr[i], entityAttrTypes[i], type);
               logger.finest(msg);
            }
         }
      }
   }

   // Ensures the UID column that the org model manager names for this extension exists on the
   // given entity type. Unlike addAttributes, it adds the column without a mapping and never
   // modifies an existing one; it only checks type and size.
   protected void addUidAttribute(SessionToken session, EntityType type, DataType dataType, int size)
         throws DataSourceException, AbortServiceException {

      ModelExplorer exp = omm.getModelExplorer();
      ModelChangeOperations chop = omm.getModelChangeOperations();
      AttributeMetaData meta = exp.getAttributeMetaData(session, type);

      String attribute = omm.getUidColNameFor(getId());

      if (type.hasHiddenAttribute(attribute)) {
         if (logger.isLoggable(Level.INFO)) {
            String msg = "Entity type '%s' has a hidden attribute '%s'. "//
                  + "Cannot add it as UID attribute for the synchronisation from FILERO to the org model.";
            msg = String.format(msg, type, attribute);
            logger.info(msg);
         }
      } else if (!exp.hasAttribute(session, type, attribute)) {
         chop.addAttribute(session, type, attribute, dataType, size);

         if (logger.isLoggable(Level.FINEST)) {
            String msg = "Added new UID attribute '%s' (%s) "//
                  + "for the synchronisation from FILERO to org model for entity type '%s'.";
            msg = String.format(msg, attribute, dataType, type);
            logger.finest(msg);
         }
      } else {
         // There is no break, so every metadata entry with this name is checked.
         for (AttributeMetaData.MetaDataElement mde : meta) {
            if (mde.getName().equals(attribute)) {
               if (mde.getDataType() != dataType) {
                  String msg = "Attribute '%s' of '%s' is required to be of type '%s' "
                        + "but is currently of type '%s'. Aborting.";
                  msg = String.format(msg, attribute, type, dataType, mde.getDataType());
                  throw new AbortServiceException(msg);
               }
               if (mde.getSizeHint() < size && logger.isLoggable(Level.INFO)) {
                  String msg = "Attribute '%s' of '%s' is of type '%s' with size '%,d'. "//
                        + "In FILERO it has the size %,d. Data may get lost.";
                  msg = String.format(msg, attribute, type, mde.getDataType(), mde.getSizeHint(), size);
                  logger.info(msg);
               }
            }
         }
      }
   }

   @Override
   public Future<Boolean> startSynchronisation(SessionToken session) {
      // Triggers a run on request and returns its Future, passing true where scheduled runs may
      // differ.
      return syncService.startSync(session, true);
   }

   @Override
   public Map<String, String> getEntityAttributes(String name, String... attrNames) {
      // The name's prefix picks the FILERO lookup; "Group_" is tested before "User_". An empty
      // attrNames means all FILERO attributes of that kind. Unknown names are skipped without
      // error, and null is returned when no prefix matches or FILERO has no such entity.
      ArgChecks.notNull(name, "name");
      ArgChecks.noNulls(attrNames, "attrNames");

      Map<String, String> ret = null;
      FileroConnection con = null;
      try {
         if (name.startsWith(UID_PREFIX_GROUP)) {
            // Strips the prefix, e.g. "Group_Sales" looks up group "Sales".
            String filName = name.substring(UID_PREFIX_GROUP.length());
            con = fds.getConnection();
            // The application context tags the connection with the action and the group being
            // read.
            con.setAppContext("Action", "FileroSyncService:getEntityAttributes");
            con.setAppContext("UserGroup", filName);
            FileroUserGroup group = con.getUserGroup(filName);
            con.close();

            if (group != null) {
               // An empty request is widened to both group attributes, Name and Description.
               if (attrNames.length == 0) {
                  attrNames = groupAttr;
               }
               // Keys are the requested FILERO names, not the org model names.
               ret = new HashMap<String, String>(attrNames.length);
               for (String attrName : attrNames) {
                  if (attrName.equals(groupAttr[0])) {
                     ret.put(attrName, group.getName());
                  } else if (attrName.equals(groupAttr[1])) {
                     ret.put(attrName, group.getDescription());
                  }
               }
            }
         } else if (name.startsWith(UID_PREFIX_USER)) {
            // Strips the prefix, e.g. "User_jdoe" looks up user "jdoe".
            String filName = name.substring(UID_PREFIX_USER.length());
            con = fds.getConnection();
            con.setAppContext("Action", "FileroSyncService:getEntityAttributes");
            con.setAppContext("User", filName);
            FileroUser user = con.getUser(filName);
            con.close();

            if (user != null) {
               if (attrNames.length == 0) {
                  // An empty request is widened to all twelve FILERO user attributes.
                  attrNames = userAttr;
               }
               ret = new HashMap<String, String>(attrNames.length);
               for (String attrName : attrNames) {
                  if (attrName.equals(userAttr[0])) {
                     ret.put(attrName, user.getUserName());
                  } else if (attrName.equals(userAttr[1])) {
                     ret.put(attrName, user.getFirstName());
                  } else if (attrName.equals(userAttr[2])) {
                     ret.put(attrName, user.getLastName());
                  } else if (attrName.equals(userAttr[3])) {
                     // Flags are returned as the text "true" or "false".
                     ret.put(attrName, Boolean.toString(user.isDisabled()));

                  } else if (attrName.equals(userAttr[4])) {
                     ret.put(attrName, user.getPhoneBusiness());
                  } else if (attrName.equals(userAttr[5])) {
                     ret.put(attrName, user.getPhoneMobile());
                  } else if (attrName.equals(userAttr[6])) {
                     ret.put(attrName, user.getEmail());
                  } else if (attrName.equals(userAttr[7])) {
                     ret.put(attrName, user.getOffice());
                  } else if (attrName.equals(userAttr[8])) {
                     ret.put(attrName, user.getCountry());
                  } else if (attrName.equals(userAttr[9])) {
                     ret.put(attrName, user.getFloor());
                  } else if (attrName.equals(userAttr[10])) {
                     ret.put(attrName, user.getRoom());
                  } else if (attrName.equals(userAttr[11])) {
                     ret.put(attrName, Boolean.toString(user.isFieldSearchDisabled()));
                  }
               }
            }
         }
      } finally {
         if (con != null) {
            con.close();
         }
      }

      // Stays null when no prefix matched or the group or user was not found.
      return ret;
   }

   // Reads all FILERO groups through one connection, which the finally block closes even when the
   // call throws.
   public Collection<? extends FileroUserGroup> getAllGroups(SessionToken session) {
      FileroConnection con = null;
      try {
         con = fds.getConnection();
         con.setAppContext("Action", "FileroSyncService:synchroniseGroups");
         return con.getUserGroups();
      } finally {
         if (con != null) {
            con.close();
         }
      }
   }

   // Reads all FILERO users through one connection, which the finally block closes even when the
   // call throws.
   public Collection<? extends FileroUser> getAllUsers(SessionToken session) {
      FileroConnection con = null;
      try {
         con = fds.getConnection();
         con.setAppContext("Action", "FileroSyncService:synchroniseUsers");
         return con.getUsers();
      } finally {
         if (con != null) {
            con.close();
         }
      }
   }

   // UID of the generated position of an agent without an org unit, e.g. agent 42 gives
   // "AutoGenForAgent:#42".
   protected String getGeneratedOrgPosUidNoOrgUnit(long agentId) {
      return String.format("AutoGenForAgent:#%s", agentId);
   }

   // Inverse of getGeneratedOrgPosUidNoOrgUnit: "AutoGenForAgent:#42" gives 42. Any other prefix
   // gives Long.MIN_VALUE, and a non-numeric tail throws NumberFormatException.
   protected long getAgentIdFromOrgPosUidNoOrgUnit(String orgPosUid) {
      long ret = Long.MIN_VALUE;
      String prefix = "AutoGenForAgent:#";
      if (orgPosUid.startsWith(prefix)) {
         String agentId = orgPosUid.substring(orgPosUid.indexOf('#') + 1);
         ret = Long.parseLong(agentId);
      }
      return ret;
   }

   // UID of a generated membership position, e.g. org unit 7 and agent 42 give
   // "AutoGenForMembership:OU(#7)-Agent(#42)".
   protected String getGeneratedOrgPosUid(long orgUnitId, long agentId) {
      return String.format("AutoGenForMembership:OU(#%s)-Agent(#%s)", orgUnitId, agentId);
   }

   // Takes the text between the first '#' and the first ')', so the example gives 7. Any other
   // prefix gives Long.MIN_VALUE.
   protected long getOrgUnitIdFromOrgPosUid(String orgPosUid) {
      long ret = Long.MIN_VALUE;
      String prefix = "AutoGenForMembership:OU(#";
      if (orgPosUid.startsWith(prefix)) {
         String orgUnitId = orgPosUid.substring(orgPosUid.indexOf('#') + 1, orgPosUid.indexOf(')'));
         ret = Long.parseLong(orgUnitId);
      }
      return ret;
   }

   // Takes the text between the last '#' and the last ')', so the example gives 42. Any other
   // prefix gives Long.MIN_VALUE.
   protected long getAgentIdFromOrgPosUid(String orgPosUid) {
      long ret = Long.MIN_VALUE;
      String prefix = "AutoGenForMembership:OU(#";
      if (orgPosUid.startsWith(prefix)) {
         String agentId = orgPosUid.substring(orgPosUid.lastIndexOf('#') + 1, orgPosUid.lastIndexOf(')'));
         ret = Long.parseLong(agentId);
      }
      return ret;
   }

   // Display name of a generated position, e.g. "Sales" and "jdoe" give "Sales: jdoe".
   protected String getGeneratedOrgPosName(String orgUnit, String agent) {
      return String.format("%s: %s", orgUnit, agent);
   }

}
