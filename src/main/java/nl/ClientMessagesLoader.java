package nl;

import de.bellero.adept2.util.i18n.Messages;
import de.bellero.adept2.util.i18n.MessagesProvider;

import java.util.Locale;
import java.util.function.Function;

/**
 * Messages for the main part of the ADEPT&sup2; client.
 */
public final class ClientMessagesLoader
{
	//--------------------------------------------
	// main window
	//--------------------------------------------

	/** title of the main window */
	public static final String WIN_TITLE = "Win.Title";


	//--------------------------------------------
	// Java version checks
	//--------------------------------------------

	/** title of Java version dialog */
	public static final String DIA_TITLE_JAVA = "Dia.Title.Java";

	/** title of unknown Java version dialog */
	public static final String DIA_TITLE_UNKNOWN_JAVA = "Dia.Title.UnknownJava";

	/** message text for unsupported Java version dialog */
	public static final String DIA_MSG_UNSUPP_JAVA = "Dia.Msg.UnsuppJava";

	/** message text for unsupported Java version dialog of the client */
	public static final String DIA_MSG_UNSUPPORTED_JAVA = "Dia.Msg.UnsupportedJava";

	/** message text for early access Java version dialog */
	public static final String DIA_MSG_EARLY_ACCESS_JAVA = "Dia.Msg.EarlyAccessJava";

	/** message text for untested Java version dialog */
	public static final String DIA_MSG_UNTESTED_JAVA = "Dia.Msg.UntestedJava";


	//--------------------------------------------
	// status bar
	//--------------------------------------------

	/** label for logged off agent */
	public static final String AGENT_NAME_LOGGED_OFF = "Agent.Name.LoggedOff";


	//--------------------------------------------
	// menu titles
	//--------------------------------------------

	/** title of main menu "Client" */
	public static final String MENU_CLIENT = "Menu.Client";

	/** title of main menu "Help" */
	public static final String MENU_HELP = "Menu.Help";

	/** title of main menu "Reset Perspective" */
	public static final String MENU_RESET_PERSPECTIVE = "Menu.ResetPerspective";

	/** title of main menu "Show View" */
	public static final String MENU_SHOW_VIEW = "Menu.ShowView";

	/** title of main menu "Window" */
	public static final String MENU_WINDOW = "Menu.Window";


	//--------------------------------------------
	// menu entries
	//--------------------------------------------

	/** text of license information action */
	public static final String ACTION_TEXT_LIC_INF = "Action.Text.LicInf";

	
	//--------------------------------------------
	// running activities dialog
	//--------------------------------------------

	/** title of the running activities dialog displayed during logoff */
	public static final String DIA_TITLE_RUNNING_ACTIVITIES = "Dia.Title.RunningActivities";

	/** warning message text shown in the dialog displayed during logoff when some activities are still running */
	public static final String DIA_MSG_RUNNING_ACTIVITIES = "Dia.Msg.RunningActivities";

	/** title of OK button in the running activities dialog */
	public static final String DIA_BUTTON_RUNNING_ACTIVITIES_OK = "Dia.Button.RunningActivitiesOK";

	/** title of terminate button in the running activities dialog */
	public static final String DIA_BUTTON_RUNNING_ACTIVITIES_TERMINATE = "Dia.Button.RunningActivitiesTerminate";

	/** title of the logout dialog if execution is locked */
	public static final String ACTION_LOGOUT_DIA_TITLE_RUNNING_ACTIVITIES = "Action.Logout.Dia.Title.RunningActivities";

	/** warning text of the logout dialog if execution is locked */
	public static final String ACTION_LOGOUT_DIA_MSG_RUNNING_ACTIVITIES = "Action.Logout.Dia.Msg.RunningActivities";

	/** title of button in the logout dialog if execution is locked */
	public static final String ACTION_LOGOUT_DIA_BUTTON_RUNNING_ACTIVITIES = "Action.Logout.Dia.Button.RunningActivities";

	
	//--------------------------------------------
	// client settings dialog
	//--------------------------------------------

	/** title of the client settings action */
	public static final String ACTION_TITLE_CLIENT_SETTINGS = "Action.Title.ClientSettings";

