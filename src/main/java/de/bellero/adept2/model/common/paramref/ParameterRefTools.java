/*
 * Finds and parses typed placeholders such as %s:name%, %u/Type:name% or the input/output form
 * %i:in:out% inside strings, where a backslash escapes the next character. The find and list
 * methods scan a string with one of the two patterns and re-parse the full text of each hit.
 * Parsing maps the type letter through fromTypeKey, filters by a set of allowed data types (null
 * meaning all types), unescapes the names and builds a ParameterRef or IOParameterRef. The find
 * variants drop duplicates and the list variants keep every hit in order. The factory methods hand
 * the string and type set to parser and replacer classes, and toTypeKey and fromTypeKey convert
 * between data types and their letters.
 */
package de.bellero.adept2.model.common.paramref;

import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.StringTools;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tools for parameterised string
 */
public final class ParameterRefTools
{

    /**
     * Matches a run of backslashes of even length that is not itself preceded by a backslash, so
     * the character after it is not escaped: in x\\% the two backslashes pair up and the % still
     * counts as a delimiter, while in x\% it does not. It uses only non-capturing groups, so
     * inserting it into the patterns does not shift the group numbers below.
     */
    public static final String                              EVEN_BS                      = "(?<!\\\\)(?:\\\\\\\\)*";

    /**
     * Group numbers index the capturing groups of both patterns in order: leading backslashes,
     * type letter, optional user-defined type name, input name and, only in the IO pattern, output
     * name. They must be kept in step with the patterns.
     */
    public static final int                                 LEADING_BACKSLASH_GRP        = 1;

    public static final int                                 TYPE_CHAR_GRP                = 2;

    public static final int                                 UDT_NAME_GRP                 = 3;

    public static final int                                 INPUT_PARAMETER_GRP          = 4;

    public static final int                                 OUTPUT_PARAMETER_GRP         = 5;

    /**
     * Matches %t:name% or %t/udt:name%, where t is one of seven type letters in either case; each
     * reluctant group ends at an unescaped delimiter, so %u/Addr:home% gives type u, udt Addr and
     * name home.
     */
    public static final Pattern                             PARAMETER_REF_PATTERN        = Pattern.compile(String.format("(%s)%%([bifsrdu])(?:\\/(.*?%s))?:(.*?%s)%%", EVEN_BS, EVEN_BS, EVEN_BS), Pattern.CASE_INSENSITIVE);

    /**
     * Same as the plain pattern plus an optional :output part; because the input group is
     * reluctant, %i:in:out% gives input in and output out, %i::out% gives an empty input, and
     * %i:in% leaves group 5 null.
     */
    public static final Pattern                             IO_PARAMETER_REF_PATTERN     = Pattern.compile(String.format("(%s)%%([bifsrdu])(?:\\/(.*?%s))?:(.*?%s)(?::(.*?%s))?%%", EVEN_BS, EVEN_BS, EVEN_BS, EVEN_BS), Pattern.CASE_INSENSITIVE);

    /**
     * Substituted wherever a caller passes null for the considered types, so null means no
     * filtering by type.
     */
    private static final EnumSet<ProcessConstants.AdeptDataType> ALL_DATA_TYPES               = EnumSet.allOf(ProcessConstants.AdeptDataType.class);

    /**
     * Scans left to right and keeps the first reference for each name and data type pair, in order
     * of first appearance; a null string skips the scan and yields an empty array.
     */
    public static ParameterRef[] findParameterReferences(String parameterisedString,
            EnumSet<ProcessConstants.AdeptDataType> consideredDataTypes)
    {

        if (consideredDataTypes == null)
        {
            consideredDataTypes = ALL_DATA_TYPES;
        }

        List<ParameterRef> paramRefs = new ArrayList<ParameterRef>();

        if (parameterisedString != null)
        {
            Matcher matcher = PARAMETER_REF_PATTERN.matcher(parameterisedString);
            while (matcher.find())
            {
                // Each hit is parsed again from its own text, which also applies the type filter;
                // a hit whose type is not in the set or whose name is empty, such as %s:%, comes
                // back null and is skipped.
                final ParameterRef parsedRef = parseParameterReference(matcher.group(0), consideredDataTypes);
                if (parsedRef == null)
                {
                    continue;
                }
                boolean existentParameter = false;

                // check if same parameter already exists
                for (ParameterRef paramRef : paramRefs)
                {
                    // Only name and data type are compared, so %u/A:x% and %u/B:x% count as one
                    // reference and the first one found is kept.
                    if (paramRef.getName().equals(parsedRef.getName()))
                    {
                        if (paramRef.getDataType() == parsedRef.getDataType())
                        {
                            existentParameter = true;
                            break;
                        }
                    }
                }
                if (!existentParameter)
                {
                    paramRefs.add(parsedRef);
                }
            }
        }
        return paramRefs.toArray(new ParameterRef[paramRefs.size()]);
    }

