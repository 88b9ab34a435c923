package de.bellero.adept2.core.orgmodelmanager.defaultimplementation;

import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationDescriptionTools;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.ConfigurationValidator;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.orgmodelmanager.AttributeMetaData;
import de.bellero.adept2.core.orgmodelmanager.ModelExplorer;
import de.bellero.adept2.core.orgmodelmanager.OrgModelException;
import de.bellero.adept2.model.orgmodel.EntityType;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.DataSourceException;

import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.commons.configuration2.Configuration;

/**
 * An adapter providing access to the LDAP service.
 *
 *
 */
@ConfigurationDescription(
    properties = {
        @Property(name = LdapAdapter.CFG_PROVIDER_URL, isRequired = true),
        @Property(name = LdapAdapter.CFG_AUTO_ACCEPT_SSLCERT, type = Property.Type.BOOLEAN, defaultValue = "false"),
        @Property(name = LdapAdapter.CFG_BASE_DN, isRequired = true),
        @Property(name = LdapAdapter.CFG_USE_LDAP_AUTH, type = Property.Type.BOOLEAN, isRequired = true),
        @Property(name = LdapAdapter.CFG_AUTH_MECH),
        @Property(name = LdapAdapter.CFG_USER_DN),
        @Property(name = LdapAdapter.CFG_PASSWORD),

    },
    validator = LdapAdapter.ConfValidator.class)
class LdapAdapter {

  /** Configuration property name: URL to the LDAP service. */
  static final String CFG_PROVIDER_URL = "ProviderURL";

  /** Configuration property name: Auto accept SSL certificates. */
  static final String CFG_AUTO_ACCEPT_SSLCERT = "AutoAcceptSSLCert";

  /** Configuration property name: The base node's Distinguished Name (DN) the context RDNs are appended to. */
  static final String CFG_BASE_DN = "BaseDN";

  /** Configuration property name: Distinguished Name (DN) of the LDAP entity used to access LDAP. */
  static final String CFG_USER_DN = "UserDN";

  /** Configuration property name: Password of the user to access LDAP. */
  static final String CFG_PASSWORD = "Password";

  /** Configuration property name: LDAP authentication mechanism. */
  static final String CFG_AUTH_MECH = "AuthMech";

  /** Configuration property name: Activate/deactivate LDAP authentication. */
  static final String CFG_USE_LDAP_AUTH = "UseLDAPAuth";

  private DefaultOrgModelManager orgModelManager;
  private String providerURL;
  private boolean autoAcceptSSLCert;
  private String userDN;
  private String password;
  private String authMech;
  private String baseDN;
  private boolean authentication;

  private final Map<EntityType, Set<LdapMapping>> mappings;

  /**
   * Initialize a new instance.
   *
   * @param orgModelManager a reference to the {@link OrgModelManager}.
   * @param configuration the configuration.
   * @throws ConfigurationException if a configuration-related error occurs.
   */
  LdapAdapter(DefaultOrgModelManager orgModelManager, Configuration configuration) throws ConfigurationException {
    this.orgModelManager = orgModelManager;

    // Apply constraints defined in the configuration description.
    ConfigurationDescriptionTools.validateConfiguration(configuration, LdapAdapter.class, "LdapAdapter");

    // Initialize this instance from the configuration.

    providerURL = configuration.getString(CFG_PROVIDER_URL);
    autoAcceptSSLCert = configuration.getBoolean(CFG_AUTO_ACCEPT_SSLCERT);
    userDN = configuration.getString(CFG_USER_DN);
    try {
      password = ConfigurationTools.parsePassword(configuration, CFG_PASSWORD);
    } catch (GeneralSecurityException e) {
      // obviously the password was not encrypted yet
      password = configuration.getString(CFG_PASSWORD);
    }
    authMech = configuration.getString(CFG_AUTH_MECH);
    baseDN = configuration.getString(CFG_BASE_DN);
    authentication = configuration.getBoolean(CFG_USE_LDAP_AUTH);

    mappings = new HashMap<EntityType, Set<LdapMapping>>();

    for (EntityType entityType : EntityType.values()) {
      Set<LdapMapping> entityTypeMappings = new HashSet<LdapMapping>();
      mappings.put(entityType, entityTypeMappings);

      String keyNodeRDN = entityType.policyToken() + "-ContextRDN";
      String keyFilter = entityType.policyToken() + "-ContextFilter";
      String keyScope = entityType.policyToken() + "-ContextSearchScope";

      List<String> list = configuration.getList(String.class, keyNodeRDN, Collections.<String>emptyList());
      for (String contextRDN : list) {
        LdapMapping mapping = new LdapMapping();

        if (contextRDN == null) {
          // This entity type has no nodes mapped.
          // Just skip it.
          continue;
        }

        mapping.contextDN = contextRDN + "," + baseDN;
        mapping.contextFilter = configuration.getString(keyFilter);
        String scope = configuration.getString(keyScope);

        if (scope.equalsIgnoreCase("object")) {
          mapping.contextSearchScope = SearchControls.OBJECT_SCOPE;
        } else if (scope.equalsIgnoreCase("onelevel")) {
          mapping.contextSearchScope = SearchControls.ONELEVEL_SCOPE;
        } else if (scope.equalsIgnoreCase("subtree")) {
          mapping.contextSearchScope = SearchControls.SUBTREE_SCOPE;
        }

        entityTypeMappings.add(mapping);

      }
    }

  }