	/** title of the client settings shell */
	public static final String SHELL_TITLE_CLIENT_SETTINGS = "Shell.Title.ClientSettings";

	/** title of the client settings dialog */
	public static final String DIA_TITLE_CLIENT_SETTINGS = "Dia.Title.ClientSettings";

	/** text of a reset button in the client settings dialog */
	public static final String DIA_BUTTON_CLIENT_SETTINGS_RESET = "Dia.Button.ClientSettingsReset";

	/** text of a cancel button in the client settings dialog */
	public static final String DIA_BUTTON_CLIENT_SETTINGS_CANCEL = "Dia.Button.ClientSettingsCancel";

	
	//--------------------------------------------
	// change password dialog (in client settings)
	//--------------------------------------------

	/** title of the change password dialog */
	public static final String DIA_TITLE_CLIENT_SETTINGS_PW = "Dia.Title.ClientSettingsPw";

	/** label of old password text field */
	public static final String DIA_LBL_CLIENT_SETTINGS_OLD_PW = "Dia.Lbl.ClientSettingsOldPw";

	/** label of new password text field */
	public static final String DIA_LBL_CLIENT_SETTINGS_NEW_PW = "Dia.Lbl.ClientSettingsNewPw";

	/** label of repeated new password text field */
	public static final String DIA_LBL_CLIENT_SETTINGS_REPEAT_PW = "Dia.Lbl.ClientSettingsRepeatPw";


	//--------------------------------------------
	// change email dialog (in client settings)
	//--------------------------------------------

	/** title of the change email dialog */
	public static final String DIA_TITLE_CLIENT_SETTINGS_EMAIL = "Dia.Title.ClientSettingsEmail";

	/** label of email text field */
	public static final String DIA_LBL_CLIENT_SETTINGS_EMAIL = "Dia.Lbl.ClientSettingsEmail";

	/** button of email dialog */
	public static final String DIA_BUTTON_CLIENT_SETTINGS_EMAIL = "Dia.Button.ClientSettingsEmail";

	/** checkbox in the change email dialog: should task receipt be communicated by email */
	public static final String DIA_LBL_CLIENT_SETTINGS_EMAIL_NOTIFY = "Dia.Lbl.ClientSettingsEmailNotify";


	//--------------------------------------------
	// change locale dialog (in client settings)
	//--------------------------------------------

	/** title of the change locale dialog */
	public static final String DIA_TITLE_CLIENT_SETTINGS_LOCALE = "Dia.Title.ClientSettingsLocale";

	/** note for the change locale dialog */
	public static final String DIA_TITLE_CLIENT_SETTINGS_LOCALE_NOTE = "Dia.Title.ClientSettingsLocaleNote";

	/** label of combo box in the change locale dialog */
	public static final String DIA_LBL_CLIENT_SETTINGS_LOCALE = "Dia.Lbl.ClientSettingsLocale";


	//--------------------------------------------
	// reset perspective dialog (in client settings)
	//--------------------------------------------

	/** title of the reset perspective dialog */
	public static final String DIA_TITLE_CLIENT_SETTINGS_RESET_PERSP = "Dia.Title.ClientSettingsResetPersp";

	/** note for resetting perspective in client settings dialog */
	public static final String DIA_LBL_CLIENT_SETTINGS_RESET_PERSP_NOTE = "Dia.Lbl.ClientSettingsResetPerspNote";

	/** button for resetting perspective in client settings dialog */
	public static final String DIA_BUTTON_CLIENT_SETTINGS_RESET_PERSP = "Dia.Button.ClientSettingsResetPersp";

	/** message for successfully resetting perspective in client settings dialog */
	public static final String DIA_MSG_CLIENT_SETTINGS_RESET_PERSP = "Dia.Msg.ClientSettingsResetPersp";


	//--------------------------------------------
	// error messages of client settings dialog
	//--------------------------------------------

	/** error message for loading client settings */
	public static final String DIA_ERR_MSG_CLIENT_SETTINGS_LOAD = "Dia.Err.Msg.ClientSettingsLoad";

