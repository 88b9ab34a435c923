package de.bellero.adept2.core.orgmodelmanager.extension.ldap;

import de.bellero.adept2.model.orgmodel.EntityType;
import de.bellero.adept2.util.StringTools;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.configuration2.Configuration;

/**
 * Class that represents the configuration for a particular mapping between the
 * {@link EntityType}s and Ldap search contexts.
 *
 */
public class LdapMapping {

    /** The name of the LDAP context RDN attribute within the properties. */
    protected static final String CONF_CONTEXT_RDN_SUFFIX = "ContextRDN";
    /** The name of the LDAP context filter attribute within the properties. */
    protected static final String CONF_CONTEXT_FILTER_SUFFIX = "ContextFilter";
    /**
     * The name of the LDAP context search scope attribute within the
     * properties.
     */
    protected static final String CONF_CONTEXT_SEARCH_SCOPE_SUFFIX = "ContextSearchScope";
    /** The name of the LDAP UID attribute name within the properties. */
    protected static final String CONF_UID_ATTRIBUTE_NAME = "UIDAttribute";

    /**
     * The DNs of the search contexts.
     */
    protected final Collection<String> rdn;
    /**
     * The filter string.
     */
    protected final String filter;
    /**
     * Constant representing the search scope. see
     * {@link javax.naming.directory.SearchControls}.
     */
    protected final int searchScope;

    /**
     * User ID attribute name for the usual adept2 user id value found in this
     * subtree. If more than one id value exists within the contexts, any of the
     * contexts can use a unique id.
     */
    protected final String uidAttrName;

    /**
     * The paths are copied into a set, so duplicates collapse and order is lost; the unmodifiable
     * wrapper stops callers changing the mapping through getRdn().
     */
    protected LdapMapping(Collection<String> rdn, String filter, int searchScope, String uidAttr) {
        this.rdn = Collections.unmodifiableCollection(new HashSet<String>(rdn));
        this.filter = filter;
        this.searchScope = searchScope;
        this.uidAttrName = uidAttr;
    }

    public Collection<String> getRdn() {
        return rdn;
    }

    public String getFilter() {
        return filter;
    }

    public int getSearchScope() {
        return searchScope;
    }

    public String getUidAttributeName() {
        return uidAttrName;
    }

    /**
     * Factory for creating a LdapMapping based on the provided
     * {@link Configuration}, an {@link EntityType}, and a base DN. If a
     * necessary property is missing, the method returns null.
     *
     * @param conf
     *            The {@link Configuration} to read the properties from.
     * @param type
     *            The {@link EntityType}.
     * @param baseDn
     *            The base DN.
     *
     * @return The crated LdapMapping, or null if a necessary property is
     *         missing.
     */
    public static LdapMapping create(Configuration conf, EntityType type, String baseDn) {
        LdapMapping ret = null;

        // Property keys are the entity type's policy token, a dash, then the suffix, e.g.
        // "<token>-ContextRDN" and "<token>-UIDAttribute".
        String key = "%s-%s";
        String keyRdn = String.format(key, type.policyToken(), CONF_CONTEXT_RDN_SUFFIX);
        String keyFilter = String.format(key, type.policyToken(), CONF_CONTEXT_FILTER_SUFFIX);
        String keyScope = String.format(key, type.policyToken(), CONF_CONTEXT_SEARCH_SCOPE_SUFFIX);
        String keyUidAttrName = String.format(key, type.policyToken(), CONF_UID_ATTRIBUTE_NAME);

        // process the rdn
        List<Object> list = conf.getList(keyRdn);

        // A missing or empty RDN list means the type is not mapped, and null is returned; filter,
        // scope and UID attribute alone are not enough.
        if (list != null && list.size() > 0) {
            // rdn defined, ok to create the mapping
            Collection<String> rdn = new HashSet<String>(list.size());
            for (Object entry : list) {
                // Blank entries are skipped, so a list of only blanks still yields a mapping, with
                // an empty RDN set.
                String rdnEntry = StringTools.trimToNull(entry.toString());
                if (rdnEntry != null) {
                    // Each RDN is made absolute against the base DN, e.g. "ou=people" with base
                    // "dc=example,dc=org" gives "ou=people,dc=example,dc=org".
                    rdn.add(String.format("%s,%s", rdnEntry, baseDn));
                }
            }

            // process the filter (optional)
            String filter = StringTools.trimToNull(conf.getString(keyFilter));

            // process the searchScope (optional)
            // default = object
            int searchScope = 0;
            // 0, 1 and 2 match SearchControls OBJECT_SCOPE, ONELEVEL_SCOPE and SUBTREE_SCOPE. Any
            // unrecognised value falls back to object scope without an error.
            String scope = StringTools.trimToNull(conf.getString(keyScope));
            if (scope != null) {
                scope = scope.trim();
                if ("onelevel".equalsIgnoreCase(scope)) {
                    searchScope = 1;
                } else if ("subtree".equalsIgnoreCase(scope)) {
                    searchScope = 2;
                }
            }

            // process the uid attr name (optional)
            String uidAttrName = StringTools.trimToNull(conf.getString(keyUidAttrName));

            // Filter and UID attribute name are null when absent or blank.
            ret = new LdapMapping(rdn, filter, searchScope, uidAttrName);
        }

        return ret;
    }

}
