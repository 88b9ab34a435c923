package de.bellero.adept2.ui.login;

import de.bellero.adept2.base.security.Authentication;
import de.bellero.adept2.base.security.AuthenticationException;
import de.bellero.adept2.base.security.callbackhandler.NameAppNameHandler;
import de.bellero.adept2.base.security.callbackhandler.NameOrgPosSesIDAppNameHandler;
import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.ui.statushandling.WhiteErrorDialogue;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.StreamTools;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.i18n.Messages;
import de.bellero.adept2.util.io.IoTools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.text.Collator;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import nl.LoginDialogueMessagesLoader;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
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
 * This is the login dialogue window which prompts the user for credentials.
 * After the credentials have been checked, it switches to a mode where the
 * user selects their organisation position(s).
 */
public class LoginDialogue extends Dialog {

	/**
	 * As the sole initial position, this selects the first position after sorting.
	 */
	public static final Collection<Long> FIRST_ORG_POSITION = Collections.singleton( Long.MIN_VALUE );

	/**
	 * As the sole initial position, this selects the position only when exactly one is returned.
	 */
	public static final Collection<Long> SOLE_ORG_POSITION = Collections.singleton( Long.MAX_VALUE );

	/**
	 * No filter: all positions are listed and checked, except -3 and -4.
	 */
	public static final Collection<Long> ALL_ORG_POSITIONS = null;

	/**
	 * The logger
	 */
	protected final Logger logger = LoggerTools.getLogger( this );

	final Messages messages;

	/**
	 * Initial user name value or user entered user name
	 */
	private String userName;

	/**
	 * Initial password or user entered password
	 */
	private String password;

	/**
	 * Initial shared key
	 */
	private String sharedKey;

	/**
	 * Tells whether sharedKey holds a Base64 CSF rather than a plain shared key.
	 */
	private boolean isCsf;

	/**
	 * Decoded CSF bytes, filled on first use from sharedKey.
	 */
	private byte[] csf;

	/**
	 * Initial org position IDs mapped to their position in the preferred order
	 * or <code>null</code> for no initial value.
	 */
	private Map<Long, Integer> orgPos;

	/**
	 * Indicator whether org position selection is allowed
	 */
	private boolean orgPositionSelectionEnabled;

	/**
	 * Indicator whether multiple org position selection is allowed
	 */
	private boolean multipleOrgPositionSelectionEnabled;

	/**
	 * Indicator whether (user name and password) or shared key provided
	 * credentials should be automatically used to try to log on
	 */
	private boolean autoLogon;

	private boolean printAuthenticated;

	/**
	 * The current step. It decides what okPressed does.
	 */
	private Mode mode;

	private boolean wasAuthenticationSuccessful;

	/**
	 * Set by the second authentication step. Index 0 is returned by getClientSessionFactory().
	 */
	private ClientSessionFactory[] clientSessionFactories;

	/**
	 * User name field
	 */
	Text text_userName;

	/**
	 * Password field
	 */
	Text text_password;

	/**
	 * Organisation position field label
	 */
	private Label label_orgPos;

	/**
	 * Organisation position combo
	 */
	private Combo combo_orgPos;
	private ComboViewer comboViewer_orgPos;

	/**
	 * Organisation position table
	 */
	private Table table_orgPos;
	CheckboxTableViewer tableViewer_orgPos;

	/**
	 * The indicator image of the status message
	 */
	private Label label_messageIndicator;

	/**
	 * The label for the status and error messages shown on the page.
	 */
	private Label label_messageText;

	/**
	 * The authentication service
	 */
	private final Authentication authentication;

	private final String appName;
	private final String internalAppName;

	private String userSessionID;

	public LoginDialogue( Shell parentShell, Authentication authentication, String appName, String internalAppName ) {
		super( parentShell );
		this.authentication = authentication;
		this.messages = LoginDialogueMessagesLoader.forLocale( Locale.getDefault() );
		// By default the first position in sort order is preselected.
		this.orgPos = Collections.singletonMap( Long.MIN_VALUE, 0 );
		this.orgPositionSelectionEnabled = true;
		this.multipleOrgPositionSelectionEnabled = true;
		this.autoLogon = false;
		this.mode = Mode.AUTHENTICATION;
		this.wasAuthenticationSuccessful = false;
		this.appName = appName;
		this.internalAppName = internalAppName;
		setShellStyle( getShellStyle() | SWT.ON_TOP );
	}

	/**
	 * Sets the initial user name.
	 * 
	 * @param userName
	 *            The user name to prefill field.
	 */
	public void setInitialUserName( String userName ) {
		this.setInitialUserName( userName, false );
	}

	/**
	 * Sets the initial user name and whether an automatic login should be
	 * tried.
	 * 
	 * @param userName
	 *            The user name to prefill field.
	 * @param tryAutoLogon
	 *            Whether an automatic login should be tried
	 */
	public void setInitialUserName( String userName, boolean tryAutoLogon ) {
		this.userName = userName;
		this.autoLogon = tryAutoLogon;
	}

	/**
	 * Sets the initial password.
	 * 
	 * @param password
	 *            the password to prefill field.
	 */
	public void setInitialPassword( String password ) {
		this.password = password;
	}

