/*
 * Attaches java.util.logging handlers to named loggers from a Commons Configuration: one
 * ConsoleHandler, plus one rotating FileHandler for each configured file logger, each with its own
 * level. The instance records every handler it attaches and every logger level it changes, so
 * resetLogger can detach and close exactly those handlers and put the earlier levels back. Both
 * initialise methods and resetLogger synchronise on the instance and share that state; calling an
 * initialise method twice adds a second set of handlers. The static adjustLogLevel lowers a level
 * in the same way but records nothing, so resetLogger does not undo it.
 */
package de.bellero.adept2.base.configuration;

import de.bellero.adept2.base.registry.CSVFormatter;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.LoggerTools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.apache.commons.configuration2.Configuration;

/**
 * Sets up the console and file logging of a platform from the <tt>Logging</tt> part of its root configuration:
 * <ul>
 * <li><tt>ConsoleLogger.Level</tt>, <tt>ConsoleLogger.Root</tt>: level and root logger of the console output (no
 * level: no console output);</li>
 * <li><tt>Instances.FileLogger</tt>: the names of the file loggers; for each name <tt>X</tt>: <tt>X.Root</tt>,
 * <tt>X.Level</tt> (no level: not used), <tt>X.FileSize</tt>, <tt>X.FileCount</tt> and <tt>X.CSVMode</tt>; the file is
 * <tt>X.log</tt> in the log directory.</li>
 * </ul>
 * {@link #resetLogger()} removes the handlers again and restores the levels that were changed.
 */
public class LoggerManager {

    /**
     * 20 × 1024 × 1024 = 20,971,520 bytes per log file before FileHandler moves on to the next
     * file.
     */
    private static final int FILE_HANDLER_DEFAULT_FILE_SIZE = 1024 * 1024 * 20;

    /**
     * Number of rotating files kept for a file logger when no FileCount is configured.
     */
    private static final int FILE_HANDLER_DEFAULT_FILE_COUNT = 5;

    protected final Logger logger = LoggerTools.getLogger(this);

    /**
     * The handlers added, with the logger they were added to.
     */
    private final List<Map.Entry<Logger, Handler>> handlers = new ArrayList<>();

    /**
     * The loggers whose level was changed, with their level before; also keeps the loggers from being collected.
     */
    private final Map<Logger, Level> changedLevels = new HashMap<>();

    public LoggerManager() {
    }

    /**
     * Sets up the console logging.
     */
    public synchronized void initialiseConsoleLogging(Configuration configuration) {
        // The key is the console logger component type and the level key joined by a dot; a
        // missing value turns console output off entirely rather than falling back to a default
        // level.
        String key = ConfigurationConstants.COMPONENT_TYPE_CONSOLE_LOGGER + "." + ConfigurationConstants.LOGGER_CONFIGURATION_LEVEL;
        String levelString = configuration.getString(key);
        if (levelString == null) {
            logger.info("No default log level set for the console logger. Not using console logging.");
            return;
        }
        Level level;
        try {
            // Level.parse accepts a level name such as FINE or a number such as 500; anything else
            // lands in the catch, and no console handler is added.
            level = Level.parse(levelString);
        } catch (IllegalArgumentException e) {
            logger.warning("Invalid default log level set for the console logger: " + levelString);
            return;
        }

        String root = configuration.getString(ConfigurationConstants.COMPONENT_TYPE_CONSOLE_LOGGER + "."
                + ConfigurationConstants.LOGGER_CONFIGURATION_ROOT);
        // Setting the root logger to OFF first makes addHandler always set it to exactly the
        // console level: with the root at FINEST and a console level of INFO, OFF
        // (Integer.MAX_VALUE) is coarser than INFO (800), so the root becomes INFO instead of
        // staying at FINEST.
        if (root == null) {
            root = "";
            logger.info("No root level set for the console logger. Setting to \"\"");
            // The level of the root logger is lowered below to exactly the console level.
            setLevel(Logger.getLogger(""), Level.OFF);
        }

        // ConsoleHandler writes to System.err; addHandler gives it the configured level.
        Handler handler = new ConsoleHandler();
        addHandler(Logger.getLogger(root), handler, level);
    }

