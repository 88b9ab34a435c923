/*
 * Adds a worklist action that sends an enquiry about a suspended activity to agents chosen by the
 * user. The selection check lets the action apply only to exactly one SUSPENDED item whose
 * reference type is not the grouping type. When run, the action asks the client service for the
 * possible recipients and shows them in a QualifiedAgentDialogue. After the dialog is confirmed
 * with OK, it sends the enquiry on a separate thread. That thread uses the agents and text chosen
 * in the dialog.
 */
package de.bellero.adept2.ui.worklistview.newActions;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.ADEPT2ClientService;
import de.bellero.adept2.core.executionmanager.ActivityStarting;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.execution.WrongAgentException;
import de.bellero.adept2.model.globals.WorklistConstants;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.model.worklistmodel.ADEPT2EBPReference;
import de.bellero.adept2.model.worklistmodel.ActivityReference;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;
import de.bellero.adept2.ui.dialogues.QualifiedAgentDialogue;
import de.bellero.adept2.ui.images.Actions;
import de.bellero.adept2.ui.worklistview.Activator;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.resource.ImageDescriptor;

public class EnquiryAction extends AbstractWorklistTableItemAction
{
	public EnquiryAction()
	{
		super();
		setText(messages.getString("EnquiryTitle"));
		setToolTipText(messages.getString("EnquiryTooltip"));
	}

	/**
	 * Performs the action on the given workitem
	 * 
	 * @param session
	 *            the valid session to execute the action
	 * @param items
	 *            the selected worklist-items on which actions should be performed on
	 */
	@Override
	protected void performAction(final SessionToken session, final List<ClientWorklistItem> items)
	{
		// should be exactly one item...
		final ClientWorklistItem item = items.get(0);

		// An item with any other kind of reference makes the method return without doing anything.
		if (item.getActivityReference() instanceof ADEPT2EBPReference)
		{
			final ADEPT2EBPReference activity = (ADEPT2EBPReference) item.getActivityReference();

			// determine the potential enquiry recipients
			ADEPT2ClientService service = Activator.getDefault().getFullService();
			// This recipient set is only what the dialogue offers to choose from; the agents
			// actually enquired are those selected in it.
			Set<QualifiedAgent> potentialRecipients = service.getActivityStarting(activity)
					.getEnquiryRecipients(session, activity);

			// build dialogue
			final QualifiedAgentDialogue enqDia = new QualifiedAgentDialogue(getShell(), messages.subMessages("Enquiry."), potentialRecipients, true, true, true, null);

			// stop unless confirmed
			if (enqDia.open() != Dialog.OK)
			{
				// A cancelled or closed dialogue sends no enquiry and logs nothing.
				return;
			}

			logger.info("Enquiring item '" //$NON-NLS-1$ 
					+ item.getTitle() + "'."); //$NON-NLS-1$

			// The ActivityStarting is fetched again from the service for the same activity and
			// held in a final variable so the anonymous Runnable can use it.
			final ActivityStarting activityStarting = service.getActivityStarting(activity);

			// enquire in a separate thread
			Thread t = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					// Each of the three checked exceptions is only printed to standard error and
					// not rethrown, so a failure ends the thread quietly.
					try
					{
						activityStarting.enquireActivity(session, activity, enqDia.getSelectedAgents(), enqDia.getUserText());
					}
					catch (InvalidActivityStateException e)
					{
						e.printStackTrace();
					}
					catch (InvalidInstanceStateException e)
					{
						e.printStackTrace();
					}
					catch (WrongAgentException e)
					{
						e.printStackTrace();
					}
				}
			}, "EnquiryAction#enquireActivity");
			// start() returns at once, so performAction finishes before the enquiry has completed.
			t.start();
		}
	}
	
	@Override
	protected List<ClientWorklistItem> getItemsApplicable(List<ClientWorklistItem> items)
	{
		boolean enabled = items.size() == 1;
		if (enabled)
		{
			final ClientWorklistItem item = items.get(0);

			// activity must be SUSPENDED
			// groupings not supported
			final ActivityReference actRef = item.getActivityReference();
			// Groupings are recognised by comparing the reference type string, not by class; with
			// the literal on the left, a null type gives false.
			boolean isGrouping = "de.bellero.ActivityGroupReference".equals(actRef.getActivityReferenceType());
			// For example, one SUSPENDED item with a non-grouping reference stays enabled; any
			// other state disables the action.
			enabled = WorklistConstants.WorklistItemState.SUSPENDED == item.getState() && !isGrouping;
		}
		// Null means not applicable; otherwise a new list holding the same single item is
		// returned.
		return enabled ? new ArrayList<ClientWorklistItem>(items) : null;
	}

	@Override
	public ImageDescriptor getIcon()
	{
		return Actions.getDescriptor("/images/actions/enquiry.png");
	}
}
