/*
 * Lets the user choose between naming a FILERO data source service and entering a direct URL, user
 * name and password, and stores that choice in the activity configuration. loadData fills the
 * widgets from the entries FileroDataSourceService, or Endpoint, Username and Password. saveData
 * writes back only the keys of the selected mode and removes the other mode's keys. getConnection
 * builds a connection from the stored configuration, either through the named service or through
 * FileroDataSourceManager. The Check Connection button tests a connection obtained from the wizard
 * by reading its catalog, and entries marked fixed are shown read-only and are not overwritten.
 */
package de.bellero.adept2.extensions.filero.pnpwizard;

import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.ADEPT2ClientService;
import de.bellero.adept2.extensions.filerodatasource.FileroDataSource;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.ChangeableActivityConfiguration;
import de.bellero.adept2.ui.processediting.Activator;
import de.bellero.adept2.ui.processediting.wizards.pnp.ExecutableComponentWizardPage;
import de.bellero.adept2.ui.statushandling.StatusTools;
import de.bellero.adept2.ui.util.FontTools;
import de.bellero.adept2.ui.util.RadioGroupManager;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.filero.datasource.FileroConnection;
import de.bellero.filero.datasource.FileroDataSourceManager;
import de.bellero.filero.datasource.FileroException;

import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/** This is a wizard page that enables the user to set the connection data to FILERO.
 * It is based on radio buttons, as the connection details can either be entered directly,
 * or provided by a FILERO data source service.
 */
public class FILEROConnectionPage extends ExecutableComponentWizardPage
{

	// The radio buttons to choose the kind of FILERO connection to use.
	private Button		rbDataSourceService;
	/**
	 * Holds the name of the service that getConnection looks up; it is saved under
	 * FileroDataSourceService.
	 */
	private Text		txtDataSourceServiceName;
	private Button		rbConnection;
	private Text		txtUrl;
	private Text		txtUsername;
	private Text		txtPassword;
	/**
	 * Package-visible; its state decides whether getConnection uses the stored encrypted password
	 * or the typed text, and its shell parents the success dialog.
	 */
	Button				cbSavePassword;

	/**
	 * Ties each radio button to the controls registered with it below.
	 */
	private RadioGroupManager		radioGroup;


	public FILEROConnectionPage( FILEROWizard ecWizard )
	{
		super( ecWizard, "fileroConnectionPage" );

		setTitle( "Connection Settings" );
		setDescription( "Specify your FILERO connection settings here" );
	}


