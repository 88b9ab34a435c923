package de.bellero.adept2.core.shell;

import de.bellero.adept2.base.dbaccess.JDBCDataSource;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.core.activityrepository.ActivityRepository;
import de.bellero.adept2.core.processrepository.ProcessRepository;
import de.bellero.adept2.model.activitymodel.ActivityModelFactory;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.xml.ProcessModelXMLExport;
import de.bellero.adept2.model.processmodel.xml.ProcessModelXMLImport;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.shell.CommandNotFoundException;
import de.bellero.adept2.util.shell.CommandRunner;
import de.bellero.adept2.util.shell.commands.FileCommands;
import de.bellero.adept2.util.shell.commands.HashMapCommands;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Stack;
import java.util.logging.Logger;

/**
 * This shell allows to execute commands with parameters and in addition provides a programming language similar to a
 * programming language interpreter. E.g. using assignments like <tt>var = "test"</tt> it is possible to create
 * variables which are supported in any position in a command via <tt>$var</tt>.
 * <p>
 * The basic syntax of a command execution is this:
 * </p>
 * 
 * <pre>
 * [variableName = ] command [ [option] [parameters]]
 * </pre>
 * 
 * In this syntax, <tt>variableName</tt> is a string uniquely identifying the variable in the shell. The
 * <tt>command</tt> is the string / name of the command which shall be executed. This string typically looks like this:
 * <tt>/componentName/methodName</tt> (e.g. <tt>/activityrep/findAll</tt>). Additionally, the command can be preceeded
 * with options (1 character each) starting with the <tt>-</tt> character (e.g. <tt>-m</tt>). The option string must be
 * the first item after the command name, all remaining tokens (which are delimited by whitespace characters) are
 * parameters to the command. Both command options and parameters can optionally start with the <tt>$</tt> character.
 * This is used to read the value of a variable; e.g., after <tt>var = 1</tt>, the string <tt>$var</tt> is replaced with
 * the value of <tt>var</tt> (<tt>1</tt>).
 */

public class Shell
{

	/**
	 * The shell logger.
	 */
	protected final Logger logger;
	private final InputStream in;
	private final OutputStream out;
	private final CommandParser commandParser;
	private final Environment environment;
	private final ClassManager classManager;
	private final CommandRegistry commandRegistry;
	private final ComponentRegistry componentRegistry;
	/**
	 * Always starts and ends with "/", e.g. "/" or "/activityrep/", because cc rebuilds it in that
	 * form.
	 */
	private String currentPath = "/";
	/**
	 * Filled by executeCommand with failed commands' exceptions; drained by the printExceptions
	 * command.
	 */
	private Stack<Exception> exceptions = new Stack<Exception>();
	private boolean exit = false;
	/**
	 * Guards against a second call of run while it is active.
	 */
	private boolean running = false;

