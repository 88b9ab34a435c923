/*
 * Reverts one selected repository item in the browser's working branch: an ECD reference,
 * operation reference, ATD reference or identifier. selectionChanged enables the action only for
 * those four types while a working branch is set, and stores the item; setActivePart supplies the
 * part and the browser. run asks for confirmation, then gathers every open editor that shows the
 * item or one of its descendants. It then calls the matching manager's revert method, refreshes
 * the browser and finally closes the gathered editors without saving.
 */
package de.bellero.adept2.app.activityrepositoryeditor.actions;

import de.bellero.adept2.app.activityrepositoryeditor.Activator;
import de.bellero.adept2.app.activityrepositoryeditor.editors.inputs.ActivityTemplateDefinitionInput;
import de.bellero.adept2.app.activityrepositoryeditor.editors.inputs.ExecutableComponentDescriptionInput;
import de.bellero.adept2.app.activityrepositoryeditor.editors.inputs.IdentifierInput;
import de.bellero.adept2.app.activityrepositoryeditor.editors.inputs.OperationInput;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.ActivityRepository;
import de.bellero.adept2.core.client.ActivityManagerService;
import de.bellero.adept2.model.activitymodel.ATDReference;
import de.bellero.adept2.model.activitymodel.ActivityTemplateDefinition;
import de.bellero.adept2.model.activitymodel.ECDReference;
import de.bellero.adept2.model.activitymodel.ExecutableComponentDescription;
import de.bellero.adept2.model.activitymodel.Identifier;
import de.bellero.adept2.model.activitymodel.Operation;
import de.bellero.adept2.model.activitymodel.OperationReference;
import de.bellero.adept2.ui.activityrepositorybrowser.views.RepositoryBrowser;

import java.util.Collection;
import java.util.HashSet;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;

public class RevertItemAction extends Action implements IObjectActionDelegate
{
	/**
	 * Updated only when a selection enables the action, so run sees the last selection that passed
	 * the type check.
	 */
	private Object				itemToRevert;
	private IWorkbenchPart		targetPart;

	/**
	 * Set only when the active part is a RepositoryBrowser; any other part leaves the previous
	 * browser in place.
	 */
	private RepositoryBrowser	browser;



	public RevertItemAction()
	{
		super();
	}


	/**
	 * Helper method for {@link #run(IAction)}. Traverses through all editor references to find
	 * affected editors recursively and returns the respective editor parts.
	 */
	private Collection<IEditorPart> editorsToCloseOnRevert(IEditorReference[] editors, SessionToken session, Object modelObject, ActivityRepository ar)
	{

		// A set, so an editor reached through more than one path is listed and closed only once.
		Collection<IEditorPart> res = new HashSet<IEditorPart>();

		// For an ECD, the method matches editors by ECD name, then recurses into each of its
		// operations, which in turn recurse into their ATDs; ATDs and identifiers are leaves.
		if (modelObject instanceof ECDReference)
		{
			ECDReference ecdRef = (ECDReference) modelObject;
			for (IEditorReference editorRef : editors)
			{
				try
				{
					if (editorRef.getEditorInput() instanceof ExecutableComponentDescriptionInput)
					{
						ExecutableComponentDescriptionInput input = (ExecutableComponentDescriptionInput) editorRef.getEditorInput();
						ExecutableComponentDescription editorECD = (ExecutableComponentDescription) input.getAdapter(ExecutableComponentDescription.class);

						if (editorECD.getName().equals(ecdRef.getName()))
							res.add(editorRef.getEditor(true));
					}
				}
				catch (PartInitException e)
				{
					throw new RuntimeException("Could not find editors to close recursively", e);
				}
			}

			Collection<OperationReference> ops;

			// With a working branch the branch's development references are used, otherwise those
			// of the working revision; run calls this only when a branch is set.
			if (browser.getWorkingBranch() != null)
				ops = ar.getOperationManager().getDevelopmentOperationReferencesOfECD(session, ecdRef.getName(), browser.getWorkingBranch());
			else
				ops = ar.getOperationManager().getOperationReferencesRevisionOfECD(session, ecdRef.getName(), browser.getWorkingRevision());

			// Each recursive call scans all editors again and returns its own set, which is merged
			// here.
			for (OperationReference op : ops)
				res.addAll(editorsToCloseOnRevert(editors, session, op, ar));

			return res;
		}
		else if (modelObject instanceof OperationReference)
		{
			OperationReference opRef = (OperationReference) modelObject;
			for (IEditorReference editorRef : editors)
			{
				try
				{
					if (editorRef.getEditorInput() instanceof OperationInput)
					{
						OperationInput input = (OperationInput) editorRef.getEditorInput();
						Operation editorOp = (Operation) input.getAdapter(Operation.class);

						// Both the operation name and its owning ECD name must match, so a
						// same-named operation under another ECD keeps its editor.
						if (editorOp.getName().equals(opRef.getName())
								&& editorOp.getExecutableComponentDescription().getName().equals(opRef.getExecutableComponentName()))
						{
							res.add(editorRef.getEditor(true));
						}
					}
				}
				catch (PartInitException e)
				{
					throw new RuntimeException("Could not find editors to close recursively", e);
				}
			}

			Collection<ATDReference> atds;

			if (browser.getWorkingBranch() != null)
				atds = ar.getATDManager().getDevelopmentATDReferencesOfOperation(session, opRef.getExecutableComponentName(), opRef.getName(),
						browser.getWorkingBranch());
			else
				atds = ar.getATDManager()
						.getATDReferencesRevisionOfOperation(session, opRef.getExecutableComponentName(), opRef.getName(), browser.getWorkingRevision());

			for (ATDReference atd : atds)
				res.addAll(editorsToCloseOnRevert(editors, session, atd, ar));

			return res;
		}
		else if (modelObject instanceof ATDReference)
		{
			ATDReference atdRef = (ATDReference) modelObject;

			for (IEditorReference editorRef : editors)
			{
				try
				{
					if (editorRef.getEditorInput() instanceof ActivityTemplateDefinitionInput)
					{
						ActivityTemplateDefinitionInput input = (ActivityTemplateDefinitionInput) editorRef.getEditorInput();
						ActivityTemplateDefinition editorATD = (ActivityTemplateDefinition) input.getAdapter(ActivityTemplateDefinition.class);

						// ATDs are identified by three names: the ATD, its operation and that
						// operation's ECD.
						if (editorATD.getName().equals(atdRef.getName())
								&& editorATD.getOperation().getName().equals(atdRef.getOperationName())
								&& editorATD.getOperation().getExecutableComponentDescription().getName().equals(atdRef.getExecutableComponentName()))
						{
							res.add(editorRef.getEditor(true));
						}
					}
				}
				catch (PartInitException e)
				{
					throw new RuntimeException("Could not find editors to close recursively", e);
				}
			}

			return res;
		}
		else if (modelObject instanceof Identifier)
		{
			Identifier id = (Identifier) modelObject;

			for (IEditorReference editorRef : editors)
			{
				try
				{
					if (editorRef.getEditorInput() instanceof IdentifierInput)
					{
						IdentifierInput input = (IdentifierInput) editorRef.getEditorInput();
						Identifier editorId = (Identifier) input.getAdapter(Identifier.class);

						// Identifiers are matched by ID alone; getID() of the selected item must
						// be non-null for equals to be called.
						if (id.getID().equals(editorId.getID()))
						{
							res.add(editorRef.getEditor(true));
						}
					}
				}
				catch (PartInitException e)
				{
					throw new RuntimeException("Could not find editors to close recursively", e);
				}
			}

			return res;
		}
		else
			return res;

	}