	/** error message for saving client settings */
	public static final String DIA_ERR_MSG_CLIENT_SETTINGS_SAVE = "Dia.Err.Msg.ClientSettingsSave";

	/** error message for non-identical new password and repeated new password in client settings dialog */
	public static final String DIA_ERR_MSG_CLIENT_SETTINGS_PW_MATCH = "Dia.Err.Msg.ClientSettingsPwMatch";

	/** error message for an unsuccessful password change because the old password was wrong */
	public static final String DIA_ERR_MSG_CLIENT_SETTINGS_PW_WRONG = "Dia.Err.Msg.ClientSettingsPwWrong";

	/** error message for an unsuccessful password change because the new password was not acceptable */
	public static final String DIA_ERR_MSG_CLIENT_SETTINGS_PW_REFUSED = "Dia.Err.Msg.ClientSettingsPwRefused";


	//--------------------------------------------
	// absence dialog
	//--------------------------------------------

	/** title of the absence action */
	public static final String ACTION_TITLE_ABSENCE = "Action.Title.Absence";

	/** title of the absence shell */
	public static final String SHELL_TITLE_ABSENCE = "Shell.Title.Absence";

	/** window title of the absence dialog */
	public static final String DIA_TITLE_ABSENCE = "Dia.Title.Absence";

	/** displayed message in the absence dialog */
	public static final String DIA_MSG_ABSENCE = "Dia.Msg.Absence";

	/** text of the close button in the absence dialog */
	public static final String DIA_BUTTON_ABSENCE_CLOSE = "Dia.Button.AbsenceClose";

	/** text of the cancel button in the absence dialog */
	public static final String DIA_BUTTON_ABSENCE_CANCEL = "Dia.Button.AbsenceCancel";

	/** text of the save button in the absence dialog */
	public static final String DIA_BUTTON_ABSENCE_SAVE = "Dia.Button.AbsenceSave";

	/** absence view: "from" label */
	public static final String DIA_LBL_ABSENCE_FROM = "Dia.Lbl.AbsenceFrom";

	/** absence view: "until" label */
	public static final String DIA_LBL_ABSENCE_UNTIL = "Dia.Lbl.AbsenceUntil";

	/** absence view: heading of substitution rule list */
	public static final String DIA_LBL_ABSENCE_SUBST_RULE = "Dia.Lbl.AbsenceSubstRule";

	/** absence view: if no substitution rules are available */
	public static final String DIA_LBL_ABSENCE_NO_SUBST = "Dia.Lbl.AbsenceNoSubst";

	/** confirmation of absent dialog: title */
	public static final String DIA_TITLE_ABSENCE_CONFIRM = "Dia.Title.AbsenceConfirm";

	/** confirmation of absent dialog: message */
	public static final String DIA_MSG_ABSENCE_CONFIRM = "Dia.Msg.AbsenceConfirm";

	/** confirmation of absent dialog: label above general substituent */
	public static final String DIA_LBL_ABSENCE_GENERAL = "Dia.Lbl.AbsenceGeneral";

	/** confirmation of absent dialog: general substituent: label of no/leave empty */
	public static final String DIA_LBL_ABSENCE_GENERAL_DEFAULT = "Dia.Lbl.AbsenceGeneralDefault";

	/** confirmation of absent dialog: substitute rule: label of substitutable activation name */
	public static final String DIA_COL_ABSENCE_NAME = "Dia.Col.AbsenceName";

	/** confirmation of absent dialog: substitute rule: label of substitutable activation organizational positions */
	public static final String DIA_COL_ABSENCE_ORG_POS = "Dia.Col.AbsenceOrgPos";

	/** confirmation of absent dialog: substitute rule: label of absent agent */
	public static final String DIA_COL_ABSENCE = "Dia.Col.Absence";

	/** absence view: data column of present agents */
	public static final String DIA_LBL_ABSENCE_PRESENT = "Dia.Lbl.AbsencePresent";

	/** absence view: data column of absent agents */
	public static final String DIA_LBL_ABSENCE_ABSENT = "Dia.Lbl.AbsenceAbsent";

