/*
 * Defines the abort entry of the worklist menu by supplying the localized label, tooltip,
 * confirmation texts and icon, while AbstractAbortAction does the filtering and runs the abort
 * job.
 */
package de.bellero.adept2.ui.worklistview.newActions;

import de.bellero.adept2.ui.images.Actions;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Worklist menu item to abort an item.
 *
 */
public class AbortAction extends AbstractAbortAction {

	public AbortAction() {
		// The -1 is stored as timeToRespond and passed unchanged to every abortActivity call.
		super("AbortAction", -1);

		setText(messages.getString("AbortTitle", new Object[0]));
		setToolTipText(messages.getString("AbortTooltip", new Object[0]));
	}

	@Override
	String getMDTitle() {
		return messages.getString("AbortMDTitle", new Object[0]);
	}

	@Override
	String getMDMessage() {
		return messages.getString("AbortMDMessage", new Object[0]);
	}

	/** {@inheritDoc} */
	@Override
	public ImageDescriptor getIcon() {
		return Actions.getDescriptor("/images/actions/abort.png");
	}

}
