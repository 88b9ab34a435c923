/*
 * Builds and shows a settings dialog where the active agent can change their password, mail
 * address, mail notification interval and preferred locale, and can reset the workbench
 * perspective. The outer class reads the agent's locale, message bundles, the model change
 * operations and the privilege flag once at construction, then creates the inner TitleAreaDialog,
 * which open() shows. When the dialog opens, createDialogArea builds four groups and
 * createContents then calls loadSettings to fill them from the server. Each edit of the new
 * password asks the server for a quality rating, stores it in pwdQuality, and updateOkButton uses
 * it to enable OK. OK runs saveSettings and closes only on success, while Reset reloads the stored
 * values.
 */
package de.bellero.adept2.app.client;

import de.bellero.adept2.base.security.AuthenticationException;
import de.bellero.adept2.base.security.PasswordPolicyException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.RichAgent;
import de.bellero.adept2.base.sessionmanagement.SecurityTokenIntegrityException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.WorklistClientService;
import de.bellero.adept2.core.orgmodelmanager.ClientAdministration;
import de.bellero.adept2.core.orgmodelmanager.ModelChangeOperations;
import de.bellero.adept2.core.worklistmanager.WorklistUpdateManager;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.filter.FilterFactory;
import de.bellero.adept2.model.orgmodel.PasswordStrength;
import de.bellero.adept2.model.orgmodel.PasswordStrength.PasswordQuality;
import de.bellero.adept2.model.orgmodel.PasswordUtils;
import de.bellero.adept2.model.worklistmodel.WorklistFilters;
import de.bellero.adept2.model.worklistmodel.WorklistUpdateConfiguration;
import de.bellero.adept2.ui.dialogues.MessageDialog;
import de.bellero.adept2.ui.statushandling.StatusTools;
import de.bellero.adept2.ui.util.CheckBoxManager;
import de.bellero.adept2.ui.util.UIConstants;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.i18n.Messages;
import de.bellero.adept2.util.types.Pair;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import nl.ClientMessagesLoader;
import nl.GlobalMessagesLoader;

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
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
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
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Shares its final fields and the mutable pwdQuality with the inner dialog, which reads them
 * directly.
 */
public class ClientSettingsDialogue {

	protected final IWorkbenchWindow parentWindow;
	/**
	 * Created once in the constructor, so every call to open() shows this same dialog instance.
	 */
	private UserSettingsDialogueWindow dialogueWindow;
	private final Messages messages;
	private final Messages globalMessages;

	/**
	 * The agent's locale at construction time; bundles and locale labels keep using it even after
	 * a new preferred locale is saved here.
	 */
	private final Locale locale;

	/**
	 * Used only to rate candidate passwords while the user types.
	 */
	private final ModelChangeOperations modelChangeOperations;

	/** Whether the active agent is privileged */
	private final boolean isPrivileged;
	/** Password quality - shows whether password is acceptable */
	private PasswordQuality pwdQuality;

	private class UserSettingsDialogueWindow extends TitleAreaDialog {

		/**
		 * Id of the extra Reset button; it must differ from the IDialogConstants ids because
		 * buttonPressed matches it before delegating to the superclass.
		 */
		private static final int BUTTON_ID_RESET = 698579021;

		/**
		 * Passed in by the outer constructor and used by the new-password listener; the other
		 * methods fetch the service from Activator instead.
		 */
		private final WorklistClientService clientService;

		/**
		 * Set in createDialogArea before the area builders run; each builder calls
		 * numColumns(2).create() on it, so all groups get two columns with the same margins.
		 */
		private GridLayoutFactory areaLayoutFactory;

		// GUI Elements

		// 1. Change password
		private Text area_changePassword_oldPassword;
		/**
		 * Password fields are cleared by loadSettings and read by saveSettings; strength, warning
		 * and suggestions labels are filled only by the new-password listener.
		 */
		private Text area_changePassword_newPassword;
		private Text area_changePassword_newPasswordRepeat;
		private Label area_changePassword_strength;
		private Label area_changePassword_warning;
		private Label area_changePassword_suggestions;

