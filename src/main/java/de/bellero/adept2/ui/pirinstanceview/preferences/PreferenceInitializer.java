/*
 * Registers default values for seven instance-view preferences in the activator's preference
 * store, which the Eclipse runtime triggers when defaults are first needed.
 */
package de.bellero.adept2.ui.pirinstanceview.preferences;

import de.bellero.adept2.ui.pirinstanceview.Activator;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

public class PreferenceInitializer extends AbstractPreferenceInitializer {

  @Override
  public void initializeDefaultPreferences() {
    IPreferenceStore store = Activator.getDefault().getPreferenceStore();
    // setDefault only sets the fallback value, so a value the user has already saved still takes
    // precedence.
    store.setDefault(PreferenceConstants.P_EDITOR_DATA_EDGES_VISIBLE, true);
    store.setDefault(PreferenceConstants.P_EDITOR_DATA_ELEMENTS_VISIBLE, true);
    store.setDefault(PreferenceConstants.P_EDITOR_SYNC_EDGE_VISIBLE, true);
    store.setDefault(PreferenceConstants.P_EDITOR_GRAPH_ORIENTATION, "h");
    store.setDefault(PreferenceConstants.P_EDITOR_HORIZONTAL_SPACING, 40);
    store.setDefault(PreferenceConstants.P_EDITOR_VERTICAL_SPACING, 20);
    store.setDefault(PreferenceConstants.P_SCROLL_TO_CHANGES, true);
  }

}
