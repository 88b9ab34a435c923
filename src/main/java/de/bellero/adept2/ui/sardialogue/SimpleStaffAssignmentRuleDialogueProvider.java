/*
 * Each createDialogue call builds a new SimpleStaffAssignmentRuleDialogue from the given parent
 * shell and org model manager.
 */
package de.bellero.adept2.ui.sardialogue;

import de.bellero.adept2.core.orgmodelmanager.OrgModelManager;

import org.eclipse.swt.widgets.Shell;

/**
 * Provider of a standard {@link StaffAssignmentRuleDialogue}.
 */
public class SimpleStaffAssignmentRuleDialogueProvider implements StaffAssignmentRuleDialogueProvider {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public StaffAssignmentRuleDialogue createDialogue(Shell parentShell, OrgModelManager orgModelManager) {
		// No state is kept between calls, so every caller gets its own dialogue instance.
		return new SimpleStaffAssignmentRuleDialogue(parentShell, orgModelManager);
	}

}
