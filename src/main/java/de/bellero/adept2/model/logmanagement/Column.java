/*
 * Describes one column of a log schema by name, data type and, depending on the type, a size hint
 * or a nested schema. Each constructor fixes the type family: the int form always makes a STRING,
 * the Schema form always a COMPLEX, and the unused extra stays 0 or null. Instances are immutable
 * and compare by value, so equal columns built in different places match.
 */
package de.bellero.adept2.model.logmanagement;

import de.bellero.adept2.util.ArgChecks;

import java.io.Serializable;

/**
 * A named and typed column of a log {@link Schema}. STRING columns carry a size hint (the maximum
 * length in characters), COMPLEX columns carry the {@link Schema} of their nested entries.
 */
public final class Column implements Serializable {

    private static final long  serialVersionUID = -2687013953451357542L;

    /**
     * The ID every log entry gets when it is written.
     */
    public static final Column ID_COLUMN        = new Column("id", DataType.LONG);

    /**
     * The reference of a nested entry to the ID of the entry that holds it.
     */
    public static final Column REF_COLUMN       = new Column("refId", DataType.LONG);

    private final String       name;

    private final DataType     dataType;

    private final int          sizeHint;

    private final Schema       subSchema;

    // ****************************
    // --- Constructors

    /**
     * Creates a column of a simple data type, neither STRING (which needs a size hint) nor COMPLEX
     * (which needs a sub schema).
     */
    public Column(String name, DataType dataType) {
        ArgChecks.notBlank(name, "name");
        ArgChecks.notNull(dataType, "dataType");
        ArgChecks.check(dataType == DataType.STRING || dataType == DataType.COMPLEX, "dataType",
                "%s: STRING and COMPLEX columns need a size hint or a sub schema");

        this.name = name;
        this.dataType = dataType;
        // Simple types keep size hint 0 and no sub schema, the values the getters report for them.
        this.sizeHint = 0;
        this.subSchema = null;
    }

    /**
     * Creates a STRING column holding at most sizeHint characters.
     */
    public Column(String name, int sizeHint) {
        ArgChecks.notBlank(name, "name");
        ArgChecks.positive(sizeHint, "sizeHint");

        this.name = name;
        // The type is set here rather than passed in, so this constructor cannot produce a
        // non-STRING column with a size hint.
        this.dataType = DataType.STRING;
        this.sizeHint = sizeHint;
        this.subSchema = null;
    }

    /**
     * Creates a COMPLEX column whose nested entries have the given schema.
     */
    public Column(String name, Schema subSchema) {
        ArgChecks.notBlank(name, "name");
        ArgChecks.notNull(subSchema, "subSchema");

        this.name = name;
        // Likewise fixed to COMPLEX; sizeHint stays 0, so equals and hashCode see the same value
        // for every COMPLEX column.
        this.dataType = DataType.COMPLEX;
        this.sizeHint = 0;
        this.subSchema = subSchema;
    }

    // ****************************
    // --- Methods

    public String getName() {
        return name;
    }

    public DataType getDataType() {
        return dataType;
    }

    /**
     * Returns the maximum length of a STRING column, 0 for all other types.
     */
    public int getSizeHint() {
        return sizeHint;
    }

    /**
     * Returns the schema of the nested entries of a COMPLEX column, null for all other types.
     */
    public Schema getSubSchema() {
        return subSchema;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof Column)) {
            return false;
        }

        Column other = (Column) obj;

        // Compares all four fields; the sub schema comparison is null-tolerant because only
        // COMPLEX columns have one.
        return name.equals(other.name) && dataType == other.dataType && sizeHint == other.sizeHint
                && (subSchema == null ? other.subSchema == null : subSchema.equals(other.subSchema));
    }

    @Override
    public int hashCode() {
        // Folds the same four fields as equals with the factor 31, so equal columns get equal hash
        // codes; for non-COMPLEX columns the schema adds 0.
        int hashCode = name.hashCode();
        hashCode = hashCode * 31 + dataType.hashCode();
        hashCode = hashCode * 31 + sizeHint;
        hashCode = hashCode * 31 + (subSchema == null ? 0 : subSchema.hashCode());
        return hashCode;
    }

    @Override
    public String toString() {
        // Appends the size hint only for STRING, e.g. a column named msg with size hint 200 prints
        // its name followed by the type and [200] in parentheses.
        return name + " (" + dataType + (dataType == DataType.STRING ? "[" + sizeHint + "]" : "") + ")";
    }
}
