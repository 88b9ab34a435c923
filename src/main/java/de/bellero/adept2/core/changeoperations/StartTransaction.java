/*
 * Begins a change transaction and announces it, with one overload for templates and one for
 * instances. The template overload calls the template's own startTransaction before firing
 * TRANSACTION_STARTED, so listeners see the event only after the template has entered its
 * transaction. The instance overload logs the instance ID and fires the same event without any
 * further call on the instance.
 */
package de.bellero.adept2.core.changeoperations;

import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.core.updatemanager.UpdateManager.TransactionProperties;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.util.LoggerTools;

import java.util.logging.Logger;

/**
 * Starts a change transaction on a template or instance. The change operations performed until the
 * transaction is ended by {@link EndTransaction} form one change (e.g. one step to undo).
 */
public class StartTransaction
{
	protected static final Logger logger = LoggerTools.getLogger(StartTransaction.class);

	/**
	 * Starts a change transaction on the template.
	 * 
	 * @param process The template to change.
	 * @param um The update manager to notify or <code>null</code>.
	 */
	public static void performOperation(ChangeableTemplate process, UpdateManager um)
	{
		logger.fine("calling change primitive startTransaction");
		process.startTransaction();
		// The update manager is optional; with null the template transaction still starts, but
		// nobody is notified.
		if (um != null)
			um.firePropertyChange(process, TransactionProperties.TRANSACTION_STARTED);
	}

	/**
	 * Starts a change transaction on the instance.
	 * 
	 * @param instance The instance to change.
	 * @param um The update manager to notify or <code>null</code>.
	 */
	public static void performOperation(ChangeableInstance instance, UpdateManager um)
	{
		logger.fine("starting change transaction on instance " + instance.getID());
		if (um != null)
			um.firePropertyChange(instance, TransactionProperties.TRANSACTION_STARTED);
	}
}
