package de.bellero.ilm.core.orgmodelmanager;

import de.bellero.ilm.base.sessionmanagement.SessionToken;
import de.bellero.ilm.model.scripts.Script;
import de.bellero.ilm.model.scripts.ScriptEnvironmentException;
import de.bellero.ilm.model.scripts.ScriptEvaluationException;

import java.util.List;

/**
 * ILM counterpart of {@link de.bellero.adept2.core.orgmodelmanager.OrgPolicyScriptHandler}: evaluates scripts of one
 * script type that stand in an org policy (staff assignment rule) and yield the org policy to resolve. A client
 * registers an implementation (e.g. a REST stub) for a script type at the policy resolution service.
 */
public interface OrgPolicyScriptHandler
{
	/**
	 * @param script the script to validate
	 * @return the errors found in the script, empty if it is valid
	 */
	List<String> validateScript(Script script);

	/**
	 * @param session the session the script is evaluated in
	 * @param script the script to evaluate
	 * @return the org policy the script yields
	 * @throws ScriptEnvironmentException if the script environment fails
	 * @throws ScriptEvaluationException if the evaluation of the script fails
	 */
	String evaluateScript(SessionToken session, Script script) throws ScriptEnvironmentException, ScriptEvaluationException;
}
