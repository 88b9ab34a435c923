/*
 * Holds a name-keyed map of Command objects and dispatches shell calls to them. runCommand finds a
 * command through getCommand and forwards the command name, options and parameters to it. Help and
 * description lookups read the map directly. Subclasses fill the map through addCommand. An
 * unknown name raises CommandNotFoundException when running, but only yields an error string for
 * help and description.
 */
package de.bellero.adept2.util.shell.defaultimplementation;

import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.shell.Command;
import de.bellero.adept2.util.shell.CommandNotFoundException;
import de.bellero.adept2.util.shell.CommandSet;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public abstract class AbstractCommandSet implements CommandSet {
    protected final Logger logger;
    protected Map<String, Command> commands = new HashMap<String, Command>();
	
	protected AbstractCommandSet() {
        logger = LoggerTools.getLogger(this);
    }

    /**
     * {@inheritDoc}
     */
	@Override
	public Map<String, Command> getCommands() {
		// Returns the live map, so changes made by callers affect which commands can be
		// dispatched.
		return commands;
	}
	
	@Override
    public Set<String> getCommandNames() {
	    return Collections.unmodifiableSet(commands.keySet());
    }
	
	@Override
	public Command getCommand(String command, Map<Character, Object> options, Object ... parameters) {
	    
	    // Scans the commands linearly instead of using the map key. Only names are compared, so
	    // options and parameters never choose between commands, and the first command whose name
	    // matches is returned.
	    for (Command com : this.getCommands().values()) {
            if (commandSignatureEquals(com, command, options, parameters)) {
                return com;
            }
        }
	    
	    String message = "Command '" + command + "' could not be found.";
	    logger.info(message);
	    throw new CommandNotFoundException(command, options, parameters, message);
	}
	
	@Deprecated
    public static boolean commandSignatureEquals(Command command, String name, Map<Character, Object> options, Object ... parameters) {
        if (command.getName().equals(name)) {
            // Only the name is compared; options and parameters are ignored.
            return true;
        } else {
            return false;
        }
    }

	@Override
	public Object runCommand(String command, Map<Character, Object> options, Object[] parameters) throws Exception {
	    Command c = getCommand(command, options, parameters);
	        
        return c.runCommand(command, options, parameters);
	}
	
	@Override
    public String getHelpText(String command) {
        Map<String, Command> myCommands = this.getCommands();
        if (myCommands.containsKey(command)) {
            return myCommands.get(command).getHelpText();
        } else {
            return "error: unknown command '" + command + "'";
        }
    }
	
	@Override
    public String getDescription(String command) {
        Map<String, Command> myCommands = this.getCommands();
        if (myCommands.containsKey(command)) {
            return myCommands.get(command).getDescription();
        } else {
            return "error: unknown command '" + command + "'";
        }
    }

	/**
	 * A command whose name is already present replaces the earlier one, because the map keeps one
	 * entry per name.
	 */
	protected void addCommand(Command c) {
	    this.commands.put(c.getName(), c);
	}	
}
