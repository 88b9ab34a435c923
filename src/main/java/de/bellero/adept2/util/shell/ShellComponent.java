package de.bellero.adept2.util.shell;

/**
 * The interface for all command and command-sets accessible via the shell. Allows the relative addressing of commands using a
 * path-like string.
 *
 */
public interface ShellComponent extends CommandSet {

	/**
	 * @return the full name of this component. Convention: This is usually the name of the command-set with a '/' appended, plus
	 *         the nested path of the current command-set. Should not begin with a '/', as this will automatically be added when
	 *         using it.
	 *
	 *         It is recommended that the CommandSet implements a field with the name in order to provide the same String even if
	 *         it is unreachable from the root of the ShellCommandRunner.
	 */
	public String getPathName();
}