	public void setSharedKey( String sharedKey ) {
		this.sharedKey = sharedKey;
		this.isCsf = false;
	}

	public void setCsf( String csf ) {
		this.sharedKey = csf;
		this.isCsf = true;
	}

	/**
	 * Sets the organisation position IDs to preselect and to filter the list to
	 * after authentication. Their order determines the sort order of the
	 * organisation positions. {@code Long.MIN_VALUE}
	 * ({@link #FIRST_ORG_POSITION}) as sole value selects the first
	 * organisation position, {@code Long.MAX_VALUE} ({@link #SOLE_ORG_POSITION})
	 * as sole value selects the only organisation position if there is exactly
	 * one. To find out if authentication was successful, use
	 * {@link #wasAuthenticationSuccessful()}.
	 * 
	 * @param orgPos
	 *            An array of organisation position IDs or {@code null} for no
	 *            filter.
	 */
	public void setInitialOrgPositions( long... orgPos ) {
		// Duplicate IDs keep their first index. An empty array gives an empty map, which filters
		// out every position, so nothing is preselected.
		if ( null == orgPos ) {
			this.orgPos = null;
		}
		else if ( 0 < orgPos.length ) {
			final Map<Long, Integer> m = new HashMap<>( orgPos.length );
			for ( int i = 0; orgPos.length > i; i++ ) {
				m.putIfAbsent( orgPos[ i ], i );
			}
			this.orgPos = Collections.unmodifiableMap( m );
		}
		else {
			this.orgPos = Collections.emptyMap();
		}
	}

	/**
	 * Sets the organisation position IDs to preselect and to filter the list to
	 * after authentication. Their order determines the sort order of the
	 * organisation positions. {@code Long.MIN_VALUE}
	 * ({@link #FIRST_ORG_POSITION}) as sole value selects the first
	 * organisation position, {@code Long.MAX_VALUE} ({@link #SOLE_ORG_POSITION})
	 * as sole value selects the only organisation position if there is exactly
	 * one. To find out if authentication was successful, use
	 * {@link #wasAuthenticationSuccessful()}.
	 * 
	 * @param orgPos
	 *            A collection of organisation position IDs or {@code null}
	 *            ({@link #ALL_ORG_POSITIONS}) for no filter.
	 */
	public void setInitialOrgPositions( Collection<Long> orgPos ) {
		// As with the array variant, duplicates keep their first index and an empty collection
		// preselects nothing.
		if ( null != orgPos ) {
			final Map<Long, Integer> m = new HashMap<>( orgPos.size() );
			int i = 0;
			for ( Long op : orgPos ) {
				m.putIfAbsent( op, i++ );
			}
			this.orgPos = Collections.unmodifiableMap( m );
		}
		else {
			this.orgPos = null;
		}
	}

	/**
	 * Indicates whether the dialogue window shall allow the user to select the
	 * organisation position. Default <code>true</code>.
	 * 
	 * @param enabled
	 *            <code>true</code> if organisation position selection is
	 *            allowed; <code>false</code> otherwise.
	 */
	public void setOrgPositionSelectionEnabled( boolean enabled ) {
		this.orgPositionSelectionEnabled = enabled;
	}

	/**
	 * Indicates whether selecting multiple organisation positions is permitted.
	 * Default <code>true</code>.
	 * 
	 * @param enabled
	 *            <code>true</code> if multiple selection of organisation
	 *            positions is allowed; <code>false</code> otherwise.
	 */
	public void setMultipleOrgPositionSelectionEnabled( boolean enabled ) {
		this.multipleOrgPositionSelectionEnabled = enabled;
	}

	public void setUserSessionID( String userSessionID ) {
		this.userSessionID = userSessionID;
	}

	/**
	 * Whether the authenticated agents should be printed. Default is
	 * {@code false}.
	 * 
	 * @param print
	 *            {@code true} if the authentication should be printed to
	 *            {@code System.out}.
	 */
	public void setPrintAuthenticated( boolean print ) {
		printAuthenticated = print;
	}

	/**
	 * Sets whether the provided credentials are used to log on automatically.
	 * This requires a user name and a password or a shared key to be set.
	 *
	 * @deprecated Use {@link #setInitialUserName(String, boolean)}.
	 * @param changeOrgPositionLoginMode
	 *            Whether to log on automatically.
	 */
	@Deprecated( since = "16.0.0", forRemoval = true )
	public void setChangeOrgPositionLoginMode( boolean changeOrgPositionLoginMode ) {
		if ( changeOrgPositionLoginMode ) {
			// Auto-logon needs a user name and either a password or a shared key.
			if ( null == userName || ( null == password && null == sharedKey ) ) {
				throw new IllegalStateException( "changeOrgPositionLoginMode may only be true when both a user name and password or a shared key have been set!" );
			}
			autoLogon = true;
		}
		else {
			autoLogon = false;
		}
	}

	/**
	 * Gets the user name.
	 * 
	 * @return The user name which has been entered by user or provided on input.
	 * @throws IllegalStateException
	 *             If authentication wasn't successful.
	 */
	public String getUserName() {
		ensureAuthenticationSuccessful();
		return userName;
	}

