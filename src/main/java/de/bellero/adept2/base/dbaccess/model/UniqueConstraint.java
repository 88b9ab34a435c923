/*
 * Marks a unique constraint as a constraint type of its own; everything is inherited, and clone
 * only narrows the declared return type.
 */
package de.bellero.adept2.base.dbaccess.model;

import de.bellero.adept2.util.TypedCloneable;

/**
 * A unique constraint over one or more columns of a table.
 */
public class UniqueConstraint extends Constraint implements TypedCloneable<UniqueConstraint> {

    public UniqueConstraint(String name, String tableName, String... columnNames) {
        super(name, tableName, columnNames);
    }

    @Override
    public UniqueConstraint clone() {
        return (UniqueConstraint) super.clone();
    }
}