	public Shell(Registry registry, ClientSessionFactory sessionFactory, InputStream in, OutputStream out)
			throws ServiceNotKnownException
	{

		this.in = in;
		this.out = out;

		this.commandParser = new CommandParser(this, this.in);
		this.environment = new Environment();
		this.classManager = new ClassManager();
		this.commandRegistry = new CommandRegistry(environment);
		// The component registry is built on the command registry, so that one must exist first.
		this.componentRegistry = new ComponentRegistry(commandRegistry);
		this.logger = LoggerTools.getLogger(this);

		commandRegistry.addCommandSet("/", new InternalShellCommands(this));
		commandRegistry.addCommandSet("/", new HashMapCommands());
		commandRegistry.addCommandSet("/", new FileCommands());

		// Not guarded: a failing lookup of the process model factory aborts construction, whereas
		// the services below are optional.
		ProcessModelFactory processModelFactory = registry.getModelFactory("ProcessModelFactory", ProcessModelFactory.class);
		ProcessModelXMLImport xmlImport = new ProcessModelXMLImport(processModelFactory);
		ProcessModelXMLExport xmlExport = new ProcessModelXMLExport();

		// load services if available in registry
		ActivityRepository activityRepository = null;
		ProcessRepository processRepository = null;
		JDBCDataSource dataSource = null;
		ActivityModelFactory activityModelFactory = null;
		// Each optional service is looked up on its own and any Throwable is swallowed, so a
		// missing one only leaves its component unregistered.
		try
		{
			activityRepository = registry.getServiceOfType(sessionFactory.getSessionToken(), "ActivityRepository", ActivityRepository.class);
		}
		catch (Throwable t)
		{
			// ignore
		}
		try
		{
			activityModelFactory = registry.getModelFactory("ActivityModelFactory", ActivityModelFactory.class);
		}
		catch (Throwable t)
		{

		}
		try
		{
			processRepository = registry.getServiceOfType(sessionFactory.getSessionToken(), "ProcessRepository", ProcessRepository.class);
		}
		catch (Throwable t)
		{

		}
		try
		{
			dataSource = registry.getServiceOfType(sessionFactory.getSessionToken(), "JDBCDataSource", JDBCDataSource.class);
		}
		catch (Throwable t)
		{

		}

		componentRegistry.addComponent("/", "registry", registry, Registry.class);
		// the user's sessions: e.g. "s = /session/getSessionToken", then "$s" where a method takes a session
		componentRegistry.addComponent("/", "session", sessionFactory, ClientSessionFactory.class);
		componentRegistry.addComponent("/", "xmlimport", xmlImport);
		componentRegistry.addComponent("/", "xmlexport", xmlExport);
		componentRegistry.addComponent("/", "processmodelfactory", processModelFactory, ProcessModelFactory.class);
		if (activityRepository != null)
		{
			componentRegistry.addComponent("/", "activityrep", activityRepository, ActivityRepository.class);
		}
		if (activityModelFactory != null)
		{
			componentRegistry.addComponent("/", "activityMF", activityModelFactory, ActivityModelFactory.class);
		}
		if (processRepository != null)
		{
			componentRegistry.addComponent("/", "processrep", processRepository, ProcessRepository.class);
		}
		if (dataSource != null)
		{
			componentRegistry.addComponent("/", "jdbcDataSource", dataSource, JDBCDataSource.class);
		}
	}

	public void run()
	{
		if (running)
		{
			String message = "Shell already started.";
			logger.severe(message);
			throw new RuntimeException(message);
		}
		running = true;
		println("");
		println("  Welcome to the ADEPT2 shell.");
		println("");
		while (!exit)
		{

			try
			{
				// A failed prompt write is only logged; the loop keeps reading commands.
				out.write(getPrompt().getBytes(Charset.defaultCharset()));
				out.flush();
			}
			catch (IOException e)
			{
				logger.severe("IOException during shell run: " + e);
			}

			String[] command;
			try
			{
				command = commandParser.parse();
			}
			catch (EOFException e)
			{
				// End of input leaves run at once.
				String message = "no input left - closing";
				println(message);
				logger.info(message);
				return;
			}
			// Blank input is skipped without executing anything.
			if (command.length == 0 || command[0].length() == 0)
			{
				continue;
			}
			logger.fine("Got command: '" + commandArrayToString(command) + "'");

			try
			{
				// Only CommandNotFoundException gets here; exceptions thrown by the command itself
				// are caught inside executeCommand.
				executeCommand(command);
			}
			catch (CommandNotFoundException e)
			{
				String message = "Command '" + e.getCommandName() + "' not found.";
				println(message);
				logger.warning(message);
			}
		}
		// Reached only after a command has called exit().
		running = false;
		logger.info("Returning from run - exiting.");
	}