    /**
     * Sets up the file loggers.
     *
     * @param logDir
     *        The directory of the log files; it is created if it doesn't exist.
     */
    public synchronized void initialiseFileLogging(Configuration configuration, File logDir) throws ConfigurationException {
        // Without this list of names nothing is touched, not even the log directory.
        String key = "Instances." + ConfigurationConstants.COMPONENT_TYPE_FILE_LOGGER;
        if (!ConfigurationTools.propertyValuePresent(configuration, key)) {
            logger.info("No file logger instances configured, file logging disabled!");
            return;
        }
        // The directory is checked only once instances exist, so a null or missing directory is an
        // error only when file logging is configured; a failure here stops every file logger with
        // a ConfigurationException.
        checkOrCreateLogDirectory(logDir);

        // One formatter of each kind is shared by all handlers created in this call.
        Formatter simpleFormatter = new SimpleFormatter();
        Formatter csvFormatter = new CSVFormatter();

        // Each name is a key prefix, as in Audit followed by a dot and the constant's suffix; a
        // missing root means "", the root logger.
        for (String fileLogger : configuration.getList(String.class, key)) {
            String root = configuration.getString(fileLogger + "." + ConfigurationConstants.LOGGER_CONFIGURATION_ROOT, "");
            String levelKey = fileLogger + "." + ConfigurationConstants.LOGGER_CONFIGURATION_LEVEL;
            if (!ConfigurationTools.propertyValuePresent(configuration, levelKey)) {
                // no level configured, the file logger is not used
                continue;
            }
            Level level;
            try {
                level = Level.parse(configuration.getString(levelKey));
            } catch (IllegalArgumentException e) {
                // An unparsable level skips only this logger; the remaining names are still
                // processed.
                logger.info(String.format("Invalid default log level set for file logger '%1$s'. Ignoring logger.", fileLogger));
                continue;
            }
            // OFF would pass no records, so no file is opened for it.
            if (level == Level.OFF) {
                continue;
            }
            // Size and count fall back to 20 MiB and 5 when unset; CSV mode defaults to false,
            // which selects the SimpleFormatter.
            int fileSize = configuration.getInt(fileLogger + "." + ConfigurationConstants.LOGGER_CONFIGURATION_FILE_SIZE,
                    FILE_HANDLER_DEFAULT_FILE_SIZE);
            int fileCount = configuration.getInt(fileLogger + "." + ConfigurationConstants.LOGGER_CONFIGURATION_FILE_COUNT,
                    FILE_HANDLER_DEFAULT_FILE_COUNT);
            boolean csvMode = configuration.getBoolean(fileLogger + "." + ConfigurationConstants.LOGGER_CONFIGURATION_CSV_MODE, false);

            FileHandler handler;
            try {
                // The path is used as a FileHandler pattern; because it has no %g, FileHandler
                // appends the generation number after a dot when the count is above one.
                String fileName = new File(logDir, fileLogger + "." + ConfigurationConstants.LOGGER_CONFIGURATION_LOG_EXTENSION).getPath();
                // With append set to true, the current file keeps its existing content instead of
                // being truncated.
                handler = new FileHandler(fileName, fileSize, fileCount, true);
            } catch (IOException ioe) {
                // A file that cannot be opened skips this logger with a warning; handlers already
                // added in this loop stay attached and recorded.
                logger.log(Level.WARNING, "IOException in file handler initialisation.", ioe);
                continue;
            }
            handler.setFormatter(csvMode ? csvFormatter : simpleFormatter);
            addHandler(Logger.getLogger(root), handler, level);
        }
    }

    /**
     * Removes the handlers added by this manager, closes them and restores the changed levels.
     */
    public synchronized void resetLogger() {
        // Each handler is removed from its logger before it is closed, so that logger stops
        // handing records to it.
        for (Map.Entry<Logger, Handler> entry : handlers) {
            entry.getKey().removeHandler(entry.getValue());
            entry.getValue().close();
        }
        handlers.clear();
        // Levels are restored after the handlers are gone; a recorded null puts the logger back to
        // inheriting its parent's level.
        for (Map.Entry<Logger, Level> entry : changedLevels.entrySet()) {
            entry.getKey().setLevel(entry.getValue());
        }
        changedLevels.clear();
    }

    /**
     * Walks up from target to the first logger with an explicit level; if there is none, or that
     * level is coarser than the handler's, target is set to the handler level so records reach the
     * handler. Example: target a.b with no level, parent a at INFO (800), handler at FINE (500):
     * 800 > 500, so a.b becomes FINE.
     */
    private void addHandler(Logger target, Handler handler, Level level) {
        handler.setLevel(level);
        // The logger is lowered to the level of the handler where its effective level is coarser.
        Logger current = target;
        while (current != null && current.getLevel() == null) {
            current = current.getParent();
        }
        if (current == null || current.getLevel().intValue() > level.intValue()) {
            setLevel(target, level);
        }
        target.addHandler(handler);
        handlers.add(new java.util.AbstractMap.SimpleEntry<>(target, handler));
    }

    /**
     * Records the previous level for resetLogger; a logger already recorded with a non-null level
     * keeps that entry, so its level from before the first change is the one that comes back.
     */
    private void setLevel(Logger target, Level level) {
        changedLevels.putIfAbsent(target, target.getLevel());
        target.setLevel(level);
    }

    /**
     * A missing directory is created together with its parents, and a SecurityException from the
     * checks is wrapped so callers only see ConfigurationException.
     */
    private void checkOrCreateLogDirectory(File logDir) throws ConfigurationException {
        if (logDir == null) {
            throw new ConfigurationException("The provided log directory is null! Aborting logger initialisation.");
        }
        try {
            if (!logDir.exists()) {
                logger.info(String.format("Log-directory '%s' does not exist, creating it.", logDir.getAbsolutePath()));
                if (!logDir.mkdirs()) {
                    throw new ConfigurationException("Could not create log-directory: " + logDir.getPath());
                }
            } else if (!logDir.isDirectory()) {
                throw new ConfigurationException("Given log-directory is not a directory: " + logDir.getPath());
            }
        } catch (SecurityException se) {
            throw new ConfigurationException("Could not access log-directory: " + logDir.getPath(), se);
        }
    }

    /**
     * Lowers the level of the logger where needed so that it passes the records of the given level on to its
     * handlers; a logger that already passes them keeps its level.
     *
     * @param level
     *        The level the logger must pass.
     * @param logger
     *        The logger to adjust.
     */
    public static void adjustLogLevel(Level level, Logger logger) {
        Logger current = logger;
        Level effective = null;
        // the effective level is the first level set on the way to the root logger
        while (current != null && effective == null) {
            effective = current.getLevel();
            current = current.getParent();
        }
        // If no logger on the path has a level, the logger gets one explicitly; with the parent at
        // WARNING (900) and a level of INFO (800) it becomes INFO, while with the parent at ALL it
        // is left alone.
        if (effective == null || effective.intValue() > level.intValue()) {
            logger.setLevel(level);
        }
    }
}
