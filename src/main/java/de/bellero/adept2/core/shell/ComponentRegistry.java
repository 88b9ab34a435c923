/*
 * Registers objects as shell components under the path root/name/, wraps each in a CommandRunner
 * and hands its commands to the CommandRegistry. A ShellComponent serves as its own runner. A
 * Class gets a ReflectionRunner with no instance, and any other object gets one over the instance
 * and its class. The runner is remembered both by component name and by path.
 */
package de.bellero.adept2.core.shell;

import de.bellero.adept2.util.shell.CommandRunner;
import de.bellero.adept2.util.shell.ShellComponent;
import de.bellero.adept2.util.shell.defaultimplementation.ReflectionRunner;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ComponentRegistry
{
    // This maps a component name to its runner
    private Map<String, CommandRunner> components;

    private Map<String, CommandRunner> componentsByPath;

    private final CommandRegistry commandRegistry;

    public ComponentRegistry(CommandRegistry commandRegistry)
    {
        components = new HashMap<String, CommandRunner>();
        componentsByPath = new HashMap<String, CommandRunner>();

        this.commandRegistry = commandRegistry;
    }

    public void addComponent(String root, String name, Object component)
    {
        // A Class passed as the component is also used as its own class.
        if (component instanceof Class<?>)
        {
            addComponent(root, name, component, (Class<?>)component);
        }
        else
        {
            addComponent(root, name, component, component.getClass());
        }
    }

    public void addComponent(String origRoot, String name, Object component, Class<?> clazz)
    {
        String root = origRoot;
        // For example, root "/proc" becomes "/proc/", and name "db" then gives path "/proc/db/";
        // an empty root throws StringIndexOutOfBoundsException here.
        if (root.charAt(root.length() - 1) != '/')
        {
            root += "/";
        }
        String path = root + name + '/';
        CommandRunner cr;

        if (component instanceof ShellComponent)
        {
            // The component is used directly as its runner, with no reflection wrapper.
            cr = (ShellComponent)component;
            this.commandRegistry.addShellComponent(path, (ShellComponent)component);
        }
        else
        {
            if (component instanceof Class<?>)
            {
                cr = new ReflectionRunner(null, (Class<?>)component);
                this.commandRegistry.addCommandRunner(path, cr);
            }
            else
            {
                cr = new ReflectionRunner(component, clazz);

                this.commandRegistry.addCommandRunner(path, cr);
            }

        }
        // The name alone is the key here, so the same name under two roots keeps only the last
        // runner, while componentsByPath keeps both.
        components.put(name, cr);
        componentsByPath.put(path, cr);
    }

    public CommandRunner getComponentForPath(String path)
    {
        return componentsByPath.get(path);
    }

    public Set<String> getComponentNames()
    {
        // Callers get a read-only view of the live key set.
        return Collections.unmodifiableSet(components.keySet());
    }

}
