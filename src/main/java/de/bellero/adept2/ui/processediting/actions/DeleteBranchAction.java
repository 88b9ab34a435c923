/*
 * Removes an empty branch between a predecessor and a successor node through DeleteEmptyBranch,
 * targeting the instance in ad-hoc mode and the template otherwise, and names the transaction with
 * a fixed label.
 */
package de.bellero.adept2.ui.processediting.actions;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.changeoperations.DeleteEmptyBranch;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;

/**
 * Deletes an empty branch between two {@link Node}s by calling
 * {@link DeleteEmptyBranch}.
 * 
 * 
 */
public class DeleteBranchAction extends AbstractControlFlowEdgeEditingAction {

	private static final String TRANSACTION_LABEL = "Delete Branch";

	/**
	 * Constructor
	 */
	public DeleteBranchAction() {
		// Images shown when the action is enabled and when it is disabled.
		super("/images/changeoperations/deleteBranch_active.gif", "/images/changeoperations/deleteBranch_passive.gif");
	}

	@Override
	protected boolean isPossible(Template template, ChangeableInstance instance, Node pred, Node succ) {
		if (isAdhoc(editor)) {
			return DeleteEmptyBranch.isPossible(instance, pred, succ);
		} else {
			return DeleteEmptyBranch.isPossible(template, pred, succ);
		}
	}

	@Override
	protected String performOperation(SessionToken session, ChangeableTemplate template, ChangeableInstance instance,
		Node pred, Node succ) {
		if (isAdhoc(editor)) {
			// Unlike most operations here, DeleteEmptyBranch takes no session token; the model,
			// the two nodes and the update manager are all it gets.
			DeleteEmptyBranch.performOperation(instance, pred, succ, updateManager);
		} else {
			DeleteEmptyBranch.performOperation(template, pred, succ, updateManager);
		}

		// run uses this label when it ends the transaction.
		return TRANSACTION_LABEL;
	}
}
