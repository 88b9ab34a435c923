package de.bellero.adept2.ui.worklistview.newActions;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.worklistmodel.WorklistItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

/**
 * Adds listener handling to delegation actions; subclasses call notifyDelegationListeners after
 * each successful delegation.
 */
public abstract class AbstractDelegateAction extends AbstractWorklistTableItemAction {

	private final List<WorklistItemDelegationListener> delegationListeners;

	/**
	 * Creates a new delegate action. To fire all listeners see
	 * {@link #notifyDelegationListeners(WorklistItem, Set, String, boolean)}.
	 */
	protected AbstractDelegateAction() {
		// The synchronized wrapper makes single add and remove calls atomic; iteration is not
		// covered, hence the copy below.
		delegationListeners = Collections.synchronizedList(new LinkedList<>());
	}

	/**
	 * Adds a delegation listener.
	 *
	 * @param listener
	 *            the new listener
	 */
	public void addDelegationListener(WorklistItemDelegationListener listener) {
		// Duplicates are not filtered; a listener added twice is notified twice.
		this.delegationListeners.add(listener);
	}

	/**
	 * Removes a delegation listener.
	 *
	 * @param listener
	 *            the listener to remove
	 */
	public void removeDelegationListener(WorklistItemDelegationListener listener) {
		this.delegationListeners.remove(listener);
	}

	/**
	 * Notifies all listeners of the delegation of the passed item. Exceptions of
	 * single listeners are logged and do not stop the notification of the others.
	 *
	 * @param item
	 *            the worklist item that has been successfully delegated.
	 * @param recipients
	 *            the recipients the item has been delegated to.
	 * @param comment
	 *            the comment that has been appended.
	 * @param delegatedBack
	 *            Determines if the item was delegated back (true) or not (false).
	 * @see WorklistItemDelegationListener
	 */
	protected void notifyDelegationListeners(WorklistItem item, Set<QualifiedAgent> recipients, String comment,
			boolean delegatedBack) {
		// Snapshot taken under the list's lock, so listeners may unregister during notification
		// without disturbing the loop.
		List<WorklistItemDelegationListener> delegationListenerCopy = new ArrayList<>(this.delegationListeners);
		for (WorklistItemDelegationListener listener : delegationListenerCopy) {
			try {
				listener.worklistItemDelegated(item, recipients, comment, delegatedBack);
			}
			catch (RuntimeException re) {
				String msg = "An unexpected exception occurred when notifying the listener '%s' of the delegation of "
						+ "worklist item '%s' with comment '%s'. Continuing.";
				msg = String.format(msg, listener, item, comment);
				logger.log(Level.WARNING, msg, re);
			}
		}
	}
}
