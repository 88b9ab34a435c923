/*
 * Builds the workbench preference page on which the user picks the three editor options, each as a
 * radio group bound to one key in the plug-in's preference store. The value stored for each choice
 * is one of the constants in CSTNUEditorPreferences, so the getters there can parse it back into
 * an enum.
 */
package de.tortero.dbis.bellero.time.ui.cstnueditor.preferences;

import de.tortero.dbis.bellero.time.ui.cstnueditor.CSTNUEditorActivator;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.RadioGroupFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class CSTNUEditorPreferencesPage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	public CSTNUEditorPreferencesPage() {
		// GRID lays the field editors out in a grid, one per row here.
		super(FieldEditorPreferencePage.GRID);
		setTitle("CSTNU Editor");
		// Binding to the plug-in store here is why init below needs no work.
		setPreferenceStore(CSTNUEditorActivator.getDefault().getPreferenceStore());
		setDescription("CSTNU Editor");
	}

	@Override
	public void init(IWorkbench workbench) {
	}

	@Override
	protected void createFieldEditors() {
		// Each inner array pairs the text shown for a choice with the string stored when it is
		// picked; 1 is the column count and false leaves the buttons without a surrounding group
		// box.
		addField(new RadioGroupFieldEditor(CSTNUEditorPreferences.CONF_MULTI_ARROW_LABEL,
				"Multi-Arrow Labels", 1, new String[][] {
						{ "Mixed: \"<\u22a1, reqValue, C, contValue>\"",
								CSTNUEditorPreferences.CONF_MULTI_ARROW_LABEL_DEFAULT },
						{ "Separate: \"<\u22a1, \u25c7, reqValue><\u22a1, C, contValue>\"",
								CSTNUEditorPreferences.CONF_MULTI_ARROW_LABEL_MORRIS }, }, getFieldEditorParent(), false));

		addField(new RadioGroupFieldEditor(CSTNUEditorPreferences.CONF_SINGLE_ARROW_TYPE,
				"Single-Arrow Type", 1, new String[][] {
						{ "Mixed",
								CSTNUEditorPreferences.CONF_SINGLE_ARROW_TYPE_MIXED },
						{ "Contingent constraints as separate arrow",
							CSTNUEditorPreferences.CONF_SINGLE_ARROW_TYPE_SEPERATE_CONTINGENT }, 
						{ "Guards",
							CSTNUEditorPreferences.CONF_SINGLE_ARROW_TYPE_SEPERATE_GUARDED }, }, getFieldEditorParent(), false));

		// The two examples show one duration in both forms: 1h5m33s is 3600 + 300 + 33 = 3933
		// seconds.
		addField(new RadioGroupFieldEditor(CSTNUEditorPreferences.CONF_VALUE_REPRESENTATION,
				"Value Representation", 1, new String[][] {
						{ "Timestamp (e.g., 1h5m33s)",
							CSTNUEditorPreferences.CONF_VALUE_REPRESENTATION_TIMESTAMP },
						{ "Seconds (e.g., 3933)",
							CSTNUEditorPreferences.CONF_VALUE_REPRESENTATION_SECONDS }, }, getFieldEditorParent(), false));
	}

}