	@Override
	public void createControl( Composite parent )
	{
		Composite container = new Composite( parent, SWT.NONE );
		container.setLayout( new GridLayout( 2, false ) );

		radioGroup = new RadioGroupManager( container );

		rbDataSourceService = new Button( container, SWT.RADIO );
		rbDataSourceService.setLayoutData( new GridData( SWT.FILL, SWT.BEGINNING, true, false, 2, 1 ) );
		rbDataSourceService.setText( "FILERO Data Source Service" );
		FontTools.changeFont( rbDataSourceService, 0, SWT.BOLD );

		new Label( container, SWT.NONE ).setText( "FILERO data source service name:" );
		txtDataSourceServiceName = new Text( container, SWT.BORDER | SWT.SINGLE );
		txtDataSourceServiceName.setLayoutData( new GridData( SWT.FILL, SWT.BEGINNING, true, false, 1, 1 ) );
		txtDataSourceServiceName.addModifyListener( getAutoCommitModifyListener() );

		// The service-name field is registered under the service radio, while the URL, user,
		// password and save-password controls go under the direct radio.
		radioGroup.add( rbDataSourceService, new Control[] { txtDataSourceServiceName } );

		rbConnection = new Button( container, SWT.RADIO );
		rbConnection.setLayoutData( GridDataFactory.swtDefaults().span( 3, 1 ).indent( 0, 10 ).create() );
		rbConnection.setText( "Direct Connection" );
		FontTools.changeFont( rbConnection, 0, SWT.BOLD );

		new Label( container, SWT.NONE ).setText( "FILERO URL:" );
		txtUrl = new Text( container, SWT.BORDER | SWT.SINGLE );
		txtUrl.setLayoutData( new GridData( SWT.FILL, SWT.BEGINNING, true, false ) );
		txtUrl.addModifyListener( getAutoCommitModifyListener() );

		new Label( container, SWT.NONE ).setText( "User Name:" );
		txtUsername = new Text( container, SWT.BORDER | SWT.SINGLE );
		txtUsername.setLayoutData( new GridData( SWT.FILL, SWT.BEGINNING, true, false, 1, 1 ) );
		txtUsername.addModifyListener( getAutoCommitModifyListener() );

		new Label( container, SWT.NONE ).setText( "Password:" );
		txtPassword = new Text( container, SWT.BORDER | SWT.SINGLE | SWT.PASSWORD );
		txtPassword.setLayoutData( new GridData( SWT.FILL, SWT.BEGINNING, true, false, 1, 1 ) );
		txtPassword.addModifyListener( getAutoCommitModifyListener() );

		cbSavePassword = new Button( container, SWT.CHECK );
		cbSavePassword.setLayoutData( new GridData( SWT.FILL, SWT.BEGINNING, true, false, 2, 1 ) );
		cbSavePassword.setText( "Save Password" );
		cbSavePassword.addSelectionListener( getAutoCommitSelectionListener() );

		radioGroup.add( rbConnection, new Control[] { txtUrl, txtUsername, txtPassword, cbSavePassword } );
		// Direct connection stays selected unless loadData finds a stored service name.
		radioGroup.select( rbConnection );

		// Both radios get the same auto-commit selection listener as the Save Password checkbox,
		// so a mode switch is handled like any other edit.
		rbDataSourceService.addSelectionListener( getAutoCommitSelectionListener() );
		rbConnection.addSelectionListener( getAutoCommitSelectionListener() );

		// The button is not registered with either radio, so it stays available in both modes.
		Button btnCheckConnection = new Button( container, SWT.PUSH );
		btnCheckConnection.setText( "Check Connection" );
		btnCheckConnection.setLayoutData( GridDataFactory.swtDefaults().align( SWT.END, SWT.FILL ).span( 2, 1 ).create() );
		btnCheckConnection.addSelectionListener( new SelectionAdapter()
		{

			@Override
			public void widgetSelected( SelectionEvent e )
			{
				// Declared outside the try so the finally block can close whatever connection was
				// opened, whichever exception occurred.
				FileroConnection con = null;
				try
				{
					// The check reports success only once the catalog has been read.
					con = getECWizard().getConnection();

					try
					{
						// Reading the catalog makes the connection do real work, so a catalog
						// error turns the result into a failure.
						con.getCatalog();
						con.close();

						String title = "Connection attempt successfull";
						String message = "The connection attempt was successful.";
						MessageDialog.openInformation( cbSavePassword.getShell(), title, message );
					}
					catch( FileroException fe )
					{
						String msg = "The connection attempt has failed.";
						// Failures are reported through StatusTools under the plug-in id rather
						// than thrown, so the handler returns normally.
						StatusTools.handleErrorStatus( "de.bellero.adept2.extensions.filero", msg, fe );
					}
				}
				catch( ServiceNotKnownException snke )
				{
					// The selected service is not known => no connection can be created
					String msg = "The connection attempt has failed.";
					StatusTools.handleErrorStatus( "de.bellero.adept2.extensions.filero", msg, snke );
				}
				finally
				{
					// Runs after success and after either failure; close errors are swallowed so
					// they cannot replace the outcome already reported.
					try
					{
						if( con != null )
							con.close();
					}
					catch( FileroException fe )
					{
						// Errors on closing are ignored.
					}
				}
			}
		} );

		setControl( container );
		refresh();
	}


	@Override
	protected FILEROWizard getECWizard()
	{
		return (FILEROWizard) super.getECWizard();
	}


	@Override
	protected void loadData()
	{
		ChangeableActivityConfiguration conf = getData().getConfiguration();

		// A stored service name wins: the direct fields are then left as they are and only the
		// service radio is selected.
		if( conf.getString( "FileroDataSourceService" ) != null )
		{
			txtDataSourceServiceName.setText( conf.getString( "FileroDataSourceService" ) );
			radioGroup.select( rbDataSourceService );
		}
		else
		{
			// Missing entries become empty text, because SWT Text.setText rejects null.
			if( conf.getString( "Endpoint" ) == null )
				txtUrl.setText( "" );
			else
				txtUrl.setText( conf.getString( "Endpoint" ) );

			// Fixed entries stay visible but cannot be edited, and saveData likewise skips them.
			txtUrl.setEditable( !conf.isFixed( "Endpoint" ) );

			if( conf.getString( "Username" ) == null )
				txtUsername.setText( "" );
			else
				txtUsername.setText( conf.getString( "Username" ) );

			txtUsername.setEditable( !conf.isFixed( "Username" ) );

			String password = conf.getString( "Password" );

			// An empty stored password is what saveData writes when saving is off, so "" leaves
			// Save Password unticked. A non-empty value goes through
			// ConfigurationTools.parsePasswordTolerant and ticks the box.
			if( password == null || password.length() == 0 )
			{
				txtPassword.setText( "" );
				cbSavePassword.setSelection( false );
			}
			else
			{
				password = ConfigurationTools.parsePasswordTolerant( password );
				txtPassword.setText( password );
				cbSavePassword.setSelection( true );
			}

			txtPassword.setEditable( !conf.isFixed( "Password" ) );
			// The checkbox follows the same fixed flag as the field, since both only affect the
			// Password entry.
			cbSavePassword.setEnabled( !conf.isFixed( "Password" ) );

			radioGroup.select( rbConnection );
		}
	}


