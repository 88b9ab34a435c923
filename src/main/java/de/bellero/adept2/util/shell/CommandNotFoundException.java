package de.bellero.adept2.util.shell;

import java.util.Map;

/**
 * This exception is thrown by a (Shell) CommandRunner whenever the internal
 * calling mechanism fails to find a matching command for the provided input.
 */
public class CommandNotFoundException extends RuntimeException {
	/**
	 * Serialization identifier; keep it unchanged as long as serialized instances must stay
	 * compatible.
	 */
	private static final long serialVersionUID = -2006793143925330720L;
	/**
	 * Name reported by getCommandName, stored exactly as passed, so it may be null.
	 */
	private String name;

	/**
	 * Instantiates the exception.
	 *
	 * @param name
	 *            The name of the command not found.
	 * @param message
	 *            The message of the exception.
	 */
	public CommandNotFoundException(String name, String message) {
		super(message);
		this.name = name;
	}

	/**
	 * Instantiates the exception.
	 *
	 * @param currentPath
	 *            The path of the current command set.
	 * @param name
	 *            The name of the command not found.
	 * @param message
	 *            The message of the exception.
	 */
	public CommandNotFoundException(String currentPath, String name, String message) {
		// Delegates to the two-argument form, so getCommandName returns the given name.
		this(name, message);
	}

	/**
	 * Instantiates the exception.
	 *
	 * @param name
	 *            The name of the command not found.
	 * @param options
	 *            The options passed to the command.
	 * @param parameters
	 *            The parameters passed to the command.
	 * @param message
	 *            The message of the exception.
	 */
	public CommandNotFoundException(String name, Map<Character, Object> options, Object[] parameters, String message) {
		// Same delegation; getCommandName returns the given name.
		this(name, message);
	}

	/**
	 * @return the name of the command not found.
	 */
	public String getCommandName() {
		return name;
	}
}
