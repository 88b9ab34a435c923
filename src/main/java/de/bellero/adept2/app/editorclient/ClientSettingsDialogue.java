/*
 * Builds and runs a modal settings dialogue in which the active agent edits their password, mail
 * address, mail-notification interval and preferred locale, all read from and written to the
 * worklist client service reached through the plugin activator. The outer class only picks the
 * message bundle for the agent's locale and opens the inner TitleAreaDialog. Inside it,
 * createDialogArea builds three groups and keeps their widgets in fields, and createContents then
 * calls loadSettings to fill them, so every widget field must exist before loading. OK runs
 * saveSettings and closes only when it returns true, Reset runs loadSettings again, and the
 * overridden setErrorMessage ties the OK button's enabled state to whether an error is shown.
 */
package de.bellero.adept2.app.editorclient;

import de.bellero.adept2.base.security.AuthenticationException;
import de.bellero.adept2.base.security.PasswordPolicyException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.RichAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.WorklistClientService;
import de.bellero.adept2.core.orgmodelmanager.ClientAdministration;
import de.bellero.adept2.core.worklistmanager.WorklistUpdateManager;
import de.bellero.adept2.model.worklistmodel.WorklistUpdateConfiguration;
import de.bellero.adept2.ui.statushandling.StatusTools;
import de.bellero.adept2.ui.util.CheckBoxManager;
import de.bellero.adept2.util.i18n.Messages;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import nl.ClientMessagesLoader;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

/**
 * Public entry point; the SWT dialogue itself stays private and is reached only through open.
 */
public class ClientSettingsDialogue {

	// -----------------------------------------------------------------------------------------------------------------
	// Attributes
	// -----------------------------------------------------------------------------------------------------------------
	
	private UserSettingsDialogueWindow dialogueWindow;
	/**
	 * Package-visible so the inner window class reads every label, title and error text from the
	 * one bundle chosen at construction.
	 */
	final Messages messages;
	
	// -----------------------------------------------------------------------------------------------------------------
	// Constructors
	// -----------------------------------------------------------------------------------------------------------------
	
	public ClientSettingsDialogue(Shell parentShell) {
		/* Get the active locale */
		Locale locale = Activator.getDefault().getWorklistClientService().getActiveAgent().getLocale();
		// The bundle is fixed here, so picking a different locale in this dialogue does not
		// relabel this instance.
		messages = ClientMessagesLoader.forLocale(locale);
		// Constructing the window builds no widgets yet; JFace creates them when open is called.
		dialogueWindow = new UserSettingsDialogueWindow(parentShell);
	}

	// -----------------------------------------------------------------------------------------------------------------
	// Methods
	// -----------------------------------------------------------------------------------------------------------------

	public void open() {
		// JFace dialogs block on open by default, so this returns once the user closes the window.
		dialogueWindow.open();
	}
	
	// -----------------------------------------------------------------------------------------------------------------
	// Nested classes
	// -----------------------------------------------------------------------------------------------------------------
	
	/**
	 * Inner class implementing the user settings dialogue which allows a user to change his password, mail settings
	 * and preferred locale.
	 */
	private class UserSettingsDialogueWindow extends TitleAreaDialog {
		
		// -------------------------------------------------------------------------------------------------------------
		// Constants
		// -------------------------------------------------------------------------------------------------------------
		
		private static final int BUTTON_ID_RESET = 698579021;

		// -------------------------------------------------------------------------------------------------------------
		// Attributes
		// -------------------------------------------------------------------------------------------------------------
		
		private GridLayoutFactory areaLayoutFactory;
		/**
		 * Password inputs; each has a modify listener that clears the error message, and
		 * loadSettings empties all three.
		 */
		private Text area_changePassword_oldPassword;
		private Text area_changePassword_newPassword;
		private Text area_changePassword_newPasswordRepeat;
		private Text area_email_email;
		private Button area_email_emailNotification;
		/**
		 * Interval spinners that together hold one millisecond interval, split into days, hours,
		 * minutes and seconds.
		 */
		private Spinner secondsSpinner;
		private Spinner minutesSpinner;
		private Spinner hoursSpinner;
		private Spinner daysSpinner;
		/**
		 * Registered with the notification checkbox and its interval controls; loadSettings passes
		 * it the same state it sets on the checkbox.
		 */
		private CheckBoxManager manager;
		/**
		 * Read-only combo whose elements are Locale objects taken from the service's available
		 * locales.
		 */
		private ComboViewer area_language_locale;

