package de.bellero.ilm.ws.rest.base.sessionmanagement;

import de.bellero.adept2.base.communication.rest.RequestHandler;
import de.bellero.adept2.util.Base64;
import de.bellero.ilm.base.sessionmanagement.SessionToken;
import de.bellero.ilm.util.ParameterException;

import java.io.IOException;

/**
 * Transforms the session data of the REST layer from and to the ILM session data.
 */
public class Transformation
{
	/**
	 * Builds the session token of the current request from its header and cookie data.
	 *
	 * @param reqHandler the request handler of the resource
	 * @return the session token
	 * @throws ParameterException if the security token, the caller URIs or the session ID are missing or invalid
	 */
	public static SessionToken fromRest( RequestHandler reqHandler ) throws ParameterException
	{
		try
		{
			SessionToken ret = new SessionToken();
			ret.token = reqHandler.getSecurityToken();
			ret.callerUris = reqHandler.getCallerUri();
			ret.sessionId = reqHandler.getSessionId();
			ret.attributes = reqHandler.getAddAttributes();
			return ret;
		}
		catch( de.bellero.adept2.model.communication.webservice.ParameterException pe )
		{
			throw de.bellero.ilm.util.Transformation.toIlm(pe);
		}
	}

	/**
	 * @param csd the REST client session details
	 * @return the ILM client session details
	 * @throws IOException if the token is no valid Base64-URL-encoded string
	 */
	public static de.bellero.ilm.base.sessionmanagement.ClientSessionDetails fromRest( ClientSessionDetails csd )
			throws IOException
	{
		de.bellero.ilm.base.sessionmanagement.ClientSessionDetails ret = new de.bellero.ilm.base.sessionmanagement.ClientSessionDetails();
		ret.agent = csd.agent;
		ret.token = Base64.decode(csd.token, Base64.URL_SAFE);
		ret.callerUris = csd.callerUris;
		ret.addAttributes = csd.addAttributes;
		return ret;
	}

	/**
	 * @param csd the ILM client session details
	 * @return the REST client session details
	 * @throws IOException if Base64-URL-encoding the token fails
	 */
	public static ClientSessionDetails toRest( de.bellero.ilm.base.sessionmanagement.ClientSessionDetails csd )
			throws IOException
	{
		ClientSessionDetails ret = new ClientSessionDetails();
		ret.agent = csd.agent;
		ret.token = Base64.encodeBytes(csd.token, Base64.URL_SAFE);
		ret.callerUris = csd.callerUris;
		ret.addAttributes = csd.addAttributes;
		return ret;
	}
}