		// 2. Email notification
		private Text area_email_email;
		private Button area_email_emailNotification;
		/**
		 * Interval spinners, split from and joined back into milliseconds by loadSettings and
		 * saveSettings.
		 */
		private Spinner secondsSpinner;
		private Spinner minutesSpinner;
		private Spinner hoursSpinner;
		private Spinner daysSpinner;
		private CheckBoxManager manager;

		// 3. Language-Selection
		private ComboViewer area_language_locale;

		public UserSettingsDialogueWindow(Shell parentShell, WorklistClientService clientService) {
			super(parentShell);
			this.clientService = clientService;
		}

		@Override
		protected void configureShell(Shell shell) {
			super.configureShell(shell);
			shell.setText(messages.getString("Shell.Title.ClientSettings")); //$NON-NLS-1$
		}

		@Override
		public void setErrorMessage(String newErrorMessage) {
			super.setErrorMessage(newErrorMessage);
			// Any non-null message disables OK, but passing null enables it without checking
			// password quality, so callers that clear the message then call updateOkButton to
			// apply that rule again.
			getButton(IDialogConstants.OK_ID).setEnabled(newErrorMessage == null);
		}

		@Override
		protected void okPressed() {
			// On failure the dialog stays open; saveSettings has already set an error message
			// explaining why.
			boolean success = saveSettings();
			if (success) {
				super.okPressed();
			}
		}

		@Override
		protected void buttonPressed(int buttonId) {
			switch (buttonId) {
			case BUTTON_ID_RESET:
				// Reloads the stored values and clears the password fields without closing the
				// dialog.
				loadSettings();
				break;
			default:
				super.buttonPressed(buttonId);
			}
		}

		@Override
		protected Control createContents(Composite parent) {
			// The superclass builds the dialog area and the button bar here, so loadSettings runs
			// only after the OK button exists for setErrorMessage and updateOkButton.
			Control control = super.createContents(parent);
			initWidgetContent();
			return control;
		}

		@Override
		protected void createButtonsForButtonBar(Composite parent) {
			super.createButtonsForButtonBar(parent);
			// The Reset button is added after the standard OK and Cancel buttons and is not the
			// default button.
			createButton(parent, BUTTON_ID_RESET, messages.getString("Dia.Button.ClientSettingsReset"), false); //$NON-NLS-1$
			getButton(IDialogConstants.CANCEL_ID).setText(messages.getString("Dia.Button.ClientSettingsCancel")); //$NON-NLS-1$
		}

		@Override
		protected Control createDialogArea(Composite parent) {
			Composite area_dialogue = (Composite) super.createDialogArea(parent);

			GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
			area_dialogue.setLayoutData(layoutData);

			// Set layout for the dialog content
			areaLayoutFactory = GridLayoutFactory.fillDefaults().margins(convertHorizontalDLUsToPixels(8), convertVerticalDLUsToPixels(5));
			GridLayout layout = new GridLayout(1, false);
			area_dialogue.setLayout(layout);

			Composite area_changePassword = createArea_changePassword(area_dialogue);
			layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
			area_changePassword.setLayoutData(layoutData);

			Composite area_emailNotification = createArea_email(area_dialogue);
			layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
			area_emailNotification.setLayoutData(layoutData);

			Composite area_language = createArea_language(area_dialogue);
			layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
			area_language.setLayoutData(layoutData);

			Composite area_resComposite = createArea_resetPerspective(area_dialogue);
			layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
			area_resComposite.setLayoutData(layoutData);

			initWidgetWiring();
			return area_dialogue;
		}

