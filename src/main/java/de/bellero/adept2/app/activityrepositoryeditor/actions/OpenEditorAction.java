/*
 * Opens the editor that matches a repository element and then selects that element in the browser.
 * setRepositoryBrowser must be called before run, because every path reads the working branch from
 * the browser and opens editors on the part's page. run dispatches on the element's type:
 * references are first loaded as full objects, from the working branch when one is set and
 * otherwise from the revision the browser shows, and are then passed to the open method for that
 * object type. Editor start-up failures are rethrown as RuntimeException; on the reference paths
 * they are caught and reported through StatusTools along with lookup failures.
 */
package de.bellero.adept2.app.activityrepositoryeditor.actions;

import de.bellero.adept2.app.activityrepositoryeditor.Activator;
import de.bellero.adept2.app.activityrepositoryeditor.editors.ActivityTemplateDefinitionEditor;
import de.bellero.adept2.app.activityrepositoryeditor.editors.ExecutableComponentDescriptionEditor;
import de.bellero.adept2.app.activityrepositoryeditor.editors.IdentifierEditor;
import de.bellero.adept2.app.activityrepositoryeditor.editors.OperationEditor;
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
import de.bellero.adept2.model.globals.SystemIdentifier;
import de.bellero.adept2.ui.activityrepositorybrowser.extensions.OpenAction;
import de.bellero.adept2.ui.activityrepositorybrowser.views.RepositoryBrowser;
import de.bellero.adept2.ui.statushandling.StatusTools;
import de.bellero.adept2.util.LoggerTools;

import java.util.logging.Logger;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;

/**
 * Opens an editor for the given object.
 *
 */
public class OpenEditorAction extends OpenAction
{
	protected final Logger logger = LoggerTools.getLogger(this);

	/**
	 * The object to open. When it is null or of an unknown type, no open method runs, but run
	 * still builds a selection from it.
	 */
	private Object element = null;

	private IWorkbenchPart part;
	private RepositoryBrowser browser;


	public OpenEditorAction()
	{
		super();
	}

	/**
	 * Both values are dereferenced in run and its helpers without checks, so this must be called
	 * first.
	 */
	public void setRepositoryBrowser(RepositoryBrowser repositoryBrowser, IWorkbenchPart part)
	{
		this.part = part;
		this.browser = repositoryBrowser;
	}

	@Override
	public void setElement(Object element)
	{
		this.element = element;
		// A null element still clears the field; only the log line is skipped.
		if (element == null) return;
		logger.info("Element set to " + element);
	}

	@Override
	public void run()
	{
		// The type checks are independent ifs, not else-ifs, so an object that matches more than
		// one type opens each matching editor.
		if (element instanceof ECDReference)
		{
			openECDReference((ECDReference) element);
		}
		if (element instanceof ExecutableComponentDescription)
		{
			openECD((ExecutableComponentDescription) element);
		}
		if (element instanceof Identifier)
		{
			openIdentifier((Identifier) element);
		}
		if (element instanceof OperationReference)
		{
			openOperationReference((OperationReference) element);
		}
		if (element instanceof Operation)
		{
			openOperation((Operation) element);
		}
		if (element instanceof ATDReference)
		{
			openATDReference((ATDReference) element);
		}
		if (element instanceof ActivityTemplateDefinition)
		{
			openATD((ActivityTemplateDefinition) element);
		}

		// Selects the element exactly as it was given, so a reference stays selected as the
		// reference. This happens after every path, including those that reported an error.
		StructuredSelection sel = new StructuredSelection(element);
		browser.setSelection(sel);
	}

	private void openECD(ExecutableComponentDescription ecd)
	{
		// The working branch may be null when the browser shows a revision; the input carries it
		// either way.
		ExecutableComponentDescriptionInput input = new ExecutableComponentDescriptionInput(ecd, browser.getWorkingBranch());
		try
		{
			part.getSite().getPage().openEditor(input, ExecutableComponentDescriptionEditor.ID);
		}
		catch (PartInitException e)
		{
			// Wraps the checked PartInitException. When called from a reference path, the
			// surrounding catch turns it into an error status.
			throw new RuntimeException("Exception while opening editor", e);
		}
	}

