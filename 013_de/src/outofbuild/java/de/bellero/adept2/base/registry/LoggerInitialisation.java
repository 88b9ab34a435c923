package de.bellero.adept2.base.registry;

import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.FileBasedConfigurationManager;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.LoggerTools;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.apache.commons.configuration.Configuration;

/**
 * Class to initialise the ADEPT2 default loggers.
 * <p>
 * ADEPT2 provides the following default loggers:
 * <ul>
 * <li>Console logger
 * <li>File logger
 * </ul>
 * This class sets the Java standard logging facility accordingly, based on the given logger
 * configuration.
 * </p>
 * 
 */
public class LoggerInitialisation
{

    // -------------------------------------------------------------------------------------------
    // Constants
    // -------------------------------------------------------------------------------------------

    /**
     * Constants for the file logger default values.
     */
    private static final int FILE_HANDLER_DEFAULT_FILE_SIZE = 1024 * 1024 * 20;
    /**
     * The size default is 1024 * 1024 * 20 = 20,971,520 bytes per file. With the default count of
     * 5 rotated files, one file logger can occupy about 100 MiB.
     */
    private static final int FILE_HANDLER_DEFAULT_FILE_COUNT = 5;

    // -------------------------------------------------------------------------------------------
    // Variables
    // -------------------------------------------------------------------------------------------

    /**
     * The logger for this class
     */
    protected static final Logger ourLogger = LoggerTools.getLogger(LoggerInitialisation.class);

    /**
     * The log handler for the console output
     */
    private volatile static Handler consoleHandler;

    /**
     * Holds all loggers configured in this manager.
     */
    protected static final Collection<Logger> configuredLoggers = new HashSet<Logger>(5);

    // -------------------------------------------------------------------------------------------
    // Methods
    // -------------------------------------------------------------------------------------------

    /**
     * Returns the logger for the given name from the log manager and adds it to the
     * configuredLoggers set.
     * 
     * @param aName
     *  the logger name
     * @return the logger for the given name
     */
    private static Logger getLogger(String aName)
    {
        // Adding the logger to the set keeps a strong reference to it. LogManager references
        // loggers only weakly, so a level or handler configured here could otherwise be lost when
        // the logger is collected. The empty name yields the root logger.
        Logger ret = Logger.getLogger(aName);
        if (!configuredLoggers.contains(ret))
            configuredLoggers.add(ret);

        return ret;
    }

    /**
     * Removes all handlers from the root logger and, if requested, adds a console handler logging
     * everything.
     * 
     * @param debugLogging
     *  whether a console handler with level ALL is to be added to the root logger
     */
    static void initialiseDebugLogging(boolean debugLogging)
    {
        // Every handler on the root logger is removed, including any installed from the logging
        // properties, so earlier handlers do not duplicate the output of the ones added here.
        Logger rootLogger = getLogger("");
        Handler[] allHandlers = rootLogger.getHandlers();

        for (Handler handler : allHandlers)
            rootLogger.removeHandler(handler);

        // A null handler makes initialiseConsoleHandler create a fresh handler instead of reusing
        // the debug one.
        if (!debugLogging)
        {
            consoleHandler = null;
        }
        else
        {
            // ALL only opens the handler; what is actually printed still depends on the levels of
            // the loggers.
            consoleHandler = new ConsoleHandler();
            consoleHandler.setLevel(Level.ALL);

            rootLogger.addHandler(consoleHandler);
        }
    }