		private Composite createArea_changePassword(Composite parent) {
			Group area = new Group(parent, SWT.NONE);
			area.setLayout(areaLayoutFactory.numColumns(2).create());
			area.setText(messages.getString("Dia.Title.ClientSettingsPw")); //$NON-NLS-1$

			// 1st row: Old password
			Label label_oldPassword = new Label(area, SWT.NONE);
			GridData layoutData = new GridData(SWT.FILL, SWT.CENTER, false, false);
			label_oldPassword.setLayoutData(layoutData);
			label_oldPassword.setText(messages.getString("Dia.Lbl.ClientSettingsOldPw")); //$NON-NLS-1$

			area_changePassword_oldPassword = new Text(area, SWT.BORDER | SWT.PASSWORD);
			layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
			area_changePassword_oldPassword.setLayoutData(layoutData);
			// Typing clears any error shown, such as a wrong-password message, and then reapplies
			// the OK rule. The intersection cast makes the lambda serializable.
			area_changePassword_oldPassword.addModifyListener((ModifyListener & Serializable) e -> {
				setErrorMessage(null);
				updateOkButton();
			});

			// 2nd row: separator
			Label seperator = new Label(area, SWT.SEPARATOR | SWT.HORIZONTAL);
			layoutData = new GridData(SWT.FILL, SWT.FILL, false, false);
			layoutData.horizontalSpan = 2;
			seperator.setLayoutData(layoutData);

			// 3rd row: New password
			Label label_newPassword = new Label(area, SWT.NONE);
			layoutData = new GridData(SWT.FILL, SWT.CENTER, false, false);
			label_newPassword.setLayoutData(layoutData);
			label_newPassword.setText(messages.getString("Dia.Lbl.ClientSettingsNewPw")); //$NON-NLS-1$

			area_changePassword_newPassword = new Text(area, SWT.BORDER | SWT.PASSWORD);
			layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
			area_changePassword_newPassword.setLayoutData(layoutData);
			area_changePassword_newPassword.addModifyListener(new ModifyListener() {

				@Override
				public void modifyText(ModifyEvent e) {
					// Runs on every change, including the clearing done by loadSettings, so each
					// keystroke makes a server call to rate the password.
					setErrorMessage(null);

					String newPassword = area_changePassword_newPassword.getText();
					RichAgent ra = clientService.getActiveAgent();
					// The rating uses the session, the candidate, a blacklist of the agent's own
					// identifiers and the agent's locale, and returns a verdict plus detailed
					// strength data that may be null.
					Pair<PasswordQuality, PasswordStrength> passwordQuality = modelChangeOperations.getPasswordQuality(clientService.getSessionToken(), newPassword, getBlacklist(ra), ra.getLocale());
					// Stored on the outer object so that updateOkButton can read it.
					pwdQuality = passwordQuality.getFirst();
					PasswordStrength strength = passwordQuality.getSecond();
					// With no strength data the score becomes Integer.MIN_VALUE, which selects the
					// colour and text for that case, and the warning and suggestions labels are
					// blanked.
					int score = strength != null ? strength.getScore() : Integer.MIN_VALUE;
					area_changePassword_strength.setForeground(UIConstants.getPasswordStrengthColour(score));
					area_changePassword_strength.setText(PasswordUtils.getPasswordStrength(locale, score, newPassword));
					area_changePassword_warning.setText(strength != null ? strength.getProblem() : ""); //$NON-NLS-1$
					// Suggestions are shown one per line.
					area_changePassword_suggestions.setText(strength != null ? StringTools.join("\n", strength.getSuggestions()) : ""); //$NON-NLS-1$ //$NON-NLS-2$
					// Needed because setErrorMessage(null) above enabled OK unconditionally.
					updateOkButton();
				}

			});

			// 4th row: Confirm new password
			Label label_newPasswordRepeat = new Label(area, SWT.NONE);
			layoutData = new GridData(SWT.FILL, SWT.CENTER, false, false);
			label_newPasswordRepeat.setLayoutData(layoutData);
			label_newPasswordRepeat.setText(messages.getString("Dia.Lbl.ClientSettingsRepeatPw")); //$NON-NLS-1$

			area_changePassword_newPasswordRepeat = new Text(area, SWT.BORDER | SWT.PASSWORD);
			layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
			area_changePassword_newPasswordRepeat.setLayoutData(layoutData);
			// The repeat field does not trigger a rating; whether the two entries match is checked
			// only in saveSettings.
			area_changePassword_newPasswordRepeat.addModifyListener((ModifyListener & Serializable) e -> {
				setErrorMessage(null);
				updateOkButton();
			});

			// 5th row: Password strength
			Label label_passwordStrength = new Label(area, SWT.NONE);
			layoutData = new GridData(SWT.FILL, SWT.CENTER, false, false);
			label_passwordStrength.setLayoutData(layoutData);
			label_passwordStrength.setText(globalMessages.getString("PSE.PwStrength")); //$NON-NLS-1$

			area_changePassword_strength = new Label(area, SWT.NONE);
			layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
			area_changePassword_strength.setLayoutData(layoutData);

			// 6th row: Password warning
			Label label_passwordWarning = new Label(area, SWT.NONE);
			layoutData = new GridData(SWT.FILL, SWT.CENTER, false, false);
			label_passwordWarning.setLayoutData(layoutData);
			label_passwordWarning.setText(globalMessages.getString("PSE.PwWarning")); //$NON-NLS-1$

			area_changePassword_warning = new Label(area, SWT.NONE);
			layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
			area_changePassword_warning.setLayoutData(layoutData);

			// 7th row: Password suggestions
			Label label_passwordSuggestions = new Label(area, SWT.NONE);
			// Top-aligned so the caption lines up with the first line of multi-line suggestions.
			layoutData = new GridData(SWT.FILL, SWT.TOP, false, false);
			label_passwordSuggestions.setLayoutData(layoutData);
			label_passwordSuggestions.setText(globalMessages.getString("PSE.PwSuggestions")); //$NON-NLS-1$

			area_changePassword_suggestions = new Label(area, SWT.NONE);
			layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
			area_changePassword_suggestions.setLayoutData(layoutData);

			return area;
		}

