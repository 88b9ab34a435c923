/*
 * Keeps the shell's command table in two maps. One holds, for each path, the set of command names
 * registered there. The other holds, for each full path (the path string directly followed by the
 * name), the object that runs the command. Registration methods fill both maps. Resolution checks
 * each environment path in order, then the current path, and returns the first path under which
 * the name exists. Paths are joined to names without a separator, so they need a trailing '/' to
 * give keys like "/db/list".
 */
package de.bellero.adept2.core.shell;

import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.shell.Command;
import de.bellero.adept2.util.shell.CommandNotFoundException;
import de.bellero.adept2.util.shell.CommandRunner;
import de.bellero.adept2.util.shell.CommandSet;
import de.bellero.adept2.util.shell.ShellComponent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public class CommandRegistry
{
    protected final Logger logger;

    // set with all command names for a path
    private final Map<String, Set<String>> commandsByPath;
    // map with each command for a full path
    private final Map<String, Object> commandsByFullPath;

    private final Environment environment;

    protected CommandRegistry(Environment environment)
    {
        commandsByPath = new HashMap<String, Set<String>>();
        commandsByFullPath = new HashMap<String, Object>();
        this.environment = environment;

        logger = LoggerTools.getLogger(this);
    }

    // =========Registering commands and components in the shell=============

    public void addShellComponent(String path, ShellComponent shellComponent)
    {
        // The shell component is registered through its command set; no separate runner entry is
        // made for it.
        addCommandSet(path, shellComponent);
    }

    public void addCommandSet(String path, CommandSet commandSet)
    {
        // The name set for a path is created on its first use.
        if (!commandsByPath.containsKey(path))
        {
            commandsByPath.put(path, new HashSet<String>());
        }
        Set<String> nameSet = commandsByPath.get(path);

        // the below code adds all the commands in the commandset to the
        // registry
        for (Command command : commandSet.getCommands().values())
        {
            String commandName = command.getName();

            // For example, path "/db/" and name "list" give the key "/db/list".
            String commandWithPath = path + commandName;

            // A duplicate name under the same path is logged and skipped, and the first
            // registration stays.
            if (nameSet.contains(commandName))
            {
                logger.severe(new StringBuilder("Duplicate command entry '").append(commandName).append("' for path '").append(path).append("'.").toString());
            }
            else
            {
                nameSet.add(commandName);
                commandsByFullPath.put(commandWithPath, command);
            }
        }

    }

    public void addCommandRunner(String path, CommandRunner commandRunner)
    {
        if (!commandsByPath.containsKey(path))
        {
            commandsByPath.put(path, new HashSet<String>());
        }

        Set<String> nameSet = commandsByPath.get(path);

        for (String commandName : commandRunner.getCommandNames())
        {
            // Unlike addCommandSet, duplicates are not checked, so a later runner replaces the
            // earlier one for the same full path.
            nameSet.add(commandName);
            commandsByFullPath.put(path + commandName, commandRunner);
        }
    }

    // ==================MANAGING THE ROUTING================================

    public String resolvePathForCommand(String currentPath, String commandName)
    {
        // The environment path is searched first, and it starts with "/", so a root command hides
        // a same-named command in the current path.
        List<String> ePath = environment.getPath();
        String path;

        // first look in the environment path...
        for (Iterator<String> iterator = ePath.iterator(); iterator.hasNext();)
        {
            path = iterator.next();
            String commandWithFullPath = path + commandName;
            if (commandsByFullPath.containsKey(commandWithFullPath)) { return path; }
        }
        // ...then in the current path
        if (commandsByFullPath.containsKey(new StringBuilder(currentPath).append(commandName).toString()))
        {
            return currentPath;
        }

        // if all of that does nothing, throw command not found exception.
        String message = new StringBuilder("Could not resolve the path for '").append(commandName).append("' from path '").append(currentPath).append("'.")
                .toString();
        // Reached only when neither the environment paths nor the current path holds the name.
        throw new CommandNotFoundException(currentPath, commandName, message);
    }

    public void addShellCommand(Command command)
    {
        if (commandsByFullPath.containsKey("/" + command.getName()))
        {
            String message = "Shell command already exists, not adding it!";
            logger.severe(message);
        }
        else
        {
            commandsByFullPath.put("/" + command.getName(), command);
            // This needs an existing "/" name set, which exists only after some registration at
            // path "/"; otherwise the add throws NullPointerException.
            Set<String> commandsInRoot = commandsByPath.get("/");
            commandsInRoot.add(command.getName());
        }

    }

    // ================================================================
    // ===================RESOLVING COMMANDS=============================
    // ================================================================

    public CommandRunner getCommand(String commandWithFullPath)
    {
        Object command = commandsByFullPath.get(commandWithFullPath);

        // A missing key and a stored object that is not a CommandRunner both end in
        // CommandNotFoundException.
        if (command instanceof CommandRunner) { return (CommandRunner)command; }

        throw new CommandNotFoundException(commandWithFullPath, "", "");
    }

    // =========================================================================
    // =====================RETRIEVING ALL COMMANDS ASSOCIATED WITH THE
    // ENVIRONMENT
    // /CURRENT PATH============================================
    // =========================================================================
    public List<String> getAllAvailableCommands(String currentpath)
    {
        List<String> result = new LinkedList<String>();

        // work on a clone because we add the currentpath
        List<String> pathsToConsider = new LinkedList<String>(this.environment.getPath());

        // The current path is appended last, and only if it is not already in the environment
        // path.
        if (!pathsToConsider.contains(currentpath))
        {
            pathsToConsider.add(currentpath);
        }

        for (String path : pathsToConsider)
        {
            if (!commandsByPath.containsKey(path)) continue;
            // Names are gathered per path without merging, so a name registered under two
            // considered paths appears twice.
            result.addAll(commandsByPath.get(path));
        }

        return result;
    }

    public List<String> getAvailableCommands(String path)
    {
        List<String> result = new LinkedList<String>();
        // Results are always a new list, so callers may modify them without touching the registry.
        if (!commandsByPath.containsKey(path)) return result;
        else
            result.addAll(commandsByPath.get(path));

        return result;

    }

}
