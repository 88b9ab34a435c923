/*
 * Connects the org model synchronisation to an LDAP directory. The constructor reads connection
 * settings and per-entity-type mappings from the configuration once, builds a reusable JNDI
 * environment for the configured service account, and decides whether memberships are resolved
 * through a DN or a UID member attribute. start() registers the relevant entity types with the
 * base class and prepares org positions before synchronising begins; each sync run is delegated to
 * a SynchroniseLdapData instance built from the same settings. Agent logins are checked by binding
 * to the directory with the agent's stored DN and the supplied password. Every directory operation
 * opens its own context and closes it in a finally block, so no connection is kept between calls.
 */
package de.bellero.adept2.core.orgmodelmanager.extension.ldap;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.ConfigurationValidator;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.security.AFCallbackHandler;
import de.bellero.adept2.base.security.AuthenticationException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.orgmodelmanager.OrgModelException;
import de.bellero.adept2.core.orgmodelmanager.defaultimplementation.DefaultOrgModelManager;
import de.bellero.adept2.core.orgmodelmanager.extension.OrgModelSyncAccess;
import de.bellero.adept2.core.orgmodelmanager.extension.impl.AbstractSynchronisingOrgModelExtension;
import de.bellero.adept2.model.orgmodel.EntityType;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.net.OvertrustfulSSLSocketFactory;
import de.bellero.adept2.util.types.Pair;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;

import org.apache.commons.configuration2.Configuration;

/**
 * The LDAP extension uses LDAP (or Active Directory) as external source for Org Model synchronisation.
 *
 */
@ConfigurationDescription(
        properties = {
        @Property(name = "ProviderURL", isRequired = true,
                description = "The URL of the LDAP server, usually ldap://host:port or ldaps://host:port."),
        @Property(name = "AutoAcceptSSLCert", type = Property.Type.BOOLEAN, defaultValue = "false",
                description = "Whether to accept an untrusted SSL certificate."),
        @Property(name = "Timeout", type = Property.Type.LONG, defaultValue = "60000",
                description = "The timeout in milliseconds used to connect to and read from the LDAP server."),
        @Property(name = "AuthMech",
                description = "The optional authentication mechanism used by the LDAP server. "
                        + "http://java.sun.com/products/jndi/tutorial/ldap/security/sasl.html"),
        @Property(name = "BaseDN", isRequired = true,
                description = "The base DN applying to all DNs within the LDAP extension. Escape ',' by using '\\,'."),
        @Property(name = "UserDN",
                defaultNull = true,
                description = "The (absolute) DN identifying the user with which to access the LDAP server. "
                        + "This user needs at least read rights. If transparent changes should be allowed, "
                        + "write access will be required. If no user is provided, anonymous access will apply. "
                        + "Escape ',' by using '\\,'."),
        @Property(name = "Password",
                defaultNull = true,
                description = "The (encrypted) password for the user with which  to access the LDAP server "
                        + "(if anonymous access should not be used)."),
        @Property(name = "RelationResolver.MemberAttributeDN",
                defaultNull = true,
                description = "The name of the attribute at org units (or the corresponding objects) that refers to "
                        + "the members as DN. They are either specified as DN or UID. If no configuration is provided, "
                        + "the relation will not be resolved."),
        @Property(name = "RelationResolver.MemberAttributeUID",
                defaultNull = true,
                description = "The name of the attribute at org units (or the corresponding objects) that refers to "
                        + "the members as UID. They are either specified as DN or UID. If no configuration is provided, "
                        + "the relation will not be resolved."),
        @Property(name = "AutoGenOrgPosForAgents",
                type = Property.Type.BOOLEAN,
                defaultValue = "false",
                description = "Whether to automatically create (dummy) org positions. This will "
                        + "create one org position per agent."),
        @Property(name = "AutoGenOrgPosPerOrgUnit",
                type = Property.Type.BOOLEAN,
                defaultValue = "false",
                description = "Whether to automatically create (dummy) org positions per org unit/group. "
                        + "This will create an org position for each org unit/group an agent is member of. "
                        + "This is the default behaviour unless an org position is created per"
                        + "agent. In this case, these org positions will be used for org unit/group "
                        + "membership unless this coniguration value is set to true."),
        @Property(name = "PageSize",
                type = Property.Type.INT,
                defaultValue = "50",
                description = "The amount of results retrieved from LDAP at once when searching for objects. "
                        + "Using 0 or a negative value will disable paging and retrieve all results at once."),
        @Property(name = "<EntityType>-ContextRDN",
                defaultNull = true,
                documentationOnly = true,
                description = "The relative DN for searching in LDAP when synchronising the designated entity type. "
                        + "That is, this relative DN together with the base DN will be the basis for the "
                        + "search, e. g. 'ou=People'."),
        @Property(name = "<EntityType>-ContextFilter",
                defaultNull = true,
                documentationOnly = true,
                description = "The context filter for searching in LDAP when synchronising the designated "
                        + "entity type. That is, this filter will be applied to the configured base DN and "
                        + "relative DN, e. g. '(objectclass=person)'."),
        @Property(name = "<EntityType>-ContextSearchScope",
                defaultValue = "object",
                documentationOnly = true,
                restrictions = "oneof: object, onelevel, subtree",
                description = "The optional scope for searching when synchronising the designated "
                        + "entity type. That is, this scope will be applied to the configured search (base DN, relative DN and search context)."),
        @Property(name = "<EntityType>-UIDAttribute",
                defaultNull = true,
                documentationOnly = true,
                description = "The optional name of the attribute which identifies objects (synchronised with "
                        + "the designated entity type) within LDAP. This will not be required "
                        + "if this attribute is synchronised and therefore part of the org model.")
        },
        validator = LdapExtension.ConfValidator.class)