		private Composite createArea_email(Composite parent) {
			Group area = new Group(parent, SWT.NONE);
			area.setLayout(areaLayoutFactory.numColumns(2).create());
			area.setText(messages.getString("Dia.Title.ClientSettingsEmail")); //$NON-NLS-1$

			// First row: Email-address
			Label label_email = new Label(area, SWT.NONE);
			GridData layoutData = new GridData(SWT.FILL, SWT.CENTER, false, false);
			label_email.setText(messages.getString("Dia.Lbl.ClientSettingsEmail")); //$NON-NLS-1$
			label_email.setLayoutData(layoutData);

			area_email_email = new Text(area, SWT.BORDER);
			layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
			area_email_email.setLayoutData(layoutData);
			// Editing the address only reapplies the OK rule; the address itself is not validated
			// here.
			area_email_email.addModifyListener((ModifyListener & Serializable) e -> updateOkButton());

			// Second row: Email-notification
			area_email_emailNotification = new Button(area, SWT.CHECK);
			layoutData = new GridData(SWT.FILL, SWT.FILL, false, false);
			area_email_emailNotification.setLayoutData(layoutData);
			area_email_emailNotification.setText(messages.getString("Dia.Button.ClientSettingsEmail")); //$NON-NLS-1$

			Composite area_email_notificationInterval = new Composite(area, SWT.NONE);
			layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
			area_email_notificationInterval.setLayoutData(layoutData);
			// Eight columns hold four spinner and unit-label pairs; the heading label spans all
			// eight.
			area_email_notificationInterval.setLayout(new GridLayout(8, false));

			Label label1 = new Label(area_email_notificationInterval, SWT.NONE);
			label1.setText(messages.getString("Dia.Lbl.ClientSettingsEmailNotify")); //$NON-NLS-1$
			layoutData = new GridData(SWT.FILL, SWT.FILL, false, false);
			layoutData.horizontalSpan = 8;
			label1.setLayoutData(layoutData);

			daysSpinner = new Spinner(area_email_notificationInterval, SWT.BORDER);
			daysSpinner.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
			// With these maxima and the default minimum of zero, the largest interval that can be
			// entered is 365 d 23 h 59 m 59 s.
			daysSpinner.setMaximum(365);

			Label label2 = new Label(area_email_notificationInterval, SWT.NONE);
			label2.setText("d"); //$NON-NLS-1$
			label2.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

			hoursSpinner = new Spinner(area_email_notificationInterval, SWT.BORDER);
			hoursSpinner.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
			hoursSpinner.setMaximum(23);

			Label label3 = new Label(area_email_notificationInterval, SWT.NONE);
			label3.setText("h"); //$NON-NLS-1$
			label3.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

			minutesSpinner = new Spinner(area_email_notificationInterval, SWT.BORDER);
			minutesSpinner.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
			minutesSpinner.setMaximum(59);

			Label label4 = new Label(area_email_notificationInterval, SWT.NONE);
			label4.setText("m"); //$NON-NLS-1$
			label4.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

			secondsSpinner = new Spinner(area_email_notificationInterval, SWT.BORDER);
			secondsSpinner.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
			secondsSpinner.setMaximum(59);

			Label label5 = new Label(area_email_notificationInterval, SWT.NONE);
			label5.setText("s"); //$NON-NLS-1$
			label5.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

			// Links the notification checkbox to the interval heading, unit labels and spinners;
			// loadSettings calls manager.check to bring them in line with the stored state.
			manager = new CheckBoxManager();
			manager.add(area_email_emailNotification, new Control[] { label1, label2, label3, label4, label5, secondsSpinner, minutesSpinner,
					hoursSpinner, daysSpinner });

			return area;
		}

