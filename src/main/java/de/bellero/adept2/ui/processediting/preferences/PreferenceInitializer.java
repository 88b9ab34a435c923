/*
 * Registers the default for the editor's check set preference, so an unset value resolves to the
 * basic modelling checks.
 */
package de.bellero.adept2.ui.processediting.preferences;

import de.bellero.adept2.core.checks.processmodel.ProcessCheckService;
import de.bellero.adept2.ui.processediting.Activator;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;

/**
 * Initializes default preference values: the check set the editor reads by name when it is created
 * (the checks of modelling a template).
 */
public class PreferenceInitializer extends AbstractPreferenceInitializer
{

	@Override
	public void initializeDefaultPreferences()
	{
		// The enum constant's name is stored as a string, so a reader has to map it back to the
		// constant.
		Activator.getDefault().getPreferenceStore().setDefault(PreferenceConstants.P_CHECKS_CHECK_SET,
				ProcessCheckService.CheckSet.BASIC_MODELLING.name());
	}

}
