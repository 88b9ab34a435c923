package de.bellero.adept2.util.shell;

import java.util.Map;
import java.util.Set;

/**
 * The interface for a runnable command.
 *
 */
public interface Command extends CommandRunner {
	// -------------------------------------------------------------------------------------------
	// Methods
	// -------------------------------------------------------------------------------------------

	/**
	 * @return The name of this command.
	 */
	String getName();

	/**
	 * @return The description for this command.
	 */
	String getDescription();

	/**
	 * @return The array of types for the parameters the command expects.
	 */
	Class<?>[] getParameters();

	/**
	 * @return The return type of this command.
	 */
	Class<?> getReturnType();

	/**
	 * @return The set of registered options represented by their short identifier.
	 */
	Set<Character> getOptions();

	/**
	 * @return The map of long options represented by their short option identifier and the long option description.
	 */
	Map<Character, String> getLongOptions();

	/**
	 * @return The map of option types represented by their short option identifier and the option type.
	 */
	Map<Character, Class<?>> getOptionTypes();

	/**
	 * @return The help text describing the command.
	 */
	String getHelpText();
}
