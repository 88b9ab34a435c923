/*
 * Keeps the latest change per element in insertion order, using a LinkedHashMap keyed by element
 * whose values are DefaultChangeEntry objects. Logging, lookup, printing and iteration all read
 * that one map.
 */
package de.bellero.adept2.model.timemodel.defaultimplementation;

import de.bellero.adept2.model.timemodel.ChangeSet;

import java.util.Iterator;
import java.util.LinkedHashMap;

public class DefaultChangeSet<E, T, R> implements ChangeSet<E, T, R> {
    LinkedHashMap<E, ChangeEntry<E, T, R>> log = new LinkedHashMap<E, ChangeEntry<E, T, R>>();

    public void logChange(E element, T oldValue, T newValue, R causedBy, String reason) {
        // Removing before the put moves a re-logged element to the end of the order, since put
        // alone keeps an existing key's position. Logging A, then B, then A again iterates B, A.
        log.remove(element);
        log.put(element, new DefaultChangeEntry<E, T, R>(element, oldValue, newValue, causedBy, reason));
    }

    @Override
    public void logChange(E element, T oldValue, T newValue, R causedBy) {
        // The four-argument form records a null reason.
        logChange(element, oldValue, newValue, causedBy, null);
    }

    public String toString() {
        StringBuilder s = new StringBuilder();
        for (ChangeEntry<E, T, R> e : log.values()) {
            s.append(e).append('\n');
        }
        return s.toString();
    }

    @Override
    public boolean hasChange(E element) {
        // Linear scan over the entries, comparing each entry's element to the argument with
        // equals.
        for (ChangeEntry<E, T, R> elem : log.values()) {
            if (elem.getElement().equals(element)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Iterator<de.bellero.adept2.model.timemodel.ChangeSet.ChangeEntry<E, T, R>> iterator() {
        // Returns the map's live values iterator, so its remove deletes the entry from the log.
        // Logging a change during iteration typically makes the iterator throw
        // ConcurrentModificationException.
        Iterator<ChangeEntry<E, T, R>> iterator = log.values().iterator();
        return iterator;
    }

}