	private void openECDReference(ECDReference ecdRef)
	{
		ActivityManagerService amService = Activator.getDefault().getActivityManagerService();
		ActivityRepository ar = amService.getActivityRepository();
		SessionToken session = amService.getSessionToken();

		try
		{
			ExecutableComponentDescription ecd;
			// With a working branch set, the development state on that branch is loaded; otherwise
			// the browser's working revision is loaded.
			if (browser.getWorkingBranch() != null) ecd = ar.getECDManager().getDevelopmentECD(session, ecdRef.getName(), browser.getWorkingBranch());
			else
				ecd = ar.getECDManager().getECDRevision(session, ecdRef.getName(), browser.getWorkingRevision());

			// This runs inside the try, so a failure to open the editor is reported the same way
			// as a failed lookup instead of propagating to the caller.
			openECD(ecd);
		}
		catch (RuntimeException ex)
		{
			String msg = "Could not retrieve the ECD from the Activity Repository.";

			// Reports the error and returns normally, so run still goes on to select the
			// reference.
			StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg,ex);
		}
	}

	
	private void openIdentifier(Identifier id)
	{
		// Whether the ID belongs to a system identifier is worked out here and passed to the
		// editor input together with the branch.
		boolean isSystemIdentifier = SystemIdentifier.isSystemIdentifier(id.getID());
		IdentifierInput input = new IdentifierInput(id, browser.getWorkingBranch(), isSystemIdentifier);

		try
		{
			part.getSite().getPage().openEditor(input, IdentifierEditor.ID);
		}
		catch (PartInitException e)
		{
			throw new RuntimeException("Exception while opening editor", e);
		}
	}

	private void openOperationReference(OperationReference ref)
	{
		ActivityManagerService amService = Activator.getDefault().getActivityManagerService();
		ActivityRepository ar = amService.getActivityRepository();
		SessionToken session = amService.getSessionToken();

		try
		{
			Operation op;
			// Operations are found by two names, the component name and the operation name, plus
			// either the branch or the revision.
			if (browser.getWorkingBranch() != null) op =
				ar.getOperationManager().getDevelopmentOperation(session, ref.getExecutableComponentName(), ref.getName(), browser.getWorkingBranch());
			else
				op = ar.getOperationManager().getOperationRevision(session, ref.getExecutableComponentName(), ref.getName(), browser.getWorkingRevision());

			openOperation(op);
		}
		catch (RuntimeException ex)
		{
			String msg = "Could not retrieve the Operation from the Activity Repository.";
			
			StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg,ex);
		}
	}

	private void openOperation(Operation op)
	{
		// Used directly for Operation elements and as the last step of the OperationReference
		// path.
		OperationInput input = new OperationInput(op, browser.getWorkingBranch());
		try
		{
			part.getSite().getPage().openEditor(input, OperationEditor.ID);
		}
		catch (PartInitException e)
		{
			throw new RuntimeException("Exception while opening editor", e);
		}
	}

	private void openATDReference(ATDReference ref)
	{
		ActivityManagerService amService = Activator.getDefault().getActivityManagerService();
		ActivityRepository ar = amService.getActivityRepository();
		SessionToken session = amService.getSessionToken();

		try
		{
			ActivityTemplateDefinition atd;
			// Template definitions are found by three names: component, operation and template,
			// plus either the branch or the revision.
			if (browser.getWorkingBranch() != null) atd =
				ar.getATDManager().getDevelopmentATD(session, ref.getExecutableComponentName(), ref.getOperationName(), ref.getName(), browser.getWorkingBranch());
			else
				atd = ar.getATDManager().getATDRevision(session, ref.getExecutableComponentName(), ref.getOperationName(), ref.getName(), browser.getWorkingRevision());

			openATD(atd);
		}
		catch (RuntimeException ex)
		{
			String msg = "Could not retrieve the ATD from the Activity Repository.";

			StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg,ex);
		}
	}

	private void openATD(ActivityTemplateDefinition atd)
	{
		// Used directly for ActivityTemplateDefinition elements and as the last step of the
		// ATDReference path.
		ActivityTemplateDefinitionInput input = new ActivityTemplateDefinitionInput(atd, browser.getWorkingBranch());
		try
		{
			part.getSite().getPage().openEditor(input, ActivityTemplateDefinitionEditor.ID);
		}
		catch (PartInitException e)
		{
			throw new RuntimeException("Exception while opening editor", e);
		}
	}
}
