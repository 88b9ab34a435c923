/*
 * Opens the licence information dialogue from a command, parented to the event's active shell and
 * localized with the active agent's locale.
 */
package de.bellero.adept2.ui.licensing;

import de.bellero.adept2.Activator;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.handlers.HandlerUtil;

public class ShowLicenceInformationHandler extends AbstractHandler {

	public Object execute( ExecutionEvent event ) throws ExecutionException {
		// getActiveShellChecked throws ExecutionException when the event has no active shell.
		LicenceInformationDialogue licenceDialog = new LicenceInformationDialogue( HandlerUtil.getActiveShellChecked( event ),
		      Activator.getDefault( ).getAdministrationService( ).getActiveAgent( ).getLocale( ) );
		licenceDialog.open( );
		return null;
	}
}
