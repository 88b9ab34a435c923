/*
 * Defines lookup of localised message strings by key, with two formatting styles and with scoping
 * by key prefix. Implementations also enumerate their keys. The locale used for formatting and the
 * locale of the messages actually found are reported separately, because a lookup may fall back to
 * a more general bundle.
 */
package de.bellero.adept2.util.i18n;

import java.util.Locale;

/**
 * Localised messages of one locale, looked up by key. Iterating yields the available keys.
 *
 * @see ResBundleMessages
 * @see MessagesProvider
 */
public interface Messages extends Iterable<String> {

	/**
	 * @return the {@link Locale} used for formatting
	 */
	Locale getLocale();

	/**
	 * @return the {@link Locale} of the messages actually found (e.g., for the language of an error message)
	 */
	Locale getActualLocale();

	/**
	 * @return {@code true} if there is a message for the key
	 */
	boolean containsKey(String key);

	/**
	 * Returns the message of the key; if arguments are given, it is formatted with them like
	 * {@link String#format(Locale, String, Object...)}.
	 */
	String getString(String key, Object... args);

	/**
	 * Returns the message of the key formatted with the arguments like {@link java.text.MessageFormat}.
	 */
	String getFormattedString(String key, Object... args);

	/**
	 * Gives the messages whose keys start with the prefix, looked up by the rest of their keys.
	 *
	 * @param prefix the prefix; a separating dot is added if it does not end with one
	 */
	default Messages subMessages(String prefix) {
		// Passes this instance as the parent of the prefixed view, so the view answers from these
		// messages rather than from a separate bundle.
		return new SubMessages(prefix, this);
	}
}
