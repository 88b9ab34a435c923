package de.bellero.adept2.ui.sardialogue;

import de.bellero.adept2.core.orgmodelmanager.OrgModelManager;

import org.eclipse.swt.widgets.Shell;

/**
 * Creates staff assignment rule dialogues. Implementations are registered at the extension point
 * read by {@link StaffAssignmentRuleDialogueRegistry}.
 */
public interface StaffAssignmentRuleDialogueProvider {

	/**
	 * Creates a new dialogue.
	 * 
	 * @param parentShell
	 *            the shell the dialogue belongs to
	 * @param orgModelManager
	 *            the org model manager used to check the rule and to list the entities
	 * @return the new dialogue
	 */
	StaffAssignmentRuleDialogue createDialogue(Shell parentShell, OrgModelManager orgModelManager);
}
