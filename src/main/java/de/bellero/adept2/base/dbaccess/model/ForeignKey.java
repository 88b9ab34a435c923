/*
 * Models a foreign key as a constraint that also names the referenced table and its columns, plus
 * an update rule and a delete rule. The referenced table name is checked on every assignment, and
 * the column array is copied on every way in and out, including clone, so no caller ever shares it
 * with the object. toString appends the reference to the inherited text.
 */
package de.bellero.adept2.base.dbaccess.model;

import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.TypedCloneable;

/**
 * A foreign key: the referencing columns of a table and the referenced (primary key) columns of another table, with the
 * update and delete rules as given by {@link java.sql.DatabaseMetaData} (<tt>importedKey...</tt>).
 * {@link Integer#MIN_VALUE} marks a rule as not set.
 */
public class ForeignKey extends Constraint implements TypedCloneable<ForeignKey> {

    private String pkTable;

    /**
     * Null whenever no referenced columns were given; an empty array is never stored.
     */
    private String[] pkColumnNames;

    private int updateRule = Integer.MIN_VALUE;

    private int deleteRule = Integer.MIN_VALUE;

    /**
     * The constructor runs the same setters callers use, so the name check and the null-for-empty
     * rule also hold for values given at construction.
     */
    public ForeignKey(String name, String tableName, String[] columnNames, String pkTableName, String[] pkColumnNames) {
        super(name, tableName, columnNames);
        setPkTable(pkTableName);
        setPkColumns(pkColumnNames);
    }

    public String getPkTable() {
        return pkTable;
    }

    public void setPkTable(String pkTableName) {
        // The constructor reaches this check too, so a key cannot be built with an unchecked
        // referenced table name.
        ArgChecks.notBlank(pkTableName, "pkTableName");
        pkTable = pkTableName;
    }

    public String[] getPkColumns() {
        // A copy is returned, so changing the result leaves the key unchanged; null stays null.
        return pkColumnNames == null ? null : pkColumnNames.clone();
    }

    public void setPkColumns(String[] pkColumnNames) {
        // Null and empty input are both stored as null, so getPkColumns() after setPkColumns(new
        // String[0]) returns null.
        this.pkColumnNames = pkColumnNames == null || pkColumnNames.length == 0 ? null : pkColumnNames.clone();
    }

    public boolean matchesPkColumnSet(String[] otherCols) {
        // Compares against the stored referenced columns with the inherited matches, which
        // therefore can receive null here.
        return matches(pkColumnNames, otherCols);
    }

    public int getUpdateRule() {
        return updateRule;
    }

    public void setUpdateRule(int updateRule) {
        this.updateRule = updateRule;
    }

    public int getDeleteRule() {
        return deleteRule;
    }

    public void setDeleteRule(int deleteRule) {
        this.deleteRule = deleteRule;
    }

    @Override
    public ForeignKey clone() {
        ForeignKey clone = (ForeignKey) super.clone();
        // The array is copied again so the clone never shares the referenced columns with the
        // original, whatever the inherited copy did.
        if (pkColumnNames != null) {
            clone.pkColumnNames = pkColumnNames.clone();
        }
        return clone;
    }

    @Override
    public String toString() {
        // For example, table ORDERS with columns ID and REV gives "... REFERENCES ORDERS(ID,
        // REV)"; with no columns the parentheses stay empty.
        return String.format("%s REFERENCES %s(%s)", super.toString(), pkTable, pkColumnNames == null ? "" : String.join(", ", pkColumnNames));
    }
}
