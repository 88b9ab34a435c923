package de.bellero.adept2.util.logging;

import de.bellero.adept2.util.ArgChecks;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.stream.Stream;

/**
 * A specialized implementation of a {@link NameFilter}. This implementation provides a list of prefixes of class names (can also be uses
 * for complete class names) that are checked so if a given class name matches one of the prefixes this filter returns success.
 */
public class ClassesNameFilter extends ClassNameFilter {
    /**
     * The set of name prefixes used by this filter of class names.
     */
    protected final Collection<String> clsPrefixes;

    /**
     * Creates a new instance of this class using the given level and a set of prefixes.
     * 
     * @param level The level used as the minimum level to filter for.
     * @param clsPrefix The prefix used as the basis for the name filter at check time.
     */
    public ClassesNameFilter(Level level, String... clsPrefix) {
        // The array is checked for emptiness before wrapping it; the other constructor copies the
        // list into its own set.
        this(level, Arrays.asList(ArgChecks.notEmpty(clsPrefix, "clsPrefix")));
    }

    /**
     * Creates a new instance of this class using the given level and a set of prefixes.
     * 
     * @param level The level used as the minimum level to filter for.
     * @param clsPrefixes The set of prefixes to use as the basis for the name filter at check time. Duplicates will be removed.
     */
    public ClassesNameFilter(Level level, Collection<String> clsPrefixes) {
        // The superclass needs a single name, so the first element in the collection's iteration
        // order is passed. The emptiness check must come before next().
        super(ArgChecks.notEmpty(clsPrefixes, "clsPrefixes").iterator().next(), level);
        ArgChecks.notEmpty(clsPrefixes, "clsPrefixes");
        this.clsPrefixes = new HashSet<>(clsPrefixes);
    }

    /**
     * Checks if the given name has any of the configured prefixes.
     */
    @Override
    protected boolean checkName(String name) {
        try (Stream<String> s = clsPrefixes.stream()) {
            // This replaces the single-name check of the superclass, so any configured prefix can
            // match.
            return clsPrefixes.contains(name) || s.anyMatch(name::startsWith);
        }
    }
}
