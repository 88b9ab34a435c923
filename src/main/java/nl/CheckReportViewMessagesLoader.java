/*
 * Loads a localisation class by name once, when this class initialises, and wraps it in a
 * MessagesProvider through which callers get Messages for a locale. If that class is absent,
 * initialisation fails, so the first use of any member throws.
 */
package nl;

import de.bellero.adept2.util.i18n.Messages;
import de.bellero.adept2.util.i18n.MessagesProvider;

import java.util.Locale;
import java.util.function.Function;

public final class CheckReportViewMessagesLoader
{
	public final static String CHECK_ID = "CheckId";
	public final static String MESSAGE = "Message";
	public final static String TYPE = "Type";

	private static final String LOADER_CLASS = "nl.CheckReportViewMessages";

	private static final MessagesProvider msgProvider;

	static {
		// The messages class is looked up by name since it is supplied by separate localisation/branding libraries.
		Class<?> c = null;

		try {
			c = Class.forName(LOADER_CLASS);
		}
		catch (ClassNotFoundException cnfe) {
			String msg = "Unable to find class '%s' for loading resource bundles. Are the corresponding localisation/branding libraries/fragments in the classpath?";
			msg = String.format(msg, LOADER_CLASS);
			// A static initialiser cannot throw checked exceptions, so the lookup failure is
			// rethrown unchecked with the cause kept.
			throw new RuntimeException(msg, cnfe);
		}

		msgProvider = new MessagesProvider(c);
	}

	public static Messages forLocale(final Locale l)
	{
		return msgProvider.forLocale(l);
	}

	/**
	 * The provider itself is returned, which compiles only because MessagesProvider is a Function
	 * from Locale to Messages.
	 */
	public static Function<Locale, Messages> getProvider()
	{
		return msgProvider;
	}

}
