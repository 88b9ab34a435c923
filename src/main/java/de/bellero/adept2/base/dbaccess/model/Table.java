/*
 * Mutable model of a table. Columns are kept both in a name-keyed map for lookup and in a list for
 * order, so every add, remove and rename updates both, and the column count is read from the map.
 * The primary key, foreign keys and unique constraints each store the table name, and setName
 * pushes a new name into all of them. Columns are created as a private subclass whose setName
 * throws, which forces renames through renameColumn so that map keys stay in step. clone copies
 * every column and constraint so that the copy can change independently.
 */
package de.bellero.adept2.base.dbaccess.model;

import de.bellero.adept2.util.TypedCloneable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Iteration follows the column order list, not the map.
 */
public class Table implements Iterable<Column>, TypedCloneable<Table> {

    private String name;

    /**
     * Lookup is by exact, case-sensitive name.
     */
    private Map<String, Column> columns = new HashMap<String, Column>();

    /**
     * Holds the same Column objects as the map, in display order; it backs index access and
     * iteration.
     */
    private List<Column> columnsOrder = new ArrayList<Column>();

    private PrimaryKey primaryKey;

    private List<ForeignKey> foreignKeys = new ArrayList<ForeignKey>();

    private List<UniqueConstraint> uniqueConstraints = new ArrayList<UniqueConstraint>();

    private boolean quoteIdentifiers = false;

    public Table(String name) {
        setName(name);
    }

    public String getName() {
        return name;
    }

    /**
     * The name is validated before it is assigned. When called from the constructor, the field
     * initializers have already run, so the loops below see an empty key and empty lists.
     */
    public void setName(String name) {
        if (name == null || name.trim().equals("")) {
            throw new IllegalArgumentException("table name must not be null or blank");
        }

        this.name = name;

        if (getPrimaryKey() != null) {
            getPrimaryKey().setTable(name);
        }
        for (ForeignKey fk : getForeignKeys()) {
            fk.setTable(name);
        }
        for (UniqueConstraint uc : getUniqueConstraints()) {
            uc.setTable(name);
        }
    }

    public Column addColumn(String name) {
        return addColumn(name, getColumnCount());
    }

    /**
     * index may range from 0 to the column count inclusive. The duplicate check runs first, and an
     * invalid index makes the list throw before the map is touched, so a failed call leaves both
     * collections unchanged.
     */
    public Column addColumn(String name, int index) {
        if (columns.containsKey(name)) {
            throw new IllegalArgumentException("already exists");
        }
        Column col = new TableColumn(name);
        columnsOrder.add(index, col);
        columns.put(name, col);
        return col;
    }

    public Column getColumn(String name) {
        return columns.get(name);
    }

    public Column getColumn(int index) {
        return columnsOrder.get(index);
    }

    /**
     * With no names, returns every column in list order. With names, returns them in the requested
     * order and throws IllegalArgumentException on the first unknown name.
     */
    public Column[] getColumns(String... names) {
        Column[] result;

        if (names.length != 0) {
            result = new Column[names.length];

            for (int i = 0; i < names.length; i++) {
                Column col = getColumn(names[i]);
                if (col == null) {
                    throw new IllegalArgumentException();
                }
                result[i] = col;
            }
        } else {
            result = columnsOrder.toArray(new Column[getColumnCount()]);
        }
        return result;
    }

    public int getColumnCount() {
        return columns.size();
    }

    /**
     * Moves the column with the specified name to the given index
     *
     * @param name
     *            the name of the column to be moved
     * @param toIndex
     *            the new index for the column
     * @throws IndexOutOfBoundsException
     *             if the index is negative or not below the column count
     * @throws IllegalArgumentException
     *             if the column does not exist
     */
    public void moveColumn(String name, int toIndex) {
        // toIndex must name an existing slot: with 3 columns, 0 to 2 are valid. The column is
        // removed and then inserted, so moving "a" to 2 in [a, b, c] yields [b, c, a].
        if (toIndex < 0 || toIndex >= getColumnCount()) {
            throw new IndexOutOfBoundsException(String.format("index = %d, size = %d", toIndex, getColumnCount()));
        }

        Column col = getColumn(name);
        if (col == null) {
            throw new IllegalArgumentException("column doesn't exist: " + name);
        }

        columnsOrder.remove(col);
        columnsOrder.add(toIndex, col);
    }

    /**
     * Removes from the list by position, then from the map by the column's own name.
     */
    public Column removeColumn(int index) {
        Column col = columnsOrder.remove(index);
        columns.remove(col.getName());
        return col;
    }

    public void removeColumn(String name) {
        Column col = columns.remove(name);
        columnsOrder.remove(col);
    }

    /**
     * newName is checked for a clash before the old column is looked up. The map entry is
     * re-keyed, and the list position stays unchanged. _setName is used because TableColumn's
     * setName always throws.
     */
    public void renameColumn(String name, String newName) {
        if (name == null) {
            throw new IllegalArgumentException("'name' is null");
        }
        if (newName == null) {
            throw new IllegalArgumentException("'newName' is null");
        }
        if (getColumn(newName) != null) {
            throw new IllegalArgumentException("column already exists: " + newName);
        }

        Column col = getColumn(name);
        if (col == null) {
            throw new IllegalArgumentException("column does not exist: " + name);
        }

        columns.remove(col.getName());
        col._setName(newName);
        columns.put(col.getName(), col);
    }