  /**
   * Authentication of user's password against entry in ldap
   *
   * @param userName the name of the user to authenticate.
   * @param password the password of the user.
   * @throws NamingException if connecting to the LDAP fails for any reason.
   */
  void authenticate(String userName, String password) throws NamingException {
    ArgChecks.checkForNull(userName, "userName");
    ArgChecks.checkForNull(password, "password");
    if (!authentication) {
      String msg = "LDAP authentication is not activated in the LDAP adapter!";
      throw new NamingException(msg);
    }

    if (password.length() == 0) {
      throw new NamingException("Empty password not allowed.");

    }

    // resolve user name to agent DN ou=xxx,o=yyy
    String agentDN = resolveUid(userName);

    Hashtable<Object, Object> env = new Hashtable<Object, Object>();
    env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
    env.put(Context.PROVIDER_URL, providerURL);
    env.put(Context.SECURITY_PRINCIPAL, agentDN);
    env.put(Context.SECURITY_CREDENTIALS, password);

    if (authMech.length() > 0) {
      env.put(Context.SECURITY_AUTHENTICATION, authMech);
    }
    if (autoAcceptSSLCert && providerURL.startsWith("ldaps:")) {
      env.put("java.naming.ldap.factory.socket", "de.bellero.adept2.util.net.OvertrustfulSSLSocketFactory");
    }

    Context authCtx = null;
    try {
      authCtx = new InitialContext(env);
      authCtx.close();
    } finally {
      // just to be on the safe side, close the connection here in any case
      if (authCtx != null) {
        try {
          authCtx.close();
        } catch (NamingException e) {
        }
      }
    }
  }

  /**
   * Creates a new directory context for use outside the {@link OrgModelManager}.
   *
   * @return a {@link DirContext}.
   * @throws NamingException if a naming- or config-related error occurred.
   */
  DirContext createContext() throws NamingException {
    Hashtable<Object, Object> env = new Hashtable<Object, Object>();
    env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
    env.put(Context.PROVIDER_URL, providerURL);
    if (userDN.length() > 0) {
      env.put(Context.SECURITY_PRINCIPAL, userDN);
      env.put(Context.SECURITY_CREDENTIALS, password);
    }
    if (authMech.length() > 0) {
      env.put(Context.SECURITY_AUTHENTICATION, authMech);
    }

    if (autoAcceptSSLCert && providerURL.startsWith("ldaps:")) {
      env.put("java.naming.ldap.factory.socket", "de.bellero.adept2.util.net.OvertrustfulSSLSocketFactory");
    }

    DirContext ctx = new InitialDirContext(env);

    return ctx;
  }

