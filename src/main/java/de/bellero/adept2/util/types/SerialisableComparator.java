package de.bellero.adept2.util.types;

import java.io.Serializable;
import java.util.Comparator;

/**
 * {@link Comparator} that can be serialised, e.g. to be kept by sorted collections that are transferred.
 *
 * @param <T> the type of the compared objects
 */
public interface SerialisableComparator<T> extends Comparator<T>, Serializable {
}
