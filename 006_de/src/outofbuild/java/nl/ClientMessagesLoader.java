/*
 * Holds the resource-bundle keys for the client's window, menus, dialogs and links, and hands out
 * localized message sets for them. One shared provider is built when the class is initialized,
 * from a bundle class looked up by name at run time. Both public methods use that same provider:
 * forLocale asks it directly for one locale, and getProvider passes it on as a function for
 * callers that resolve locales later. If the bundle class is absent, initializing this class
 * fails, so no method here can run without it.
 */
package nl;

import de.bellero.adept2.util.i18n.Messages;
import de.bellero.adept2.util.i18n.MessagesProvider;

import java.util.Locale;
import java.util.function.Function;

/**
 * Each key constant is a compile-time constant String, so code that only reads a key has the value
 * inlined and does not initialize this class; only forLocale and getProvider trigger the static
 * initializer and its class lookup.
 */
public final class ClientMessagesLoader {

	// Keys of the messages in the resource bundles

	public static final String WIN_TITLE = "Win.Title";

	public static final String DIA_TITLE_JAVA = "Dia.Title.Java";
	public static final String DIA_TITLE_UNKNOWN_JAVA = "Dia.Title.UnknownJava";
	public static final String DIA_MSG_EARLY_ACCESS_JAVA = "Dia.Msg.EarlyAccessJava";
	public static final String DIA_MSG_UNSUPPORTED_JAVA = "Dia.Msg.UnsupportedJava";
	public static final String DIA_MSG_UNTESTED_JAVA = "Dia.Msg.UntestedJava";

	public static final String AGENT_NAME_LOGGED_OFF = "Agent.Name.LoggedOff";

	public static final String MENU_CLIENT = "Menu.Client";
	public static final String MENU_HELP = "Menu.Help";
	public static final String MENU_RESET_PERSPECTIVE = "Menu.ResetPerspective";
	public static final String MENU_SHOW_VIEW = "Menu.ShowView";
	public static final String MENU_WINDOW = "Menu.Window";

	public static final String ACTION_TEXT_LIC_INF = "Action.Text.LicInf";

	public static final String DIA_TITLE_RUNNING_ACTIVITIES = "Dia.Title.RunningActivities";
	public static final String DIA_MSG_RUNNING_ACTIVITIES = "Dia.Msg.RunningActivities";
	public static final String DIA_BUTTON_RUNNING_ACTIVITIES_OK = "Dia.Button.RunningActivitiesOK";
	public static final String DIA_BUTTON_RUNNING_ACTIVITIES_TERMINATE = "Dia.Button.RunningActivitiesTerminate";

	/**
	 * The logout variants have their own keys, so they can carry different wording from the
	 * general running-activities dialog keys above.
	 */
	public static final String ACTION_LOGOUT_DIA_TITLE_RUNNING_ACTIVITIES = "Action.Logout.Dia.Title.RunningActivities";

	public static final String ACTION_LOGOUT_DIA_MSG_RUNNING_ACTIVITIES = "Action.Logout.Dia.Msg.RunningActivities";

	public static final String ACTION_LOGOUT_DIA_BUTTON_RUNNING_ACTIVITIES = "Action.Logout.Dia.Button.RunningActivities";

	public static final String ACTION_TITLE_CLIENT_SETTINGS = "Action.Title.ClientSettings";
	public static final String SHELL_TITLE_CLIENT_SETTINGS = "Shell.Title.ClientSettings";

	public static final String DIA_TITLE_CLIENT_SETTINGS = "Dia.Title.ClientSettings";
	public static final String DIA_BUTTON_CLIENT_SETTINGS_CANCEL = "Dia.Button.ClientSettingsCancel";
	public static final String DIA_BUTTON_CLIENT_SETTINGS_RESET = "Dia.Button.ClientSettingsReset";

	public static final String DIA_TITLE_CLIENT_SETTINGS_PW = "Dia.Title.ClientSettingsPw";
	public static final String DIA_LBL_CLIENT_SETTINGS_OLD_PW = "Dia.Lbl.ClientSettingsOldPw";
	public static final String DIA_LBL_CLIENT_SETTINGS_NEW_PW = "Dia.Lbl.ClientSettingsNewPw";
	public static final String DIA_LBL_CLIENT_SETTINGS_REPEAT_PW = "Dia.Lbl.ClientSettingsRepeatPw";

