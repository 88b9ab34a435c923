/*
 * Lets the user answer the open enquiry of one worklist item. getItemsApplicable enables the
 * action only for a single item that is not a grouping and has a current enquiry. performAction
 * then opens a modal ReplyDialogue showing the question and, if the user confirms, sends the typed
 * reply. The dialogue copies the reply out in okPressed. The reply is then passed, with the
 * session and the activity reference, to the activity-starting service on a new background thread,
 * whose state failures are only logged.
 */
package de.bellero.adept2.ui.worklistview.newActions;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.executionmanager.ActivityStarting;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.model.worklistmodel.ADEPT2EBPReference;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;
import de.bellero.adept2.ui.images.Actions;
import de.bellero.adept2.ui.worklistview.Activator;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Action to reply to the current enquiry of an activity.
 */
public class EnquiryReplyAction extends AbstractWorklistTableItemAction
{
	public EnquiryReplyAction()
	{
		super();
		setText(messages.getString("EnquiryReplyTitle"));
		setToolTipText(messages.getString("EnquiryReplyTooltip"));
	}

	/**
	 * Asks the user for the reply to the enquiry of the single selected item and sends it.
	 */
	@Override
	protected void performAction(final SessionToken session, final List<ClientWorklistItem> items)
	{
		// Only the first item is used, since getItemsApplicable admits exactly one.
		final ClientWorklistItem item = items.get(0);
		final Enquiry enquiry = item.getCurrentEnquiry();
		// An item whose reference is not an ADEPT2EBPReference, or that has no enquiry, ends the
		// action without any message to the user.
		if (!(item.getActivityReference() instanceof ADEPT2EBPReference) || enquiry == null)
		{
			return;
		}
		final ADEPT2EBPReference activity = (ADEPT2EBPReference) item.getActivityReference();

		ReplyDialogue dialogue = new ReplyDialogue(getShell(), enquiry);
		// stop unless confirmed
		if (dialogue.open() != Dialog.OK)
		{
			return;
		}
		final String reply = dialogue.getReply();

		logger.info("Replying to enquiry of item '" //$NON-NLS-1$
				+ item.getTitle() + "'."); //$NON-NLS-1$

		// The service is looked up on the calling thread, so a failing lookup surfaces there
		// rather than in the background thread.
		final ActivityStarting activityStarting = Activator.getDefault().getFullService().getActivityStarting(activity);

		// reply in a separate thread
		Thread t = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// Running on its own named thread keeps the service call from blocking the
					// calling thread; the two state exceptions are logged as warnings and nothing
					// is shown to the user.
					activityStarting.replyEnquiry(session, activity, reply);
				}
				catch (InvalidActivityStateException | InvalidInstanceStateException e)
				{
					logger.log(Level.WARNING, "Replying to the enquiry failed.", e); //$NON-NLS-1$
				}
			}
		}, "EnquiryReplyAction#replyEnquiry");
		t.start();
	}

	@Override
	protected List<ClientWorklistItem> getItemsApplicable(List<ClientWorklistItem> items)
	{
		// exactly one item with an open enquiry, groupings not supported
		boolean enabled = items.size() == 1;
		if (enabled)
		{
			final ClientWorklistItem item = items.get(0);
			// A grouping is recognised by its reference type string and is excluded even when it
			// carries an enquiry.
			boolean isGrouping = "de.bellero.ActivityGroupReference".equals(item.getActivityReference().getActivityReferenceType());
			enabled = !isGrouping && item.getCurrentEnquiry() != null;
		}
		// Returns a copy of the list when enabled and null otherwise; e.g. selecting two items
		// gives size 2 and thus null.
		return enabled ? new ArrayList<ClientWorklistItem>(items) : null;
	}

	@Override
	public ImageDescriptor getIcon()
	{
		return Actions.getDescriptor(Actions.REPLY_ACTION);
	}

	/**
	 * Shows the question of the enquiry and takes the reply.
	 */
	protected class ReplyDialogue extends TitleAreaDialog
	{
		private final Enquiry enquiry;
		private Text txtReply;
		/**
		 * Starts empty, so getReply returns an empty string when the dialogue was cancelled.
		 */
		private String reply = "";

		public ReplyDialogue(Shell parentShell, Enquiry enquiry)
		{
			super(parentShell);
			this.enquiry = enquiry;
		}

		@Override
		protected void configureShell(Shell newShell)
		{
			super.configureShell(newShell);
			newShell.setText(messages.getString("ReplyDlgTitle"));
		}

		@Override
		protected Control createDialogArea(Composite parent)
		{
			Composite area = (Composite) super.createDialogArea(parent);
			setTitle(messages.getString("ReplyDlgTitle"));
			setMessage(messages.getString("ReplyDlgLbl"));

			Composite client = new Composite(area, SWT.NONE);
			client.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			// The two columns pair each label with its text field.
			client.setLayout(new GridLayout(2, false));

			new Label(client, SWT.NONE).setText(messages.getString("ReplyQuestionLbl"));
			Text txtQuestion = new Text(client, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.READ_ONLY | SWT.V_SCROLL);
			GridData questionData = new GridData(SWT.FILL, SWT.FILL, true, true);
			// The height hints (60 pixels for the read-only question, 100 for the reply) set
			// preferred heights, while both fields still grow with the dialogue.
			questionData.heightHint = 60;
			txtQuestion.setLayoutData(questionData);
			// A null question is shown as empty text.
			txtQuestion.setText(enquiry.getQuestion() == null ? "" : enquiry.getQuestion());

			new Label(client, SWT.NONE).setText(messages.getString("ReplyReplyLbl"));
			txtReply = new Text(client, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
			GridData replyData = new GridData(SWT.FILL, SWT.FILL, true, true);
			replyData.heightHint = 100;
			txtReply.setLayoutData(replyData);
			return area;
		}

		@Override
		protected void createButtonsForButtonBar(Composite parent)
		{
			// Using the standard OK and CANCEL ids makes open return Dialog.OK only for the reply
			// button, which is also the default button.
			createButton(parent, IDialogConstants.OK_ID, messages.getString("ReplyReplyBtn"), true);
			createButton(parent, IDialogConstants.CANCEL_ID, messages.getString("ReplyCancelBtn"), false);
		}

		@Override
		protected void okPressed()
		{
			// the text widget is disposed once the dialogue closes
			reply = txtReply.getText();
			super.okPressed();
		}

		public String getReply()
		{
			return reply;
		}
	}
}
