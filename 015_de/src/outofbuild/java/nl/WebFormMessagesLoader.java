/*
 * Supplies the message keys for a web form and looks up locale-specific Messages through one
 * MessagesProvider, built once when the class initializes from the class named in LOADER_CLASS.
 * forLocale delegates to that provider, and getProvider hands out the same instance as a
 * Locale-to-Messages function.
 */
package nl;

import de.bellero.adept2.util.i18n.Messages;
import de.bellero.adept2.util.i18n.MessagesProvider;

import java.util.Locale;
import java.util.function.Function;

public final class WebFormMessagesLoader {

    /**
     * Keys for entries in the Messages objects returned below.
     */
    public static final String BUTTON_ABORT = "Button.Abort";
    public static final String BUTTON_RESET = "Button.Reset";
    public static final String BUTTON_SEND = "Button.Send";
    public static final String BUTTON_SUSPEND = "Button.Suspend";
    public static final String CALENDAR_DAY_ABBREVIATIONS = "Calendar.DayAbbreviations";
    public static final String CALENDAR_MONTH_ABBREVIATIONS = "Calendar.MonthAbbreviations";
    public static final String CALENDAR_MONTH_NAMES = "Calendar.MonthNames";
    public static final String CALENDAR_TODAY = "Calendar.Today";
    public static final String CLOSE_MESSAGE = "CloseMessage";
    public static final String CONFIRM_ABORT = "Confirm.Abort";
    public static final String CONFIRM_CLOSE = "Confirm.Close";
    public static final String VALIDATION_BOOLEAN = "Validation.BOOLEAN";
    public static final String VALIDATION_DATE = "Validation.DATE";
    public static final String VALIDATION_FLOAT = "Validation.FLOAT";
    public static final String VALIDATION_INTEGER = "Validation.INTEGER";
    public static final String VALIDATION_REQUIRED = "Validation.Required";
    public static final String VALIDATION_STRING_MAX_LENGTH = "Validation.STRING.MaxLength";
    public static final String VALIDATION_URI = "Validation.URI";
    public static final String SEND_INVALID_DATA_RESPONSE_MESSAGE = "Send.InvalidData.ResponseMessage";
    /**
     * Resolved by name at runtime, so the class only has to be on the classpath, not present at
     * compile time.
     */
    private static final String LOADER_CLASS = "nl.WebFormMessages";
    private static final MessagesProvider msgProvider;

    static {
        // A failure here aborts class initialization, so the first use throws
        // ExceptionInInitializerError and every later use throws NoClassDefFoundError.
        try {
            msgProvider = new MessagesProvider(Class.forName(LOADER_CLASS));
        } catch (ClassNotFoundException cnfe) {
            String msg = "Unable to find class '%s' for loading resource bundles. Are the corresponding localisation/branding libraries/fragments in the classpath?";
            msg = String.format(msg, LOADER_CLASS);
            throw new RuntimeException(msg, cnfe);
        }
    }

    public static Messages forLocale(Locale locale) {
        return msgProvider.forLocale(locale);
    }

    /**
     * Returns the shared provider itself, which compiles only because MessagesProvider is
     * assignable to Function<Locale, Messages>.
     */
    public static Function<Locale, Messages> getProvider() {
        return msgProvider;
    }
}
