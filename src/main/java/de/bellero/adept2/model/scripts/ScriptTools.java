/*
 * Parses declarations of the form script:type[:[{name[(params)]}][extensions]][: body] into Script
 * objects and later fills in their parameter references. parseScriptDeclaration walks the string
 * with one position index and hands the parameter list to parseParameters, which uses findUnquoted
 * and endOfQuoted to skip quoted text and toValue to convert typed literals. Syntax failures go
 * through error. A script parsed with references must pass resolveParameterReferences before its
 * input values hold real data.
 */
package de.bellero.adept2.model.scripts;

import de.bellero.adept2.model.common.paramref.ParameterRef;
import de.bellero.adept2.model.common.paramref.ParameterRefTools;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.ConfigurationTools;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Reads script declarations in the string form of {@link Script}.
 */
public final class ScriptTools
{
    /** The prefix of every script declaration. */
    public static final String PREFIX = "script:";

    /** The separator of the body. */
    public static final String BODY_SEPARATOR = ": ";


    private ScriptTools()
    {
    }


    /**
     * @return whether the string is a script declaration
     */
    public static boolean isScript(String declaration)
    {
        // Null gives false instead of an exception, and the prefix match is case-sensitive.
        return declaration != null && declaration.startsWith(PREFIX);
    }


    /**
     * @return whether the string is a script declaration declaring input parameters
     */
    public static boolean hasParameterDeclaration(String declaration)
    {
        if (!isScript(declaration))
        {
            return false;
        }
        try
        {
            // An empty list "()" still counts, since it yields an empty but non-null map; a
            // declaration that fails to parse gives false.
            return parseScriptDeclaration(declaration, true).getInputValues() != null;
        }
        catch (ScriptException ex)
        {
            return false;
        }
    }


    /**
     * Parses a script declaration; parameter references are allowed as input values.
     */
    public static Script parseScriptDeclaration(String declaration) throws ScriptException
    {
        return parseScriptDeclaration(declaration, true);
    }


    /**
     * Parses a script declaration.
     *
     * @param declaration
     *            the declaration in the string form of {@link Script}
     * @param allowParamRefs
     *            whether input values may be parameter references
     * @return the script
     * @throws ScriptException
     *             if the declaration cannot be parsed
     */
    public static Script parseScriptDeclaration(String declaration, boolean allowParamRefs) throws ScriptException
    {
        ArgChecks.notNull(declaration, "declaration");
        if (!isScript(declaration))
        {
            throw error(null, declaration, "The declaration does not start with '" + PREFIX + "'.");
        }

        int pos = PREFIX.length();
        // The type runs to the next ':' or to the end, so it cannot contain ':'; in
        // "script:groovy: return 1" the type is groovy and typeEnd is 13.
        int typeEnd = declaration.indexOf(':', pos);
        if (typeEnd < 0)
        {
            typeEnd = declaration.length();
        }
        String type = declaration.substring(pos, typeEnd);
        if (type.isEmpty())
        {
            throw error(null, declaration, "The script type is missing.");
        }
        pos = typeEnd;

        String name = null;
        LinkedHashMap<String, Serializable> inputValues = null;
        String extensions = null;
        String body = null;

        // A ": " right after the type means the body follows at once with no name part or
        // extensions; a lone ':' opens the optional part.
        if (pos < declaration.length() && !declaration.startsWith(BODY_SEPARATOR, pos))
        {
            // ':' followed by the optional name/parameter part and the extensions
            pos++;
            // The braced part is optional: "script:js:{calc}x: b" gives name calc, extensions x
            // and body b, while "script:js:x: b" gives only extensions x and body b.
            if (pos < declaration.length() && declaration.charAt(pos) == '{')
            {
                pos++;
                StringBuilder nameBuilder = new StringBuilder();
                while (true)
                {
                    if (pos >= declaration.length())
                    {
                        throw error(type, declaration, "The closing '}' is missing.");
                    }
                    char c = declaration.charAt(pos);
                    // A doubled brace adds one literal brace and skips two characters, so a}}b
                    // reads as a}b; a single '}' ends the name and '(' starts the parameters, so a
                    // name can never contain '('.
                    if ((c == '{' || c == '}') && pos + 1 < declaration.length() && declaration.charAt(pos + 1) == c)
                    {
                        // doubled braces stand for literal ones
                        nameBuilder.append(c);
                        pos += 2;
                    }
                    else if (c == '}' || c == '(')
                    {
                        break;
                    }
                    else
                    {
                        nameBuilder.append(c);
                        pos++;
                    }
                }
                if (nameBuilder.length() > 0)
                {
                    name = nameBuilder.toString();
                }
                // Indexing is in range because the loop only breaks on a character inside the
                // string; an empty name such as {} leaves name null.
                if (declaration.charAt(pos) == '(')
                {
                    inputValues = new LinkedHashMap<>();
                    pos = parseParameters(type, declaration, pos + 1, inputValues, allowParamRefs);
                }
                // parseParameters returns the index after ')', and that character must be the
                // closing '}', so "(a=...) x}" is rejected.
                if (pos >= declaration.length() || declaration.charAt(pos) != '}')
                {
                    throw error(type, declaration, "The closing '}' is missing.");
                }
                pos++;
            }
            // Extensions run from here to the first ": "; without a separator they take the rest
            // and there is no body, and when empty they stay null.
            int bodyStart = declaration.indexOf(BODY_SEPARATOR, pos);
            int extEnd = bodyStart < 0 ? declaration.length() : bodyStart;
            if (extEnd > pos)
            {
                extensions = declaration.substring(pos, extEnd);
            }
            pos = extEnd;
        }
        if (pos < declaration.length())
        {
            body = declaration.substring(pos + BODY_SEPARATOR.length());
        }
        return new Script(type, name, inputValues, extensions, body);
    }