		// -------------------------------------------------------------------------------------------------------------
		// Constructors
		// -------------------------------------------------------------------------------------------------------------

		public UserSettingsDialogueWindow(Shell parentShell) {
			super(parentShell);
		}

		// -------------------------------------------------------------------------------------------------------------
		// Methods
		// -------------------------------------------------------------------------------------------------------------

		@Override
		protected void configureShell(Shell shell) {
			// Window title; the banner title inside the dialogue area is set separately in
			// initWidgetContent.
			super.configureShell(shell);
			shell.setText(messages.getString("Shell.Title.ClientSettings"));
		}

		/**
		 * OK is enabled exactly when no error is shown: a non-null message disables it and null
		 * enables it. Because it looks up the OK button, it needs the button bar to exist, which
		 * holds for loadSettings (run after super.createContents) and for the password modify
		 * listeners.
		 */
		@Override
		public void setErrorMessage(String newErrorMessage) {

			super.setErrorMessage(newErrorMessage);
			if (newErrorMessage == null) {
				getButton(IDialogConstants.OK_ID).setEnabled(true);
			} else {
				getButton(IDialogConstants.OK_ID).setEnabled(false);
			}

		}

		/**
		 * A failed save leaves the dialogue open with its error shown so the user can correct the
		 * input; only a successful save closes it with the OK return code.
		 */
		@Override
		protected void okPressed() {
			boolean success = saveSettings();
			if (success) {
				super.okPressed();
			}
		}

		/**
		 * OK and Cancel still go through super, which dispatches them to okPressed and
		 * cancelPressed.
		 */
		@Override
		protected void buttonPressed(int buttonId) {
			/* Reset button reloads the stored settings */
			switch (buttonId) {
				// BUTTON_ID_RESET is the custom id given to createButton; any value distinct from
				// the standard dialog ids would match here. Reset drops unsaved edits by reloading
				// from the server, including clearing the password fields.
				case BUTTON_ID_RESET:
					loadSettings();
					break;
				default:
					super.buttonPressed(buttonId);
			}
		}

		@Override
		protected Control createContents(Composite parent) {
			// super builds the dialogue area and then the button bar, so filling widgets
			// afterwards lets the final setErrorMessage call in loadSettings find the OK button.
			Control control = super.createContents(parent);
			initWidgetContent();
			return control;
		}

		@Override
		protected void createButtonsForButtonBar(Composite parent) {
			// super adds OK and Cancel; Reset is appended after them and is not the default
			// button, so Enter still triggers OK.
			super.createButtonsForButtonBar(parent);
			createButton(parent, BUTTON_ID_RESET, messages.getString("Dia.Button.ClientSettingsReset"), false);
			getButton(IDialogConstants.CANCEL_ID).setText(messages.getString("Dia.Button.ClientSettingsCancel"));
		}

		@Override
		protected Control createDialogArea(Composite parent) {

			GridLayout layout = null;
			GridData layoutData = null;

			Composite area_dialogue = (Composite) super.createDialogArea(parent);
			layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
			area_dialogue.setLayoutData(layoutData);

			// Initialize the layout factory with the area margins
			areaLayoutFactory = GridLayoutFactory.fillDefaults().margins(convertHorizontalDLUsToPixels(8), convertVerticalDLUsToPixels(5));

			// One column stacks the three groups vertically, each filling the width and sharing
			// extra height.
			layout = new GridLayout(1, false);
			area_dialogue.setLayout(layout);

			// ---------------------------------------------------------------------------------------------------------
			// {change password} area
			// ---------------------------------------------------------------------------------------------------------

			Composite area_changePassword = createArea_changePassword(area_dialogue);
			layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
			area_changePassword.setLayoutData(layoutData);

			// ---------------------------------------------------------------------------------------------------------
			// {email notification} area
			// ---------------------------------------------------------------------------------------------------------

			Composite area_emailNotification = createArea_email(area_dialogue);
			layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
			area_emailNotification.setLayoutData(layoutData);

			// ---------------------------------------------------------------------------------------------------------
			// {change language} area
			// ---------------------------------------------------------------------------------------------------------

			Composite area_language = createArea_language(area_dialogue);
			layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
			area_language.setLayoutData(layoutData);

			initWidgetWiring();
			return area_dialogue;
		}

