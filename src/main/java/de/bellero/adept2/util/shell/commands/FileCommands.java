package de.bellero.adept2.util.shell.commands;

import de.bellero.adept2.util.shell.defaultimplementation.AbstractCommand;
import de.bellero.adept2.util.shell.defaultimplementation.AbstractCommandSet;

import java.io.File;
import java.util.Map;

/**
 * Command-Set for all commands related to Files.
 *
 *
 */
public class FileCommands extends AbstractCommandSet {
	/**
	 * Creates the file command set.
	 */
	public FileCommands() {
		this.addCommand(new FileCommand());
	}

	

	/**
	 * This command creates a File object.
	 *
	 */
	protected static class FileCommand extends AbstractCommand {
		/**
		 * Creates a commands that creates a File object based just on a given path name or absolute path.
		 */
		public FileCommand() {
			super("file", "Create a new file object");
			// Exactly one String parameter, the path name.
			this.parameters = new Class<?>[] { String.class };
		}

		@Override
		public Object runCommand(Map<Character, Object> options, Object[] parameters) {
			// Only builds the File object; it does not check whether the path exists.
			File result = new File((String) parameters[0]);
			return result;
		}

	}
	
}