	/**
	 * Gets the user password.
	 * 
	 * @return The user password which has been entered by user or provided on
	 *     input.
	 * @throws IllegalStateException
	 *             If authentication wasn't successful.
	 */
	public String getPassword() {
		ensureAuthenticationSuccessful();
		return password;
	}

	/**
	 * Gets the first client session factory.
	 * 
	 * @return The client session factory that can be used to create client
	 *     sessions.
	 * @throws IllegalStateException
	 *             If authentication wasn't successful.
	 */
	public ClientSessionFactory getClientSessionFactory() {
		ensureAuthenticationSuccessful();
		return clientSessionFactories[ 0 ];
	}

	/**
	 * Gets the list of client session factories.
	 * 
	 * @return The client session factories that can be used to create client
	 *     sessions.
	 * @throws IllegalStateException
	 *             If authentication wasn't successful.
	 */
	public ClientSessionFactory[] getClientSessionFactories() {
		ensureAuthenticationSuccessful();
		// A copy, so callers cannot replace entries in the stored array.
		return clientSessionFactories.clone();
	}

	/**
	 * Whether authentication was successful.
	 * 
	 * @return {@code true} if authentication was successful.
	 */
	public boolean wasAuthenticationSuccessful() {
		return wasAuthenticationSuccessful;
	}

	private void ensureAuthenticationSuccessful() {
		if ( !wasAuthenticationSuccessful() ) {
			throw new IllegalStateException( "Authentication wasn't successful!" );
		}
	}

	@Override
	protected void configureShell( Shell shell ) {
		super.configureShell( shell );

		String title = this.messages.getString( "LoginTitle" );
		title = String.format( title, this.appName );

		if ( null != title ) {
			shell.setText( title );
		}
	}

	@Override
	public void create() {
		super.create();

		// Auto-logon runs only after super.create() has built the widgets, since authenticate()
		// updates them.
		if ( null != userName && ( null != password || null != sharedKey ) && autoLogon ) {
			this.authenticate();
		}
		else {
			this.adaptUiToMode( Mode.AUTHENTICATION );
		}
	}

	public boolean tryUiLessAuthentication() {
		// UI-less logon needs preset credentials, autoLogon, no created dialogue contents, and
		// disabled position selection, because the selection step needs widgets.
		if ( null != userName && ( null != password || null != sharedKey ) && autoLogon && null == this.buttonBar && !orgPositionSelectionEnabled ) {
			this.authenticate();
		}
		return wasAuthenticationSuccessful();
	}

	@Override
	protected void createButtonsForButtonBar( Composite parent ) {
		// The OK button switches between these two labels, so it is created with the longer one
		// (by character count) to leave room for both.
		final String[] okButtonPrototypes = new String[] { messages.getString( "AuthenticateBtn" ), messages.getString( "LoginBtn" ) };
		String longestPrototype = "";

		for ( String proto : okButtonPrototypes ) {
			if ( proto.length() > longestPrototype.length() ) {
				longestPrototype = proto;
			}
		}

		createButton( parent, IDialogConstants.OK_ID, longestPrototype, true );
		createButton( parent, IDialogConstants.CANCEL_ID, messages.getString( "CancelBtn" ), false );
	}

