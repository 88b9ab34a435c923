/*
 * Connects the Org-Model to a Filero data source. Agents are authenticated by passing their UTF-8
 * decoded password to the data source. Filero users and groups are mapped to Org-Model attributes
 * through one extractor function per attribute name. The constructor looks up the data source and
 * builds fixed, unmodifiable attribute and function maps. start() registers the entity types and
 * ensures the attributes exist before the superclass start runs. Attribute lookups by UID choose
 * user or group by prefix and parse the numeric Filero id that follows it, and createSyncRunnable
 * hands this instance to a SynchroniseFileroData.
 */
package de.bellero.adept2.core.orgmodelmanager.extension.filero;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.security.AFCallbackHandler;
import de.bellero.adept2.base.security.AuthenticationException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.orgmodelmanager.OrgModelException;
import de.bellero.adept2.core.orgmodelmanager.defaultimplementation.DefaultOrgModelManager;
import de.bellero.adept2.core.orgmodelmanager.extension.OrgModelSyncAccess.OmExtAttribute;
import de.bellero.adept2.core.orgmodelmanager.extension.impl.AbstractSynchronisingOrgModelExtension;
import de.bellero.adept2.extensions.filerodatasource.FileroDataSource;
import de.bellero.adept2.model.orgmodel.DataType;
import de.bellero.adept2.model.orgmodel.EntityType;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.filero.datasource.FileroConnection;
import de.bellero.filero.datasource.FileroException;
import de.bellero.filero.datasource.FileroUser;
import de.bellero.filero.datasource.FileroUserGroup;
import de.bellero.filero.datasource.ext.CacheControl;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.logging.Level;

import lombok.SneakyThrows;

import org.apache.commons.configuration2.Configuration;

public class FileroExtension extends AbstractSynchronisingOrgModelExtension {

    /**
     * getEntityAttributes uses these prefixes to tell users from groups, e.g. "User_7" is read as
     * Filero user id 7.
     */
    public static final String UID_PREFIX_USER = "User_";
    public static final String UID_PREFIX_GROUP = "Group_";
    /**
     * This key is the one entry left out of autoCreatedAgentAttrs.
     */
    protected static final String ATTR_NAME_DISABLED = "disabled";
    protected static final String ATTR_NAME_FIELD_SEARCH_DISABLED = "fieldSearchDisabled";

    /**
     * agentAttrs holds all twelve user attributes; autoCreatedAgentAttrs holds the same entries
     * minus "disabled", so eleven.
     */
    protected final Map<String, OmExtAttribute> agentAttrs, autoCreatedAgentAttrs;
    /**
     * Keyed by the same names as agentAttrs; each function turns a FileroUser into the string
     * stored for that attribute.
     */
    protected final Map<String, Function<FileroUser, String>> userFunctions;
    /**
     * roleAttrs and groupFunctions share the two keys "name" and "description".
     */
    protected final Map<String, OmExtAttribute> roleAttrs;
    protected final Map<String, Function<FileroUserGroup, String>> groupFunctions;

    protected final FileroDataSource fds;
    /**
     * String form of the data source's first URI, passed to the synchronisation runnable.
     */
    protected final String fdsName;

