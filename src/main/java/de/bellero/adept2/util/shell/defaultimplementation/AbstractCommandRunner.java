/*
 * Base for objects that execute named shell commands. It holds a per-instance logger and the set
 * of command names that subclasses fill, and exposes that set read-only. Help and description
 * lookups are answered from two private name-keyed maps, with fixed placeholder strings for names
 * not present.
 */
package de.bellero.adept2.util.shell.defaultimplementation;

import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.shell.CommandRunner;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public abstract class AbstractCommandRunner implements CommandRunner {
    protected final Logger logger;
    
    /**
     * Subclasses add to this set directly. getCommandNames returns an unmodifiable view, so later
     * additions show through it.
     */
    protected Set<String> commandNames = new HashSet<String>();
	
    private Map<String, String> helpTexts = new HashMap<String, String>();
    private Map<String, String> descriptions = new HashMap<String, String>();
    
    
    protected AbstractCommandRunner() {
        logger = LoggerTools.getLogger(this);
    }
    
    public Set<String> getCommandNames() {
        return Collections.unmodifiableSet(commandNames);
    }
    

    @Override
    public String getHelpText(String command) {
        if (this.helpTexts.containsKey(command)) {
            return this.helpTexts.get(command);
        } else {
            return "(no help available)";
        }
    }
    
    @Override
    public String getDescription(String command) {
        if (this.descriptions.containsKey(command)) {
            return this.descriptions.get(command);
        } else {
            return "(no description available)";
        }
    }
	
}
