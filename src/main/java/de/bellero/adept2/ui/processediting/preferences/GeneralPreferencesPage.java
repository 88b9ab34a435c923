/*
 * Defines a preference page with one boolean option, saved in the plugin's preference store, that
 * controls whether the PnP Wizard shows its generic activity configuration page.
 */
package de.bellero.adept2.ui.processediting.preferences;

import de.bellero.adept2.ui.processediting.Activator;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * The general preferences page for this plugin.
 * 
 */
public class GeneralPreferencesPage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage
{
	public GeneralPreferencesPage()
	{
		super(GRID);
		// Binds the page to the plugin store so the field editor loads its value from there and
		// saves it back there.
		setPreferenceStore(Activator.getDefault().getPreferenceStore());
		setDescription("General Template Editor Preferences");
	}

	@Override
	public void init(IWorkbench workbench)
	{
		// nothing needed here
	}

	@Override
	protected void createFieldEditors()
	{
		addField(new BooleanFieldEditor(
			PreferenceConstants.P_EDITOR_GENERIC_ACTIVITY_CONFIGURATION,
			"Show generic activity configuration page in PnP Wizard",
			getFieldEditorParent()));
	}
}
