/*
 * Adapts the core org policy script handler interface to a handler of the ilm layer. Each call
 * converts the core script, and for evaluation also the session, to ilm form and hands it to the
 * wrapped handler. A failed conversion surfaces as an InternalServiceException with the
 * IOException as its cause. Ilm script exceptions from evaluation are logged at FINE and rethrown
 * as the matching core exception, built from the caller's original script and the ilm message.
 */
package de.bellero.ilm.ws.core.orgmodelmanager;

import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.scripts.Script;
import de.bellero.adept2.model.scripts.ScriptEnvironmentException;
import de.bellero.adept2.model.scripts.ScriptEvaluationException;
import de.bellero.ilm.core.orgmodelmanager.OrgPolicyScriptHandler;

import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hands the calls of the core service to an org policy script handler of the web service layer,
 * converting the scripts, the session and the exceptions.
 */
public class OrgPolicyScriptHandlerWebServiceStub implements de.bellero.adept2.core.orgmodelmanager.OrgPolicyScriptHandler
{
	/**
	 * The ilm handler that does the actual validation and evaluation; every call of this stub ends
	 * here.
	 */
	protected final OrgPolicyScriptHandler handler;

	protected final Logger logger;

	public OrgPolicyScriptHandlerWebServiceStub(OrgPolicyScriptHandler handler, LogService logService)
	{
		this.handler = handler;
		// The logger is specific to the runtime class, so a subclass logs under its own name.
		this.logger = logService.getClassSpecificJulLogger(getClass());
	}

	@Override
	public List<String> validateScript(Script script)
	{
		de.bellero.ilm.model.scripts.Script ilmScript;
		try
		{
			ilmScript = de.bellero.ilm.model.scripts.Transformation.toIlm(script);
		}
		catch (IOException ioe)
		{
			String msg = "Converting the script '%s' for its validation failed.";
			msg = String.format(msg, script);
			// The unchecked wrapper lets validateScript keep the core signature, which declares no
			// checked exceptions.
			throw new InternalServiceException(msg, ioe);
		}
		return handler.validateScript(ilmScript);
	}

	@Override
	public String evaluateScript(SessionToken session, Script script) throws ScriptEnvironmentException, ScriptEvaluationException
	{
		de.bellero.ilm.base.sessionmanagement.SessionToken ilmSession;
		de.bellero.ilm.model.scripts.Script ilmScript;
		try
		{
			ilmSession = de.bellero.ilm.base.sessionmanagement.Transformation.toIlm(session);
			// Both conversions share one try, so the message names the script even when it was the
			// session conversion that failed.
			ilmScript = de.bellero.ilm.model.scripts.Transformation.toIlm(script);
		}
		catch (IOException ioe)
		{
			String msg = "Converting the session or the script '%s' for its evaluation failed.";
			msg = String.format(msg, script);
			throw new InternalServiceException(msg, ioe);
		}

		try
		{
			return handler.evaluateScript(ilmSession, ilmScript);
		}
		catch (de.bellero.ilm.model.scripts.ScriptEnvironmentException see)
		{
			// The level check skips building the formatted message unless FINE is enabled.
			if (logger.isLoggable(Level.FINE))
				logger.log(Level.FINE, String.format("Evaluating the script '%s' failed.", script), see);
			throw de.bellero.ilm.util.Transformation.fromIlm(see, new ScriptEnvironmentException(script, see.message));
		}
		catch (de.bellero.ilm.model.scripts.ScriptEvaluationException see)
		{
			if (logger.isLoggable(Level.FINE))
				logger.log(Level.FINE, String.format("Evaluating the script '%s' failed.", script), see);
			throw de.bellero.ilm.util.Transformation.fromIlm(see, new ScriptEvaluationException(script, see.message));
		}
	}
}
