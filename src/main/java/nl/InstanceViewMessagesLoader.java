/*
 * Holds the message keys used by the instance view and one shared MessagesProvider that turns a
 * Locale into a Messages object. The static initializer loads the class named by LOADER_CLASS and
 * builds the provider from it. If that class is absent, initialization fails with a
 * RuntimeException, so the first call to forLocale or getProvider throws
 * ExceptionInInitializerError, and any later use of the class throws NoClassDefFoundError. The key
 * constants are compile-time constants, so reading them does not trigger this initialization.
 */
package nl;

import de.bellero.adept2.util.i18n.Messages;
import de.bellero.adept2.util.i18n.MessagesProvider;

import java.util.Locale;
import java.util.function.Function;

public final class InstanceViewMessagesLoader {

	/**
	 * Keys passed to Messages.getString. SSPIAMD_CONFIRMATION and SSPIA_ERROR_MSG name format
	 * strings that take a count and an instance ID.
	 */
	public static final String CADV_IDTE_MSG = "CADVIdteMsg";
	public static final String CDV_IDTE_MSG = "CDVIdteMsg";
	public static final String CDV_SNKE_MSG = "CDVSnkeMsg";
	public static final String IV_AUTOREFRESH = "IVAutorefresh";
	public static final String IV_CANCEL_BTN = "IVCancelBtn";
	public static final String IV_COMPLETE_RUNNING_ACTS = "IVCompleteRunningActs";
	public static final String IV_CONFIRM_MESSAGE = "IVConfirmMessage";
	public static final String IV_CONFIRM_TITLE = "IVConfirmTitle";
	public static final String IV_DISPLAY_OPTIONS = "IVDisplayOptions";
	public static final String IV_ERROR = "IVError";
	public static final String IV_EXECUTION_STATE = "IVExecutionState";
	public static final String IV_LAST_REFRESH_AT = "IVLastRefreshAt";
	public static final String IV_LOCK_ZOOM = "IVLockZoom";
	public static final String IV_MANUAL_RELOAD = "IVManualReload";
	public static final String IV_MENU = "IVMenu";
	public static final String IV_OVERWRITE_BTN = "IVOverwriteBtn";
	public static final String IV_RETAIN_ZOOM_LEVEL = "IVRetainZoomLevel";
	public static final String IV_SAVE_AS = "IVSaveAs";
	public static final String IV_SAVE_ERROR1 = "IVSaveError1";
	public static final String IV_SAVE_ERROR2 = "IVSaveError2";
	public static final String IV_SECOND_ABBR = "IVSecondAbbr";
	public static final String IV_SUBPROCESS_OF = "IVSubprocessOf";
	public static final String IV_ZOOM_FIT = "IVZoomFit";
	public static final String IV_ZOOM_FIT_HEIGHT = "IVZoomFitHeight";
	public static final String IV_ZOOM_FIT_WIDTH = "IVZoomFitWidth";
	public static final String IV_ZOOM_HEIGHT = "IVZoomHeight";
	public static final String IV_ZOOM_IN = "IVZoomIn";
	public static final String IV_ZOOM_OUT = "IVZoomOut";
	public static final String IV_ZOOM_WIDTH = "IVZoomWidth";
	public static final String IV_ZOOM_WINDOW = "IVZoomWindow";
	public static final String SSPIA_ERROR_MSG = "SSPIAErrorMsg";
	public static final String SSPIAMD_TITLE = "SSPIAMDTitle";
	public static final String SSPIAMD_CONFIRMATION = "SSPIAMDConfirmation";

	/**
	 * Resolved by name at runtime, so compiling this class does not need that class on the
	 * classpath.
	 */
	private static final String LOADER_CLASS = "nl.InstanceViewMessages";
	private static final MessagesProvider msgProvider;

	static {
		Class<?> loader;
		try {
			loader = Class.forName(LOADER_CLASS);
			msgProvider = new MessagesProvider(loader);

		} catch (ClassNotFoundException cnfe) {
			String msg = "Unable to find class '%s' for loading resource bundles. "
					+ "Are the corresponding localisation/branding libraries/fragments in the classpath?";
			msg = String.format(msg, LOADER_CLASS);
			throw new RuntimeException(msg, cnfe);
		}
	}

	public static Messages forLocale(Locale locale) {
		return msgProvider.forLocale(locale);
	}

	/**
	 * Hands out the single shared provider as a Function, which MessagesProvider must implement
	 * for this return to compile.
	 */
	public static Function<Locale, Messages> getProvider() {
		return msgProvider;
	}
}