	@Override
	protected Control createDialogArea( Composite parent ) {
		Composite dialogueArea = (Composite) super.createDialogArea( parent );
		final GridLayout layout = (GridLayout) dialogueArea.getLayout();
		layout.marginWidth = 20;
		layout.marginHeight = 15;
		layout.numColumns = 2;

		// A temporary label measures the widest left-column text. This lets the left column keep
		// its width when the organisation position label appears later.
		final String[] prototypes = new String[] { messages.getString( "UsernameLbl" ), messages.getString( "PasswordLbl" ), messages.getString( "OrgPosLbl" ), messages.getString( "OrgPosnLbl" ) };
		int preferredLeftColumnLabelWidth = 0;

		final Label dummy = new Label( dialogueArea, SWT.NONE );

		for ( String prototype : prototypes ) {
			dummy.setText( prototype );
			final int width = dummy.computeSize( SWT.DEFAULT, SWT.DEFAULT ).x;
			if ( width > preferredLeftColumnLabelWidth ) {
				preferredLeftColumnLabelWidth = width;
			}
		}
		// Disposed so it does not take up a grid cell ahead of the real labels.
		dummy.dispose();

		final Label label_userName = new Label( dialogueArea, SWT.NONE );
		GridData layoutData = new GridData( SWT.FILL, SWT.FILL, false, false );
		layoutData.verticalAlignment = SWT.CENTER;
		layoutData.widthHint = preferredLeftColumnLabelWidth;
		label_userName.setLayoutData( layoutData );
		label_userName.setText( messages.getString( "UsernameLbl" ) );

		text_userName = new Text( dialogueArea, SWT.SINGLE | SWT.BORDER );
		layoutData = new GridData( SWT.FILL, SWT.FILL, false, false );
		layoutData.widthHint = 200;
		text_userName.setLayoutData( layoutData );
		text_userName.setTextLimit( 100 );

		if ( null != userName ) {
			text_userName.setText( userName );
			text_userName.selectAll();
		}

		text_userName.addModifyListener( new ModifyListener() {
			@Override
			public void modifyText( ModifyEvent e ) {
				setMessage( messages.getString( "LDMessage1" ), false );
			}
		} );

		text_userName.addFocusListener( new FocusAdapter() {
			@Override
			public void focusGained( FocusEvent e ) {
				text_userName.selectAll();
			}
		} );

		final Label label_password = new Label( dialogueArea, SWT.NONE );
		layoutData = new GridData( SWT.FILL, SWT.FILL, false, false );
		layoutData.verticalAlignment = SWT.CENTER;
		layoutData.widthHint = preferredLeftColumnLabelWidth;
		label_password.setLayoutData( layoutData );
		label_password.setText( messages.getString( "PasswordLbl" ) );

		text_password = new Text( dialogueArea, SWT.SINGLE | SWT.BORDER | SWT.PASSWORD );
		layoutData = new GridData( SWT.FILL, SWT.FILL, false, false );
		layoutData.widthHint = 200;
		text_password.setLayoutData( layoutData );
		text_password.setTextLimit( 50 );

		text_password.addModifyListener( new ModifyListener() {
			@Override
			public void modifyText( ModifyEvent e ) {
				setMessage( messages.getString( "LDMessage1" ), false );
			}
		} );

		text_password.addFocusListener( new FocusAdapter() {
			@Override
			public void focusGained( FocusEvent e ) {
				text_password.selectAll();
			}
		} );

		if ( multipleOrgPositionSelectionEnabled ) {
			label_orgPos = new Label( dialogueArea, SWT.NONE );
			layoutData = new GridData( SWT.FILL, SWT.FILL, false, false );
			layoutData.verticalAlignment = SWT.TOP;
			layoutData.widthHint = preferredLeftColumnLabelWidth;
			// Excluded and hidden until ORG_POSITION_SELECTION. Exclude removes it from the
			// layout, and setVisible hides it.
			layoutData.exclude = true;
			label_orgPos.setLayoutData( layoutData );
			label_orgPos.setText( messages.getString( "OrgPosnLbl" ) );
			label_orgPos.setVisible( false );

			table_orgPos = new Table( dialogueArea, SWT.BORDER | SWT.FULL_SELECTION | SWT.CHECK );
			layoutData = new GridData( SWT.FILL, SWT.FILL, false, false );
			layoutData.exclude = true;
			table_orgPos.setLayoutData( layoutData );
			table_orgPos.setVisible( false );

			tableViewer_orgPos = new CheckboxTableViewer( table_orgPos );
			tableViewer_orgPos.setContentProvider( new ArrayContentProvider() );
			tableViewer_orgPos.setLabelProvider( new OrgPositionLabelProvider() );

			tableViewer_orgPos.addCheckStateListener( new ICheckStateListener() {

				@Override
				public void checkStateChanged( CheckStateChangedEvent event ) {
					setMessage( messages.getString( "LDMessage6" ), tableViewer_orgPos.getCheckedElements().length <= 0 );
					// OK is enabled only while at least one position is checked.
					getButton( IDialogConstants.OK_ID ).setEnabled( tableViewer_orgPos.getCheckedElements().length > 0 );
				}
			} );
		}
		else {
			label_orgPos = new Label( dialogueArea, SWT.NONE );
			layoutData = new GridData( SWT.FILL, SWT.FILL, false, false );
			layoutData.verticalAlignment = SWT.CENTER;
			layoutData.widthHint = preferredLeftColumnLabelWidth;
			layoutData.exclude = true;
			label_orgPos.setLayoutData( layoutData );
			label_orgPos.setText( messages.getString( "OrgPosLbl" ) );
			label_orgPos.setVisible( false );

			combo_orgPos = new Combo( dialogueArea, SWT.DROP_DOWN | SWT.READ_ONLY );
			layoutData = new GridData( SWT.FILL, SWT.FILL, false, false );
			layoutData.exclude = true;
			combo_orgPos.setLayoutData( layoutData );
			combo_orgPos.setVisible( false );

			comboViewer_orgPos = new ComboViewer( combo_orgPos );
			comboViewer_orgPos.setContentProvider( new ArrayContentProvider() );
			comboViewer_orgPos.setLabelProvider( new OrgPositionLabelProvider() );

			comboViewer_orgPos.addSelectionChangedListener( new ISelectionChangedListener() {

				@Override
				public void selectionChanged( SelectionChangedEvent event ) {
					setMessage( messages.getString( "LDMessage7" ), event.getSelection() == null );
					getButton( IDialogConstants.OK_ID ).setEnabled( event.getSelection() != null );
				}
			} );
		}

		// separator between the input fields and the message area
		final Label label_spacer = new Label( dialogueArea, SWT.SEPARATOR | SWT.HORIZONTAL );
		layoutData = new GridData( SWT.FILL, SWT.FILL, false, false );
		layoutData.heightHint = 10;
		layoutData.horizontalSpan = 2;
		label_spacer.setLayoutData( layoutData );

		final Composite errorGroup = new Composite( dialogueArea, SWT.NONE );
		layoutData = new GridData( SWT.FILL, SWT.FILL, true, false );
		layoutData.horizontalSpan = 2;
		errorGroup.setLayoutData( layoutData );
		final GridLayout errorLayout = new GridLayout( 2, false );
		errorLayout.marginWidth = 0;
		errorLayout.marginHeight = 0;
		errorGroup.setLayout( errorLayout );

		label_messageIndicator = new Label( errorGroup, SWT.NONE );
		label_messageIndicator.setImage( Images.getImage( "IMG_OBJS_ERROR_TSK" ) );
		layoutData = new GridData( SWT.FILL, SWT.FILL, false, false );
		layoutData.verticalAlignment = SWT.TOP;
		label_messageIndicator.setLayoutData( layoutData );

		label_messageText = new Label( errorGroup, SWT.WRAP );
		layoutData = new GridData( SWT.FILL, SWT.FILL, true, false );
		layoutData.widthHint = 200;
		label_messageText.setLayoutData( layoutData );
		// Gives the wrapping label content while the initial dialogue size is computed. create()
		// replaces it with a real message.
		label_messageText.setText( "This is just a dummy text. This is just a dummy text." );

		// The password is set only here, after the message labels exist. setText fires the modify
		// listener, which calls setMessage on those labels.
		if ( null != password ) {
			text_password.setText( password );
		}

		return dialogueArea;

	}

