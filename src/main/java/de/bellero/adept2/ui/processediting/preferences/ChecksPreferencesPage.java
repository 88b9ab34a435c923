/*
 * Builds a workbench preference page that keeps its values in the plugin's preference store: two
 * boolean toggles decide whether consistency and structural checks run automatically, and a combo
 * picks the default check set, all inside one group.
 */
package de.bellero.adept2.ui.processediting.preferences;

import de.bellero.adept2.core.checks.processmodel.ProcessCheckService;
import de.bellero.adept2.ui.processediting.Activator;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.ComboFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class ChecksPreferencesPage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage
{
	public ChecksPreferencesPage()
	{
		// GRID lays each field editor out in the columns of one shared grid.
		super(GRID);
		setPreferenceStore(Activator.getDefault().getPreferenceStore());
		setDescription("Checks Options");
	}

	@Override
	public void createFieldEditors()
	{
		Group grpAutorunChecks = new Group(getFieldEditorParent(), SWT.SHADOW_NONE);
		grpAutorunChecks.setText("Autorun Checks on Changes");
		
		addField(new BooleanFieldEditor(PreferenceConstants.P_CHECKS_RUNCONSISTENCY,
				"Automatically Run Consistency Checks", grpAutorunChecks));
		addField(new BooleanFieldEditor(PreferenceConstants.P_CHECKS_RUNSTRUCTURE, "Automatically Run Structural Checks",
				grpAutorunChecks));
		
		
		ProcessCheckService.CheckSet[] checksets = ProcessCheckService.CheckSet.values();
		// One label/value pair per check set, so the combo lists every constant of the enum in
		// declaration order.
		String[][] labelValues = new String[checksets.length][];
		
		for (int i = 0; i < labelValues.length; i++)
		{
			// The label is what the combo shows, while the constant's name() is the value written
			// to the store.
			labelValues[i] = new String[] { checksets[i].label, checksets[i].name() };
		}
		
		addField(new ComboFieldEditor(PreferenceConstants.P_CHECKS_CHECK_SET, "Default Check Set", labelValues,
				grpAutorunChecks));
	}

	@Override
	public void init(IWorkbench workbench)
	{
	}

}
