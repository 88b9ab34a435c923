/*
 * Describes a named index on a table: column names in key order, an optional ascending flag for
 * each column (null means no direction), and a unique flag fixed at construction. One constructor
 * takes bare column names, which leaves every flag null and the index non-unique; the other takes
 * name/flag pairs. columnNames and ascending are kept the same length or both null, and
 * getColumnsAscending and toString rely on that. toString renders the index as a CREATE INDEX
 * statement.
 */
package de.bellero.adept2.base.dbaccess.model;

import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.TypedCloneable;
import de.bellero.adept2.util.types.Pair;

import java.util.Locale;

/**
 * Represents the index definition contained in a database
 *
 */
public class Index implements TypedCloneable<Index> {

    private String name;

    private String table;

    private String[] columnNames;

    private final boolean unique;

    private Boolean[] ascending;

    /**
     * An empty or null column list leaves both arrays null.
     */
    public Index(String name, String tableName, String... columnNames) {
        setName(name);
        setTable(tableName);
        setColumns(columnNames);
        unique = false;
    }

    /**
     * Each pair gives a column name and its direction. A null second value means no direction is
     * emitted for that column.
     */
    public Index(String name, String tableName, boolean unique, Pair<String, Boolean>... columns) {
        setName(name);
        setTable(tableName);
        this.unique = unique;
        columnNames = new String[columns.length];
        ascending = new Boolean[columns.length];
        for (int i = 0; i < columns.length; i++) {
            columnNames[i] = columns[i].getFirst();
            ascending[i] = columns[i].getSecond();
        }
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

    /**
     * Returns a copy, so changing the result does not alter the index. Returns null when there are
     * no columns.
     */
    public String[] getColumns() {
        String[] ret = null;
        if (columnNames != null) {
            ret = columnNames.clone();
        }
        return ret;
    }

    /**
     * Replacing the columns resets every ascending flag to null, and the array is copied.
     */
    public void setColumns(String[] columnNames) {
        if (columnNames == null || columnNames.length <= 0) {
            this.columnNames = null;
            ascending = null;
        } else {
            this.columnNames = columnNames.clone();
            ascending = new Boolean[columnNames.length];
        }
    }

    /**
     * Compares by position and ignores case using the English locale, so {"A","b"} matches
     * {"a","B"} but not {"b","a"}. It returns false whenever this index has no columns.
     */
    public boolean matchesColumnSet(String[] otherCols) {
        if (columnNames == null || otherCols.length != columnNames.length) {
            return false;
        }

        for (int i = 0; i < columnNames.length; i++) {
            if ((columnNames[i] == null && otherCols[i] != null) || (columnNames[i] != null && otherCols[i] == null)) {
                return false;
            }

            if (columnNames[i] != null) {
                String colName = columnNames[i].toLowerCase(Locale.ENGLISH);
                if (!colName.equals(otherCols[i].toLowerCase(Locale.ENGLISH))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Unlike matchesColumnSet, this comparison is exact and case-sensitive.
     */
    public boolean containsColumn(String columnName) {
        if (columnNames != null) {
            for (String column : columnNames) {
                if (column.equals(columnName)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    public boolean unique() {
        return unique;
    }

    /**
     * Returns an empty array when there are no columns. The Boolean in each pair may be null.
     */
    public Pair<String, Boolean>[] getColumnsAscending() {
        if (columnNames == null) {
            return new Pair[0];
        }

        Pair<String, Boolean>[] ret = new Pair[columnNames.length];
        for (int i = 0; i < columnNames.length; i++) {
            ret[i] = new Pair<String, Boolean>(columnNames[i], ascending[i]);
        }
        return ret;
    }

    @Override
    public Index clone() {
        try {
            // Only the column-name array is copied below; every other field is copied by
            // super.clone.
            Index clone = (Index) super.clone();
            if (columnNames != null) {
                clone.columnNames = columnNames.clone();
            }
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new InternalError();
        }
    }

    /**
     * Example: a unique index "ix" on table T with a ascending and b descending builds "CREATE
     * UNIQUE INDEX 'ix' ON T(a ASC, b DESC, " during the loop. Trimming the last two characters
     * and appending ")" gives "CREATE UNIQUE INDEX 'ix' ON T(a ASC, b DESC)".
     */
    @Override
    public String toString() {
        StringBuilder ret = new StringBuilder("CREATE ");
        if (unique) {
            ret.append("UNIQUE ");
        }
        ret.append("INDEX '");
        ret.append(name);
        ret.append("' ON ");
        ret.append(table);
        ret.append("(");
        if (columnNames != null) {
            for (int i = 0; i < columnNames.length; i++) {
                ret.append(columnNames[i]);
                ret.append(" ");
                if (ascending[i] != null) {
                    if (ascending[i]) {
                        ret.append("ASC, ");
                    } else {
                        ret.append("DESC, ");
                    }
                }
            }
        }
        // Drops the two characters of the trailing ", " written after the last column.
        ret.delete(ret.length() - 2, ret.length());
        ret.append(")");
        return ret.toString();
    }
}