	/** absence view: saved successfully */
	public static final String DIA_MSG_ABSENCE_SUCC = "Dia.Msg.AbsenceSucc";

	/** absence view: save unsuccessful */
	public static final String DIA_MSG_ABSENCE_UNSUCC = "Dia.Msg.AbsenceUnsucc";

	/** absence view: title of dialog for failure while saving an absence */
	public static final String DIA_ERR_TITLE_ABSENCE_SAVE = "Dia.Err.Title.AbsenceSave";

	/** absence view: label for, e.g. "now on" */
	public static final String DIA_LBL_ABSENCE_DATE_NOW_ON = "Dia.Lbl.AbsenceDateNowOn";

	/** absence view: label for, e.g. "from" */
	public static final String DIA_LBL_ABSENCE_DATE_FROM = "Dia.Lbl.AbsenceDateFrom";

	/** absence view: label for, e.g. "further" */
	public static final String DIA_LBL_ABSENCE_DATE_FURTHER = "Dia.Lbl.AbsenceDateFurther";

	/** absence view: label for, e.g. "until" */
	public static final String DIA_LBL_ABSENCE_DATE_UNTIL = "Dia.Lbl.AbsenceDateUntil";

	/** absence view: title of from-date dialog */
	public static final String DIA_TITLE_ABSENCE_DATE_FROM = "Dia.Title.AbsenceDateFrom";

	/** absence view: title of until-date dialog */
	public static final String DIA_TITLE_ABSENCE_DATE_UNTIL = "Dia.Title.AbsenceDateUntil";

	/** absence view: check box for determined formulation */
	public static final String DIA_CB_ABSENCE_DETERMINED = "Dia.Cb.AbsenceDetermined";

	/** absence view: text of 'present' button */
	public static final String DIA_BUTTON_ABSENCE_PRESENT = "Dia.Button.AbsencePresent";

	/** absence view: text of 'absent' button */
	public static final String DIA_BUTTON_ABSENCE_ABSENT = "Dia.Button.AbsenceAbsent";

	/** absence view: message that absence settings will be modified soon */
	public static final String DIA_MSG_ABSENCE_MODIFIED = "Dia.Msg.AbsenceModified";

	/** absence view: absent: message if there are no substitution rules */
	public static final String DIA_ERR_MSG_ABSENT_SUBST_RULE = "Dia.Err.Msg.AbsentSubstRule";

	/** absence view: absent: message for invalid input of from/until dates */
	public static final String DIA_ERR_MSG_ABSENT_DATE = "Dia.Err.Msg.AbsentDate";


	//--------------------------------------------
	// other actions
	//--------------------------------------------

	/** about action */
	public static final String ACTION_TITLE_ABOUT = "Action.Title.About";

	/** title of action to start a new process instance */
	public static final String ACTION_TITLE_START_INST = "Action.Title.StartInst";

	/** message of 'working' dialog for starting a process instance */
	public static final String ACTION_MSG_START_INST = "Action.Msg.StartInst";

	/** message of success dialog for starting a process instance */
	public static final String ACTION_MSG_START_INST_DONE = "Action.Msg.StartInstDone";

	/** message of failure dialog for starting a process instance */
	public static final String ACTION_MSG_START_INST_FAILED = "Action.Msg.StartInstFailed";

	/** whether a simple user feedback should be used when starting a process instance */
	public static final String CONF_START_INST_SIMPLE_FEEDBACK = "Conf.StartInstSimpleFeedback";


	//--------------------------------------------
	// workspace view
	//--------------------------------------------

	/** label of workspace home */
	public static final String LBL_WS_HOME = "WNVWorkspace";

	/** label of link back to workspace home page*/
	public static final String LINK_WS_HOME = "Link.WsHome";

	/** label of link to start a new process instance */
	public static final String LINK_START_INSTANCE = "WNVStartInstance";

	/** label of link to open tasks */
	public static final String LINK_OPEN_TASKS = "Link.OpenTasks";

	/** label of link to pending tasks */
	public static final String LINK_PENDING_TASKS = "Link.PendingTasks";

