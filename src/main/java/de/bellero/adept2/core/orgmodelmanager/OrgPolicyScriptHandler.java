package de.bellero.adept2.core.orgmodelmanager;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.scripts.Script;
import de.bellero.adept2.model.scripts.ScriptEnvironmentException;
import de.bellero.adept2.model.scripts.ScriptEvaluationException;

import java.util.List;

/**
 * Evaluates scripts of one script type that stand in an org policy (staff assignment rule) and
 * yield the org policy to resolve.
 */
public interface OrgPolicyScriptHandler
{
	/**
	 * @return the errors found in the script, empty if it is valid
	 */
	List<String> validateScript(Script script);

	/**
	 * @return the org policy the script yields
	 */
	String evaluateScript(SessionToken session, Script script) throws ScriptEnvironmentException, ScriptEvaluationException;
}
