package de.bellero.adept2.ui.login;

import de.bellero.adept2.base.configuration.GlobalProperties;
import de.bellero.adept2.base.security.Authentication;
import de.bellero.adept2.base.security.AuthenticationException;
import de.bellero.adept2.base.security.callbackhandler.NameAppNameHandler;
import de.bellero.adept2.base.security.callbackhandler.NameOrgPosSesIDAppNameHandler;
import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.ui.statushandling.WhiteErrorDialogue;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.i18n.Messages;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.LoginDialogueMessagesLoader;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;

/**
 * User login dialog.
 * <p>
 * The dialog consists of a username and password field and should be used e.g. in client applications.
 * If the org positions of the logging in user should be selected at the local client, additional fields are available.
 */
public class LoginDialogue extends Dialog {

    final Messages messages;
    protected final Logger logger = LoggerTools.getLogger(this);

    private String userName;
    private String password;

    private String sharedKey;

    private boolean orgPositionSelectionEnabled = true;
    private boolean multipleOrgPositionSelectionEnabled = true;
    private boolean changeOrgPositionLoginMode = false;
    private Mode mode = Mode.AUTHENTICATION;
    private boolean wasAuthenticationSuccessful = false;

    private ClientSessionFactory[] clientSessionFactories;

    Text text_userName;
    Text text_password;

    private Label label_orgPos;
    private Combo combo_orgPos;
    private ComboViewer comboViewer_orgPos;
    private Table table_orgPos;
    CheckboxTableViewer tableViewer_orgPos;
    private Label label_messageIndicator;
    private Label label_messageText;

    private Authentication authentication;
    private final String appName;
    private final String internalAppName;

    private String userSessionID;

    /**
     * Constructor.
     * @param parentShell The parent shell of this dialog.
     * @param authentication The authentication object to use on login.
     * @param appName The application name to display in the title of this dialog.
     * @param internalAppName The internal application name that is passed to the authentication.
     * If you do not need a distinct internal name, you can pass the same application name for {@code appName} and {@code internalAppName}.
     */

    public LoginDialogue(Shell parentShell, Authentication authentication, String appName, String internalAppName) {
        super(parentShell);
        this.authentication = authentication;
        // Messages follow the default locale at construction time.
        this.messages = LoginDialogueMessagesLoader.forLocale(Locale.getDefault());
        this.appName = appName;
        this.internalAppName = internalAppName;
        // ON_TOP keeps the login dialog above other windows.
        setShellStyle(getShellStyle() | SWT.ON_TOP);
    }

    /**
     * Sets an initial name for the user to be authenticated.
     * @param userName The name of the user to be authenticated.
     */
    public void setInitialUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Sets an initial password for the user to be authenticated.
     * @param password The password of the user to be authenticated.
     */
    public void setInitialPassword(String password) {
        this.password = password;
    }

    /**
     * Sets a shared encryption key. This setting will only be used if there is no password.
     * @param sharedKey The shared encryption key.
     */

    public void setSharedKey(String sharedKey) {
        this.sharedKey = sharedKey;
    }


    /**
     * Enables/disables org position selection at the local client.
     * <p>
     * If enabled, the user chooses the org position(s) in this dialog after the authentication has succeeded.
     * <p>
     * In contrast, if org position selection is disabled, the client session factories for all org positions of the user
     * are retrieved directly after the authentication (see {@link #getClientSessionFactories()}).
     *
     * @param enabled Enable org position selection at the client.
     */
    public void setOrgPositionSelectionEnabled(boolean enabled) {
        this.orgPositionSelectionEnabled = enabled;
    }

    /**
     * Enables/disables multiple org position selection.
     * <p>
     * Note that this only has an effect if an org position selection has to take place, see {@link #setOrgPositionSelectionEnabled(boolean)}.
     *
     * @param enabled Determines whether multiple-org-position-selection is enabled or not.
     *
     */
    public void setMultipleOrgPositionSelectionEnabled(boolean enabled) {
        this.multipleOrgPositionSelectionEnabled = enabled;
    }