	private List<QualifiedAgent> getSelectedOrgPositions() {
		final List<QualifiedAgent> ret;

		if ( multipleOrgPositionSelectionEnabled ) {
			final Object[] elements = tableViewer_orgPos.getCheckedElements();
			ret = Arrays
				.stream( elements )
				.map( QualifiedAgent.class::cast )
				.collect( Collectors.toUnmodifiableList() );
		}
		else {
			final StructuredSelection selection = (StructuredSelection) comboViewer_orgPos.getSelection();
			// getFirstElement gives null for an empty selection, which yields an empty list.
			final QualifiedAgent selQa = (QualifiedAgent) selection.getFirstElement();
			ret = ( null != selQa ) ? Collections.singletonList( selQa ) : Collections.emptyList();
		}

		return ret;
	}

	/**
	 * The shell only grows to the preferred height and never shrinks. Then every child composite
	 * is laid out again so the excluded controls are taken in or left out.
	 */
	private void resizeAndLayout() {
		final Point currentSize = getShell().getSize();
		final Point preferredSize = this.getInitialSize();

		if ( preferredSize.y > currentSize.y ) {
			getShell().setSize( preferredSize );
		}

		for ( Control control : getShell().getChildren() ) {
			if ( control instanceof Composite ) {
				( (Composite) control ).layout( true, true );
			}
		}
	}

	/**
	 * This switches between the two steps. In the selection step the credential fields are
	 * disabled, so the positions shown always belong to the entered user.
	 */
	private void adaptUiToMode( Mode mode ) {
		final Button okButton = getButton( IDialogConstants.OK_ID );

		switch ( mode ) {

			case AUTHENTICATION:
				this.mode = mode;
				( (GridData) label_orgPos.getLayoutData() ).exclude = true;
				if ( multipleOrgPositionSelectionEnabled ) {
					( (GridData) table_orgPos.getLayoutData() ).exclude = true;
				}
				else {
					( (GridData) combo_orgPos.getLayoutData() ).exclude = true;
				}
				okButton.setText( messages.getString( "AuthenticateBtn" ) );
				setMessage( messages.getString( "LDMessage1" ), false );
				break;

			case ORG_POSITION_SELECTION:
				this.mode = mode;
				( (GridData) label_orgPos.getLayoutData() ).exclude = false;
				label_orgPos.setVisible( true );
				if ( multipleOrgPositionSelectionEnabled ) {
					( (GridData) table_orgPos.getLayoutData() ).exclude = false;
					table_orgPos.setVisible( true );
				}
				else {
					( (GridData) combo_orgPos.getLayoutData() ).exclude = false;
					combo_orgPos.setVisible( true );
				}
				okButton.setText( messages.getString( "LoginBtn" ) );
				text_userName.setEnabled( false );
				text_password.setEnabled( false );
				break;

			default:
				throw new IllegalStateException();
		}

		this.resizeAndLayout();
	}

	/**
	 * This relayouts after every message, because wrapped text may change the required height.
	 */
	void setMessage( String message, boolean isError ) {
		label_messageIndicator.setVisible( true );

		final String imgKey;
		if ( isError ) {
			imgKey = "IMG_OBJS_ERROR_TSK";
		}
		else {
			imgKey = "IMG_OBJS_INFO_TSK";
		}
		label_messageIndicator.setImage( Images.getImage( imgKey ) );

		label_messageText.setText( message );
		label_messageText.setVisible( true );

		this.resizeAndLayout();
	}