  /**
   * Returns the value of a single-valued (!) LDAP attribute for an LDAP entry. Note that the current configuration is
   * not checked to see if an attribute is set up correctly for a given entity type; it is definitely possible to get
   * any value of a given node.
   *
   * @param nodeDN a unique node identifier / distinguished name (DN).
   * @param attrNames the names of the attributes whose values should be returned.
   * @return the string values inside the attributes with the given names, or {@code null} if the attribute has no
   *         value.
   * @throws NamingException if any naming error occurred.
   */
  String[] getLdapAttributes(String nodeDN, String... attrNames) throws NamingException {
    ArgChecks.checkForNull(nodeDN, "nodeDN");
    ArgChecks.checkForNulls(attrNames, "attrNames");

    DirContext ctx = null;
    try {
      ctx = createContext();

      Attributes attrs = ctx.getAttributes(nodeDN);
      String[] values = new String[attrNames.length];

      for (int i = 0; i < attrNames.length; ++i) {
        String attrName = attrNames[i];
        Attribute attr = attrs.get(attrName);

        if (attr != null && attr.get() != null) {
          values[i] = attr.get().toString();
        } else {
          values[i] = null;
        }
      }

      ctx.close();
      return values;

    } finally {
      if (ctx != null) {
        try {
          ctx.close();
        } catch (NamingException e) {
        }
      }
    }
  }

