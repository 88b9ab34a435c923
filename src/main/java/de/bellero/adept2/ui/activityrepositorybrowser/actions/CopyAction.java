/*
 * Copies the object selected in the repository browser to the system clipboard. run reads the
 * browser's tree selection and looks at its first element. It picks the repository manager that
 * matches the element's kind and fetches the full stored object: the development state on the
 * browser's working branch if one is set, otherwise the working revision. It then serialises that
 * object to XML and passes both the XML and the object to addToClipboard.
 */
package de.bellero.adept2.ui.activityrepositorybrowser.actions;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.ActivityRepository;
import de.bellero.adept2.core.client.ActivityManagerService;
import de.bellero.adept2.model.activitymodel.ATDReference;
import de.bellero.adept2.model.activitymodel.ECDReference;
import de.bellero.adept2.model.activitymodel.Identifier;
import de.bellero.adept2.model.activitymodel.OperationReference;
import de.bellero.adept2.model.activitymodel.StorageActivityTemplateDefinition;
import de.bellero.adept2.model.activitymodel.StorageExecutableComponentDescription;
import de.bellero.adept2.model.activitymodel.StorageOperation;
import de.bellero.adept2.model.activitymodel.xml.ActivityModelXMLExport;
import de.bellero.adept2.ui.activityrepositorybrowser.Activator;
import de.bellero.adept2.ui.activityrepositorybrowser.views.RepositoryBrowser;
import de.bellero.adept2.ui.dnd.CPObjectTransfer;
import de.bellero.adept2.ui.dnd.ClipboardObject;
import de.bellero.adept2.util.LoggerTools;

import java.io.IOException;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.actions.ActionFactory;

public class CopyAction extends Action
{
	protected final Logger logger = LoggerTools.getLogger(this);

	/**
	 * Browser that supplies the selection and the working branch and revision that choose which
	 * stored state is copied.
	 */
	private final RepositoryBrowser rb;
	/**
	 * Display on which each copy creates its short-lived Clipboard.
	 */
	private final Display display;

	public CopyAction(final RepositoryBrowser repositoryBrowser, final Display display)
	{
		rb = repositoryBrowser;
		this.display = display;
	}

	/**
	 * Reports the workbench's standard copy id, so this action matches the global Copy action
	 * rather than having an id of its own.
	 */
	public String getId()
	{
		return ActionFactory.COPY.getId();
	}

	@Override
	public void run()
	{
		ISelection selection = rb.getSelection();

		// Any other selection type ends the copy with nothing placed on the clipboard.
		if (!(selection instanceof TreeSelection))
		{
			return;
		}

		TreeSelection ts = (TreeSelection) selection;
		ActivityManagerService amService = Activator.getDefault().getActivityManagerService();
		ActivityRepository ar = amService.getActivityRepository();
		SessionToken session = amService.getSessionToken();
		ActivityModelXMLExport export = new ActivityModelXMLExport();
		// A non-null branch selects the development state in each case below; only when it is null
		// is the revision used.
		Long branch = rb.getWorkingBranch();
		Long revision = rb.getWorkingRevision();

		String xml;

		try
		{
			// Only the first element of a multi-selection is copied; an empty selection yields
			// null, matches no case and copies nothing.
			if (ts.getFirstElement() instanceof ECDReference)
			{
				String name = ((ECDReference)ts.getFirstElement()).getName();
				StorageExecutableComponentDescription ecd;

				if (branch != null)
				{
					ecd = ar.getECDManager().getDevelopmentECD(session, name, branch).getStorageECD();
				}
				else
				{
					ecd = ar.getECDManager().getECDRevision(session, name, revision).getStorageECD();
				}

				xml = export.executableComponentDescriptionToString(ecd);
				// The runtime class of the fetched object is passed on so the clipboard wrapper
				// records its concrete type.
				addToClipboard(xml, ecd, ecd.getClass());
			}
			else if (ts.getFirstElement() instanceof OperationReference)
			{
				String ecName = ((OperationReference)ts.getFirstElement()).getExecutableComponentName();
				String name = ((OperationReference)ts.getFirstElement()).getName();
				StorageOperation op;

				if (branch != null)
				{
					op = ar.getOperationManager().getDevelopmentOperation(session, ecName, name, branch).getStorageOperation();
				}
				else
				{
					op = ar.getOperationManager().getOperationRevision(session, ecName, name, revision).getStorageOperation();
				}

				xml = export.operationToString(op);
				addToClipboard(xml, op, op.getClass());
			}
			else if (ts.getFirstElement() instanceof ATDReference)
			{
				String ecName = ((ATDReference)ts.getFirstElement()).getExecutableComponentName();
				String opName = ((ATDReference)ts.getFirstElement()).getOperationName();
				String name = ((ATDReference)ts.getFirstElement()).getName();
				StorageActivityTemplateDefinition atd;

				if (branch != null)
				{
					atd = ar.getATDManager().getDevelopmentATD(session, ecName, opName, name, branch).getStorageATD();
				}
				else
				{
					atd = ar.getATDManager().getATDRevision(session, ecName, opName, name, revision).getStorageATD();
				}

				xml = export.activityTemplateDefinitionToString(atd);
				addToClipboard(xml, atd, atd.getClass());
			}
			else if (ts.getFirstElement() instanceof Identifier)
			{
				// Identifiers are looked up by their UUID rather than by name.
				UUID identifierID = ((Identifier)ts.getFirstElement()).getID();
				Identifier identifier;

				if (branch != null)
				{
					identifier = ar.getIdentifierManager().getDevelopmentIdentifier(session, identifierID, branch);
				}
				else
				{
					identifier = ar.getIdentifierManager().getIdentifierRevision(session, identifierID, revision);
				}

				xml = export.identifierToString(identifier);
				addToClipboard(xml, identifier, identifier.getClass());
			}
		}
		catch (IOException e)
		{
			// Because export and clipboard calls come after the fetch, an IOException here means
			// the clipboard was not changed.
			logger.log(Level.SEVERE, "An IOException occurred while trying to serialise an object into XML for the clipboard", e);
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void addToClipboard(final String xml, final Object object, final Class<?> type)
	{
		Clipboard cp = new Clipboard(display);
		// Pairs with dataTypes by index: the XML goes out as plain text, and the object goes out
		// wrapped for CPObjectTransfer.
		Object[] data = new Object[] { xml, new ClipboardObject(object, (Class) type) };
		Transfer[] dataTypes = new Transfer[] { TextTransfer.getInstance(), CPObjectTransfer.getInstance() };

		cp.setContents(data, dataTypes);
		// A new Clipboard is created and disposed on each call, releasing its native resources
		// once the contents are set.
		cp.dispose();
	}
}
