/*
 * Removes the split and join nodes that bound an existing block, checking and performing on the
 * instance in ad-hoc mode and on the template otherwise.
 */
package de.bellero.adept2.ui.processediting.actions;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.changeoperations.DeleteBorderNodes;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;

/**
 * Deletes the border nodes of an existing block.
 * 
 * 
 */

public class DeleteBorderNodesAction extends AbstractExistingBlockEditAction {

	private static final String TRANSACTION_LABEL = "Delete Border Nodes";

	@Override
	protected boolean isPossible(	Template template, ChangeableInstance instance, Node split,
									Node join) {
		// The same ad-hoc choice is made here and in performOperation, so the check and the change
		// always target the same model.
		if (isAdhoc(editor)) {
			return DeleteBorderNodes.isPossible(instance, split, join);
		} else {
			return DeleteBorderNodes.isPossible(template, split, join);
		}
	}

	@Override
	protected String performOperation(	SessionToken session, ChangeableTemplate template,
										ChangeableInstance instance, Node split, Node join) {
		if (isAdhoc(editor)) {
			DeleteBorderNodes.performOperation(session, instance, split, join, updateManager);
		} else {
			DeleteBorderNodes.performOperation(session, template, split, join, updateManager);
		}

		// The constant label is returned for run to close the transaction with.
		return TRANSACTION_LABEL;
	}

}
