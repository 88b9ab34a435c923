/*
 * Edits a staff assignment rule string through a dialogue. The button looks up the registered
 * dialogue providers and creates a dialogue from the first one, passing the org model manager of
 * the administration service. It returns the new rule only when the user changed it.
 */
package de.bellero.adept2.ui.util.jface.viewers;

import de.bellero.adept2.Activator;
import de.bellero.adept2.ui.sardialogue.StaffAssignmentRuleDialogue;
import de.bellero.adept2.ui.sardialogue.StaffAssignmentRuleDialogueProvider;
import de.bellero.adept2.ui.sardialogue.StaffAssignmentRuleDialogueRegistry;

import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * A cell editor for org policies (staff assignment rules) given as strings. The button opens the
 * staff assignment rule dialogue of the first registered provider.
 */
public class OrgPolicyCellEditor extends DialogCellEditor {

	public OrgPolicyCellEditor(Composite parent) {
		super(parent);
	}

	@Override
	protected Object openDialogBox(Control cellEditorWindow) {
		StaffAssignmentRuleDialogueProvider[] providers = StaffAssignmentRuleDialogueRegistry.getProviders();
		// With no provider registered, pressing the button throws a RuntimeException instead of
		// doing nothing.
		if (providers.length == 0) {
			throw new RuntimeException("There are no registered Staff Assignment Rule Dialogue providers!");
		}
		StaffAssignmentRuleDialogue dialogue = providers[0].createDialogue(cellEditorWindow.getShell(),
				Activator.getDefault().getAdministrationService().getOrgModelManager());
		Object value = getValue();
		// A null cell value opens the dialogue with an empty rule. The result of open is not used;
		// the changed flag below decides what is returned.
		dialogue.open(value == null ? "" : value.toString());
		// null tells the DialogCellEditor that the value is unchanged
		return dialogue.wasStaffAssignmentRuleChanged() ? dialogue.getStaffAssignmentRule() : null;
	}
}
