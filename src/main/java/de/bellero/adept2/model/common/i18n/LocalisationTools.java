package de.bellero.adept2.model.common.i18n;

import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.i18n.Messages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

/**
 * Convenience methods for {@link LocalisationFactory}s.
 */
public final class LocalisationTools {

	/**
	 * Returns the message for the key in the specified locale having the specified arguments.
	 * 
	 * @param msgKey
	 * @param loc
	 * @param provider
	 * @param locFac
	 * @param args
	 * @return localised string for message key
	 */
	public static String getLocalisedMessage(String msgKey, Locale loc, Function<Locale, Messages> provider,
			LocalisationFactory locFac, LocalisedString... args) {
		// Arguments are resolved for the same locale as the message itself.
		return provider.apply(loc).getString(msgKey, resolveLocalisedStrings(locFac, loc, args));
	}

	/**
	 * Fills the provided Map with localised messages for each passed Locale.
	 * 
	 * @param localisedMessage
	 * @param msgKey
	 * @param locales
	 * @param provider
	 * @param locFac
	 * @param args
	 * @return the filled map (a new {@link HashMap} if none was provided) mapping {@link Locale} instances to the
	 *         corresponding strings.
	 */
	public static Map<Locale, String> fillLocalisedMessage(Map<Locale, String> localisedMessage, String msgKey,
			List<Locale> locales, Function<Locale, Messages> provider, LocalisationFactory locFac,
			LocalisedString... args) {

		ArgChecks.notEmpty(msgKey, "msgKey");
		ArgChecks.notNull(locales, "locales");
		ArgChecks.notNull(provider, "provider");
		if (localisedMessage == null)
			localisedMessage = new HashMap<>();

		// Locale.ROOT is always added last so the map holds a base entry. The list is copied so
		// the caller's list stays unchanged.
		if (!locales.contains(Locale.ROOT)) {
			List<Locale> newLocales = new ArrayList<>(locales.size() + 1);
			newLocales.addAll(locales);
			newLocales.add(Locale.ROOT);
			locales = newLocales;
		}

		for (Locale locale : locales) {
			Messages messages = provider.apply(locale);
			String locMsg = messages.getString(msgKey);
			// Without arguments the raw message is stored unformatted, so a literal '%' stays as
			// it is.
			if (args != null && args.length > 0) {
				locMsg = String.format(locale, locMsg, resolveLocalisedStrings(locFac, locale, args));
			}
			// Entries are keyed by the locale actually found. Requested locales that fall back to
			// the same bundle overwrite each other, and the later one in the list wins.
			localisedMessage.put(messages.getActualLocale(), locMsg);
		}
		return localisedMessage;
	}

	private static Object[] resolveLocalisedStrings(LocalisationFactory locFac, Locale loc, LocalisedString... args) {
		// Null elements of args stay null in the result.
		Object[] ret = new Object[args.length];
		for (int i = 0; ret.length > i; i++)
			ret[i] = args[i] != null ? ret[i] = args[i].toLocalisedString(locFac, loc) : null;
		return ret;
	}

}