    /**
     * IO counterpart of findParameterReferences: two references are duplicates only when data
     * type, input name and output name all agree, where a null name equals only another null name.
     */
    public static IOParameterRef[] findIOParameterReferences(String parameterisedString,
            EnumSet<ProcessConstants.AdeptDataType> consideredDataTypes)
    {

        ArgChecks.notNull(parameterisedString, "parameterisedString");
        if (consideredDataTypes == null)
        {
            consideredDataTypes = ALL_DATA_TYPES;
        }
        List<IOParameterRef> paramRefs = new ArrayList<IOParameterRef>();
        Matcher matcher = IO_PARAMETER_REF_PATTERN.matcher(parameterisedString);
        while (matcher.find())
        {
            final IOParameterRef parsedRef = parseIOParameterReference(matcher.group(0), consideredDataTypes);
            if (parsedRef == null)
            {
                continue;
            }
            boolean existentParameter = false;
            for (IOParameterRef paramRef : paramRefs)
            {
                // Either name may be null after parsing (for %s::out% the input is null), so
                // equality is checked null-safely instead of calling equals directly.
                boolean sameInputName = paramRef.getName() == null ? parsedRef.getName() == null : paramRef.getName()
                        .equals(parsedRef.getName());
                boolean sameOutputName = paramRef.getOutputName() == null ? parsedRef.getOutputName() == null : paramRef
                        .getOutputName().equals(parsedRef.getOutputName());
                if (paramRef.getDataType() == parsedRef.getDataType())
                {
                    if (sameInputName && sameOutputName)
                    {
                        existentParameter = true;
                        break;
                    }
                }
            }
            if (!existentParameter)
            {
                paramRefs.add(parsedRef);
            }
        }
        return paramRefs.toArray(new IOParameterRef[paramRefs.size()]);
    }

    /**
     * Returns every accepted reference in match order, duplicates included; for %s:a% %s:a% the
     * array has two entries.
     */
    public static ParameterRef[] listParameterReferences(String parameterisedString,
            EnumSet<ProcessConstants.AdeptDataType> consideredDataTypes)
    {

        ArgChecks.notNull(parameterisedString, "parameterisedString");
        if (consideredDataTypes == null)
        {
            consideredDataTypes = ALL_DATA_TYPES;
        }
        List<ParameterRef> paramRefs = new ArrayList<ParameterRef>();
        Matcher matcher = PARAMETER_REF_PATTERN.matcher(parameterisedString);
        while (matcher.find())
        {
            final ParameterRef parsedRef = parseParameterReference(matcher.group(0), consideredDataTypes);
            if (parsedRef == null)
            {
                continue;
            }
            paramRefs.add(parsedRef);
        }
        return paramRefs.toArray(new ParameterRef[paramRefs.size()]);
    }

    /**
     * IO counterpart of listParameterReferences, likewise keeping duplicates and match order.
     */
    public static IOParameterRef[] listIOParameterReferences(String parameterisedString,
            EnumSet<ProcessConstants.AdeptDataType> consideredDataTypes)
    {

        ArgChecks.notNull(parameterisedString, "parameterisedString");

        if (consideredDataTypes == null)
        {
            consideredDataTypes = ALL_DATA_TYPES;
        }
        List<IOParameterRef> paramRefs = new ArrayList<IOParameterRef>();
        Matcher matcher = IO_PARAMETER_REF_PATTERN.matcher(parameterisedString);
        while (matcher.find())
        {
            final IOParameterRef parsedRef = parseIOParameterReference(matcher.group(0), consideredDataTypes);
            if (parsedRef == null)
            {
                continue;
            }
            paramRefs.add(parsedRef);
        }
        return paramRefs.toArray(new IOParameterRef[paramRefs.size()]);
    }