	@Override
	public void run(IAction action)
	{

		if (this.browser == null || this.browser.getWorkingBranch() == null)
			return;

		MessageBox msg = new MessageBox(this.targetPart.getSite().getShell(), SWT.ICON_QUESTION | SWT.YES | SWT.NO);
		msg.setMessage(
				"Do you really want to revert this item? If it was introduced in this branch, all of its subitems will be reverted (removed), too.");
		if (msg.open() != SWT.YES)
			return;

		ActivityManagerService amService = Activator.getDefault().getActivityManagerService();
		ActivityRepository ar = amService.getActivityRepository();
		SessionToken session = amService.getSessionToken();

		// collect editors that need to be closed after sucessfully reverting (which happens now)
		IWorkbenchPage workbenchPage = this.targetPart.getSite().getWorkbenchWindow().getActivePage();
		IEditorReference[] editors = workbenchPage.getEditorReferences();
		// The editors are gathered before the revert, while the item's operations and ATDs can
		// still be looked up in the branch.
		Collection<IEditorPart> editorsToClose = editorsToCloseOnRevert(editors, session, itemToRevert, ar);

		// Safe to unbox because the null check at the start of run returned early otherwise.
		long branch = this.browser.getWorkingBranch();

		if (this.itemToRevert instanceof ECDReference)
		{
			ECDReference ecd = (ECDReference) itemToRevert;
			ar.getECDManager().revertDevelopmentECD(session, ecd.getName(), branch);
		}
		else if (this.itemToRevert instanceof OperationReference)
		{
			OperationReference op = (OperationReference) itemToRevert;
			ar.getOperationManager().revertDevelopmentOperation(session, op.getExecutableComponentName(), op.getName(), branch);
		}
		else if (this.itemToRevert instanceof ATDReference)
		{
			ATDReference atd = (ATDReference) itemToRevert;
			ar.getATDManager().revertDevelopmentATD(session, atd.getExecutableComponentName(), atd.getOperationName(), atd.getName(), branch);
		}
		else if (this.itemToRevert instanceof Identifier)
		{
			Identifier id = (Identifier) itemToRevert;
			ar.getIdentifierManager().revertDevelopmentIdentifier(session, id.getID(), branch);
		}
		//else NOP

		this.browser.refreshFromRepository();

		// Closed without saving, after the browser refresh, so any unsaved edits to reverted items
		// are discarded.
		for (IEditorPart editor : editorsToClose)
		{
			workbenchPage.closeEditor(editor, false);
		}
	}


	@Override
	public void setActivePart(IAction action, IWorkbenchPart targetPart)
	{
		this.targetPart = targetPart;

		if (targetPart instanceof RepositoryBrowser)
			this.browser = (RepositoryBrowser) targetPart;
	}


	@Override
	public void selectionChanged(IAction action, ISelection selection)
	{

		if (!(selection instanceof StructuredSelection))
		{
			action.setEnabled(false);
			return;
		}

		Object selOb = ((StructuredSelection) selection).getFirstElement();

		// All three conditions are needed: one of the four revertable types, a known browser, and
		// a working branch to revert in.
		action.setEnabled(selOb != null && (selOb instanceof ECDReference || selOb instanceof OperationReference || selOb instanceof ATDReference
				|| selOb instanceof Identifier) && browser != null && browser.getWorkingBranch() != null);

		if (action.isEnabled())
			this.itemToRevert = selOb;

	}

}