		private Composite createArea_language(Composite parent) {
			Group area = new Group(parent, SWT.NONE);
			area.setLayout(areaLayoutFactory.numColumns(2).create());
			area.setText(messages.getString("Dia.Title.ClientSettingsLocale")); //$NON-NLS-1$

			// First row: Description
			Label label_note = new Label(area, SWT.NONE);
			GridData layoutData = new GridData(SWT.CENTER, SWT.CENTER, false, false);
			layoutData.horizontalSpan = 2;
			label_note.setLayoutData(layoutData);
			label_note.setText(messages.getString("Dia.Title.ClientSettingsLocaleNote")); //$NON-NLS-1$

			// Second row: Locale
			Label label_locale = new Label(area, SWT.NONE);
			layoutData = new GridData(SWT.FILL, SWT.CENTER, false, false);
			label_locale.setText(messages.getString("Dia.Lbl.ClientSettingsLocale")); //$NON-NLS-1$
			label_locale.setLayoutData(layoutData);

			area_language_locale = new ComboViewer(area, SWT.READ_ONLY);
			layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
			area_language_locale.getCombo().setLayoutData(layoutData);
			area_language_locale.addSelectionChangedListener(e -> updateOkButton());

			// Taken from Activator rather than the clientService field.
			WorklistClientService wcs = Activator.getDefault().getWorklistClientService();
			area_language_locale.setContentProvider(new ArrayContentProvider());
			area_language_locale.setLabelProvider(new LabelProvider() {

				@Override
				public String getText(Object element) {
					// Shows the language in the dialog's locale and adds the country in
					// parentheses when there is one, e.g. a German-Germany locale in an English
					// dialog shows German (Germany), and a bare German locale shows German.
					Locale locale = (Locale) element;
					Locale currentLocale = ClientSettingsDialogue.this.locale;
					String text = locale.getDisplayLanguage(currentLocale);
					if (locale.getCountry().length() > 0) {
						text = text + " (" + locale.getDisplayCountry(currentLocale) + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					}
					return text;
				}

			});
			// The initial selection is the dialog's locale; loadSettings replaces it with the
			// stored preferred locale when there is one.
			area_language_locale.setInput(wcs.getAvailableLocales());
			area_language_locale.setSelection(new StructuredSelection(ClientSettingsDialogue.this.locale));

			return area;
		}

