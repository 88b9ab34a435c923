/*
 * Immutable record of one change to an element: its old and new value, what caused it and an
 * optional reason. Identity rests on the element alone, so equals and hashCode ignore the values,
 * the cause and the reason. A hash set or map of entries therefore holds at most one entry per
 * element.
 */
package de.bellero.adept2.model.timemodel.defaultimplementation;

import de.bellero.adept2.model.timemodel.ChangeSet;

public final class DefaultChangeEntry<E, T, R> implements ChangeSet.ChangeEntry<E, T, R> {

    private final E element;
    private final T oldValue;
    private final T newValue;
    private final R causedBy;
    private final String reason;

    public DefaultChangeEntry(E element, T oldValue, T newValue, R causedBy, String reason) {
        this.element = element;
        this.oldValue = oldValue;
        this.newValue = newValue;
        this.causedBy = causedBy;
        this.reason = reason;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DefaultChangeEntry)) {
            return false;
        }
        // A null element makes this line, and hashCode, throw NullPointerException. Entries for
        // the same element but with different values compare equal.
        return element.equals(((DefaultChangeEntry<?, ?, ?>) obj).element);
    }

    @Override
    public int hashCode() {
        return element.hashCode();
    }

    @Override
    public E getElement() {
        return element;
    }

    @Override
    public String toString() {
        // Renders as {Caused By: c (reason) ==> Element: e:  from old to new}, and a null reason
        // prints as "null".
        return new StringBuilder("{Caused By: ").append(causedBy).append(" (").append(getReason()).append(") ==> Element: ").append(element).append(":  from ").append(getOldValue()).append(" to ").append(getNewValue())
                .append("}").toString();
    }

    @Override
    public R getCausedBy() {
        return causedBy;
    }

    @Override
    public T getOldValue() {
        return oldValue;
    }

    @Override
    public T getNewValue() {
        return newValue;
    }

    @Override
    public String getReason() {
        return reason;
    }

}
