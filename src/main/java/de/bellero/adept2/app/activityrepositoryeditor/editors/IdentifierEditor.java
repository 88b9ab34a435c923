/*
 * Edits an identifier on the branch named by its editor input, using a general page and a user
 * attribute page, and offers static helpers to display and pick identifiers. init checks and
 * adapts the input and records its read-only flag, which isReadOnly combines with the base
 * editor's state. Saving stores the entity through the repository's identifier manager.
 * getIdentifierRepresentation turns an identifier id into display text, and selectIdentifier opens
 * a selection dialogue over the branch's development identifiers that can also create and store a
 * new one.
 */
package de.bellero.adept2.app.activityrepositoryeditor.editors;

import de.bellero.adept2.app.activityrepositoryeditor.Activator;
import de.bellero.adept2.app.activityrepositoryeditor.editors.inputs.IdentifierInput;
import de.bellero.adept2.app.activityrepositoryeditor.editors.pages.IdentifierGeneralPage;
import de.bellero.adept2.app.activityrepositoryeditor.editors.pages.UserAttributePage;
import de.bellero.adept2.app.activityrepositoryeditor.wizards.AddIdentifierDialogue;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.IdentifierManager;
import de.bellero.adept2.model.activitymodel.ActivityModelFactory;
import de.bellero.adept2.model.activitymodel.Identifier;
import de.bellero.adept2.model.filter.FilterFactory;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.ui.dialogues.SelectIdentifierDialogue;

import java.util.Collection;
import java.util.UUID;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class IdentifierEditor extends RepositoryEditor<Identifier>
{

	// ========== attributes ==========

	/** the ID of the editor to be used inside the platform */
	public static final String ID = Activator.getDefault().getPluginID() + ".editors.identifier";

	/** readOnly flag taken from the editor input */
	protected boolean readOnly;

	// ========== open methods ==========

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException
	{
		// Only this input type carries the branch and read-only flag read below, so any other
		// input aborts opening.
		if (!(input instanceof IdentifierInput))
			throw new PartInitException("The editor input is no IdentifierInput.");

		Identifier identifier = input.getAdapter(Identifier.class);
		if (identifier == null)
			throw new PartInitException("Could not get Identifier.");

		super.init(site, input, identifier, ((IdentifierInput) input).getBranch());
		// Set after the base init, so until then isReadOnly reflects only the base editor's state.
		readOnly = ((IdentifierInput) input).isReadOnly();
	}

	// ========== implementation specific concrete methods ==========

	@Override
	public boolean isReadOnly()
	{
		// The editor is read only when either the base editor or the input says so. Only when
		// neither does is it editable.
		if (super.isReadOnly() || readOnly)
			return true;

		return false;
	}

	// ========== FormEditor implementation ==========

	@Override
	protected void addPages()
	{
		try
		{
			addPage(new IdentifierGeneralPage(this));
			addPage(new UserAttributePage<Identifier>(getEntity(), this));
		}
		catch (PartInitException exp)
		{
			// A failure is only printed, so a page added before it stays.
			exp.printStackTrace();
		}
	}

	// ========== call back methods ==========

	public void setName(String name)
	{
		// Renames the editor tab and fires PROP_TITLE so the workbench redraws the title.
		setPartName(name);
		firePropertyChange(IEditorPart.PROP_TITLE);
	}

	@Override
	public void doSave(IProgressMonitor monitor)
	{
		// Without a branch the save returns at once and nothing is stored.
		if (getBranch() == null)
			return;

		startSave(monitor);
		// A cancel returns before storing, so the identifier is not written.
		if (monitor.isCanceled())
			return;

		IdentifierManager idManager = getActivityRepository().getIdentifierManager();
		// The entity itself is stored, under a fresh session token on the editor's branch.
		idManager.storeDevelopmentIdentifier(createSessionToken(), getEntity(), getBranch());

		endSave();
	}

	// ========== static helper methods ==========

	public static String getIdentifierRepresentation(SessionToken session, UUID identifierId, String nullValue,
			Long branch, long revision, IdentifierManager idMan)
	{
		// A null id yields nullValue, the not-set marker yields "<not set>", and any other id
		// yields the identifier's name.
		String ret = nullValue;
		if (identifierId != null)
		{
			if (ProcessConstants.IDENTIFIER_NOT_SET.equals(identifierId))
				ret = "<not set>";

			else
			{
				Identifier identifier;
				// A null branch reads the given revision; otherwise the revision argument is
				// ignored and the development version on that branch is read. Example: branch null
				// with revision 5 reads revision 5.
				if (branch == null)
					identifier = idMan.getIdentifierRevision(session, identifierId, revision);
				else
					identifier = idMan.getDevelopmentIdentifier(session, identifierId, branch);

				// Requires the manager to return an identifier for the id, since its name is read
				// directly.
				ret = identifier.getName();
			}
		}
		return ret;
	}

	public static Identifier selectIdentifier(SessionToken session, Shell shell, UUID current,
			String defaultNameIdentifier, long branch, ActivityModelFactory amf, FilterFactory filterFactory,
			IdentifierManager idm, FormToolkit toolkit)
	{
		Identifier ret = null;
		// The dialogue lists every development identifier of the branch, with current as the
		// preselected id.
		Collection<Identifier> identifiers = idm.getDevelopmentIdentifiers(session, branch);
		SelectIdentifierDialogue dia = new SelectIdentifierDialogue(session, shell,
				Activator.getDefault().getPluginID(), identifiers, filterFactory, current, true,
				new SelectIdentifierDialogue.CreateNewIdentifierHandler()
				{

					// Called by the dialogue when the user asks for a new identifier; a confirmed
					// add dialogue stores it on the branch at once, so it stays stored even if the
					// selection is later cancelled.
					@Override
					public Identifier createNewIdentifier() throws Exception
					{
						Identifier newIdentifier = null;

						AddIdentifierDialogue aid = new AddIdentifierDialogue(shell, amf, defaultNameIdentifier, toolkit);
						if (aid.open() == Dialog.OK)
						{
							newIdentifier = aid.getNewIdentifier();
							idm.storeDevelopmentIdentifier(session, newIdentifier, branch);
							return newIdentifier;
						}

						// Cancelling the add dialogue returns null and stores nothing.
						return null;
					}
				});

		// Any result other than OK leaves ret null, so callers must handle no selection.
		if (dia.open() == Dialog.OK)
			ret = dia.getIdentifier();

		return ret;
	}

}