    /**
     * Can be used to set a user session ID to a new session to be created after login.
     * @param userSessionID The user session ID to set.
     *
     */
    public void setUserSessionID(String userSessionID) {
        this.userSessionID = userSessionID;
    }

    /**
     * By enabling this option, the dialog will authenticate directly when it is created and switch to the org position selection, skipping the username/password entry. The following conditions need to hold true in order to use this option:
     * <ul>
     * <li>An initial <strong>user name</strong> has to be set.</li>
     * <li> An initial <strong>password </strong>has to be set...</li>
     * <li> ...<strong> or</strong> a <strong>shared encryption key</strong> has to be set.</li>
     * </ul>
     *
     * @param changeOrgPositionLoginMode {@code true} if the org position selection should be displayed instead of the password/username entry, {@code false} if the regular password/username entry should be displayed, i.e., if this option should be disabled. The latter is the default value.
     * @throws IllegalStateException if enabled while the user name or both password and shared key are missing
     */

    public void setChangeOrgPositionLoginMode(boolean changeOrgPositionLoginMode) {

        // Checks the state at call time, so the initial user name and the password or shared key
        // must be set before this is called.
        if (changeOrgPositionLoginMode) {
            // Reads as userName == null || (password == null && sharedKey == null).
            if (userName == null || password == null && sharedKey == null) {
                throw new IllegalStateException("changeOrgPositionLoginMode may only be true when both a user name and password or a shared key have been set!");
            } else {
                this.changeOrgPositionLoginMode = true;
            }
        } else {
            this.changeOrgPositionLoginMode = false;
        }
    }

    /**
     * Returns the typed user name.
     * <p>
     * This method should be used only after the login dialog has returned an authentication success.
     * @return Authenticated user name.
     * @throws IllegalStateException if authentication was not successful
     */
    public String getUserName() {
        ensureAuthenticationSuccessful();
        return userName;
    }

    /**
     * Returns the typed password.
     * <p>
     * This method should be used only after the login dialog has returned an authentication success.
     * @return Password of the authenticated user.
     * @throws IllegalStateException if authentication was not successful
     */
    public String getPassword() {
        ensureAuthenticationSuccessful();
        return password;
    }

    /**
     * Returns a {@link ClientSessionFactory} that can be used to create a user client session.
     * <p>
     * This method should be used only after login dialog has returned an authentication success.
     *
     * @return Returns a ClientSessionFactory to create a user client session.
     * @throws IllegalStateException if authentication was not successful
     */
    public ClientSessionFactory getClientSessionFactory() {
        ensureAuthenticationSuccessful();
        // Only the first factory. With several org positions the others are available via
        // getClientSessionFactories().
        return clientSessionFactories[0];
    }

    /**
     * Returns the client session factories retrieved on login: one for each selected org position, or for each org position
     * of the user in case the client does not perform the org position selection (see {@link #setOrgPositionSelectionEnabled(boolean)}).
     *
     * @return Returns a copy of the array of {@link ClientSessionFactory} retrieved on login.
     * @throws IllegalStateException if authentication was not successful
     */

    public ClientSessionFactory[] getClientSessionFactories() {
        ensureAuthenticationSuccessful();
        // The clone copies the array, not the factories.
        return clientSessionFactories.clone();
    }

    /**
     *
     * Returns {@code true} if a valid authentication was performed successfully. This may occur either by passing the password/username entry or by skipping it based on the value of {@link #setChangeOrgPositionLoginMode(boolean)}. If this returns {@code true}, then all getters of this class containing <i>ClientSessionFactory</i> may be invoked without exceptions.
     *
     * @return Whether the authentication was successful or not.
     */
    public boolean wasAuthenticationSuccessful() {
        return wasAuthenticationSuccessful;
    }

