/*
 * Interprets one command already split into tokens by the parser, in either the form "cmd args" or
 * the form "var = cmd args". It reports the command name and the target variable, and converts the
 * arguments. A token starting with '$' is read from the Environment, and "null" becomes null.
 * Other tokens are converted by TypeConverter when it reports a type; otherwise they stay strings.
 * getOptions never parses options.
 */
package de.bellero.adept2.core.shell;

import de.bellero.adept2.util.shell.TypeConverter;

import java.util.HashMap;
import java.util.Map;

public class CommandInterpreter
{
    private final String[] command;

    Environment environment;

    public CommandInterpreter(Environment environment, String[] command)
    {
        this.environment = environment;
        if (command != null)
        {
            // Cloned, so later changes to the caller's array cannot alter this command.
            this.command = command.clone();
        }
        else
            this.command = null;

    }

    public String getCommandName()
    {
        // For the tokens {"$x", "=", "list", "a"} the name is "list"; without "=" in the second
        // place, it is the first token.
        if (isAssigningVariable()) return command[2];
        else
            return command[0];
    }

    public boolean isAssigningVariable()
    {
        // Only the second token is checked, so "=" anywhere else is an ordinary parameter.
        if (command.length >= 2 && command[1].equals("=")) { return true; }
        return false;
    }

    public String getVariableName()
    {
        // "$x" gives "x", while a target without '$', such as the parser's numeric internal names,
        // is returned unchanged.
        if (isAssigningVariable()) { return parseVariableName(command[0]); }
        return null;
    }

    public Map<Character, Object> getOptions()
    {
        return new HashMap<Character, Object>();
    }

    public Object[] getParameters()
    {
        int paramStart = 1;

        if (isAssigningVariable())
        // if we assign a variable the command is preceded
        // by var_name =
        {
            // Skips the target, the "=" and the command name, so parameters start at index 3.
            paramStart += 2;
        }

        // An assignment needs at least three tokens; "x =" alone gives a negative size and throws
        // NegativeArraySizeException.
        String[] parameters = new String[command.length - paramStart];

        for (int i = 0; i < parameters.length; i++)
        {
            parameters[i] = command[i + paramStart];
        }

        Object[] objects = new Object[parameters.length];

        for (int i = 0; i < objects.length; i++)
        {
            String param = parameters[i];
            if (isVariableName(param))
            {
                // Looks up the name without '$'; a variable that is not set gives null, the same
                // as the literal "null".
                objects[i] = this.environment.getVariable(parseVariableName(param));
            }
            else if (param.equals("null"))
            {
                objects[i] = null;
            }
            else
            {

                Class<?> strongTyping = null;
                try
                {
                    // A ClassCastException from the type check is swallowed, leaving the token as
                    // a plain string.
                    strongTyping = TypeConverter.getStrongTyping(param);
                }
                catch (ClassCastException e)
                {
                    // do nothing
                }
                if (strongTyping != null)
                {
                    objects[i] = TypeConverter.getStronglyTypedValue(param);
                }
                else
                    objects[i] = param;
            }
        }

        return objects;
    }

    private static String parseVariableName(String param)
    {
        if (isVariableName(param)) { return param.substring(1); }
        return param;
    }

    private static boolean isVariableName(String param)
    {
        // A lone "$" or a shorter token is not a variable reference.
        if (param.length() <= 1) { return false; }

        if (param.charAt(0) == '$') { return true; }
        return false;
    }

}
