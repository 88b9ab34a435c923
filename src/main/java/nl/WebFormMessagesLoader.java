package nl;

import de.bellero.adept2.util.i18n.Messages;
import de.bellero.adept2.util.i18n.MessagesProvider;

import java.util.Locale;
import java.util.function.Function;

/**
 * Provides resource strings to be used in web form components.
 */
public final class WebFormMessagesLoader {

	// the name of the class used as anchor for loading the resource bundles
	private static final String LOADER_CLASS = "nl.WebFormMessages";

	// message provider instance
	private static final MessagesProvider msgProvider;

	// message keys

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


	// static initialiser to initialise the message provider instance
	static {
		try {
			// The class named by LOADER_CLASS only anchors resource bundle lookup, so it must be
			// on the classpath. If it is missing, this static initialiser fails. The first use of
			// this class then throws ExceptionInInitializerError, and later uses throw
			// NoClassDefFoundError.
			msgProvider = new MessagesProvider( Class.forName( LOADER_CLASS ) );
		} catch ( ClassNotFoundException cnfe ) {
			String msg = "Unable to find class '%s' for loading resource bundles."
				       + " Are the corresponding localisation/branding libraries/fragments in the classpath?";
			// The text holds exactly one %s, which is filled with LOADER_CLASS. Any other literal
			// percent sign would need to be written as %%.
			msg = String.format( msg, LOADER_CLASS );

			throw new RuntimeException( msg, cnfe );
		}
	}

	/**
	 * Returns the resource strings for the given locale.
	 *
	 * @param locale the locale to return the localised strings for
	 * @return the localised strings
	 */
	public static Messages forLocale( Locale locale ) {
		return msgProvider.forLocale( locale );
	}

	/**
	 * @return the message provider to retrieve the properly localised resource
	 *         bundle
	 */
	public static Function<Locale, Messages> getProvider() {
		// This compiles only because MessagesProvider is a Function<Locale, Messages>. Callers get
		// the shared instance itself.
		return msgProvider;
	}

}
