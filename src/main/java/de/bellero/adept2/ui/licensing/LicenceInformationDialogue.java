/*
 * Builds a resizable dialogue that shows licence data from the administration service, client and
 * server build versions, the connected cluster, and a localized licence text loaded from the
 * plug-in bundle. All data gathering and widget creation happens in createDialogArea in a fixed
 * order: licence fields first, then the text area, then label/value rows, versions, cluster, and
 * finally the licence text, which needs the text area to exist already. Each data source falls
 * back to N/A or a message instead of aborting the dialogue. The locale chosen in the constructor
 * drives both the message bundle and the expiry date format.
 */
package de.bellero.adept2.ui.licensing;

import de.bellero.adept2.Activator;
import de.bellero.adept2.base.globalregistry.GlobalRegistry;
import de.bellero.adept2.base.licensing.LicenceManager;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.ADEPT2ClientService;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.core.client.WorklistClientService;
import de.bellero.adept2.model.common.LicenceInformation;
import de.bellero.adept2.ui.statushandling.StatusTools;
import de.bellero.adept2.ui.swtgui.SelectedBrowser;
import de.bellero.adept2.util.i18n.Messages;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.URI;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Properties;

import lombok.SneakyThrows;

import nl.GlobalMessagesLoader;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.osgi.framework.Bundle;

public class LicenceInformationDialogue extends Dialog {

	/**
	 * Localized strings for the dialogue's locale; these also supply the bundle path of the
	 * licence text file.
	 */
	private final Messages	messages;

	/**
	 * Used to format the licence expiry date.
	 */
	private final Locale		locale;
	/**
	 * HTML-capable text area; it stays null when the browser widget could not be created, and
	 * textBrowser holds the fallback instead.
	 */
	private Browser				licenceTextBrowser;
	/**
	 * Plain-text fallback, set only when creating the browser threw an SWTError.
	 */
	private Text				textBrowser;

	/**
	 * A null locale falls back to the JVM default, so messages and date formatting always get a
	 * locale.
	 */
	public LicenceInformationDialogue( Shell parentShell, Locale loc ) {
		super( parentShell );
		if ( loc == null ) {
			loc = Locale.getDefault( );
		}
		this.locale = loc;
		this.messages = GlobalMessagesLoader.forLocale( loc );
		// Adds SWT.RESIZE so the user can enlarge the licence text area.
		setShellStyle( getShellStyle( ) | SWT.RESIZE );
	}

	@Override
	protected void configureShell( final Shell newShell ) {
		super.configureShell( newShell );
		newShell.setText( this.messages.getString( "LicInfDial.Title" ) );
	}

	/**
	 * Replaces the usual button pair with a single default button carrying OK_ID, so pressing it
	 * closes the dialogue with the OK return code.
	 */
	@Override
	protected void createButtonsForButtonBar( final Composite parent ) {
		createButton( parent, IDialogConstants.OK_ID, this.messages.getString( "LicInfDial.CloseBtn" ), true );
	}

