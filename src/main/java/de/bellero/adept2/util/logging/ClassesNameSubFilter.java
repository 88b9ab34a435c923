package de.bellero.adept2.util.logging;

import de.bellero.adept2.util.ArgChecks;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.stream.Stream;

/**
 * A specialized implementation of a {@link NameFilter} that is based on the {@linkplain Class#getName() class name} of given source class
 * and then checks the given list of class prefixes if it contains at least one the class names.
 */
public class ClassesNameSubFilter extends ClassesNameFilter {
    /**
     * The class name prefixes checked by this filter.
     */
    protected final Collection<String> srcClsPrefixes;

    /**
     * Creates a new instance of this class for the specified source class name using the given name prefix. The list of class prefixes to
     * check for is provided by {@code clsPrefixes}.
     * 
     * @param srcClsNames The names of the source class used for later comparison in {@link #appliesTo(String)}/
     *            {@link #isLoggable(String, Level)}.
     * @param level The level used as the minimum level to filter for.
     * @param clsPrefixes The class prefix to use as the basis for the name filter at check time.
     */
    public ClassesNameSubFilter(Collection<String> srcClsNames, Level level, String... clsPrefixes) {
        // The varargs array is checked before wrapping it; the other constructor copies it into
        // its own set.
        this(srcClsNames, level, Arrays.asList(ArgChecks.notEmpty(clsPrefixes, "clsPrefix")));
    }

    /**
     * Creates a new instance of this class for the given source class names using the given name prefix. The list of class prefixes to
     * check for is provided by {@code clsPrefixes}.
     * 
     * @param srcClsNames The name of the source classed used to extract the class name for later comparison in
     *            {@link #appliesTo(String)}/{@link #isLoggable(String, Level)}.
     * @param level The level used as the minimum level to filter for.
     * @param clsPrefixes In {@link #isLoggable(String, Level)} we check if the target class does start with one of these prefixes.
     *            Duplicates will be removed.
     */
    public ClassesNameSubFilter(Collection<String> srcClsNames, Level level, Collection<String> clsPrefixes) {
        // The source names become the prefix set of ClassesNameFilter, so appliesTo(String)
        // accepts any name starting with one of them.
        super(level, srcClsNames);
        ArgChecks.notEmpty(clsPrefixes, "clsPrefixes");
        // This is a second set, separate from the superclass's prefixes. It is copied so
        // duplicates are dropped and caller changes do not reach it.
        this.srcClsPrefixes = new HashSet<>(clsPrefixes);
    }

    /**
     * Performs a loose check of the given name against the prefix and returns {@code true} if and only as soon as there is at least one
     * matching class. This does not take the given level of the name filter into account.
     */
    @Override
    public boolean appliesTo(String name) {
        // Level.OFF has the highest level value, so only the superclass's name check over the
        // source names decides here.
        return super.isLoggable(name, Level.OFF);
    }

    /**
     * Performs a check of the given method name against the prefix and if and only if this matches the prefix also uses the given level
     * as the threshold level of the minimum log level to log a message.
     * 
     * @param name {@inheritDoc}
     * @param currLevel {@inheritDoc}
     * @return Returns true if and only if parameters match, false otherwise.
     */
    @Override
    public boolean isLoggable(String name, Level currLevel) {
        // The name is checked against srcClsPrefixes, not against the source names given to the
        // superclass; a null name is never loggable.
        if (name != null && prefixFound(name) && isLoggable(currLevel)) {
            return true;
        }
        return false;
    }

    /**
     * @param className The {@link Class#getName() class name} to check against the prefixes in this filter
     * @return Returns true if and only as soon as at least one of the prefixes matches.
     */
    protected boolean prefixFound(String className) {
        try (Stream<String> s = srcClsPrefixes.stream()) {
            // An exact entry also passes startsWith, so contains() only short-cuts the scan over
            // the prefixes.
            return srcClsPrefixes.contains(className) || s.anyMatch(className::startsWith);
        }
    }
}