public class LdapExtension extends AbstractSynchronisingOrgModelExtension {

    // Rejects configurations that set both member attributes at once. For each entity type that
    // has a ContextRDN key, it checks that the RDN is not blank, that a non-blank filter is
    // present and that any given scope is object, onelevel or subtree, ignoring case.
    public static class ConfValidator extends ConfigurationValidator {

        @Override
        protected void validate(Configuration conf) throws ConfigurationException {
            // Having both keys present is an error; the constructor relies on this rule when it
            // prefers the UID attribute over the DN attribute.
            if ((conf.get(Object.class, CONF_REL_RES_MEMBER_ATTR_DN, null) != null)
                    && (conf.get(Object.class, CONF_REL_RES_MEMBER_ATTR_UID, null) != null)) {
                String msg = "Only one of '%s' and '%s' may be set!";
                msg = String.format(msg, CONF_REL_RES_MEMBER_ATTR_DN, CONF_REL_RES_MEMBER_ATTR_UID);
                throw new ConfigurationException(msg);
            }

            // Keys are built as "<policy token>-<suffix>": a type whose token is X yields
            // "X-ContextRDN", "X-ContextFilter" and "X-ContextSearchScope".
            String key = "%s-%s";

            // Every entity type is inspected, but checks only run for a type once its ContextRDN
            // key exists.
            for (EntityType type : EntityType.values()) {
                String keyRdn = String.format(key, type.policyToken(), "ContextRDN");

                String contextRDN = conf.getString(keyRdn);

                if (contextRDN != null) {
                    String keyFilter = String.format(key, type.policyToken(), "ContextFilter");
                    String keyScope = String.format(key, type.policyToken(), "ContextSearchScope");

                    String contextFilter = StringTools.trimToNull(conf.getString(keyFilter));
                    String scope = StringTools.trimToNull(conf.getString(keyScope));

                    // A missing or blank scope is accepted here; only a value outside the three
                    // names is rebuked.
                    if (scope != null && (!scope.equalsIgnoreCase("object") && !scope.equalsIgnoreCase("onelevel")
                            && !scope.equalsIgnoreCase("subtree"))) {
                        String desc = "encountered '%s'; expected one of 'object', 'onelevel'"
                                + "or 'subtree'";
                        desc = String.format(desc, scope);
                        rebukeIllegalValue(conf, keyScope, desc);
                    }

                    // The RDN key exists at this point, so a value that trims to nothing is
                    // reported as blank instead of being skipped like an absent key.
                    contextRDN = StringTools.trimToNull(contextRDN);

                    if (contextRDN == null) {
                        rebukeIllegalValue(conf, keyRdn, "must not be blank");
                    }

                    // Every type with an RDN also needs a filter; an absent or whitespace-only
                    // filter is rebuked.
                    if (contextFilter == null || contextFilter.trim().length() == 0) {
                        rebukeIllegalValue(conf, keyFilter, "must not be null or blank");
                    }
                }
            }
        }
    }

