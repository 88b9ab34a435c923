package de.bellero.adept2.base.security;

import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.communication.ProxyAllow;
import de.bellero.adept2.util.types.Pair;

import java.math.BigInteger;

/**
 * The security manager of the organisational model, shared by all platform instances of a cluster. It stands in
 * for the local security manager of the platform instance that runs it.
 */
@ProxyAllow
public interface GlobalSecurityManager extends SecurityManager, ADEPT2Service
{
	/**
	 * @return the RSA public key that the security tokens of this manager are verified with: the modulus (first) and
	 *         the public exponent (second)
	 */
	public Pair<BigInteger, BigInteger> getGlobalPublicKeySpec();

	/**
	 * Authenticates with an arbitrary authentication method for the given org position and binds the
	 * session to the user session ID.
	 *
	 * @return the session factory for the agent with the given name in the given org position
	 */
	public ClientSessionFactory authenticate(String agentName, long orgPositionID, String method, byte[] authenticationData,
		AFCallbackHandler callbackHandler, String userSessionID)
		throws AuthenticationException;

	/**
	 * Ends the session of the given session token.
	 *
	 * @param session the session to end
	 */
	public void logoff(SessionToken session) throws AuthenticationException;
}
