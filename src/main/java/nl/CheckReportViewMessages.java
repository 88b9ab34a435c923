/*
 * Holds the message keys for a check report view and one shared MessagesProvider bound to this
 * class, which callers query per locale.
 */
package nl;

import de.bellero.adept2.util.i18n.Messages;
import de.bellero.adept2.util.i18n.MessagesProvider;

import java.util.Locale;
import java.util.function.Function;

public final class CheckReportViewMessages {
	public static final String TYPE = "Type";
	public static final String MESSAGE = "Message";
	public static final String CHECK_ID = "CheckId";

	private static final MessagesProvider msgProvider = new MessagesProvider(CheckReportViewMessages.class);

	public static Messages forLocale(Locale loc) {
		return msgProvider.forLocale(loc);
	}

	/**
	 * Returns the shared provider itself as a function, so callers can resolve messages for a
	 * locale later.
	 */
	public static Function<Locale, Messages> getProvider() {
		return msgProvider;
	}
}