    // Template for the UID of an org position generated for one agent in one org unit. Argument 1
    // is the org unit id and argument 2 the agent id, so unit 3 and agent 7 give "AutoGenFor:" +
    // org-unit token + "(id=3) AND " + agent token + "(id=7)".
    static final String GENERATED_ORG_POS_FOR_ORG_UNIT_NAME_TEMPLATE = new StringBuilder("AutoGenFor:")
            .append(EntityType.ORG_UNIT.policyToken()).append("(").append("id").append("=%1$s) AND ")
            .append(EntityType.AGENT.policyToken()).append("(").append("id").append("=%2$s)")
            .toString();

    // Derived from the template by escaping its parentheses and putting a digit-capturing group in
    // each placeholder. Group 1 therefore holds the org unit id and group 2 the agent id, and only
    // plain decimal ids can match.
    static final Pattern GENERATED_ORG_POS_FOR_ORG_UNIT_NAME_PATTERN = Pattern
            .compile(String.format(GENERATED_ORG_POS_FOR_ORG_UNIT_NAME_TEMPLATE.replace("(", "\\(").replace(")", "\\)"),
                    "(\\d+)", "(\\d+)"));

    /** Config key for the LDAP provider URL. */
    public static final String CONF_PROVIDER_URL = "ProviderURL";

    /** Config key for automatically accepting SSL certificates. */
    public static final String CONF_AUTO_ACCEPT_SSL_CERT = "AutoAcceptSSLCert";

    /** Config key for the timeout of LDAP requests. */
    public static final String CONF_TIMEOUT = "Timeout";

    /** Config key for the authentication mechanism used by the LDAP server. */
    public static final String CONF_AUTH_MECH = "AuthMech";

    /** Config key for the Base DN. */
    public static final String CONF_BASE_DN = "BaseDN";

    /** Config key for the user to use for access to the LDAP server. */
    public static final String CONF_USER_DN = "UserDN";

    /** Config key for the password to use for access to the LDAP server. */
    public static final String CONF_PASSWORD = "Password";

    /** Config key for generating org positions for each agent. */
    public static final String CONF_AUTOGEN_ORGPOS_FOR_AGENTS = "AutoGenOrgPosForAgents";

    /**
     * Config key for generating org positions for each org unit an agent is a member of. If org positions are generated per agent (see
     * {@link #CONF_AUTOGEN_ORGPOS_FOR_AGENTS}), these will be used for org unit membership unless this value is <code>true</code>.
     */
    public static final String CONF_AUTOGEN_ORGPOS_PER_ORGUNIT = "AutoGenOrgPosPerOrgUnit";

    /** Config key for the size of retrieved pages from LDAP. Zero and negative values will be interpreted as infinity; i. e. all results will be retrieved
     * at once. */
    public static final String CONF_PAGE_SIZE = "PageSize";

    /** Config key for the attribute used to resolve the relation between org units and agents within the LDAP tree. If this is set, an attribute for
     * org units containing the DNs of agents assigned to this unit is assumed. */
    public static final String CONF_REL_RES_MEMBER_ATTR_DN = "RelationResolver.MemberAttributeDN";

    /** Config key for the attribute used to resolve the relation between org units and agents within the LDAP tree. If this is set, an attribute for
     * org units containing the UIDs of agents assigned to this unit is assumed. */
    public static final String CONF_REL_RES_MEMBER_ATTR_UID = "RelationResolver.MemberAttributeUID";

    /** The configuration of the extension. */
    protected Configuration configuration;

    /** The LDAP provider URL. */
    protected final String providerUrl;

    /** Whether SSL certificates are accepted automatically. */
    protected final boolean autoAcceptSslCert;

    /** The timeout in milliseconds used for LDAP connections; values of 0 or less set no timeout. */
    protected final long timeout;

    /** The authentication mechanism used by the LDAP server. */
    protected final String authMech;

    /** The Base DN applying to all DNs within LDAP. */
    protected final String baseDn;

    /** The user to use for access to the server. */
    protected final String userDn;

    /** The password to use for access as user to the server. */
    protected final String password;

