/*
 * Configures the shared abort behaviour for killing an activity together with its process
 * instance, and supplies the localized text, tooltip, confirmation dialog title and message, and
 * the kill icon.
 */
package de.bellero.adept2.ui.worklistview.newActions;

import de.bellero.adept2.ui.images.Actions;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Aborts an activity and its process instance.
 *
 */
public class KillAction extends AbstractAbortAction {

	public KillAction() {
		// The name and the constant 5000L are passed unchanged to AbstractAbortAction.
		super("KillAction", 5000L);

		setText(messages.getString("KillTitle"));
		setToolTipText(messages.getString("KillTooltip"));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	String getMDTitle() {
		return messages.getString("KillMDTitle");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	String getMDMessage() {
		return messages.getString("KillMDMessage");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ImageDescriptor getIcon() {
		return Actions.getDescriptor("/images/actions/kill.png");
	}
}
