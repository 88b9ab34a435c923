/*
 * Provides the shell's own commands for leaving the shell, help, inspecting values, printing
 * stored exceptions, listing and switching components, registering an object as a component,
 * listing methods and building arrays. The constructor registers nine command objects at
 * construction time. Each inner command reads and changes shell state through the shared shell
 * field: output, current path, environment, exception stack, registries and class manager.
 * getFormattedHelpForCommandsInPath builds the sorted name and description table that help and lsm
 * print.
 */
package de.bellero.adept2.core.shell;

import de.bellero.adept2.util.shell.CommandNotFoundException;
import de.bellero.adept2.util.shell.CommandRunner;
import de.bellero.adept2.util.shell.defaultimplementation.AbstractCommand;
import de.bellero.adept2.util.shell.defaultimplementation.AbstractCommandSet;

import java.lang.reflect.Array;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Implements the command set for the shell.
 */
public class InternalShellCommands extends AbstractCommandSet
{

	/**
	 * Set once in the constructor; every inner command instance reaches the owning shell through
	 * it.
	 */
	final Shell shell;

	protected InternalShellCommands(Shell shell)
	{
		this.shell = shell;

		addCommand(new ExitCommand());
		addCommand(new HelpCommand());
		addCommand(new ShowCommand());
		addCommand(new PrintExceptionTracesCommand());
		addCommand(new ListComponentsCommand());
		addCommand(new ChangeComponentCommand());
		addCommand(new AddReflectionComponentCommand());
		addCommand(new ListMethodsCommand());
		addCommand(new ArrayCommand());
	}

	/**
	 * Sorts the command names available at path, then looks up each runner by the path resolved
	 * from the shell's current path, not from the path argument, and formats one line per command.
	 */
	String getFormattedHelpForCommandsInPath(String path)
	{
		StringBuilder help = new StringBuilder();
		List<String> availableCommands = shell.getCommandRegistry().getAvailableCommands(path);
		Collections.sort(availableCommands);
		for (String commandName : availableCommands)
		{
			String commandPath = shell.getCommandRegistry().resolvePathForCommand(shell.getCurrentPath(), commandName);
			CommandRunner command = shell.getCommandRegistry().getCommand(commandPath + commandName);
			// The name is left-aligned in a 20-character column, so "exit" is followed by 16
			// blanks and then its description; longer names are not cut and push the description
			// further right.
			help.append(String.format("  %1$-20s %2$s", commandName, command.getDescription(commandName)));
			help.append('\n');
		}
		return help.toString();
	}

	protected class ExitCommand extends AbstractCommand
	{

		public ExitCommand()
		{
			super("exit", "Exit the ADEPT2 shell");
		}

		@Override
		public Object runCommand(Map<Character, Object> options, Object[] parameters)
		{
			shell.println("Goodbye.");
			// Only sets the shell's exit flag; the run loop finishes this iteration and stops
			// before showing the next prompt.
			shell.exit();
			return null;
		}

	}

	protected class HelpCommand extends AbstractCommand
	{

		public HelpCommand()
		{
			super("help", "Show the help for the shell or a command");
		}

		@Override
		public Object runCommand(Map<Character, Object> options, Object[] parameters)
		{

			// A String first parameter asks for one command's help; no parameter or a non-String
			// one shows the general syntax and the command table.
			if (parameters.length > 0 && parameters[0] instanceof String)
			{
				String commandName = (String)parameters[0];
				CommandRunner cr = null;
				try
				{
					String path = shell.getCommandRegistry().resolvePathForCommand(shell.getCurrentPath(), commandName);
					cr = shell.getCommandRegistry().getCommand(path + commandName);
				}
				catch (CommandNotFoundException e)
				{
					// ignore
				}
				// An unknown name prints nothing, because the lookup exception is swallowed and cr
				// stays null.
				if (cr != null)
				{
					shell.println(cr.getHelpText(commandName));
				}
			}
			else
			{
				// Always lists the commands at the root path "/", whatever the current path is.
				String help = getFormattedHelpForCommandsInPath("/");
				shell.println("\n BelleRo shell basic syntax:\n" + "    command [parameter]*\n"
						+ "    variable = command [parameter]*\n" + "    unset variable\n"
						+ "  Where: variable is a string;\n" + "         parameter is a string or $variable.\n"
						+ "  Parameters are separated by blanks.\n");
				shell.println(" ADEPT2 shell commands:");
				shell.println(help);
			}

			return null;
		}

	}

	protected class ShowCommand extends AbstractCommand
	{

		public ShowCommand()
		{
			super("show", "Show a description of a shell object");
			parameters = new Class<?>[] { Object.class };
			helpText = "usage: show [variables|$variableName]";
		}

		@Override
		public Object runCommand(Map<Character, Object> options, Object[] parameters)
		{
			// Cases are checked in order: no parameter prints usage; a non-String object prints
			// its type and value, e.g. Integer 5 gives "Integer: 5"; the String "variables" dumps
			// the environment; any other String is echoed; null prints "null".
			if (parameters.length == 0)
			{
				shell.println(getHelpText());
			}
			else if (parameters[0] != null && parameters[0].getClass() != String.class)
			{
				shell.println(parameters[0].getClass().getSimpleName() + ": " + parameters[0].toString());
			}
			else if (parameters[0] != null)
			{
				String param = (String)parameters[0];
				if (param.equals("variables"))
				{
					for (String varName : shell.getEnvironment().getVariableNames())
					{
						shell.println(varName + ": '" + shell.getEnvironment().getVariable(varName) + "'.");
					}
					return null;
				}
				shell.println(param.getClass().getSimpleName() + ": " + param);
			}
			else
			{
				shell.println("null");
			}
			return null;

		}

	}

