/*
 * A JFace dialog that asks for a user name, a password typed twice, or both, depending on the Type
 * given to the constructor. Callers set the optional title, instruction, entity and initial values
 * before opening. configureShell, createDialogArea and createContents then build the widgets and
 * fill them. On each edit, the modify listeners hide the shared error markers, re-rate the
 * password through the org model's change operations, and recompute whether OK is enabled.
 * okPressed validates the fields and copies the text into the userName and password fields that
 * the getters return; after Cancel those fields still hold the initial values.
 */
package de.bellero.adept2.app.orgmodeleditor.parts;

import de.bellero.adept2.app.orgmodeleditor.Activator;
import de.bellero.adept2.base.sessionmanagement.SecurityTokenIntegrityException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.WorklistClientService;
import de.bellero.adept2.core.orgmodelmanager.ModelChangeOperations;
import de.bellero.adept2.model.orgmodel.Entity;
import de.bellero.adept2.model.orgmodel.PasswordStrength;
import de.bellero.adept2.model.orgmodel.PasswordStrength.PasswordQuality;
import de.bellero.adept2.model.orgmodel.PasswordUtils;
import de.bellero.adept2.ui.images.SharedPlatformImages;
import de.bellero.adept2.ui.util.UIConstants;
import de.bellero.adept2.util.NullArgumentException;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.i18n.Messages;
import de.bellero.adept2.util.types.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import nl.GlobalMessagesLoader;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolTip;

public class UserNameAndPasswordDialog extends Dialog {

    private String                  title;

    private String                  instruction;

    /**
     * Decides which input groups are built and checked; never null, because the constructor
     * rejects null.
     */
    private Type                    type;

    /**
     * When set, the password blacklist comes from this entity instead of the user name.
     */
    private Entity                  entity;

    /**
     * Holds the initial value until okPressed stores the entered name; getPasswordQuality also
     * reads it as the blacklist.
     */
    private String                  userName;

    /**
     * Holds the initial value until okPressed stores the entered password.
     */
    private String                  password;

    private final Messages          globalMessages;

    private final WorklistClientService clientService;

    /**
     * Fixed to English in the constructor and used for both the message bundle and password
     * rating.
     */
    private final Locale            locale;
    private final ModelChangeOperations modelChangeOperations;

    /**
     * Created only when userNameInput() is true; otherwise it stays null, so every use is guarded
     * by that check.
     */
    private Text                    text_userName;

    private Label                   label_userNameErrorIndicator;

    private Text                    text_password;

    private Text                    text_repeatedPassword;

    /**
     * Shared by the password and repeat fields; its grid cell spans four rows.
     */
    private Label                   label_passwordErrorIndicator;

    private Label                   label_passwordStrength;
    private Label                   label_passwordWarning;
    private Label                   label_passwordSuggestions;
    
    /**
     * Fixed at construction; when set, passwords rated FORCE_ACCEPTED may enable OK as well as
     * ACCEPTED ones.
     */
    private final boolean isPrivileged;

    /**
     * Last rating produced by the password listener; null until the password text is first rated.
     */
    private PasswordQuality pwdQuality;
    
    public enum Type {
        USERNAME,
        PASSWORD,
        USERNAME_AND_PASSWORD
    }

    /**
     * One balloon shared by every validation message; auto-hide is off, so it stays until the next
     * edit hides it.
     */
    ToolTip                         toolTip_errorIndicator;

    public UserNameAndPasswordDialog(Shell parentShell, Type type) {
        super(parentShell);
        if (type == null) {
            throw new NullArgumentException("The parameter 'type' must not be null!");
        }
        this.type = type;
        this.clientService = Activator.getDefault().getWorklistClientService();
        this.locale = Locale.ENGLISH;
        this.modelChangeOperations = clientService.getOrgModelManager().getModelChangeOperations();
        this.globalMessages = GlobalMessagesLoader.forLocale(locale);
        // If reading the session token throws SecurityTokenIntegrityException, the dialog proceeds
        // as unprivileged, so only ACCEPTED passwords pass updateOkButton.
        boolean isPriv = false;
        try {
            SessionToken session = Activator.getDefault().getAdministrationService().getSessionToken();
            isPriv = Activator.getSpecificDefault().isPrivileged(session);
        } catch (SecurityTokenIntegrityException e) {
        }
        this.isPrivileged = isPriv;
    }

    public void setInitialEntity(Entity entity) {
        this.entity = entity;
    }
    
    public String getUserName() {
        return userName;
    }

