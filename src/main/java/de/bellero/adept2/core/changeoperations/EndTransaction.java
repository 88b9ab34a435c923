/*
 * Closes a change transaction and reports it. The template variant ends the transaction on the
 * template itself, while the instance variant only logs and notifies. Notification fires the
 * optional label first, then the end event, and finally makes the update manager deliver its
 * collected changes.
 */
package de.bellero.adept2.core.changeoperations;

import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.core.updatemanager.UpdateManager.TransactionProperties;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.ChangePrimitives;
import de.bellero.adept2.util.LoggerTools;

import java.util.logging.Logger;

/**
 * Ends the change transaction started by {@link StartTransaction}. The update manager is told the label
 * of the transaction (if any) and its end, and then sends the collected property changes to its
 * listeners.
 */
public class EndTransaction
{
	protected static final Logger logger = LoggerTools.getLogger(EndTransaction.class);

	/**
	 * Ends the change transaction on the template.
	 * 
	 * @param process The changed template.
	 * @param um The update manager to notify or <code>null</code>.
	 */
	public static void performOperation(ChangeableTemplate process, UpdateManager um)
	{
		// A null label means no label event is fired.
		performOperation(process, um, null);
	}

	/**
	 * Ends the change transaction on the template.
	 * 
	 * @param process The changed template.
	 * @param um The update manager to notify or <code>null</code>.
	 * @param transactionLabel The label of the change or <code>null</code>.
	 */
	public static void performOperation(ChangeableTemplate process, UpdateManager um, String transactionLabel)
	{
		logger.fine("calling change primitive endTransaction");
		// The primitive is ended before notifying, so listeners hear of the end only after it has
		// happened.
		process.endTransaction();
		notify(process, um, transactionLabel);
	}

	/**
	 * Ends the change transaction on the instance.
	 * 
	 * @param instance The changed instance.
	 * @param um The update manager to notify or <code>null</code>.
	 */
	public static void performOperation(ChangeableInstance instance, UpdateManager um)
	{
		performOperation(instance, um, null);
	}

	/**
	 * Ends the change transaction on the instance.
	 * 
	 * @param instance The changed instance.
	 * @param um The update manager to notify or <code>null</code>.
	 * @param transactionLabel The label of the change or <code>null</code>.
	 */
	public static void performOperation(ChangeableInstance instance, UpdateManager um, String transactionLabel)
	{
		// Unlike the template variant, no endTransaction primitive is called here; only the update
		// manager is notified.
		logger.fine("ending change transaction on instance " + instance.getID());
		notify(instance, um, transactionLabel);
	}

	/**
	 * Does nothing when no update manager is given.
	 */
	private static void notify(ChangePrimitives process, UpdateManager um, String transactionLabel)
	{
		if (um != null)
		{
			// the label has to arrive before the end of the transaction
			if (transactionLabel != null)
				um.firePropertyChange(process, TransactionProperties.TRANSACTION_LABEL, transactionLabel);
			um.firePropertyChange(process, TransactionProperties.TRANSACTION_ENDED);
			// Delivery is triggered only after both events were fired, so they go out together
			// with the other collected changes of the transaction.
			um.sendPropertyChanges();
		}
	}
}
