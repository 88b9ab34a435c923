package de.bellero.adept2.ui.processediting.actions;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.changeoperations.InsertNode;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;

/**
 * Action to insert a node
 * 
 * 
 */
public class InsertNodeAction extends AbstractControlFlowEdgeEditingAction {

	/** the transaction message to display*/
	private static final String TRANSACTION_LABEL = "Insert Node";

	/**
	 * Default constructor
	 */
	public InsertNodeAction() {
		// The first image is used while the action is active, the second while it is passive.
		super("/images/changeoperations/insertNode_active.gif", "/images/changeoperations/insertNode_passive.gif");
	}

	/**
	 * Returns {@code true} if the operation is possible in the given context
	 * 
	 * @param template
	 *        the template
	 * @param instance
	 *        the instance
	 * @param pred
	 *        the first node
	 * @param succ
	 *        the second node
	 * @return {@code true} if possible
	 */
	@Override
	protected boolean isPossible(Template template, ChangeableInstance instance, Node pred, Node succ) {
		// In ad-hoc mode the instance is checked, otherwise the template; pred and succ are the
		// two ends of the selected edge.
		if (isAdhoc(editor)) {
			return InsertNode.isPossible(instance, pred, succ);
		}

		return InsertNode.isPossible(template, pred, succ);
	}

	/**
	 * Method for inserting a new node.
	 */
	@Override
	protected String performOperation(SessionToken session, ChangeableTemplate template, ChangeableInstance instance, Node pred, Node succ) {
		if (isAdhoc(editor)) {
			// The target follows the same ad-hoc decision as isPossible, so the checked model is
			// the changed one.
			InsertNode.performOperation(getSessionToken(), instance, pred, succ, updateManager);
		} else {
			InsertNode.performOperation(getSessionToken(), template, pred, succ, updateManager);
		}

		return TRANSACTION_LABEL;
	}
}
