/*
 * Registers an empty string as the default for the deployment targets preference in the DeployTo
 * plugin's store, so no targets exist until the user adds some.
 */
package de.bellero.adept2.ui.processrepositorybrowser.deployto.preferences;

import de.bellero.adept2.ui.processrepositorybrowser.deployto.DeployToPlugin;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Class used to initialize default preference values.
 * 
 */
public class PreferenceInitializer extends AbstractPreferenceInitializer {

    @Override
    public void initializeDefaultPreferences() {
        IPreferenceStore store = DeployToPlugin.getDefault().getPreferenceStore();

        // The empty default parses to an empty list on the preference page rather than a blank
        // entry.
        store.setDefault(PreferenceConstants.PREF_DEPLOYMENT_TARGETS, "");
    }

}