    public FileroExtension(Configuration configuration, DefaultOrgModelManager omm, Registry parentRegistry) throws AbortServiceException {
        super(configuration, omm, parentRegistry);

        // The registry lookup needs a session, so one is created from the Org-Model manager.
        SessionToken sesison = omm.createSession();
        this.fds = parentRegistry.getServiceOfType(sesison, "FileroDataSource", FileroDataSource.class);
        this.fdsName = fds.getURIs()[0].toString();

        Map<String, OmExtAttribute> map = new HashMap<>(12);
        Map<String, OmExtAttribute> autoCreatedAgentAttributeMap = new HashMap<>(12);
        Map<String, Function<FileroUser, String>> userFunctionsMap = new HashMap<>(12);

        // Untransformed data
        map.put("userName", new OmExtAttribute("userName", 50, "UserName", false));
        // Each function must be stored under the same key as its attribute, because
        // getEntityAttributes finds the function by the requested attribute name.
        userFunctionsMap.put("userName", u -> u.getUserName());
        map.put("firstName", new OmExtAttribute("firstName", 50, "FirstName", false));
        userFunctionsMap.put("firstName", u -> u.getFirstName());
        map.put("lastName", new OmExtAttribute("lastName", 50, "LastName", false));
        userFunctionsMap.put("lastName", u -> u.getLastName());
        map.put(ATTR_NAME_DISABLED, new OmExtAttribute(ATTR_NAME_DISABLED, DataType.INTEGER, "Disabled", false));
        // The attribute is INTEGER typed, so the boolean flag is stored as "1" or "0".
        userFunctionsMap.put(ATTR_NAME_DISABLED, u -> u.isDisabled() ? "1" : "0");
        map.put("phone", new OmExtAttribute("phone", 50, "BusinessPhone", false));
        userFunctionsMap.put("phone", u -> u.getPhoneBusiness());
        map.put("mobilePhone", new OmExtAttribute("mobilePhone", 50, "MobilePhone", false));
        userFunctionsMap.put("mobilePhone", u -> u.getPhoneMobile());
        map.put("email", new OmExtAttribute("email", 150, "Email", false));
        userFunctionsMap.put("email", u -> u.getEmail());
        map.put("office", new OmExtAttribute("office", 200, "Office", false));
        userFunctionsMap.put("office", u -> u.getOffice());
        map.put("country", new OmExtAttribute("country", 50, "Country", false));
        userFunctionsMap.put("country", u -> u.getCountry());
        map.put("floor", new OmExtAttribute("floor", 50, "Floor", false));
        userFunctionsMap.put("floor", u -> u.getFloor());
        map.put("room", new OmExtAttribute("room", 50, "Room", false));
        userFunctionsMap.put("room", u -> u.getRoom());
        map.put(ATTR_NAME_FIELD_SEARCH_DISABLED,
                new OmExtAttribute(ATTR_NAME_FIELD_SEARCH_DISABLED, DataType.INTEGER, "FieldSearchDisabled", false));
        userFunctionsMap.put(ATTR_NAME_FIELD_SEARCH_DISABLED, u -> u.isFieldSearchDisabled() ? "1" : "0");

        // Copied before wrapping, so removing "disabled" below leaves agentAttrs unchanged.
        autoCreatedAgentAttributeMap.putAll(map);
        // on automatically created agents the disabled attribute is not included
        autoCreatedAgentAttributeMap.remove(ATTR_NAME_DISABLED);

        this.agentAttrs = Collections.unmodifiableMap(map);
        this.autoCreatedAgentAttrs = Collections.unmodifiableMap(autoCreatedAgentAttributeMap);
        this.userFunctions = Collections.unmodifiableMap(userFunctionsMap);

        // The local variable now points to a new map, so the map already wrapped in agentAttrs is
        // not modified by the group entries.
        map = new HashMap<>(2);
        Map<String, Function<FileroUserGroup, String>> groupFunctionsMap = new HashMap<>(2);
        map.put("name", new OmExtAttribute("name", 50, "Name", false));
        groupFunctionsMap.put("name", g -> g.getName());
        map.put("description", new OmExtAttribute("description", 2000, "Description", false));
        groupFunctionsMap.put("description", g -> g.getDescription());
        this.roleAttrs = Collections.unmodifiableMap(map);
        this.groupFunctions = Collections.unmodifiableMap(groupFunctionsMap);

    }

    @Override
    public void start() throws AbortServiceException {
        // These three types are the ones handed to super.init and then given attributes below.
        Collection<EntityType> entTypes = new HashSet<>(3);
        entTypes.add(EntityType.AGENT);
        entTypes.add(EntityType.ORG_POSITION);
        entTypes.add(EntityType.ROLE);
        SessionToken session = omsa.createSession();
        // Uses the same session as the ensureAttributes calls that follow.
        super.init(session, 50, entTypes);
        try {
            // Only the auto-created set is ensured for agents, so "disabled" is not created at
            // this point.
            omsa.ensureAttributes(session, EntityType.AGENT, autoCreatedAgentAttrs.values());
            // Org positions get a single string attribute "name" of size 250, shown as
            // "generated".
            OmExtAttribute attr = new OmExtAttribute("name", 250, "generated", false);
            omsa.ensureAttributes(session, EntityType.ORG_POSITION, Collections.singleton(attr));
            omsa.ensureAttributes(session, EntityType.ROLE, this.roleAttrs.values());
        } catch (DataSourceException | OrgModelException e) {
            // Wrapping the failure aborts startup before super.start() is reached.
            throw new AbortServiceException(e);
        }
        super.start();
    }

