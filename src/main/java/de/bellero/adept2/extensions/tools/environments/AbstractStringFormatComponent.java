package de.bellero.adept2.extensions.tools.environments;

import de.bellero.adept2.core.runtimemanager.executionenvironments.ExecutionEnvironment;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.util.ArgChecks;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Formatter;
import java.util.Locale;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Set the value of an output parameter by formatting it.
 * The actual formatting is made by the specific implementation of this class.
 * See specific documentation for more details about format styles and format strings.
 */
public abstract class AbstractStringFormatComponent extends ExecutionEnvironment {

    /** The configuration item for the format locale, if none specified, then default Locale will be used. */
    public static final String CONF_FORMAT_LOCALE = "FormatLocale";

    /**
     * The configuration item for the format style.
     * {@link FormatStyle#token() tokens} may be provided.
     */
    public static final String CONF_FORMAT_STYLE = "FormatStyle";

    /**
     * Name of configuration item for input parameters to specify which index to use this parameter value to format the parameterized text.
     * Parameters without this item are not used as format arguments.
     */
    public static final String PCONF_IN_ARGUMENT_INDEX = "ArgumentIndex";

    /**
     * The format styles (and syntaxes) as of described by the specific implementation classes of the styles.
     */
    public static enum FormatStyle {
        /**
         * Format according to {@link Formatter java.util.Formatter}
         * <p>
         * The value should be taken from the <code>ActivityConfiguration</code> of an activity instance under the key {@link AbstractStringFormatComponent#CONF_FORMAT_STYLE}.
         */
        PRINTF_FORMATTER("java.util.Formatter", 1, Integer.MAX_VALUE),
        /**
         * Format according to {@link MessageFormat java.text.MessageFormat}
         * <p>
         * The value should be taken from the <code>ActivityConfiguration</code> of an activity instance under the key {@link AbstractStringFormatComponent#CONF_FORMAT_STYLE}.
         */
        MESSAGE_FORMAT("java.text.MessageFormat", 0, 10)
        ;
        /** Token used in the <code>ActivityConfiguration</code> to denote this format style. */
        private final String token;
        /**
         * The minimal index of the argument to be used in a format string.
         * This value must >= 0.
         */
        private final int    firstIndex;
        /**
         * The maximal amount of distinct argument indices allowed to have in a format string made with this format style.
         * This value must >= 0.
         */
        private final int    maxArgumentCount;

        /**
         * Both limits are checked when the enum constants are created, so the values passed above
         * must stay non-negative.
         */
        private FormatStyle(final String token, final int firstIndex, final int maxArgumentCount) {
            ArgChecks.checkForNegative(firstIndex, "firstIndex");
            ArgChecks.checkForNegative(maxArgumentCount, "maxArgumentCount");
            // PRINTF_FORMATTER starts at 1 like Formatter's %1$s, and MESSAGE_FORMAT starts at 0
            // like {0}. Both refer to the first element of the argument array.
            this.token = token;
            this.firstIndex = firstIndex;
            this.maxArgumentCount = maxArgumentCount;
        }

        /** @return {@link #token} */
        public String token() {
            return token;
        }

        /** @return {@link #firstIndex} */
        public int firstIndex() {
            return firstIndex;
        }

        /** @return {@link #maxArgumentCount} */
        public int maxArgumentCount() {
            return maxArgumentCount;
        }

        /**
         * @param token The token to look for.
         * @return the matching <code>FormatStyle</code> if found; <code>null</code> otherwise.
         * @throws IllegalArgumentException if <code>token</code> is <code>null</code>.
         */
        public static FormatStyle fromToken(final String token) {
            // Matching is exact and case-sensitive against the token, e.g.
            // "java.text.MessageFormat", not against the constant name. An unknown token returns
            // null rather than throwing.
            ArgChecks.checkForNull(token, "token");
            for (final FormatStyle formatStyle : values()) {
                if (token.equals(formatStyle.token)) {
                    return formatStyle;
                }
            }
            return null;
        }

        /** @return {@link #token()} */
        @Override
        public String toString() {
            // Because this returns the token, String.valueOf(style) can be passed back to
            // fromToken.
            return token();
        }
    };

    /**
     * The implementation class of Environment must provide this constructor to work with ExecutionEnvironment.
     *
     * @param activityInstance Link back to the activity instance
     */
    public AbstractStringFormatComponent(final ActivityInstance activityInstance) {
        super(activityInstance);
    }

