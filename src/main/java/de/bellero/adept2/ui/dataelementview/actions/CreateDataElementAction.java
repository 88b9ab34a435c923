/*
 * Lets the user create a data element from the data element view and insert it into the model open
 * in the active editor. The view is stored in init, which must run first, because run and
 * selectionChanged both read it. run opens a wizard, then inserts the new element into the
 * editor's instance or, when there is none, into its template. Each insert sits between a start
 * and an end transaction, both sent through the modelling client's update manager.
 * selectionChanged enables the action only when the current model accepts new data elements.
 */
package de.bellero.adept2.ui.dataelementview.actions;

import de.bellero.adept2.core.changeoperations.EndTransaction;
import de.bellero.adept2.core.changeoperations.InsertDataElement;
import de.bellero.adept2.core.changeoperations.StartTransaction;
import de.bellero.adept2.core.client.ModellingClientService;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.ui.dataelementview.Activator;
import de.bellero.adept2.ui.dataelementview.DataElementView;
import de.bellero.adept2.ui.processediting.Editor;
import de.bellero.adept2.ui.processediting.wizards.DataElementWizard;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;

public class CreateDataElementAction implements IViewActionDelegate {

	private DataElementView view;

	@Override
	public void init(IViewPart view) {
		// The cast assumes this delegate is attached to a DataElementView; otherwise it throws
		// ClassCastException here.
		this.view = (DataElementView) view;
	}

	@Override
	public void run(IAction action) {
		// Open the wizard to define the data element
		DataElementWizard wizard = new DataElementWizard();
		WizardDialog wizardDialog = new WizardDialog(view.getSite().getShell(), wizard);
		// Only an OK result goes on; cancelling the wizard leaves both models untouched.
		if (wizardDialog.open() == Dialog.OK) {
			DataElement element = wizard.getDataElement();

			// Get the current instance from the editor
			Instance instance = view.getActiveEditor().getInstance();
			// An element named "x" gives "Insert Data Element 'x'", passed as the label when the
			// transaction ends.
			String operationName = String.format("Insert Data Element '%s'", element.getName());

			ModellingClientService mcService = Activator.getDefault().getModellingClientService();
			UpdateManager updateManager = mcService.getUpdateManager();

			if (instance == null) {
				// If no instance exists, then the data element is inserted into the template model
				ChangeableTemplate template = (ChangeableTemplate) view.getActiveEditor().getTemplate();
				// The transaction is opened and closed even when isPossible is false, so each
				// start always has a matching end.
				StartTransaction.performOperation(template, updateManager);
				if (InsertDataElement.isPossible(template, element)) {
					InsertDataElement.performOperation(mcService.getSessionToken(), template, element,
							updateManager);
				}
				EndTransaction.performOperation(template, updateManager, operationName);
			} else {
				// When an instance is present, then the data element is inserted into the instance
				ChangeableInstance cInstance = (ChangeableInstance) instance;
				StartTransaction.performOperation(cInstance, updateManager);
				if (InsertDataElement.isPossible(cInstance, element)) {
					InsertDataElement.performOperation(mcService.getSessionToken(), cInstance, element,
							updateManager);
				}
				EndTransaction.performOperation(cInstance, updateManager, operationName);
			}
		}
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
		// Disabled first, so it stays off when there is no editor or neither model is changeable.
		action.setEnabled(false);
		Editor editor = view.getActiveEditor();
		if (editor != null) {
			Instance instance = editor.getInstance();
			Template template = editor.getTemplate();

			// Check whether data elements may be inserted into the current model
			if (instance instanceof ChangeableInstance) {
				// The instance is checked first; the template is checked only when the instance is
				// not a ChangeableInstance.
				action.setEnabled(InsertDataElement.isPossible((ChangeableInstance) instance));
			} else if (template instanceof ChangeableTemplate) {
				action.setEnabled(InsertDataElement.isPossible(template));
			}
		}
	}

}
