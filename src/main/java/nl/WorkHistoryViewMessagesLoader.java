/*
 * Supplies localized messages for a work-history view, with the constants serving as resource
 * keys; a single MessagesProvider, built once at class load, backs both per-locale lookups and the
 * function form.
 */
package nl;

import de.bellero.adept2.util.i18n.Messages;
import de.bellero.adept2.util.i18n.MessagesProvider;

import java.util.Locale;
import java.util.function.Function;

public final class WorkHistoryViewMessagesLoader {
	public final static String WHV_TITLE = "WHVTitle";
	public final static String WHV_LINK_LABEL = "WHVLinkLabel";
	public final static String ACTION_REFRESH = "Action.Refresh";
	public final static String ACTION_SHOW_ENTRY = "Action.ShowEntry";
	public final static String ACTION_SHOW_INSTANCE = "Action.ShowInstance";
	public final static String WHV_DATA_SRC_ERR_MSG = "WHVDataSrcErrMsg";
	public final static String WHV_INST_NOT_FOUND_ERR_TITLE = "WHVInstNotFoundErrTitle";
	public final static String WHV_INST_NOT_FOUND_ERR_MSG = "WHVInstNotFoundErrMsg";

	private final static String LOADER_CLASS = "nl.WorkHistoryViewMessages";
	private final static MessagesProvider msgProvider;

	static {
		// If the bundle class is not on the classpath, the thrown RuntimeException aborts class
		// initialization, so no accessor here is ever usable without a provider.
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
	 * Hands out the same shared provider as a function, so its results match forLocale for each
	 * locale.
	 */
	public static Function<Locale, Messages> getProvider() {
		return msgProvider;
	}
}
