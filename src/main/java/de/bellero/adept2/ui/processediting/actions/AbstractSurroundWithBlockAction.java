/*
 * Surrounds one selected node with a new block of the subclass's block type, using that node as
 * both the first and the last node of the enclosed range. selectionChanged accepts only node edit
 * parts that are not data elements and for which CreateSurroundingBlock allows the block, checked
 * on the instance in ad-hoc mode and on the template otherwise. performOperation makes the same
 * choice and returns the fixed label that run passes to EndTransaction.
 */
package de.bellero.adept2.ui.processediting.actions;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.changeoperations.CreateSurroundingBlock;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.ui.processvisualisation.parts.DataElementEditPart;
import de.bellero.adept2.ui.processvisualisation.parts.DefaultNodeEditPart;

import org.eclipse.jface.action.IAction;

/**
 * An abstract base class for the actions surrounding a single node with a block.
 *
 */
public abstract class AbstractSurroundWithBlockAction extends AbstractProcessEditAction {

	private final String transactionLabel;

	private final ProcessConstants.BlockType type;


	/**
	 * Both values are fixed per subclass: the label names the transaction, and the type goes to
	 * both the check and the operation, so the two always agree.
	 */
	protected AbstractSurroundWithBlockAction(String transactionLabel, ProcessConstants.BlockType type) {
		this.transactionLabel = transactionLabel;
		this.type = type;
	}

	@Override
	protected Object selectionChanged(IAction action, Object selection, Template template,
		ChangeableInstance instance) {
		if (selection instanceof DataElementEditPart) {
			return null;
		}
		if (selection instanceof DefaultNodeEditPart) {
			Node node = (Node) ((DefaultNodeEditPart) selection).getModel();
			if (isAdhoc(editor)) {
				if (CreateSurroundingBlock.isPossible(instance, node, node, type)) {
					action.setEnabled(true);
					return selection;
				}
			} else if (CreateSurroundingBlock.isPossible(template, node, node, type)) {
				action.setEnabled(true);
				return selection;
			}

		}

		return null;
	}

	@Override
	protected String performOperation(Object selection, ChangeableTemplate template, ChangeableInstance instance,
		SessionToken session) {
		// The cast holds for the DefaultNodeEditPart selections that selectionChanged returns; any
		// other object throws ClassCastException, and run answers any exception by restoring the
		// cloned model.
		Node node = (Node) ((DefaultNodeEditPart) selection).getModel();
		if (isAdhoc(editor)) {
			CreateSurroundingBlock.performOperation(session, instance, node, node, type, updateManager);
		} else {
			CreateSurroundingBlock.performOperation(session, template, node, node, type, updateManager);
		}

		return transactionLabel;
	}
}