	/** label of link to pending tasks with items */
	public static final String LINK_PENDING_TASKS_ITEMS = "Link.PendingTasksWithItems";

	/** label of link to completed tasks */
	public static final String LINK_COMPLETED_TASKS = "WNVCompletedTasks";


	//--------------------------------------------
	// messages from client-mod
	//--------------------------------------------

	/** title of modify instance action */
	public static final String ACTION_TITLE_MOD_INST = "ModInstanceTitle";

	/** message for running activities shown on modify instance action */
	public static final String ACTION_MSG_MOD_RUNNING_ACTS = "ModRunningActs";

	/** message for wrong instance state shown on modify instance action */
	public static final String ACTION_MSG_MOD_WRONG_STATE = "ModInstWrongState";

	/** tooltip of disabled modify instance action */
	public static final String ACTION_TOOLTIP_MOD_DISABLE = "ModDisableToolTip";


	//--------------------------------------------
	// message provider
	//--------------------------------------------

	/** Name of the class for loading resource bundles */
	private static final String LOADER_CLASS = "nl.ClientMessages";

	/** The message provider */
	private static final MessagesProvider msgProvider;

	/**
	 * Runs once, when the JVM first initializes this class. Everything else in the class depends
	 * on msgProvider, so if this block throws, the class never becomes usable. The first access
	 * fails with ExceptionInInitializerError, and every later access fails with
	 * NoClassDefFoundError.
	 */
	static
	{
		// msgProvider is a static final field, so every path out of this block must either assign
		// it exactly once or throw. That is why the catch below has to end in a throw rather than
		// fall back to a default.
		try
		{
			// The bundle class is looked up by name at runtime instead of being referenced
			// directly. This keeps the localisation fragment out of the compile-time dependencies.
			// Class.forName(String) resolves the name through the class loader of this class and
			// initializes the found class. So the fragment must be visible to that loader, and it
			// must be present before any message key here is resolved.
			msgProvider = new MessagesProvider(Class.forName(LOADER_CLASS));
		}
		catch (ClassNotFoundException cnfe)
		{
			// The hint names the likely cause, a localisation or branding fragment missing from
			// the classpath, because the bare ClassNotFoundException only names the class. Nothing
			// else in this block is allowed to fail, so a missing class is the only failure this
			// message has to explain.
			String msg = "Unable to find class '%s' for loading resource bundles. Are the corresponding localisation/branding libraries/fragments in the classpath?";
			// Fills the single %s with LOADER_CLASS, so the text reads "Unable to find class
			// 'nl.ClientMessages' ...". If LOADER_CLASS is renamed, the message follows
			// automatically.
			msg = String.format(msg, LOADER_CLASS);

			// Wraps the checked exception, since a static initializer cannot declare checked
			// exceptions. The original ClassNotFoundException is kept as the cause so its stack
			// trace stays available. The JVM in turn wraps this RuntimeException in an
			// ExceptionInInitializerError.
			throw new RuntimeException(msg, cnfe);
		}
	}

	/**
	 * Obtain an instance of {@link Messages} for a given locale.
	 *
	 * @param locale
	 *            the locale for which the messages are needed
	 * @return an instance of {@link Messages} for the provided locale
	 */
	public static Messages forLocale(Locale locale)
	{
		// Every locale lookup goes through the one provider created in the static block. The cast
		// is checked at runtime: if the provider hands back an object that is not a Messages, this
		// throws ClassCastException here rather than at the caller's first use.
		return msgProvider.forLocale(locale);
	}

	/**
	 * Obtain a function for creating an instance of {@link Messages} for a
	 * given locale.
	 *
	 * @return a function for obtaining {@link Messages} instances for a given locale.
	 */
	public static Function<Locale,Messages> getProvider()
	{
		// Returns the shared provider itself rather than a new wrapper. Any caller holding this
		// function therefore resolves locales through the same instance as forLocale. Assigning it
		// to Function<Locale,Messages> compiles only because MessagesProvider is assignable to
		// that type. If that relation changes, this method stops compiling instead of failing at
		// runtime.
		return msgProvider;
	}

}
