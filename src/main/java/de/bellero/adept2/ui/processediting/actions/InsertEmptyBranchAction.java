package de.bellero.adept2.ui.processediting.actions;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.changeoperations.InsertEmptyBranch;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;

/**
 * Action to insert a empty branch
 */
public class InsertEmptyBranchAction extends AbstractExistingBlockEditAction {

	/** the transaction message to display*/
	private static final String TRANSACTION_LABEL = "Insert Branch";

	/**
	 * Default constructor
	 */
	public InsertEmptyBranchAction() {
		// The first image is used while the action is active, the second while it is passive.
		super("/images/changeoperations/insertBranch_active.gif", "/images/changeoperations/insertBranch_passive.gif");
	}

	/**
	 * Returns <code>true</code> if operation is possible
	 * 
	 * @param template
	 *        the template
	 * @param instance
	 *        the instance
	 * @param split
	 *        the split
	 * @param join
	 *        the join
	 * @return <code>true</code> if possible, <code>false</code> otherwise
	 */
	@Override
	protected boolean isPossible(Template template, ChangeableInstance instance, Node split, Node join) {
		// In ad-hoc mode the running instance is checked, otherwise the template; split and join
		// must enclose an existing block.
		if (isAdhoc(editor)) {
			return InsertEmptyBranch.isPossible(instance, split, join);

		}

		return InsertEmptyBranch.isPossible(template, split, join);
	}

	/**
	 * Method for inserting a new empty branch.
	 */
	@Override
	protected String performOperation(SessionToken session, ChangeableTemplate template, ChangeableInstance instance, Node split, Node join) {
		if (isAdhoc(editor)) {
			// Ad-hoc changes go to the instance and template changes to the template, matching the
			// branch taken in isPossible.
			InsertEmptyBranch.performOperation(session, instance, split, join, updateManager);
		} else {
			InsertEmptyBranch.performOperation(session, template, split, join, updateManager);
		}

		// The returned label names the transaction that records this change.
		return TRANSACTION_LABEL;
	}
}