		private Composite createArea_resetPerspective(Composite parent) {
			Group area = new Group(parent, SWT.NONE);
			area.setLayout(areaLayoutFactory.numColumns(2).create());
			area.setText(messages.getString("Dia.Title.ClientSettingsResetPersp")); //$NON-NLS-1$

			// First row: Description
			Label label_note = new Label(area, SWT.NONE);
			GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
			label_note.setLayoutData(layoutData);
			label_note.setText(messages.getString("Dia.Lbl.ClientSettingsResetPerspNote")); //$NON-NLS-1$

			// Second row: Reset-button
			Button button_resetPerspective = new Button(area, SWT.PUSH);
			button_resetPerspective.setText(messages.getString("Dia.Button.ClientSettingsResetPersp")); //$NON-NLS-1$
			button_resetPerspective.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					// The buttons are OK and Cancel, in that order, so a return value of 0 from
					// open() means the user confirmed.
					MessageDialog confirmDialog = new MessageDialog(parentWindow.getShell(),
							messages.getString("Dia.Title.ClientSettingsResetPersp"), //$NON-NLS-1$
							null, messages.getString("Dia.Msg.ClientSettingsResetPersp"), //$NON-NLS-1$
							5, 1, new String[] { IDialogConstants.OK_LABEL,
							messages.getString("Dia.Button.ClientSettingsCancel") }); //$NON-NLS-1$
					if (confirmDialog.open() == 0) {
						// Takes effect at once, whether the settings dialog is later confirmed or
						// cancelled.
						parentWindow.getActivePage().resetPerspective();
					}

				}

			});

			return area;
		}

		private void initWidgetWiring() {
			// Currently empty
		}

		private void initWidgetContent() {
			setTitle(messages.getString("Dia.Title.ClientSettings")); //$NON-NLS-1$
			loadSettings();
		}

		/**
		 * Any exception stops loading at that point, so widgets filled before the failure keep
		 * their new values and the rest keep their previous ones.
		 */
		private void loadSettings() {

			WorklistClientService wcs = Activator.getDefault().getWorklistClientService();
			ClientAdministration clientAdmin = wcs.getOrgModelManager().getClientAdministration();
			WorklistUpdateManager wum = wcs.getWorklistManager().getWorklistUpdateManager();
			QualifiedAgent agent = wcs.getActiveAgent().getQualifiedAgent();
			SessionToken session = wcs.getSessionToken();

			try {

				// 1. Change password
				area_changePassword_oldPassword.setText(""); //$NON-NLS-1$
				area_changePassword_newPassword.setText(""); //$NON-NLS-1$
				area_changePassword_newPasswordRepeat.setText(""); //$NON-NLS-1$

				// 2. Email
				String email = clientAdmin.getMailAddress(session);
				// A null address leaves the field unchanged, so on Reset the text the user typed
				// stays in place.
				if (email != null) {
					area_email_email.setText(email);
				}
				WorklistUpdateConfiguration conf = wum.getMailNotificationInformation(session, agent);
				// A stored configuration means notification is on; without one the spinners keep
				// their current values.
				area_email_emailNotification.setSelection(conf != null);
				manager.check(area_email_emailNotification, conf != null);
				if (conf != null) {
					// Key 0 matches the key used in saveSettings. Example: 93784000 ms gives 93784
					// s, so 4 s, 1563 min giving 3 min, 26 h giving 2 h, and 1 day.
					long interval = conf.getUpdateInterval(0);
					int seconds = (int) (interval / 1000 % 60);
					int minutes = (int) (interval / 1000 / 60 % 60);
					int hours = (int) (interval / 1000 / 60 / 60 % 24);
					int days = (int) (interval / 1000 / 60 / 60 / 24);
					secondsSpinner.setSelection(seconds);
					minutesSpinner.setSelection(minutes);
					hoursSpinner.setSelection(hours);
					daysSpinner.setSelection(days);
				}

				// 3. Language
				Locale preferredLocale = clientAdmin.getPreferredLocale(session);
				if (preferredLocale != null) {
					// Overrides the initial selection made when the language area was built.
					area_language_locale.setSelection(new StructuredSelection(preferredLocale));
				}

			} catch (Exception ex) {
				String msg = messages.getString("Dia.Err.Msg.ClientSettingsLoad"); //$NON-NLS-1$
				StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, ex);
				// Shown as a warning rather than an error, so it does not disable OK.
				setMessage(msg, IMessageProvider.WARNING);
			}

			// Clears any leftover error, which also enables OK through the override above.
			setErrorMessage(null);
		}

		/**
		 * @return success Whether the settings have been successfully saved
		 */
		private boolean saveSettings() {
			// Changes are sent in this order: password, locale, mail address, notification. Each
			// call takes effect on the server at once, so if a later step fails, the earlier ones
			// stay applied and the dialog stays open.
			WorklistClientService wcs = Activator.getDefault().getWorklistClientService();
			ClientAdministration clientAdmin = wcs.getOrgModelManager().getClientAdministration();
			WorklistUpdateManager wum = wcs.getWorklistManager().getWorklistUpdateManager();
			boolean agentUpdated = false;
			RichAgent agent = wcs.getActiveAgent();
			SessionToken session = wcs.getSessionToken();

			try {

				// 1. Change password
				String oldPassword = area_changePassword_oldPassword.getText();
				String newPassword = area_changePassword_newPassword.getText();
				String newPasswordRepeat = area_changePassword_newPasswordRepeat.getText();
				// If both new-password fields are empty, the password step is skipped and the
				// old-password field is ignored.
				if (newPassword.length() != 0 || newPasswordRepeat.length() != 0) {
					if (newPassword.equals(newPasswordRepeat)) {
						clientAdmin.changePassword(session, oldPassword, newPassword);
					} else {
						// On a mismatch both fields are cleared and the method returns before any
						// other setting is sent.
						area_changePassword_newPassword.setText(""); //$NON-NLS-1$
						area_changePassword_newPasswordRepeat.setText(""); //$NON-NLS-1$
						area_changePassword_newPassword.setFocus();
						setErrorMessage(messages.getString("Dia.Err.Msg.ClientSettingsPwMatch")); //$NON-NLS-1$
						return false;
					}
				}

				// 2. Language
				IStructuredSelection selection = (IStructuredSelection) area_language_locale.getSelection();
				if (selection.getFirstElement() != null) {
					Locale oldLocale = clientAdmin.getPreferredLocale(session);
					Locale newLocale = (Locale) selection.getFirstElement();
					if (!newLocale.equals(oldLocale)) {
						// The returned agent replaces the local one, so the later notification
						// call and agentsChanged get the updated agent.
						agent = clientAdmin.changePreferredLocale(session, newLocale);
						agentUpdated = true;
					}
				}

				// 3. Email
				String newAddress = area_email_email.getText();
				// If hasValue rejects the text, the stored address is left untouched.
				if (StringTools.hasValue(newAddress)) {
					String oldAddress = clientAdmin.getMailAddress(session);
					if (!newAddress.equals(oldAddress)) {
						agent = clientAdmin.changeMailAddress(session, newAddress);
						agentUpdated = true;
					}
				}

				// 4. Email notification
				int updateModeThreshold = 0;
				Map<Integer, Long> updateInterval = new HashMap<>();
				int seconds = secondsSpinner.getSelection();
				int minutes = minutesSpinner.getSelection();
				int hours = hoursSpinner.getSelection();
				int days = daysSpinner.getSelection();
				// The 1000L literals force long arithmetic; 365 days is 31536000000 ms, which
				// would overflow an int. Example: 1 d 2 h 3 m 4 s gives 93784000 ms, stored under
				// key 0 as loadSettings expects.
				long interval = seconds * 1000L +
						minutes * 1000L * 60 +
						hours * 1000L * 60 * 60 +
						days * 1000L * 60 * 60 * 24;
				updateInterval.put(0, interval);
				Map<String, String> userAttributes = new HashMap<>();
				FilterFactory ff = wcs.getFilterFactory();
				Filter filter = WorklistFilters.noTopLevelInstances(ff);
				WorklistUpdateConfiguration updateConfiguration = wcs.getWorklistModelFactory().createWorklistConfiguration(updateModeThreshold,
						updateInterval, -1, filter, userAttributes);
				// Notification is switched on only if the box is ticked and the address field has
				// non-whitespace text; otherwise false is sent, still with the new configuration.
				boolean selected = area_email_emailNotification.getSelection() && (newAddress != null && newAddress.trim().length() > 0);
				// Called on every successful save, even when nothing in this group changed.
				wum.setMailNotification(session, agent, selected, updateConfiguration);

				// Other views are told about the agent only when the locale or mail address
				// actually changed.
				if (agentUpdated) {
					wcs.agentsChanged(new QualifiedAgent[] { agent.getQualifiedAgent() });
				}

				return true;
			} catch (AuthenticationException e) {
				setErrorMessage(messages.getString("Dia.Err.Msg.ClientSettingsPwWrong")); //$NON-NLS-1$
			} catch (PasswordPolicyException ex) {
				String msg;
				// Prefers the server's own explanation of the policy violation and falls back to a
				// generic message when it is missing or blank.
				if (ex.getProblem() != null && !ex.getProblem().isBlank()) {
					msg = ex.getProblem();
				} else {
					msg = messages.getString("Dia.Err.Msg.ClientSettingsPwRefused"); //$NON-NLS-1$
				}
				area_changePassword_newPassword.setFocus();
				setErrorMessage(msg);
				StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, ex);
			} catch (Exception ex) {
				String msg = messages.getString("Dia.Err.Msg.ClientSettingsSave"); //$NON-NLS-1$
				setErrorMessage(msg);
				StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, ex);
			}

			// Reached only after one of the handlers above has set an error message.
			return false;
		}

		private void updateOkButton() {
			Button okButton = getButton(IDialogConstants.OK_ID);
			// getButton returns null until the button bar has been created.
			if (okButton != null) {
				// OK is enabled if the new-password field is empty, if no rating exists yet, if
				// the rating is ACCEPTED, or if it is FORCE_ACCEPTED and the agent is privileged.
				// For example, a non-privileged agent whose typed password rates FORCE_ACCEPTED
				// cannot press OK.
				boolean enabled = (isPrivileged && PasswordQuality.FORCE_ACCEPTED == pwdQuality) || PasswordQuality.ACCEPTED == pwdQuality
						|| area_changePassword_newPassword.getText().isEmpty() || pwdQuality == null;
				okButton.setEnabled(enabled);
			}
		}

		/**
		 * Collect all agent specific blacklist items, like user name, position name, email address and the parts of the
		 * user readable name
		 * 
		 * @return Blacklist with items to be excluded as password
		 */
		private List<String> getBlacklist(RichAgent agent) {
			// A null agent gives an empty list.
			List<String> blacklist = new ArrayList<>();
			if (agent != null) {
				// User name and position name are added without a duplicate check; only the name
				// parts below are de-duplicated.
				blacklist.add(agent.getQualifiedAgent().getAgentUserName());
				blacklist.add(agent.getQualifiedAgent().getOrgPositionName());

				String mailAddress = agent.getMailAddress();
				if (!mailAddress.isBlank()) {
					blacklist.add(mailAddress);
				}

				String userReadableName = agent.getUserReadableName();
				if (!userReadableName.isBlank()) {
					blacklist.add(userReadableName);
					// Splits the display name on single spaces and adds each part; a part fully
					// wrapped in parentheses is added without them. Example: the name "alpha
					// (beta) gamma" adds the whole string, then alpha, beta and gamma.
					for (String name : userReadableName.split(" ")) { //$NON-NLS-1$
						if (name.startsWith("(") && name.endsWith(")")) { //$NON-NLS-1$ //$NON-NLS-2$
							name = name.substring(1, name.length() - 1);
						}
						if (!blacklist.contains(name)) {
							blacklist.add(name);
						}
					}
				}
			}

			return blacklist;
		}

	}

	/**
	 * Reads everything the dialog needs from the active agent when it is built, so a later change
	 * of agent or locale is not reflected.
	 */
	public ClientSettingsDialogue(IWorkbenchWindow parentWindow) {
		this.parentWindow = parentWindow;
		WorklistClientService wcs = Activator.getDefault().getWorklistClientService();
		this.locale = wcs.getActiveAgent().getLocale();
		this.modelChangeOperations = wcs.getOrgModelManager().getModelChangeOperations();
		this.messages = ClientMessagesLoader.forLocale(this.locale);
		this.globalMessages = GlobalMessagesLoader.forLocale(this.locale);
		dialogueWindow = new UserSettingsDialogueWindow(parentWindow.getShell(), wcs);

		boolean isPriv = false;
		// If the session token fails its integrity check, the agent is treated as not privileged,
		// which affects only the FORCE_ACCEPTED case in updateOkButton.
		try {
			SessionToken session = wcs.getSessionToken();
			isPriv = Activator.getSpecificDefault().isPrivileged(session);
		} catch (SecurityTokenIntegrityException e) {
			// no check for privileges possible
		}
		isPrivileged = isPriv;
	}

	/**
	 * JFace dialogs block on open by default, so this returns once the dialog is closed.
	 */
	public void open() {
		dialogueWindow.open();
	}

}