	public static final String DIA_TITLE_CLIENT_SETTINGS_EMAIL = "Dia.Title.ClientSettingsEmail";
	public static final String DIA_LBL_CLIENT_SETTINGS_EMAIL = "Dia.Lbl.ClientSettingsEmail";
	public static final String DIA_BUTTON_CLIENT_SETTINGS_EMAIL = "Dia.Button.ClientSettingsEmail";
	public static final String DIA_LBL_CLIENT_SETTINGS_EMAIL_NOTIFY = "Dia.Lbl.ClientSettingsEmailNotify";

	public static final String DIA_TITLE_CLIENT_SETTINGS_LOCALE = "Dia.Title.ClientSettingsLocale";
	public static final String DIA_TITLE_CLIENT_SETTINGS_LOCALE_NOTE = "Dia.Title.ClientSettingsLocaleNote";
	public static final String DIA_LBL_CLIENT_SETTINGS_LOCALE = "Dia.Lbl.ClientSettingsLocale";

	public static final String DIA_TITLE_CLIENT_SETTINGS_RESET_PERSP = "Dia.Title.ClientSettingsResetPersp";
	public static final String DIA_LBL_CLIENT_SETTINGS_RESET_PERSP_NOTE = "Dia.Lbl.ClientSettingsResetPerspNote";
	public static final String DIA_BUTTON_CLIENT_SETTINGS_RESET_PERSP = "Dia.Button.ClientSettingsResetPersp";
	public static final String DIA_MSG_CLIENT_SETTINGS_RESET_PERSP = "Dia.Msg.ClientSettingsResetPersp";

	/**
	 * The error keys are grouped per failure (load, save, password mismatch, wrong password,
	 * refused password), so each case can show its own text.
	 */
	public static final String DIA_ERR_MSG_CLIENT_SETTINGS_LOAD = "Dia.Err.Msg.ClientSettingsLoad";
	public static final String DIA_ERR_MSG_CLIENT_SETTINGS_SAVE = "Dia.Err.Msg.ClientSettingsSave";
	public static final String DIA_ERR_MSG_CLIENT_SETTINGS_PW_MATCH = "Dia.Err.Msg.ClientSettingsPwMatch";
	public static final String DIA_ERR_MSG_CLIENT_SETTINGS_PW_WRONG = "Dia.Err.Msg.ClientSettingsPwWrong";
	public static final String DIA_ERR_MSG_CLIENT_SETTINGS_PW_REFUSED = "Dia.Err.Msg.ClientSettingsPwRefused";

	public static final String ACTION_TITLE_ABSENCE = "Action.Title.Absence";

	public static final String SHELL_TITLE_ABSENCE = "Shell.Title.Absence";
	public static final String DIA_TITLE_ABSENCE = "Dia.Title.Absence";
	public static final String DIA_MSG_ABSENCE = "Dia.Msg.Absence";
	public static final String DIA_BUTTON_ABSENCE_CLOSE = "Dia.Button.AbsenceClose";
	public static final String DIA_BUTTON_ABSENCE_CANCEL = "Dia.Button.AbsenceCancel";
	public static final String DIA_BUTTON_ABSENCE_SAVE = "Dia.Button.AbsenceSave";
	public static final String DIA_LBL_ABSENCE_FROM = "Dia.Lbl.AbsenceFrom";
	public static final String DIA_LBL_ABSENCE_UNTIL = "Dia.Lbl.AbsenceUntil";
	public static final String DIA_LBL_ABSENCE_SUBST_RULE = "Dia.Lbl.AbsenceSubstRule";
	public static final String DIA_LBL_ABSENCE_NO_SUBST = "Dia.Lbl.AbsenceNoSubst";
	public static final String DIA_TITLE_ABSENCE_CONFIRM = "Dia.Title.AbsenceConfirm";
	public static final String DIA_MSG_ABSENCE_CONFIRM = "Dia.Msg.AbsenceConfirm";
	public static final String DIA_LBL_ABSENCE_GENERAL = "Dia.Lbl.AbsenceGeneral";
	public static final String DIA_LBL_ABSENCE_GENERAL_DEFAULT = "Dia.Lbl.AbsenceGeneralDefault";
	public static final String DIA_COL_ABSENCE_NAME = "Dia.Col.AbsenceName";
	public static final String DIA_COL_ABSENCE_ORG_POS = "Dia.Col.AbsenceOrgPos";
	public static final String DIA_COL_ABSENCE = "Dia.Col.Absence";
	public static final String DIA_LBL_ABSENCE_PRESENT = "Dia.Lbl.AbsencePresent";
	public static final String DIA_LBL_ABSENCE_ABSENT = "Dia.Lbl.AbsenceAbsent";
	public static final String DIA_MSG_ABSENCE_SUCC = "Dia.Msg.AbsenceSucc";
	public static final String DIA_MSG_ABSENCE_UNSUCC = "Dia.Msg.AbsenceUnsucc";
	public static final String DIA_ERR_TITLE_ABSENCE_SAVE = "Dia.Err.Title.AbsenceSave";

