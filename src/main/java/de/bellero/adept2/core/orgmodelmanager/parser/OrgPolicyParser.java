/*
 * Entry point for parsing org policies. getInstance always hands out a new DefaultOrgPolicyParser,
 * with either a given logger or the one named for this class. The short parse overload forwards to
 * the full one with every flag off, so the caller gets a built expression and a full report, and
 * parameter references are accepted.
 */
package de.bellero.adept2.core.orgmodelmanager.parser;

import de.bellero.adept2.core.orgmodelmanager.parser.defaultimplementation.DefaultOrgPolicyParser;
import de.bellero.adept2.model.orgmodel.OrgPolicyReport;
import de.bellero.adept2.util.LoggerTools;

import java.util.logging.Logger;

/**
 * Parses org policies (staff assignment rules) into {@link EntityExpression}s and reports the
 * problems found to an {@link OrgPolicyReport}.
 */
public abstract class OrgPolicyParser {

	/** @return a parser logging to the logger of this class */
	public static OrgPolicyParser getInstance() {
		// Both factories end in the same parser type; this one only picks the logger.
		return getInstance(LoggerTools.getLogger(OrgPolicyParser.class));
	}

	/** @return a parser logging to the given logger */
	public static OrgPolicyParser getInstance(Logger logger) {
		// Every call returns a fresh parser, and nothing is cached between calls.
		return new DefaultOrgPolicyParser(logger);
	}

	/**
	 * Parses the org policy and builds its expression.
	 *
	 * @return the expression, null if the policy has errors
	 */
	public EntityExpression parse(String orgPolicy, OrgPolicyReport report, TokenInfoContainer tokenInfos) {
		// With all three flags false, an expression is built, the report is not cut down to
		// pass/fail, and parameter references are allowed.
		return parse(orgPolicy, report, false, false, false, tokenInfos);
	}

	/**
	 * Parses the org policy.
	 *
	 * @param orgPolicy the policy
	 * @param report receives the problems found, may be null
	 * @param reportOnly if true, only the report is filled and no expression is built
	 * @param binaryReport if true, the report only tells whether parsing failed (the first
	 *        error ends parsing)
	 * @param rejectParameterRefs if true, parameter references are errors
	 * @param tokenInfos receives the positions of the parsed parts, may be null
	 * @return the expression, null if the policy has errors or reportOnly is set
	 */
	public abstract EntityExpression parse(String orgPolicy, OrgPolicyReport report, boolean reportOnly,
			boolean binaryReport, boolean rejectParameterRefs, TokenInfoContainer tokenInfos);
}
