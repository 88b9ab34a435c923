/*
 * Holds one shared MessagesProvider bound to this class and exposes it two ways: forLocale fetches
 * the Messages for a given locale, while getProvider returns the provider itself as a
 * Locale-to-Messages function. The string constants are the keys used to look up texts in those
 * Messages.
 */
package nl;

import de.bellero.adept2.util.i18n.Messages;
import de.bellero.adept2.util.i18n.MessagesProvider;

import java.util.Locale;
import java.util.function.Function;

public final class WorkHistoryViewMessages {

	private final static MessagesProvider msgProvider = new MessagesProvider(WorkHistoryViewMessages.class);

	public static Messages forLocale(Locale locale) {
		return msgProvider.forLocale(locale);
	}

	public static Function<Locale, Messages> getProvider() {
		return msgProvider;
	}

	public static final String	WHV_TITLE = "WHVTitle";
	public static final String	WHV_LINK_LABEL = "WHVLinkLabel";
	public static final String	ACTION_REFRESH = "Action.Refresh";
	public static final String	ACTION_SHOW_ENTRY = "Action.ShowEntry";
	public static final String	ACTION_SHOW_INSTANCE = "Action.ShowInstance";
	public static final String	WHV_DATA_SRC_ERR_MSG = "WHVDataSrcErrMsg";
	public static final String	WHV_INST_NOT_FOUND_ERR_TITLE = "WHVInstNotFoundErrTitle";
	public static final String	WHV_INST_NOT_FOUND_ERR_MSG = "WHVInstNotFoundErrMsg";
}
