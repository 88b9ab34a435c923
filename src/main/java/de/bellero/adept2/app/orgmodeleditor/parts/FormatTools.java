package de.bellero.adept2.app.orgmodeleditor.parts;

import de.bellero.adept2.model.orgmodel.Entity;

/**
 * Helper class for formatting of {@link Entity} objects.
 *
 * @see AttributeValueConverter for formatting of attribute values
 */
public final class FormatTools {

    /**
     * Utility class constructor shall not be called.
     */
    private FormatTools() {
    }

    /**
     * Builds and returns a shortened String representation of the given <i>entity</i>. It
     * consists of the wellknown User name or Org Element name and the id.
     *
     * @param entity
     *         the WfMS entity to get the string representation for
     * @return the String representation (likely <code>name</code> or <code>userName</code>
     * and <code>id</code>) as a String
     *
     * @see #formatMedium(Entity)
     * @see AttributeValueConverter#format(Object)
     */
    public static String formatShort(Entity entity) {
        String stringRepresentation;

        // A null id marks an entity that has not been stored yet, so there is no id to show and
        // only "new " plus the type token is returned.
        if (entity.isNull("id")) {
            stringRepresentation = "new " + entity.getType().policyToken();
        } else {
            String idStr = AttributeValueConverter.format(entity.get("id"));

            // userName is checked before name, so an entity that has both is shown by its user
            // name. For user name "jdoe" with an id formatted as "7", the result is "jdoe (id=7)".
            if (entity.containsAttribute("userName")) {
                String userName = entity.getString("userName");
                stringRepresentation = userName + " (id=" + idStr + ")";
            } else if (entity.containsAttribute("name")) {
                String orgName = entity.getString("name");
                stringRepresentation = orgName + " (id=" + idStr + ")";
            } else {
                // Without a name attribute only the type token is shown, and there is no space
                // before "(id=".
                stringRepresentation = entity
                        .getType()
                        .policyToken() + "(id=" + idStr + ")";
            }
        }

        return stringRepresentation;
    }

    /**
     * Builds and returns a String representation of the given <i>entity</i>. It consists of
     * the wellknown User name or Org Element name, the model element type and the id.
     *
     * @param entity
     *         the model node (WfMS entity) to get the string representation for
     * @return the String representation (likely <code>name</code> or <code>userName</code>
     * and <code>id</code>) as a String
     *
     * @see #formatShort(Entity)
     * @see #formatComplete(Entity)
     * @see AttributeValueConverter#format(Object)
     */
    public static String formatMedium(Entity entity) {
        String stringRepresentation;

        // The same rules as in formatShort apply: a null id means the entity is new, and userName
        // wins over name.
        if (entity.isNull("id")) {
            stringRepresentation = "new " + entity.getType().policyToken();
        } else {
            String idStr = AttributeValueConverter.format(entity.get("id"));

            if (entity.containsAttribute("userName")) {
                String userName = entity.getString("userName");
                // For user name "jdoe" and id "7", the result is "jdoe: " + type token + "(id=7)".
                stringRepresentation = userName + ": " + entity
                        .getType()
                        .policyToken() + "(id=" + idStr + ")";
            } else if (entity.containsAttribute("name")) {
                String orgName = entity.getString("name");
                stringRepresentation = orgName + ": " + entity
                        .getType()
                        .policyToken() + "(id=" + idStr + ")";
            } else {
                stringRepresentation = entity
                        .getType()
                        .policyToken() + "(id=" + idStr + ")";
            }
        }

        return stringRepresentation;
    }

    /**
     * Formats the <i>entity</i> including all of its attributes.
     *
     * @param entity
     *         the WfMS entity to get the string representation for
     * @return a string representation including all attribute names and their values
     *
     * @see AttributeValueConverter#format(Object)
     */
    public static String formatComplete(Entity entity) {
        StringBuilder s = new StringBuilder();

        s.append(entity.getType().policyToken());
        s.append("\n(\n");

        // One indented line is written per attribute, in the order getAttributeNames returns. With
        // no attributes, the result is the type token followed by "(" and ")" on their own lines.
        for (String attrName : entity.getAttributeNames()) {
            s.append("    ").append(attrName).append(" = ");
            s.append(AttributeValueConverter.format(entity.get(attrName)));
            s.append("\n");
        }

        s.append(")");

        return s.toString();
    }

}
