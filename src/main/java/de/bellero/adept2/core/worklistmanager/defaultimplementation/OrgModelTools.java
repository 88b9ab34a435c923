/*
 * Static helpers that turn a staff assignment rule into agents in two separate calls. The rule is
 * first filled with one agent's four values through the org policy formatter, and the filled text
 * can then go to the org model manager's policy resolution. No state is kept between calls, and
 * each formatter is created per call.
 */
package de.bellero.adept2.core.worklistmanager.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.orgmodelmanager.OrgModelManager;
import de.bellero.adept2.core.orgmodelmanager.PolicyResolutionException;
import de.bellero.adept2.model.common.systemdata.SystemDataFormatter;
import de.bellero.adept2.model.common.systemdata.SystemDataFormatterFactory;
import de.bellero.adept2.model.common.systemdata.UnknownFormatterException;
import de.bellero.adept2.model.orgmodel.OrgPolicySystemDataFormatter;
import de.bellero.adept2.util.DataSourceException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Org model helpers of the worklist manager: filling the agent's values into staff assignment
 * rules and resolving the rules.
 */
final class OrgModelTools
{
	/**
	 * Not instantiable; every member is static.
	 */
	private OrgModelTools()
	{
	}

	/**
	 * Replaces the references to the agent's values (agentID, agentUserName, orgPositionID,
	 * orgPositionName) in the staff assignment rule by the values of the given agent.
	 *
	 * @param staffAssignmentRule the rule with parameter references
	 * @param agent the agent whose values are filled in
	 * @param formatterFactory creates the org policy formatter; if it can't, a default one is used
	 * @return the filled rule
	 */
	static String fillStaffAssigmentRule(String staffAssignmentRule, QualifiedAgent agent,
			SystemDataFormatterFactory formatterFactory)
	{
		// The keys are the parameter names the formatter replaces in the rule. If a getter returns
		// null, the key is still present with a null value, since HashMap accepts null values.
		Map<String, Serializable> values = new HashMap<>(4);
		values.put("agentID", agent.getAgentID());
		values.put("agentUserName", agent.getAgentUserName());
		values.put("orgPositionID", agent.getOrgPositionID());
		values.put("orgPositionName", agent.getOrgPositionName());

		// A missing formatter is not fatal. The failure is logged at SEVERE with its cause, and a
		// directly constructed OrgPolicySystemDataFormatter is used, so the rule is still filled.
		SystemDataFormatter formatter;
		try
		{
			formatter = formatterFactory.createFormatter(OrgPolicySystemDataFormatter.class);
		}
		catch (UnknownFormatterException ex)
		{
			String msg = "A system data formatter for '%s' could not be instantiated. Using default implementation as fallback.";
			Logger.getLogger(OrgModelTools.class.getName()).log(Level.SEVERE,
					String.format(msg, OrgPolicySystemDataFormatter.class.getSimpleName()), ex);
			formatter = new OrgPolicySystemDataFormatter();
		}
		return formatter.format(staffAssignmentRule, values);
	}

	/**
	 * Resolves the staff assignment rule by the policy resolution of the org model manager.
	 *
	 * @return the qualified agents the rule yields
	 */
	static Set<QualifiedAgent> resolveStaffAssignmentRule(SessionToken session, OrgModelManager orgModelManager,
			String staffAssignmentRule, Logger logger) throws DataSourceException, PolicyResolutionException
	{
		// Data source and policy resolution exceptions pass through unchanged. The set from the
		// resolution is returned as it is, not copied.
		Set<QualifiedAgent> ret = orgModelManager.getPolicyResolution().resolvePolicy(session, staffAssignmentRule);
		// An empty result is not an error here and is only logged. The isLoggable check skips
		// building the message when FINE is off.
		if (ret.isEmpty() && logger.isLoggable(Level.FINE))
		{
			logger.fine(String.format("The staff assignment rule '%s' yields no agent.", staffAssignmentRule));
		}
		return ret;
	}
}