    /** The mappings for the entity types. */
    protected final Map<EntityType, LdapMapping> mappings;

    /** The environment to set up a context. */
    protected final Hashtable<?, ?> environment;

    /** Specification how the org position-organisation unit and the organisation unit association can be synchronised by resolving the relations between the
     * org units and the agents within them.
     * The pair consists of: first: attribute name second: <code>true</code> = attribute designates membership by UID, <code>false</code> = attribute
     * designates membership by DN */
    protected final Pair<String, Boolean> orgPosAffSync;

    /** Whether org positions for agents without org position shall be generated or not. */
    protected final boolean autoGenOrgPos;

    /** Whether org units shall have generated org positions or not. */
    protected final boolean genOrgPosPerOrgUnit;

    /** The amount of objects retrieved from the LDAP server at once (if supported, otherwise all objects of each result set are retrieved). */
    protected final int pageSize;

    /**
     * Creates a new instance of this extension.
     *
     * @param conf
     *        the configuration of the extension.
     * @throws AbortServiceException
     *         in case of failure.
     */
    public LdapExtension(Configuration conf, DefaultOrgModelManager omm, Registry registry) throws AbortServiceException {
        // The fields below are still unset while the base constructor runs.
        super(conf, omm, registry);
        this.configuration = conf;

        this.providerUrl = conf.getString(CONF_PROVIDER_URL);
        this.autoAcceptSslCert = conf.getBoolean(CONF_AUTO_ACCEPT_SSL_CERT);
        this.timeout = conf.getLong(CONF_TIMEOUT);
        this.authMech = conf.getString(CONF_AUTH_MECH);
        this.baseDn = conf.getString(CONF_BASE_DN);
        this.userDn = conf.getString(CONF_USER_DN);
        this.password = ConfigurationTools.parsePasswordTolerant(conf, CONF_PASSWORD);
        // Mappings need baseDn, and createEnvironment reads providerUrl, authMech,
        // autoAcceptSslCert and timeout, so both calls must stay after those assignments. The
        // resulting environment holds the service account credentials and is reused by every
        // getLdapContext call.
        this.mappings = parseMappings(conf, baseDn);
        this.environment = createEnvironment(userDn, password);

        // The UID attribute wins when it has a value; otherwise the DN attribute is used. With
        // only MemberAttributeDN=member configured, the pair becomes ("member", false). When
        // neither key is set, the field stays null and relation resolution is off.
        Pair<String, Boolean> orgPosAffSync = null;
        if ((conf.getString(CONF_REL_RES_MEMBER_ATTR_DN) != null) || (conf.getString(CONF_REL_RES_MEMBER_ATTR_UID) != null)) {
            String attr = conf.getString(CONF_REL_RES_MEMBER_ATTR_UID);
            boolean isUid = StringTools.hasValue(attr);

            if (!isUid) {
                attr = conf.getString(CONF_REL_RES_MEMBER_ATTR_DN);
            }

            orgPosAffSync = new Pair<>(attr, isUid);
        }

        // Relation resolution links org units with agents, so construction fails unless both
        // entity types have a mapping.
        if (orgPosAffSync != null) {
            if (!mappings.containsKey(EntityType.ORG_UNIT)) {
                String msg = new StringBuilder(orgPosAffSync.getSecond() ? CONF_REL_RES_MEMBER_ATTR_UID : CONF_REL_RES_MEMBER_ATTR_DN)
                        .append(" has been configured without configuring a mapping for OrgUnits.").toString();
                throw new ConfigurationException(msg);
            }

            if (!mappings.containsKey(EntityType.AGENT)) {
                String msg = new StringBuilder(orgPosAffSync.getSecond() ? CONF_REL_RES_MEMBER_ATTR_UID : CONF_REL_RES_MEMBER_ATTR_DN)
                        .append(" has been configured without configuring a mapping for Agents.").toString();
                throw new ConfigurationException(msg);
            }
        }

        this.orgPosAffSync = orgPosAffSync;

        this.autoGenOrgPos = conf.getBoolean(CONF_AUTOGEN_ORGPOS_FOR_AGENTS);
        this.genOrgPosPerOrgUnit = conf.getBoolean(CONF_AUTOGEN_ORGPOS_PER_ORGUNIT);

        // Zero or a negative value means no limit, stored as Integer.MAX_VALUE so the field is
        // always positive; for example, PageSize=0 yields 2147483647.
        int pageSize = conf.getInt(CONF_PAGE_SIZE);
        if (pageSize <= 0) {
            pageSize = Integer.MAX_VALUE;
        }
        this.pageSize = pageSize;
    }