    public PrimaryKey getPrimaryKey() {
        return primaryKey;
    }

    /**
     * name may be null but not blank. Every listed column must exist in this table. Any earlier
     * primary key is replaced.
     */
    public PrimaryKey setPrimaryKey(String name, String... pkColumnNames) {
        if (name != null && name.trim().equals("")) {
            throw new IllegalArgumentException();
        }

        if (pkColumnNames == null || pkColumnNames.length == 0) {
            throw new IllegalArgumentException();
        }

        for (String pkColumnName : pkColumnNames) {
            Column pkColumn = columns.get(pkColumnName);
            if (pkColumn == null) {
                throw new IllegalArgumentException();
            }
        }

        PrimaryKey pk = new PrimaryKey(name, getName(), pkColumnNames);
        this.primaryKey = pk;

        return pk;
    }

    public void removePrimaryKey() {
        primaryKey = null;
    }

    public ForeignKey[] getForeignKeys() {
        return foreignKeys.toArray(new ForeignKey[foreignKeys.size()]);
    }

    public int getForeignKeyCount() {
        return foreignKeys.size();
    }

    /**
     * The key is built before the local columns are checked, but it is added only after all of
     * them exist. The referenced table and columns are not checked here.
     */
    public ForeignKey addForeignKey(String name, String[] fkColumnNames, String pkTableName, String[] pkColumnNames) {
        ForeignKey fk = new ForeignKey(name, getName(), fkColumnNames, pkTableName, pkColumnNames);

        for (String fkColumnName : fkColumnNames) {
            Column fkColumn = getColumn(fkColumnName);
            if (fkColumn == null) {
                throw new IllegalArgumentException(String.format("'%s' is no column of this table", fkColumnName));
            }
        }

        foreignKeys.add(fk);

        return fk;
    }

    /**
     * Uses List.remove, so the match goes through ForeignKey's equals.
     */
    public void removeForeignKey(ForeignKey fk) {
        foreignKeys.remove(fk);
    }

    public UniqueConstraint[] getUniqueConstraints() {
        return uniqueConstraints.toArray(new UniqueConstraint[uniqueConstraints.size()]);
    }

    public int getUniqueConstraintCount() {
        return uniqueConstraints.size();
    }

    /**
     * As with foreign keys, the constraint is added only after every listed column is found in
     * this table.
     */
    public UniqueConstraint addUniqueConstraint(String name, String[] columnNames) {
        UniqueConstraint uc = new UniqueConstraint(name, getName(), columnNames);

        for (String columnName : columnNames) {
            Column column = getColumn(columnName);
            if (column == null) {
                throw new IllegalArgumentException(String.format("'%s' is no column of this table", columnName));
            }
        }

        uniqueConstraints.add(uc);

        return uc;
    }

    /**
     * Uses List.remove, so the match goes through UniqueConstraint's equals.
     */
    public void removeUniqueConstraint(UniqueConstraint uc) {
        uniqueConstraints.remove(uc);
    }

    public boolean getQuoteIdentifiers() {
        return quoteIdentifiers;
    }

    public void setQuoteIdentifiers(boolean quiteIdentifiers) {
        this.quoteIdentifiers = quiteIdentifiers;
    }

    @Override
    public Iterator<Column> iterator() {
        return columnsOrder.iterator();
    }

    /**
     * The map is rebuilt from the cloned columns, so in the copy the map and the order list share
     * the same Column objects, as they do in the original.
     */
    @Override
    public Table clone() {
        try {
            Table clone = (Table) super.clone();

            clone.columnsOrder = new ArrayList<Column>();
            clone.columns = new HashMap<String, Column>();
            for (Column column : columnsOrder) {
                Column colClone = column.clone();
                clone.columnsOrder.add(colClone);
                clone.columns.put(colClone.getName(), colClone);
            }

            if (clone.primaryKey != null) {
                clone.primaryKey = primaryKey.clone();
            }

            clone.foreignKeys = new ArrayList<ForeignKey>();
            for (ForeignKey fk : foreignKeys) {
                clone.foreignKeys.add(fk.clone());
            }

            clone.uniqueConstraints = new ArrayList<UniqueConstraint>();
            for (UniqueConstraint uc : uniqueConstraints) {
                clone.uniqueConstraints.add(uc.clone());
            }

            return clone;
        } catch (CloneNotSupportedException e) {
            throw new InternalError();
        }
    }

    /**
     * Only Table creates these, so each column held by a table refuses direct renaming.
     */
    private static class TableColumn extends Column {

        TableColumn(String name) {
            super(name);
        }

        /**
         * Direct renaming would leave the table's map keyed by the old name.
         */
        @Override
        public void setName(String name) {
            throw new UnsupportedOperationException("use Table#renameColumn(..) instead");
        }

    }
}
