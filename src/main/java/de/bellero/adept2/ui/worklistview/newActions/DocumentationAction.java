/*
 * Adds a worklist action that opens a documentation dialog for one selected activity. The
 * selection check lets the action apply only when exactly one item is selected and its activity
 * reference is not a group activity. The action then shows the dialog for the first item.
 */
package de.bellero.adept2.ui.worklistview.newActions;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;
import de.bellero.adept2.model.worklistmodel.GroupActivityReference;
import de.bellero.adept2.ui.dialogues.DocumentationDialog;
import de.bellero.adept2.ui.images.Actions;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.resource.ImageDescriptor;

public class DocumentationAction extends AbstractWorklistTableItemAction
{

	public DocumentationAction()
	{
		super();
		setText(messages.getString("DocumentationTitle"));
		setToolTipText(messages.getString("DocumentationTooltip"));
	}

	@Override
	protected void performAction(SessionToken session, List<ClientWorklistItem> items)
	{
		// show the documentation of the selected activity
		new DocumentationDialog(getShell(), items.get(0)).open();
	}
	
	
	@Override
	protected List<ClientWorklistItem> getItemsApplicable(List<ClientWorklistItem> items) 
	{
		// Stays null, which means "not applicable", when the selection size is not one or the
		// single item is a group activity; for example, two selected items give null.
		List<ClientWorklistItem> ret = null;
		
		// exactly one item has to be selected
		if (1 == items.size()) 
		{
			// no group activity
			if (!( items.get(0).getActivityReference() instanceof GroupActivityReference))
			{
				// Returns a new list holding the same single item, not the caller's list.
				ret = new ArrayList<ClientWorklistItem>(items);
			}
		}
		
		return ret;
	}

	@Override
	public ImageDescriptor getIcon()
	{
		return Actions.getDescriptor("/images/actions/documentation.png");
	}
}
