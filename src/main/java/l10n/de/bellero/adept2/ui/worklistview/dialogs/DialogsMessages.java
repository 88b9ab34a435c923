package l10n.de.bellero.adept2.ui.worklistview.dialogs;

import de.bellero.adept2.util.i18n.Messages;
import de.bellero.adept2.util.i18n.MessagesCache;

import java.util.Locale;

public final class DialogsMessages {

	/**
	 * Built from this class's name and class loader, so renaming or moving the class changes which
	 * bundles are looked up.
	 */
	private static MessagesCache MESSAGES_CACHE = new MessagesCache(DialogsMessages.class.getName(), DialogsMessages.class.getClassLoader());

	/**
	 * Get the right message bundle dependent from the given locale.
	 * 
	 * @param locale
	 *            the requested locale.
	 * 
	 * @return the messages for the requested locale.
	 */
	public static synchronized Messages forLocale(Locale locale) {
		// All callers share the class lock around the cache.
		return MESSAGES_CACHE.forLocale(locale);
	}

	/**
	 * Keys resolved through the Messages returned by forLocale.
	 */
	public static final String ADD_PARAMETER_COLUMN_DIALOG_TITLE = "AddParameterColumnDialog_title";
	public static final String ADD_PARAMETER_COLUMN_DIALOG_SHELL_TITLE = "AddParameterColumnDialog_shellTitle";
	public static final String ADD_PARAMETER_COLUMN_DIALOG_PARAMETER_NAME = "AddParameterColumnDialog_parameterName";
	public static final String ADD_PARAMETER_COLUMN_DIALOG_ERROR_PARAMETER_NAME_NOT_SET = "AddParameterColumnDialog_errorParameterNameNotSet";
}
