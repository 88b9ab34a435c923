package de.bellero.adept2.util.logging;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Filter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A {@link WrappingLogger} which uses the {@link NameFilter name filters} of the handlers of the wrapped logger and its parents to
 * decide whether a level is loggable.
 */
public class NameWrappingLogger extends WrappingLogger {
    /**
     * The filters used to check whether the name matches.
     */
    protected NameFilter[] filters = null;

    /**
     * Creates a new monitoring logger for the given sub-class and a name filter.
     *
     * @param innerLogger The logger to wrap with this one.
     * @param filterName The name used by the filter for checking against the prefix of all found filters at logger creation time and
     *            when messages are provided.
     */
    public NameWrappingLogger(Logger innerLogger, String filterName) {
        // The wrapper takes the wrapped logger's name.
        this(innerLogger.getName(), innerLogger, filterName);
    }

    /**
     * Creates a new monitoring logger for the given sub-class and a name filter.
     *
     * @param loggerName The name of this logger wrapper/monitor.
     * @param innerLogger The logger to wrap with this one.
     * @param filterName The name used by the filter for checking against the prefix of all found filters at logger creation time and
     *            when messages are provided.
     */
    public NameWrappingLogger(String loggerName, Logger innerLogger, String filterName) {
        super(loggerName, innerLogger);
        List<NameFilter> filters = new ArrayList<>();

        // The search starts at OFF, the highest value, so the loop below keeps the lowest level
        // among the matching handlers.
        Level maxFilterLevel = Level.OFF;

        Logger l = innerLogger;
        // The handlers of every ancestor logger are searched too, up to the root.
        while (l != null) {
            Handler[] hs = l.getHandlers();
            for (Handler h : hs) {
                Filter f = h.getFilter();
                // Only name filters that accept filterName at construction time are kept. Filters
                // added to handlers later are not seen.
                if (f instanceof NameFilter && ((NameFilter) f).appliesTo(filterName)) {
                    filters.add((NameFilter) f);

                    // The lower a handler's level, the more it lets through, so the most
                    // permissive matching handler decides the logger level.
                    if (maxFilterLevel.intValue() > h.getLevel().intValue()) {
                        maxFilterLevel = h.getLevel();
                    }
                }
            }

            l = l.getParent();
        }

        // The filters field stays null when nothing matched. setLevel and isLoggable test for
        // that.
        if (filters.size() > 0) {
            this.filters = filters.toArray(new NameFilter[filters.size()]);

            // make sure, the parent logger does not block these filter
            super.setLevel(maxFilterLevel, false);
        } else {
            this.filters = null;
        }
    }

    @Override
    public void setLevel(Level newLevel) throws SecurityException {
        // The flag is true only when no matching name filter was found.
        super.setLevel(newLevel, (this.filters == null));
    }

    @Override
    public boolean isLoggable(Level level) {
        boolean ret = false;
        if (this.filters != null) {
            // The first filter whose threshold the level meets makes the result true. Because the
            // loop returns on the first true, the |= acts as plain assignment.
            for (NameFilter f : this.filters) {
                ret |= f.isLoggable(level);
                if (ret) {
                    return ret;
                }
            }
        }
        // If no filter accepts the level, or there are no filters, the wrapper's own check
        // decides.
        return super.isLoggable(level);
    }
}