	@Override
	protected void okPressed() {
		// The mode is captured before authenticate(), because authenticate() may switch to
		// ORG_POSITION_SELECTION. Reading this.mode afterwards would run the second step on the
		// same click for any count.
		final Mode currMode = this.mode;

		try {
			Integer orgPosCount = null;
			if ( Mode.AUTHENTICATION == currMode ) {
				orgPosCount = this.authenticate();
			}
			// This runs either on a click in the selection step, or right after the first step
			// when exactly one position was offered and no direct logon already happened.
			if ( Mode.ORG_POSITION_SELECTION == currMode || ( null != orgPosCount && 1 == orgPosCount.intValue() && !wasAuthenticationSuccessful() && !this.getSelectedOrgPositions().isEmpty() ) ) {
				try {
					this.authenticate( this.getSelectedOrgPositions() );
					super.okPressed();
				}
				catch ( DataSourceException ex ) {
					setMessage( messages.getString( "LDMessage2" ), true );
					logger.log( Level.SEVERE, "The authentication could not be performed. "
							+ "There was an error with the data source.", ex );
				}
				catch ( AuthenticationException e ) {
					setMessage( messages.getString( "LDMessage3" ), true );
				}
			}
		}
		catch ( RuntimeException re ) {
			WhiteErrorDialogue.openError( this.getParentShell(), this.messages.getString( "LDAuthFailedTtl" ), this.messages.getString( "LDAuthFailedMsg" ), re );
			throw re;
		}
		catch ( Error e ) {
			WhiteErrorDialogue.openError( this.getParentShell(), this.messages.getString( "LDAuthFailedTtl" ), this.messages.getString( "LDAuthFailedMsg" ), e );
			throw e;
		}
	}

