package de.bellero.adept2.util.logging;

import de.bellero.adept2.util.ArgChecks;

import java.util.logging.Filter;
import java.util.logging.Level;

/**
 * A {@link Filter} implementation that works with the given name. By default the check is done for the presence of a name prefix. Extend
 * this filter implementation and override its {@link #checkName(String)}..
 * 
 */
public abstract class NameFilter implements Filter {

    /**
     * The name prefix used by this filter.
     */
    protected final String namePrefix;

    /**
     * The minimum level used by this filter.
     */
    protected final int level;

    /**
     * Creates a new instance of this class using the given name prefix.
     * 
     * @param namePrefix The name prefix to use as the basis for the name filter at check time.
     * @param level The level used as the minimum level to filter for.
     */
    protected NameFilter(String namePrefix, Level level) {
        // A blank prefix would let startsWith in checkName match almost any name, so it is
        // rejected up front.
        this.namePrefix = ArgChecks.notBlank(namePrefix, "namePrefix");
        // Only the int value is kept, so comparisons are numeric. For example FINE is 500 and INFO
        // is 800.
        this.level = ArgChecks.notNull(level, "level").intValue();
    }

    /**
     * Performs a loose check of the given name against the prefix and returns {@code true} if and only if name and prefix match. This
     * does not take the given level of the name filter into account.
     * 
     * @param name The name to check against the prefix in this filter.
     * @return Returns true if and only name and prefix match, false otherwise.
     */
    public boolean appliesTo(String name) {
        // Level.OFF carries the highest int value, so the level test always passes and only
        // checkName decides. The call dispatches to a subclass's isLoggable(String, Level) when
        // one is present.
        return this.isLoggable(name, Level.OFF);
    }

    /**
     * Performs a check of the given method name against the prefix and if and only if this matches the prefix also uses the given level
     * as the threshold level of the minimum log level to log a message.
     * 
     * @param name The name to check against the prefix in this filter.
     * @param currLevel The current level to use additionally to the configured one.
     * @return Returns true if and only if parameters match, false otherwise.
     */
    public boolean isLoggable(String name, Level currLevel) {
        // A null name is rejected before checkName, so subclasses never see null.
        if (name != null && this.checkName(name) && this.isLoggable(currLevel)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Just checks whether the given level matches or exceeds the configured level of this filter.
     * 
     * @param currLevel The current level to use additionally to the configured one.
     * @return Returns true if and only if the level matches or exceeds the level of this filter, false otherwise.
     */
    public boolean isLoggable(Level currLevel) {
        // With FINE (500) configured, WARNING (900) passes and FINEST (300) does not. A null level
        // throws a NullPointerException here.
        if (currLevel.intValue() >= this.level) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks the given name against the value of the field {@link #namePrefix}.
     * 
     * @param name The name to check against the prefix in this filter.
     * @return Returns true if and only if the given name starts with prefix of this filter.
     */
    protected boolean checkName(String name) {
        // The comparison is case-sensitive and has no separator rule, so the prefix "a.b" also
        // matches "a.bc".
        return name.startsWith(this.namePrefix);
    }
}