    /**
     * Parses the parameters up to the closing ')'.
     *
     * @return the position after the closing ')'
     */
    private static int parseParameters(String type, String declaration, int pos, Map<String, Serializable> inputValues,
            boolean allowParamRefs) throws ScriptException
    {
        if (pos < declaration.length() && declaration.charAt(pos) == ')')
        {
            return pos + 1;
        }
        while (true)
        {
            // optional "name=" in front of a parameter reference, mandatory in front of a typed value
            String key = null;
            // findUnquoted stops at the next ',' or ')', so only an '=' of this parameter outside
            // quotes is found.
            int eq = findUnquoted(declaration, pos, '=');
            int refStart = declaration.indexOf('%', pos);
            // The '=' names the parameter only if it lies before the first '%' from here; the key
            // is trimmed, so "a = ..." gives key a.
            if (eq >= 0 && (refStart < 0 || eq < refStart))
            {
                key = declaration.substring(pos, eq).trim();
                pos = eq + 1;
            }

            Matcher refMatcher = ParameterRefTools.PARAMETER_REF_PATTERN.matcher(declaration);
            // The region starts the match at pos, and lookingAt requires it to begin there but not
            // to reach the end.
            refMatcher.region(pos, declaration.length());
            if (refMatcher.lookingAt())
            {
                ParameterRef ref = ParameterRefTools.parseParameterReference(refMatcher.group(), null);
                if (ref == null)
                {
                    throw error(type, declaration, "Invalid parameter reference: " + refMatcher.group());
                }
                if (!allowParamRefs)
                {
                    throw error(type, declaration, "Parameter references are not allowed: " + refMatcher.group());
                }
                // Without an explicit name the reference's own name becomes the key; a repeated
                // key overwrites the earlier value and keeps its first position in the
                // LinkedHashMap.
                inputValues.put(key == null ? ref.getName() : key, ref);
                pos = refMatcher.end();
            }
            else
            {
                // A typed literal needs a non-empty name, so a value after "=" with nothing before
                // it fails here.
                if (key == null || key.isEmpty())
                {
                    throw error(type, declaration, "A parameter name is missing at position " + pos + ".");
                }
                // The type key is the trimmed text up to the next ':', giving the form
                // name=typeKey:value.
                int colon = declaration.indexOf(':', pos);
                if (colon < 0)
                {
                    throw error(type, declaration, "The type key of parameter '" + key + "' is missing.");
                }
                ProcessConstants.AdeptDataType dataType = ParameterRefTools.fromTypeKey(declaration.substring(pos, colon).trim());
                if (dataType == null)
                {
                    throw error(type, declaration, "Unknown type key of parameter '" + key + "'.");
                }
                pos = colon + 1;
                int valueEnd;
                String valueString;
                // A value starting with '"' is read as a Java-escaped string up to its closing
                // quote; otherwise it runs unchanged, trailing spaces included, to the next ',' or
                // ')', so it cannot contain either.
                boolean quoted = pos < declaration.length() && declaration.charAt(pos) == '"';
                if (quoted)
                {
                    valueEnd = endOfQuoted(declaration, pos);
                    if (valueEnd < 0)
                    {
                        throw error(type, declaration, "The closing '\"' of parameter '" + key + "' is missing.");
                    }
                    // Drops both quotes and resolves escapes, so the literal "a\"b" becomes a"b;
                    // valueEnd already points past the closing quote.
                    valueString = StringEscapeUtils.unescapeJava(declaration.substring(pos + 1, valueEnd - 1));
                }
                else
                {
                    valueEnd = pos;
                    while (valueEnd < declaration.length() && declaration.charAt(valueEnd) != ','
                            && declaration.charAt(valueEnd) != ')')
                    {
                        valueEnd++;
                    }
                    valueString = declaration.substring(pos, valueEnd);
                }
                inputValues.put(key, toValue(type, declaration, key, dataType, valueString, quoted));
                pos = valueEnd;
            }

            if (pos >= declaration.length())
            {
                throw error(type, declaration, "The closing ')' is missing.");
            }
            char c = declaration.charAt(pos);
            pos++;
            if (c == ')')
            {
                return pos;
            }
            // No whitespace is skipped after a value, so a quoted value followed by a space before
            // ',' fails here.
            if (c != ',')
            {
                throw error(type, declaration, "',' or ')' expected at position " + (pos - 1) + ".");
            }
        }
    }


