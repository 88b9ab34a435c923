package de.bellero.adept2.ui.processrepositorybrowser.preferences;

import de.bellero.adept2.ui.processrepositorybrowser.Activator;
import de.bellero.adept2.util.StringTools;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * The Preferences for the Deploy to actions.
 */
public class Preferences extends AbstractPreferenceInitializer
{

	/** the name of the plugin used for migrating old settings */
	protected static final String DEPLOY_TO_PLUGIN_NAME = "de.bellero.adept2.ui.processrepositorybrowser.deployto";


	/**
	 * Sets the default value of the Process Repository Browser Deploy To preferences, i.e. an empty
	 * list of deployment targets.
	 *
	 * @see org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer#initializeDefaultPreferences()
	 */
	@Override
	public void initializeDefaultPreferences()
	{
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();

		// The default is an empty list, so a fresh installation has no deployment targets.
		store.setDefault("deploymentTargets", "");

		// migrate old settings, if necessary
		if (!StringTools.hasValue(store.getString("deploymentTargets")))
		{
			String oldTargets = Platform.getPreferencesService().getString(
					DEPLOY_TO_PLUGIN_NAME, "deploymentTargets", null, null);
			if (StringTools.hasValue(oldTargets))
			{
				store.setValue("deploymentTargets", oldTargets);
			}
		}
	}

}