	/**
	 * The absence date labels and titles are separate from the from/until labels above, so each
	 * can be worded on its own.
	 */
	public static final String DIA_LBL_ABSENCE_DATE_NOW_ON = "Dia.Lbl.AbsenceDateNowOn";
	public static final String DIA_LBL_ABSENCE_DATE_FROM = "Dia.Lbl.AbsenceDateFrom";
	public static final String DIA_LBL_ABSENCE_DATE_FURTHER = "Dia.Lbl.AbsenceDateFurther";
	public static final String DIA_LBL_ABSENCE_DATE_UNTIL = "Dia.Lbl.AbsenceDateUntil";
	public static final String DIA_TITLE_ABSENCE_DATE_FROM = "Dia.Title.AbsenceDateFrom";
	public static final String DIA_TITLE_ABSENCE_DATE_UNTIL = "Dia.Title.AbsenceDateUntil";

	public static final String DIA_CB_ABSENCE_DETERMINED = "Dia.Cb.AbsenceDetermined";

	public static final String DIA_BUTTON_ABSENCE_PRESENT = "Dia.Button.AbsencePresent";
	public static final String DIA_BUTTON_ABSENCE_ABSENT = "Dia.Button.AbsenceAbsent";
	public static final String DIA_MSG_ABSENCE_MODIFIED = "Dia.Msg.AbsenceModified";

	public static final String DIA_ERR_MSG_ABSENT_SUBST_RULE = "Dia.Err.Msg.AbsentSubstRule";
	public static final String DIA_ERR_MSG_ABSENT_DATE = "Dia.Err.Msg.AbsentDate";

	public static final String ACTION_TITLE_ABOUT = "Action.Title.About";
	public static final String ACTION_TITLE_START_INST = "Action.Title.StartInst";
	public static final String ACTION_MSG_START_INST = "Action.Msg.StartInst";
	public static final String ACTION_MSG_START_INST_DONE = "Action.Msg.StartInstDone";
	public static final String ACTION_MSG_START_INST_FAILED = "Action.Msg.StartInstFailed";

	/**
	 * Marked deprecated, so any code that references this key gets a compiler warning; the value
	 * stays available.
	 */
	@Deprecated
	public static final String CONF_START_INST_SIMPLE_FEEDBACK = "Conf.StartInstSimpleFeedback";

	public static final String LINK_WS_HOME = "Link.WsHome";

	public static final String LINK_OPEN_TASKS = "Link.OpenTasks";
	public static final String LINK_PENDING_TASKS = "Link.PendingTasks";
	public static final String LINK_PENDING_TASKS_ITEMS = "Link.PendingTasksWithItems";

	/**
	 * The bundle class is named as a string rather than referenced directly, so this class
	 * compiles without it and the bundle class only has to be on the classpath at run time.
	 */
	private static final String LOADER_CLASS = "nl.ClientMessages";
	/**
	 * Assigned exactly once in the static block and shared by every caller; the field is final, so
	 * it can never be swapped for another provider afterwards.
	 */
	private static final MessagesProvider msgProvider;

	static {
		try {
			// Class.forName loads and initializes the named class with this class's loader, and
			// the provider is built around that class.
			msgProvider = new MessagesProvider(Class.forName(LOADER_CLASS));
		} catch (ClassNotFoundException cnfe) {
			String msg = "Unable to find class '%s' for loading resource bundles. Are the corresponding localisation/branding libraries/fragments in the classpath?";
			// Fills the class name into the %s placeholder, so the error names the exact class
			// that was not found.
			msg = String.format(msg, LOADER_CLASS);
			throw new RuntimeException(msg, cnfe);
		}
	}

	/**
	 * Gets its result by delegating to the shared provider and casting the returned object to
	 * Messages; the cast throws ClassCastException if the provider returns any other type.
	 */
	public static Messages forLocale(Locale locale) {
		return (Messages) msgProvider.forLocale(locale);
	}

	/**
	 * Returns the shared provider itself rather than a new one, so applying the function behaves
	 * the same as calling forLocale without the cast.
	 */
	public static Function<Locale, Messages> getProvider() {
		return msgProvider;
	}

}
