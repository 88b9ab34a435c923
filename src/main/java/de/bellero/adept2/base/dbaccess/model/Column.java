/*
 * Mutable description of one table column with chainable setters. Size and scale start as NOT_SET;
 * toString renders the column and prefers an explicit type declaration to type code, size and
 * scale. clone makes a field-by-field copy, which stands on its own because every field is a
 * primitive or a string.
 */
package de.bellero.adept2.base.dbaccess.model;

import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.TypedCloneable;

/**
 * Description of a table column: its name, its JDBC type code (see {@link java.sql.Types}) with size and scale or an
 * explicit type declaration, its default value and whether it may hold <tt>NULL</tt>.
 */
public class Column implements TypedCloneable<Column> {

    /**
     * Marks size and scale as not set.
     */
    public static final int NOT_SET = -1;

    private String name;

    /**
     * JDBC type code; 0, the value of java.sql.Types.NULL, until it is set.
     */
    private int type;

    private int size = NOT_SET;

    private int scale = NOT_SET;

    private String typeDeclaration;

    private String defaultValue;

    private boolean notNull;

    public Column(String name) {
        _setName(name);
    }

    public String getName() {
        return name;
    }

    /**
     * Returns void, unlike the other setters, so it can't be chained.
     */
    public void setName(String name) {
        _setName(name);
    }

    /**
     * Sets the name without the checks of subclasses; used by {@link Table#renameColumn(String, String)}.
     */
    final void _setName(String name) {
        // Blank names are rejected here, so every column has a usable name from construction on.
        ArgChecks.notBlank(name, "name");
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public Column setType(int type) {
        this.type = type;
        return this;
    }

    public int getSize() {
        return size;
    }

    public Column setSize(int size) {
        this.size = size;
        return this;
    }

    public int getScale() {
        return scale;
    }

    public Column setScale(int scale) {
        this.scale = scale;
        return this;
    }

    /**
     * @return The DBMS specific type declaration which is used instead of type, size and scale, or <tt>null</tt>.
     */
    public String getTypeDeclaration() {
        return typeDeclaration;
    }

    public Column setTypeDeclaration(String typeDeclaration) {
        this.typeDeclaration = typeDeclaration;
        return this;
    }

    /**
     * @return The default value as SQL literal, or <tt>null</tt>.
     */
    public String getDefaultValue() {
        return defaultValue;
    }

    public Column setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
        return this;
    }

    public boolean isNotNull() {
        return notNull;
    }

    public Column setNotNull(boolean notNull) {
        this.notNull = notNull;
        return this;
    }

    @Override
    public Column clone() {
        try {
            return (Column) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError();
        }
    }

    @Override
    public String toString() {
        // Example: column ID with type 3, size 10, scale 2 and notNull renders as ID 3(10, 2) NOT
        // NULL; the type is printed as its number.
        StringBuilder ret = new StringBuilder(name).append(' ');
        // A type declaration hides type, size and scale entirely.
        if (typeDeclaration != null) {
            ret.append(typeDeclaration);
        } else {
            ret.append(type);
            if (size != NOT_SET) {
                ret.append('(').append(size);
                // Scale is shown only inside the parentheses of the size, so a scale without a
                // size is left out.
                if (scale != NOT_SET) {
                    ret.append(", ").append(scale);
                }
                ret.append(')');
            }
        }
        if (defaultValue != null) {
            ret.append(" DEFAULT ").append(defaultValue);
        }
        if (notNull) {
            ret.append(" NOT NULL");
        }
        return ret.toString();
    }
}
