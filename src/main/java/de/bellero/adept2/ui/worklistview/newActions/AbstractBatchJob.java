package de.bellero.adept2.ui.worklistview.newActions;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;
import de.bellero.adept2.ui.statushandling.Status;
import de.bellero.adept2.ui.worklistview.Activator;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.i18n.Messages;
import de.bellero.adept2.util.types.Triple;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Contains definitions and code for jobs e.g. for starting, completing or
 * delegating tasks from the worklist table.
 *
 */
public abstract class AbstractBatchJob extends Job {

	/** The caller's session. */
	protected final SessionToken session;

	/** All items that are to be processed. */
	protected final List<ClientWorklistItem> items;

	/** A list containing all successfully processed items. */
	protected List<ClientWorklistItem> successfulItems;

	/**
	 * A list containing all items for which the action was not successful.
	 * Additionally contains an exception indicating the cause for the item having
	 * failed processing and a message describing the failure reason.
	 */
	protected List<Triple<ClientWorklistItem, Throwable, String>> failedItems;

	private final Messages messages;

	private final Logger logger = LoggerTools.getLogger(this);

	/**
	 * Constructor for jobs that execute some action on worklist items.
	 * 
	 * @param name
	 *            of the job
	 * @param session
	 *            of the caller of this action (e.g. from worklist table)
	 * @param items
	 *            to be processed
	 */
	protected AbstractBatchJob(String name, Messages messages, SessionToken session, List<ClientWorklistItem> items) {
		// Both result lists start empty for each job; executeAction implementations fill them.
		super(name);
		this.messages = messages;
		this.session = session;
		this.items = items;
		successfulItems = new ArrayList<>();
		failedItems = new ArrayList<>();
	}

	/**
	 * Processes all items by calling {@link #executeAction}.
	 */
	@Override
	protected IStatus run(IProgressMonitor monitor) {
		// Stays null only if an exception escapes, and then it is never returned.
		IStatus status = null;
		try {
			// Process all items ...
			for (ClientWorklistItem item : items) {
				// Items are processed one after another in list order; the monitor is never
				// checked, so cancelling has no effect midway.
				executeAction(item);
			}

			String pluginId = Activator.getDefault().getPluginID();

			// ... survey the successful and failed actions and return the results.
			if (failedItems.isEmpty()) {
				String successTitle = messages.getString("ABJsuccessTitle");
				String successMessage = messages.getString("ABJsuccessMsg");
				status = new Status(IStatus.OK, pluginId, successTitle, successMessage);
			}
			else {
				String title = getFailTitle();
				String msg = getFailMessage();
				StringBuilder errorMsg = new StringBuilder(msg);
				errorMsg.append("\n\n");
				String itemTemplate = messages.getString("ABJitemTemplate");
				for (Triple<ClientWorklistItem, Throwable, String> entry : failedItems) {
					ClientWorklistItem item = entry.getFirst();
					// The template receives title, then process instance name; the item's own
					// failure text from the triple follows directly.
					msg = String.format(itemTemplate, item.getTitle(), item.getProcessInstanceName());
					errorMsg.append("\n");
					errorMsg.append(msg);
					errorMsg.append(entry.getThird());
					errorMsg.append("\n");
					// just log exception
					Throwable e = entry.getSecond();
					// The exception is only logged; the returned status carries the localized
					// texts, not the stack trace.
					logger.log(Level.WARNING, "Unable to process Worklist Item: " + e.getMessage(), e);
				}
				status = new Status(IStatus.ERROR, pluginId, title, errorMsg.toString());
			}
		}
		finally {
			// Runs even when an item's action throws, so subclass cleanup is never skipped.
			beforeFinish();
		}

		return status;
	}

	/**
	 * Empty default implementation.
	 */
	protected void beforeFinish() {
		// empty default implementation
	}

	/**
	 * Called for every element in {@link #items} by
	 * {@link #run(IProgressMonitor)}.
	 * 
	 * @param item
	 *            to be processed.
	 */
	protected abstract void executeAction(ClientWorklistItem item);

	/**
	 * Returns the title for dialogues displayed if actions failed for one or more
	 * items.
	 */
	protected abstract String getFailTitle();

	/**
	 * Returns the message for dialogues displayed if actions failed for one or more
	 * items.
	 */
	protected abstract String getFailMessage();

}
