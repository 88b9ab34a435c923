/*
 * Opens a process instance image for each selected ADEPT2 activity. performAction fetches the
 * instance from the instance manager of the process manager for that instance's ID, then runs a
 * ShowInstanceImageAction with it and the activity's execution manager URIs. getItemsApplicable
 * offers the action only if a process image renderer can be obtained; otherwise it swaps the
 * tooltip and returns null.
 */
package de.bellero.adept2.ui.worklistview.newActions;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.core.processmanager.InstanceManager;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.worklistmodel.ADEPT2EBPReference;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;
import de.bellero.adept2.ui.images.Actions;
import de.bellero.adept2.ui.loadedinstancesview.actions.ShowInstanceImageAction;
import de.bellero.adept2.ui.worklistview.Activator;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Displays the instance currently selected.
 * 
 */
public class ShowInstanceFromWorklistAction extends AbstractWorklistTableItemAction {

	public ShowInstanceFromWorklistAction() {
		super();

		setText(messages.getString("ShowInstanceTitle"));
		setToolTipText(messages.getString("ShowInstanceTooltip"));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ImageDescriptor getIcon() {
		return Actions.getDescriptor("/images/actions/showInstance.png");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void performAction(SessionToken session, List<ClientWorklistItem> items) {
		for (ClientWorklistItem item : items) {
			// Other reference types are skipped without notice.
			if (item.getActivityReference() instanceof ADEPT2EBPReference) {
				ADEPT2EBPReference activity = (ADEPT2EBPReference) item.getActivityReference();
				// The process manager is looked up by the activity's instance ID, and the same ID
				// is then used to load the instance.
				InstanceManager instanceManager = Activator.getDefault().getFullService().getProcessManager(activity.getInstanceID())
				        .getInstanceManager();
				Instance instance = instanceManager.getInstance(session, activity.getInstanceID());

				Action action = new ShowInstanceImageAction(instance, activity.getExecutionManagerURIs());
				// The image action is run once per qualifying item, so a selection of three
				// activities opens three views.
				action.run();
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected List<ClientWorklistItem> getItemsApplicable(List<ClientWorklistItem> items) {
		List<ClientWorklistItem> itemsApplicable = null;

		// The renderer check always runs, because the argument is always true.
		if (checkPIR(true)) {
			// Unlike the other actions, this returns an empty list rather than null when the check
			// passes but no item is an ADEPT2EBPReference.
			itemsApplicable = new ArrayList<ClientWorklistItem>(items.size());
			for (ClientWorklistItem item : items) {
				if (item.getActivityReference() instanceof ADEPT2EBPReference) {
					itemsApplicable.add(item);
				}
			}
		} else {
			// The tooltip then explains that the renderer is missing; nothing in this class sets
			// it back.
			setToolTipText(messages.getString("ShowInstanceTooltipPIR"));
		}
		return itemsApplicable;
	}

	/**
	 * Check for the PIR.
	 * 
	 * @param rapClient
	 * @return PIR available?
	 */
	private boolean checkPIR(boolean rapClient) {
		// Defaults to true, so the method returns true without any lookup when rapClient is false.
		boolean ret = true;
		String msg = null;
		if (rapClient) {
			final AdministrationService administrationService = Activator.getDefault().getAdministrationService();
			try {
				// A null result without an exception yields false, and the simple renderer is not
				// tried.
				ret = administrationService.getProcessImageRenderer() != null;
			} catch (Exception e) {
				ret = false;
				msg = "No Process Image Renderer is available.";
				logger.log(Level.INFO, msg, e);
				try {
					// Fallback after the first lookup throws: ret becomes true only if a simple
					// renderer is returned, and stays false if this call throws too.
					ret = administrationService.getSimpleProcessImageRenderer() != null;
				} catch (Exception ex) {
					msg = "No standalone Simple Process Image Renderer is available.";
					logger.log(Level.INFO, msg, ex);
				}
			}
		}
		return ret;
	}
}
