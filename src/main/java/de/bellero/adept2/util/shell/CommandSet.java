package de.bellero.adept2.util.shell;

import java.util.Map;

/**
 * The interface for a set of runnable commands.
 *
 */
public interface CommandSet extends CommandRunner {

	// -------------------------------------------------------------------------------------------
	// Methods
	// -------------------------------------------------------------------------------------------

	/**
	 * @return The map of commands represented by their short form and the instantiated objects.
	 */
	public Map<String, Command> getCommands();

	/**
	 * @param name
	 *            the name of the command.
	 * @param options
	 *            the options passed to the command.
	 * @param parameters
	 *            the parameters passed to the command.
	 *
	 * @return the command associated with {@code name}.
	 */
	@Deprecated
	public Command getCommand(String name, Map<Character, Object> options, Object... parameters);
}