	private Object executeCommand(String[] commands)
	{

		CommandInterpreter commandInterpreter = new CommandInterpreter(environment, commands);

		// determine the command name (with or without path)
		// calculate the path for the command name if necessary
		String commandNameWithPath = commandInterpreter.getCommandName();
		String commandNameWithOutPath = commandNameWithPath;

		// Relative names are resolved against the current path through the command registry.
		if (commandNameWithPath.charAt(0) != '/')
		{
			commandNameWithPath = commandRegistry.resolvePathForCommand(currentPath, commandNameWithOutPath)
					+ commandNameWithOutPath;
		}
		else
		{
			// Absolute names hand only their last segment to the command; e.g.
			// "/activityrep/findAll" splits into "", "activityrep" and "findAll", giving
			// "findAll".
			String[] split = commandNameWithPath.split("/");
			commandNameWithOutPath = split.length > 0 ? split[split.length - 1] : "";
		}

		CommandRunner command = commandRegistry.getCommand(commandNameWithPath);
		Map<Character, Object> options = commandInterpreter.getOptions();
		Object[] parameterObjects = commandInterpreter.getParameters();

		Object result = null;

		try
		{
			result = command.runCommand(commandNameWithOutPath, options, parameterObjects);
		}
		catch (Exception e)
		{
			println("An exception occured ('" + e.toString() + "'). Use 'printExceptions' to print a stacktrace.");
			logger.severe("Exception in command execution: " + e.toString() + "\n   " + e.getStackTrace()[0].toString());
			getExceptionStack().push(e);
		}
		// Runs even when the command threw, so "v = cmd" with a failing cmd sets v to null.
		if (commandInterpreter.isAssigningVariable())
		{
			environment.setVariable(commandInterpreter.getVariableName(), result);
		}

		// Null results, including those of failed commands, print nothing.
		if (result != null)
		{
			println("(" + result.getClass().getSimpleName() + ": " + result.toString() + ")");
		}

		return result;
	}

	public void println(String s)
	{
		try
		{
			// Flushed per line so interactive output shows up immediately.
			out.write(s.getBytes(Charset.defaultCharset()));
			out.write('\n');
			out.flush();
		}
		catch (IOException e)
		{
			logger.severe("IO exception while writing to out: " + e);
		}
	}

	public void println()
	{
		try
		{
			// Unlike println(String), this does not flush; the newline goes out with the next
			// flush.
			out.write('\n');
		}
		catch (IOException e)
		{
			logger.severe("IOException while printing: " + e);
		}
	}

	private static String commandArrayToString(String[] commands)
	{
		StringBuilder res = new StringBuilder();
		for (String s : commands)
		{
			res.append(s);
			// Leaves a trailing blank; the result is used only for logging.
			res.append(' ');
		}
		return res.toString();
	}

	private String getPrompt()
	{
		// E.g. "arflow:/activityrep/> " inside the activityrep component.
		return String.format("arflow:%s> ", currentPath);
	}

	public CommandRegistry getCommandRegistry()
	{
		return commandRegistry;
	}

	public String getCurrentPath()
	{
		return currentPath;
	}

	public Environment getEnvironment()
	{
		return environment;
	}

	public void exit()
	{
		// Only sets the flag; run leaves its loop once the current command has completed.
		exit = true;
	}

	public Stack<Exception> getExceptionStack()
	{
		return exceptions;
	}

	public ComponentRegistry getComponentRegistry()
	{
		return componentRegistry;
	}

	public void cc(String param)
	{
		String currentPath = getCurrentPath();
		ArrayList<String> pathElements = new ArrayList<String>();
		// Splitting "/activityrep/" yields "" and "activityrep"; the leading empty string is
		// removed below.
		Collections.addAll(pathElements, currentPath.split("/"));
		// remove("") drops one occurrence per call, so loop until none is left.
		while (pathElements.remove(""))
		{
			/* remove empty strings from path elements */
		}

		// An empty argument leaves the path as it is.
		if (param.equals(""))
		{
			return;
		}
		else if (param.equals("/"))
		{
			pathElements.clear();
		}
		else if (param.equals("..") && pathElements.size() > 0)
		{
			pathElements.remove(pathElements.size() - 1);
		}
		else if (param.equals(".."))
		{
			// path elements are already empty - ignore
			return;
		}
		else if (componentRegistry.getComponentNames().contains(param))
		{
			// remove all elements and add current param
			pathElements.clear();
			// Component names are absolute: the path becomes "/name/" regardless of the current
			// path.
			pathElements.add(param);
		}
		else
		{
			// The path is then rebuilt unchanged.
			println("Invalid argument / component not known.");
		}

		// Rebuild with leading and trailing "/"; e.g. [activityrep] gives "/activityrep/" and an
		// empty list gives "/".
		StringBuilder newPath = new StringBuilder("/");
		for (String element : pathElements)
		{
			newPath.append(element + "/");
		}

		this.currentPath = newPath.toString();
	}

	public ClassManager getClassManager()
	{
		return classManager;
	}

}