    public void setInitialUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setInitialPassword(String password) {
        this.password = password;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setInstructionText(String instruction) {
        this.instruction = instruction;
    }

    /**
     * USERNAME_AND_PASSWORD makes both this and passwordInput() true.
     */
    boolean userNameInput() {
        if (this.type == Type.USERNAME || this.type == Type.USERNAME_AND_PASSWORD) {
            return true;
        }
        return false;
    }

    boolean passwordInput() {
        if (this.type == Type.PASSWORD || this.type == Type.USERNAME_AND_PASSWORD) {
            return true;
        }
        return false;
    }

    /**
     * Returns the control's bottom-right corner in display coordinates, which ToolTip.setLocation
     * expects. For example, a control at (10,20) of size 400x25 gives (410,45) in parent
     * coordinates before toDisplay converts it.
     */
    Point getLocationForTooltip(Control control) {
        Point location = control.getLocation();
        location.x += control.getBounds().width;
        location.y += control.getBounds().height;
        location = control.getParent().toDisplay(location);
        return location;
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        if (title != null) {
            shell.setText(title);
        }
    }

    @Override
    protected Control createContents(Composite parent) {
        // The superclass builds the dialog area and the button bar here, so the text fields and
        // the OK button exist only after this call.
        Control control = super.createContents(parent);

        // OK starts disabled; the setText calls below fire the modify listeners, which run
        // updateOkButton and may enable it again.
        getButton(OK).setEnabled(false);

        if (userNameInput() && userName != null) {
            text_userName.setText(userName);
            text_userName.selectAll();
        }
        if (passwordInput()) {
            // An initial password goes into both fields so that the match check in okPressed
            // passes when the user does not change it.
            if (password != null) {
                text_password.setText(password);
                text_repeatedPassword.setText(password);
            } else {
                text_password.setText("");
            }
        }

        return control;
    }

    @Override
    protected Control createDialogArea(Composite parent) {

        // The grid uses three columns per row: caption, input field and error indicator.
        Composite composite = (Composite) super.createDialogArea(parent);
        GridLayout layout = (GridLayout) composite.getLayout();
        layout.marginWidth = 20;
        layout.marginHeight = 10;
        layout.numColumns = 3;

        toolTip_errorIndicator = new ToolTip(composite.getShell(), SWT.BALLOON | SWT.ON_TOP);
        toolTip_errorIndicator.setAutoHide(false);

        if (instruction != null) {
            Label label_instruction = new Label(composite, SWT.WRAP);
            GridData layoutData = new GridData(SWT.FILL, SWT.FILL, false, false);
            // The instruction and its separator span all three columns, so they take whole rows
            // above the inputs.
            layoutData.horizontalSpan = 3;
            label_instruction.setLayoutData(layoutData);
            label_instruction.setText(instruction);

            Label label_spacer = new Label(composite, SWT.SEPARATOR | SWT.HORIZONTAL);
            layoutData = new GridData(SWT.FILL, SWT.FILL, false, false);
            layoutData.heightHint = 10;
            layoutData.horizontalSpan = 3;
            label_spacer.setLayoutData(layoutData);
        }

        if (userNameInput()) { // Input of user name
            Label label_userName = new Label(composite, SWT.NONE);
            GridData layoutData = new GridData(SWT.FILL, SWT.FILL, false, false);
            layoutData.verticalAlignment = SWT.CENTER;
            label_userName.setLayoutData(layoutData);
            label_userName.setText("User name:");
            
            text_userName = new Text(composite, SWT.BORDER | SWT.SINGLE);
            layoutData = new GridData(SWT.FILL, SWT.FILL, false, false);
            layoutData.widthHint = 400;
            text_userName.setLayoutData(layoutData);
            text_userName.setTextLimit(100);
            text_userName.addModifyListener(new ModifyListener() {

                @Override
                public void modifyText(ModifyEvent e) {
                    // Any edit clears a previous user-name error, and updateOkButton re-checks
                    // that the name is not blank.
                    label_userNameErrorIndicator.setVisible(false);
                    toolTip_errorIndicator.setVisible(false);
                    updateOkButton();
                }
            });

            label_userNameErrorIndicator = new Label(composite, SWT.NONE);
            label_userNameErrorIndicator.setImage(SharedPlatformImages.getImage("IMG_OBJS_ERROR_TSK"));
            layoutData = new GridData(SWT.FILL, SWT.FILL, false, false);
            label_userNameErrorIndicator.setLayoutData(layoutData);
            label_userNameErrorIndicator.setVisible(false);
        }

        // The separator fills two cells and the empty label fills the third, so the password
        // caption starts a new row.
        if (type == Type.USERNAME_AND_PASSWORD) {
            Label label_seperator = new Label(composite, SWT.SEPARATOR | SWT.HORIZONTAL);
            GridData layoutData = new GridData(SWT.FILL, SWT.FILL, false, false);
            layoutData.heightHint = 10;
            layoutData.horizontalSpan = 2;
            label_seperator.setLayoutData(layoutData);

            Label label_dummy = new Label(composite, SWT.NONE);
            layoutData = new GridData(SWT.FILL, SWT.FILL, false, false);
            label_dummy.setLayoutData(layoutData);
        }

        if (passwordInput()) { // Input of password

            Label label_password = new Label(composite, SWT.NONE);
            GridData layoutData = new GridData(SWT.FILL, SWT.FILL, false, false);
            layoutData.verticalAlignment = SWT.CENTER;
            label_password.setLayoutData(layoutData);
            label_password.setText("Password:");

            text_password = new Text(composite, SWT.BORDER | SWT.SINGLE | SWT.PASSWORD);
            layoutData = new GridData(SWT.FILL, SWT.FILL, false, false);
            layoutData.widthHint = 400;
            text_password.setLayoutData(layoutData);
            text_password.setTextLimit(50);

            text_password.addModifyListener(new ModifyListener() {
                @Override
                public void modifyText(ModifyEvent e) {
                    label_passwordErrorIndicator.setVisible(false);
                    toolTip_errorIndicator.setVisible(false);

                    // Each keystroke rates the password through modelChangeOperations and updates
                    // the strength, warning and suggestion labels.
                    String newPassword = text_password.getText();
                    Pair<PasswordQuality, PasswordStrength> passwordQuality = getPasswordQuality(newPassword);
                    pwdQuality = passwordQuality.getFirst();
                    PasswordStrength strength = passwordQuality.getSecond();
                    // A null strength maps to Integer.MIN_VALUE, which is passed on for both the
                    // colour and the strength text.
                    int score = strength != null ? strength.getScore() : Integer.MIN_VALUE;
					label_passwordStrength.setForeground(UIConstants.getPasswordStrengthColour(score));
					label_passwordStrength.setText(PasswordUtils.getPasswordStrength(locale, score, newPassword));
                    label_passwordWarning.setText(strength != null ? strength.getProblem() : "");
                    label_passwordSuggestions.setText(strength != null ? StringTools.join("\n", strength.getSuggestions()) : "");
                    updateOkButton(); // re-enable ok button if needed
                }
            });

            label_passwordErrorIndicator = new Label(composite, SWT.NONE);
            label_passwordErrorIndicator.setImage(SharedPlatformImages.getImage("IMG_OBJS_ERROR_TSK"));
            layoutData = new GridData(SWT.FILL, SWT.TOP, false, false);
            // Spans the password, repeat, strength and warning rows, so those rows have no third
            // cell of their own.
            layoutData.verticalSpan = 4;
            label_passwordErrorIndicator.setLayoutData(layoutData);
            label_passwordErrorIndicator.setVisible(false);

            Label label_passwordRepeat = new Label(composite, SWT.NONE);
            layoutData = new GridData(SWT.FILL, SWT.CENTER, false, false);
            label_passwordRepeat.setLayoutData(layoutData);
            label_passwordRepeat.setText("Repeat Password:");

            this.text_repeatedPassword = new Text(composite, SWT.BORDER | SWT.SINGLE | SWT.PASSWORD);
            layoutData = new GridData(SWT.FILL, SWT.FILL, false, false);
            layoutData.widthHint = 400;
            text_repeatedPassword.setLayoutData(layoutData);
            text_repeatedPassword.setTextLimit(50);
            // Editing the repeat field only hides errors; it does not change OK, because the two
            // fields are compared only in okPressed.
            text_repeatedPassword.addModifyListener(new ModifyListener() {

                @Override
                public void modifyText(ModifyEvent e) {
                    label_passwordErrorIndicator.setVisible(false);
                    toolTip_errorIndicator.setVisible(false);
                }
            });
            
            Label caption_passwordStrength = new Label(composite, SWT.NONE);
            layoutData = new GridData(SWT.FILL, SWT.CENTER, false, false);
            caption_passwordStrength.setLayoutData(layoutData);
            caption_passwordStrength.setText(this.globalMessages.getString("PSE.PwStrength"));
            
            label_passwordStrength = new Label(composite, SWT.NONE);
            layoutData = new GridData(SWT.FILL, SWT.FILL, false, false);
            layoutData.widthHint = 400;
            label_passwordStrength.setLayoutData(layoutData);

            Label caption_passwordWarning = new Label(composite, SWT.NONE);
            layoutData = new GridData(SWT.FILL, SWT.TOP, false, false);
            caption_passwordWarning.setLayoutData(layoutData);
            caption_passwordWarning.setText(this.globalMessages.getString("PSE.PwWarning"));
            
            label_passwordWarning = new Label(composite, SWT.NONE);
            layoutData = new GridData(SWT.FILL, SWT.FILL, false, false);
            layoutData.widthHint = 400;
            label_passwordWarning.setLayoutData(layoutData);

            Label caption_passwordSuggestions = new Label(composite, SWT.NONE);
            layoutData = new GridData(SWT.FILL, SWT.TOP, false, false);
            caption_passwordSuggestions.setLayoutData(layoutData);
            caption_passwordSuggestions.setText(this.globalMessages.getString("PSE.PwSuggestions"));
            
            label_passwordSuggestions = new Label(composite, SWT.NONE);
            // Only the suggestions label grabs extra vertical space, and its height hint leaves
            // room for the newline-joined suggestions.
            layoutData = new GridData(SWT.FILL, SWT.FILL, false, true);
            layoutData.widthHint = 400;
            layoutData.heightHint = 30;
            label_passwordSuggestions.setLayoutData(layoutData);
        }

        return composite;
    }

    @Override
    protected void okPressed() {
         // Each failed check shows the indicator and tooltip, focuses the field and returns, so
         // the dialog stays open; super.okPressed runs only when all checks pass.
         if (userNameInput()) {
             if (text_userName.getText().equals("")) {
                 label_userNameErrorIndicator.setVisible(true);
                 toolTip_errorIndicator.setMessage("Please enter a user name!");
                 toolTip_errorIndicator.setLocation(getLocationForTooltip(text_userName));
                 toolTip_errorIndicator.setVisible(true);
                 text_userName.setFocus();
                 return;
             }
             // The name is stored before the password is checked, so a later password failure
             // keeps the dialog open with userName already set. From then on getPasswordQuality
             // uses this stored name, not the live text, as the blacklist.
             userName = text_userName.getText();
         }

         if (passwordInput()) {
         
             final String password = text_password.getText();
             final String repeatedPassword = text_repeatedPassword.getText();
             
             // Mismatch is tested first: two empty fields match and then fall through to the empty
             // check, while an empty first field with a filled repeat field reports a mismatch.
             if (!password.equals(repeatedPassword)) {
                 // The fields are cleared before the error is shown, because setText fires the
                 // password listeners, which hide the indicator and tooltip; doing it in the other
                 // order would hide the new error at once.
                 text_password.setText("");
                 text_repeatedPassword.setText("");
                 
                 label_passwordErrorIndicator.setVisible(true);
                 toolTip_errorIndicator.setMessage("The two entered passwords don't match!");
                 toolTip_errorIndicator.setLocation(getLocationForTooltip(text_password));
                 toolTip_errorIndicator.setVisible(true);
                 text_password.setFocus();
                 return;
             }
         
             if (password.equals("")) {
                 label_passwordErrorIndicator.setVisible(true);
                 toolTip_errorIndicator.setMessage("Please enter a password!");
                 toolTip_errorIndicator.setLocation(getLocationForTooltip(text_password));
                 toolTip_errorIndicator.setVisible(true);
                 text_password.setFocus();
                 return;
             }

             // The local password shadows the field, so this.password is needed to store the
             // result.
             this.password = text_password.getText();
         }
         super.okPressed();
    }

    private void updateOkButton() {
        // A blank name disables OK only when a name is asked for; a dialog of type PASSWORD treats
        // the name as checked.
        boolean userNameChecked = userNameInput()? !text_userName.getText().isBlank() : true;
        boolean passwordChecked = true;
        if (passwordInput()) {
        	// OK is allowed with an ACCEPTED rating, with FORCE_ACCEPTED only for privileged
        	// sessions, before any rating (null), or when the field is empty. For example, a
        	// non-empty password rated FORCE_ACCEPTED enables OK for a privileged user but
        	// disables it otherwise. An empty password passes here but is rejected by okPressed.
        	passwordChecked = (isPrivileged && PasswordQuality.FORCE_ACCEPTED == pwdQuality) ||
        			PasswordQuality.ACCEPTED == pwdQuality ||
        			text_password.getText().isEmpty() ||
        			(pwdQuality == null);
        }
        
        this.getButton(IDialogConstants.OK_ID).setEnabled(userNameChecked && passwordChecked);
    }
    
	/**
	 * Determines the quality and strength of the given password, using the entity
	 * or the user name as blacklist.
	 * @param newPassword the password to check
	 */
	private Pair<PasswordQuality, PasswordStrength> getPasswordQuality(String newPassword) {
		// Blacklist precedence: the entity's own blacklist if one is set, otherwise the stored
		// userName, otherwise the current user-name text when it is non-blank; if none applies,
		// the list is empty.
		List<String> blacklist;
		if (entity != null) {
			blacklist = PasswordUtils.getBlacklist(entity);
		} else {
			blacklist = new ArrayList<>();
			if (userName != null) blacklist.add(userName);
			else if (userNameInput() && !text_userName.getText().isBlank()) blacklist.add(text_userName.getText());
		}
		// The rating is made by the org model's change operations with the current session token
		// and the fixed English locale.
		return modelChangeOperations.getPasswordQuality(clientService.getSessionToken(), newPassword, blacklist, locale);
	}
}