	protected class ListCommandsCommand extends AbstractCommand
	{

		public ListCommandsCommand()
		{
			super("lc", "List the commands which are available at the current or global path");
		}

		@Override
		public Object runCommand(Map<Character, Object> options, Object[] parameters)
		{
			// Uses the current path, unlike help, which always lists "/".
			String help = getFormattedHelpForCommandsInPath(shell.getCurrentPath());
			shell.println();
			shell.println(help);
			return null;
		}

	}

	protected class ListMethodsCommand extends AbstractCommand
	{

		public ListMethodsCommand()
		{
			super("lsm", "List the methods / commands which are available at the current path.");
		}

		@Override
		public Object runCommand(Map<Character, Object> options, Object[] parameters)
		{
			// Same output as the lc listing: commands available at the current path.
			String help = getFormattedHelpForCommandsInPath(shell.getCurrentPath());
			shell.println();
			shell.println(help);
			return null;
		}

	}

	protected class PrintExceptionTracesCommand extends AbstractCommand
	{

		public PrintExceptionTracesCommand()
		{
			super("printExceptions", "Print the stacktraces of all exceptions which occured");
		}

		@Override
		public Object runCommand(Map<Character, Object> options, Object[] parameters)
		{
			// Popping drains the stack, so each trace is printed once and the most recent
			// exception comes first.
			Stack<Exception> exceptions = shell.getExceptionStack();
			while (!exceptions.isEmpty())
			{
				Exception e = exceptions.pop();
				shell.println(" Exception: " + e.toString());
				shell.println("   Message: " + e.getMessage());
				shell.println("   Stacktrace:");
				for (StackTraceElement traceElement : e.getStackTrace())
				{
					shell.println("\t" + traceElement.toString());
				}
				shell.println();
			}
			return null;
		}

	}

	protected class ListComponentsCommand extends AbstractCommand
	{

		public ListComponentsCommand()
		{
			super("lsc", "List all shell components");
		}

		@Override
		public Object runCommand(Map<Character, Object> options, Object[] parameters)
		{

			shell.println(" These are the available components:");
			ComponentRegistry componentRegistry = shell.getComponentRegistry();
			for (String componentName : componentRegistry.getComponentNames())
			{
				shell.println("  " + componentName);
			}

			shell.println();
			return null;
		}

	}

	protected class ChangeComponentCommand extends AbstractCommand
	{

		public ChangeComponentCommand()
		{
			super("cc", "Change the current component / path.");
			parameters = new Class<?>[] { String.class };
		}

		@Override
		public Object runCommand(Map<Character, Object> options, Object[] parameters)
		{
			// Shell.cc handles the argument: "/" goes to the root, ".." goes up one level, and a
			// registered component name turns the path into "/name/". For example, from
			// "/activityrep/" the command "cc .." gives "/".
			shell.cc((String)parameters[0]);
			return null;
		}

	}

	protected class AddReflectionComponentCommand extends AbstractCommand
	{

		public AddReflectionComponentCommand()
		{
			super("reflect", "Add a component with the given name using reflection on the given object");
			parameters = new Class<?>[] { String.class, Object.class };
		}

		@Override
		public Object runCommand(Map<Character, Object> options, Object[] parameters)
		{
			String name = (String)parameters[0];
			Object component = parameters[1];
			// Uses the object's runtime class, where the shell's built-in components are given
			// interface types; a null object makes getClass throw, and the shell reports that as a
			// command exception.
			Class<?> clazz = component.getClass();
			// Reflected components are always added under the root path "/".
			shell.getComponentRegistry().addComponent("/", name, component, clazz);
			return null;
		}

	}

	protected class ArrayCommand extends AbstractCommand
	{

		public ArrayCommand()
		{
			super("array", "Create an array");
		}

		@Override
		public Object runCommand(Map<Character, Object> options, Object[] parameters)
		{
			// The first parameter gives the element type, either as a Class value or as a type
			// name passed to the class manager; the rest become elements, so "array
			// java.lang.String a b" yields a String array of length 2.
			if (parameters.length > 0 && parameters[0] != null)
			{

				Class<?> type = null;
				if (parameters[0] instanceof Class)
				{
					type = (Class<?>)parameters[0];
				}
				else if (parameters[0] instanceof String)
				{
					String typeName = (String)parameters[0];
					try
					{
						type = shell.getClassManager().forName(typeName);
					}
					catch (ClassNotFoundException e)
					{
						// type stays null here, so the command falls through to returning an empty
						// Object array.
						shell.println("Type '" + typeName + "' not found.");
					}
				}
				if (type != null)
				{
					// The length excludes the type parameter, so giving only a type yields an
					// empty array of that type.
					Object array = Array.newInstance(type, parameters.length - 1);
					for (int i = 1; i < parameters.length; i++)
					{
						try
						{
							// An element of the wrong type is reported and skipped, leaving its
							// slot at the default value (null, or zero for primitive types), and
							// filling continues.
							Array.set(array, i - 1, parameters[i]);
						}
						catch (IllegalArgumentException e)
						{
							String message = "Could not add element #" + (i - 1) + " to the aray (wrong type).";
							shell.println(message);
						}
					}
					return array;
				}
			}
			// Reached when there is no type parameter, the first parameter is null or neither a
			// Class nor a String, or the type name cannot be resolved.
			return new Object[0];
		}

	}

}
