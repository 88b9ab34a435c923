/*
 * Supplies default values for the editor preferences in the plug-in's preference store. It sets
 * defaults for seven of the keys, leaving the others at the store's built-in default for their
 * type.
 */
package de.bellero.adept2.ui.processvisualisation.preferences;

import de.bellero.adept2.ui.processvisualisation.Activator;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Initializes default preference values.
 * 
 */
public class PreferenceInitializer extends AbstractPreferenceInitializer
{

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer#
	 * initializeDefaultPreferences()
	 */
	@Override
	public void initializeDefaultPreferences()
	{
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();

		store.setDefault(PreferenceConstants.P_EDITOR_DATA_EDGES_VISIBLE, true);

		store.setDefault(PreferenceConstants.P_EDITOR_DATA_ELEMENTS_VISIBLE, true);

		store.setDefault(PreferenceConstants.P_EDITOR_SYNC_EDGE_VISIBLE, true);

		// "h" makes horizontal graph layout the default.
		store.setDefault(PreferenceConstants.P_EDITOR_GRAPH_ORIENTATION, "h");

		// Horizontal and vertical spacing defaults are 40 and 20.
		store.setDefault(PreferenceConstants.P_EDITOR_HORIZONTAL_SPACING, 40);

		store.setDefault(PreferenceConstants.P_EDITOR_VERTICAL_SPACING, 20);

		store.setDefault(PreferenceConstants.P_SCROLL_TO_CHANGES, true);

	}

}