		private Composite createArea_changePassword(Composite parent) {

			GridData layoutData;

			Group area = new Group(parent, SWT.NONE);
			// numColumns changes the shared factory and returns it, so every group sets its own
			// column count before calling create.
			area.setLayout(areaLayoutFactory.numColumns(2).create());
			area.setText(messages.getString("Dia.Title.ClientSettingsPw"));

			Label label_oldPassword = new Label(area, SWT.NONE);
			layoutData = new GridData(SWT.FILL, SWT.CENTER, false, false);
			label_oldPassword.setLayoutData(layoutData);
			label_oldPassword.setText(messages.getString("Dia.Lbl.ClientSettingsOldPw"));

			area_changePassword_oldPassword = new Text(area, SWT.BORDER | SWT.PASSWORD);
			layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
			area_changePassword_oldPassword.setLayoutData(layoutData);
			// Typing in any password field clears an earlier error, such as a mismatch or
			// wrong-password message, and so re-enables OK.
			area_changePassword_oldPassword.addModifyListener(new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent e) {
					setErrorMessage(null);
				}
			});

			// The separator spans both columns, setting the old password apart from the new
			// password and its repeat.
			Label seperator = new Label(area, SWT.HORIZONTAL | SWT.SEPARATOR);
			layoutData = new GridData(SWT.FILL, SWT.FILL, false, false);
			layoutData.horizontalSpan = 2;
			seperator.setLayoutData(layoutData);

			Label label_newPassword = new Label(area, SWT.NONE);
			layoutData = new GridData(SWT.FILL, SWT.CENTER, false, false);
			label_newPassword.setLayoutData(layoutData);
			label_newPassword.setText(messages.getString("Dia.Lbl.ClientSettingsNewPw"));