	/**
	 * This method fetches the user entry and triggers the authentication via
	 * the registered authentication service.
	 * 
	 * @return The number of organisation positions found for the credentials,
	 *     0 if the authentication failed.
	 */
	private int authenticate() {
		// A null button bar means no widgets exist (the UI-less path), so the preset userName and
		// password are used as they are.
		if ( null != buttonBar ) {
			if ( text_userName.getText().length() == 0 ) {
				setMessage( messages.getString( "LDMessage4" ), true );
				text_userName.setFocus();
				return 0;
			}

			userName = text_userName.getText();
			password = text_password.getText();

			setMessage( messages.getString( "LDMessage5" ), false );

			// Repaints now so the progress message appears before the blocking call below.
			this.getContents().update();
		}

		try {
			final NameAppNameHandler handler = new NameAppNameHandler( userName, internalAppName );
			final String authMethod;
			final byte[] authData;
			// The shared key or CSF is used only when the password has no value. Any password
			// takes precedence.
			if ( !StringTools.hasValue( password ) && StringTools.hasValue( sharedKey ) ) {
				if ( isCsf ) {
					authMethod = "SerialisedClientSessionFactory";

					// The Base64 CSF is decoded once and cached in csf, so the second
					// authentication step reuses the same bytes.
					if ( null == csf ) {
						try ( final IoTools.Quiet<ByteArrayOutputStream> qBaos = IoTools.quiet( this.logger, new ByteArrayOutputStream() ) ) {
							try ( final IoTools.Quiet<InputStream> qIs = IoTools.quiet( this.logger, StreamTools.fromBase64( sharedKey ) ) ) {
								qIs.getWrapped().transferTo( qBaos.getWrapped() );
							}
							csf = qBaos.getWrapped().toByteArray();
						}
						catch ( IOException ioe ) {
							throw new UncheckedIOException( ioe );
						}
					}
					authData = csf;
				}
				else {
					authMethod = "SHARED_UTF-8_KEY";
					authData = sharedKey.getBytes( StandardCharsets.UTF_8 );
				}
			}
			else {
				authMethod = "UTF-8_PASSWORD";
				authData = password.getBytes( StandardCharsets.UTF_8 );
			}
			List<QualifiedAgent> qas = this.authentication.authenticate( authMethod, authData, handler );

			// No positions for valid credentials: the selection view is shown empty with OK
			// disabled. Nothing happens UI-less, and the method returns 0.
			if ( qas.isEmpty() ) {
				if ( null != buttonBar ) {
					this.adaptUiToMode( Mode.ORG_POSITION_SELECTION );
					getButton( IDialogConstants.OK_ID ).setEnabled( false );
					setMessage( messages.getString( "LDMessage10" ), true );
				}
			}
			else {
				// Sorts preferred IDs first, in their given order, then positive IDs ascending,
				// then non-positive IDs from 0 downwards, with ties broken by locale collation of
				// the names (null counts as ""). For example, with orgPos {42→0, 7→1} the IDs 5,
				// 7, 42, -3, 0 sort as 42, 7, 5, 0, -3.
				Collections.sort( qas, new Comparator<QualifiedAgent>() {

					@Override
					public int compare( QualifiedAgent o1, QualifiedAgent o2 ) {
						int ret = 0;

						long id1 = o1.getOrgPositionID();
						long id2 = o2.getOrgPositionID();
						boolean id1Neg = false;
						boolean id2Neg = false;

						if ( null != orgPos ) {
							if ( orgPos.containsKey( id1 ) ) {
								// A preferred ID becomes Long.MIN_VALUE + 1 + its index, which is
								// below any other key, so the preferred order wins.
								id1 = Long.MIN_VALUE + 1 + orgPos.get( id1 );
							}
							else if ( 0 >= id1 ) {
								// Adding Long.MAX_VALUE to a value ≤ 0 cannot overflow (0 becomes
								// MAX_VALUE, Long.MIN_VALUE becomes -1). The flag marks the ID as
								// belonging to the trailing group.
								id1 += Long.MAX_VALUE;
								id1Neg = true;
							}

							if ( orgPos.containsKey( id2 ) ) {
								id2 = Long.MIN_VALUE + 1 + orgPos.get( id2 );
							}
							else if ( 0 >= id2 ) {
								id2 += Long.MAX_VALUE;
								id2Neg = true;
							}
						}
						else {
							if ( 0 >= id1 ) {
								id1 += Long.MAX_VALUE;
								id1Neg = true;
							}
							if ( 0 >= id2 ) {
								id2 += Long.MAX_VALUE;
								id2Neg = true;
							}
						}

						// If only one ID is non-positive, it is pushed to Long.MAX_VALUE so it
						// sorts after the other.
						if ( id1Neg ^ id2Neg ) {
							if ( id1Neg ) {
								id1 = Long.MAX_VALUE;
							}
							else {
								id2 = Long.MAX_VALUE;
							}
						}
						else if ( id1Neg && id2Neg ) {
							// This undoes the shift and yields -id, so 0 → 0, -3 → 3 and -4 → 4,
							// which orders 0, -3, -4.
							id1 = Long.MAX_VALUE - id1;
							id2 = Long.MAX_VALUE - id2;
						}

						if ( id1 < id2 ) {
							ret = -1;
						}
						else if ( id1 > id2 ) {
							ret = 1;
						}
						else {
							String name1 = o1.getOrgPositionName();
							name1 = null != name1 ? name1 : "";
							String name2 = o2.getOrgPositionName();
							name2 = null != name2 ? name2 : "";
							ret = Collator.getInstance().compare( name1, name2 );
						}

						return ret;
					}
				} );

				final List<QualifiedAgent> filteredQas;
				if ( null == orgPos ) {
					filteredQas = qas;
				}
				else if ( orgPos.isEmpty() ) {
					filteredQas = Collections.emptyList();
				}
				else if ( 1 == orgPos.size() ) {
					final long preSelected = orgPos.keySet().iterator().next();
					// && binds tighter than ||, so Long.MIN_VALUE always takes the first sorted
					// position, while Long.MAX_VALUE takes it only when exactly one position came
					// back. Otherwise only an agent with exactly that ID matches.
					if ( Long.MIN_VALUE == preSelected || Long.MAX_VALUE == preSelected && 1 == qas.size() ) {
						filteredQas = Collections.singletonList( qas.get( 0 ) );
					}
					else {
						filteredQas = qas
							.stream()
							.filter( qa -> preSelected == qa.getOrgPositionID() )
							.collect( Collectors.toUnmodifiableList() );
					}
				}
				else {
					filteredQas = qas
						.stream()
						.filter( qa -> orgPos.containsKey( qa.getOrgPositionID() ) )
						.collect( Collectors.toUnmodifiableList() );
				}

				// The selection step is shown when it is enabled or when the filter left nothing.
				// Only otherwise does the logon finish here with the filtered positions. Without a
				// button bar, the shown branch does nothing and the dialogue stays
				// unauthenticated.
				if ( orgPositionSelectionEnabled || filteredQas.isEmpty() ) {
					if ( null != buttonBar ) {
						if ( multipleOrgPositionSelectionEnabled ) {
							// The viewer always lists every returned position. The filter and
							// orgPos only decide which ones start checked or selected.
							tableViewer_orgPos.setInput( qas );
							int checkedCount = 0;

							if ( null == orgPos ) {
								tableViewer_orgPos.setAllChecked( true );
								checkedCount = qas.size();
								// leave the org positions -3 and -4 unchecked
								for ( QualifiedAgent qa : qas ) {
									if ( -4 == qa.getOrgPositionID() || -3 == qa.getOrgPositionID() ) {
										tableViewer_orgPos.setChecked( qa, false );
										checkedCount--;
									}
								}
							}
							else if ( 1 != orgPos.size() ) {
								for ( QualifiedAgent qa : qas ) {
									final boolean selectOrgPos = orgPos.containsKey( qa.getOrgPositionID() );
									tableViewer_orgPos.setChecked( qa, selectOrgPos );
									if ( selectOrgPos ) {
										checkedCount++;
									}
								}
							}
							else {
								final long preSelected = orgPos.keySet().iterator().next();
								if ( Long.MIN_VALUE == preSelected || Long.MAX_VALUE == preSelected && 1 == qas.size() ) {
									tableViewer_orgPos.setChecked( qas.get( 0 ), true );
									checkedCount = 1;
								}
								else {
									for ( QualifiedAgent qa : qas ) {
										final boolean selectOrgPos = preSelected == qa.getOrgPositionID();
										tableViewer_orgPos.setChecked( qa, selectOrgPos );
										if ( selectOrgPos ) {
											checkedCount++;
										}
									}
								}
							}
							getButton( IDialogConstants.OK_ID ).setEnabled( checkedCount > 0 );
							setMessage( messages.getString( "LDMessage6" ), checkedCount <= 0 );
						}
						else {
							comboViewer_orgPos.setInput( qas );
							if ( !filteredQas.isEmpty() ) {
								comboViewer_orgPos.setSelection( new StructuredSelection( filteredQas.get( 0 ) ) );
								setMessage( messages.getString( "LDMessage7" ), false );
							}
							else {
								getButton( IDialogConstants.OK_ID ).setEnabled( false );
								setMessage( messages.getString( "LDMessage7" ), true );
							}
						}

						this.adaptUiToMode( Mode.ORG_POSITION_SELECTION );
					}
				}
				else {
					// Reassigned so that the returned count is the number actually logged on with.
					qas = filteredQas;
					this.authenticate( qas );
					super.okPressed();
				}
			}

			// okPressed uses this count. A value of 1 while still unauthenticated makes the same
			// click finish the logon.
			return qas.size();
		}
		catch ( DataSourceException ex ) {
			if ( null != buttonBar ) {
				setMessage( messages.getString( "LDMessage8" ), true );
			}
			logger.log( Level.SEVERE, "The authentication could not be performed."
					+ "There was an error with the data source.", ex );
		}
		catch ( AuthenticationException ex ) {
			if ( null != buttonBar ) {
				text_userName.setFocus();
				// After a failed attempt, any later successful authentication always goes through
				// the selection step.
				orgPositionSelectionEnabled = true;

				String msg = messages.getString( "LDMessage9" );
				if ( null != ex.getMessage() ) {
					msg += "\n\n(" + ex.getMessage() + ")";
				}

				setMessage( msg, true );
			}
		}

		return 0;
	}

