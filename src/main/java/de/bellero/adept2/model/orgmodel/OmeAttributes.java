package de.bellero.adept2.model.orgmodel;

import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.types.Pair;

import java.util.Locale;
import java.util.Objects;

public class OmeAttributes {

    public static final char ATTR_SEPARATOR = '_';
    public static final String ATTR_SEPARATOR_STRING = "_";

    public static final String ENTITY_OM_EXTENSION_UID = "syncUid";
    public static final String ENTITY_SOURCE_OM_EXTENSION_SUFFIX = "srcOme";
    /**
     * Evaluates to "_srcome". It is lower-cased so getSourceOmeAttr can compare it with
     * lower-cased names.
     */
    public static final String ATTR_SOURCE_OM_EXTENSION_SUFFIX = ATTR_SEPARATOR_STRING + ENTITY_SOURCE_OM_EXTENSION_SUFFIX.toLowerCase(Locale.ENGLISH);

    public static final String ENTITY_SYNC_RUN = "syncRun";

    public static final String ATTR_VALUE_SYSTEM_SOURCE = "_SYSTEM";

    /**
     * For example, getUidAttr("ldap") gives "syncUid_ldap".
     */
    public static String getUidAttr(String omExt) {
        return combineAttrName(ENTITY_OM_EXTENSION_UID, omExt);
    }

    public static String getSyncRunAttr(String omExt) {
        return combineAttrName(ENTITY_SYNC_RUN, omExt);
    }

    public static String getEnabledAttr(String omExt) {
        return combineAttrName("enabled", omExt);
    }

    /**
     * The first element is the whole name lower-cased, not just the prefix, while the extension
     * keeps its case. "SyncUid_Ldap" gives ("syncuid_ldap", "Ldap"). "syncUidX_a" and a bare
     * "syncUid" give null.
     */
    public static Pair<String, String> getUidAttr2OmExt(String attrName) {
        Pair<String, String> ret = null;
        String lName = attrName.toLowerCase(Locale.ENGLISH);
        if (lName.startsWith(ENTITY_OM_EXTENSION_UID.toLowerCase(Locale.ENGLISH))) {
            ret = separateAttrName(attrName);
            if (ret.getSecond() != null && ENTITY_OM_EXTENSION_UID.toLowerCase(Locale.ENGLISH).equals(ret.getFirst().toLowerCase(Locale.ENGLISH))) {
                ret = new Pair<String, String>(lName, ret.getSecond());
            } else {
                ret = null;
            }
        }
        return ret;
    }

    public static String getSourceOmeAttr(String attrName) {
        String ret = null;
        String lAttrName = attrName.toLowerCase(Locale.ENGLISH);
        // Names starting with "enabled" or "syncUid" get no source attribute. Names already ending
        // in "_srcOme", in any case, are not suffixed twice. "email" gives "email_srcOme".
        if (!lAttrName.startsWith("enabled".toLowerCase(Locale.ENGLISH))
                && !lAttrName.startsWith(ENTITY_OM_EXTENSION_UID.toLowerCase(Locale.ENGLISH))
                && !lAttrName.endsWith(ATTR_SOURCE_OM_EXTENSION_SUFFIX.toLowerCase(Locale.ENGLISH))) {
            ret = combineAttrName(attrName, ENTITY_SOURCE_OM_EXTENSION_SUFFIX);
        }
        return ret;
    }

    public static String getPlainAttrNameFor(String omExtAttrName, String omExtName) {
        Pair<String, String> pair = separateAttrName(omExtAttrName);
        String ret;
        // The extension comparison is case-sensitive. A null omExtName matches a name without
        // separator and returns that name unchanged. ("email_ldap", "ldap") gives "email".
        if (Objects.equals(omExtName, pair.getSecond())) {
            ret = pair.getFirst();
        } else {
            ret = null;
        }
        return ret;
    }

    public static Pair<String, String> separateAttrName(String attrName) {
        String first, second;
        // Splits at the first separator only: "a_b_c" gives ("a", "b_c") and "x_" gives ("x", "").
        // A leading or missing separator gives (whole name, null).
        int underscore = attrName.indexOf(ATTR_SEPARATOR);
        if (underscore > 0) {
            first = attrName.substring(0, underscore);
            second = attrName.substring(underscore + 1);
        } else {
            first = attrName;
            second = null;
        }
        return new Pair<String, String>(first, second);
    }

    private static String combineAttrName(String prefix, String suffix) {
        return new StringBuilder(prefix).append(ATTR_SEPARATOR).append(suffix).toString();
    }

    /**
     * The purpose of this method is to validate whether the supplied attribute name is a standard
     * system attribute. Thus its value cannot be mapped, but certain values must be preserved, such as
     * whether the user is currently enabled or not, the id for synchronization specific attributes
     * etc.
     *
     * @param entityType    the type of the entity to be inspected
     * @param attributeName the attribute name for this entity type, case-insensitive
     * @return Whether this attribute can be mapped, that is, it is not one of the default system
     * attributes needing special handling.
     */
    public static boolean isAttributeMappable(EntityType entityType, String attributeName) {
        ArgChecks.notNull(entityType, "entityType");
        ArgChecks.notNull(attributeName, "attributeName");
        attributeName = attributeName.toLowerCase(Locale.ENGLISH);

        // hasReadOnlyAttribute treats AGENT's "password" as writable, so it is rejected explicitly
        // here. Only an exact "enabled" is rejected, so "enabled_ldap" passes. The sync prefixes
        // include the separator, so a bare "syncUid" is not rejected by them.
        boolean rejected = entityType.hasReadOnlyAttribute(attributeName)
                || "enabled".toLowerCase(Locale.ENGLISH).equals(attributeName)
                || (entityType == EntityType.AGENT &&
                "password".toLowerCase(Locale.ENGLISH).equals(attributeName))
                || "internal_hashalg".toLowerCase(Locale.ENGLISH).equals(attributeName)
                || attributeName.startsWith(ENTITY_OM_EXTENSION_UID.toLowerCase(Locale.ENGLISH) + ATTR_SEPARATOR_STRING)
                || attributeName.startsWith(ENTITY_SYNC_RUN.toLowerCase(Locale.ENGLISH) + ATTR_SEPARATOR_STRING);
        return !rejected;
    }
}