    /**
     * Initialises the console handler.
     * 
     * @param configuration
     *  The Configuration to use. This should contain at least the section starting with
     *  "ConsoleLogger".
     */
    static void initialiseConsoleHandler(Configuration configuration)
    {
        // Whether debug logging already put a handler on the root logger. This decides below
        // whether that handler is reused and moved, or a new one is created and attached.
        boolean consoleHandlerPresent = (consoleHandler != null);

        /*********************************************************************************************
         * Set log level
         *********************************************************************************************/

        String consoleLevelString = configuration.getString("ConsoleLogger.Level");
        Level consoleLevel = null;

        if (consoleLevelString == null)
            ourLogger.info("No default log level set for the console logger. Not using console logging.");
        else
        {
            try
            {
                // Level.parse accepts names such as "FINE" and integer values such as "500". Any
                // other text leaves consoleLevel null.
                consoleLevel = Level.parse(consoleLevelString);
            }
            catch (IllegalArgumentException e)
            {
                ourLogger.warning("Invalid default log level set for the console logger: " + consoleLevelString);
            }
        }

        // A missing or invalid level disables console output, including the debug handler that
        // sits on the root logger.
        if (consoleLevel == null)
        {
            if (consoleHandlerPresent)
                getLogger("").removeHandler(consoleHandler);
            return;
        }

        String consoleRoot = configuration.getString("ConsoleLogger.Root");
        // Without a configured root, the handler goes on the root logger, whose level is first set
        // to OFF. OFF has the highest value, so adjustLogLevel below always lowers it to exactly
        // the console level.
        if (consoleRoot == null)
        {
            consoleRoot = "";
            ourLogger.info("No root level set for the console logger. Setting to \"\"");

            // set the log manager's root log level to OFF
            getLogger("").setLevel(Level.OFF);
        }

        Logger consoleRootLogger = getLogger(consoleRoot);

        if (!consoleHandlerPresent)
            consoleHandler = new ConsoleHandler();

        // For a reused debug handler, this replaces its level ALL with the configured level.
        adjustLogLevel(consoleLevel, consoleHandler, consoleRootLogger);

        // A reused handler sits on the root logger. With a non-empty root it is moved to that
        // logger; with an empty root it is already in place. A new handler is attached to the
        // chosen logger in either case.
        if (!consoleRoot.equals("") && consoleHandlerPresent)
        {
            getLogger("").removeHandler(consoleHandler);
            consoleRootLogger.addHandler(consoleHandler);
        }
        else if (!consoleHandlerPresent)
            consoleRootLogger.addHandler(consoleHandler);
    }

    /**
     * Initializes a file logger for each instance specified in the given configuration.
     * 
     * @param configuration
     *  the configuration used to initialise the file logger instances
     * @param logDir
     *  the global default log directory
     * @param defaultLogDir
     *  the boot configuration's default log directory
     * @throws ConfigurationException
     *  if the logging directory cannot be created
     */
    @SuppressWarnings("unchecked")
    static void initialiseFileLogging(Configuration configuration, File logDir, File defaultLogDir)
            throws ConfigurationException
    {
        String propertyName;

        // add possibly configured file logger(s)
        propertyName = String.format("%s.%s", "Instances", "FileLogger");
        // Instances.FileLogger lists instance names. Each name prefixes that instance's settings:
        // an instance "Main" reads "Main.Root", "Main.Level", "Main.FileSize" and
        // "Main.FileCount", and writes "Main.log".
        if (!ConfigurationTools.propertyValuePresent(configuration, propertyName))
        {
            ourLogger.info("No file logger instances configured, file logging disabled!");
            return;
        }

        // check for log directory
        File logDirectory = logDir;
        // The directory is taken in this order: the given logDir, then FileLogger.LogDirectory
        // from this configuration (a failing lookup is ignored), then defaultLogDir. If all are
        // null, the check below throws.
        if (logDir == null)
        {
            try
            {
                String propertyValue = configuration.getString("FileLogger.LogDirectory");
                logDirectory = FileBasedConfigurationManager.getDir(propertyValue, false);
            }
            catch (ConfigurationException e)
            {
                // ignore
            }
        }
        if (logDirectory == null)
        {
            // use possible default
            logDirectory = defaultLogDir;
        }
        checkOrCreateLogDirectory(logDirectory);

        // One formatter of each kind is shared by all file handlers created in the loop.
        Formatter simpleFormatter = new SimpleFormatter();
        Formatter csvFormatter = new CSVFormatter();

        List<String> fileLoggers = configuration.getList(propertyName);
        for (String fileLogger : fileLoggers)
        {
            propertyName = fileLogger + ".Root";
            String loggerRoot = configuration.getString(propertyName);
            // An empty root attaches the handler to the root logger.
            if (loggerRoot == null)
                loggerRoot = "";

            String logFileName = fileLogger + ".log";

            propertyName = fileLogger + ".FileSize";
            // FileHandler treats this value as a byte limit per file, not as a number of entries.
            int fileEntries = configuration.getInt(propertyName, FILE_HANDLER_DEFAULT_FILE_SIZE);

            propertyName = fileLogger + ".FileCount";
            int fileCount = configuration.getInt(propertyName, FILE_HANDLER_DEFAULT_FILE_COUNT);

            FileHandler fileHandler;
            try
            {
                String fileName = String.format("%s%s%s", logDirectory.getPath(), File.separator, logFileName);
                // With a count above 1 and no %g in the pattern, FileHandler appends the
                // generation number, e.g. "Main.log.0". Append mode keeps earlier content across
                // restarts.
                fileHandler = new FileHandler(fileName, fileEntries, fileCount, true); // append mode (true)
            }
            catch (IOException ioe)
            {
                ourLogger.log(Level.WARNING, "IOException in file handler initialisation.", ioe);
                // An I/O failure skips only this instance; the remaining instances are still
                // configured.
                continue;
            }

            Level logLevel;
            propertyName = fileLogger + ".Level";
            if (ConfigurationTools.propertyValuePresent(configuration, propertyName))
            {
                try
                {
                    logLevel = Level.parse(configuration.getString(propertyName));
                }
                catch (IllegalArgumentException e)
                {
                    ourLogger.info(String.format("Invalid default log level set for file logger '%1$s'. Ignoring logger.",
                                                 fileLogger));
                    continue;
                }
            }
            else
            {
                // no level configured, the file logger is not used
                continue;
            }

            propertyName = fileLogger + ".CSVMode";
            boolean csvMode = configuration.getBoolean(propertyName, false);

            if (csvMode)
                fileHandler.setFormatter(csvFormatter);
            else
                fileHandler.setFormatter(simpleFormatter);

            // With OFF, adjustLogLevel leaves the logger's level unchanged, since no level exceeds
            // OFF, and the handler is then not attached.
            adjustLogLevel(logLevel, fileHandler, getLogger(loggerRoot));

            if (logLevel != Level.OFF)
                getLogger(loggerRoot).addHandler(fileHandler);
        }
    }

