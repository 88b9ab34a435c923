/*
 * Sets the default value of each of the three editor options in the plug-in's preference store. A
 * key the user never changed therefore reads back as DEFAULT, MIXED or TIMESTAMP, the same values
 * the getters in CSTNUEditorPreferences return when parsing fails.
 */
package de.tortero.dbis.bellero.time.ui.cstnueditor.preferences;

import de.tortero.dbis.bellero.time.ui.cstnueditor.CSTNUEditorActivator;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

public class CSTNUEditorPreferencesInitializer extends AbstractPreferenceInitializer {

	@Override
	public void initializeDefaultPreferences() {
		// Must be the same store the preference page and CSTNUEditorPreferences read, or these
		// defaults would not apply to them.
		IPreferenceStore store = CSTNUEditorActivator.getDefault().getPreferenceStore();

		store.setDefault(CSTNUEditorPreferences.CONF_MULTI_ARROW_LABEL, CSTNUEditorPreferences.CONF_MULTI_ARROW_LABEL_DEFAULT);
		store.setDefault(CSTNUEditorPreferences.CONF_SINGLE_ARROW_TYPE, CSTNUEditorPreferences.CONF_SINGLE_ARROW_TYPE_MIXED);
		store.setDefault(CSTNUEditorPreferences.CONF_VALUE_REPRESENTATION, CSTNUEditorPreferences.CONF_VALUE_REPRESENTATION_TIMESTAMP);
	}

}