    @Override
    protected boolean authenticate_(String agentName, String method, byte[] authenticationData, AFCallbackHandler callbackHandler)
            throws AuthenticationException {

        // Empty name, method or data is rejected before the data source is contacted.
        ArgChecks.notEmpty(agentName, "agentName");
        ArgChecks.notEmpty(method, "method");
        ArgChecks.notEmpty(authenticationData, "authenticationData");

        // The raw bytes are read as a UTF-8 password; method is checked above but not used
        // otherwise.
        String pwd = new String(authenticationData, StandardCharsets.UTF_8);
        try {
            return fds.authenticate(agentName, pwd);
        } catch (FileroException fe) {
            String msg = "An exception occurred when trying to authenticate '%s' at FILERO.";
            msg = String.format(msg, agentName);
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, msg, fe);
            }
            // The Filero exception is logged only when INFO is enabled, then rethrown with just
            // its message.
            throw new AuthenticationException(fe.getMessage(), false);
        }
    }

    @Override
    @SneakyThrows
    public Map<String, String> getEntityAttributes(String name, String... attrNames) {
        ArgChecks.notNull(name, "name");
        ArgChecks.noNulls(attrNames, "attrNames");

        // ret stays null if the name has neither prefix, the id does not parse, or no user or
        // group is found.
        Map<String, String> ret = null;
        if (name.startsWith(UID_PREFIX_GROUP)) {
            // E.g. "Group_42" yields "42", which parses to 42.
            String fileroIdString = name.substring(UID_PREFIX_GROUP.length());
            long fileroId;
            try {
                fileroId = Long.parseLong(fileroIdString);
            } catch (NumberFormatException e) {
                String msg = "The ID '%s' in Filero_uid '%s' is not an integer.";
                logger.severe(String.format(msg, fileroIdString, name));
                return ret;
            }

            FileroUserGroup group;
            // try-with-resources closes the connection once the group is loaded, even on failure.
            try (FileroConnection con = fds.getConnection()) {
                // The app context labels the connection with the action and the group id being
                // read.
                con.setAppContext("Action", "FileroSyncService:getEntityAttributes");
                con.setAppContext("UserGroupId", fileroIdString);
                group = con.getUserGroup(fileroId);
            }
            if (group != null) {
                Collection<String> attrNameColl;
                // No requested names means all role attributes are returned.
                if (attrNames.length == 0) {
                    attrNameColl = this.roleAttrs.keySet();
                } else {
                    attrNameColl = ArrayTools.toSet(attrNames);
                }
                ret = new HashMap<>(attrNameColl.size());
                for (String attrName : attrNameColl) {
                    // Requested names without a function are skipped, so the map can have fewer
                    // entries than asked for.
                    if (this.groupFunctions.containsKey(attrName)) {
                        ret.put(attrName, this.groupFunctions.get(attrName).apply(group));
                    }
                }
            }
        } else if (name.startsWith(UID_PREFIX_USER)) {
            String fileroIdString = name.substring(UID_PREFIX_USER.length());
            long fileroId;
            try {
                // A non-numeric suffix, e.g. "User_abc", is logged as severe and returns null.
                fileroId = Long.parseLong(fileroIdString);
            } catch (NumberFormatException e) {
                String msg = "The ID '%s' in Filero_uid '%s' is not an integer.";
                logger.severe(String.format(msg, fileroIdString, name));
                return ret;
            }

            FileroUser user;
            try (FileroConnection con = fds.getConnection()) {
                con.setAppContext("Action", "FileroSyncService:getEntityAttributes");
                con.setAppContext("UserId", fileroIdString);
                user = con.getUser(fileroId);
            }
            if (user != null) {
                Collection<String> attrNameColl;
                // As for groups, an empty request returns every agent attribute.
                if (attrNames.length == 0) {
                    attrNameColl = this.agentAttrs.keySet();
                } else {
                    attrNameColl = ArrayTools.toSet(attrNames);
                }
                ret = new HashMap<>(attrNameColl.size());
                for (String attrName : attrNameColl) {
                    // Only names with a user function are filled; others are silently ignored.
                    if (this.userFunctions.containsKey(attrName)) {
                        ret.put(attrName, this.userFunctions.get(attrName).apply(user));
                    }
                }
            }
        }

        return ret;
    }

    @SneakyThrows
    public Collection<? extends FileroUserGroup> getAllGroups(SessionToken session) {
        // The group collection is returned from inside the try block, so the connection is closed
        // after getUserGroups has returned it.
        try (FileroConnection con = fds.getConnection()) {
            con.setAppContext("Action", "FileroSyncService:synchroniseGroups");
            return con.getUserGroups();
        }
    }

    @SneakyThrows
    public Collection<? extends FileroUser> getAllUsers(SessionToken session) {
        try (FileroConnection con = fds.getConnection()) {
            con.setAppContext("Action", "FileroSyncService:synchroniseUsers");
            // Fetched inside try-with-resources, so the connection is closed after the call
            // returns.
            return con.getUsers(true);
        }
    }

    @SneakyThrows
    public void invalidatePrincipalCache(SessionToken session) {
        try (FileroConnection con = fds.getConnection()) {
            // The cache is reached through the connection's CacheControl extension and invalidated
            // while the connection is still open.
            CacheControl cacheControl = con.getExtension(CacheControl.class);
            cacheControl.invalidatePrincipals();
        }
    }

    @Override
    protected BiConsumer<Long, SessionToken> createSyncRunnable() {
        // Passes this extension, the data source name, the sync access and the service to the
        // runnable.
        return new SynchroniseFileroData(this, this.fdsName, this.omsa, this.service);
    }
}
