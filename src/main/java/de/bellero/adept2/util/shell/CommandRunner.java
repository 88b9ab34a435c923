package de.bellero.adept2.util.shell;

import java.util.Map;
import java.util.Set;

/**
 * This interface is implemented by all classes that are capable of running commands with optional options and parameter.
 *
 */
public interface CommandRunner {

	/**
	 * @return the ids/short forms of the commands recognized by this command runner.
	 */
	public Set<String> getCommandNames();

	/**
	 * Runs the given command with the given options and parameters.
	 *
	 * @param command
	 *            The command to run represented by its short form.
	 * @param options
	 *            The options for the command represented by their short identifier and the actual value.
	 * @param parameters
	 *            The parameters for the command.
	 * @return The command result.
	 *
	 * @throws Exception
	 *             thrown by the command.
	 */
	public Object runCommand(String command, Map<Character, Object> options, Object[] parameters) throws Exception;

	/**
	 * @param id
	 *            The id of the command.
	 *
	 * @return the help text for a command or command set.
	 */
	public String getHelpText(String id);

	/**
	 * @param id
	 *            The id of the command.
	 *
	 * @return the description for a command or command set.
	 */
	public String getDescription(String id);

}
