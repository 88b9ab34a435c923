/*
 * Callback for wizard data changes. The enum tells which parameter list (read or write) or which
 * node property changed, and the Object argument matches the data argument of fireEvent.
 */
package de.bellero.adept2.ui.processediting.wizards.pnp.data;

public interface PnPWizardChangeListener {

	public enum PnPWizardChangeType {
		READ_PARAMETER_ADDED,
		READ_PARAMETER_REMOVED,
		READ_PARAMETER_CHANGED,
		READ_PARAMETER_MAPPING_CHANGED,
		WRITE_PARAMETER_ADDED,
		WRITE_PARAMETER_REMOVED,
		WRITE_PARAMETER_CHANGED,
		WRITE_PARAMETER_MAPPING_CHANGED,
		NAME_CHANGED,
		DESCRIPTION_CHANGED,
		CONFIGURATION_CHANGED,
		FORK_CHANGED,
	};

	/**
	 * Is called when a value had changed.
	 */
	public void changeNotify(PnPWizardChangeType changeType, Object ob);
}