    /**
     * Requires the whole argument to be one reference (matches, not find), including any leading
     * even run of backslashes; returns null when it does not match, when the name is empty or when
     * its type is not in the considered set.
     */
    public static ParameterRef parseParameterReference(String parameterReference,
            EnumSet<ProcessConstants.AdeptDataType> consideredDataTypes)
    {

        ArgChecks.notNull(parameterReference, "parameterReference");
        if (consideredDataTypes == null)
        {
            consideredDataTypes = ALL_DATA_TYPES;
        }
        ParameterRef ret = null;
        Matcher matcher = PARAMETER_REF_PATTERN.matcher(parameterReference);
        if (matcher.matches())
        {
            String type = matcher.group(TYPE_CHAR_GRP);
            String udtName = matcher.group(UDT_NAME_GRP);
            String name = matcher.group(INPUT_PARAMETER_GRP);

            if (name == null || name.length() <= 0)
            {
                return null;
            }
            // Removes escape backslashes, so the raw name a\%b taken from %s:a\%b% becomes a%b.
            name = unescapeIdentifier(name);

            ProcessConstants.AdeptDataType dataType = fromTypeKey(type);
            if (dataType == null)
            {
                return null;
            }
            if (!consideredDataTypes.contains(dataType))
            {
                return null;
            }
            // Any type letter may carry a /name part; a blank one, as in %s/ :x%, falls back to
            // the constructor without a user-defined type name.
            if (udtName != null && StringTools.trim(udtName).length() > 0)
            {
                // it is a user defined type
                udtName = unescapeIdentifier(udtName);
                ret = new ParameterRef(name, dataType, udtName);
            }
            else
            {
                ret = new ParameterRef(dataType, name);
            }
        }
        return ret;
    }

    /**
     * Parses one IO reference; unlike the plain form an empty input or output name is not rejected
     * but turned into null, so %s::out% yields an output-only reference and %s:% one with both
     * names null.
     */
    public static IOParameterRef parseIOParameterReference(String parameterReference,
            EnumSet<ProcessConstants.AdeptDataType> consideredDataTypes)
    {

        ArgChecks.notNull(parameterReference, "parameterReference");
        if (consideredDataTypes == null)
        {
            consideredDataTypes = ALL_DATA_TYPES;
        }
        IOParameterRef ret = null;
        Matcher matcher = IO_PARAMETER_REF_PATTERN.matcher(parameterReference);
        if (matcher.matches())
        {
            String type = matcher.group(TYPE_CHAR_GRP);
            String udtName = matcher.group(UDT_NAME_GRP);
            String inputName = matcher.group(INPUT_PARAMETER_GRP);
            String outputName = matcher.group(OUTPUT_PARAMETER_GRP);

            // Emptiness is tested before unescaping, so a name made only of an escaped character,
            // such as \x, survives as x.
            if (inputName != null && inputName.length() <= 0)
            {
                inputName = null;
            }
            if (outputName != null && outputName.length() <= 0)
            {
                outputName = null;
            }
            if (inputName != null)
            {
                inputName = unescapeIdentifier(inputName);
            }
            if (outputName != null)
            {
                outputName = unescapeIdentifier(outputName);
            }

            ProcessConstants.AdeptDataType dataType = fromTypeKey(type);
            if (dataType == null)
            {
                return null;
            }
            if (!consideredDataTypes.contains(dataType))
            {
                return null;
            }

            if (udtName != null && StringTools.trim(udtName).length() > 0)
            {
                // it is a user defined type
                udtName = unescapeIdentifier(udtName);
                ret = new IOParameterRef(inputName, outputName, dataType, udtName);
            }
            else
            {
                ret = new IOParameterRef(dataType, inputName, outputName);
            }
        }
        return ret;
    }

    /**
     * Each factory only replaces a null type set with all types and passes both arguments as given
     * to the new object; the string itself is not checked here.
     */
    public static ParameterRefParser getParser(String parameterisedString,
            EnumSet<ProcessConstants.AdeptDataType> consideredDataTypes)
    {

        if (consideredDataTypes == null)
        {
            consideredDataTypes = ALL_DATA_TYPES;
        }
        return new ParameterRefParser(parameterisedString, consideredDataTypes);
    }

