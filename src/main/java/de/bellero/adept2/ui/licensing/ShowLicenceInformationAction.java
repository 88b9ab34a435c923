package de.bellero.adept2.ui.licensing;

import de.bellero.adept2.ui.images.Actions;
import de.bellero.adept2.util.ArgChecks;

import java.util.Locale;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.Shell;

/**
 * Action which displays an information dialog with all relevant licence information about the current server license.
 * It also displays the current ADEPT2 software version.
 *
 */
public class ShowLicenceInformationAction extends Action {

	/**
	 * Required owner shell for the dialogue. The constructor rejects null.
	 */
	private final Shell	parentShell;
	private final Locale	locale;

	/**
	 * Creates an new action to show the licence information dialog.
	 *
	 * @param parentShell
	 *           the parent shell (e.g., of {@code IWorkbenchWindow}) for the information dialog
	 * @param locale
	 *           the locale used to localize the licence dialog, may be {@code null}
	 * @param text
	 *           the action text, may be {@code null}
	 */
	public ShowLicenceInformationAction( Shell parentShell, Locale locale, String text ) {
		ArgChecks.notNull( parentShell, "parentShell" );
		this.parentShell = parentShell;
		// A null locale is allowed; the dialogue then uses the JVM default.
		this.locale = locale;
		setText( text );
	}

	@Override
	public void run( ) {
		// Each run creates a new dialogue. open() blocks until it is closed, because JFace
		// dialogues block on open by default.
		LicenceInformationDialogue licenceDialog = new LicenceInformationDialogue( this.parentShell, this.locale );
		licenceDialog.open( );
	}

	@Override
	public ImageDescriptor getImageDescriptor( ) {
		return Actions.getDescriptor( "/images/actions/show_licence_info.png" );
	}
}
