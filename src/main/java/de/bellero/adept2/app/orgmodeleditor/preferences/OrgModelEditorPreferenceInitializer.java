/*
 * Registers default values for the entity type visibility keys in the activator's preference
 * store; these apply whenever a key has no stored user value.
 */
package de.bellero.adept2.app.orgmodeleditor.preferences;

import de.bellero.adept2.app.orgmodeleditor.Activator;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

public class OrgModelEditorPreferenceInitializer extends AbstractPreferenceInitializer {

    @Override
    public void initializeDefaultPreferences() {
        IPreferenceStore store = Activator.getDefault().getPreferenceStore();
        store.setDefault(EntityTypeVisibilityPreferencePage.PREF_VISIBILITY_ORG_UNIT, true);
        store.setDefault(EntityTypeVisibilityPreferencePage.PREF_VISIBILITY_ORG_GROUP, true);
        store.setDefault(EntityTypeVisibilityPreferencePage.PREF_VISIBILITY_PROJECT_GROUP, true);
        store.setDefault(EntityTypeVisibilityPreferencePage.PREF_VISIBILITY_ABILITY, true);
        store.setDefault(EntityTypeVisibilityPreferencePage.PREF_VISIBILITY_ROLE, true);
        // Substitution rules start hidden while every other entity type starts visible, so five of
        // the six checkboxes begin ticked.
        store.setDefault(EntityTypeVisibilityPreferencePage.PREF_VISIBILITY_SUBSTITUTION_RULE, false);
    }

}
