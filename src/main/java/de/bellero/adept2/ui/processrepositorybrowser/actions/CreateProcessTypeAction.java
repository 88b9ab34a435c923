/*
 * Toolbar action that opens the process type creation wizard and refreshes the browser view with
 * the new type's name when the wizard finishes with OK.
 */
package de.bellero.adept2.ui.processrepositorybrowser.actions;

import de.bellero.adept2.ui.images.Misc;
import de.bellero.adept2.ui.processrepositorybrowser.wizards.CreateProcessTypeWizard;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.DecorationOverlayIcon;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;

public class CreateProcessTypeAction extends AbstractProcessRepositoryViewAction {
	
	public CreateProcessTypeAction() {
		
		// Template icon with an add overlay in the bottom right corner, applied to the action by
		// the base class on selection changes.
		ImageDescriptor typeImage = Misc.getDescriptor("/images/misc/template.gif");
		ImageDescriptor ovImage = Misc.getDescriptor("/images/misc/add_ov.gif");
		ImageDescriptor imageDescriptor = new DecorationOverlayIcon(typeImage, ovImage, IDecoration.BOTTOM_RIGHT);
		setImage(imageDescriptor);
		
	}

	@Override
	public void run(IAction action) {
		
		CreateProcessTypeWizard cptWizard = new CreateProcessTypeWizard(getRepository(),view);
		
		WizardDialog dialogue = new WizardDialog(view.getSite().getShell(), cptWizard);
		// Cancelling the dialog leaves the view untouched.
		if(dialogue.open() == Window.OK) {
			view.update(cptWizard.getNewProcessTypeName(), null);
		} 
	}

}
