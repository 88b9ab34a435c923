/*
 * Represents a named calendar variable inside a schedule expression, as a value object compared by
 * its name alone.
 */
package de.bellero.adept2.model.processmodel.timemodel.schedules.lang.expression;

import java.util.Objects;

/**
 * An identifier, i. e. the name of a calendar variable. Two identifiers are equal if their names
 * are equal.
 */
public class Ident implements CalendarExpression {

    private final String id;

    public Ident(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * An identifier has no granule of its own; it is known only from the expression bound to the
     * name when it is evaluated. Returns null.
     */
    @Override
    public BasicCalendar getGranule() {
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        // A null argument fails the instanceof test. Two identifiers with null names are equal.
        return obj instanceof Ident && Objects.equals(id, ((Ident) obj).id);
    }

    @Override
    public int hashCode() {
        // Objects.hashCode gives 0 for a null name, which matches equals treating null names as
        // equal.
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return id;
    }
}