	/**
	 * SneakyThrows lets checked exceptions raised while building the area propagate without being
	 * declared.
	 */
	@Override
	@SneakyThrows
	protected Control createDialogArea( final Composite parent ) {
		final Composite container = (Composite) super.createDialogArea( parent );

		final Composite area_dialogue = new Composite( container, SWT.NONE );
		GridData layoutData = new GridData( SWT.FILL, SWT.FILL, true, true );
		// Both hints are converted from horizontal dialog units, so the height also scales with
		// the average character width.
		layoutData.widthHint = convertHorizontalDLUsToPixels( 500 );
		layoutData.heightHint = convertHorizontalDLUsToPixels( 450 );
		area_dialogue.setLayoutData( layoutData );
		area_dialogue.setLayout( GridLayoutFactory.swtDefaults( ).numColumns( 2 ).margins( 12, 8 ).spacing( 8, 8 ).create( ) );

		// Every field starts as N/A and keeps it when retrieval fails, or, for the expiry date,
		// when the licence has no time limit.
		String licensee = "N/A";
		String customerId = "N/A";
		String distributorId = "N/A";
		String licenceId = "N/A";
		String releaseEdition = "N/A";
		String licenceType = "N/A";
		String licenceEndTime = "N/A";
		try {
			AdministrationService admService = Activator.getDefault( ).getAdministrationService( );
			LicenceManager licMan = admService.getLicenceManager( );
			LicenceInformation licInfo;
			// If the parameterless call throws UndeclaredThrowableException, the lookup is retried
			// with the administration service's session token passed explicitly.
			try {
				licInfo = licMan.getLicenceInformation( );
			} catch ( UndeclaredThrowableException ex ) {
				SessionToken session = admService.getSessionToken( );
				licInfo = licMan.getLicenceInformation( session );
			}
			licensee = licInfo.getLicensee( );
			customerId = licInfo.getCustomerID( );
			distributorId = licInfo.getDistributorID( );
			licenceId = Integer.toString( licInfo.getLicenceID( ) );
			// For example, release name R and edition E give "R (E)".
			releaseEdition = String.format( "%s (%s)", licInfo.getRelaseName( ), licInfo.getEdition( ) );
			licenceType = licInfo.getLicenceType( );
			if ( licInfo.getTimeLimitEnd( ) != null ) {
				// LONG style in the dialogue's locale, so the date is written out in words rather
				// than as bare digits.
				DateFormat df = DateFormat.getDateInstance( DateFormat.LONG, this.locale );
				licenceEndTime = df.format( licInfo.getTimeLimitEnd( ) );
			}
		} catch ( ServiceNotKnownException ex ) {
			String msg = "Could not retrieve licence information!";
			StatusTools.handleErrorStatus( Activator.getDefault( ).getPluginID( ), msg, ex );
		} catch ( RuntimeException ex ) {
			String msg = "Could not retrieve licence information!";
			StatusTools.handleErrorStatus( Activator.getDefault( ).getPluginID( ), msg, ex );
		}

		// The browser spans both grid columns and takes the free space; if creation throws
		// SWTError, a Text fallback is created in the same composite instead.
		try {
			this.licenceTextBrowser = new SelectedBrowser( area_dialogue, SWT.BORDER ).getBrowser( );

			layoutData = new GridData( SWT.FILL, SWT.FILL, true, true );
			layoutData.horizontalSpan = 2;
			this.licenceTextBrowser.setLayoutData( layoutData );
			this.licenceTextBrowser.setFocus( );
		} catch ( SWTError swte ) {
			this.textBrowser = SelectedBrowser.handleBrowserCreationProblem( "Licence Dialogue", swte, area_dialogue, null );
		}

		// From here, label and value widgets alternate, filling the two grid columns row by row.
		new Label( area_dialogue, SWT.HORIZONTAL | SWT.SEPARATOR ).setLayoutData( GridDataFactory.fillDefaults( ).span( 2, 1 ).create( ) );

		new Label( area_dialogue, SWT.NONE ).setText( this.messages.getString( "LicInfDial.Licensee" ) );
		Text txtLicensee = new Text( area_dialogue, SWT.READ_ONLY );
		txtLicensee.setBackground( area_dialogue.getBackground( ) );
		// Shows the licensee followed by the customer ID in parentheses.
		txtLicensee.setText( MessageFormat.format( "{0} ({1})", new Object[] { licensee, customerId } ) );

		new Label( area_dialogue, SWT.NONE ).setText( this.messages.getString( "LicInfDial.Distributor" ) );
		Text txtDistributor = new Text( area_dialogue, SWT.READ_ONLY );
		txtDistributor.setBackground( area_dialogue.getBackground( ) );
		txtDistributor.setText( distributorId );

		new Label( area_dialogue, SWT.NONE ).setText( this.messages.getString( "LicInfDial.LicenceId" ) );
		Text txtLicenceId = new Text( area_dialogue, SWT.READ_ONLY );
		txtLicenceId.setBackground( area_dialogue.getBackground( ) );
		txtLicenceId.setText( licenceId );

		new Label( area_dialogue, SWT.NONE ).setText( this.messages.getString( "LicInfDial.LicensedRelease" ) );
		Text txtRelease = new Text( area_dialogue, SWT.READ_ONLY );
		txtRelease.setText( releaseEdition );

		new Label( area_dialogue, SWT.NONE ).setText( this.messages.getString( "LicInfDial.LicenceType" ) );
		Text txtLicenceType = new Text( area_dialogue, SWT.READ_ONLY );
		txtLicenceType.setBackground( area_dialogue.getBackground( ) );
		txtLicenceType.setText( licenceType );

		new Label( area_dialogue, SWT.NONE ).setText( this.messages.getString( "LicInfDial.ExpiryDate" ) );
		Text txtLicenceExpiryDate = new Text( area_dialogue, SWT.READ_ONLY );
		txtLicenceExpiryDate.setBackground( area_dialogue.getBackground( ) );
		txtLicenceExpiryDate.setText( licenceEndTime );

		new Label( area_dialogue, SWT.NONE ).setText( this.messages.getString( "LicInfDial.SWVersion" ) );
		Text txClientVersion = new Text( area_dialogue, SWT.READ_ONLY );
		txClientVersion.setBackground( area_dialogue.getBackground( ) );

		new Label( area_dialogue, SWT.NONE ).setText( this.messages.getString( "LicInfDial.ServerRelease" ) );
		Text txServerVersion = new Text( area_dialogue, SWT.READ_ONLY );
		txServerVersion.setBackground( area_dialogue.getBackground( ) );

		// Aligned to the top so the label sits beside the first line of the multi-line value.
		Label server = new Label( area_dialogue, SWT.NONE );
		GridData gd = new GridData( SWT.BEGINNING, SWT.BEGINNING, false, false );
		server.setLayoutData( gd );
		server.setText( this.messages.getString( "LicInfDial.ClusterConnected" ) );
		Text txServerConnected = new Text( area_dialogue, SWT.READ_ONLY | SWT.MULTI );

		String clientVersionString = "N/A";
		String serverVersionString = "N/A";

		// The client version comes from the about.mappings resource on the classpath, with key 0
		// as the release and key 1 as the timestamp; if the resource is absent or loading fails,
		// the text stays N/A.
		final Properties versionProperties = new Properties( );
		try (InputStream versionStream = getClass( ).getResourceAsStream( "/about.mappings" )) {
			if ( versionStream != null ) {
				versionProperties.load( versionStream );
				String clientRelease = versionProperties.getProperty( "0" );
				String clientTimestamp = versionProperties.getProperty( "1" );
				clientVersionString = MessageFormat.format( "{0} ({1})", new Object[] { clientRelease, clientTimestamp } );
			}
		} catch ( IOException ex ) {
			// ignore
		}

		// The server version is read from JVM system properties, not from the server connection.
		final String serverRelease = System.getProperty( "de.bellero.adept2.applications.server.buildRelease" );
		final String serverTimestamp = System.getProperty( "de.bellero.adept2.applications.server.buildTimestamp" );
		serverVersionString = String.format( "%1$s (%2$s)", new Object[] { serverRelease, serverTimestamp } );

		txClientVersion.setText( clientVersionString );
		txServerVersion.setText( serverVersionString );

		// The cluster text is the cluster name, followed on a new line by the global registry's
		// first local URI when that service is known.
		WorklistClientService wcs = Activator.getDefault( ).getWorklistClientService( );
		StringBuilder cluster = new StringBuilder( wcs.getClusterName( ) );
		SessionToken session = wcs.getSessionToken( );
		try {
			ADEPT2ClientService cs = Activator.getDefault( ).getFullService( );
			GlobalRegistry gr = cs.getServiceOfType( session, "GlobalRegistry", GlobalRegistry.class );
			URI[] uris = gr.getLocalUris( );
			cluster.append( '\n' ).append( uris[0].toString( ) );
		} catch ( ServiceNotKnownException ex ) {
			// ignored
		}

		txServerConnected.setText( cluster.toString( ) );

		// The licence file path is itself a localized message, so each locale can point to its own
		// text file inside the bundle; false turns off path variable substitution.
		final Path licencePath = new Path( this.messages.getString( "LicInfDial.LicenceFile" ) );
		final Bundle bundle = Activator.getDefault( ).getBundle( );
		try {
			// An IOException while opening the stream is reported by the outer handler as a
			// missing file; one while reading is reported by the inner handler as a load failure.
			InputStream licenceIn = FileLocator.openStream( bundle, licencePath, false );
			try (Reader reader = new InputStreamReader( licenceIn, "UTF-8" )) {
				final StringBuilder licence = new StringBuilder( );
				final char[] buffer = new char[14];
				int charsRead = 0;
				// Reads until end of stream (-1), appending only the characters actually read in
				// each pass.
				while ( ( charsRead = reader.read( buffer ) ) > -1 ) {
					licence.append( buffer, 0, charsRead );
				}
				// The text goes to whichever widget exists; the fallback keeps its earlier content
				// and gets the licence appended after a blank line.
				if ( this.licenceTextBrowser != null ) {
					this.licenceTextBrowser.setText( licence.toString( ) );
				} else {
					this.textBrowser.append( "\n\n" + licence.toString( ) );
				}
			} catch ( IOException ex ) {
				// %3$s is the line break and is used twice: <br> for the HTML browser and \n for
				// plain text. For example, file x.txt gives "Licence text (x.txt) could not be
				// loaded.", a blank line, then the exception text.
				String msg = "Licence text (%1$s) could not be loaded.%3$s%3$s(%2$s)";
				if ( this.licenceTextBrowser != null ) {
					msg = String.format( msg, licencePath.lastSegment( ), ex.toString( ), "<br>" );
					this.licenceTextBrowser.setText( msg );
				} else {
					msg = String.format( msg, licencePath.lastSegment( ), ex.toString( ), "\n" );
					this.textBrowser.append( "\n\n" + msg );
				}
			}
		} catch ( IOException ex ) {
			String msg = "Licence text (%s) is missing.";
			msg = String.format( msg, licencePath.lastSegment( ) );
			if ( this.licenceTextBrowser != null ) {
				this.licenceTextBrowser.setText( msg );
			} else {
				this.textBrowser.append( "\n\n" + msg );
			}
		}

		return container;
	}

	/**
	 * Clears the browser reference before the superclass closes the shell and disposes its
	 * widgets.
	 */
	@Override
	public boolean close( ) {
		Browser browser = this.licenceTextBrowser;
		this.licenceTextBrowser = null;

		return super.close( );
	}
}
