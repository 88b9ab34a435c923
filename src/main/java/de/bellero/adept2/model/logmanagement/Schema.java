/*
 * Holds an ordered, non-empty array of columns and looks them up by name, ignoring case, either at
 * the top level or recursively through the sub-schemas of COMPLEX columns. The recursive lookup
 * returns the path of columns from the outermost one down to the match. The array is cloned on the
 * way in and on the way out, so callers cannot change it. equals and hashCode both depend on
 * column order.
 */
package de.bellero.adept2.model.logmanagement;

import de.bellero.adept2.util.ArgChecks;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Schema implements Serializable {

    private static final long serialVersionUID = 3992412373980063373L;

    private final Column[]    columns;

    // ****************************
    // --- Constructors

    public Schema(Column... columns) {
        ArgChecks.noNulls(columns, "columns");
        ArgChecks.notEmpty(columns, "columns");

        // Cloning means later changes to the caller's array do not affect this schema.
        this.columns = columns.clone();
    }

    // ****************************
    // --- Methods

    public int getColumnCount() {
        return columns.length;
    }

    public Column getColumn(int index) {
        // An index outside 0..getColumnCount()-1 throws ArrayIndexOutOfBoundsException.
        return columns[index];
    }

    /**
     * Returns the first position whose name matches ignoring case, or -1 when none matches.
     */
    public int indexOfColumn(String columnName) {
        ArgChecks.notEmpty(columnName, "columnName");

        for (int i = 0; i < columns.length; ++i) {
            Column col = columns[i];

            if (col.getName().equalsIgnoreCase(columnName)) {
                return i;
            }
        }

        return -1;
    }

    public Column getColumn(String columnName) {
        ArgChecks.notEmpty(columnName, "columnName");

        for (Column col : columns) {
            if (col.getName().equalsIgnoreCase(columnName)) {
                return col;
            }
        }

        return null;
    }

    public List<Column> getColumnRecursively(String columnName) {
        ArgChecks.notEmpty(columnName, "columnName");

        List<Column> ret;

        // The ID and REF column names are matched case-sensitively and return immutable
        // single-element lists; every other name goes through the case-insensitive recursive
        // search.
        if (Column.ID_COLUMN.getName().equals(columnName)) {
            ret = Collections.singletonList(Column.ID_COLUMN);
        } else if (Column.REF_COLUMN.getName().equals(columnName)) {
            ret = Collections.singletonList(Column.REF_COLUMN);
        } else {
            ret = new ArrayList<>();

            // Finding "c" inside COMPLEX "b", which sits inside top-level COMPLEX "a", gives [a,
            // b, c]. A miss gives an immutable empty list.
            if (!getColumn(this, columnName, ret)) {
                ret = Collections.emptyList();
            }
        }

        return ret;
    }

    // collects the path of columns leading to the found column, outermost first
    private boolean getColumn(Schema schema, String columnName, List<Column> parentCols) {
        boolean found = false;

        List<Column> complexCols = new ArrayList<>(this.columns.length);

        // All columns at one level are checked before any sub-schema is searched. COMPLEX columns
        // are then searched depth-first in order, and the first match wins.
        for (Column col : schema.getColumns()) {
            if (col.getName().equalsIgnoreCase(columnName)) {
                parentCols.add(0, col);
                found = true;
                break;
            }

            if (DataType.COMPLEX == col.getDataType()) {
                complexCols.add(col);
            }
        }

        if (!found) {
            for (Column complexCol : complexCols) {
                if (getColumn(complexCol.getSubSchema(), columnName, parentCols)) {
                    // A column is prepended only after a successful recursion, so failed branches
                    // leave the path untouched and it builds from the inside out.
                    parentCols.add(0, complexCol);
                    found = true;
                    break;
                }
            }
        }

        return found;
    }

    public Column[] getColumns() {
        return columns.clone();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        // Comparing classes exactly means a subclass instance is never equal to a Schema.
        if (obj == null || obj.getClass() != this.getClass()) {
            return false;
        }

        Schema otherSchema = (Schema) obj;

        if (columns.length != otherSchema.columns.length) {
            return false;
        }

        for (int i = 0; i < columns.length; ++i) {
            if (!columns[i].equals(otherSchema.columns[i])) {
                return false;
            }
        }

        return true;
    }

    @Override
    public int hashCode() {
        // For two columns the hash is (7*31 + h0)*31 + h1, so reordering the columns changes it,
        // consistent with the order-sensitive equals.
        int hashCode = 7;

        for (Column column : columns) {
            hashCode = hashCode * 31 + column.hashCode();
        }

        return hashCode;
    }
}
