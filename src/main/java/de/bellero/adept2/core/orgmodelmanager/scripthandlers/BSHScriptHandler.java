package de.bellero.adept2.core.orgmodelmanager.scripthandlers;

import bsh.EvalError;
import bsh.Interpreter;
import bsh.ParseException;
import bsh.Parser;
import bsh.TokenMgrError;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.orgmodelmanager.OrgModelManager;
import de.bellero.adept2.core.orgmodelmanager.OrgPolicyScriptHandler;
import de.bellero.adept2.model.scripts.Script;
import de.bellero.adept2.model.scripts.ScriptEnvironmentException;
import de.bellero.adept2.model.scripts.ScriptEvaluationException;
import de.bellero.adept2.model.scripts.ScriptTools;

import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration2.Configuration;

/**
 * Script handler responsible for scripts with type {@value #SCRIPT_TYPE}. These scripts use the Beanshell syntax. In
 * this handler, only input values are used. These are added as context variables
 * ({@link Interpreter#set(String,Object)}) for use in the script. They typically include aspects like the subject id, so
 * that the evaluation result of the org policy script is guaranteed to return the correct org policy, or ID's of org
 * model entities. All input values should be of primitive type ({@link Boolean}, {@link Integer}, {@link Double} or
 * {@link String}).
 *
 * For the validation, we only try to parse the script; variables are neither set nor read, so no input values have to
 * be present for the validation.
 *
 */
public class BSHScriptHandler implements OrgPolicyScriptHandler {
	public static final String SCRIPT_TYPE = "bsh";


	/**
	 * All three arguments are ignored; the handler keeps no state between calls.
	 */
	public BSHScriptHandler(Configuration configuration, OrgModelManager orgModelManager, Registry registry)
		throws ServiceNotKnownException {
		// nothing
	}

	/**
	 * Parses the script in order to check for syntax errors. The validation fails by this script handler only in case
	 * of syntax errors within the script or an unsupported script type. Scripts without input values that contain
	 * parameter references are not parsed.
	 *
	 * {@inheritDoc}
	 *
	 * @see de.bellero.adept2.core.orgmodelmanager.OrgPolicyScriptHandler#validateScript(de.bellero.adept2.model.scripts.Script)
	 */
	@Override
	public List<String> validateScript(Script script) {

		List<String> errors = new ArrayList<String>();

		// validate type
		if(!SCRIPT_TYPE.equals(script.getType())) {
			String msg = "Script type '%s' not supported by this handler (%s). This is likely a configuration issue.";
			msg = String.format(msg, script.getType(), getClass().getSimpleName());
			errors.add(msg);
			return errors;
		}

		// A script with parameter references but no input values is not parsed at all, so it
		// yields an empty error list and passes validation.
		if(script.getInputValues() != null || !ScriptTools.containsParameterReferences(script)) {
			Parser parser = new Parser(new StringReader(script.getBody()));
			try {
				// parse script
				while(!parser.Line()) {
					// remove the parsed node
					parser.popNode();
				}
			}
			catch(ParseException ex) {
				errors.add(ex.getMessage());
			}
			catch(TokenMgrError ex) {
				// TokenMgrError is an Error rather than an Exception, thrown for input the lexer
				// cannot tokenize, so it needs its own catch to be reported as a validation error.
				errors.add(ex.getMessage());
			}
		}

		return errors;
	}

	/**
	 * This method evaluates the provided script and returns the result in a {@link String} object. The result is
	 * supposed to be the ID of the organization model entity to be returned. For this evaluation, the prepared
	 * {@link Interpreter} will be used. More information about that can be found in the class description.
	 *
	 * {@inheritDoc}
	 *
	 * @see de.bellero.adept2.core.orgmodelmanager.OrgPolicyScriptHandler#evaluateScript(de.bellero.adept2.base.sessionmanagement.SessionToken,
	 *      de.bellero.adept2.model.scripts.Script)
	 */
	@Override
	public String evaluateScript(SessionToken session, Script script) throws ScriptEnvironmentException,
		ScriptEvaluationException {

		// validate type
		if(!SCRIPT_TYPE.equals(script.getType())) {
			// A wrong type here is an environment problem, kept apart from failures of the script
			// itself.
			String msg = "script type '%s' not supported by this handler (%s)";
			msg = String.format(msg, script.getType(), getClass().getSimpleName());
			throw new ScriptEnvironmentException(script, msg);
		}

		// A fresh interpreter per call keeps variables of one evaluation from leaking into the
		// next.
		Interpreter interpreter = new Interpreter();

		// set variables
		if(script.getInputValues() != null) {
			// The first variable that cannot be set aborts the whole evaluation.
			try {
				for(Map.Entry<String, Serializable> input : script.getInputValues().entrySet()) {
					interpreter.set(input.getKey(), input.getValue());
				}
			}
			catch(EvalError ex) {
				String msg;
				msg = "Failed to set a context variable in preparation for the evaluation of script '%s'.";
				msg = String.format(msg, script);
				throw new ScriptEnvironmentException(script, msg, ex);
			}
		}

		// execute script
		try {
			// A non-null result of any type is accepted and turned into its string form, so an
			// Integer 42 yields "42".
			Object result = interpreter.eval(script.getBody());
			if(result == null) {
				String msg = "The script '%s' must return an org policy. It returned null.";
				msg = String.format(msg, script);
				throw new ScriptEvaluationException(script, msg);
			}
			return result.toString();
		}
		catch(EvalError ex) {
			String msg = "The script '%s' failed to evaluate.";
			msg = String.format(msg, script);
			throw new ScriptEvaluationException(script, msg, ex);
		}
	}

}
