/*
 * Defines the display names, the file extension and the ZIP entry naming scheme of EC bundles;
 * BundleExport takes every entry name from here. An entry name is an ECBEntity prefix followed by
 * the entity's name or UUID string. Operation and ATD names are nested under their EC (and
 * operation) names with slashes, and raw data entries end in "$data". The company name is looked
 * up once, at class initialisation, from the root-locale messages.
 */
package de.bellero.adept2.core.activityrepository.bundle;

import de.bellero.adept2.model.common.IconDescriptor;

import java.util.Locale;
import java.util.UUID;

import nl.GlobalMessagesLoader;

/**
 * Class for common constants in the EC bundle file format.
 *
 */
public final class BundleFormat {

    /**
     * The company name used as prefix of the ECB names.
     */
    private static String companyName = GlobalMessagesLoader.forLocale(Locale.ROOT).getString("CompanyName");

    /**
     * Default file extension for ECBs
     */
    public static final String ECB_FILEEXT = "acb";

    /**
     * Long name for ECBs
     *
     */
    public static final String ECB_LONGNAME = new StringBuilder(String.valueOf(companyName)).append(" Executable Component Bundle").toString();

    /**
     * Short name for ECBs
     *
     */
    public static final String ECB_NAME = new StringBuilder(String.valueOf(companyName)).append(" EC Bundle").toString();

    /**
     * Unlike the two names above, it carries no company prefix.
     */
    public static final String ECB_SHORTNAME = "EC Bundle";

    /**
     * The name of the version entry containing the format version number of the bundle.
     */
    static final String ECB_VERSION_ENTRY = "version";

    /**
     * Type of ECB entity.
     */
    public enum ECBEntity {
        /**
         * Every prefix ends in a slash, so each entity type forms its own pseudo-directory in the
         * archive.
         */
        ECD("ecd/"),
        OP("op/"),
        ATD("atd/"),
        CS("cs/"),
        ID("id/"),
        RES("res/"),

        ICO("ico/");

        private final String prefix;

        private ECBEntity(String prefix) {
            this.prefix = prefix;
        }

        /**
         * Returns the prefix of this entity type, as used in the ECB file.
         * @return The prefix.
         */
        public String prefix() {
            return this.prefix;
        }

    }

    /**
     * For example, "ec1" gives "op/ec1/"; the trailing slash places every operation of that EC
     * beneath it.
     */
    static String getOpEntryPrefix(String ecName) {
        StringBuilder builder = new StringBuilder();
        builder.append(ECBEntity.OP.prefix());
        builder.append(ecName);
        builder.append("/");
        return builder.toString();
    }

    /**
     * For example, "ec1" and "opA" give "atd/ec1/opA/", and getATDEntryName then appends the ATD
     * name, as in "atd/ec1/opA/t1".
     */
    static String getATDEntryPrefix(String ecName, String opName) {
        StringBuilder builder = new StringBuilder();
        builder.append(ECBEntity.ATD.prefix());
        builder.append(ecName);
        builder.append("/");
        builder.append(opName);
        builder.append("/");
        return builder.toString();
    }

    /**
     * For example, "ec1" gives "ecd/ec1", with no suffix.
     */
    static String getECDEntryName(String ecName) {
        StringBuilder builder = new StringBuilder();
        builder.append(ECBEntity.ECD.prefix());
        builder.append(ecName);
        return builder.toString();
    }

    static String getOpEntryName(String ecName, String opName) {
        StringBuilder builder = new StringBuilder();
        builder.append(getOpEntryPrefix(ecName));
        builder.append(opName);
        return builder.toString();
    }

    static String getCSEntryName(String csName) {
        StringBuilder builder = new StringBuilder();
        builder.append(ECBEntity.CS.prefix());
        builder.append(csName);
        return builder.toString();
    }

    static String getATDEntryName(String ecName, String opName, String atdName) {
        StringBuilder builder = new StringBuilder();
        builder.append(getATDEntryPrefix(ecName, opName));
        builder.append(atdName);
        return builder.toString();
    }

    /**
     * UUID.toString yields the canonical 36-character form, so the name is "id/" followed by those
     * characters.
     */
    static String getIdentifierEntryName(UUID identifierID) {
        StringBuilder builder = new StringBuilder();
        builder.append(ECBEntity.ID.prefix());
        builder.append(identifierID.toString());
        return builder.toString();
    }

    static String getResEntryName(UUID id) {
        StringBuilder builder = new StringBuilder();
        builder.append(ECBEntity.RES.prefix());
        builder.append(id.toString());
        return builder.toString();
    }

    /**
     * Identical to the descriptor name plus "$data", so "res/<uuid>" and "res/<uuid>$data" sit
     * side by side.
     */
    static String getResDataEntryName(UUID id) {
        StringBuilder builder = new StringBuilder();
        builder.append(ECBEntity.RES.prefix());
        builder.append(id.toString());
        builder.append("$data");
        return builder.toString();
    }

    static String getIconEntryName(UUID id) {
        StringBuilder builder = new StringBuilder();
        builder.append(ECBEntity.ICO.prefix());
        builder.append(id.toString());
        return builder.toString();
    }

    /**
     * For example, width 16 and height 32 give "ico/<uuid>$16,32$data", so each dimension of one
     * icon gets its own entry.
     */
    static String getIconDataEntryName(UUID id, IconDescriptor.Dimension dim) {
        StringBuilder builder = new StringBuilder();
        builder.append(ECBEntity.ICO.prefix());
        builder.append(id.toString());
        builder.append("$");
        builder.append(dim.width);
        builder.append(",");
        builder.append(dim.height);
        builder.append("$data");
        return builder.toString();
    }

    /**
     * The private constructor prevents instantiation; only the static members are used.
     */
    private BundleFormat() {
        // empty
    }

}