    /**
     * Evaluates the configuration to find mappings (synchronisation declarations).
     *
     * @param conf
     *        the configuration to inspect.
     * @param baseDn
     *        the common base DN.
     * @return the declared mappings; if not configured, an empty map will be returned.
     */
    protected Map<EntityType, LdapMapping> parseMappings(Configuration conf, String baseDn) {
        // Holds one entry per entity type for which LdapMapping.create returns a mapping; types
        // without configuration are left out.
        Map<EntityType, LdapMapping> ret = new HashMap<>();

        for (EntityType et : EntityType.values()) {
            LdapMapping lm = LdapMapping.create(conf, et, baseDn);
            if (lm != null) {
                ret.put(et, lm);
            }
        }

        // The result is read-only in both branches, so the mappings field cannot change after
        // construction.
        if (ret.size() > 0) {
            ret = Collections.unmodifiableMap(ret);
        } else {
            ret = Collections.emptyMap();
        }
        return ret;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * de.bellero.adept2.core.orgmodelmanager.extension.impl.AbstractSynchronisingOrgModelExtension#start()
     */
    @Override
    public void start() throws AbortServiceException {
        // This copies the key set, because the mappings map is unmodifiable and org positions may
        // need to be added.
        Collection<EntityType> relevantTypes = new HashSet<>(mappings.keySet());

        // Org positions are included even without a mapping of their own when they are generated
        // per agent or derived from membership attributes.
        if (autoGenOrgPos || (orgPosAffSync != null)) {
            relevantTypes.add(EntityType.ORG_POSITION);
        }

        // The same session serves init and ensureAttributes. init must run before the attribute
        // check, and both must run before super.start().
        SessionToken session = omsa.createSession();

        super.init(session, 200, relevantTypes);

        if (autoGenOrgPos || (orgPosAffSync != null)) {
            try {
                // The attribute is only ensured when org positions are generated or derived. A
                // failure aborts the start, so super.start() never runs without it.
                OrgModelSyncAccess.OmExtAttribute attr = new OrgModelSyncAccess.OmExtAttribute("name", 250, "generated", false);
                omsa.ensureAttributes(session, EntityType.ORG_POSITION, Collections.singleton(attr));
            } catch (DataSourceException | OrgModelException e) {
                throw new AbortServiceException(e);
            }
        }

        super.start();
    }

    // Authenticates by binding to LDAP as the agent. The agent's DN is the syncUid value of its
    // org model record, and the check succeeds only if the directory accepts the password for that
    // DN. The method argument is only checked for being non-empty and does not affect the outcome.
    @Override
    protected boolean authenticate_(String agentName, String method, byte[] authenticationData, AFCallbackHandler callbackHandler)
            throws AuthenticationException {
        ArgChecks.notEmpty(agentName, "agentName");
        ArgChecks.notEmpty(method, "method");
        ArgChecks.notEmpty(authenticationData, "authenticationData");

        boolean ret = false;
        // The authentication data is taken as the UTF-8 bytes of the password.
        String pwd = new String(authenticationData, StandardCharsets.UTF_8);

        String agentDn;
        try {
            SessionToken session = omsa.createSession();
            agentDn = omsa.getAgentForUserName(session, agentName).getString("syncUid");
        } catch (OrgModelException ome) {
            // An unknown user name is recognised by comparing the exception message with the exact
            // expected text and yields false. Any other org model or data source failure becomes
            // an AuthenticationException.
            String excMsg = ome.getMessage();
            String agentNotExistingMsg = "An agent with the user name '%s' does not exist in the Org Model!";
            agentNotExistingMsg = String.format(agentNotExistingMsg, agentName);
            if ((excMsg != null) && agentNotExistingMsg.equals(excMsg)) {
                return false;
            }

            throw new AuthenticationException(new StringBuilder(ome.getClass().getName()).append(": ").append(ome.getMessage()).toString(), true);
        } catch (DataSourceException dse) {
            throw new AuthenticationException(new StringBuilder(dse.getClass().getName()).append(": ").append(dse.getMessage()).toString(), true);
        }

        // An agent without a syncUid value is treated as absent from LDAP and rejected without
        // contacting the server.
        if (!StringTools.hasValue(agentDn)) {
            if (logger.isLoggable(Level.INFO)) {
                logger.info(String.format("User '%s' not in ldap, not authenticated.", agentName));
            }

            return false;
        }

        // A fresh environment is built for this agent instead of the service account environment.
        // The authMech, SSL and timeout settings still apply.
        Hashtable<?, ?> env = createEnvironment(agentDn, pwd);
        Context authCtxt = null;
        try {
            // Creating the initial context performs the bind, so reaching the next line means the
            // credentials were accepted. Any NamingException, including an unreachable server,
            // counts as a failed login.
            authCtxt = new InitialContext(env);
            ret = true;
        } catch (NamingException e) {
            ret = false;
        } finally {
            // The context exists only to test the bind and is closed at once.
            closeQuietly(authCtxt);
        }

        return ret;
    }

    // Reads attributes of one entry using the service account. With no names given, every
    // attribute of the entry is returned; otherwise only the requested ones that exist. Each
    // attribute contributes a single value in string form. The method returns null, not an empty
    // map, when the entry does not exist or another naming error occurs.
    @Override
    public Map<String, String> getEntityAttributes(String nodeDn, String... attrNames) {
        ArgChecks.notNull(nodeDn, "nodeDn");
        ArgChecks.noNulls(attrNames, "attrNames");

        Map<String, String> ret = new HashMap<>(attrNames.length);
        DirContext ctx = null;

        try {
            ctx = getLdapContext();

            Attributes attrs = ctx.getAttributes(nodeDn);

            if (attrNames.length == 0) {
                NamingEnumeration<? extends Attribute> all = attrs.getAll();

                while (all.hasMore()) {
                    Attribute attr = all.next();

                    // An attribute whose value is null still gets a key, mapped to null.
                    if (attr.get() == null) {
                        ret.put(attr.getID(), null);
                    } else {
                        ret.put(attr.getID(), attr.get().toString());
                    }

                }
            } else {
                // A requested name missing from the entry is left out of the map, while an
                // attribute present with a null value maps to null, so callers can tell the two
                // apart with containsKey.
                for (String attrName : attrNames) {
                    Attribute attr = attrs.get(attrName);

                    if (attr != null) {
                        if (attr.get() == null) {
                            ret.put(attrName, null);
                        } else {
                            ret.put(attrName, attr.get().toString());
                        }
                    }
                }
            }
        } catch (NameNotFoundException nnfe) {
            // A missing entry is an expected outcome and is not logged, unlike the other naming
            // errors below.
            ret = null;
        } catch (NamingException ne) {
            String msg = "A naming exception occurred when retrieving the attributes '%s' for DN '%s'";
            msg = String.format(msg, Arrays.toString(attrNames), nodeDn);
            logger.log(Level.WARNING, msg, ne);

            ret = null;
        } finally {
            closeQuietly(ctx);
        }

        return ret;
    }

    // Writes all given attributes to one entry in a single modifyAttributes call. A non-null value
    // replaces every existing value of that attribute, and a null value removes the attribute. For
    // example, {"title": "x", "phone": null} becomes a replace of title and a removal of phone.
    // Failures are logged and rethrown as OrgModelException carrying only the naming message.
    @Override
    public void setEntityAttributes(String nodeDn, Map<String, String> attributes) throws OrgModelException {
        ArgChecks.notNull(nodeDn, "nodeDn");
        ArgChecks.noNullKey(attributes, "attributes");
        DirContext ctx = null;

        try {
            ctx = getLdapContext();

            List<ModificationItem> mods = new ArrayList<>(attributes.size());
            for (Map.Entry<String, String> attrEntry : attributes.entrySet()) {
                if (attrEntry.getValue() != null) {
                    mods.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(attrEntry.getKey(), attrEntry.getValue())));
                } else {
                    mods.add(new ModificationItem(DirContext.REMOVE_ATTRIBUTE, new BasicAttribute(attrEntry.getKey())));
                }
            }

            // An empty map still results in a modifyAttributes call with an empty array.
            ctx.modifyAttributes(nodeDn, mods.toArray(new ModificationItem[mods.size()]));

        } catch (NamingException ne) {
            logger.log(Level.SEVERE, "A NamingException occurred when setting attributes", ne);
            throw new OrgModelException(ne.getMessage());
        } finally {
            closeQuietly(ctx);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * de.bellero.adept2.core.orgmodelmanager.extension.impl.AbstractSynchronisingOrgModelExtension#createSyncRunnable()
     */
    @Override
    protected BiConsumer<Long, SessionToken> createSyncRunnable() {
        // A new runnable is built for each request, carrying all settings as constructor
        // arguments. disableDeleted, omsa and service are not declared in this class.
        return new SynchroniseLdapData(this, autoGenOrgPos, genOrgPosPerOrgUnit, disableDeleted, orgPosAffSync, mappings, pageSize, omsa, service);
    }

    // The argument order differs from the template: agentId comes first here but fills placeholder
    // 2. For example, createOpUidForOu(7, 3) names org unit 3 and agent 7.
    static String createOpUidForOu(long agentId, long orgUnitId) {
        return String.format(GENERATED_ORG_POS_FOR_ORG_UNIT_NAME_TEMPLATE, orgUnitId, agentId);
    }

    // Reverses createOpUidForOu and returns (agentId, orgUnitId) by swapping the regex groups
    // back. Any string that does not match the whole pattern gives null. The UID for agent 7 in
    // unit 3 parses to (7, 3).
    static Pair<Long, Long> parseOpUid(String opUid) {
        Matcher m = GENERATED_ORG_POS_FOR_ORG_UNIT_NAME_PATTERN.matcher(opUid);

        Pair<Long, Long> ret;
        if (m.matches()) {
            ret = new Pair<>(Long.valueOf(m.group(2)), Long.valueOf(m.group(1)));
        } else {
            ret = null;
        }

        return ret;
    }

    /**
     * Returns the configured LDAP provider URL.
     *
     * @return the URL.
     */
    protected String getLdapUrl() {
        return this.providerUrl;
    }

    /**
     * Retrieves a new LdapContext.
     *
     * @return the new LdapContext.
     * @throws NamingException
     *         if the context cannot be retrieved.
     */
    protected LdapContext getLdapContext() throws NamingException {
        // Each call opens a new connection bound with the service account environment and no
        // initial request controls. Callers own the context and must close it, as the methods here
        // do through closeQuietly.
        return new InitialLdapContext(environment, null);
    }

    /**
     * Creates the environment for a {@link DirContext}.
     *
     * @param user
     *        - the user to use for access to LDAP; may be <code>null</code> to use anonymous access.
     * @param pwd
     *        - the password to use for access to LDAP; may be <code>null</code>.
     * @return the created environment.
     */
    protected Hashtable<?, ?> createEnvironment(String user, String pwd) {
        Hashtable<Object, Object> ret = new Hashtable<>();

        // Uses the JNDI LDAP provider that ships with the JDK.
        ret.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        ret.put(Context.PROVIDER_URL, this.providerUrl);

        // Principal and credentials are only added when non-blank; with neither, the bind is
        // anonymous.
        if (StringTools.hasValue(user)) {
            ret.put(Context.SECURITY_PRINCIPAL, user);
        }

        if (StringTools.hasValue(pwd)) {
            ret.put(Context.SECURITY_CREDENTIALS, pwd);
        }

        // With an empty mechanism, the entry is left out and the provider chooses the
        // authentication type.
        if (this.authMech.length() > 0) {
            ret.put(Context.SECURITY_AUTHENTICATION, this.authMech);
        }

        // The replacement socket factory is installed only for ldaps: URLs; plain ldap:
        // connections ignore AutoAcceptSSLCert.
        if (this.autoAcceptSslCert && this.providerUrl.startsWith("ldaps:")) {
            ret.put("java.naming.ldap.factory.socket", OvertrustfulSSLSocketFactory.class.getName());
        }

        // The same millisecond value bounds both connecting and each read. The default of 60000
        // allows one minute for each, and 0 or less adds neither entry.
        if (this.timeout > 0) {
            ret.put("com.sun.jndi.ldap.connect.timeout", Long.toString(this.timeout));
            ret.put("com.sun.jndi.ldap.read.timeout", Long.toString(this.timeout));
        }

        return ret;
    }

    /**
     * Tries to retrieve the DN in LDAP for a node with the given value for the designated attribute. The mapping is used to search for the right nodes.
     *
     * @param mapping
     *        the mapping used to search for the DN.
     *        Mandatory, not <code>null</code>.
     * @param ldapAttr
     *        the attribute to search for.
     *        Mandatory, not <code>null</code>.
     * @param value
     *        the value to search for at the designated attibute.
     *        Mandatory, not <code>null</code>.
     * @return the DN in LDAP for the corresponding node; or <code>null</code> if nothing was found.
     * @throws NamingException
     *         if an error occurred.
     */
    protected String getDnFromLdap(LdapMapping mapping, String ldapAttr, String value) throws NamingException {
        String ret = null;

        // The value is escaped before insertion so that characters such as '*' or ')' cannot
        // change the filter's structure; attribute uid with value "a*b" gives "uid=a\2ab".
        String attrFilter = String.format("%s=%s", ldapAttr, escapeFilterValue(value));
        String filter;
        // When the mapping has a filter, both conditions must hold through an AND filter;
        // otherwise the attribute condition is used alone.
        if (mapping.getFilter() != null) {
            filter = String.format("(&(%s)(%s))", mapping.getFilter(), attrFilter);
        } else {
            filter = attrFilter;
        }

        SearchControls constraints = new SearchControls();
        constraints.setSearchScope(mapping.getSearchScope());
        // An empty attribute list asks the server for no attributes, since only the entry's full
        // name is needed.
        constraints.setReturningAttributes(new String[0]);

        NamingEnumeration<SearchResult> nodes;

        // Each RDN of the mapping is searched in turn, each with its own context.
        for (String rdn : mapping.getRdn()) {
            LdapContext ctx = null;

            try {
                ctx = getLdapContext();

                try {
                    // A page size of 2 is enough to tell a unique match from an ambiguous one. If
                    // the control cannot be created, the search runs without paging.
                    Control c = new PagedResultsControl(2, false);
                    ctx.setRequestControls(new Control[] { c });
                } catch (IOException ioe) {
                    if (logger.isLoggable(Level.INFO)) {
                        String msg = "Cannot create control for batched LDAP search results. Fetching all results at once.";
                        logger.log(Level.INFO, msg, ioe);
                    }
                }

                nodes = ctx.search(rdn, filter, constraints);
            } finally {
                closeQuietly(ctx);
            }

            // A match yields the entry's absolute DN through getNameInNamespace; a second match
            // for the same RDN throws a NamingException.
            if (nodes.hasMore()) {
                SearchResult sr = nodes.next();

                ret = sr.getNameInNamespace();

                if (nodes.hasMore()) {
                    String msg = "More than one node found for filter '%s' and rdn '%s'.";
                    msg = String.format(msg, filter, rdn);
                    throw new NamingException(msg);
                }
            }
        }

        return ret;
    }

    /**
     * Escapes the characters having a special meaning within an LDAP search filter value (RFC 4515).
     *
     * @param value
     *        the value to escape; may be <code>null</code>.
     * @return the escaped value; <code>null</code> if the value is <code>null</code>.
     */
    private static String escapeFilterValue(String value) {
        if (value == null) {
            return null;
        }

        // Each special character becomes a backslash followed by its two-digit hex code, so "a(b)"
        // becomes "a\28b\29". All other characters, including non-ASCII ones, are copied
        // unchanged.
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                // The backslash itself must be escaped too; otherwise a backslash in the input
                // could start an escape sequence of its own.
                case '\\':
                    sb.append("\\5c");
                    break;
                case '*':
                    sb.append("\\2a");
                    break;
                case '(':
                    sb.append("\\28");
                    break;
                case ')':
                    sb.append("\\29");
                    break;
                case '\0':
                    sb.append("\\00");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Closes the provided context ensuring no <code>Exception</code> was thrown.
     *
     * @param ctxt
     *        the context to close.
     */
    protected static final void closeQuietly(Context ctxt) {
        // A null context is accepted so that callers can close in a finally block even when
        // opening failed. Errors on close are dropped, so they never replace the caller's result
        // or exception.
        if (ctxt != null) {
            try {
                ctxt.close();
            } catch (NamingException ne) {
                // Nothing to do
            }
        }
    }
}