    /**
     * Helper method to check existence and accessibility of a given log-directory. Wraps desired
     * exceptions.
     * 
     * @param logDir
     *  the file denoting the log-directory to check for
     * @throws ConfigurationException
     *  if the logging directory exists but is not a directory or it could not be created.
     */
    private static void checkOrCreateLogDirectory(File logDir) throws ConfigurationException
    {
        if (logDir == null)
            throw new ConfigurationException("The provided log directory is null! Aborting logger initialisation.");

        // A SecurityException from any of the file checks is wrapped, so callers only ever see
        // ConfigurationException.
        try
        {
            // check for existence of the log-directory
            if (!logDir.exists())
            {
                String msg;
                try
                {
                    // The canonical path is resolved only for the message. If resolving fails, the
                    // directory is treated as inaccessible and creation is not attempted.
                    msg = String.format("Log-directory '%s' does not exist, creating it.", logDir.getCanonicalPath());
                    ourLogger.info(msg);
                }
                catch (IOException ioe)
                {
                    msg = "Could not access log-directory: " + logDir.getPath();
                    ourLogger.severe(msg);
                    throw new ConfigurationException(msg, ioe);
                }

                // mkdirs also creates missing parent directories; false means the directory could
                // not be created.
                boolean success = logDir.mkdirs();
                if (!success)
                {
                    msg = "Could not create log-directory: " + logDir.getPath();
                    ourLogger.severe(msg);
                    throw new ConfigurationException(msg);
                }
            } // end if
            else if (!logDir.isDirectory())
            {
                String msg = "Given log-directory is not a directory: " + logDir.getPath();
                ourLogger.severe(msg);
                throw new ConfigurationException(msg);
            }
        }
        catch (SecurityException se)
        {
            String msg = "Could not access log-directory: " + logDir.getPath();
            ourLogger.severe(msg);
            throw new ConfigurationException(msg, se);
        }
    }

    /**
     * Adjusts the new log level only if the new log level is smaller/finer than the old one. This method
     * ensures that the level of the current loggers is not accidentally set to a higher level than before. Only
     * user configuration parameters should influence a log level determination.
     * <p>
     * Use this method if you do not want that too much information is missed by configuring/setting a coarser
     * log level.
     * </p>
     * 
     * @param newLevel
     *  the new level
     * @param handler
     *  to change level for
     * @param logger
     *  to change level for
     */
    private static void adjustLogLevel(Level newLevel, Handler handler, Logger logger)
    {
        // set the new log handler log level
        handler.setLevel(newLevel);

        // This walks up to the first logger with an explicit level, which is the effective level.
        // The logger is changed only if that level is coarser than the new one. For example,
        // effective INFO (800) with new FINE (500) sets FINE, while new WARNING (900) keeps INFO.
        // If no ancestor has a level, the new level is set.
        Logger current = logger;
        boolean adjust = true;

        while (current != null)
        {
            if (current.getLevel() == null)
            {
                current = current.getParent();
                continue;
            }

            if (current.getLevel().intValue() <= newLevel.intValue())
                adjust = false;

            break;
        }

        if (adjust)
        {
            // set the new log level
            logger.setLevel(newLevel);
        }
    }

}
