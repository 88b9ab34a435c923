/*
 * Base for a shell command that serves a single name. It stores the name, description, positional
 * parameter types, return type and option metadata, and registers the name in the inherited
 * commandNames set. Subclasses implement only runCommand(options, parameters). The
 * command-qualified runCommand, getHelpText(String) and getDescription(String) ignore the command
 * string and delegate to the name-free versions. Help text comes from helpText when that is set,
 * and is otherwise built from the name, description and parameter types.
 */
package de.bellero.adept2.util.shell.defaultimplementation;

import de.bellero.adept2.util.shell.Command;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class AbstractCommand extends AbstractCommandRunner implements Command {
    protected String name;
    protected String description = "";
    /**
     * Positional parameter types, in order. With the empty default, the syntax line lists no
     * bracketed types.
     */
    protected Class<?>[] parameters = new Class<?>[0];
    protected Class<?> returnType;
    protected Set<Character> options = new HashSet<Character>();
    protected Map<Character,String> longOptions = new HashMap<Character,String>();
    protected Map<Character,Class<?>> optionTypes = new HashMap<Character,Class<?>>();
                                       
    protected String helpText = null;
    
    public AbstractCommand(String name, String description) {
        this.name = name;        
        // commandNames is created by the superclass field initializer, which runs before this
        // constructor body, so the add never sees null.
        commandNames.add(name);
        this.description = description; 
        this.returnType = Void.class;
    }
    
    /**
     * The set and maps are stored as given, not copied, and the getters below return these same
     * instances.
     */
    protected AbstractCommand(String name, String description, Class<?>[] parameters, Class<?> returnType, Set<Character> options, Map<Character, String> longOptions, Map<Character, Class<?>> optionTypes) {
        this(name, description);
        this.parameters = parameters;
        this.returnType = returnType;
        
        this.options = options;
        this.longOptions = longOptions;
        this.optionTypes = optionTypes;
    }

    public abstract Object runCommand(Map<Character, Object> options, Object[] parameters);
    
    public String getName() {
        return name;
    }

    public Class<?>[] getParameters() {
        // Hands out a clone, so callers cannot reorder or replace the stored types. A null array
        // stays null.
        Class[] ret = null;
        if (parameters != null) {
            ret = parameters.clone();
        }
        return ret;
    }

    public Class<?> getReturnType() {
        return returnType;
    }

    public Set<Character> getOptions() {
        return options;
    }

    public Map<Character, String> getLongOptions() {
        return longOptions;
    }

    public Map<Character, Class<?>> getOptionTypes() {
        return optionTypes;
    }

    /**
     * The command string is dropped because one instance answers for exactly one name.
     */
    public Object runCommand(String command, Map<Character, Object> options, Object[] parameters) {
        return runCommand(options,parameters);
    }
    

    public String getHelpText() {
        if (helpText == null) {
            return generateHelp();
        } else {
            return helpText;
        }
    }
    
    public String getHelpText(String command) {
        return getHelpText();
    }
    
    public String getDescription(String command) {
        return getDescription();
    }
    
    private String generateHelp() {
        // For name "add", description "Adds" and parameters {Integer.class, Integer.class}, this
        // builds four lines ending in "    add [Integer] [Integer]", with no trailing newline.
        StringBuilder gh = new StringBuilder("  Help for " + getName() + ": \n");
        gh.append("  " + getDescription() + "\n");
        gh.append("  Syntax:\n");
        gh.append("    " + getName());
        for (Class<?> c : parameters) {
            gh.append(" [" + c.getSimpleName() + "]");
        }
        return gh.toString();
    }

    public String getDescription() {
        return description;
    }

}
