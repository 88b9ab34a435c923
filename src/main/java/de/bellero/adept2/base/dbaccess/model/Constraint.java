/*
 * Base for named table constraints on a list of columns. Name and table must be non-blank. The
 * column array is copied on the way in and on the way out, and an empty array is stored as null,
 * so callers can't change the list through a reference they keep. clone copies the array too,
 * giving each clone its own list.
 */
package de.bellero.adept2.base.dbaccess.model;

import de.bellero.adept2.util.ArgChecks;

import java.util.Locale;

/**
 * Common part of table constraints: the name of the constraint, the table it belongs to and the constrained columns.
 */
public abstract class Constraint implements Cloneable {

    private String name;

    private String table;

    private String[] columnNames;

    protected Constraint(String name, String tableName, String... columnNames) {
        setName(name);
        setTable(tableName);
        setColumns(columnNames);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        ArgChecks.notBlank(name, "name");
        this.name = name;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String tableName) {
        ArgChecks.notBlank(tableName, "tableName");
        table = tableName;
    }

    public String[] getColumns() {
        return columnNames == null ? null : columnNames.clone();
    }

    public void setColumns(String[] columnNames) {
        // An empty array becomes null, so getColumns returns null rather than an empty array and
        // no column set matches.
        this.columnNames = columnNames == null || columnNames.length == 0 ? null : columnNames.clone();
    }

    /**
     * @return Whether the constrained columns equal the given ones in the same order, ignoring case.
     */
    public boolean matchesColumnSet(String[] otherCols) {
        return matches(columnNames, otherCols);
    }

    public boolean containsColumn(String columnName) {
        if (columnNames != null) {
            for (String column : columnNames) {
                // Compares exactly, unlike matchesColumnSet, which ignores case.
                if (column.equals(columnName)) {
                    return true;
                }
            }
        }
        return false;
    }

    static boolean matches(String[] cols, String[] otherCols) {
        // Null arrays never match, not even each other.
        if (cols == null || otherCols == null || otherCols.length != cols.length) {
            return false;
        }
        for (int i = 0; i < cols.length; i++) {
            if (cols[i] == null || otherCols[i] == null) {
                if (cols[i] != otherCols[i]) {
                    return false;
                }
            } else if (!cols[i].toLowerCase(Locale.ENGLISH).equals(otherCols[i].toLowerCase(Locale.ENGLISH))) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected Constraint clone() {
        try {
            Constraint clone = (Constraint) super.clone();
            if (columnNames != null) {
                clone.columnNames = columnNames.clone();
            }
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new InternalError();
        }
    }

    @Override
    public String toString() {
        // Example: a subclass PrimaryKey named PK_T on table T with columns A and B gives
        // PrimaryKey PK_T ON T(A, B).
        return String.format("%s %s ON %s(%s)", getClass().getSimpleName(), name, table,
                columnNames == null ? "" : String.join(", ", columnNames));
    }
}