    public static ParameterRefReplacer getReplacer(String parameterisedString,
            EnumSet<ProcessConstants.AdeptDataType> consideredDataTypes)
    {

        if (consideredDataTypes == null)
        {
            consideredDataTypes = ALL_DATA_TYPES;
        }
        return new ParameterRefReplacer(parameterisedString, consideredDataTypes);
    }

    public static IOParameterRefParser getIOParser(String parameterisedString,
            EnumSet<ProcessConstants.AdeptDataType> consideredDataTypes)
    {

        if (consideredDataTypes == null)
        {
            consideredDataTypes = ALL_DATA_TYPES;
        }
        return new IOParameterRefParser(parameterisedString, consideredDataTypes);
    }

    public static IOParameterRefReplacer getIOReplacer(String parameterisedString,
            EnumSet<ProcessConstants.AdeptDataType> consideredDataTypes)
    {

        if (consideredDataTypes == null)
        {
            consideredDataTypes = ALL_DATA_TYPES;
        }
        return new IOParameterRefReplacer(parameterisedString, consideredDataTypes);
    }

    /**
     * Inverse of fromTypeKey, returning the lower-case letter used in references, e.g. STRING
     * gives s; a constant not listed in the switch ends in an AssertionError.
     */
    public static String toTypeKey(ProcessConstants.AdeptDataType dataType)
    {

        ArgChecks.notNull(dataType, "dataType");
        switch (dataType)
        {
            case INTEGER:
                return "i";
            case FLOAT:
                return "f";
            case STRING:
                return "s";
            case BOOLEAN:
                return "b";
            case DATE:
                return "d";
            case URI:
                return "r";
            case USERDEFINED:
                return "u";
            default:
                throw new AssertionError(dataType + " not supported/implemented");
        }
    }

    /**
     * Returns an <code>AdeptDataType</code> item for the given typeKey
     * @param typeKey the typeKey which can be a {@link String} containing one character
     * @return the <code>AdeptDataType</code> for requested typeKey
     */
    public static ProcessConstants.AdeptDataType fromTypeKey(String typeKey)
    {

        // Comparison ignores case, matching the case-insensitive patterns, so S and s both give
        // STRING; any other string, including a longer one, gives null.
        ArgChecks.notNull(typeKey, "typeId");
        if (typeKey.equalsIgnoreCase("b"))
        {
            return ProcessConstants.AdeptDataType.BOOLEAN;
        }
        else if (typeKey.equalsIgnoreCase("i"))
        {
            return ProcessConstants.AdeptDataType.INTEGER;
        }
        else if (typeKey.equalsIgnoreCase("f"))
        {
            return ProcessConstants.AdeptDataType.FLOAT;
        }
        else if (typeKey.equalsIgnoreCase("s"))
        {
            return ProcessConstants.AdeptDataType.STRING;
        }
        else if (typeKey.equalsIgnoreCase("d"))
        {
            return ProcessConstants.AdeptDataType.DATE;
        }
        else if (typeKey.equalsIgnoreCase("r"))
        {
            return ProcessConstants.AdeptDataType.URI;
        }
        else if (typeKey.equalsIgnoreCase("u"))
        {
            return ProcessConstants.AdeptDataType.USERDEFINED;
        }
        else
        {
            return null;
        }
    }

    /**
     * Drops each backslash that is not itself escaped and keeps the following character literally:
     * a\\b becomes a\b and a\:b becomes a:b; a trailing lone backslash is dropped, and null gives
     * null.
     */
    public static String unescapeIdentifier(String s)
    {

        String ret = null;
        if (s != null)
        {
            StringBuilder sb = new StringBuilder(s.length());
            boolean inEscape = false;
            for (int i = 0; i < s.length(); i++)
            {
                char c = s.charAt(i);
                if (inEscape)
                {
                    sb.append(c);
                    inEscape = false;
                }
                else if (c == '\\')
                {
                    inEscape = true;
                }
                else
                {
                    sb.append(c);
                }
            }
            ret = sb.toString();
        }
        return ret;
    }

    private ParameterRefTools()
    {
        // disable public constructor for utility class
    }

}
