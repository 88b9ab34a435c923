/*
 * Checks a decision activity by building a branch tree manager from the activity, the affected
 * node and this check's report, then running its consistency checks, which record their findings
 * in that same report.
 */
package de.bellero.adept2.extensions.xorsupport.checks;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.core.checks.processmodel.activity.AbstractExecutableComponentCheck;
import de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecks;
import de.bellero.adept2.extensions.xorsupport.core.dynamic.defaultimplementation.DefaultBranchTreeManager;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.BranchTreeManager;
import de.bellero.adept2.model.common.AbstractActivity;
import de.bellero.adept2.model.processmodel.DecisionActivity;

import org.apache.commons.configuration2.Configuration;

public class XORComponentCheck extends AbstractExecutableComponentCheck {

	public XORComponentCheck(Configuration configuration,
			AllExecutableComponentChecks checkProvider, Registry registry) {

		super("de.bellero.rules.XOR", "de.bellero.rules.XOR#Check", checkProvider);
	}

	@Override
	protected void performCheckSpi(AbstractActivity activity) {
		// The cast requires the activity to be a DecisionActivity; any other activity type throws
		// a ClassCastException here.
		BranchTreeManager treeMan= new DefaultBranchTreeManager((DecisionActivity) activity, 
				getAffectedNode(), getCheckReport(), logger);
		
		// The report given here is the same one given to the manager's constructor.
		treeMan.performConsistencyChecks(getCheckReport());
	}
}