    /**
     * Return the values of the input parameters that have an argument index, ordered by that index.
     *
     * @return the values of the format argument parameters.
     */
    protected Object[] getFormatArguments() {
        // Values are packed densely by the rank of their index, not placed at the index itself.
        // For example, indices 3, -2 and 7 yield [value(-2), value(3), value(7)], so %1$s or {0}
        // refers to the lowest index.
        Collection<? extends Parameter> inParams = activityInstance.getParameters(ActivityConstants.AccessType.READ);
        final Parameter[] formatArgumentParameters = getFormatArgumentParameters(inParams);
        Object[] formatArguments = new Object[formatArgumentParameters.length];
        for (int i = 0; i < formatArguments.length; i++) {
            final Parameter argParam = formatArgumentParameters[i];
            formatArguments[i] = actData.getInputValue(argParam.getName());
        }
        return formatArguments;
    }

    /**
     * Format the specified parameterized string in accordance with a format defined by the specified settings.
     *
     * @param formatStyle {@link FormatStyle}
     * @param parameterisedString {@link String}
     * @param locale {@link Locale}; maybe <code>null</code>: default locale is then used.
     * @param formatArguments Values to be used in the format string denoted by <code>parameterisedString</code>.
     * @return formatted string.
     * @throws FormatException in case of an error with the format syntax.
     * @throws IllegalArgumentException in case <code>formatStyle</code>, <code>parameterisedString</code> or <code>formatArguments</code> is <code>null</code>.
     */
    public static String format(final FormatStyle formatStyle,
                                final String parameterisedString,
                                Locale locale,
                                final Object... formatArguments) throws FormatException {
        ArgChecks.checkForNull(formatStyle, "formatStyle");
        ArgChecks.checkForNull(parameterisedString, "parameterisedString");
        ArgChecks.checkForNull(formatArguments, "formatArguments");
        // A null locale falls back to the JVM default at call time, so results can differ between
        // hosts.
        if (locale == null) {
            locale = Locale.getDefault();
        }
        try {
            switch (formatStyle) {
              case PRINTF_FORMATTER:
                  // The locale is passed both to the Formatter and to format(); the one given to
                  // format() applies to this call.
                  final Formatter formatter = new Formatter(locale);
                  return formatter.format(locale, parameterisedString, formatArguments).toString();
              case MESSAGE_FORMAT:
                  // MessageFormat parses the pattern here, so a malformed pattern fails before any
                  // argument is used and is wrapped below.
                  final MessageFormat messageFormat = new MessageFormat(parameterisedString, locale);
                  return messageFormat.format(formatArguments);
              default:
                  // AssertionError is not an Exception, so it escapes the catch below instead of
                  // becoming a FormatException.
                  throw new AssertionError("unimplemented FormatSyle: " + formatStyle);
            }
        }
        catch (final Exception ex) {
            // Any exception from parsing or formatting, such as Formatter's
            // IllegalFormatException, surfaces as a FormatException with the original as its
            // cause.
            throw new FormatException(ex);
        }
    }

    /**
     * Returns the parameters that carry an ArgumentIndex, sorted in ascending order of that index.
     * User-defined parameters are always skipped, even when they have an index.
     */
    public static Parameter[] getFormatArgumentParameters(final Collection<? extends Parameter> inParams) {
        /* use a TreeMap to get the parameters sorted by their index
         * note, that the index is only guaranteed to be an integer number.
         * The meaning is particular to the specific format style and thus, maybe anything, e.g. -10, 8, 1003 ...
         */
        final SortedMap<Long, Parameter> formatArguments = new TreeMap<Long, Parameter>();
        for (final Parameter inParam : inParams) {
            if (inParam.getDataType() == ProcessConstants.AdeptDataType.USERDEFINED) {
                // ignore complex data values...
                continue;
            }
            else {
                final Long argIndex = inParam.getConfiguration().getInteger(PCONF_IN_ARGUMENT_INDEX);
                if (argIndex != null) {
                    // When an index repeats, only the parameter seen last is kept and the earlier
                    // one is dropped from the result.
                    formatArguments.put(argIndex, inParam);
                }
            }
        }
        // An empty input, or one with no indexed parameters, gives an empty array, never null.
        return formatArguments.values().toArray(new Parameter[formatArguments.size()]);
    }

    /**
     * Thrown when an error occurred with the format syntax.
     */
    public static class FormatException extends Exception {

        private static final long serialVersionUID = 1695108604214367653L;

        /**
         * @param cause Cause of the <code>FormatException</code>.
         */
        FormatException(final Throwable cause) {
            super(cause);
        }
    }

}
