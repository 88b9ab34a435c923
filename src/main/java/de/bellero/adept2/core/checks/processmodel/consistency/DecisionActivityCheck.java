package de.bellero.adept2.core.checks.processmodel.consistency;

import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.extensions.xorsupport.core.dynamic.defaultimplementation.DefaultBranchTreeManager;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.BranchTreeManager;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.DecisionActivity;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;

/**
 * Performs checks on BranchTree level.
 */
public class DecisionActivityCheck implements ProcessTemplateCheck {

	/**
	 * Every node is visited. The result is false if any XOR decision block fails its branch tree
	 * consistency checks.
	 */
	@Override
	public boolean performCheck(Template template, NodeRelations relations,
			CheckReport checkReport) {
		boolean result = true;
		for (Node node : template.getNodes()) {
			int nodeID = node.getID();
			// only regard nodes of type XOR-split or end-loop which carry a
			// decision activity
			if ((template.getNodeType(nodeID) == ProcessConstants.NodeType.NT_XOR_SPLIT
					|| template.getNodeType(nodeID) == ProcessConstants.NodeType.NT_ENDLOOP)
					&& node.getExecutableBusinessProcess() != null
					&& node.getExecutableBusinessProcess() instanceof DecisionActivity) {
				DecisionActivity activity = (DecisionActivity) node.getExecutableBusinessProcess();

				// Branch tree checks apply only to decision activities bound to the
				// "de.bellero.rules.XOR" component. Other decision activities are skipped.
				if (activity.getType() == EBPType.DECISION_ACTIVITY && activity
						.getExecutableComponentName().equals("de.bellero.rules.XOR")) {
					// here, we have one XOR block
					BranchTreeManager treeMan = new DefaultBranchTreeManager(activity,
							ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node), checkReport,
							LoggerTools.getLogger(this));
					// The non-short-circuit & runs every block's checks and collects their report
					// entries even after an earlier block has failed.
					result = result & treeMan.performConsistencyChecks(checkReport);
				}
			}
		}
		return result;
	}

}