	@Override
	protected void saveData()
	{
		ChangeableActivityConfiguration conf = getData().getConfiguration();

		// Only the selected mode's keys are kept. The service branch drops Endpoint, Username and
		// Password even if they are fixed, and the direct branch drops FileroDataSourceService.
		// With neither radio selected, nothing is written.
		if( rbDataSourceService.getSelection() )
		{
			if( !conf.isFixed( "FileroDataSourceService" ) )
				conf.setString( "FileroDataSourceService", txtDataSourceServiceName.getText() );

			conf.remove( "Endpoint" );
			conf.remove( "Username" );
			conf.remove( "Password" );
		}
		else if( rbConnection.getSelection() )
		{
			if( !conf.isFixed( "Endpoint" ) )
				conf.setString( "Endpoint", txtUrl.getText() );

			if( !conf.isFixed( "Username" ) )
				conf.setString( "Username", txtUsername.getText() );

			if( !conf.isFixed( "Password" ) )
			{
				// When unticked, "" is stored instead of removing the key, and loadData reads that
				// as no saved password.
				if( cbSavePassword.getSelection() )
				{
					String password = txtPassword.getText();

					try
					{
						// The stored value is encrypted. A GeneralSecurityException is rethrown
						// unchecked before setString, so the Password entry keeps its old value.
						password = ConfigurationTools.encryptPassword( password );
					}
					catch( GeneralSecurityException ex )
					{
						throw new RuntimeException( "Could not encrypt the password.", ex );
					}

					conf.setString( "Password", password );
				}
				else
					conf.setString( "Password", "" );
			}

			conf.remove( "FileroDataSourceService" );
		}
	}


	/** The current settings of the wizard page are used to retrieve a connection to FILERO.
	 * The connection must be closed after calling this method!
	 * @return the FILERO connection.
	 */
	FileroConnection getConnection() throws ServiceNotKnownException
	{
		// URL and user name come from the configuration, not from the text fields, so the
		// connection uses what saveData last stored.
		ActivityConfiguration conf = getData().getConfiguration();

		FileroConnection ret;

		if( rbDataSourceService.getSelection() )
		{
			String dataSourceName = conf.getString( "FileroDataSourceService" );
			// The service is resolved by name through the modelling client service and its current
			// session token; the declared ServiceNotKnownException reaches the caller.
			ADEPT2ClientService service = (ADEPT2ClientService) Activator.getDefault().getModellingClientService();
			SessionToken session = service.getSessionToken();
			FileroDataSource dataSource = service.getService( session, dataSourceName, FileroDataSource.class );

			ret = dataSource.getConnection();
		}
		else
		{
			String url = conf.getString( "Endpoint" );
			String username = conf.getString( "Username" );
			String password;

			// With Save Password ticked, the configuration holds the encrypted form, which goes
			// through parsePasswordTolerant. Otherwise the configuration holds "" and the typed
			// text is used.
			if( cbSavePassword.getSelection() )
			{
				password = conf.getString( "Password" );
				password = ConfigurationTools.parsePasswordTolerant( password );
			}
			else
				password = txtPassword.getText();

			// Both timeouts are passed as Long values of 10 under the data-source library's
			// property keys, and a new FileroDataSourceManager is created for each call.
			Map<String, Object> map = new HashMap<String, Object>();
			map.put( "de.bellero.filero.datasource.connectionTimeout", (long) 10 );
			map.put( "de.bellero.filero.datasource.requestTimeout", (long) 10 );
			ret = new FileroDataSourceManager().getConnection( url, username, password, map );
		}

		return ret;
	}

}
