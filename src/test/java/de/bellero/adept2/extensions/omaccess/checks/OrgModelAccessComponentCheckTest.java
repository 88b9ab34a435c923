/*
 * Each verdict call builds the org model access check from the shared manager and runs it on a
 * getAttribute activity with one STRING input "who" and one STRING output "mail". Only the entity
 * type, the org policy and the output's AttributeName change between cases.
 */
package de.bellero.adept2.extensions.omaccess.checks;

import static de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecksTest.activity;
import static de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecksTest.check;
import static de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecksTest.conf;
import static de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecksTest.manager;
import static de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecksTest.param;
import static de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecksTest.params;

import de.bellero.adept2.core.checks.processmodel.activity.ExecutableComponentCheck;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;

import org.junit.jupiter.api.Test;

/**
 * The check of the org model access activity reading attributes: a known entity type, an org policy that parses and
 * refers only to inputs of the right type, and the attribute name of each output.
 */
class OrgModelAccessComponentCheckTest
{
	static void verdict(String entityType, String policy, String attribute, boolean expectedOK) throws Exception
	{
		ExecutableComponentCheck check = manager(m -> new OrgModelAccessComponentCheck(null, m, null))
				.getCheck("de.bellero.omaccess.OrgModelAccessComponent");
		// A null attribute gives the output an empty configuration instead of an AttributeName
		// entry.
		check(check, activity("de.bellero.omaccess.OrgModelAccessComponent", "getAttribute", "NullContext",
				conf("EntityType", entityType, "OrgPolicy", policy), params(param("who", AdeptDataType.STRING, null)),
				params(param("mail", AdeptDataType.STRING, attribute == null ? conf() : conf("AttributeName", attribute)))), expectedOK);
	}

	@Test
	void getAttributeWantsAKnownTypeAValidPolicyOverTheInputsAndAttributeNames() throws Exception
	{
		// The passing baseline: known type, a policy that parses, a string reference to the string
		// input, and an attribute name.
		verdict("Agent", "Agent(userName=%s:who%)", "email", true);
		// "Person" is rejected as entity type while "Agent" is accepted.
		verdict("Person", "Agent(userName=%s:who%)", "email", false);
		// A policy with an empty value for userName does not pass.
		verdict("Agent", "Agent(userName=)", "email", false);
		// "whom" names no input of the activity.
		verdict("Agent", "Agent(userName=%s:whom%)", "email", false);
		// %i: refers to an integer, but "who" is declared as STRING.
		verdict("Agent", "Agent(id=%i:who%)", "email", false);
		// Without AttributeName the output has no attribute to read.
		verdict("Agent", "Agent(userName=%s:who%)", null, false);
	}
}
