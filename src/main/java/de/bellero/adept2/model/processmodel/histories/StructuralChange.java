/*
 * Execution history entry that adds a ChangeTransaction and a reason string to its inherited
 * fields.
 */
package de.bellero.adept2.model.processmodel.histories;

public class StructuralChange extends ExecutionHistoryEntry {

	protected ChangeTransaction changeTransaction;

	protected String reason;

}
