package de.bellero.adept2.extensions.xorsupport.ui;

import java.util.Iterator;
import java.util.PriorityQueue;

import org.eclipse.jface.wizard.WizardPage;

/**
 * Simple solution for displaying a list of messages on a wizard page. The
 * message that is displayed is inferred from error severity and timestamp.
 * 
 */
public class ErrorMessageList {

	/**
	 * The head of the queue is the highest severity, then the newest message. Iterating the queue
	 * does not follow priority order.
	 */
	protected final PriorityQueue<ErrorMessage> errorList = new PriorityQueue<ErrorMessage>();
	protected WizardPage wizardPage;

	/**
	 * @return The most severe error added to the list and not yet removed.
	 */
	public ErrorMessage getMostSevere() {
		// Returns null when the list is empty.
		return errorList.peek();
	}

	/**
	 * Adds the given error message. This method updates the displayed message
	 * of the wizard page. The message is inferred to be the most severe error
	 * message added to the list which has not yet been removed.
	 * 
	 * @param msg
	 *            a new error message to display
	 */
	public void add(ErrorMessage msg) {
		errorList.add(msg);
		updateWizardPage();
	}

	/**
	 * Adds the given error message. This method updates the displayed message
	 * of the wizard page. The message is inferred to be the most severe error
	 * message added to the list which has not yet been removed.
	 * 
	 * @param owner
	 *            The owner of this error message (is used to identify it in
	 *            removeForOwner(Object))
	 * @param message
	 *            the new message text
	 * @param severity
	 *            error severity
	 * @return the created error message
	 */
	public ErrorMessage addError(Object owner, String message, int severity) {
		ErrorMessage rv = new ErrorMessage(owner, message, severity);
		add(rv);
		return rv;
	}

	/**
	 * Removes the given error message from the list of messages. This method
	 * updates the displayed message of the wizard page. If there are several
	 * error messages in the list, the one that has not yet been removed and is
	 * the most severe error message added to the list is selected and
	 * displayed. If there are no more messages, the wizard page error message
	 * is set to null.
	 * 
	 * @param msg
	 *            an error message to remove
	 */
	public void remove(ErrorMessage msg) {
		// ErrorMessage does not override equals, so this removes only this exact instance, such as
		// the one returned by addError.
		errorList.remove(msg);
		updateWizardPage();
	}

	/**
	 * Removes all error messages with the given owner from the list of
	 * messages. This method updates the displayed message of the wizard page.
	 * If there are several error messages in the list, the one that has not
	 * yet been removed and is the most severe error message added to the list
	 * is selected and displayed. If there are no more messages, the wizard page
	 * error message is set to null.
	 * 
	 * @param owner
	 *            the owner whose error messages are removed
	 */
	public void removeForOwner(Object owner) {
		Iterator<ErrorMessage> it = errorList.iterator();
		while (it.hasNext()) {
			ErrorMessage em = it.next();
			// Owners are compared by reference, not by equals.
			if (em.owner == owner) {
				// Removing through the iterator keeps the heap valid while iterating.
				it.remove();
			}
		}
		updateWizardPage();
	}

	/**
	 * Updates the error message of the wizard client. Only the message with
	 * highest priority, i.e. error severity and timestamp, will be displayed.
	 */
	public void updateWizardPage() {
		// Every change redisplays the head message; an empty list clears the page's error message.
		ErrorMessage em = getMostSevere();
		if (em == null) {
			wizardPage.setErrorMessage(null);
		} else {
			wizardPage.setErrorMessage(em.message);
		}
	}

	public ErrorMessageList(WizardPage client) {
		// Every add and remove writes to this page, so it must not be null.
		this.wizardPage = client;
	}
}
