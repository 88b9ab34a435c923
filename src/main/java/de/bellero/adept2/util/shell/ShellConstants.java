package de.bellero.adept2.util.shell;

import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Collection of all constants that are used in the implementations of the shell framework.
 *
 *
 */
public class ShellConstants {

	// ---------------------------------------------------------------------------------------------
	// Strings used in JavaDocs and Documentation
	// ---------------------------------------------------------------------------------------------

	/**
	 * The "outer" command.
	 */
	public static final String				COMMAND			= "command";

	public static final String				REFLECT			= "reflect";

	/**
	 * Name of the field holding the shell methods.
	 */
	public static final String				FIELD_SHELL_METHODS	= "shellMethods";

	// ---------------------------------------------------------------------------------------------
	// Constants that shall not be changed by the user.
	// ---------------------------------------------------------------------------------------------

	/**
	 * String format for the prompt of the shell
	 */
	public final static String				prompt						= "arflow:%s> ";

	/**
	 * A set of method names of Object. Used to blacklist these commands for methods.
	 */
	public static final Set<String>			blacklistedReflectionMethods	= Collections.unmodifiableSet(Stream
			.of("wait", "equals", "hashCode", "notify", "notifyAll", "getClass", "toString").collect(Collectors.toSet()));

	/**
	 * Help row layout: two spaces, then the first argument left-justified and padded to 20
	 * characters, a space, then the second argument. For example, "ls" is followed by 18 padding
	 * spaces and one separating space.
	 */
	public static final String			HELP_FORMAT		= "  %1$-20s %2$s";

	/**
	 * Starts with a line break so the syntax summary begins on a fresh line. Each following line
	 * ends with its own break.
	 */
	public static final String			SHELL_HELP		= "\n"
			+ " BelleRo shell basic syntax:\n" 
			+ "    command [parameter]*\n" 
			+ "    variable = command [parameter]*\n"
			+ "    unset variable\n"
			+ "  Where: variable is a string;\n" 
			+ "         parameter is a string or $variable.\n"
			+ "  Parameters are separated by blanks.\n";

	

}