	/**
	 * This is the second step. It logs on with the chosen positions and the optional user session
	 * ID, and stores the resulting factories.
	 */
	private void authenticate( List<QualifiedAgent> orgPositions )
			throws AuthenticationException, DataSourceException {
		final NameOrgPosSesIDAppNameHandler handler = new NameOrgPosSesIDAppNameHandler( orgPositions, internalAppName, userSessionID );
		final String authMethod;
		final byte[] authData;
		if ( !StringTools.hasValue( this.password ) && StringTools.hasValue( this.sharedKey ) ) {
			if ( this.isCsf ) {
				authMethod = "SerialisedClientSessionFactory";

				if ( null == this.csf ) {
					try ( final IoTools.Quiet<ByteArrayOutputStream> qBaos = IoTools.quiet( this.logger, new ByteArrayOutputStream() ) ) {
						try ( final IoTools.Quiet<InputStream> qIs = IoTools.quiet( this.logger, StreamTools.fromBase64( this.sharedKey ) ) ) {
							qIs.getWrapped().transferTo( qBaos.getWrapped() );
						}
						this.csf = qBaos.getWrapped().toByteArray();
					}
					catch ( IOException ioe ) {
						throw new UncheckedIOException( ioe );
					}
				}
				authData = this.csf;
			}
			else {
				authMethod = "SHARED_UTF-8_KEY";
				authData = this.sharedKey.getBytes( StandardCharsets.UTF_8 );
			}
		}
		else {
			authMethod = "UTF-8_PASSWORD";
			authData = this.password.getBytes( StandardCharsets.UTF_8 );
		}
		this.clientSessionFactories = this.authentication.authenticateCombined( authMethod, authData, handler );
		// Set only after authenticateCombined returned without throwing. All getters depend on
		// this flag.
		this.wasAuthenticationSuccessful = true;

		if ( printAuthenticated ) {
			final StringBuilder sb = new StringBuilder();

			for ( ClientSessionFactory csf : this.clientSessionFactories ) {
				final QualifiedAgent qa = csf.getAuthenticatedAgent().getQualifiedAgent();
				sb.append( "Logged on as: " );
				sb.append( qa.getAgentID() ).append( ";\"" ).append( qa.getAgentUserName() ).append( "\";" );
				sb.append( qa.getOrgPositionID() ).append( ";\"" );
				sb.append( qa.getOrgPositionName() ).append( "\";" );
				sb.append( qa.getUserSessionID() ).append( '\n' );
			}

			// Drops the newline after the last entry.
			sb.deleteCharAt( sb.length() - 1 );

			System.out.println( sb.toString() );
		}
	}

	static class OrgPositionLabelProvider extends LabelProvider {
		@Override
		public String getText( Object element ) {
			final QualifiedAgent qa = (QualifiedAgent) element;
			// String.valueOf shows a null name as "null" instead of throwing.
			return new StringBuilder( String.valueOf( qa.getOrgPositionName() ) )
					.append( " (" ).append( qa.getOrgPositionID() ).append( ")" )
					.toString();
		}
	}

	/**
	 * The two steps of the dialogue: checking credentials, then choosing organisation positions.
	 */
	private static enum Mode {
		AUTHENTICATION, ORG_POSITION_SELECTION;
	}

}
