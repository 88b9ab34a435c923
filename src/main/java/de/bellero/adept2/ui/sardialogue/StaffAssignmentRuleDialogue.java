package de.bellero.adept2.ui.sardialogue;

import de.bellero.adept2.model.processmodel.systemdata.Dependency;
import de.bellero.adept2.model.processmodel.systemdata.DependencyProvider;

import java.util.Map;

/**
 * Dialogue for editing a staff assignment rule.
 */
public interface StaffAssignmentRuleDialogue {

	/**
	 * Opens the dialogue for a rule without parameter bindings.
	 * 
	 * @param staffAssignmentRule
	 *            the rule to edit, may be <code>null</code>
	 * @return true, if the user confirmed the dialogue
	 */
	boolean open(String staffAssignmentRule);

	/**
	 * Opens the dialogue for a rule whose parameter references can be bound to the dependencies of
	 * the given provider.
	 * 
	 * @param staffAssignmentRule
	 *            the rule to edit, may be <code>null</code>
	 * @param dependencyProvider
	 *            the provider of the parameters and dependencies, may be <code>null</code>
	 * @return true, if the user confirmed the dialogue
	 */
	boolean open(String staffAssignmentRule, DependencyProvider dependencyProvider);

	/**
	 * @return true, if the user confirmed the last opening of the dialogue
	 */
	boolean wasConfirmed();

	/**
	 * @return true, if the user confirmed a rule that differs from the one the dialogue was opened
	 *         with
	 */
	boolean wasStaffAssignmentRuleChanged();

	/**
	 * @return the confirmed rule or, if the dialogue was cancelled, the rule it was opened with
	 */
	String getStaffAssignmentRule();

	/**
	 * @return the dependencies bound to the parameter references of the confirmed rule, by
	 *         parameter name; empty if the dialogue was cancelled
	 */
	Map<String, Dependency> getParameterBindings();
}