			area_changePassword_newPassword = new Text(area, SWT.BORDER | SWT.PASSWORD);
			layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
			area_changePassword_newPassword.setLayoutData(layoutData);
			area_changePassword_newPassword.addModifyListener(new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent e) {
					setErrorMessage(null);
				}
			});

			Label label_newPasswordRepeat = new Label(area, SWT.NONE);
			layoutData = new GridData(SWT.FILL, SWT.CENTER, false, false);
			label_newPasswordRepeat.setLayoutData(layoutData);
			label_newPasswordRepeat.setText(messages.getString("Dia.Lbl.ClientSettingsRepeatPw"));

			area_changePassword_newPasswordRepeat = new Text(area, SWT.BORDER | SWT.PASSWORD);
			layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
			area_changePassword_newPasswordRepeat.setLayoutData(layoutData);
			area_changePassword_newPasswordRepeat.addModifyListener(new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent e) {
					setErrorMessage(null);
				}
			});

			return area;
		}

		private Composite createArea_email(Composite parent) {

			GridData layoutData;

			Group area = new Group(parent, SWT.NONE);
			area.setLayout(areaLayoutFactory.numColumns(2).create());
			area.setText(messages.getString("Dia.Title.ClientSettingsEmail"));

			Label label_email = new Label(area, SWT.NONE);
			layoutData = new GridData(SWT.FILL, SWT.CENTER, false, false);
			label_email.setText(messages.getString("Dia.Lbl.ClientSettingsEmail"));
			label_email.setLayoutData(layoutData);

			area_email_email = new Text(area, SWT.BORDER);
			layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
			area_email_email.setLayoutData(layoutData);

			// The checkbox takes the first column of the second row and the interval composite
			// sits beside it in the second column.
			area_email_emailNotification = new Button(area, SWT.CHECK);
			layoutData = new GridData(SWT.FILL, SWT.FILL, false, false);
			area_email_emailNotification.setLayoutData(layoutData);
			area_email_emailNotification.setText(messages.getString("Dia.Button.ClientSettingsEmail"));

			Composite area_email_notificationInterval = new Composite(area, SWT.NONE);
			layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
			area_email_notificationInterval.setLayoutData(layoutData);
			// Eight columns hold four spinner and unit-label pairs in the order days, hours,
			// minutes, seconds, under a heading label that spans all eight.
			area_email_notificationInterval.setLayout(new GridLayout(8, false));

			Label label1 = new Label(area_email_notificationInterval, SWT.NONE);
			label1.setText(messages.getString("Dia.Lbl.ClientSettingsEmailNotify"));
			layoutData = new GridData(SWT.FILL, SWT.FILL, false, false);
			layoutData.horizontalSpan = 8;
			label1.setLayoutData(layoutData);

			daysSpinner = new Spinner(area_email_notificationInterval, SWT.BORDER);
			daysSpinner.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
			// With the default minimum of zero, the maximums bound entry to 365 days 23 hours 59
			// minutes 59 seconds; the hour, minute and second limits match the carries used when
			// loadSettings splits an interval.
			daysSpinner.setMaximum(365);

			Label label2 = new Label(area_email_notificationInterval, SWT.NONE);
			label2.setText("d");
			label2.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

			hoursSpinner = new Spinner(area_email_notificationInterval, SWT.BORDER);
			hoursSpinner.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
			hoursSpinner.setMaximum(23);

			Label label3 = new Label(area_email_notificationInterval, SWT.NONE);
			label3.setText("h");
			label3.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

			minutesSpinner = new Spinner(area_email_notificationInterval, SWT.BORDER);
			minutesSpinner.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
			minutesSpinner.setMaximum(59);

			Label label4 = new Label(area_email_notificationInterval, SWT.NONE);
			label4.setText("m");
			label4.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

			secondsSpinner = new Spinner(area_email_notificationInterval, SWT.BORDER);
			secondsSpinner.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
			secondsSpinner.setMaximum(59);

			Label label5 = new Label(area_email_notificationInterval, SWT.NONE);
			label5.setText("s");
			label5.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

			manager = new CheckBoxManager();
			// The checkbox is linked with nine controls: the heading, the four unit labels and the
			// four spinners.
			manager.add(area_email_emailNotification, new Control[] { label1, label2, label3, label4, label5, secondsSpinner, minutesSpinner, hoursSpinner, daysSpinner });

			return area;
		}

		private Composite createArea_language(Composite parent) {

			GridData layoutData;

			Group area = new Group(parent, SWT.NONE);
			area.setLayout(areaLayoutFactory.numColumns(2).create());
			area.setText(messages.getString("Dia.Title.ClientSettingsLocale"));

			Label label_note = new Label(area, SWT.NONE);
			layoutData = new GridData(SWT.CENTER, SWT.CENTER, false, false);
			layoutData.horizontalSpan = 2;
			label_note.setLayoutData(layoutData);
			label_note.setText(messages.getString("Dia.Title.ClientSettingsLocaleNote"));

			Label label_locale = new Label(area, SWT.NONE);
			layoutData = new GridData(SWT.FILL, SWT.CENTER, false, false);
			label_locale.setText(messages.getString("Dia.Lbl.ClientSettingsLocale"));
			label_locale.setLayoutData(layoutData);

			// READ_ONLY restricts the choice to listed locales, which is what lets saveSettings
			// cast the selection to Locale.
			area_language_locale = new ComboViewer(area, SWT.READ_ONLY);
			layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
			area_language_locale.getCombo().setLayoutData(layoutData);

			area_language_locale.setContentProvider(new ArrayContentProvider());

			final WorklistClientService wcs = Activator.getDefault().getWorklistClientService();

			// Each entry reads as language and country in the active agent's locale, e.g.
			// Locale.GERMANY for an English-speaking agent shows "German (Germany)"; a locale
			// without a country ends in empty parentheses. The agent's locale is read on every
			// call, not captured once.
			area_language_locale.setLabelProvider(new LabelProvider() {
				@Override
				public String getText(Object element) {
					Locale locale = (Locale) element;
					// Language and country in the active agent's locale
					Locale currentLocale = wcs.getActiveAgent().getLocale();
					String text = locale.getDisplayLanguage(currentLocale);
					text += " (" + locale.getDisplayCountry(currentLocale) + ")";
					return text;
				}
			});

			// ArrayContentProvider accepts an array or a collection, so either form of the
			// available locales works as input.
			area_language_locale.setInput(wcs.getAvailableLocales());

			return area;
		}

		private void initWidgetWiring() {
		}

		private void initWidgetContent() {
			// Sets the banner title, then fills every widget from the server.
			setTitle(messages.getString("Dia.Title.ClientSettings"));
			loadSettings();
		}

		/**
		 * Reloads every widget from the server and ends with no error shown, so it serves both
		 * first display and Reset.
		 */
		private void loadSettings() {

			WorklistClientService wcs = Activator.getDefault().getWorklistClientService();
			ClientAdministration clientAdmin = wcs.getOrgModelManager().getClientAdministration();
			WorklistUpdateManager wum = wcs.getWorklistManager().getWorklistUpdateManager();

			final QualifiedAgent agent = wcs.getActiveAgent().getQualifiedAgent();
			final SessionToken session = wcs.getSessionToken();

			try {

				// Stored passwords are never shown; clearing these also discards anything typed
				// before Reset.
				area_changePassword_oldPassword.setText("");
				area_changePassword_newPassword.setText("");
				area_changePassword_newPasswordRepeat.setText("");

				// Get the email settings parameters
				String email = clientAdmin.getMailAddress(session);
				// With no stored address the field keeps its current text, which on Reset is
				// whatever the user last typed.
				if (email != null) {
					area_email_email.setText(email);
				}
				WorklistUpdateConfiguration conf = wum.getMailNotificationInformation(session, agent);
				// A null configuration means notification is off: the checkbox is unchecked and
				// the spinners keep their current values.
				area_email_emailNotification.setSelection(conf != null);
				manager.check(area_email_emailNotification, conf != null);
				if (conf != null) {
					// Key 0 is the key under which saveSettings stores the interval. Example:
					// 93,784,000 ms is 93,784 s, giving seconds 4, minutes 1,563 % 60 = 3, hours
					// 26 % 24 = 2 and days 1, i.e. 1d 2h 3m 4s. Days are not wrapped, and SWT's
					// Spinner adjusts a value above 365 into its range.
					long interval = conf.getUpdateInterval(0);
					int seconds = (int) ((interval / 1000) % 60);
					int minutes = (int) ((interval / 1000 / 60) % 60);
					int hours = (int) ((interval / 1000 / 60 / 60) % 24);
					int days = (int) (interval / 1000 / 60 / 60 / 24);
					secondsSpinner.setSelection(seconds);
					minutesSpinner.setSelection(minutes);
					hoursSpinner.setSelection(hours);
					daysSpinner.setSelection(days);
				}

				// Get the users locale
				Locale preferredLocale = clientAdmin.getPreferredLocale(session);
				// The combo is only set when a preference exists; otherwise its previous selection
				// stays.
				if (preferredLocale != null) {
					area_language_locale.setSelection(new StructuredSelection(preferredLocale));
				}

			} catch (Exception ex) {
				String msg = messages.getString("Dia.Err.Msg.ClientSettingsLoad");
				StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, ex);
				// Shown as a warning rather than an error so OK stays enabled; widgets filled
				// before the failing call keep their new values and the rest keep their old ones.
				setMessage(msg, IMessageProvider.WARNING);
			}

			// Clears any earlier error, for example one left by a failed save before Reset, and so
			// re-enables OK.
			setErrorMessage(null);
		}

		private boolean saveSettings() {

			WorklistClientService wcs = Activator.getDefault().getWorklistClientService();
			ClientAdministration clientAdmin = wcs.getOrgModelManager().getClientAdministration();
			WorklistUpdateManager wum = wcs.getWorklistManager().getWorklistUpdateManager();
			final RichAgent agent = wcs.getActiveAgent();
			final SessionToken session = wcs.getSessionToken();

			try {
				String oldPassword = area_changePassword_oldPassword.getText();
				String newPassword = area_changePassword_newPassword.getText();
				String newPasswordRepeat = area_changePassword_newPasswordRepeat.getText();

				// The password step runs only if at least one field has text, so leaving all three
				// empty keeps the password. The only local check is that both new entries match;
				// the server decides whether the old password is right (AuthenticationException)
				// and whether the new one is accepted (PasswordPolicyException).
				if (oldPassword.length() != 0 || newPassword.length() != 0 || newPasswordRepeat.length() != 0) {
					if (!newPassword.equals(newPasswordRepeat)) {
						area_changePassword_newPassword.setText("");
						area_changePassword_newPasswordRepeat.setText("");
						// The error is set after the setText calls because each setText fires the
						// modify listener, which would otherwise clear the message straight away.
						area_changePassword_newPassword.setFocus();
						setErrorMessage(messages.getString("Dia.Err.Msg.ClientSettingsPwMatch"));
						return false;
					}
					// Runs before every other save: if it fails nothing else is sent, but if a
					// later step fails the password change has already taken effect.
					clientAdmin.changePassword(session, oldPassword, newPassword);
				}

				// Set email address, email notification and time interval
				String mailAddress = area_email_email.getText();
				// The address is sent as typed, blank included.
				clientAdmin.changeMailAddress(session, mailAddress);
				int updateModeThreshold = 0;
				Map<Integer, Long> updateInterval = new HashMap<Integer, Long>();
				int seconds = secondsSpinner.getSelection();
				int minutes = minutesSpinner.getSelection();
				int hours = hoursSpinner.getSelection();
				int days = daysSpinner.getSelection();
				// The 1000L factors keep the sum in long arithmetic; 365 days alone is
				// 31,536,000,000 ms, beyond int range. Example: 1d 2h 3m 4s gives 4,000 + 180,000
				// + 7,200,000 + 86,400,000 = 93,784,000 ms.
				long interval = seconds * 1000L + minutes * 1000L * 60 + hours * 1000L * 60 * 60 + days * 1000L * 60 * 60 * 24;
				// A single entry under key 0, read back by loadSettings through
				// getUpdateInterval(0).
				updateInterval.put(0, interval);
				Map<String, String> userAttributes = new HashMap<String, String>();
				WorklistUpdateConfiguration updateConfiguration = wcs.getWorklistModelFactory().createWorklistConfiguration(updateModeThreshold, updateInterval, -1, null, userAttributes);
				boolean selected = area_email_emailNotification.getSelection();
				// Notification is enabled on the server only when the box is checked and the address
				// has non-blank text; otherwise it is switched off.
				boolean enable = selected && mailAddress != null && mailAddress.trim().length() > 0;
				// The configuration is sent whether enable is true or false, so the spinner values
				// go to the server even when notification is switched off.
				wum.setMailNotification(session, agent, enable, updateConfiguration);

				// Set preferred locale
				IStructuredSelection selection = (IStructuredSelection) area_language_locale.getSelection();
				// With no selection the server's preferred locale is left unchanged.
				if (selection.getFirstElement() != null) {
					clientAdmin.changePreferredLocale(session, (Locale) selection.getFirstElement());
				}

				// Returning true lets okPressed close the dialogue.
				return true;

			} catch (AuthenticationException e) {
				// The password fields are kept so the user can correct the old password; typing in
				// any of them clears this message.
				setErrorMessage(messages.getString("Dia.Err.Msg.ClientSettingsPwWrong"));
				return false;
			} catch (PasswordPolicyException ex) {
				String msg = messages.getString("Dia.Err.Msg.ClientSettingsPwRefused");
				setErrorMessage(msg);
				// A policy rejection is shown in the banner and also reported through StatusTools
				// together with the exception.
				StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, ex);
				return false;
			} catch (Exception ex) {
				// Covers every other failure, including ones from the mail or locale steps that
				// come after a password change has already succeeded.
				String msg = messages.getString("Dia.Err.Msg.ClientSettingsSave");
				setErrorMessage(msg);
				StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, ex);
				return false;
			}
		}
	}
}
