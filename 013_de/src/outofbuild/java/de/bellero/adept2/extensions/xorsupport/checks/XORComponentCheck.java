/*
 * Runs XOR branch consistency checks on a decision activity: for each checked activity it builds a
 * branch tree manager from the activity, its affected node, the check report and the logger, then
 * has that manager record its findings in the same report.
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

public class XORComponentCheck extends AbstractExecutableComponentCheck
{
	
	
	
	public XORComponentCheck(Configuration config, AllExecutableComponentChecks checkProvider, Registry serviceRegistry)
	{
		// Registers the check under fixed rule and check identifiers with the given provider.
		super("de.bellero.rules.XOR", "de.bellero.rules.XOR#Check", checkProvider);
	}

	
	
	
	@Override
	protected void performCheckSpi(AbstractActivity activity)
	{
		// The cast requires the activity to be a DecisionActivity; any other type throws a
		// ClassCastException before any check runs.
		BranchTreeManager treeMan = new DefaultBranchTreeManager((DecisionActivity) activity, getAffectedNode(), getCheckReport(), logger);
		treeMan.performConsistencyChecks(getCheckReport());
	}
}