  /**
   * Sets the values of (multi- or single-valued) attributes in an LDAP node.
   * <p>
   * No check is done if a given attribute actually belongs to a valid BelleRo OrgModel entity type. This is
   * analogous to {@link #getLdapAttributes(String, String...)}.
   *
   * @param nodeDN a unique node identifier / distinguished name (DN).
   * @param attributes a mapping from the attribute names to the attribute values to be set.
   * @throws NamingException if any naming error occurred.
   */
  void setLdapAttributes(String nodeDN, Map<String, String> attributes) throws NamingException {
    ArgChecks.checkForNull(nodeDN, "nodeDN");
    ArgChecks.checkForNulls(attributes, "attributes");

    DirContext ctx = null;
    try {
      ctx = createContext();

      ModificationItem[] mods = new ModificationItem[attributes.size()];

      int i = 0;
      for (Map.Entry<String, String> attrEntry : attributes.entrySet()) {
        mods[i] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
            new BasicAttribute(attrEntry.getKey(), attrEntry.getValue()));
        ++i;
      }

      ctx.modifyAttributes(nodeDN, mods);
      ctx.close();

    } finally {
      if (ctx != null) {
        try {
          ctx.close();
        } catch (NamingException e) {
        }
      }
    }
  }

  /**
   * Resolves a user name to the full agent DN via the synchronization mapping.
   *
   * @param uid the user name to resolve.
   * @return the agent DN corresponding to the user name.
   * @throws NamingException if any naming error occurred, e.g. if the given user name could not be resolved to an
   *         agent.
   */
  String resolveUid(String uid) throws NamingException {
    try {
      SessionToken session = orgModelManager.createSessionToken();
      ModelExplorer exp = orgModelManager.getModelExplorer();

      // We only need the attribute userName is mapped to.
      AttributeMetaData meta = exp.getAttributeMetaData(session, EntityType.AGENT);

      // Search the user name in all LDAP mappings of agents.
      Set<LdapMapping> mappings = getMappings(EntityType.AGENT);
      if (mappings.isEmpty()) {
        throw new IllegalStateException("LDAP authentication requires a synchronisation mapping for Agents.");
      }

      String agentDN = null;

      for (LdapMapping mapping : mappings) {

        // construct uid filter, something like "(uid=${UID})"
        String userNameFilter = meta.get("userName").getMappedTo() + "=" + escapeFilterValue(uid);
        String filter;
        if (mapping.contextFilter.trim().length() > 0) {
          // combine with the given filter for this mapping: "(&(jobTitle=worker)(uid=${UID}))"
          filter = String.format("(&(%s)(%s))", mapping.contextFilter, userNameFilter);
        } else {
          filter = userNameFilter;
        }

        SearchControls constraints = new SearchControls();
        constraints.setSearchScope(mapping.contextSearchScope);
        constraints.setReturningAttributes(new String[] {});

        DirContext ctx = null;
        NamingEnumeration<SearchResult> nodes = null;
        try {
          ctx = orgModelManager.getLdapAdapter().createContext();
          nodes = ctx.search(mapping.contextDN, filter, constraints);

          // There should be only one user with this specific userName,
          // but a search could find more returning results.
          if (nodes.hasMore()) {
            SearchResult sr = nodes.next();
            agentDN = sr.getNameInNamespace();

            if (nodes.hasMore()) {
              String msg = "More than one user found in LDAP with the name %s!";
              msg = String.format(msg, uid);
              throw new NamingException(msg);
            }
          }
        } finally {
          if (nodes != null) {
            try {
              nodes.close();
            } catch (NamingException e) {
            }
          }
          if (ctx != null) {
            try {
              ctx.close();
            } catch (NamingException e) {
            }
          }
        }
      }

      if (agentDN == null) {
        String msg = "No user found in LDAP with the name '%s'!";
        msg = String.format(msg, uid);
        throw new NamingException(msg);
      }

      return agentDN;

    } catch (OrgModelException ex) {
      throw new NamingException(ex.getClass().getName() + ": " + ex.getMessage());
    } catch (DataSourceException ex) {
      throw new NamingException(ex.getClass().getName() + ": " + ex.getMessage());
    }
  }

  /**
   * Escapes the characters having a special meaning in an LDAP search filter value.
   *
   * @param value the value to escape, may be {@code null}.
   * @return the escaped value or {@code null} if {@code value} is {@code null}.
   */
  private static String escapeFilterValue(String value) {
    if (value == null) {
      return null;
    }
    StringBuilder escaped = new StringBuilder(value.length());
    for (char c : value.toCharArray()) {
      switch (c) {
        case '\\':
          escaped.append("\\5c");
          break;
        case '*':
          escaped.append("\\2a");
          break;
        case '(':
          escaped.append("\\28");
          break;
        case ')':
          escaped.append("\\29");
          break;
        case '\0':
          escaped.append("\\00");
          break;
        default:
          escaped.append(c);
      }
    }
    return escaped.toString();
  }

  /**
   * @param entityType an BelleRo entity type.
   * @return the mappings defined for the given entity type, possibly empty.
   */
  Set<LdapMapping> getMappings(EntityType entityType) {
    Set<LdapMapping> result = mappings.get(entityType);
    if (result == null) {
      result = Collections.emptySet();
    }
    return result;
  }

  /**
   * Structure for internal associations of BelleRo entity types to LDAP node types.
   *
   */
  static class LdapMapping {

    String contextDN;

    String contextFilter;

    int contextSearchScope;

  }

  /**
   * Configuration validator.
   *
   */
  public static class ConfValidator extends ConfigurationValidator {

    @Override
    protected void validate(Configuration configuration) throws ConfigurationException {

      for (EntityType entityType : EntityType.values()) {
        String keyNodeRDN = entityType.policyToken() + "-ContextRDN";
        String keyFilter = entityType.policyToken() + "-ContextFilter";
        String keyScope = entityType.policyToken() + "-ContextSearchScope";

        // a mapping is only checked if its contextRDN is set
        String contextRDN = configuration.getString(keyNodeRDN);
        String contextFilter = configuration.getString(keyFilter);
        String scope = configuration.getString(keyScope);
        if (contextRDN != null) {
          if (!scope.equalsIgnoreCase("object") && !scope.equalsIgnoreCase("onelevel")
              && !scope.equalsIgnoreCase("subtree")) {

            String desc = "encountered '%s'; expected one of 'object', 'onelevel' or 'subtree'";
            desc = String.format(desc, scope);
            rebukeIllegalValue(configuration, keyScope, desc);
          }

          if (contextRDN.trim().length() == 0) {
            rebukeIllegalValue(configuration, keyNodeRDN, "must not be blank");
          }

          if (contextFilter == null || contextFilter.trim().length() == 0) {
            rebukeIllegalValue(configuration, keyFilter, "must not be null or blank");
          }
        }

      }

    }

  }
}
