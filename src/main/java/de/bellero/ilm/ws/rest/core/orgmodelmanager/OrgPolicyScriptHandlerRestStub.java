/*
 * Acts as the client side of the org policy script handler: it implements the handler interface by
 * sending POST requests to the paths declared in the REST interface and turning the replies back
 * into Java values or exceptions. Each method follows the same order: create the request, add
 * query parameters and a JSON body, register which error statuses map to which exception types,
 * then read the expected 200 response. Serialisation failures and other unexpected IlmExceptions
 * become InternalServiceException.
 */
package de.bellero.ilm.ws.rest.core.orgmodelmanager;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.util.Base64;
import de.bellero.ilm.base.sessionmanagement.SessionToken;
import de.bellero.ilm.core.orgmodelmanager.OrgPolicyScriptHandler;
import de.bellero.ilm.model.scripts.Script;
import de.bellero.ilm.model.scripts.ScriptEnvironmentException;
import de.bellero.ilm.model.scripts.ScriptEvaluationException;
import de.bellero.ilm.util.IlmException;
import de.bellero.ilm.ws.rest.base.service.AbstractRestStub;
import de.bellero.ilm.ws.rest.model.scripts.ScriptWithToken;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.ws.rs.core.Response;

/**
 * REST stub of an {@link OrgPolicyScriptHandler}.
 *
 */
public class OrgPolicyScriptHandlerRestStub extends AbstractRestStub implements OrgPolicyScriptHandler
{

	/**
	 * @param baseUri
	 *            base URI of the webservice
	 * @param objectMapper
	 *            an {@link ObjectMapper} to be shared in order to avoid complex overhead.
	 * @param logService
	 *            needed for failed but ignored tasks
	 */
	public OrgPolicyScriptHandlerRestStub(URL baseUri, Supplier<ObjectMapper> objectMapper, LogService logService)
	{
		// Passes the root resource's VERSION, so this stub is built with the same version string
		// as the server-side root resource.
		super(baseUri, OrgModelManagerRest.VERSION, objectMapper, logService);
	}

	@Override
	public List<String> validateScript(Script script)
	{
		Request req = post(OrgPolicyScriptHandlerRest.PATH_SCRIPT_VALIDATION);
		try
		{
			// The interface method declares no checked exception for a failed serialisation, so
			// the failure is rethrown unchecked with the script and request in the message.
			req.setBody(getJsonFor(Script.class, script));
		}
		catch (IOException ioe)
		{
			String msg = "Creating the JSON string failed for the script '%s' to be sent as body via '%s'.";
			msg = String.format(msg, script, req);
			throw new InternalServiceException(msg, ioe);
		}
		// Any 5xx reply is read as an IlmException, which the catch below turns into
		// InternalServiceException.
		req.addExceptionalResponse(Response.Status.Family.SERVER_ERROR, true, IlmException.class);
		List<String> ret;
		try
		{
			// The anonymous TypeReference keeps the generic element type, so the JSON array
			// becomes a List of String; only 200 OK counts as success.
			ret = req.getResponse(Response.Status.OK, new TypeReference<List<String>>(){});
		}
		catch (IlmException ie)
		{
			String msg = "An unexpected exception occurred when retrieving the response of the '%s'.";
			msg = String.format(msg, req);
			throw new InternalServiceException(msg, ie);
		}
		return ret;
	}

	@Override
	public String evaluateScript(SessionToken session, Script script) throws ScriptEnvironmentException, ScriptEvaluationException
	{
		Request req = post(OrgPolicyScriptHandlerRest.PATH_SCRIPT_EVALUATION);
		// The try-with-resources closes the caller-URI stream once the query parameters have been
		// added.
		try (Stream<URI> cus = session.callerUris.stream())
		{
			req.addQueryParam("x-AF-Session-ID", session.sessionId.toString());
			// Each caller URI becomes its own repeated x-AF-Caller-URI parameter in ASCII form;
			// two URIs give two parameters, matching the List parameter of the REST interface.
			Iterator<String> it = cus.map(u -> u.toASCIIString()).iterator();
			while (it.hasNext())
				req.addQueryParam("x-AF-Caller-URI", it.next()); // multi-parameter
		}
		ScriptWithToken swt = new ScriptWithToken();
		swt.type = script.type;
		swt.name = script.name;
		swt.inputValues = script.inputValues;
		swt.extensions = script.extensions;
		swt.body = script.body;
		// The body is a copy of the script's fields plus the session token as Base64 text, while
		// the session ID and caller URIs travel as query parameters.
		swt.token = Base64.encodeBytes(session.token);
		try
		{
			req.setBody(getJsonFor(ScriptWithToken.class, swt));
		}
		catch (IOException ioe)
		{
			String msg = "Creating the JSON string failed for the script ('%s') with token to be sent as body via '%s'.";
			msg = String.format(msg, script, req);
			throw new InternalServiceException(msg, ioe);
		}
		// Status 400 maps to ScriptEvaluationException. Status 500 matches both the specific
		// INTERNAL_SERVER_ERROR entry and the SERVER_ERROR family entry.
		req.addExceptionalResponse(Response.Status.BAD_REQUEST, true, ScriptEvaluationException.class);
		req.addExceptionalResponse(Response.Status.INTERNAL_SERVER_ERROR, true, ScriptEnvironmentException.class);
		req.addExceptionalResponse(Response.Status.Family.SERVER_ERROR, true, IlmException.class);
		String ret;
		try
		{
			ret = req.getStringResponse(Response.Status.OK);
		}
		catch (IlmException ie)
		{
			// The two declared checked script exceptions pass through unchanged; any other
			// IlmException is wrapped unchecked.
			if (ie instanceof ScriptEnvironmentException)
				throw (ScriptEnvironmentException) ie;
			else if (ie instanceof ScriptEvaluationException)
				throw (ScriptEvaluationException) ie;
			String msg = "An unexpected exception occurred when retrieving the response of the '%s'.";
			msg = String.format(msg, req);
			throw new InternalServiceException(msg, ie);
		}
		return ret;
	}
}