    private static Serializable toValue(String type, String declaration, String key, ProcessConstants.AdeptDataType dataType,
            String value, boolean quoted) throws ScriptException
    {
        // Only the bare word null gives a null value; a quoted "null" goes to the converter like
        // any other text.
        if (!quoted && "null".equals(value))
        {
            return null;
        }
        try
        {
            // INTEGER, FLOAT, BOOLEAN, DATE and URI values are converted by ConfigurationTools;
            // every other data type keeps the text.
            switch (dataType)
            {
                case INTEGER:
                    return ConfigurationTools.parseInteger(value);
                case FLOAT:
                    return ConfigurationTools.parseFloat(value);
                case BOOLEAN:
                    return ConfigurationTools.parseBoolean(value);
                case DATE:
                    return ConfigurationTools.parseDate(value);
                case URI:
                    return ConfigurationTools.parseURI(value);
                default:
                    return value;
            }
        }
        catch (RuntimeException ex)
        {
            // Any RuntimeException from conversion is wrapped with a Script that holds only the
            // type and, as body, the whole declaration, the same shape error builds.
            throw new ScriptException(new Script(type, null, null, null, declaration),
                    "Invalid value of parameter '" + key + "': " + value, ex);
        }
    }


    /**
     * @return the position of the character outside of quoted strings or -1
     */
    private static int findUnquoted(String s, int from, char ch)
    {
        // Skips quoted strings and stops at the first unquoted ',' or ')'; in "x=y"=1 the '='
        // inside the quotes is passed over and 5 is returned.
        for (int i = from; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (c == '"')
            {
                // Subtracting one lets the loop's i++ land just past the closing quote; an
                // unterminated quote gives -1, hence -2, and the search fails.
                i = endOfQuoted(s, i) - 1;
                if (i < 0)
                {
                    return -1;
                }
            }
            else if (c == ch)
            {
                return i;
            }
            else if (c == ',' || c == ')')
            {
                return -1;
            }
        }
        return -1;
    }


    /**
     * @return the position after the quote closing the string starting at the given position or -1
     */
    private static int endOfQuoted(String s, int start)
    {
        // A backslash skips the next character, so an escaped quote does not end the string; for
        // "a\"b" starting at 0 the result is 6.
        for (int i = start + 1; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (c == '\\')
            {
                i++;
            }
            else if (c == '"')
            {
                return i + 1;
            }
        }
        return -1;
    }


    private static ScriptException error(String type, String declaration, String message)
    {
        // The detail goes in as a format argument, not as the format, so '%' characters in it are
        // printed as they are.
        String msg = "Invalid script declaration: %s";
        return new ScriptException(new Script(type, null, null, null, declaration), String.format(msg, message));
    }


    /**
     * @return whether input values of the script are parameter references
     */
    public static boolean containsParameterReferences(Script script)
    {
        Map<String, Serializable> inputValues = script.getInputValues();
        if (inputValues != null)
        {
            for (Serializable value : inputValues.values())
            {
                if (value instanceof ParameterRef)
                {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Replaces the input values of the script that are parameter references by the values of the
     * parameters.
     *
     * @return a new script with the values
     * @throws ScriptException
     *             if the value of a referenced parameter is missing
     */
    public static Script resolveParameterReferences(Script script, Map<String, ? extends Serializable> parameterValues)
            throws ScriptException
    {
        LinkedHashMap<String, Serializable> inputValues = script.getInputValues();
        if (inputValues == null)
        {
            return script;
        }
        for (Map.Entry<String, Serializable> e : inputValues.entrySet())
        {
            if (e.getValue() instanceof ParameterRef)
            {
                String parameterName = ((ParameterRef) e.getValue()).getName();
                // containsKey is used instead of a null check, so a parameter present with value
                // null resolves to null; a missing one stops resolution with earlier entries of
                // the map already replaced.
                if (!parameterValues.containsKey(parameterName))
                {
                    String msg = "The value of the referenced parameter '%s' is missing.";
                    throw new ScriptException(script, String.format(msg, parameterName));
                }
                // Writes through the entry into the map returned by getInputValues, which the new
                // Script then receives; keys and order stay the same.
                e.setValue(parameterValues.get(parameterName));
            }
        }
        return new Script(script.getType(), script.getName(), inputValues, script.getExtensions(), script.getBody());
    }
}
