/*
 * Registers the default preference values: use the default model settings, and the CSTN model
 * type.
 */
package de.bellero.adept2.ui.processvisualisation.preferences;

import de.bellero.adept2.ui.processvisualisation.timeconstraints.Activator;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

public class TimeModelPreferenceInitializer extends AbstractPreferenceInitializer
{

    @Override
    public void initializeDefaultPreferences()
    {
        IPreferenceStore store = Activator.getDefault().getPreferenceStore();
        store.setDefault(TimeModelPreferences.P_USE_DEFAULT, true);
        store.setDefault(TimeModelPreferences.P_TIME_MODEL, TimeModelPreferences.C_CSTN);
    }

}
