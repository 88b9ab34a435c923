/*
 * Marks a table's primary key as a constraint; all state and behaviour are inherited, and clone
 * only narrows the return type.
 */
package de.bellero.adept2.base.dbaccess.model;

import de.bellero.adept2.util.TypedCloneable;

/**
 * The primary key of a table.
 */
public class PrimaryKey extends Constraint implements TypedCloneable<PrimaryKey> {

    public PrimaryKey(String name, String tableName, String... columnNames) {
        super(name, tableName, columnNames);
    }

    @Override
    public PrimaryKey clone() {
        return (PrimaryKey) super.clone();
    }
}
