/*
 * Serves localized message bundles for the redistribution UI through a MessagesProvider that is
 * built once, from a class looked up by name. Callers either get Messages for a locale or take the
 * provider itself as a locale-to-Messages function.
 */
package nl;

import de.bellero.adept2.util.i18n.Messages;
import de.bellero.adept2.util.i18n.MessagesProvider;

import java.util.Locale;
import java.util.function.Function;

public class WorklistViewRedistMessagesLoader {
	public static final String REDISTRIBUTE_TITLE = "RedistributeTitle";
	public static final String REDISTRIBUTE_TOOLTIP = "RedistributeTooltip";
	private static final String LOADER_CLASS = "nl.WorklistViewRedistMessages";
	private static final MessagesProvider msgProvider;

	static {
		try {
			msgProvider = new MessagesProvider(Class.forName(LOADER_CLASS));
		} catch (ClassNotFoundException cnfe) {
			// A missing bundle class makes class initialization fail with this wrapped exception.
			throw new RuntimeException(String.format("Unable to find class '%s' for loading resource bundles. Are the corresponding localisation/branding libraries/fragments in the classpath?", LOADER_CLASS), cnfe);
		}
	}

	public static Messages forLocale(Locale locale) {
		return msgProvider.forLocale(locale);
	}

	public static Function<Locale, Messages> getProvider() {
		return msgProvider;
	}
}