    /**
     * Guards every getter that exposes credentials or factories.
     */
    private void ensureAuthenticationSuccessful() {
        if (!wasAuthenticationSuccessful()) {
            throw new IllegalStateException("Authentication wasn't successful!");
        }
    }


    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        String title = messages.getString("LoginTitle");
        // The application name fills the format placeholder in the localized title.
        title = String.format(title, appName);
        if (title != null) {
            newShell.setText(title);
        }
    }

    @Override
    public void create() {
        super.create();
        // In this mode authenticate() runs with the initial name and password that
        // createDialogArea placed in the text fields, without user input. Its return value is
        // ignored.
        if (changeOrgPositionLoginMode) {
            authenticate();
        } else {
            setMode(Mode.AUTHENTICATION);
        }
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // The OK button is created with the longer of its two labels so its width fits both when
        // setMode switches the text.
        String[] okButtonPrototypes = {messages.getString("AuthenticateBtn"), messages.getString("LoginBtn")};
        String longestPrototype = "";
        for (String proto : okButtonPrototypes) {
            if (proto.length() > longestPrototype.length()) {
                longestPrototype = proto;
            }
        }

        createButton(parent, IDialogConstants.OK_ID, longestPrototype, true);
        createButton(parent, IDialogConstants.CANCEL_ID, messages.getString("CancelBtn"), false);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite dialogueArea = (Composite) super.createDialogArea(parent);
        GridLayout layout = (GridLayout) dialogueArea.getLayout();
        layout.marginWidth = 20;
        layout.marginHeight = 15;
        layout.numColumns = 2;

        // per default, the GridLayout considers all grid cells when making the column widths the same. This is not desired, therefore we
        // determine the column size manually.
        String[] prototypes = {messages.getString("UsernameLbl"), messages.getString("PasswordLbl"), messages.getString("OrgPosLbl"), messages
            .getString("OrgPosnLbl")};
        int preferredLeftColumnLabelWidth = 0;
        // The measuring label is disposed before the real labels are added, so it takes no grid
        // cell.
        Label dummy = new Label(dialogueArea, SWT.NONE);
        for (String prototype : prototypes) {
            dummy.setText(prototype);
            int width = dummy.computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
            if (width > preferredLeftColumnLabelWidth) {
                preferredLeftColumnLabelWidth = width;
            }
        }
        dummy.dispose();

        Label label_userName = new Label(dialogueArea, SWT.NONE);
        GridData layoutData = new GridData(SWT.FILL, SWT.FILL, false, false);
        layoutData.verticalAlignment = SWT.CENTER;
        layoutData.widthHint = preferredLeftColumnLabelWidth;
        label_userName.setLayoutData(layoutData);
        label_userName.setText(messages.getString("UsernameLbl"));

        text_userName = new Text(dialogueArea, SWT.SINGLE | SWT.BORDER);
        layoutData = new GridData(SWT.FILL, SWT.FILL, false, false);
        layoutData.widthHint = 200;
        text_userName.setLayoutData(layoutData);
        // Input limits are 100 characters for the name and 50 for the password.
        text_userName.setTextLimit(100);
        // The initial name is filled in before the modify listener is attached, so this does not
        // trigger setMessage.
        if (userName != null) {
            text_userName.setText(userName);
            text_userName.selectAll();
        }
        text_userName.addModifyListener(new ModifyListener() {

            @Override
            public void modifyText(ModifyEvent e) {
                setMessage(messages.getString("LDMessage1"), false);
            }
        });
        text_userName.addFocusListener(new FocusAdapter() {

            @Override
            public void focusGained(FocusEvent e) {
                text_userName.selectAll();
            }
        });

        Label label_password = new Label(dialogueArea, SWT.NONE);
        layoutData = new GridData(SWT.FILL, SWT.FILL, false, false);
        layoutData.verticalAlignment = SWT.CENTER;
        layoutData.widthHint = preferredLeftColumnLabelWidth;
        label_password.setLayoutData(layoutData);
        label_password.setText(messages.getString("PasswordLbl"));

        text_password = new Text(dialogueArea, SWT.SINGLE | SWT.BORDER | SWT.PASSWORD);
        layoutData = new GridData(SWT.FILL, SWT.FILL, false, false);
        layoutData.widthHint = 200;
        text_password.setLayoutData(layoutData);
        text_password.setTextLimit(50);
        text_password.addModifyListener(new ModifyListener() {

            @Override
            public void modifyText(ModifyEvent e) {
                setMessage(messages.getString("LDMessage1"), false);
            }
        });
        text_password.addFocusListener(new FocusAdapter() {

            @Override
            public void focusGained(FocusEvent e) {
                text_password.selectAll();
            }
        });

        if(multipleOrgPositionSelectionEnabled){
            label_orgPos = new Label(dialogueArea, SWT.NONE);
            layoutData = new GridData(SWT.FILL, SWT.FILL, false, false);
            layoutData.verticalAlignment = SWT.TOP;
            layoutData.widthHint = preferredLeftColumnLabelWidth;
            // Excluded and hidden until setMode(ORG_POSITION_SELECTION), so the org position
            // controls take no space during authentication.
            layoutData.exclude = true;
            label_orgPos.setLayoutData(layoutData);
            label_orgPos.setText(messages.getString("OrgPosnLbl"));
            label_orgPos.setVisible(false);

            table_orgPos = new Table(dialogueArea, SWT.FULL_SELECTION | SWT.BORDER | SWT.CHECK);
            layoutData = new GridData(SWT.FILL, SWT.FILL, false, false);
            layoutData.exclude = true;
            table_orgPos.setLayoutData(layoutData);
            table_orgPos.setVisible(false);

            tableViewer_orgPos = new CheckboxTableViewer(table_orgPos);
            tableViewer_orgPos.setContentProvider(new ArrayContentProvider());
            tableViewer_orgPos.setLabelProvider(new OrgPositionLabelProvider());
            tableViewer_orgPos.addCheckStateListener(new ICheckStateListener() {

                @Override
                public void checkStateChanged(CheckStateChangedEvent event) {
                    // OK is enabled only while at least one org position is checked.
                    if(tableViewer_orgPos.getCheckedElements().length == 0) {
                        setMessage(messages.getString("LDMessage6"), true);
                        getButton(IDialogConstants.OK_ID).setEnabled(false);
                    } else {
                        setMessage(messages.getString("LDMessage6"), false);
                        getButton(IDialogConstants.OK_ID).setEnabled(true);
                    }
                }
            });

        } else {
            label_orgPos = new Label(dialogueArea, SWT.NONE);
            layoutData = new GridData(SWT.FILL, SWT.FILL, false, false);
            layoutData.verticalAlignment = SWT.CENTER;
            layoutData.widthHint = preferredLeftColumnLabelWidth;
            layoutData.exclude = true;
            label_orgPos.setLayoutData(layoutData);
            label_orgPos.setText(messages.getString("OrgPosLbl"));
            label_orgPos.setVisible(false);

            combo_orgPos = new Combo(dialogueArea, SWT.DROP_DOWN | SWT.READ_ONLY);
            layoutData = new GridData(SWT.FILL, SWT.FILL, false, false);
            layoutData.exclude = true;
            combo_orgPos.setLayoutData(layoutData);
            combo_orgPos.setVisible(false);

            comboViewer_orgPos = new ComboViewer(combo_orgPos);
            comboViewer_orgPos.setContentProvider(new ArrayContentProvider());
            comboViewer_orgPos.setLabelProvider(new OrgPositionLabelProvider());
        }

        Label label_spacer = new Label(dialogueArea, SWT.SEPARATOR | SWT.HORIZONTAL);
        layoutData = new GridData(SWT.FILL, SWT.FILL, false, false);
        layoutData.heightHint = 10;
        layoutData.horizontalSpan = 2;
        label_spacer.setLayoutData(layoutData);

        Composite errorGroup = new Composite(dialogueArea, SWT.NONE);
        layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
        layoutData.horizontalSpan = 2;
        errorGroup.setLayoutData(layoutData);
        GridLayout errorLayout = new GridLayout(2, false);
        errorLayout.marginWidth = 0;
        errorLayout.marginHeight = 0;
        errorGroup.setLayout(errorLayout);

        label_messageIndicator = new Label(errorGroup, SWT.NONE);
        label_messageIndicator.setImage(Images.getImage("IMG_OBJS_ERROR_TSK"));
        layoutData = new GridData(SWT.FILL, SWT.FILL, false, false);
        layoutData.verticalAlignment = SWT.TOP;
        label_messageIndicator.setLayoutData(layoutData);

        label_messageText = new Label(errorGroup, SWT.WRAP);
        layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
        layoutData.widthHint = 200;
        label_messageText.setLayoutData(layoutData);
        // This placeholder is present while super.create() computes the initial shell size.
        // setMessage always replaces it during create().
        label_messageText.setText("This is just a dummy text. This is just a dummy text.");



        // Set only after the message labels exist. setText fires the modify listener, which calls
        // setMessage and needs label_messageIndicator and label_messageText.
        if (password != null) {
            text_password.setText(password);
        }

        return dialogueArea;
    }

    private List<QualifiedAgent> getSelectedOrgPositions() {
        if(multipleOrgPositionSelectionEnabled){
            Object[] elements = tableViewer_orgPos.getCheckedElements();
            List<QualifiedAgent> orgPositions = new ArrayList<QualifiedAgent>();
            for (Object element : elements) {
                orgPositions.add((QualifiedAgent)element);
            }
            return orgPositions;
        } else {
            // Yields a single-element list. authenticate() preselects the first position, and the
            // read-only combo offers no empty choice.
            StructuredSelection selection = (StructuredSelection)comboViewer_orgPos.getSelection();
            return Collections.singletonList((QualifiedAgent)selection.getFirstElement());
        }
    }

    private void resizeAndLayout() {
        // Only grows the shell. If the preferred height exceeds the current one the shell takes
        // the preferred size, otherwise its size is kept.
        Point currentSize = getShell().getSize();
        Point preferredSize = getInitialSize();
        if (preferredSize.y > currentSize.y) {
            getShell().setSize(preferredSize);
        }

        // A full recursive layout is needed so changed exclude flags and visibility take effect.
        for (Control control : getShell().getChildren()) {
            if (control instanceof Composite) {
                ((Composite)control).layout(true, true);
            }
        }
    }

    private void setMode(Mode mode) {
        Button okButton = getButton(IDialogConstants.OK_ID);
        // The default branch is reached only if Mode gains a value not handled here.
        switch (mode) {
            case AUTHENTICATION:
                this.mode = mode;
                ((GridData)label_orgPos.getLayoutData()).exclude = true;
                if(multipleOrgPositionSelectionEnabled){
                    ((GridData)table_orgPos.getLayoutData()).exclude = true;
                } else {
                    ((GridData)combo_orgPos.getLayoutData()).exclude = true;
                }
                okButton.setText(messages.getString("AuthenticateBtn"));
                setMessage(messages.getString("LDMessage1"), false);
                break;
            case ORG_POSITION_SELECTION:
                this.mode = mode;
                ((GridData)label_orgPos.getLayoutData()).exclude = false;
                label_orgPos.setVisible(true);
                if(multipleOrgPositionSelectionEnabled){
                    ((GridData)table_orgPos.getLayoutData()).exclude = false;
                    table_orgPos.setVisible(true);
                } else {
                    ((GridData)combo_orgPos.getLayoutData()).exclude = false;
                    combo_orgPos.setVisible(true);
                }
                okButton.setText(messages.getString("LoginBtn"));
                // Credentials are locked once authenticated, since the later combined login reuses
                // the stored values.
                text_userName.setEnabled(false);
                text_password.setEnabled(false);
                break;
            default:
                throw new IllegalStateException();
        }
        resizeAndLayout();
    }

    void setMessage(String message, boolean isError) {
        label_messageIndicator.setVisible(true);
        final String imgKey;
        if (isError) {
            imgKey = "IMG_OBJS_ERROR_TSK";
        } else {
            imgKey = "IMG_OBJS_INFO_TSK";
        }
        label_messageIndicator.setImage(Images.getImage(imgKey));
        label_messageText.setText(message);
        label_messageText.setVisible(true);
        resizeAndLayout();
    }

    @Override
    protected void okPressed() {
        // The mode is captured before authenticate(), which may switch to ORG_POSITION_SELECTION.
        // The check below must see the mode the button was pressed in.
        Mode currMode = mode;
        Integer orgPosCount = null;
        try {
            if (currMode == Mode.AUTHENTICATION) {
                orgPosCount = authenticate();
            }

            // After an authentication step the dialog stays open unless exactly one org position
            // came back. With one position the selection step is skipped and login continues with
            // what getSelectedOrgPositions() now reports. A count of 0 (empty name, failure or no
            // positions) or more than one returns here, as does a login that authenticate() already
            // completed. In ORG_POSITION_SELECTION mode this always goes on to the combined login.
            if (wasAuthenticationSuccessful || currMode != Mode.ORG_POSITION_SELECTION && (orgPosCount == null || orgPosCount.intValue() != 1)) {
                return;
            }

            try {
                clientSessionFactories = retrieveSessionFactoriesFor(getSelectedOrgPositions());
                wasAuthenticationSuccessful = true;
                super.okPressed();
            } catch (DataSourceException ex) {
                // Both failures leave the dialog open in its current mode with an error message;
                // only data source errors are logged.
                setMessage(messages.getString("LDMessage2"), true);
                logger.log(Level.SEVERE, "The authentication could not be performed. There was an error with the data source.", ex);
            } catch (AuthenticationException e) {
                setMessage(messages.getString("LDMessage3"), true);
            }
        } catch (RuntimeException re){
            WhiteErrorDialogue.openError(getParentShell(), messages.getString("LDAuthFailedTtl"), messages.getString("LDAuthFailedMsg"), re);
            throw re;
        } catch (Error e){
            WhiteErrorDialogue.openError(getParentShell(), messages.getString("LDAuthFailedTtl"), messages.getString("LDAuthFailedMsg"), e);
            throw e;
        }
    }

    private int authenticate() {
        // Only an empty name is rejected; a name of spaces is passed on. Returning 0 keeps
        // okPressed() from continuing.
        if (text_userName.getText().length() == 0) {
            setMessage(messages.getString("LDMessage4"), true);
            text_userName.setFocus();
            return 0;
        }

        userName = text_userName.getText();
        password = text_password.getText();
        setMessage(messages.getString("LDMessage5"), false);
        // Forces immediate update
        getContents().update();

        try {
            NameAppNameHandler handler = new NameAppNameHandler(userName, internalAppName);
            String authMethod;
            byte[] authData;

            // The shared key is used only when the password is empty or null and a key is set.
            // Either secret is sent as UTF-8 bytes.
            if (!StringTools.hasValue(password) && StringTools.hasValue(sharedKey)) {
                // use shared key
                authMethod = "SHARED_UTF-8_KEY";
                authData = sharedKey.getBytes(GlobalProperties.getUtf8Charset());
            } else {
                // use password
                authMethod = "UTF-8_PASSWORD";
                authData = password.getBytes(GlobalProperties.getUtf8Charset());
            }

            List<QualifiedAgent> positions = authentication.authenticate(authMethod, authData, handler);

            // With no org positions, the selection view is shown with OK disabled and the name and
            // password fields disabled, so only Cancel remains.
            if (positions.size() == 0) {
                setMode(Mode.ORG_POSITION_SELECTION);
                getButton(IDialogConstants.OK_ID).setEnabled(false);
                setMessage(messages.getString("LDMessage10"), true);
            } else {
                // Sort order puts positive IDs first, by name with the default-locale collator
                // (null names count as empty). All non-positive IDs follow in descending order,
                // e.g. 0, -3, -4.
                Collections.sort(positions, new Comparator<QualifiedAgent>() {

                    @Override
                    public int compare(QualifiedAgent o1, QualifiedAgent o2) {
                        int ret = 0;
                        long id1 = o1.getOrgPositionID();
                        long id2 = o2.getOrgPositionID();
                        if ((0 < id1) && (0 < id2)) {
                            // both id's are valid >
                            // compare by name
                            String name1 = o1.getOrgPositionName();
                            if (name1 == null) {
                                name1 = "";
                            }
                            String name2 = o2.getOrgPositionName();
                            if (name2 == null) {
                                name2 = "";
                            }

                            ret = Collator.getInstance().compare(name1, name2);
                        } else if ((0 >= id1) && (0 < id2)) {
                            // first id invalid > comes after second
                            ret = 1;
                        } else if ((0 < id1) && (0 >= id2)) {
                            // second id invalid > comes after first
                            ret = -1;
                        } else {
                            // Negated so larger IDs come first: compare(-3, -4) yields -1.
                            ret = -Long.compare(id1, id2);
                        }

                        return ret;
                    }
                });

                if (orgPositionSelectionEnabled) {
                    if(multipleOrgPositionSelectionEnabled){
                        setMessage(messages.getString("LDMessage6"), false);
                        // Every position starts checked, apart from the exceptions below.
                        tableViewer_orgPos.setInput(positions);
                        tableViewer_orgPos.setAllChecked(true);
                        // the special agents with the IDs -4 and -3 are not checked initially
                        for (QualifiedAgent qualifiedAgent : positions) {
                            if(-4L == qualifiedAgent.getOrgPositionID() || -3L == qualifiedAgent.getOrgPositionID()) {
                                tableViewer_orgPos.setChecked(qualifiedAgent, false);
                            }
                        }
                    } else {
                        setMessage(messages.getString("LDMessage7"), false);
                        comboViewer_orgPos.setInput(positions);
                        // The first position after sorting is preselected.
                        comboViewer_orgPos.setSelection(new StructuredSelection(positions.get(0)));
                    }
                    setMode(Mode.ORG_POSITION_SELECTION);
                } else {
                    // With selection disabled, factories for all positions are retrieved and the
                    // dialog closes right away.
                    clientSessionFactories = retrieveSessionFactoriesFor(positions);
                    wasAuthenticationSuccessful = true;
                    super.okPressed();
                }
            }
            return positions.size();

        } catch (DataSourceException ex) {
            setMessage(messages.getString("LDMessage8"), true);
            logger.log(Level.SEVERE, "The authentication could not be performed.There was an error with the data source.", ex);
        } catch (AuthenticationException ex) {
            text_userName.setFocus();
            // After a failed authentication the next successful one always shows the org position
            // selection, even if it was disabled before.
            orgPositionSelectionEnabled = true;
            String msg = messages.getString("LDMessage9");
            if (ex.getMessage() != null) {
                msg += "\n\n(" + ex.getMessage() + ")";
            }
            setMessage(msg, true);
        }

        return 0;
    }

    private ClientSessionFactory[] retrieveSessionFactoriesFor(List<QualifiedAgent> orgPositions) throws AuthenticationException, DataSourceException {
        // userSessionID stays null if setUserSessionID was never called.
        NameOrgPosSesIDAppNameHandler handler = new NameOrgPosSesIDAppNameHandler(orgPositions, internalAppName, userSessionID);
        String authMethod;
        byte[] authData;

        // Same credential choice as in authenticate(). userName and password here are the values
        // stored by authenticate(), which the disabled text fields can no longer change.
        if (!StringTools.hasValue(password) && StringTools.hasValue(sharedKey)) {
            // use shared key
            authMethod = "SHARED_UTF-8_KEY";
            authData = sharedKey.getBytes(GlobalProperties.getUtf8Charset());
        } else {
            // use password
            authMethod = "UTF-8_PASSWORD";
            authData = password.getBytes(GlobalProperties.getUtf8Charset());
        }

        return authentication.authenticateCombined(authMethod, authData, handler);
    }

    /**
     * AUTHENTICATION asks for name and password; ORG_POSITION_SELECTION shows the table or combo
     * and locks the credentials.
     */
    private enum Mode {
        AUTHENTICATION, ORG_POSITION_SELECTION
    }

    /**
     * Shared by the table and the combo; each element must be a QualifiedAgent.
     */
    static class OrgPositionLabelProvider extends LabelProvider {

        @Override
        public String getText(Object element) {
            QualifiedAgent qa = (QualifiedAgent)element;
            // E.g. name "Clerk" with ID 12 gives "Clerk (12)"; a null name shows as "null (12)".
            return qa.getOrgPositionName() + " (" + qa.getOrgPositionID() + ")";
        }
    }

}
