/*
 * Starts an org-model synchronisation with the session token and OrgModelManager taken from the
 * plug-in's administration service, then tells the user in an information dialog that it continues
 * in the background.
 */
package de.bellero.adept2.app.orgmodeleditor.handlers;

import de.bellero.adept2.app.orgmodeleditor.Activator;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.core.orgmodelmanager.OrgModelManager;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Handler that triggers the synchronisation of the user and organizational information
 * between BelleRo and an external data source.
 */
public class SynchroniseHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		AdministrationService admService = Activator.getDefault().getAdministrationService();
		SessionToken session = admService.getSessionToken();
		OrgModelManager omm = admService.getOrgModelManager();

		// The dialog below is reached only after synchroniseModel returns; if that call throws,
		// execute ends without showing any message.
		omm.synchroniseModel(session);
		
		String title = "Synchronisation started";
		String msg = "Synchronisation with the external data source has been started and will continue in the background.";
		// getActiveShellChecked throws an ExecutionException when the event carries no active
		// shell.
		MessageDialog.openInformation(HandlerUtil.getActiveShellChecked(event), title, msg);

		return null;
	}

}
